package com.adventnet.servicedesk.utils;

/**
 * The permission checks of the help desk edition (loaded by name in
 * ServiceDeskUtil.getSDAuthorizationUtil()): those of the base class.
 */
public class HdSDAuthorizationUtil extends SDAuthorizationUtil {
}
