/*
 * Hands out one shared instance of each MSP helper, built on the first call to its getter and
 * reused after that; the getters are static synchronized, so they share the class lock and
 * simultaneous first calls never build two instances.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.servicedesk.util.MSPDeskUtilStub;

/**
 * The MSP implementations; callers reach them only behind the MSP licence check.
 */
public class MSPFactory
{
	private static MSPDeskUtilStub mspDeskUtil = null;
	private static AccountUtilStub accountUtil = null;
	private static MSPCMDBUtil mspCMDBUtil = null;

	public static synchronized MSPDeskUtilStub getMSPDeskUtil()
	{
		if(mspDeskUtil == null)
		{
			mspDeskUtil = new MSPDeskUtil();
		}
		return mspDeskUtil;
	}

	public static synchronized AccountUtilStub getAccountUtil()
	{
		if(accountUtil == null)
		{
			accountUtil = new AccountUtil();
		}
		return accountUtil;
	}

	public static synchronized MSPCMDBUtil getMSPCMDBUtil()
	{
		if(mspCMDBUtil == null)
		{
			mspCMDBUtil = new MSPCMDBUtil();
		}
		return mspCMDBUtil;
	}
}
