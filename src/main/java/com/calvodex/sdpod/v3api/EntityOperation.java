/*
 * The kinds of operation an API call can make. ADD alone answers HTTP 201 on success in
 * EntityOrRelationshipResponse.
 */
package com.calvodex.sdpod.v3api;

/**
 * The four operations an API call can make on an entity.
 */
public enum EntityOperation
{
    GET, ADD, UPDATE, DELETE
}
