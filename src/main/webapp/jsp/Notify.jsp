<%@ page contentType="text/html; charset=UTF-8" import="com.calvodex.servicedesk.security.XSSEncoder, com.adventnet.servicedesk.notification.form.NotifyForm" %>
<%-- The success forward of Notify.do and PONotify.do: the outcome of a send (status), or the mail NotifyAction composed
     (toNotify), to be edited and sent; the form's other fields stay in the session's NotifyForm. --%>
<%! static String h(Object o) { return o == null ? "" : XSSEncoder.getInstance().encodeHTML(o.toString()); } %>
<% NotifyForm f = (NotifyForm) session.getAttribute("NotifyForm");
   Object action = request.getAttribute("actionClass") != null ? request.getAttribute("actionClass") : "Notify.do"; %>
<html><head><title>Notification</title></head><body>
<% for (String m : new String[] {"operation_success", "operation_failed", "operation_info", "status"}) {
       if (request.getAttribute(m) != null) { %><p class="<%= m %>"><%= h(request.getAttribute(m)) %></p><% } } %>
<% if (request.getAttribute("toNotify") != null && f != null) { %>
<form method="post" action="<%= request.getContextPath() %>/<%= h(action) %>">
<input type="hidden" name="notifyModule" value="<%= h(f.getNotifyModule()) %>">
<input type="hidden" name="contentType" value="text/html">
To <input type="text" name="to" value="<%= h(f.getTo()) %>"><br>
Cc <input type="text" name="ccAddress" value="<%= h(f.getCcAddress()) %>"><br>
Subject <input type="text" name="subject" value="<%= h(f.getSubject()) %>"><br>
<textarea name="desc" rows="12" cols="80"><%= h(f.getDesc()) %></textarea><br>
<input type="submit" name="submit" value="Send">
</form>
<% } %>
</body></html>
