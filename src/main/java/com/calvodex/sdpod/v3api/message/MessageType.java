/*
 * Names the two outcomes of an API message, written out in lower case as "success" and "failed".
 */
package com.calvodex.sdpod.v3api.message;

/**
 * Outcome of one API message, and the final status of a response.
 */
public enum MessageType
{
    SUCCESS, FAILED;

    public String getKey()
    {
        return name().toLowerCase();
    }
}
