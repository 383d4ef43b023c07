/*
 * Checks a permission by asking MDHUsers whether the current user's account holds a role of that
 * exact name; this base method never reads the request or anything edition-specific, so subclasses
 * get different behaviour only by overriding it.
 */
package com.adventnet.servicedesk.utils;

import javax.servlet.http.HttpServletRequest;

import com.calvodex.mdh.MDHUsers;

/**
 * Answers whether the logged-in user holds a permission (a role of the user's account). Each
 * product edition has its own subclass, chosen by ServiceDeskUtil.getSDAuthorizationUtil().
 */
public abstract class SDAuthorizationUtil {

    /** True when the user of the request holds the role named by the permission. */
    public boolean isUserPermitted(HttpServletRequest request, String permission) throws Exception {
        return MDHUsers.getInstance().isUserContainsRole(permission);
    }
}
