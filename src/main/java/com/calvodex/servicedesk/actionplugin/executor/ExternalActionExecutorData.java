package com.calvodex.servicedesk.actionplugin.executor;

/**
 * The data an external action runs with. The first commit uses it only as a type.
 */
public class ExternalActionExecutorData {
}
