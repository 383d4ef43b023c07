<%@ page contentType="text/html; charset=UTF-8" import="com.calvodex.servicedesk.security.XSSEncoder" %>
<%-- The globalSearch forward of SearchN.do: the search across modules, for the text the header search took. --%>
<%! static String h(Object o) { return o == null ? "" : XSSEncoder.getInstance().encodeHTML(o.toString()); } %>
<html><head><title><%= h(request.getAttribute("tabName")) %></title></head><body>
<form method="get" action="<%= request.getContextPath() %>/SearchN.do">
<input type="hidden" name="selectName" value="global_search">
<input type="text" name="searchText" value="<%= h(request.getAttribute("globalSearchString")) %>">
<input type="submit" value="Search">
</form>
</body></html>
