-- Seed rows the code expects to exist. Idempotent: loaded at every start after schema.sql.

-- Task engine template of the report schedules.
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES ('ScheduledReportTemplate', 'com.adventnet.servicedesk.report.task.ScheduledReportTask') ON CONFLICT (TASK_NAME) DO NOTHING;

-- Error codes (ErrorCodes.getErrorCodeMap("AdventNetErrorCode")); the message is also the resource key.
INSERT INTO AdventNetErrorCode (ERRORCODE, ERRORSTRING, ERRORMESSAGE) VALUES (1001, 'ER_NO_DATA_EXISTS', 'No data exists.') ON CONFLICT DO NOTHING;
INSERT INTO AdventNetErrorCode (ERRORCODE, ERRORSTRING, ERRORMESSAGE) VALUES (1002, 'ER_OUTGOING_MAILSERVER_NAME', 'Outgoing mail server name is not configured properly. It could be null or empty.') ON CONFLICT DO NOTHING;
INSERT INTO AdventNetErrorCode (ERRORCODE, ERRORSTRING, ERRORMESSAGE) VALUES (1003, 'ER_GETTING_FROM_ADDRESS', 'Problem occured while fetching the from address for the notification to be sent.') ON CONFLICT DO NOTHING;
INSERT INTO AdventNetErrorCode (ERRORCODE, ERRORSTRING, ERRORMESSAGE) VALUES (1004, 'ER_WRONGLY_FORMATTED_ADDRESS', 'Wrongly formatted e-mail address. Check for correct format.') ON CONFLICT DO NOTHING;

-- The account and password profiles every account and password use (id 2), the services, the administrator role.
INSERT INTO AaaAccAdminProfile (ACCOUNTPROFILE_ID, NAME, ALLOWED_BADLOGIN) VALUES (2, 'DefaultAccountProfile', 5) ON CONFLICT DO NOTHING;
INSERT INTO AaaPasswordProfile (PASSWDPROFILE_ID, NAME, UPDATE_INTERVAL, CHPASSWD_ONFL) VALUES (2, 'DefaultPasswordProfile', 30, FALSE) ON CONFLICT DO NOTHING;
INSERT INTO AaaService (SERVICE_ID, NAME) VALUES (1, 'AdventNetServiceDesk') ON CONFLICT DO NOTHING;
INSERT INTO AaaService (SERVICE_ID, NAME) VALUES (2, 'System') ON CONFLICT DO NOTHING;
INSERT INTO AaaRole (ROLE_ID, NAME, SERVICE_ID) VALUES (1, 'SDAdmin', 1) ON CONFLICT DO NOTHING;
-- Roles added below by name take generated keys after the seeded ones.
SELECT setval(pg_get_serial_sequence('aaarole', 'role_id'), GREATEST(100, (SELECT MAX(ROLE_ID) FROM AaaRole)));

-- The system user (no login), the administrator and the guest (logins to AdventNetServiceDesk; their passwords are set by the authentication seed).
INSERT INTO AaaUser (USER_ID, FIRST_NAME, CREATEDTIME) VALUES (1, 'System', 0) ON CONFLICT DO NOTHING;
INSERT INTO AaaUser (USER_ID, FIRST_NAME, CREATEDTIME) VALUES (2, 'administrator', 0) ON CONFLICT DO NOTHING;
INSERT INTO AaaUser (USER_ID, FIRST_NAME, CREATEDTIME) VALUES (3, 'guest', 0) ON CONFLICT DO NOTHING;
INSERT INTO AaaUserStatus (USER_ID, STATUS, UPDATEDTIME) VALUES (1, 'ACTIVE', 0), (2, 'ACTIVE', 0), (3, 'ACTIVE', 0) ON CONFLICT DO NOTHING;
INSERT INTO SDUser (USERID, STATUS) VALUES (1, 'ACTIVE'), (2, 'ACTIVE'), (3, 'ACTIVE') ON CONFLICT DO NOTHING;
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME) VALUES (2, 2, 'administrator', '-'), (3, 3, 'guest', '-') ON CONFLICT DO NOTHING;
INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID, SERVICE_ID, ACCOUNTPROFILE_ID) VALUES (2, 2, 1, 2), (3, 3, 1, 2) ON CONFLICT DO NOTHING;
INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (2, 1) ON CONFLICT DO NOTHING;
-- The report permissions (SDAdmin holds them all) and the report configuration administrator's role.
INSERT INTO AaaRole (NAME, SERVICE_ID) VALUES ('ViewReports', 1), ('CreateReports', 1), ('ModifyReports', 1), ('DeleteReports', 1), ('ReportConfigAdmin', 1) ON CONFLICT (NAME, SERVICE_ID) DO NOTHING;
INSERT INTO AaaImpliedRole (ROLE_ID, IMPLIEDROLE_ID) SELECT 1, ROLE_ID FROM AaaRole WHERE SERVICE_ID = 1 AND NAME IN ('ViewReports', 'CreateReports', 'ModifyReports', 'DeleteReports') ON CONFLICT DO NOTHING;
-- The query (SQL) report permission; SDAdmin holds it.
INSERT INTO AaaRole (NAME, SERVICE_ID) VALUES ('CreateQueryReport', 1) ON CONFLICT (NAME, SERVICE_ID) DO NOTHING;
INSERT INTO AaaImpliedRole (ROLE_ID, IMPLIEDROLE_ID) SELECT 1, ROLE_ID FROM AaaRole WHERE SERVICE_ID = 1 AND NAME = 'CreateQueryReport' ON CONFLICT DO NOTHING;
-- The permission to send notices about asset loans and bookings; SDAdmin holds it.
INSERT INTO AaaRole (NAME, SERVICE_ID) VALUES ('ModifyInventoryWS', 1) ON CONFLICT (NAME, SERVICE_ID) DO NOTHING;
INSERT INTO AaaImpliedRole (ROLE_ID, IMPLIEDROLE_ID) SELECT 1, ROLE_ID FROM AaaRole WHERE SERVICE_ID = 1 AND NAME = 'ModifyInventoryWS' ON CONFLICT DO NOTHING;
-- Their first passwords, "administrator" and "guest": SHA-256 of salt then password, hashed again with the current algorithm at the first login.
INSERT INTO AaaPassword (PASSWORD_ID, PASSWORD, ALGORITHM, SALT, PASSWDPROFILE_ID, CREATEDTIME) VALUES
    (2, encode(sha256(convert_to('5d1e2a7c' || 'administrator', 'UTF8')), 'hex'), 'SHA-256', '5d1e2a7c', 2, 0),
    (3, encode(sha256(convert_to('9b4f0c13' || 'guest', 'UTF8')), 'hex'), 'SHA-256', '9b4f0c13', 2, 0) ON CONFLICT DO NOTHING;
INSERT INTO AaaAccPassword (ACCOUNT_ID, PASSWORD_ID) VALUES (2, 2), (3, 3) ON CONFLICT DO NOTHING;
INSERT INTO AaaPasswordStatus (PASSWORD_ID, STATUS) VALUES (2, 'ACTIVE'), (3, 'ACTIVE') ON CONFLICT DO NOTHING;
-- The administrator's API key (TECHNICIAN_KEY of the API calls).
INSERT INTO TechnicianKeyDefinition (TECHNICIAN_KEY, USERID) VALUES ('6C1E3A58-4F0B-4D2C-9E7A-2B5D8F1A0C37', 2) ON CONFLICT DO NOTHING;

-- Settings read without a default.
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('SECURITY', 'IS_ADMINISTRATOR_ACCOUNT_PASSWORD_CHANGED', 'false') ON CONFLICT DO NOTHING;
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('SECURITY', 'IS_GUEST_ACCOUNT_PASSWORD_CHANGED', 'false') ON CONFLICT DO NOTHING;
-- The server's date and time formats (a user's own formats apply: IS_OVERWRITE false).
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('DATE_FORMAT', 'DATE_FORMAT', 'MMM d, yyyy'), ('TIME_FORMAT', 'TIME_FORMAT', 'MMM d, yyyy hh:mm a'), ('DATE_FORMAT', 'IS_OVERWRITE', 'false') ON CONFLICT DO NOTHING;
-- The login details shown on the login screen until an administrator hides them.
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('LoginInfo', 'Show_LoginInfo_In_LoginScreen', 'true') ON CONFLICT DO NOTHING;
-- Zoom is not authorised at first.
INSERT INTO ZoomIntegration (PARAMETER, PARAMVALUE) VALUES ('access_token', NULL) ON CONFLICT DO NOTHING;
-- The password given to users added by a directory login: a random one (PARAMETER RANDOM), or the predefined one (PREDEFINED, encrypted).
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) SELECT 'LA_PASS', 'RANDOM', 'true' WHERE NOT EXISTS (SELECT 1 FROM GlobalConfig WHERE CATEGORY = 'LA_PASS');

-- Generated keys continue after the seeded ones.
SELECT setval(pg_get_serial_sequence('aaaaccadminprofile', 'accountprofile_id'), GREATEST(100, (SELECT MAX(ACCOUNTPROFILE_ID) FROM AaaAccAdminProfile)));
SELECT setval(pg_get_serial_sequence('aaapasswordprofile', 'passwdprofile_id'), GREATEST(100, (SELECT MAX(PASSWDPROFILE_ID) FROM AaaPasswordProfile)));
SELECT setval(pg_get_serial_sequence('aaaservice', 'service_id'), GREATEST(100, (SELECT MAX(SERVICE_ID) FROM AaaService)));
SELECT setval(pg_get_serial_sequence('aaarole', 'role_id'), GREATEST(100, (SELECT MAX(ROLE_ID) FROM AaaRole)));
SELECT setval(pg_get_serial_sequence('aaauser', 'user_id'), GREATEST(100, (SELECT MAX(USER_ID) FROM AaaUser)));
SELECT setval(pg_get_serial_sequence('aaalogin', 'login_id'), GREATEST(100, (SELECT MAX(LOGIN_ID) FROM AaaLogin)));
SELECT setval(pg_get_serial_sequence('aaaaccount', 'account_id'), GREATEST(100, (SELECT MAX(ACCOUNT_ID) FROM AaaAccount)));
SELECT setval(pg_get_serial_sequence('aaapassword', 'password_id'), GREATEST(100, (SELECT MAX(PASSWORD_ID) FROM AaaPassword)));

-- Core: the default helpdesk (id 1) with its statuses; the administrator as its technician and the guest as its requester;
-- the built-in modules; the time zone and language offered at first.
INSERT INTO HelpDeskStatusDefinition (ID, INTERNAL_NAME) VALUES (1, 'Active'), (2, 'Retired') ON CONFLICT DO NOTHING;
INSERT INTO HelpDeskDetails (ID, NAME, SHORTNAME, STATUSID) VALUES (1, 'IT Helpdesk', 'it', 1) ON CONFLICT DO NOTHING;
INSERT INTO HelpDeskAdditionalInfo (HELPDESKID, IS_ALLUSER_AS_REQUESTER) VALUES (1, FALSE) ON CONFLICT DO NOTHING;
INSERT INTO PortalUsers (ID, USERID, STATUS, HELPDESKID) VALUES (1, 2, 'ACTIVE', 1), (2, 3, 'ACTIVE', 1) ON CONFLICT DO NOTHING;
INSERT INTO PortalTechnicians (ID, USERID) VALUES (1, 2) ON CONFLICT DO NOTHING;
INSERT INTO SDModules (MODULEID, API_NAME, API_PLURAL_NAME, DISPLAY_PLURAL_NAME, PARENT_MODULEID) VALUES
    (1, 'request', 'requests', 'Requests', NULL), (2, 'user', 'users', 'Users', NULL), (3, 'technician', 'technicians', 'Technicians', 2),
    (4, 'orguser', 'orgusers', 'Organization Users', 2), (5, 'account', 'accounts', 'Accounts', NULL) ON CONFLICT DO NOTHING;
INSERT INTO TimeZoneDefinition (TIMEZONEID, TIMEZONECODE, GMTOFFSET, DISPLAYNAME) VALUES (1, 'UTC', 0, '(GMT) Coordinated Universal Time') ON CONFLICT DO NOTHING;
INSERT INTO LanguageDetails (LOCALE, LANGUAGE) VALUES ('en_US', 'English') ON CONFLICT DO NOTHING;
SELECT setval(pg_get_serial_sequence('helpdeskdetails', 'id'), GREATEST(100, (SELECT MAX(ID) FROM HelpDeskDetails)));
SELECT setval(pg_get_serial_sequence('portalusers', 'id'), GREATEST(100, (SELECT MAX(ID) FROM PortalUsers)));
SELECT setval(pg_get_serial_sequence('sdmodules', 'moduleid'), GREATEST(100, (SELECT MAX(MODULEID) FROM SDModules)));
SELECT setval(pg_get_serial_sequence('timezonedefinition', 'timezoneid'), GREATEST(100, (SELECT MAX(TIMEZONEID) FROM TimeZoneDefinition)));

-- Reports: settings (one row of defaults), report configuration values, stability limits, data types, criteria, date filters, chart types.
INSERT INTO CustomReportSettings (FSTEXTSIZE) SELECT 100 WHERE NOT EXISTS (SELECT 1 FROM CustomReportSettings);
INSERT INTO ReportModuleConfiguration (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('ROUser', 'Use_ROUser', 'false'), ('Report_Export', 'Max_Doc_Columns', '20'), ('Scheduled_Reports', 'Disable_All', 'false') ON CONFLICT (CATEGORY, PARAMETER) DO NOTHING;
INSERT INTO StabilityGlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('ReportRows', 'upperRowsLimit', '5000'), ('ReportRows', 'udfCharRowsLimit', '30000'), ('ReportRows', 'maxRowsLimit', '50000'), ('ReportUsers', 'maxReportUsers', '15'), ('ReportTime', 'reportTimeOut', '20'), ('AuditReport', 'maxWorkstation', '1000'), ('Reports', 'criteriaValuesLimit', '100'), ('Reports', 'descCharactersSizeLimit', '2000') ON CONFLICT (CATEGORY, PARAMETER) DO NOTHING;
INSERT INTO RDTDefinition (TYPE_NAME) VALUES ('java.lang.String'), ('java.lang.Long'), ('java.lang.Integer'), ('java.lang.Double'), ('java.math.BigDecimal'), ('java.lang.Boolean'), ('java.util.Date'), ('java.sql.Time'), ('java.sql.Timestamp'), ('javax.lang.Text'), ('javax.lang.Memory') ON CONFLICT (TYPE_NAME) DO NOTHING;
INSERT INTO ReportCriteriaType (CRITERIA_TYPEID, CRITERIA_TYPE) VALUES (1, 'String'), (2, 'Number'), (3, 'Date'), (4, 'Boolean') ON CONFLICT (CRITERIA_TYPEID) DO NOTHING;
INSERT INTO ReportCriteria (CRITERIA_ID, CRITERIA_TYPEID) VALUES (1, 1), (2, 1), (3, 1), (4, 1), (5, 1), (6, 1), (7, 2), (8, 2), (9, 2), (10, 2), (11, 2), (12, 2), (13, 2), (18, 4), (19, 4), (20, 3), (21, 3), (22, 3), (23, 3), (24, 3), (25, 3) ON CONFLICT (CRITERIA_ID) DO NOTHING;
INSERT INTO CustomReportTimeChoice (TIME_CHOICEID, TIME_CHOICE) VALUES (1, 'Today'), (2, 'This Week'), (3, 'Last Week'), (4, 'This Month'), (5, 'Last Month'), (6, 'Current Quater'), (7, 'Last Quater'), (8, 'Yesterday'), (9, 'This Year'), (10, 'Next Week'), (11, 'Next Month') ON CONFLICT (TIME_CHOICEID) DO NOTHING;
INSERT INTO ReportChartTypes (CHART_ID, CHART_NAME) VALUES (1, 'Pie'), (4, 'Bar'), (6, 'Stacked Bar'), (10, 'Line'), (11, 'Time Series'), (12, 'Area'), (13, 'Multi Line'), (14, 'Doughnut'), (15, 'Pie 3D'), (16, 'Funnel'), (17, 'Semi Doughnut'), (18, 'Horizontal Bar'), (19, 'Spline'), (20, 'Step Line') ON CONFLICT (CHART_ID) DO NOTHING;
-- Report catalogue: the request module (1) over WorkOrder and the tables its columns join (CRITERIA "from.col=to.col"),
-- its columns (display names are resource keys), the report types it serves, its summary report and one sub-report.
INSERT INTO StatusDefinition (STATUSID, STATUSNAME, ISPENDING) VALUES (1, 'Open', TRUE), (2, 'Closed', FALSE) ON CONFLICT DO NOTHING;
INSERT INTO PriorityDefinition (PRIORITYID, PRIORITYNAME) VALUES (1, 'High'), (2, 'Low') ON CONFLICT DO NOTHING;
-- The status and priority of a new request (Open, Low).
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('Request', 'DefaultStatus', '1'), ('Request', 'DefaultPriority', '2') ON CONFLICT DO NOTHING;
INSERT INTO Report_Modules (MODULE_ID, MODULE_NAME, ORDERID) VALUES (1, 'sdp.home.summary.allRequestsTitle', 1) ON CONFLICT DO NOTHING;
-- (the report code knows the request module by this name: list views of chart clicks, row limits, request module ids)
UPDATE Report_Modules SET MODULE_NAME = 'sdp.home.summary.allRequestsTitle' WHERE MODULE_ID = 1 AND MODULE_NAME = 'sdp.header.requests';
INSERT INTO ReportSubModules (SUBMODULE_ID, MODULE_ID, TABLE_NAME, TABLE_ALIAS, CRITERIA, JOIN_TYPE) VALUES (1, 1, 'WorkOrder', 'wo', 'NIL', 'LEFT'),
    (2, 1, 'WorkOrderStates', 'wos', 'wo.WORKORDERID=wos.WORKORDERID', 'LEFT'), (3, 1, 'StatusDefinition', 'std', 'wos.STATUSID=std.STATUSID', 'LEFT'),
    (4, 1, 'PriorityDefinition', 'pd', 'wos.PRIORITYID=pd.PRIORITYID', 'LEFT'), (5, 1, 'Request_Additional_Fields_1', 'raf1', 'wo.WORKORDERID=raf1.WORKORDERID', 'LEFT') ON CONFLICT DO NOTHING;
INSERT INTO ReportSubModule_Mapping (MODULE_ID, BASE_SMID) VALUES (1, 1) ON CONFLICT DO NOTHING;
INSERT INTO ReportColumnDetails (COLUMN_ID, SUBMODULE_ID, COLUMN_NAME, DISPLAY_NAME, DATA_TYPE, ORDERID) SELECT v.id, v.sm, v.col, v.name, t.TYPE_ID, v.id
    FROM (VALUES (1::BIGINT, 1::BIGINT, 'WORKORDERID', 'sdp.requests.common.requestid', 'java.lang.Long'), (2, 1, 'TITLE', 'Subject', 'java.lang.String'),
    (3, 1, 'CREATEDTIME', 'sdp.reportcols.mod1.createdtime', 'java.util.Date'), (4, 3, 'STATUSNAME', 'sdp.reportcols.mod1.requeststatus', 'java.lang.String'),
    (5, 4, 'PRIORITYNAME', 'sdp.reportcols.mod1.priorityname', 'java.lang.String'), (6, 2, 'ISOVERDUE', 'sdp.reportcols.mod1.overduestatus', 'java.lang.Boolean'))
    AS v (id, sm, col, name, type) JOIN RDTDefinition t ON t.TYPE_NAME = v.type ON CONFLICT DO NOTHING;
-- The list-view (API) names of the seeded request columns the chart click's static map lacks (not additional fields).
INSERT INTO ColumnAliases (TABLENAME, COLUMNNAME, ALIASNAME, API_NAME, IS_UDF) SELECT 'WorkOrder', 'TITLE', 'Subject', 'subject', FALSE WHERE NOT EXISTS (SELECT 1 FROM ColumnAliases WHERE TABLENAME = 'WorkOrder' AND COLUMNNAME = 'TITLE');
INSERT INTO ReportModuleMapping (TYPE_ID, MODULE_ID) VALUES (1, 1), (3, 1), (4, 1), (5, 1) ON CONFLICT DO NOTHING;
INSERT INTO SummaryMainReportDetails (REPORTID, REPORT_TITLE, MODULE_ID, PARAM_COLUMN, HEADER_COLUMN, ICON_FILE) VALUES (1, 'sdp.home.summary.allRequestsTitle', 1, 1, 2, 'request.png') ON CONFLICT DO NOTHING;
INSERT INTO SummaryMainReportColumns (REPORTID, COLUMN_ID) VALUES (1, 1), (1, 2), (1, 3) ON CONFLICT DO NOTHING;
INSERT INTO SubReportMapping (SUBREPORT_ID, REPORT_ID, REPORT_TITLE, ICON_FILE, MAP2) VALUES (1, 1, 'sdp.reportcols.mod1.requeststatus', 'status.png', 'wo.WORKORDERID') ON CONFLICT DO NOTHING;
INSERT INTO SubReportColumns (SUBREPORT_ID, COLUMN_ID) VALUES (1, 4), (1, 5) ON CONFLICT DO NOTHING;
SELECT setval(pg_get_serial_sequence('statusdefinition', 'statusid'), GREATEST(100, (SELECT MAX(STATUSID) FROM StatusDefinition)));
SELECT setval(pg_get_serial_sequence('prioritydefinition', 'priorityid'), GREATEST(100, (SELECT MAX(PRIORITYID) FROM PriorityDefinition)));
SELECT setval(pg_get_serial_sequence('report_modules', 'module_id'), GREATEST(100, (SELECT MAX(MODULE_ID) FROM Report_Modules)));
SELECT setval(pg_get_serial_sequence('reportsubmodules', 'submodule_id'), GREATEST(100, (SELECT MAX(SUBMODULE_ID) FROM ReportSubModules)));
SELECT setval(pg_get_serial_sequence('reportcolumndetails', 'column_id'), GREATEST(1000, (SELECT MAX(COLUMN_ID) FROM ReportColumnDetails)));
SELECT setval(pg_get_serial_sequence('summarymainreportdetails', 'reportid'), GREATEST(100, (SELECT MAX(REPORTID) FROM SummaryMainReportDetails)));
SELECT setval(pg_get_serial_sequence('subreportmapping', 'subreport_id'), GREATEST(100, (SELECT MAX(SUBREPORT_ID) FROM SubReportMapping)));
-- Currency: the base currency.
INSERT INTO Currency (CURRENCYNAME, CURRENCYSYMBOL, ISBASECURRENCY) SELECT 'US Dollar', '$', TRUE WHERE NOT EXISTS (SELECT 1 FROM Currency);
-- The notice to owners and administrators when a report or report schedule is edited or deleted.
INSERT INTO NotificationContent (NOTIFICATIONTYPE, ISENABLED) SELECT 'Report_EditDelete_Notification', TRUE WHERE NOT EXISTS (SELECT 1 FROM NotificationContent WHERE NOTIFICATIONTYPE = 'Report_EditDelete_Notification');
UPDATE NotificationContent SET CONTENT = 'A report of yours was edited or deleted by an administrator.' WHERE NOTIFICATIONTYPE = 'Report_EditDelete_Notification' AND CONTENT IS NULL;
-- Notification mails are sent as plain text (HTML turns the templates into HTML).
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('MailSendOption', 'SendType', 'PLAIN') ON CONFLICT DO NOTHING;

-- Mail: the port of each protocol and authentication type (AUTHTYPEID 1 basic, 2 OAuth) and the common mail properties, for the default helpdesk and the ESM directory (no helpdesk).
INSERT INTO MailPortDetails (EMAILTYPE, PORT, TLSENABLED, AUTHTYPEID, HELPDESKID) SELECT v.* FROM (VALUES ('smtp', 25::BIGINT, FALSE, 1::BIGINT, 1::BIGINT), ('smtps', 465, FALSE, 1, 1), ('imap', 143, FALSE, 1, 1), ('imaps', 993, FALSE, 1, 1), ('pop3', 110, FALSE, 1, 1), ('pop3s', 995, FALSE, 1, 1), ('smtp', 587, TRUE, 2, 1), ('smtps', 465, FALSE, 2, 1), ('imap', 143, FALSE, 2, 1), ('imaps', 993, FALSE, 2, 1), ('pop3', 110, FALSE, 2, 1), ('pop3s', 995, FALSE, 2, 1), ('smtp', 25, FALSE, 1, NULL), ('smtps', 465, FALSE, 1, NULL), ('smtp', 587, TRUE, 2, NULL), ('smtps', 465, FALSE, 2, NULL)) AS v (EMAILTYPE, PORT, TLSENABLED, AUTHTYPEID, HELPDESKID) WHERE NOT EXISTS (SELECT 1 FROM MailPortDetails m WHERE m.EMAILTYPE = v.EMAILTYPE AND m.AUTHTYPEID = v.AUTHTYPEID AND m.HELPDESKID IS NOT DISTINCT FROM v.HELPDESKID);
INSERT INTO CommonMailProperties (MAILFETCHINTERVAL, MAILBOX, HELPDESKID) SELECT 1, 'INBOX', v.HELPDESKID FROM (VALUES (1::BIGINT), (NULL)) AS v (HELPDESKID) WHERE NOT EXISTS (SELECT 1 FROM CommonMailProperties c WHERE c.HELPDESKID IS NOT DISTINCT FROM v.HELPDESKID);

-- Notifications: the modes, and the templates the code names ($TABLE.COLUMN is filled from the record).
INSERT INTO NotifyTypeDef (NOTIFYTYPENAME) VALUES ('E-Mail'), ('SMS') ON CONFLICT (NOTIFYTYPENAME) DO NOTHING;
INSERT INTO NotificationContent (NOTIFICATIONTYPE, ISENABLED, SUBJECT, CONTENT) SELECT 'Contract_Notification', TRUE, 'Contract $MaintenanceContract.CONTRACTID', 'Contract: $MaintenanceContract.CONTRACTID<br>Vendor: $VendorDefinition.NAME' WHERE NOT EXISTS (SELECT 1 FROM NotificationContent WHERE NOTIFICATIONTYPE = 'Contract_Notification');
INSERT INTO NotificationContent (NOTIFICATIONTYPE, ISENABLED, SUBJECT, CONTENT) SELECT 'EMail_Requester_On_Login_Info', FALSE, 'Your login details', 'Dear $AaaUser.FIRST_NAME,<br>You can log in to the service desk with the login name $AaaLogin.NAME.' WHERE NOT EXISTS (SELECT 1 FROM NotificationContent WHERE NOTIFICATIONTYPE = 'EMail_Requester_On_Login_Info');
-- Report settings kept in GlobalConfig: the report pages are swapped to files (not kept gzipped in memory).
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) SELECT 'Report', 'UseReportPerformanceFix', 'false' WHERE NOT EXISTS (SELECT 1 FROM GlobalConfig WHERE CATEGORY = 'Report' AND PARAMETER = 'UseReportPerformanceFix');
-- The database superuser the reports create their read-only user with (bin/setup-db.sh's postgres; password encrypted, none here).
INSERT INTO DBCredentialsAudit (USERNAME, PASSWORD) VALUES ('postgres', NULL) ON CONFLICT DO NOTHING;
-- Table views (*.cc) the header search forwards to: the requests, with a checkbox per row (SDCheckBoxTransformer; the
-- row's key is the ServiceDeskTableView alias), and the users.
INSERT INTO ViewConfiguration (VIEWNAME) VALUES ('RequestsView'), ('UsersView') ON CONFLICT (VIEWNAME) DO NOTHING;
INSERT INTO ACColumnConfigurationList (NAME) VALUES ('RequestsView'), ('UsersView') ON CONFLICT (NAME) DO NOTHING;
INSERT INTO ACColumnConfiguration (NAME_NO, COLUMNNAME, COLUMNALIAS, TRANSFORMER) SELECT l.NAME_NO, c.COLUMNNAME, c.COLUMNALIAS, c.TRANSFORMER FROM ACColumnConfigurationList l JOIN (VALUES
    ('RequestsView', NULL, 'CheckBox', 'com.adventnet.servicedesk.action.SDCheckBoxTransformer'), ('RequestsView', 'WORKORDERID', 'RequestID', 'com.adventnet.client.components.table.web.DefaultTransformer'),
    ('RequestsView', 'TITLE', 'Subject', 'com.adventnet.client.components.table.web.DefaultTransformer'), ('UsersView', 'USER_ID', 'UserID', 'com.adventnet.client.components.table.web.DefaultTransformer'),
    ('UsersView', 'FIRST_NAME', 'Name', 'com.adventnet.client.components.table.web.DefaultTransformer')) AS c (VNAME, COLUMNNAME, COLUMNALIAS, TRANSFORMER) ON c.VNAME = l.NAME ON CONFLICT DO NOTHING;
INSERT INTO ACTableViewConfig (NAME, TABLENAME, SORTCOLUMN, COLUMNCONFIGLIST) SELECT v.VIEWNAME_NO, c.TBL, c.SORTCOLUMN, l.NAME_NO FROM ViewConfiguration v JOIN ACColumnConfigurationList l ON l.NAME = v.VIEWNAME
    JOIN (VALUES ('RequestsView', 'WorkOrder', 'RequestID'), ('UsersView', 'AaaUser', 'UserID')) AS c (VNAME, TBL, SORTCOLUMN) ON c.VNAME = v.VIEWNAME ON CONFLICT DO NOTHING;
INSERT INTO ACTableColumns (VIEWNAME, COLUMNINDEX, COLUMNALIAS, DISPLAYNAME) SELECT v.VIEWNAME_NO, c.IDX, c.ALIAS, c.DISPLAYNAME FROM ViewConfiguration v JOIN (VALUES ('RequestsView', 0, 'CheckBox', 'CheckBox'),
    ('RequestsView', 1, 'RequestID', 'ID'), ('RequestsView', 2, 'Subject', 'Subject'), ('UsersView', 0, 'UserID', 'ID'), ('UsersView', 1, 'Name', 'Name')) AS c (VNAME, IDX, ALIAS, DISPLAYNAME) ON c.VNAME = v.VIEWNAME ON CONFLICT DO NOTHING;
INSERT INTO ServiceDeskTableView (VIEWNAME, COLUMNALIAS) SELECT VIEWNAME_NO, 'RequestID' FROM ViewConfiguration WHERE VIEWNAME = 'RequestsView' ON CONFLICT DO NOTHING;
-- The fonts the UI offers at first.
INSERT INTO Fonts (FONTNAME, STYLE) VALUES ('Roboto', 'Roboto, Arial'), ('Arial', 'Arial, Helvetica, sans-serif'), ('Georgia', 'Georgia, serif') ON CONFLICT (FONTNAME) DO NOTHING;
-- Custom (non-IT) helpdesks allowed besides the licensed ones (read by the UI bootstrap).
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('ESM', 'MAX_CUSTOM_HELPDESK_COUNT', '0') ON CONFLICT DO NOTHING;
-- The fields a user search looks in (besides the name).
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('UserSearchOptions', 'UserSearchOptions', 'name,email_id,login_name,employee_id') ON CONFLICT DO NOTHING;
