package com.adventnet.servicedesk.utils;

/**
 * The licence handler of the installation. The first commit uses it only as a field type.
 */
public class LicenseHandler {
}
