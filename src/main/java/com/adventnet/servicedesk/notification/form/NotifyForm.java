/*
 * Plain holder of a notification mail's fields as strings: user id, recipients, copy addresses,
 * subject, body, content type, module names, notify switches and attachment details. Every field
 * starts null, and each setter stores its argument as given, with no trimming, parsing or checks.
 */
package com.adventnet.servicedesk.notification.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The notify mail form: filled by NotifyAction when composing, posted back from the compose view to send.
 */
public class NotifyForm extends ActionForm
{
	private String submit = null;
	private String id = null;
	/**
	 * The to and ccAddress fields each hold one string; this class does not split a list of
	 * addresses.
	 */
	private String to = null;
	private String ccAddress = null;
	private String userID = null;
	private String subject = null;
	private String desc = null;
	private String module = null;
	private String notifyTo = null;
	/**
	 * contentType is kept as text, and nothing here checks it against a known mail type.
	 */
	private String contentType = null;
	/**
	 * Switch-like fields such as enableNotify are strings, not booleans, so absent and empty are
	 * different values: null versus "".
	 */
	private String enableNotify = null;
	private String notifyModule = null;
	private String attachments = null;
	/**
	 * attSize is held as text; no number is parsed from it here.
	 */
	private String attSize = null;
	private String attach = null;
	private String attPath = null;
	private String notifyToVendor = null;

	public String getSubmit()
	{
		return submit;
	}

	public void setSubmit(String submit)
	{
		this.submit = submit;
	}

	/**
	 * The id stays text, so a caller that needs a number must parse it and handle a null or
	 * non-numeric value.
	 */
	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getTo()
	{
		return to;
	}

	public void setTo(String to)
	{
		this.to = to;
	}

	public String getCcAddress()
	{
		return ccAddress;
	}

	public void setCcAddress(String ccAddress)
	{
		this.ccAddress = ccAddress;
	}

	public String getUserID()
	{
		return userID;
	}

	public void setUserID(String userID)
	{
		this.userID = userID;
	}

	public String getSubject()
	{
		return subject;
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	public String getDesc()
	{
		return desc;
	}

	public void setDesc(String desc)
	{
		this.desc = desc;
	}

	public String getModule()
	{
		return module;
	}

	public void setModule(String module)
	{
		this.module = module;
	}

	public String getNotifyTo()
	{
		return notifyTo;
	}

	public void setNotifyTo(String notifyTo)
	{
		this.notifyTo = notifyTo;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public String getEnableNotify()
	{
		return enableNotify;
	}

	public void setEnableNotify(String enableNotify)
	{
		this.enableNotify = enableNotify;
	}

	public String getNotifyModule()
	{
		return notifyModule;
	}

	public void setNotifyModule(String notifyModule)
	{
		this.notifyModule = notifyModule;
	}

	public void setAttachments(String attachments)
	{
		this.attachments = attachments;
	}

	public void setAttSize(String attSize)
	{
		this.attSize = attSize;
	}

	public void setAttach(String attach)
	{
		this.attach = attach;
	}

	public void setAttPath(String attPath)
	{
		this.attPath = attPath;
	}

	public void setNotifyToVendor(String notifyToVendor)
	{
		this.notifyToVendor = notifyToVendor;
	}
}
