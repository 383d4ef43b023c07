package com.calvodex.sdpod.v3api;

/**
 * The parsed form of an API path, handed to the non-login result hooks (no member of it is read in
 * this product's code).
 */
public class URIParseResult
{
}
