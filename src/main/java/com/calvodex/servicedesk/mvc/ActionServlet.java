/*
 * Loads the mapping file once in init into a path-to-mapping table, then serves every request from
 * that table. service strips ".do" and finds the mapping. getForm fills the form bean, getAction
 * returns the cached action object, and execute is called by reflection with a fixed signature.
 * The returned forward decides the server-side dispatch. The mappings are filled only during init
 * and only read afterwards; the actions map is shared by all requests and filled lazily under a
 * lock.
 */
package com.calvodex.servicedesk.mvc;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Dispatcher of the *.do paths. The mapping file (init parameter "config") maps each action path
 * to its action class, form class and scope and named forwards, and holds the global forwards.
 * A request fills the action's form from its parameters, runs the action's execute method and is
 * forwarded server-side to the path of the forward it returns; a null forward writes nothing more.
 */
public class ActionServlet extends HttpServlet
{
	private static Logger logger = Logger.getLogger(ActionServlet.class.getName());
	/**
	 * Keys are the path attribute as written, for example "/login"; service looks them up after
	 * removing ".do".
	 */
	private final Map<String, ActionMapping> mappings = new HashMap<String, ActionMapping>();
	/**
	 * Action objects keyed by action path, guarded by the lock of getAction.
	 */
	private final Map<String, Object> actions = new HashMap<String, Object>();

	public void init() throws ServletException
	{
		String config = getInitParameter("config");
		if(config == null)
		{
			config = "/WEB-INF/mvc-config.xml";	// No I18N
		}
		try(InputStream in = getServletContext().getResourceAsStream(config))
		{
			// A missing resource is raised as ServletException here and passed through the first
			// catch unwrapped.
			if(in == null)
			{
				throw new ServletException("Mapping file not found : " + config);
			}
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			Map<String, ActionForward> globalForwards = new HashMap<String, ActionForward>();
			// Only direct children of the root are read. Because every mapping holds the same
			// global map, a global-forwards element placed after the actions still applies to
			// them.
			NodeList nodes = root.getChildNodes();
			for(int i = 0; i < nodes.getLength(); i++)
			{
				Node node = nodes.item(i);
				if(!(node instanceof Element))
				{
					continue;
				}
				Element el = (Element) node;
				if("global-forwards".equals(el.getTagName()))
				{
					readForwards(el, globalForwards);
				}
				else if("action".equals(el.getTagName()))
				{
					Map<String, ActionForward> forwards = new HashMap<String, ActionForward>();
					readForwards(el, forwards);
					String path = el.getAttribute("path");
					// A repeated path replaces the earlier mapping. DOM getAttribute returns ""
					// for an absent attribute, so type and name become "", while attr turns a
					// missing form into null so the action gets no form. Only the exact scope
					// "session" selects session scope.
					mappings.put(path, new ActionMapping(path, el.getAttribute("type"), el.getAttribute("name"), attr(el, "form"), "session".equals(el.getAttribute("scope")), forwards, globalForwards));
				}
			}
			logger.log(Level.INFO, "Action mappings loaded from {0} : {1}", new Object[]{config, mappings.keySet()});
		}
		catch(ServletException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new ServletException("Could not read the mapping file " + config, e);
		}
	}

	private static String attr(Element el, String name)
	{
		String value = el.getAttribute(name);
		// Turns DOM's empty-string result for an absent attribute into null.
		return value.isEmpty() ? null : value;
	}

	private static void readForwards(Element parent, Map<String, ActionForward> forwards)
	{
		// getElementsByTagName searches all descendants, not only children. A repeated forward
		// name keeps the last one read.
		NodeList nodes = parent.getElementsByTagName("forward");
		for(int i = 0; i < nodes.getLength(); i++)
		{
			Element el = (Element) nodes.item(i);
			forwards.put(el.getAttribute("name"), new ActionForward(el.getAttribute("path")));
		}
	}

	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// For example, "/ticket/view.do" becomes the key "/ticket/view". A path without ".do" is
		// looked up unchanged.
		String path = request.getServletPath();
		if(path.endsWith(".do"))
		{
			path = path.substring(0, path.length() - 3);
		}
		ActionMapping mapping = mappings.get(path);
		if(mapping == null)
		{
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		ActionForward forward;
		try
		{
			ActionForm form = getForm(mapping, request);
			Object action = getAction(mapping);
			// getMethod finds only a public execute with exactly this parameter list, and it is
			// looked up again on every request.
			Method execute = action.getClass().getMethod("execute", ActionMapping.class, ActionForm.class, HttpServletRequest.class, HttpServletResponse.class);	// No I18N
			forward = (ActionForward) execute.invoke(action, mapping, form, request, response);
		}
		catch(InvocationTargetException e)
		{
			// Unwraps the action's own exception, so the container sees the ServletException,
			// IOException or RuntimeException the action threw. Checked exceptions of other types
			// are wrapped in a new ServletException.
			Throwable cause = e.getCause();
			if(cause instanceof ServletException)
			{
				throw (ServletException) cause;
			}
			if(cause instanceof IOException)
			{
				throw (IOException) cause;
			}
			if(cause instanceof RuntimeException)
			{
				throw (RuntimeException) cause;
			}
			throw new ServletException(cause);
		}
		catch(ReflectiveOperationException | IntrospectionException e)
		{
			throw new ServletException("Could not run the action of " + path, e);
		}
		// A null forward means the action wrote the response itself. A committed response cannot
		// be forwarded, since RequestDispatcher.forward throws IllegalStateException then.
		if(forward == null || response.isCommitted())
		{
			return;
		}
		logger.log(Level.FINE, "{0} forwarded to {1}", new Object[]{path, forward.getPath()});
		// The forward path is context-relative and may carry a query string, which the target sees
		// as request parameters.
		request.getRequestDispatcher(forward.getPath()).forward(request, response);
	}

	/**
	 * One action object serves every request of its path; it is built on first use.
	 */
	private synchronized Object getAction(ActionMapping mapping) throws ReflectiveOperationException
	{
		Object action = actions.get(mapping.path);
		if(action == null)
		{
			// The class needs a no-argument constructor. The single instance serves concurrent
			// requests, so the action must not keep per-request state in fields.
			action = Class.forName(mapping.type).getDeclaredConstructor().newInstance();
			actions.put(mapping.path, action);
		}
		return action;
	}

	/**
	 * Takes the form from its scope under its bean name, or makes and stores a new one, then sets
	 * each String property that the request carries as a parameter.
	 */
	private ActionForm getForm(ActionMapping mapping, HttpServletRequest request) throws ReflectiveOperationException, IntrospectionException
	{
		// Without a form class, execute receives a null form.
		if(mapping.formType == null)
		{
			return null;
		}
		// getSession() creates a session when none exists, so session-scoped forms always have
		// one.
		HttpSession session = mapping.sessionScope ? request.getSession() : null;
		Object form = session != null ? session.getAttribute(mapping.formName) : request.getAttribute(mapping.formName);
		// A missing attribute, or one that is not an ActionForm, is replaced by a new form stored
		// under the same name.
		if(!(form instanceof ActionForm))
		{
			form = Class.forName(mapping.formType).getDeclaredConstructor().newInstance();
			if(session != null)
			{
				session.setAttribute(mapping.formName, form);
			}
			else
			{
				request.setAttribute(mapping.formName, form);
			}
		}
		// Inherited properties are included. Only String properties with a setter are set, and
		// getParameter gives the first of several values.
		for(PropertyDescriptor pd : Introspector.getBeanInfo(form.getClass()).getPropertyDescriptors())
		{
			Method setter = pd.getWriteMethod();
			String value = request.getParameter(pd.getName());
			// An absent parameter leaves the property untouched. A session-scoped form therefore
			// keeps values from earlier requests.
			if(setter != null && pd.getPropertyType() == String.class && value != null)
			{
				setter.invoke(form, value);
			}
		}
		return (ActionForm) form;
	}
}
