package com.calvodex.servicedesk.actionplugin.executor;

/**
 * The data an external action runs with.
 */
public class ExternalActionExecutorData {
}
