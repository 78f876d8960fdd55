package com.renribex.esc.ftp.client.helper;

public class NetworkSpeedCtrlHelper
{
	private static int sleepTime = 0;

	private static int pieceNum = 524288;


	public static void reset()
	{
		sleepTime = 0;

		pieceNum = 524288;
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
