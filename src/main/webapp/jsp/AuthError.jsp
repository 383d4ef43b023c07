<%@ page contentType="text/html; charset=UTF-8" import="com.calvodex.servicedesk.security.XSSEncoder" %>
<%-- The AuthError forward and the EncodingFilter's redirect: the request was refused; ErrorMsg says why when set. --%>
<%! static String h(Object o) { return o == null ? "" : XSSEncoder.getInstance().encodeHTML(o.toString()); } %>
<html><head><title>Not authorised</title></head><body>
<h3>You are not authorised to perform this operation.</h3>
<p class="ErrorMsg"><%= h(request.getAttribute("ErrorMsg")) %></p>
</body></html>
