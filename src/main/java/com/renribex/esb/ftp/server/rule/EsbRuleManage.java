/*
 * Keeps a singleton list of rule groups that starts empty, so doRule does nothing until reload has
 * run once. reload loads into a fresh instance and only then swaps it in, so a failed load keeps
 * the previous rules. The GZIP_PATH setting on ZIPConstant, however, is applied before parsing and
 * stays even if parsing fails. Rule classes are created through their no-argument constructors by
 * reflection.
 */
package com.renribex.esb.ftp.server.rule;

import com.renribex.esb.ftp.server.config.FtpConfig;
import com.renribex.esb.ftp.server.error.FtpException;
import com.renribex.esb.ftp.server.rule.uitl.ZIPConstant;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 文件转换规则管理：规则文件中每个路径前缀对应一组按顺序执行的规则类，
 * 文件上传完成后，名称以该前缀开头的文件依次执行这些规则。
 */
public class EsbRuleManage {

	private static Log log = LogFactory.getLog(EsbRuleManage.class);

	private static EsbRuleManage instance = new EsbRuleManage();

	private static String ruleFile = null;

	private ArrayList<FileRuleBase> ruleList = new ArrayList<FileRuleBase>();

	public static EsbRuleManage getInstance() {
		return instance;
	}

	public static void setRuleFile(String path) {
		ruleFile = path;
	}

	/**
	 * 重新装载规则信息
	 * @throws FtpException
	 */
	public static void reload() throws FtpException {
		EsbRuleManage erm = new EsbRuleManage();
		// load fills the new object's list, so callers of getInstance keep the old rules while
		// loading runs.
		erm.load();
		instance = erm;
	}

	/**
	 * 装载规则文件，并按服务器参数GZIP_PATH设置压缩工具路径
	 * @throws FtpException
	 */
	@SuppressWarnings("unchecked")
	public void load() throws FtpException {
		if (log.isInfoEnabled()) {
			log.info("加载文件转换规则：" + ruleFile);
		}
		String gzip = FtpConfig.getInstance().getProp().getProperty("GZIP_PATH");
		if (gzip != null) {
			// Resolved against the working directory. When GZIP_PATH is absent, the previous value
			// is kept.
			ZIPConstant.GZIP = new File(gzip).getAbsolutePath();
		}
		try {
			SAXReader reader = new SAXReader();
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = reader.read(new File(ruleFile));
			for (Iterator<Element> i = doc.getRootElement().elementIterator("Rule"); i.hasNext();) {
				Element rule = i.next();
				// elementText is not trimmed, unlike the class names below, so surrounding spaces
				// in FilePath are passed to FileRuleBase unchanged.
				FileRuleBase base = new FileRuleBase(rule.elementText("FilePath"));
				for (Iterator<Element> j = rule.elementIterator("RuleClass"); j.hasNext();) {
					String className = j.next().getTextTrim();
					// A class that is missing, has no accessible no-argument constructor, or is
					// not an IFileRule fails the whole load with EFS0067.
					base.addRule((IFileRule) Class.forName(className).getDeclaredConstructor().newInstance());
				}
				ruleList.add(base);
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("加载文件转换规则出错", e);
			}
			throw new FtpException("EFS0067", e);
		}
	}

	/**
	 * 对上传完成的文件执行路径前缀匹配的规则
	 * @param fileName 文件名称
	 */
	public void doRule(String fileName) {
		// Every group whose checkRule accepts the name runs, in file order, not just the first
		// match.
		for (FileRuleBase base : ruleList) {
			if (base.checkRule(fileName)) {
				if (log.isInfoEnabled()) {
					log.info("文件[" + fileName + "]执行转换规则：" + base.filePath);
				}
				base.doRule(fileName);
			}
		}
	}
}
