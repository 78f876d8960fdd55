/*
 * Traces failed transfers. For each put or get report whose success flag is false, it logs the
 * report's nano, error code and message at TRACE level. A null list logs nothing, and successful
 * reports are skipped.
 */
package com.renribex.esc.ftp.client.helper;

import com.renribex.esc.ftp.client.report.FtpGetReport;
import com.renribex.esc.ftp.client.report.FtpPutReport;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportHelper {

	private static final Logger log = LoggerFactory.getLogger(ReportHelper.class);

	public static void printPutReport(List<FtpPutReport> reports) {

		if (reports == null) {
			return;
		}

		for (FtpPutReport report : reports) {
			if (!report.isSussPutFile()) {
				log.trace("nano:{}#errCode:{},errMsg:{}",report.getNano(),report.getErrCode(),report.getErrMsg());
			}
		}
	}

	public static void printGetReport(List<FtpGetReport> reports) {

		if (reports == null) {
			return;
		}

		for (FtpGetReport report : reports) {
			if (!report.isSussGetFile()) {
				log.trace("nano:{}#errCode:{},errMsg:{}",report.getNano(),report.getErrCode(),report.getErrMsg());
			}
		}
	}

}
