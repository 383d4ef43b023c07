/*
 * Created with its defaults by every APIRequest, then changed through its public fields.
 */
package com.calvodex.sdpod.v3api;

/**
 * Who sent an API call and whether its permission checks are skipped.
 */
public class APIRequestPolicy
{
    public enum RequestSourceEnum
    {
        SDP_CLIENT, MOBILE_CLIENT, EXTERNAL_CLIENT, INTERNAL
    }

    public RequestSourceEnum requestSource = RequestSourceEnum.INTERNAL;
    public boolean skipAuthorization = false;
}
