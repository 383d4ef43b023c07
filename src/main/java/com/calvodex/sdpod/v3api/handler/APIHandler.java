/*
 * The single entry point every entity handler implements; Entity.getHandlerInstance gives one of
 * these per entity.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIRequest;

/**
 * Does an API call: reads the request and leaves the response in request.er and request.result.
 */
public interface APIHandler
{
    void handleAPICall(APIRequest request) throws Exception;
}
