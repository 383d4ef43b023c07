package com.calvodex.servicedesk.notification.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The form of a notification template (its subject and content), which the MSP desk adapts per
 * account (MSPDeskUtilStub.modifyNotifyFormForMSP).
 */
public class NotificationContentForm extends ActionForm
{
}
