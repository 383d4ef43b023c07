package com.adventnet.servicedesk.utils;

/**
 * The licence handler of the installation.
 */
public class LicenseHandler {
}
