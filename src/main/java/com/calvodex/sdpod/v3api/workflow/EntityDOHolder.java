package com.calvodex.sdpod.v3api.workflow;

/**
 * The records a workflow works on, handed to the workflow notification hooks (no member of it is
 * read in this product's code).
 */
public class EntityDOHolder
{
}
