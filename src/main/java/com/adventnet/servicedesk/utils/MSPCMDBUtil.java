/*
 * Finds the account of a configuration item through its AccountCIMapping row.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

/**
 * Configuration items of an MSP installation: the account a CI belongs to (AccountCIMapping).
 */
public class MSPCMDBUtil
{
	public Long getAccountForCI(Long ciId) throws Exception
	{
		// Returns null when the CI has no mapping row; with several rows, the first row's
		// ACCOUNTID is used.
		return (Long) DBUtilities.getInstance().getResultObject("AccountCIMapping", new Criteria(Column.getColumn("AccountCIMapping", "CIID"), ciId, QueryConstants.EQUAL), "ACCOUNTID");
	}
}
