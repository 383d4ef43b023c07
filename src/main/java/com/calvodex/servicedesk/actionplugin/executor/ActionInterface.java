package com.calvodex.servicedesk.actionplugin.executor;

/**
 * An action plug-in the bridge hands out by type. The first commit uses it only as a type.
 */
public interface ActionInterface {
}
