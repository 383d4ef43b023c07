package com.calvodex.servicedesk.accesscontrol;

/**
 * The access control manager the bridge hands out. The first commit uses it only as a type.
 */
public class DefaultAccessControlManager {
}
