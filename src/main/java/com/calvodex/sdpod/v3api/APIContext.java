/*
 * Holds the per-thread state of an API call: the APIRequest being handled and a map of extra
 * details such as the Accept header and portal. APIRequest.getInstance stores the request here,
 * and getLoggedInUserId falls back to MDHThreadLocal. clearThreadLocal empties both slots, so the
 * next call on a reused thread starts with nothing.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.mdh.MDHThreadLocal;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * What the thread's current API call carries: the request being handled, the client's Accept
 * header and the portal it was sent to.
 */
public class APIContext
{
    private static final ThreadLocal<APIRequest> API_REQUEST = new ThreadLocal<>();
    /**
     * Each thread gets its own map on first use, and after INFO.remove the next get starts again
     * with an empty map.
     */
    private static final ThreadLocal<Map<String, Object>> INFO = ThreadLocal.withInitial(HashMap::new);

    public static APIRequest getAPIRequest()
    {
        return API_REQUEST.get();
    }

    public static void setAPIRequest(APIRequest apiRequest)
    {
        // Null clears the slot instead of storing null.
        if (apiRequest == null) {
            API_REQUEST.remove();
        } else {
            API_REQUEST.set(apiRequest);
        }
    }

    /**
     * The user of the current API call, else the user the thread runs for.
     */
    public static Long getLoggedInUserId()
    {
        APIRequest apiRequest = API_REQUEST.get();
        // With no request, or a request without a user, the thread's user from MDHThreadLocal is
        // returned.
        return apiRequest != null && apiRequest.userId != null ? apiRequest.userId : MDHThreadLocal.getUserId();
    }

    public static void storeAcceptsHeaderInfo(HttpServletRequest request)
    {
        // A client that sent no Accept header leaves null under "accept".
        INFO.get().put("accept", request.getHeader("Accept"));// No I18N
    }

    public static void storeCurrentPortal(String portal)
    {
        INFO.get().put("portal", portal);// No I18N
    }

    public static void clearThreadLocal()
    {
        API_REQUEST.remove();
        INFO.remove();
    }
}
