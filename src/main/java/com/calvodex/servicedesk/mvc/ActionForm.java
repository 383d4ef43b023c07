package com.calvodex.servicedesk.mvc;

import java.io.Serializable;

/**
 * Base of the form beans. The dispatcher fills a form's String properties from the request
 * parameters of the same name before it calls the action.
 */
public class ActionForm implements Serializable
{
}
