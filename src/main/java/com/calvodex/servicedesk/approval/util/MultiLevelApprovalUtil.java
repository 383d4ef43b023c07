/*
 * Answers approval settings and counts pending approvals through one shared instance.
 */
package com.calvodex.servicedesk.approval.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * Approvals: each ApprovalDetails row asks one approver (a user id) and has a STATUS.
 */
public class MultiLevelApprovalUtil {

    private static MultiLevelApprovalUtil approvalUtil = null;

    /**
     * Lazily creates one shared instance; the method is synchronized so only one is ever made.
     */
    public static synchronized MultiLevelApprovalUtil getInstance() {
        if (approvalUtil == null) {
            approvalUtil = new MultiLevelApprovalUtil();
        }
        return approvalUtil;
    }

    /** The setting that lets approvers see every pending approval, not only their own. */
    public boolean showAllPendingApproval() throws Exception {
        // A missing setting reads as "false", and only "true" in any case turns it on.
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("ShowAllPendingApprovals", "Approval", "false")); // No I18N
    }

    /** "my_pending_approvals": the approvals waiting for the user. Other filters count nothing. */
    public int getPendingApprovalsCountForUser(Long userId, String filter) throws Exception {
        // Any other filter, including null, gives 0 without querying.
        if (!"my_pending_approvals".equals(filter)) { // No I18N
            return 0;
        }
        // Counts the ApprovalDetails rows whose approver is the user and whose status is
        // "Pending".
        Criteria criteria = new Criteria(Column.getColumn("ApprovalDetails", "APPROVER"), userId, 0) // No I18N
                .and(new Criteria(Column.getColumn("ApprovalDetails", "STATUS"), "Pending", 0)); // No I18N
        // size() answers -1, not 0, when there is no such row.
        return Math.max(0, DataAccessUtil.getInstance().get("ApprovalDetails", criteria).size("ApprovalDetails")); // No I18N
    }
}
