package com.calvodex.servicedesk.actionplugin.executor;

/**
 * An action plug-in the bridge hands out by type.
 */
public interface ActionInterface {
}
