package com.adventnet.servicedesk.reports.utils;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.DBUtilities;
import java.sql.Connection;
import java.sql.Statement;

/**
 * Installs helper views and scalar functions in a SQL Server database.
 */
public class ReportUtil
{
	/**
	 * Drops and recreates the SQL Server view and scalar functions below, so it can be run again
	 * on an existing database. The GC functions take a resource id and return its details as text,
	 * limited to rows of the caller's help desk.
	 */
	public void createMSSQLFunctions() throws Exception
    {
		// **** SQL Server Functions ****		

		String dateDiff = "CREATE VIEW sdp_DateDiff as select datediff(s,GETUTCDATE() ,getdate()) as dd";
		// Treats @dateValue as seconds since 1970-01-01 UTC and returns server local time: 0 with
		// dd = 3600 gives 1970-01-01 01:00:00. A value in milliseconds would be read as seconds.
		String fromUnixTime = "CREATE FUNCTION from_unixtime (@dateValue bigint)"+
				" RETURNS DATETIME"+
				" AS"+
				" BEGIN"+
				" RETURN dateadd(s,(select dd from sdp_DateDiff) + (@dateValue),'1970-01-01 00:00:00')"+
				" END";
		// Inverse of from_unixtime: parses @dateString as local DATETIME, counts seconds from
		// 1970-01-01, then removes dd, so '1970-01-01 01:00:00' with dd = 3600 gives 0. The string
		// is limited to 25 characters and must be a form CAST to DATETIME accepts, or the call
		// raises a conversion error.
		String unixTimeStamp = "CREATE FUNCTION unix_timestamp (@dateString varchar(25))"+
				" RETURNS bigint"+
				" AS"+
				" BEGIN"+
				" RETURN datediff(s, CAST('1970-01-01' AS DATETIME),CAST(@dateString AS DATETIME)) - (select dd from sdp_DateDiff)"+
				" END";
		// Returns the hour of the value, 0 to 23; MINUTE below returns 0 to 59 the same way.
		String hour = "CREATE FUNCTION HOUR (@dateValue datetime)"+
				" RETURNS INTEGER"+
				" AS"+
				" BEGIN"+
				" RETURN datepart(hh,@dateValue)"+
				" END";

		String minute = "CREATE FUNCTION MINUTE (@dateValue datetime)"+
				" RETURNS INTEGER"+
				" AS"+
				" BEGIN"+
				" RETURN datepart(mi,@dateValue)"+
				" END";
		// The result is always CONVERT style 107, "Mon dd, yyyy", which is exactly the 12
		// characters returned; @format is accepted but never read.
		String dateformat = "CREATE FUNCTION DATE_FORMAT (@date DATETIME, @format varchar(25))"+
				" RETURNS NVARCHAR(12)"+
				" AS"+
				" BEGIN"+
				" RETURN CONVERT(NVARCHAR(12),@date,107)"+
				" END";
		// Builds one text block from all matching rows. COALESCE turns the NULL start into '', so
		// the first row has no leading break and each later row is preceded by CR LF; with no
		// matching row the function returns NULL. Capacity is divided by 1024*1024*1024, so
		// 536870912000 becomes 500, then padded with spaces to six characters by CHAR(6).
		String driveDetails="CREATE FUNCTION GCDriveDetails(@ID AS BIGINT)" +
									" RETURNS NVARCHAR(2000)" +
									" AS" +
									" BEGIN" +
									" DECLARE @result NVARCHAR(2000)" +
									" SELECT @result = COALESCE(@result + CHAR(13) + CHAR(10), '') + 'Capacity : ' + CAST(CEILING(hd.CAPACITY/(1024*1024*1024)) AS CHAR(6))" +
									" + 'GB' + CHAR(13) + CHAR(10) + 'Model : ' + hd.MODELNUMBER + CHAR(13) + CHAR(10) +" +
									" 'Serial No : ' + hd.SERIALNUMBER + CHAR(13) + CHAR(10) + 'Manufacturer : ' + hd.MANUFACTURER" +
									" FROM HardDiskInfo hd LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = hd.WORKSTATIONID" +
									" WHERE WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID'))" +
									" RETURN @result" +
									" END"; 

									

		// As in GCDriveDetails, a NULL in any concatenated column makes that row's whole term NULL
		// and so discards the text built so far; building restarts at the next row. Text beyond
		// 2000 characters is cut off on assignment.
		String monitorDetails	=""
									+"CREATE FUNCTION GCMonitorDetails(@ID AS BIGINT)"
									+" RETURNS NVARCHAR(2000)"
									+" AS"
									+" BEGIN"
									+" DECLARE @result NVARCHAR(2000)"									
									+" SELECT @result = COALESCE(@result + CHAR(13) + CHAR(10), '') + 'Type : ' + moni.MONITORTYPE"
									+" + CHAR(13) + CHAR(10) + 'Resolution : ' + moni.MAXRESOLUTION + CHAR(13) + CHAR(10) + 'Manufacturer : ' + moni.MANUFACTURER"
									+" + CHAR(13) + CHAR(10) + 'Serial No : ' + moni.SERIALNUMBER"
									+" FROM MonitorInfo moni LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = moni.WORKSTATIONID " 
									+" WHERE moni.WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID'))"
									+" RETURN @result"
									+" END";	

									

		// Because the WHERE clause tests resources.helpdeskid, rows with no matching RESOURCES row
		// are filtered out, so the LEFT JOIN acts as an inner join here and in the functions that
		// follow the same pattern.
		String keyboardDetails  =""
									+"CREATE FUNCTION GCKeyboardDetails(@ID AS BIGINT)"
									+" RETURNS NVARCHAR(2000)"
									+" AS"
									+" BEGIN"
									+" DECLARE @result NVARCHAR(2000)"									
									+" SELECT @result = COALESCE(@result + CHAR(13) + CHAR(10), '') + 'Type : ' + kinf.KEYBOARDTYPE"
									+" + CHAR(13) + CHAR(10) +  'Manufacturer : ' + kinf.MANUFACTURER"
									+" + CHAR(13) + CHAR(10) + 'Serial No : ' + kinf.KEYBOARDSERIALNUMBER"
									+" FROM KeyboardInfo kinf LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = kinf.WORKSTATIONID" 
									+" WHERE kinf.WORKSTATIONID = @ID  and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID'))"
									+" RETURN @result"
									+" END";	


		// CAST AS CHAR(50) pads Speed with trailing spaces to 50 characters, and CAST AS CHAR with
		// no length uses 30, so the core count is padded to 30.
		String processorDetails =""
									+"CREATE FUNCTION GCProcessorDetails(@ID AS BIGINT)"
									+" RETURNS NVARCHAR(2000)"
									+" AS"
									+" BEGIN"
									+" DECLARE @result NVARCHAR(2000)"
									+" SELECT @result = COALESCE(@result + CHAR(13) + CHAR(10), '') + 'Name : ' + pinf.CPUNAME"
									+" + CHAR(13) + CHAR(10) +  'Speed : ' + CAST(pinf.SPEED AS CHAR(50))"
									+" + CHAR(13) + CHAR(10) + 'Vendor : ' + pinf.VENDOR +"
									+"  CHAR(13) + CHAR(10) + 'Model : ' + pinf.CPUMODEL"
									+" + CHAR(13) + CHAR(10) + 'No Of Cores : ' + CAST(pinf.NUMBEROFCORES AS CHAR)"
									+" FROM ProcessorInfo pinf LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = pinf.WORKSTATIONID " 
									+" WHERE pinf.WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID'))"
									+" RETURN @result"
									+" END";


		// Filtered on the help desk id of SoftwareList rather than RESOURCES; software rows with
		// no SoftwareList match have a NULL helpdeskid and are dropped.
		String softwareDetails ="CREATE FUNCTION GCSoftwareDetails(@ID AS BIGINT)" +
									" RETURNS NVARCHAR(2000)" +
									" AS" +
									" BEGIN" +
									" DECLARE @result NVARCHAR(2000)" +      
									"       SELECT @result = COALESCE(@result + CHAR(13) + CHAR(10), '') +" +
									" slist.SOFTWARENAME " +
									" FROM SoftwareInfo sinf LEFT JOIN SoftwareList slist" +
									" ON sinf.SOFTWAREID = slist.SOFTWAREID" +
									" WHERE sinf.WORKSTATIONID = @ID and slist.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID'))" +
									" RETURN @result" +
									" END"; 



		// The GC...INFO functions below return one line per row with fields joined by ';' and
		// lines separated by LF only, unlike the CR LF used by the ...Details functions above.
		// Field order follows the concatenation, e.g. MAC;IP;NIC name;DHCP flag;DHCP
		// server;network here.
		String newtowkinfo ="CREATE FUNCTION GCNETWORKINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + ninfo.MACADDRESS +';'+ninfo.IPADDRESS+';'+ ninfo.NICNAME+';'+ninfo.ISDHCP+';'+ninfo.DHCPSERVER+';'+ninfo.NETWORK FROM NETWORKINFO ninfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = ninfo.WORKSTATIONID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) WHERE ninfo.WORKSTATIONID = @ID RETURN @result END"; 

		String processorinfo ="CREATE FUNCTION GCPROCESSORINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + proceinfo.CPUNAME +';'+proceinfo.CPUSTEPPING+';'+ proceinfo.VENDOR+';'+proceinfo.CPUSERIALNUMBER+';'+CAST(proceinfo.SPEED AS VARCHAR(100))+';'+CAST(proceinfo.NUMBEROFCORES AS VARCHAR(50)) FROM PROCESSORINFO proceinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = proceinfo.WORKSTATIONID  WHERE proceinfo.WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) RETURN @result END"; 

		String memorymoduleinfo ="CREATE FUNCTION GCMEMORYMODULEINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + mminfo.SOCKETLABEL +';'+CAST(mminfo.CAPACITY AS VARCHAR(100))+';'+ mminfo.NAME +';'+mminfo.BANKLABEL+';'+mminfo.MEMORYTYPE FROM MEMORYMODULEINFO mminfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = mminfo.WORKSTATIONID  WHERE mminfo.WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) RETURN @result END"; 

		String harddiskinfo ="CREATE FUNCTION GCHARDDISKINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + hdiskinfo.MODELNUMBER +';'+hdiskinfo.SERIALNUMBER+';'+CAST(hdiskinfo.CAPACITY AS VARCHAR(100)) FROM HARDDISKINFO hdiskinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = hdiskinfo.WORKSTATIONID  WHERE hdiskinfo.WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) RETURN @result END"; 

		String driveinfo ="CREATE FUNCTION GCDRIVEINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + driveInfo.DRIVENAME +';'+driveInfo.DRIVETYPE+';'+driveInfo.FILESYSTEM++';'+driveInfo.SERIALNUMBER+';'+CAST(driveInfo.CAPACITY AS VARCHAR(100))+';'+CAST(driveInfo.FREESPACE AS VARCHAR(100)) FROM DRIVEINFO driveInfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = driveInfo.WORKSTATIONID WHERE driveInfo.WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) RETURN @result END"; 

		String physicaldriveinfo ="CREATE FUNCTION GCPHYSICALDRIVEINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + pdriveinfo.DRIVENAME +';'+pdriveinfo.DESCRIPTION+';'+pdriveinfo.MANUFACTURER+';'+pdriveinfo.DRIVERVERSION+';'+pdriveinfo.DRIVERPROVIDER FROM PHYSICALDRIVEINFO pdriveinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = pdriveinfo.WORKSTATIONID  WHERE pdriveinfo.WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) RETURN @result END"; 

		String printerinfo ="CREATE FUNCTION GCPRINTERINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + printinfo.PRINTERNAME +';'+printinfo.SERVERNAME+';'+printinfo.PRINTERMODEL+';'+printinfo.PRINTERTYPE+';'+printinfo.ISDEFAULTPRINTER+';'+printinfo.PRINTERLOCATION FROM PRINTERINFO printinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = printinfo.WORKSTATIONID  WHERE printinfo.WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) RETURN @result END"; 

		String portinfo ="CREATE FUNCTION GCPORTINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + portinfo.PORTNAME +';'+portinfo.PORTSTATUS FROM PORTINFO portinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = portinfo.WORKSTATIONID  WHERE portinfo.WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) RETURN @result END"; 
		
		String usbinfo ="CREATE FUNCTION GCUSBINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + usbinfo.USBNAME FROM USBINFO usbinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = usbinfo.WORKSTATIONID  WHERE usbinfo.WORKSTATIONID = @ID  and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID'))RETURN @result END"; 
		
		// Keyed on CONTRACTDETAILS.RESOURCEID rather than a WORKSTATIONID and filtered on the
		// contract's help desk id. The dates are cast to VARCHAR in the server's default datetime
		// text form.
		String contractdetails ="CREATE FUNCTION GCCONTRACTDETAILS(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + MAINTENANCECONTRACT.CONTRACTNAME+';'+VENDORDEFINITION.NAME+';'+CAST(MAINTENANCECONTRACT.FROMDATE AS VARCHAR(100))+';'+CAST(MAINTENANCECONTRACT.TODATE AS VARCHAR(100)) FROM CONTRACTDETAILS LEFT JOIN MAINTENANCECONTRACT ON CONTRACTDETAILS.CONTRACTID=MAINTENANCECONTRACT.CONTRACTID LEFT JOIN VENDORDEFINITION ON MAINTENANCECONTRACT.MAINTENANCEVENDOR=VENDORDEFINITION.VENDORID  WHERE CONTRACTDETAILS.RESOURCEID = @ID and  MAINTENANCECONTRACT.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) RETURN @result END"; 
		
		String resourcecost ="CREATE FUNCTION GCRESOURCECOST(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') +CAST(RESOURCECOST.COST AS VARCHAR(200))+';'+CAST(RESOURCECOST.DATE AS VARCHAR(200))+';'+RESOURCECOST.DESCRIPTION+';'+RESOURCECOSTFACTOR.COSTFACTORDESC FROM RESOURCECOST LEFT JOIN RESOURCECOSTFACTOR ON RESOURCECOSTFACTOR.RESOURCECOSTFACTORID=RESOURCECOST.RESOURCECOSTFACTORID LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = RESOURCECOST.RESOURCEID  WHERE RESOURCECOST.RESOURCEID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) RETURN @result END"; 
		
		String softwareinfo ="CREATE FUNCTION GCSOFTWAREINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') +SOFTWARELIST.SOFTWARENAME+';'+SOFTWAREINFO.FILEVERSION+';'+SOFTWARETYPE.SOFTWARETYPE+';'+SOFTWARECATEGORY.SOFTWARECATEGORY FROM SOFTWAREINFO LEFT JOIN SOFTWARELIST ON SOFTWARELIST.SOFTWAREID=SOFTWAREINFO.SOFTWAREID LEFT JOIN SOFTWARETYPE ON SOFTWARETYPE.SOFTWARETYPEID=SOFTWARELIST.SOFTWARETYPEID LEFT JOIN SOFTWARECATEGORY ON SOFTWARECATEGORY.SOFTWARECATEGORYID=SOFTWARELIST.SOFTWARECATEGORYID WHERE SOFTWAREINFO.WORKSTATIONID = @ID and SOFTWARELIST.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) RETURN @result END"; 

		// SESSION_CONTEXT exists only from SQL Server 2016, major version 13, so the version
		// decides which form of the help desk filter the GC functions are built with.
		String dbVersion = DBUtilities.getInstance().getDbVersion();
		// A null version counts as 10, which is below 13 and so selects the context_info variants.
		Long sqlVersion = 10L;
		if (dbVersion != null) {
			// The major version is read from the first two characters, so "13.0.5026.0" gives 13
			// and "11.00.3000" gives 11. The string must start with two digits; a shorter string
			// or a non-digit in either place throws here, before any connection is opened.
			sqlVersion = Long.parseLong(dbVersion.substring(0, 2));
		}
		// Older SQL Server versions read the help desk id from the session's context_info instead of SESSION_CONTEXT
		if (sqlVersion < 13) {
			// Same bodies as above, but the help desk id comes from the current session's
			// context_info, found by matching session_id to @@SPID. The caller must have stored
			// the id there with SET CONTEXT_INFO, or no row matches and every function returns
			// NULL.
			driveDetails = "CREATE FUNCTION GCDriveDetails(@ID AS BIGINT)" +
					" RETURNS NVARCHAR(2000)" +
					" AS" +
					" BEGIN" +
					" DECLARE @result NVARCHAR(2000)" +
					" SELECT @result = COALESCE(@result + CHAR(13) + CHAR(10), '') + 'Capacity : ' + CAST(CEILING(hd.CAPACITY/(1024*1024*1024)) AS CHAR(6))" +
					" + 'GB' + CHAR(13) + CHAR(10) + 'Model : ' + hd.MODELNUMBER + CHAR(13) + CHAR(10) +" +
					" 'Serial No : ' + hd.SERIALNUMBER + CHAR(13) + CHAR(10) + 'Manufacturer : ' + hd.MANUFACTURER" +
					" FROM HardDiskInfo hd LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = hd.WORKSTATIONID" +
					" WHERE WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID)" +
					" RETURN @result" +
					" END";



			monitorDetails  =""
					+"CREATE FUNCTION GCMonitorDetails(@ID AS BIGINT)"
					+" RETURNS NVARCHAR(2000)"
					+" AS"
					+" BEGIN"
					+" DECLARE @result NVARCHAR(2000)"
					+" SELECT @result = COALESCE(@result + CHAR(13) + CHAR(10), '') + 'Type : ' + moni.MONITORTYPE"
					+" + CHAR(13) + CHAR(10) + 'Resolution : ' + moni.MAXRESOLUTION + CHAR(13) + CHAR(10) + 'Manufacturer : ' + moni.MANUFACTURER"
					+" + CHAR(13) + CHAR(10) + 'Serial No : ' + moni.SERIALNUMBER"
					+" FROM MonitorInfo moni LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = moni.WORKSTATIONID "
					+" WHERE moni.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID)"
					+" RETURN @result"
					+" END";


			keyboardDetails  =""
					+"CREATE FUNCTION GCKeyboardDetails(@ID AS BIGINT)"
					+" RETURNS NVARCHAR(2000)"
					+" AS"
					+" BEGIN"
					+" DECLARE @result NVARCHAR(2000)"
					+" SELECT @result = COALESCE(@result + CHAR(13) + CHAR(10), '') + 'Type : ' + kinf.KEYBOARDTYPE"
					+" + CHAR(13) + CHAR(10) +  'Manufacturer : ' + kinf.MANUFACTURER"
					+" + CHAR(13) + CHAR(10) + 'Serial No : ' + kinf.KEYBOARDSERIALNUMBER"
					+" FROM KeyboardInfo kinf LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = kinf.WORKSTATIONID"
					+" WHERE kinf.WORKSTATIONID = @ID  and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID)"
					+" RETURN @result"
					+" END";


			processorDetails =""
					+"CREATE FUNCTION GCProcessorDetails(@ID AS BIGINT)"
					+" RETURNS NVARCHAR(2000)"
					+" AS"
					+" BEGIN"
					+" DECLARE @result NVARCHAR(2000)"
					+" SELECT @result = COALESCE(@result + CHAR(13) + CHAR(10), '') + 'Name : ' + pinf.CPUNAME"
					+" + CHAR(13) + CHAR(10) +  'Speed : ' + CAST(pinf.SPEED AS CHAR(50))"
					+" + CHAR(13) + CHAR(10) + 'Vendor : ' + pinf.VENDOR +"
					+"  CHAR(13) + CHAR(10) + 'Model : ' + pinf.CPUMODEL"
					+" + CHAR(13) + CHAR(10) + 'No Of Cores : ' + CAST(pinf.NUMBEROFCORES AS CHAR)"
					+" FROM ProcessorInfo pinf LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = pinf.WORKSTATIONID "
					+" WHERE pinf.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID)"
					+" RETURN @result"
					+" END";


			softwareDetails ="CREATE FUNCTION GCSoftwareDetails(@ID AS BIGINT)" +
					" RETURNS NVARCHAR(2000)" +
					" AS" +
					" BEGIN" +
					" DECLARE @result NVARCHAR(2000)" +
					"       SELECT @result = COALESCE(@result + CHAR(13) + CHAR(10), '') +" +
					" slist.SOFTWARENAME " +
					" FROM SoftwareInfo sinf LEFT JOIN SoftwareList slist" +
					" ON sinf.SOFTWAREID = slist.SOFTWAREID" +
					" WHERE sinf.WORKSTATIONID = @ID and slist.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID)" +
					" RETURN @result" +
					" END";



			newtowkinfo ="CREATE FUNCTION GCNETWORKINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + ninfo.MACADDRESS +';'+ninfo.IPADDRESS+';'+ ninfo.NICNAME+';'+ninfo.ISDHCP+';'+ninfo.DHCPSERVER+';'+ninfo.NETWORK FROM NETWORKINFO ninfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = ninfo.WORKSTATIONID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) WHERE ninfo.WORKSTATIONID = @ID RETURN @result END";

			processorinfo ="CREATE FUNCTION GCPROCESSORINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + proceinfo.CPUNAME +';'+proceinfo.CPUSTEPPING+';'+ proceinfo.VENDOR+';'+proceinfo.CPUSERIALNUMBER+';'+CAST(proceinfo.SPEED AS VARCHAR(100))+';'+CAST(proceinfo.NUMBEROFCORES AS VARCHAR(50)) FROM PROCESSORINFO proceinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = proceinfo.WORKSTATIONID  WHERE proceinfo.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) RETURN @result END";

			memorymoduleinfo ="CREATE FUNCTION GCMEMORYMODULEINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + mminfo.SOCKETLABEL +';'+CAST(mminfo.CAPACITY AS VARCHAR(100))+';'+ mminfo.NAME +';'+mminfo.BANKLABEL+';'+mminfo.MEMORYTYPE FROM MEMORYMODULEINFO mminfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = mminfo.WORKSTATIONID  WHERE mminfo.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) RETURN @result END";

			harddiskinfo ="CREATE FUNCTION GCHARDDISKINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + hdiskinfo.MODELNUMBER +';'+hdiskinfo.SERIALNUMBER+';'+CAST(hdiskinfo.CAPACITY AS VARCHAR(100)) FROM HARDDISKINFO hdiskinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = hdiskinfo.WORKSTATIONID  WHERE hdiskinfo.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) RETURN @result END";

			driveinfo ="CREATE FUNCTION GCDRIVEINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + driveInfo.DRIVENAME +';'+driveInfo.DRIVETYPE+';'+driveInfo.FILESYSTEM++';'+driveInfo.SERIALNUMBER+';'+CAST(driveInfo.CAPACITY AS VARCHAR(100))+';'+CAST(driveInfo.FREESPACE AS VARCHAR(100)) FROM DRIVEINFO driveInfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = driveInfo.WORKSTATIONID WHERE driveInfo.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) RETURN @result END";

			physicaldriveinfo ="CREATE FUNCTION GCPHYSICALDRIVEINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + pdriveinfo.DRIVENAME +';'+pdriveinfo.DESCRIPTION+';'+pdriveinfo.MANUFACTURER+';'+pdriveinfo.DRIVERVERSION+';'+pdriveinfo.DRIVERPROVIDER FROM PHYSICALDRIVEINFO pdriveinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = pdriveinfo.WORKSTATIONID  WHERE pdriveinfo.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) RETURN @result END";

			printerinfo ="CREATE FUNCTION GCPRINTERINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + printinfo.PRINTERNAME +';'+printinfo.SERVERNAME+';'+printinfo.PRINTERMODEL+';'+printinfo.PRINTERTYPE+';'+printinfo.ISDEFAULTPRINTER+';'+printinfo.PRINTERLOCATION FROM PRINTERINFO printinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = printinfo.WORKSTATIONID  WHERE printinfo.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) RETURN @result END";

			portinfo ="CREATE FUNCTION GCPORTINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + portinfo.PORTNAME +';'+portinfo.PORTSTATUS FROM PORTINFO portinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = portinfo.WORKSTATIONID  WHERE portinfo.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) RETURN @result END";

			usbinfo ="CREATE FUNCTION GCUSBINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + usbinfo.USBNAME FROM USBINFO usbinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = usbinfo.WORKSTATIONID  WHERE usbinfo.WORKSTATIONID = @ID  and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID)RETURN @result END";

			contractdetails ="CREATE FUNCTION GCCONTRACTDETAILS(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + MAINTENANCECONTRACT.CONTRACTNAME+';'+VENDORDEFINITION.NAME+';'+CAST(MAINTENANCECONTRACT.FROMDATE AS VARCHAR(100))+';'+CAST(MAINTENANCECONTRACT.TODATE AS VARCHAR(100)) FROM CONTRACTDETAILS LEFT JOIN MAINTENANCECONTRACT ON CONTRACTDETAILS.CONTRACTID=MAINTENANCECONTRACT.CONTRACTID LEFT JOIN VENDORDEFINITION ON MAINTENANCECONTRACT.MAINTENANCEVENDOR=VENDORDEFINITION.VENDORID  WHERE CONTRACTDETAILS.RESOURCEID = @ID and  MAINTENANCECONTRACT.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) RETURN @result END";

			resourcecost ="CREATE FUNCTION GCRESOURCECOST(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') +CAST(RESOURCECOST.COST AS VARCHAR(200))+';'+CAST(RESOURCECOST.DATE AS VARCHAR(200))+';'+RESOURCECOST.DESCRIPTION+';'+RESOURCECOSTFACTOR.COSTFACTORDESC FROM RESOURCECOST LEFT JOIN RESOURCECOSTFACTOR ON RESOURCECOSTFACTOR.RESOURCECOSTFACTORID=RESOURCECOST.RESOURCECOSTFACTORID LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = RESOURCECOST.RESOURCEID  WHERE RESOURCECOST.RESOURCEID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) RETURN @result END";

			softwareinfo ="CREATE FUNCTION GCSOFTWAREINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') +SOFTWARELIST.SOFTWARENAME+';'+SOFTWAREINFO.FILEVERSION+';'+SOFTWARETYPE.SOFTWARETYPE+';'+SOFTWARECATEGORY.SOFTWARECATEGORY FROM SOFTWAREINFO LEFT JOIN SOFTWARELIST ON SOFTWARELIST.SOFTWAREID=SOFTWAREINFO.SOFTWAREID LEFT JOIN SOFTWARETYPE ON SOFTWARETYPE.SOFTWARETYPEID=SOFTWARELIST.SOFTWARETYPEID LEFT JOIN SOFTWARECATEGORY ON SOFTWARECATEGORY.SOFTWARECATEGORYID=SOFTWARELIST.SOFTWARECATEGORYID WHERE SOFTWAREINFO.WORKSTATIONID = @ID and SOFTWARELIST.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) RETURN @result END";
		}

		Connection conn = null;
    	Statement stmt 	= null;
        try
        {
        	RelationalAPI.getInstance();
        	conn = DBUtilities.getInstance().getConnection( "Get SQL columns" );
            // One Statement is reused for every drop and create below.
            stmt = conn.createStatement();

            // Each object gets its own try, so a failed drop or create is printed and skipped
            // while the rest still run, and such failures never reach the caller. The drop comes
            // first because CREATE FUNCTION fails if the name already exists, and IF EXISTS keeps
            // the first run from failing. If the drop succeeds and the create fails, the object is
            // left missing.
            try{
            	stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCSoftwareDetails') DROP FUNCTION GCSoftwareDetails");
            	stmt.executeUpdate(softwareDetails);
            }catch(Exception ex){
            	ex.printStackTrace();
            }
            try{
            	 stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCProcessorDetails') DROP FUNCTION GCProcessorDetails");
                 stmt.executeUpdate(processorDetails);
            }catch(Exception ex){
            	ex.printStackTrace();
            }
            try{
            	stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCKeyboardDetails') DROP FUNCTION GCKeyboardDetails");
            	stmt.executeUpdate(keyboardDetails);
            }catch(Exception ex){
            	ex.printStackTrace();
            }
            try{
            	stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCMonitorDetails') DROP FUNCTION GCMonitorDetails");
                stmt.executeUpdate(monitorDetails);
            }catch(Exception ex){
            	ex.printStackTrace();
            }
            try{
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCDriveDetails') DROP FUNCTION GCDriveDetails");
                stmt.executeUpdate(driveDetails);
            }catch(Exception ex){
            	ex.printStackTrace();
            }
            try{
            	// Recreated ahead of from_unixtime and unix_timestamp, which both select dd from
            	// this view; if this step fails they are left without their offset source.
            	stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'sdp_DateDiff') DROP VIEW sdp_DateDiff");
            	stmt.executeUpdate(dateDiff);
            }catch(Exception ex){
            	ex.printStackTrace();
            }
            try{
            	stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'from_unixtime') DROP FUNCTION from_unixtime");
            	stmt.executeUpdate(fromUnixTime);
            }catch(Exception ex){
            	ex.printStackTrace();
            }
            try{
            	stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'unix_timestamp') DROP FUNCTION unix_timestamp");
            	stmt.executeUpdate(unixTimeStamp);
            }catch(Exception ex){
            	ex.printStackTrace();
            }
            try{
            	stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'HOUR') DROP FUNCTION HOUR");
            	stmt.executeUpdate(hour);
            }catch(Exception ex){
            	ex.printStackTrace();
            }
            try{
            	stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'MINUTE') DROP FUNCTION MINUTE");
            	stmt.executeUpdate(minute);
            }catch(Exception ex){
            	ex.printStackTrace();
            }
            try{
            	stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'DATE_FORMAT') DROP FUNCTION DATE_FORMAT");
            	stmt.executeUpdate(dateformat);
            }catch(Exception ex){
            	ex.printStackTrace();
            }
            try{
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCNETWORKINFO') DROP FUNCTION GCNETWORKINFO");
                stmt.executeUpdate(newtowkinfo);
            }catch(Exception ex){
            	ex.printStackTrace();
            }
            try{
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCPROCESSORINFO') DROP FUNCTION GCPROCESSORINFO");
                stmt.executeUpdate(processorinfo);
            }catch(Exception ex){
            	ex.printStackTrace();
            }
            try{
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCMEMORYMODULEINFO') DROP FUNCTION GCMEMORYMODULEINFO");
                stmt.executeUpdate(memorymoduleinfo);
            }catch(Exception ex){
            	ex.printStackTrace();
            }
            try{
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCHARDDISKINFO') DROP FUNCTION GCHARDDISKINFO");
                stmt.executeUpdate(harddiskinfo);
            }catch(Exception ex){
            	ex.printStackTrace();
            }
            try{
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCDRIVEINFO') DROP FUNCTION GCDRIVEINFO");
                stmt.executeUpdate(driveinfo);
            }catch(Exception ex){
            	ex.printStackTrace();
            }
            try{
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCPHYSICALDRIVEINFO') DROP FUNCTION GCPHYSICALDRIVEINFO");
                stmt.executeUpdate(physicaldriveinfo);
            }catch(Exception ex){
            	ex.printStackTrace();
            }
            try{
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCPRINTERINFO') DROP FUNCTION GCPRINTERINFO");
                stmt.executeUpdate(printerinfo);
            }catch(Exception ex){
            	ex.printStackTrace();
            }
            try{
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCPORTINFO') DROP FUNCTION GCPORTINFO");
                stmt.executeUpdate(portinfo);
            }catch(Exception ex){
            	ex.printStackTrace();
            }
            try{
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCUSBINFO') DROP FUNCTION GCUSBINFO");
                stmt.executeUpdate(usbinfo);
            }catch(Exception ex){
            	ex.printStackTrace();
            }
            try{
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCCONTRACTDETAILS') DROP FUNCTION GCCONTRACTDETAILS");
                stmt.executeUpdate(contractdetails);
            }catch(Exception ex){
            	ex.printStackTrace();
            }
            try{
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCRESOURCECOST') DROP FUNCTION GCRESOURCECOST");
                stmt.executeUpdate(resourcecost);
            }catch(Exception ex){
            	ex.printStackTrace();
            }
            try{
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCSOFTWAREINFO') DROP FUNCTION GCSOFTWAREINFO");
                stmt.executeUpdate(softwareinfo);
            }catch(Exception ex){
            	ex.printStackTrace();
            }        
        }
        catch(Exception aex)
        {
        	// Only failures outside the per-object blocks land here, chiefly getting the
        	// connection or statement; they are printed and then rethrown.
        	aex.printStackTrace();
            throw aex;
        }
        finally
        {
        	// Runs on every path, closing the statement before its connection; either may still be
        	// null if getConnection or createStatement failed.
        	DBUtilities.closeQuietly(stmt);
			DBUtilities.closeQuietly(conn);
        }        
    }
}
