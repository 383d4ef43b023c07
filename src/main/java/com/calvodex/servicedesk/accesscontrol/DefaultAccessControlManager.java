package com.calvodex.servicedesk.accesscontrol;

/**
 * The access control manager the bridge hands out.
 */
public class DefaultAccessControlManager {
}
