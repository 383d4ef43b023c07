/*
 * Drives a notification mail screen in two request phases that share one NotifyForm. When the form
 * carries a submit value, execute checks the module and the user's access, trims the attachment
 * ids to those the user may use, and sends the mail. It then records a notification row and links
 * it to the contract, purchase request, loan or booking. Without a submit value, but with
 * notifyModule, mode, id and notifyTo all present, it fills the form with recipients, subject and
 * body for the chosen module instead. The private helpers read purchase order, purchase request
 * and status data for that prefill. Every path forwards either "success" or "AuthError".
 */
package com.adventnet.servicedesk.notification.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.form.NotifyForm;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.sqlbuilder.Compare;
import com.calvodex.framework.sqlbuilder.DOManager;
import com.calvodex.framework.sqlbuilder.QueryGenerator;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * Request data lives only in locals and the form, so the fields hold nothing but shared helper
 * handles.
 */
public class NotifyAction
{

	private NotificationFactory notificationFactory = null;
	private ServiceDeskUtil sdUtil = null;
	private StringUtil strUtil = null;
	private static Logger logger  =Logger.getLogger(NotifyAction.class.getName());

	/**
	 * The helpers are fetched once per instance, and any failure while getting them surfaces as
	 * the constructor's Exception.
	 */
	public NotifyAction() throws Exception
	{
		strUtil = new StringUtil();
		sdUtil = ServiceDeskUtil.getInstance();
		notificationFactory = NotificationFactory.getInstance();
	}

	/**
	 * The branch is chosen by form state first: a non-null getSubmit means send. Otherwise the
	 * four request parameters must all be non-null to prefill. If neither holds, it forwards
	 * "success" with the form untouched.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
	
		NotifyForm f = (NotifyForm) form;

		String module = request.getParameter("notifyModule");
		// The raw notifyModule value is put on the request before either branch, so the view sees
		// it even on an AuthError return.
		request.setAttribute("modulename",module);

		HttpSession session = request.getSession();
		String mode = request.getParameter("mode");
		String id = request.getParameter("id");
		String notifyTo = request.getParameter("notifyTo");
		boolean isPurchaseOrder = false;
		// loanIds is read only by the Loan prefill when id is 0, where it lists several loans to
		// notify at once.
		String loanIds = request.getParameter("loanIds");
		String attachmentAPIName = null;
		logger.log(Level.INFO,"Module : {0}",module);
		logger.log(Level.INFO,"f.getSubmit() as parameter : {0}",f.getSubmit());
		
		if (f.getSubmit() != null)
		{
			
			// The notifyModule value picks the attachment scope passed to checkAttachmentCriteria,
			// e.g. "notifyContractOwner" gives "contract". These are the same values the prefill
			// branch stores with f.setNotifyModule. Any other value, null included, returns
			// AuthError before anything is read from the form.
			if("notifyLoanUser".equals(module)) {
				attachmentAPIName="asset_loan";
			}
			else if("notifyBookingUser".equals(module)) {
				attachmentAPIName="asset_booking";
			}
			else if("notifyPurchaseRequester".equals(module)) {
				attachmentAPIName="purchase_request";
			}
			else if("notifyContractVendor".equals(module) || "notifyContractOwner".equals(module)) {
				attachmentAPIName="contract";
			}
			else {
				return mapping.findForward("AuthError");
			}


		
			// Submit is cleared before every later return, so even the AuthError exits below leave
			// the form without a submit value.
			f.setSubmit(null);
			// f.getId() must parse as a long; this parse sits outside any try, so a null or
			// non-numeric id makes execute throw NumberFormatException.
			Long longID = new Long(f.getId());
			String toAddress = f.getTo();
			String ccAddress = f.getCcAddress();
			String userID = f.getUserID();
			String title = f.getSubject();
			String content = f.getDesc();
			String module1 = f.getModule();
			String notifyTo1 = f.getNotifyTo();
			String contentType = f.getContentType();
			f.getEnableNotify();

			String fileAttachments = null;
			String attachSizes = null;
			ArrayList<Long> attachmentIds = new ArrayList<Long>();
			
			logger.log(Level.INFO,"Module while sending Notification :--> {0}",module1);
			
			//Security check for loan.
			try
            {
				// Loan and Booking sends first need the ModifyInventoryWS role. Under restricted
				// access, the record's SITEID must also be one of the user's sites, or be null
				// with the "Resources not in any site" role held. Example: siteId 5 with user
				// sites {5, 9} passes; a null siteId without the role gets AuthError.
				if(("Loan".equals(module1) && ! ServiceDeskUtil.getInstance().isUserContainsRole("ModifyInventoryWS"))) {
  					return mapping.findForward("AuthError"); 
  				}
                //Security check for Booking
                else if (("Booking".equals(module1) && ! ServiceDeskUtil.getInstance().isUserContainsRole("ModifyInventoryWS"))){
                    return mapping.findForward("AuthError");
                }
			    else if("Loan".equals(module1) && ServiceDeskUtil.getInstance().isRestrictedAccess()){
					Criteria criteria = new Criteria(Column.getColumn("Loan", "LOANID"), longID, 0);
			        DataObject assetLoanDO = DBUtilities.getInstance().getRows("Loan", criteria);
			        Boolean isUserAllowedToView =false;
			        Long siteId = (Long) assetLoanDO.getFirstValue("Loan","SITEID");
			        if(siteId == null){
						if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")){
							isUserAllowedToView = true;
						}
			    	}
					Map siteDetails = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
					if(siteId != null && siteDetails.containsKey(siteId)){
						isUserAllowedToView = true;
					}
			        if(!isUserAllowedToView){
			        	return mapping.findForward("AuthError");
			    	}
			    }
			    else if("Booking".equals(module1) && ServiceDeskUtil.getInstance().isRestrictedAccess()){
				    Boolean isUserAllowedToView=false;
				    Criteria criteria = new Criteria(Column.getColumn("AssetBooking", "BOOKINGID"), longID, 0);
				    DataObject assetBookingDO= DBUtilities.getInstance().getRows("AssetBooking",criteria);
				    // When no AssetBooking row comes back, isUserAllowedToView stays false and the
				    // send is refused.
				    if(assetBookingDO.containsTable("AssetBooking"))
                    {
					    Long siteId = (Long) assetBookingDO.getFirstValue("AssetBooking","SITEID");
					    if(siteId == null){
						    if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")){
							    isUserAllowedToView = true;
						    }
				    	}
					    Map siteDetails = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
					    if(siteId != null && siteDetails.containsKey(siteId)){
						    isUserAllowedToView = true;
					    }
                    }
				    if(!isUserAllowedToView){
			        	return mapping.findForward("AuthError");
			        }
			    }
            }catch(Exception e2)
			{
            	e2.printStackTrace();
            	return mapping.findForward("AuthError");
			}
			
			
			
			// Every att_file_id value is parsed as a Long outside a try, so a non-numeric value
			// makes execute throw. add(i, …) only appends, because i always equals the current
			// size.
			if (request.getParameter("att_file_id") != null){
				String[] attachmentIdArray = request.getParameterValues("att_file_id");
				for (int i = 0; i < attachmentIdArray.length; i++){
					
					  attachmentIds.add(i, Long.valueOf(attachmentIdArray[i]));
					
				}
			}
			try {
				/*
				  Checks if user have access to the uploaded file
				 */
				if((attachmentAPIName!=null) && (!attachmentAPIName.isEmpty()))
				{
					// The list is replaced by the allowed ids only when the counts differ.
					// Example: ids [11, 12, 13] with [11, 13] allowed become [11, 13].
					ArrayList<Long> allowedAttachmentList = AttachmentAPIUtil.getInstance().checkAttachmentCriteria(attachmentIds, ServiceDeskUtil.getInstance().getUserId(), attachmentAPIName, false);
					if(attachmentIds.size()!=allowedAttachmentList.size()){
						attachmentIds.clear();
						attachmentIds.addAll(allowedAttachmentList);
					}				
				}
			}
			catch (Exception e) {
				if (e.getMessage() != null) {
					logger.log(Level.SEVERE,"Exception occured while uploading file attachments" + e
							.getMessage());
				}
			}			


			// messageID stays null if building or sending throws; that null is what selects the
			// failure branch further down.
			String messageID = null;
			try {
				logger.log(Level.FINE,"AttachFiles:--> {0}",attachmentIds);
				OutgoingMailBuilder builder = new OutgoingMailBuilder();
				OutgoingMail outgoingMail = builder.setToAddress(toAddress)
				   								   .setTitle(title)
				   								   .setDescription(content)
				   								   .setCcAddress(ccAddress)
				   								   .setContentType(contentType)
				   								   .setAttachmentIds(attachmentIds)
				   								   .build();
				messageID = notificationFactory.sendMail(outgoingMail);
				// HTML attachments are deleted only after sendMail returned without throwing, so a
				// failed send leaves them in place.
				AttachmentAPIUtil.getInstance().deleteHTMLAttachment(attachmentIds);
			}
			catch (ServiceDeskException e) {
				String msg = "Exception while trying to send notification for " + module1 + " ID : " + longID;
				logger.log(Level.SEVERE,msg, e);
				// ht gives handleException message text keyed by error code names, plus a
				// Default_Message entry, to turn e.getErrorCode() into a request error.
				Hashtable ht = new Hashtable();
				ht.put("ER_OUTGOING_MAILSERVER_NAME",
								"Outgoing mail server name is not configured properly. It could be null or empty.");
				ht.put(
						"ER_GETTING_FROM_ADDRESS",
						"Problem occured while fetching the from address for the"
						+ " notification to be sent. Default system account ServiceDesk would have been corrupted.");
				ht.put("ER_WRONGLY_FORMATTED_ADDRESS", "Wrongly formatted e-mail address. Check for correct format.");
				ht.put("Default_Message", "Problem while sending E-mail.");

				sdUtil.handleException(e.getErrorCode(),
								request, ht);
				request.setAttribute("status", "failed");
				sdUtil.populateErrorLog(module1,msg + " " + e.getMessage(), "");
			} catch (Exception e) {
				// Other failures are only written to the error log here; the status is set to
				// failed later because messageID is still null.
				sdUtil.populateErrorLog(module1,e.getMessage(), "");
			}

			if (messageID != null)
			{
				logger.log(Level.INFO," userID {0}",userID);
				logger.log(Level.INFO," module1 {0}",module1);
				Long notificationID=null;
				try {
					// A blank userID is stored as a null requester. A non-numeric userID throws
					// NumberFormatException, which this catch does not handle.
					notificationID=notificationFactory.populateNotificationTable((userID != null && !"".equals(userID)) ? new Long(userID) : null,
										sdUtil.getLoggedInUserID(request),
										title,content,notifyTo1,messageID,toAddress,ccAddress,
										fileAttachments,attachSizes,module1);
				} catch (ServiceDeskException sde) {
					String msg = "Exception while trying to populate table Notification, for notification sent for " + module1 +
										" ID : " + longID ;
					sde.printStackTrace();
					logger.log(Level.SEVERE,msg);
					sdUtil.populateErrorLog(module1,msg, "");
				}

				logger.log(Level.INFO," NotificationID from NotifyAction :--> {0}",notificationID);
					// A link row is added only when populateNotificationTable returned an id. If
					// it failed, the mail still counts as sent and no module link is made.
					if(notificationID!=null){
						if ("Contract".equals(module1)){
							try {
								sdUtil.populateNotifyMC(notificationID,longID);				
							} catch (ServiceDeskException sde) {
								String msg = "Exception while trying to populate table Notify_Contract, for notification sent for Contract ID : " + longID;
								logger.log(Level.SEVERE,msg);
								sdUtil.populateErrorLog("Contract",msg + " " + sde.getMessage(), "");
							}
						}
						else if (module1.equals("PurchaseRequest")){
							try {
							sdUtil.populateNotifyPR(notificationID,longID);
							} catch (ServiceDeskException sde) {
								String msg = "Exception while trying to populate table Notify_PR, for notification sent for PurchaseRequest ID : " + longID;
								logger.log(Level.SEVERE,msg);
								sdUtil.populateErrorLog("PurchaseRequest",msg + " " + sde.getMessage(), "");
							}
						}
						else if("Loan".equals(module1)){
							try {
								sdUtil.populateNotifyLoan(notificationID,longID,false);
							} catch (ServiceDeskException sde) {
								String msg = "Exception while trying to populate table Notify_Loan, for notification sent for Loan ID : " + longID;
								logger.log(Level.SEVERE,msg);
								sdUtil.populateErrorLog("Loan",msg + " " + sde.getMessage(), "");
							}
						}
                        else if (("Booking".equals(module1)))
                        {
                            try {
                                sdUtil.populateNotifyBooking(notificationID, longID, false);
                            } catch (ServiceDeskException sde) {
                                String msg = "Exception while trying to populate table Notify_Booking, for notification sent for Booking ID : " + longID;
                                logger.log(Level.SEVERE,msg);
                                sdUtil.populateErrorLog("Loan",msg+ " " + sde.getMessage(), "");
                            }
                        }
					}
					// Success status and message are set whenever the mail went out, even if
					// recording or linking the notification failed above.
					request.setAttribute("status", "success");
					request.setAttribute("module",module1);

					try {
					    ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.mail.successNote"));
					} catch (Exception res) {
					    logger.log(Level.SEVERE, "Exception getting ResourcesUtil",res);
					}

				}
			else {
				request.setAttribute("status", "failed");
				try
				{
				    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.mail.send.errmsg"),true);
				}
				catch(Exception res)
				{
				    logger.log(Level.SEVERE, "Exception getting ResourcesUtil",res);
				}
			}
			// The id is cleared from the form once the send finishes, whichever outcome was
			// reported.
			f.setId(null);
			return mapping.findForward("success");
		}

		// Prefill phase: every piece below only fills locals that are copied into the form at the
		// end, so a failed lookup leaves that field null or at its fallback.
		if (module != null && mode != null && id != null && notifyTo != null){
			// The id parameter must parse as a long, with no try around it.
			Long longID = new Long(id);
			String content = null;
			Long userID = null;
			String toAddress = null;
			String ccAddress = null;
			String title = null;

			if ("PurchaseRequest".equals(module)){
				try
                {
                    // The subject parameter is URL-decoded as UTF-8 and prefixed with "Re : ". If
                    // decoding fails or the requester has no mail, getString or getLong on
                    // JSONObject.NULL throws, so only the fallback title is set. Example: id 42
                    // gives "Re : [PR #]42".
                    title = "Re : " +URLDecoder.decode(request.getParameter("subject"), "UTF-8");
                    JSONObject prRequiredDetails=getPRRequesterMailID(longID);
                    toAddress = prRequiredDetails.getString("RequesterMailId");
                    userID = prRequiredDetails.getLong("RequesterId");
                }
                catch (Exception exp)
                {
                    title = "Re : [PR #]" + longID;
                }
	    		f.setNotifyModule("notifyPurchaseRequester");
			}
			else if ("Loan".equals(module)){

				try
				{
				// A non-zero id means one loan. A missing loan is refused, notifyTo becomes that
				// loan's USERID, and longID switches from LOANID to LOANCUSTOMID. From here on,
				// the title, content lookup and form id all use the custom id.
				if(longID != 0){
					Boolean isUserAllowedToView=true;
					Criteria c = new Criteria(Column.getColumn("Loan","LOANID"),longID, 0);
					DataObject assetLoanUserDO = DBUtilities.getInstance().getRows("Loan", c);
					if(!assetLoanUserDO.containsTable("Loan")){
					    return mapping.findForward("AuthError");
					}
					notifyTo = String.valueOf(assetLoanUserDO.getFirstValue("Loan","USERID"));
					longID = (Long) assetLoanUserDO.getFirstValue("Loan","LOANCUSTOMID");
					// This is the same site rule as in the send phase: a site in the user's sites,
					// or no site plus the "Resources not in any site" role.
					if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
						isUserAllowedToView = false;
						if(assetLoanUserDO.containsTable("Loan")){
							Long siteId = (Long) assetLoanUserDO.getFirstValue("Loan","SITEID");
							if(siteId == null){
							    if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")){
									isUserAllowedToView = true;
								    }
				        	}
    						Map siteDetails = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
							    if(siteId != null && siteDetails.containsKey(siteId)){
								    isUserAllowedToView = true;
						    }
						}
					}
					if(!isUserAllowedToView){
						return mapping.findForward("AuthError");
					}
					Object[] params = {module,longID};
					title = new SDResourceBundle(request).getString("sdp.common.mail.subject.content",params);
				}
				else
				{
				// With id 0, the comma-separated loanIds are loaded in one query. Under restricted
				// access, the query is narrowed to the user's site ids, plus null sites when the
				// role is held. notifyTo becomes each loan's user id followed by a comma. Example:
				// two loans of user 21 give "21,21,".
				if (loanIds != null && !(loanIds.trim().equalsIgnoreCase("")))
				{
					notifyTo = "";
					String[] loan_ids = loanIds.split(",");
					ArrayList Loans = new ArrayList();
					for (int i =0; i<loan_ids.length ; i++)
					{
						// A non-numeric entry in loanIds throws here and lands in the catch below,
						// which only sets the fallback title.
						Loans.add(Long.parseLong(loan_ids[i]));
					}
					Criteria c = new Criteria(Column.getColumn("Loan","LOANID"),Loans.toArray(), 8);
					if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
						Map siteDetails = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
						Criteria site_criteria = new Criteria(Column.getColumn("Loan","SITEID"),siteDetails.keySet().toArray(), 8);
						if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")){
							site_criteria = site_criteria.or(new Criteria(Column.getColumn("Loan", "SITEID"), null, 0));
						}
						c = c.and(site_criteria);
					}
					DataObject assetLoanUserDO = DBUtilities.getInstance().getRows("Loan", c);
					if(assetLoanUserDO != null && !assetLoanUserDO.isEmpty() && assetLoanUserDO.containsTable("Loan")){
						Iterator itr = assetLoanUserDO.getRows("Loan");
						while(itr.hasNext()){
							Row loanRow = (Row)itr.next();
							notifyTo += loanRow.getLong("USERID");
							notifyTo += ",";
						}
					}
				}
				Object[] params = {module};
				title = new SDResourceBundle(request).getString("sdp.admin.notification.notify.module", params);
				}
				}catch(Exception e1)
				{
					// Fallback title when a lookup fails. Example: module Loan with longID 123
					// gives "Notification for Loan id 123"; with id 0 the id part is left out.
					title = "Notification for " + module;
					if (longID != 0){
						title += " id " + longID.toString();
						}
					e1.printStackTrace();
				}
				try
				{
					// Each user id in notifyTo is turned into a trimmed mail address, skipping
					// blanks and repeats. String.split drops the trailing empty piece, so "21,21,"
					// yields two ids but only one address. The first address goes in bare and
					// later ones get a leading comma.
					toAddress = "";
					String[] notifyAddress = notifyTo.split(",");
					ArrayList existing_ids = new ArrayList();
					for (int i =0; i<notifyAddress.length ; i++)
					{
					// A non-numeric entry throws here, ending the loop but keeping the addresses
					// already gathered. An empty notifyTo splits to one empty string, which throws
					// at once and leaves toAddress empty.
					String mailID = ServiceDeskUtil.getInstance().getUserEMailID(new Long(notifyAddress[i]));
					if(mailID != null){
						mailID = mailID.trim();
					}
					if((mailID != null) && !"".equals(mailID) && !existing_ids.contains(mailID))
					{
					toAddress += (toAddress != "") ? ("," + (String)mailID):   (String)mailID;
					existing_ids.add(mailID);
					}}
				}catch(Exception e)
				{
					e.printStackTrace();
				}
				f.setNotifyModule("notifyLoanUser");
				if("Loan".equals(module)){
					// After the recipients are resolved, notifyTo is reset to "0", so the form
					// carries "0" rather than the user ids.
					notifyTo = "0";
				}
			}
            else if ("Booking".equals(module))
            {
                try
                {
                    // For a single booking, the site comes from the AssetBooking row, and longID
                    // becomes its DISPLAYID before the title is built.
                    if (longID != 0)
                    {
                        Boolean isUserAllowedToView = true;
                        Long siteId = null;
                        Criteria criteria = new Criteria(Column.getColumn("AssetBooking", "BOOKINGID"), longID,
                                0);
                        DataObject assetBookingDO = DBUtilities.getInstance().getRows("AssetBooking", criteria);
                        if (assetBookingDO != null && assetBookingDO.containsTable("AssetBooking"))
                        {
                            siteId = (Long) assetBookingDO.getFirstValue("AssetBooking", "SITEID");
                            notifyTo += assetBookingDO.getFirstValue("AssetBooking","USERID");
                            longID = (Long) assetBookingDO.getFirstValue("AssetBooking","DISPLAYID");
                        }
                        // Bookings use the same restricted-access site rule as loans.
                        if (ServiceDeskUtil.getInstance().isRestrictedAccess())
                        {
                            isUserAllowedToView = false;
                            if (siteId == null)
                            {
                                if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site"))
                                {
                                    isUserAllowedToView = true;
                                }
                            }
                            Map siteDetails = ServiceDeskUtil.getInstance().getUserSites(
                                    ServiceDeskUtil.getInstance().getUserId());
                            if (siteId != null && siteDetails.containsKey(siteId))
                            {
                                isUserAllowedToView = true;
                            }
                        }
                        if (!isUserAllowedToView)
                        {
                            return mapping.findForward("AuthError");
                        }
                        Object[] params = { module, longID };
                        title = new SDResourceBundle(request).getString("sdp.common.mail.subject.content", params);
                    }
                    else
                    {
                        // With id 0, no booking is read and the title is the generic per-module
                        // text.
                        Object[] params = { module };
                        title = new SDResourceBundle(request).getString("sdp.admin.notification.notify.module", params);
                    }
                } catch (Exception e1)
                {
                    title = "Notification for " + module;
                    if (longID != 0)
                    {
                        title += " id " + longID.toString();
                    }
                    e1.printStackTrace();
                }
                try
                {
                    // Addresses are resolved as for loans, but a null mail is skipped before
                    // trimming instead of being checked afterwards.
                    toAddress = "";
                    String[] notifyAddress = notifyTo.split(",");
                    ArrayList existing_ids = new ArrayList();
                    int len = notifyAddress.length;
                    for (int i = 0; i < len; i++)
                    {
                        String mailID = ServiceDeskUtil.getInstance().getUserEMailID(new Long(notifyAddress[i]));
                        if (mailID != null)
                        {
                            mailID = mailID.trim();
                            if (!"".equals(mailID) && !existing_ids.contains(mailID))
                            {
                                toAddress += (toAddress != "") ? ("," + (String) mailID) : (String) mailID;
                                existing_ids.add(mailID);
                            }
                        }
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                f.setNotifyModule("notifyBookingUser");
                if ("Booking".equals(module))
                {
                    // As with loans, notifyTo is reset to "0" once the addresses are known.
                    notifyTo = "0";
                }
            }
            
			try
			{			
				if ("Contract".equals(module))
				{
                    // Under isMSPLicense, a contract is refused unless isUserAuthorised accepts
                    // its id for this module.
                    if (ServiceDeskUtil.isMSPLicense() && !MSPFactory.getMSPDeskUtil().isUserAuthorised(longID.toString(), module))
                    {
                        return mapping.findForward("AuthError");
                    }
                    // getContractContent returns the subject at index 0 and the body at index 1,
                    // and both replace any earlier value.
                    ArrayList data = notificationFactory.getContractContent(module,mode,longID);
                	title = data.get(0).toString();
					content = data.get(1).toString();
				}
				else if(!"PurchaseOrder".equals(module))
				{
					// Purchase orders get no generated body. Every other module, Loan and Booking
					// included, asks getContent with the possibly replaced longID.
					content = notificationFactory.getContent(module,mode,longID);
				}
			} 
			catch (ServiceDeskException e)
			{
				// Content failures are only logged, leaving title and content at whatever was set
				// before.
				String msg = "Exception while trying to get notification content for " + module + " ID : " + longID;
				logger.log(Level.SEVERE,msg, e);
				sdUtil.populateErrorLog(module,msg + " " + e.getMessage(), "");
			} 
			catch (Exception e)
			{
				String msg = "Exception while trying to get notification content for " + module + " ID : " + longID;
				logger.log(Level.SEVERE,msg, e);
				sdUtil.populateErrorLog(module,msg + " " + e.getMessage(), "");
			}

			if(module.equals("Contract"))
			{
				if (notifyTo.equals("Owner"))
				{
					try
					{
						// For Owner, getFromContract gives the owner's user id, and the address
						// comes from getNotifyToAddress for the current mode. userID is also kept
						// so the form can carry it.
						userID = notificationFactory.getFromContract(longID,notifyTo);
						toAddress = notificationFactory.getNotifyToAddress(userID,mode);
					}
					catch (DataAccessException dae)
					{
						logger.log(Level.SEVERE," DataAccessException while trying to get contract ownerID to notify.");
					}
					catch (Exception e)
					{
						logger.log(Level.SEVERE," Exception while trying to get contract ownerID to notify.");
					}
					f.setNotifyModule("notifyContractOwner");
				}
				else if(notifyTo.equals("Users"))
				{
					// A renewal notice needs the newID parameter. It is parsed outside any try, so
					// a missing or non-numeric newID throws out of execute.
					title = "Notification for Contract Renewal";
					String newid = request.getParameter("newID");
					Long newID = new Long(newid);
					String content1 = null;
					try
					{
						content1 = notificationFactory.getContent(module,mode,newID);
						// The body puts the new contract's content first and then the old one,
						// which is the content already loaded for the old id.
						content = "Contract ID " + id + " renewed and the new Contract ID is " + newid + "\n\n\nNew Contract Details : \n" + content1 + "\n\n\nOld Contract Details : \n" + content;
					}
					catch (ServiceDeskException e)
					{
						String msg = "Exception while trying to get notification content for " + module + " ID : " + longID;
						logger.log(Level.SEVERE,msg, e);
					}
					
					try {
						// Recipients are the users behind the contract's ESCALATETOID for
						// "E-Mail". toAddress is replaced only when that table is non-empty, so an
						// empty result keeps the earlier address.
						Long escalateToID = (Long)DBUtilities.getInstance().getResultObject("MaintenanceContract",new Criteria(Column.getColumn("MaintenanceContract","CONTRACTID"),longID, 0),"ESCALATETOID");
						Hashtable notifyUsers = notificationFactory.getUsersToNofity(escalateToID,"E-Mail");
						
						if(notifyUsers.size() > 0){
							toAddress = strUtil.makeString( ServiceDeskUtil.getValuesVector( notifyUsers ));
						}
					}
					catch (Exception e)
					{
						String msg = "Exception while trying to get notify to user list for " + module + " ID : " + longID;
						logger.log(Level.SEVERE,msg, e);
					}
						
				}
				else if(notifyTo.equals("Vendor"))
				{
					try
					{
						// For Vendor, getFromContract gives an organisation id, whose vendor mail
						// becomes the recipient.
						Long orgID = notificationFactory.getFromContract(longID,notifyTo);
						toAddress = notificationFactory.getVendorMailId(orgID);
					}
					catch (DataAccessException dae)
					{
						logger.log(Level.SEVERE," DataAccessException while trying to get vendor contact to notify.");
					}
					catch (Exception e)
					{
						logger.log(Level.SEVERE," Exception while trying to get vendor contact to notify.");
					}
					f.setNotifyModule("notifyContractVendor");
				}
				// Contract notices are prepared with no attachments.
				f.setAttachments(null);	
			}

			else if(module.equals("PurchaseOrder"))
			{
              if (ServiceDeskUtil.isMSPLicense())
              {
                try
                {
                	// Under isMSPLicense, the order's account must pass
                	// isUserAuthorizedForAccount, or the request is refused.
                	Long accId = MSPFactory.getMSPDeskUtil().getPOAccountId(longID);
                	if(!MSPFactory.getAccountUtil().isUserAuthorizedForAccount(accId.toString()))
                	{
                		return mapping.findForward("AuthError");
                	}
                }
                catch (Exception e)
                {
                  logger.log(Level.SEVERE,"Exception while validating po id for MSP");
                }
              }
            	
				content = null;
				// These request attributes tell the view it is rendering a purchase order notice
				// and which action to post to.
				request.setAttribute("isPurchaseOrder","true");
				request.setAttribute("actionClass","PONotify.do");
				isPurchaseOrder = true;
				if (notifyTo.equals("Owner"))
				{
					try
					{
						// Owner mails go to the order's OWNERID, resolved through
						// getNotifyToAddress. The subject uses the POCUSTOMID from setPODetails,
						// e.g. "Notification for PurchaseOrder # " followed by that id.
						userID = getFromPO(longID,notifyTo);
						toAddress = notificationFactory.getNotifyToAddress(userID,mode);

						DataObject setpodetails = setPODetails(id,request,session);
						Row podetails3 = setpodetails.getFirstRow("PurchaseOrder");
						String PcustId1234 = (String)podetails3.get("POCUSTOMID");
						title = "Notification for PurchaseOrder # "+PcustId1234;
					}
					catch (DataAccessException dae) {
						String msg = "DataAccessException while trying to get purchase order creatorID to notify.";
						logger.log(Level.SEVERE,msg, dae);
						logger.log(Level.SEVERE," DataAccessException while trying to get purchase order creatorID to notify.");
					}
					catch (Exception e)
					{
						String msg = " Exception while trying to get purchase order creatorID to notify.";
						logger.log(Level.SEVERE,msg, e);
						logger.log(Level.SEVERE," Exception while trying to get purchase order creatorID to notify.");
					}
				}
				else if(notifyTo.equals("Vendor"))
				{
					try
					{
						// Vendor mails use the order's VENDORID as the organisation for
						// getVendorMailId.
						Long orgID = getFromPO(longID,notifyTo);
						toAddress = notificationFactory.getVendorMailId(orgID);

						DataObject setpodetails = setPODetails(id,request,session);
						Row podetails3 = setpodetails.getFirstRow("PurchaseOrder");
						String PcustId1234 = (String)podetails3.get("POCUSTOMID");
						title = "Notification for PurchaseOrder # "+PcustId1234;
					}
					catch (DataAccessException dae) {
						logger.log(Level.SEVERE," DataAccessException while trying to get vendor contact to notify.");
					}
					catch (Exception e) {
						logger.log(Level.SEVERE," Exception while trying to get vendor contact to notify.");
					}
				}
				else if("Ordered".equals(notifyTo))
				{
					try
					{
						// For Ordered, the checks run in this order: a canceled linked request
						// first, then a Canceled order, then any status other than Approved. Each
						// one sets ErrorMsg and refuses. An Open order with no approval levels
						// counts as Approved.
						String currentStatusName = getPOStatusName(Long.valueOf(id)); 
		    			Boolean canProceedPO = !isAssociatedPRCanceled(Long.valueOf(id));
		    			if(!canProceedPO){
				  		    request.setAttribute("ErrorMsg", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.purchase.request.pr.canceled.warn"));
                            return mapping.findForward("AuthError"); 
		    			}
		    			if("Canceled".equals(currentStatusName)){
		    		  		request.setAttribute("ErrorMsg", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.purchase.status.canceled.information"));
							return mapping.findForward("AuthError");
		    			}
						if(!"Approved".equals(currentStatusName)){
							request.setAttribute("ErrorMsg", ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.po.wrongstatus.updatemessage"));
							return mapping.findForward("AuthError");
						}

						// Once the order passes, the mail goes to its vendor, and
						// setNotifyToVendor marks the form so the send targets the vendor.
						Long vendorID = getFromPO(longID,notifyTo);
						toAddress = notificationFactory.getVendorMailId(vendorID);

						DataObject setpodetails = setPODetails(id,request,session);
						Row podetails3 = setpodetails.getFirstRow("PurchaseOrder");
						String PcustId1234 = (String)podetails3.get("POCUSTOMID");
						title = "Notification for PurchaseOrder # "+PcustId1234;
						f.setNotifyToVendor("true");
					}
					catch (DataAccessException dae) {
						String msg = "DataAccessException while trying to get purchase order creatorID to notify.";
						logger.log(Level.SEVERE,msg, dae);
						logger.log(Level.SEVERE," DataAccessException while trying to get purchase order creatorID to notify.");
					}
					catch (Exception e)
					{
						String msg = " Exception while trying to get purchase order creatorID to notify.";
						logger.log(Level.SEVERE,msg, e);
						logger.log(Level.SEVERE," Exception while trying to get purchase order creatorID to notify.");
					}	

				}
				try
				{
				
				    // The info message is added for every purchase order notice, whichever
				    // notifyTo value was given.
				    ServiceDeskUtil.addInfoMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.purchase.notify.email.infomessage"));
				}
				catch(Exception ex)
				{
				    logger.log(Level.SEVERE,"Exception getting ResourcesUtil ",ex);
				}
			}
			
			// For a single loan or booking, longID here is the LOANCUSTOMID or DISPLAYID read
			// above, not the id parameter.
			f.setId(longID.toString());
			// REQFORWARD prefills no addresses at all, leaving the user to type them.
			if(notifyTo != null && notifyTo.equals("REQFORWARD")){
				ccAddress = null;
				toAddress = null;
			}
			f.setCcAddress(ccAddress);
			f.setTo(toAddress);
			// userID is only set by the purchase request, contract owner and purchase order owner
			// lookups; every other path leaves the form's userID as it was.
			if(userID != null){
				f.setUserID(userID.toString());
			}
			
	        try
            {
			    // The subject is HTML-decoded before it goes into the form. This is the one
			    // failure in the prefill phase that is rethrown, wrapped in a RuntimeException.
			    f.setSubject(XSSEncoder.getInstance().decodeHTML(title));
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
			
			f.setDesc(content);
			f.setNotifyTo(notifyTo);
			f.setModule(module);
			// All attachment fields are reset, so a prefilled form never carries attachments from
			// an earlier notice.
			f.setAttachments(null);
			f.setAttSize(null);
			f.setAttach(null);	
			f.setAttPath(null);
			
			request.setAttribute("toNotify","toNotify");
			request.setAttribute("notifyTo",notifyTo);	
			

			return mapping.findForward("success");
		}
		return mapping.findForward("success");
	}


    /**
     * Both keys start as JSONObject.NULL, so a lookup that finds nothing still returns an object
     * with both keys present. The mail comes from the first requesterContactDetails row and the id
     * from REQUESTEDBY. A caller that reads with getString or getLong throws when either is still
     * NULL.
     */
    private JSONObject getPRRequesterMailID(Long requestId) throws Exception
    {
        JSONObject prDetails=new JSONObject();
        prDetails.put("RequesterId",JSONObject.NULL);
        prDetails.put("RequesterMailId",JSONObject.NULL);
        QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
        queryObj.addFields(new String[]{"requester_mail"});
        queryObj.addCriteria(new Compare("request_id",requestId,0));
        DataObject dObj = new DOManager().getDataObject(queryObj);
        if(dObj.containsTable("requesterContactDetails"))
        {
             prDetails.put("RequesterMailId",(String)dObj.getFirstRow("requesterContactDetails").get("EMAILID"));
        }
        if(dObj.containsTable("PurchaseRequest"))
        {
            Row prRow=dObj.getRow("PurchaseRequest");
            prDetails.put("RequesterId", (prRow.get("REQUESTEDBY") == null)?JSONObject.NULL:(Long)prRow.get("REQUESTEDBY"));
        }
        return prDetails;
    }
	/**
	 * Owner reads OWNERID; Vendor and Ordered both read VENDORID. Any other notifyTo returns null,
	 * and a null notifyTo throws at the first equals.
	 */
	private Long getFromPO (Long poID,String notifyTo) throws Exception
	{
		Long id = null;

		if (notifyTo.equals("Owner")){
			id = (Long)DBUtilities.getInstance().getResultObject("PurchaseOrder",new Criteria(Column.getColumn("PurchaseOrder","PURCHASEORDERID"),poID, 0),"OWNERID");
			}
		else if(notifyTo.equals("Vendor") || "Ordered".equals(notifyTo)){
			id = (Long)DBUtilities.getInstance().getResultObject("PurchaseOrder",new Criteria(Column.getColumn("PurchaseOrder","PURCHASEORDERID"),poID, 0),"VENDORID");
			}
		return id;
	}

	/**
	 * Loads one purchase order by id with its items, lots, lot extensions, component definitions
	 * and status, selecting all columns of each. poID must parse as a long. The callers read only
	 * POCUSTOMID from the first PurchaseOrder row.
	 */
	private DataObject setPODetails (String poID,HttpServletRequest request,HttpSession session) throws Exception
	{
		String[] columns1 = {"PURCHASEORDERID"};
		SelectQueryImpl sqImpl1 = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
			Join join1 = new Join("PurchaseOrder","PurchaseOrderItem",columns1,columns1,1);
			sqImpl1.addJoin( join1 );
			String[] columns3 = {"PURCHASEORDERITEMID"};
			String[] columns4 = {"COMPONENTID"};
			String[] columns9 = {"STATUSID"};

			Join join4 = new Join("PurchaseOrderItem","PurchaseLot",columns3,columns3,1);
			Join join5 = new Join("PurchaseLot","PurchaseLotExt",columns3,columns3,1);
			sqImpl1.addJoin( join4 );
			sqImpl1.addJoin( join5 );
			Join join6 = new Join("PurchaseOrderItem","ComponentDefinition",columns4,columns4,1);
			sqImpl1.addJoin( join6 );
			Join join9 = new Join("PurchaseOrder","POStatus",columns9,columns9,1);
			sqImpl1.addJoin( join9 );

			sqImpl1.setCriteria(new Criteria(Column.getColumn("PurchaseOrder","PURCHASEORDERID"),new Long(poID), 0));
			sqImpl1.addSelectColumn( Column.getColumn( "PurchaseOrder","*" ) );		
			sqImpl1.addSelectColumn( Column.getColumn( "PurchaseOrderItem","*" ) );
			sqImpl1.addSelectColumn( Column.getColumn( "PurchaseLot","*" ) );
			sqImpl1.addSelectColumn( Column.getColumn( "PurchaseLotExt","*" ) );
			sqImpl1.addSelectColumn( Column.getColumn( "ComponentDefinition","*" ) );
			sqImpl1.addSelectColumn( Column.getColumn( "POStatus","*" ) );		
			DataObject PO1 =  DataAccessUtil.getInstance().get(sqImpl1);
			return PO1;
	}

	/**
	 * Maps the whole source read-only and writes that buffer into dest. The FileOutputStream
	 * truncates any existing dest. The finally closes in before out, whether or not the copy
	 * succeeded.
	 */
	public void copy(File source, File dest) throws IOException
	{
		FileChannel in = null, out = null;
		try
		{
			in = new FileInputStream(source).getChannel();
			out = new FileOutputStream(dest).getChannel();
			long size = in.size();
			MappedByteBuffer buf = in.map(FileChannel.MapMode.READ_ONLY, 0, size);
			out.write(buf);
		}
		finally
		{
			if (in != null){in.close();}
			if (out != null){out.close();}
		}
	}

	/**
	 * Stamps RESPONDEDTIME with the current millis only while it is zero or negative, so a
	 * recorded response time is never moved. Example: 0 becomes the current time, while a positive
	 * value is kept. The data object is then passed to update whichever case applied.
	 */
	private void updateWOResponseTime(Long woID) throws Exception
	{
		logger.log(Level.FINE," Inside updateWOResponseTime ");
		DataObject woDO= DataAccessUtil.getInstance().get("WorkOrder",new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),woID, 0));
		if(woDO.containsTable("WorkOrder"))
		{
			Row woRow = woDO.getFirstRow("WorkOrder");
			Long resTime = (Long)woRow.get("RESPONDEDTIME");
			if(resTime <= 0){
				woRow.set("RESPONDEDTIME",new Long(System.currentTimeMillis()));
				woDO.updateRow(woRow);		
			}
			logger.log(Level.FINE," woDO "+woDO);
			ResourcesUtil.getInstance().update(woDO);							
		}
	}
	/**
	 * Statuses other than Open are returned unchanged. An Open order with at least one approval
	 * level stays "Open", which the Ordered branch refuses as not approved.
	 */
	private String getPOStatusName(Long poId) throws Exception {
		EntityBeanObject poBean = SDPAPIUtil.getEntityBeanObject("purchase_order", poId);
		Boolean noApproval = poBean.getJSONArray("approval_levels").isEmpty();
		String statusName = poBean.optJSONObject("status").optString("name");
		// An open order without approval levels counts as approved
		if("Open".equals(statusName) && noApproval){
			return "Approved";	
		}
		return statusName;
		
	}
	
	
	
	/**
	 * Builds a purchaseRequest query on purchase_order_id with a status_name condition over
	 * Canceled, Rejected and Closed. It returns true whenever the result holds a request_status
	 * table, and the Ordered branch then refuses the notice.
	 */
	public boolean isAssociatedPRCanceled(Long purchaseOrderId) throws Exception{
		QueryGenerator query = new QueryGenerator("purchaseRequest");
		Compare compare = new Compare("purchase_order_id",purchaseOrderId,0);
		compare = compare.and("status_name", new String[]{"Canceled","Rejected","Closed"}, 8);
		query.addCriteria(compare);
		query.addFields(new String[]{"status_name"});
        DataObject dObj = new DOManager().getDataObject( query);
        if(dObj.containsTable("request_status")){
        return true;
        }
        return false;
	}
}
