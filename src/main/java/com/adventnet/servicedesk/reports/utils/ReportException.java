/*
 * Checked exception for report failures that carries a message and a numeric error code. The
 * constants give the code values, and getErrorCode returns the code given to the constructor so
 * callers can tell failure kinds apart.
 */
package com.adventnet.servicedesk.reports.utils;

public class ReportException extends Exception {
	
	/**
	 * Boxed Long, so it may be null when no code is given; the long constants autobox when passed
	 * to the constructor.
	 */
	Long errorCode;
	
	public static final long ERRORCODE_REPORT_ALREADY_RUNNING = 70001L ;
	public static final long ERRORCODE_MAX_GENERAL_REPORT_LIMIT_REACHED = 70002L ;
	public static final long ERRORCODE_MAX_DESC_REPORT_LIMIT_REACHED = 70003L ;
	public static final long ERRORCODE_REPORT_TIMEDOUT=70004L;
	public static final long ERRORCODE_REPORT_SUMMARIZATION_FIELD_STRING=70005L;
	public static final long ERRORCODE_EMPTY_REPORT=70006L;
	public static final long ERRORCODE_MAX_DOC_COLUMN=70007L;
	public static final long ERRORCODE_NOT_ALLOWED_GENERATION=70008L;
	public static final long ERRORCODE_UNABLE_TO_SAVE_REPORT=70009L;
	
	public ReportException(String msg,Long errorCode){
		super(msg);
		this.errorCode = errorCode;
	}
	
	public Long getErrorCode(){
		return this.errorCode;
	}

}
