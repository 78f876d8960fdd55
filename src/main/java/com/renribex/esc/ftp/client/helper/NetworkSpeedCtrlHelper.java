/*
 * Static settings shared by all code using this class: a sleep time and a piece count. reset
 * restores zero and SysConst.DefPieceNum, the values the fields start with.
 */
package com.renribex.esc.ftp.client.helper;

import com.renribex.esc.ftp.comm.constant.SysConst;

public class NetworkSpeedCtrlHelper
{
	private static int sleepTime = 0;

	private static int pieceNum = SysConst.DefPieceNum;


	public static void reset()
	{
		sleepTime = 0;

		pieceNum = SysConst.DefPieceNum;
	}

	public static int getSleepTime()
	{
		return sleepTime;
	}

	public static void setSleepTime(int sleepTime)
	{
		NetworkSpeedCtrlHelper.sleepTime = sleepTime;
	}

	public static int getPieceNum()
	{
		return pieceNum;
	}

	public static void setPieceNum(int pieceNum)
	{
		NetworkSpeedCtrlHelper.pieceNum = pieceNum;
	}

}
