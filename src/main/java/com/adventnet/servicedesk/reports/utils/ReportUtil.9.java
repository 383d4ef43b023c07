package com.adventnet.servicedesk.reports.utils;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHSettings;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * Report helpers that make sure the PostgreSQL helper functions exist before reports use them.
 */
public class ReportUtil
{

    /**
     * Returns the cached value if one exists. Otherwise it reads the POSTGRESQLDB/FUNCTIONS row
     * from ReportModuleConfiguration. If that row is missing or not true, it creates the
     * functions, marks the row TRUE and returns TRUE.
     */
    public boolean isPOSTGRESQLFunctionsAlreadyCreated() throws Exception{
        Boolean isCreated = (Boolean) CacheManager.getCacheRepository().getFromCache("POSTGRESFUNCTIONCREATED", new ArrayList(), true);
        if(isCreated == null){
            Criteria cri = new Criteria(Column.getColumn("ReportModuleConfiguration", "CATEGORY"), "POSTGRESQLDB", 0);
            cri = cri.and(Column.getColumn("ReportModuleConfiguration", "PARAMETER"), "FUNCTIONS", 0);
            DataObject dObj = DataAccessUtil.getInstance().get("ReportModuleConfiguration",cri);
            Row globalConfigRow = dObj.getRow("ReportModuleConfiguration");
            // A missing row counts as false. Boolean.valueOf is true only for "true" in any case,
            // so any other PARAMVALUE also leads to creation.
            Boolean paramValue = globalConfigRow != null ? Boolean.valueOf(globalConfigRow.get("PARAMVALUE").toString()): false;
            if(paramValue){
                isCreated = Boolean.TRUE;
                // The cache is filled only on this path. After a creation, the next call reads the
                // row again, finds TRUE and fills the cache then.
                CacheManager.getCacheRepository().addToCache("POSTGRESFUNCTIONCREATED", isCreated, new ArrayList());
            }else{
                // The functions are created before the flag row is written. A connection failure
                // thrown from here therefore leaves the flag unset, and the next call tries again.
                // Errors on single functions are only printed, so the flag is still written after
                // them.
                createPOSTGRESQLFunctions();
                Boolean isAdd = false;
                // An existing row whose value is not true is reused and updated, so the table
                // keeps one row for this category and parameter.
                if(globalConfigRow == null){
                    globalConfigRow = new Row("ReportModuleConfiguration");
                    isAdd = true;
                }
                globalConfigRow.set("CATEGORY","POSTGRESQLDB");
                globalConfigRow.set("PARAMETER" ,"FUNCTIONS");
                // Stored as the string "TRUE", which Boolean.valueOf reads back as true in the
                // check above.
                globalConfigRow.set("PARAMVALUE" ,"TRUE");
                if(isAdd){
                    dObj.addRow(globalConfigRow);
                    MDHSettings.getInstance().addAllHelpdeskData(dObj);
                }
                else{
                    dObj.updateRow(globalConfigRow);
                    MDHSettings.getInstance().updateAllHelpdeskData(dObj);
                }
                isCreated = Boolean.TRUE;
            }
        }
        return isCreated;
    }

    /**
     * Drops and recreates the MySQL-named date helpers and the GC* per-resource summary functions.
     * All of them run on one connection and one statement.
     */
    private void createPOSTGRESQLFunctions() throws Exception {
        // The argument is in seconds. In a UTC session from_unixtime(86400) gives 1970-01-02
        // 00:00:00. The cast drops the zone and keeps the session's local time.
        String fromUnixTime = "CREATE FUNCTION from_unixtime(bigint) RETURNS TIMESTAMP AS 'SELECT to_timestamp($1)::timestamp' LANGUAGE SQL";
        // The result is epoch seconds, with fractions rounded by the bigint cast. In a UTC session
        // 1970-01-02 00:00:00 gives 86400, so it inverts from_unixtime there.
        String unixTimeStamp = "CREATE FUNCTION unix_timestamp(TIMESTAMP) RETURNS BIGINT AS 'SELECT EXTRACT(EPOCH FROM $1)::bigint' LANGUAGE SQL";
        String hour = "CREATE FUNCTION HOUR (TIMESTAMP) RETURNS DOUBLE PRECISION AS 'SELECT EXTRACT(HOUR FROM $1)' LANGUAGE SQL";
        String minute = "CREATE FUNCTION MINUTE(TIMESTAMP) RETURNS DOUBLE PRECISION AS 'SELECT EXTRACT(MINUTE FROM $1)' LANGUAGE SQL";
        // The format is fixed at three-letter month, two-digit day and four-digit year. The text
        // argument is never read. The doubled quotes are one quote inside the SQL body.
        String dateformat = "CREATE FUNCTION DATE_FORMAT (TIMESTAMP, text) RETURNS text AS 'SELECT to_char($1,text ''Mon DD, YYYY'')' LANGUAGE SQL";

        // Every GC* function reads the custom setting sdp.helpdeskid, so the session must set it
        // before calling one, or current_setting raises an error. The $$ quoting lets the body
        // keep its single quotes unescaped. Entries are joined with a newline and fields with ';'.
        // A NULL field makes its whole entry NULL, and array_to_string skips it. No matching rows
        // gives NULL rather than an empty string.
        String driveDetails = "CREATE FUNCTION GCDriveDetails(bigint) returns varchar as $$ select array_to_string(array_agg(DISTINCT( CEIL(hd.CAPACITY/(1024*1024*1024)) || ' GB' || ';' || hd.MODELNUMBER || ';' || hd.SERIALNUMBER || ';' || hd.MANUFACTURER)),E'\n')  from HardDiskInfo hd LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = hd.workstationid where hd.workstationid = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
        // Each monitor entry spans four labelled lines, and entries are also separated by a
        // newline. A reader cannot tell entries apart by line breaks alone.
        String monitorDetails = "CREATE FUNCTION GCMonitorDetails (bigint) returns varchar as $$ select array_to_string( array_agg(\tDISTINCT('Type : ' || moni.MONITORTYPE || E'\nResolution : ' || moni.MAXRESOLUTION || E'\nManufacturer : ' || moni.MANUFACTURER || E'\nSerial No : ' || moni.SERIALNUMBER )),E'\n') from MonitorInfo moni LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = moni.workstationid where moni.workstationid = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
        String keyboardDetails = "CREATE FUNCTION GCKeyboardDetails (bigint) returns varchar as $$ SELECT array_to_string( array_agg(DISTINCT( kinf.KEYBOARDTYPE || ';' || kinf.MANUFACTURER || ';' || kinf.KEYBOARDSERIALNUMBER )),E'\n') FROM KeyboardInfo kinf LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = kinf.workstationid where kinf.workstationid = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
        String processorDetails = "CREATE FUNCTION GCProcessorDetails(bigint) returns varchar as $$ select array_to_string(array_agg(DISTINCT(pinf.CPUNAME ||';'||  pinf.SPEED || ';' || pinf.VENDOR || ';' || pinf.CPUMODEL || ';' || pinf.NUMBEROFCORES)),E'\n')  from processorinfo pinf LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = pinf.workstationid where pinf.workstationid = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
        // The helpdesk filter is on SoftwareList, not RESOURCES. Installs whose software has no
        // list entry fail it and drop out.
        String softwareDetails = "CREATE FUNCTION  GCSoftwareDetails(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(slist.SOFTWARENAME)),E'\n') FROM SoftwareInfo sinf LEFT JOIN SoftwareList slist ON sinf.SOFTWAREID = slist.SOFTWAREID WHERE sinf.WORKSTATIONID = $1 and slist.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
        String newtowkinfo = "CREATE FUNCTION  GCNETWORKINFO(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(  netinf.MACADDRESS || ';' ||  netinf.IPADDRESS || ';' || netinf.NICNAME  ||  ';' || netinf.ISDHCP  ||  ';' || netinf.DHCPSERVER || ';' || netinf.NETWORK  )),E'\n') FROM NETWORKINFO netinf LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = netinf.workstationid WHERE netinf.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
        String processorinfo = "CREATE FUNCTION  GCPROCESSORINFO(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(prinf.CPUNAME || ';'|| prinf.CPUSTEPPING||';'|| prinf.VENDOR||';'||prinf.CPUSERIALNUMBER||';'||prinf.SPEED||';'||prinf.NUMBEROFCORES)),E'\n') FROM PROCESSORINFO prinf LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = prinf.workstationid WHERE prinf.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
        String memorymoduleinfo = "CREATE FUNCTION  GCMEMORYMODULEINFO(bigint) returns varchar as $$ SELECT array_to_string( array_agg(DISTINCT(mminfo.SOCKETLABEL ||';'||mminfo.CAPACITY||';'|| mminfo.NAME ||';'||mminfo.BANKLABEL||';'||mminfo.MEMORYTYPE)),E'\n') FROM MEMORYMODULEINFO mminfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = mminfo.workstationid  WHERE mminfo.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
        String harddiskinfo = "CREATE FUNCTION  GCHARDDISKINFO(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(HARDDISKINFO.MODELNUMBER ||';'||HARDDISKINFO.SERIALNUMBER||';'||HARDDISKINFO.CAPACITY )),E'\n') FROM HARDDISKINFO LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID =  HARDDISKINFO.WORKSTATIONID WHERE HARDDISKINFO.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
        String driveinfo = "CREATE FUNCTION  GCDRIVEINFO(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(DRIVEINFO.DRIVENAME ||';'||DRIVEINFO.DRIVETYPE||';'||DRIVEINFO.FILESYSTEM||';'||DRIVEINFO.SERIALNUMBER||';'||DRIVEINFO.CAPACITY||';'||DRIVEINFO.FREESPACE)),E'\n') FROM DRIVEINFO LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = DRIVEINFO.WORKSTATIONID WHERE DRIVEINFO.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
        String physicaldriveinfo = "CREATE FUNCTION  GCPHYSICALDRIVEINFO(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(PHYSICALDRIVEINFO.DRIVENAME ||';'||PHYSICALDRIVEINFO.DESCRIPTION||';'||PHYSICALDRIVEINFO.MANUFACTURER||';'||PHYSICALDRIVEINFO.DRIVERVERSION||';'||PHYSICALDRIVEINFO.DRIVERPROVIDER)),E'\n') FROM PHYSICALDRIVEINFO LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = PHYSICALDRIVEINFO.workstationid  WHERE PHYSICALDRIVEINFO.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int);$$ LANGUAGE SQL;";
        String printerinfo = "CREATE FUNCTION  GCPRINTERINFO(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(PRINTERINFO.PRINTERNAME ||';'||PRINTERINFO.SERVERNAME||';'||PRINTERINFO.PRINTERMODEL||';'||PRINTERINFO.PRINTERTYPE||';'||PRINTERINFO.ISDEFAULTPRINTER||';'||PRINTERINFO.PRINTERLOCATION)),E'\n') FROM PRINTERINFO LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = printerinfo.workstationid WHERE PRINTERINFO.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int);$$ LANGUAGE SQL;";
        String portinfo = "CREATE FUNCTION  GCPORTINFO(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(portinfo.PORTNAME ||';'||portinfo.PORTSTATUS)),E'\n') FROM PORTINFO LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = portinfo.workstationid WHERE portinfo.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
        String usbinfo = "CREATE FUNCTION  GCUSBINFO(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(USBNAME)),E'\n') FROM USBINFO LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = USBINFO.WORKSTATIONID WHERE USBINFO.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
        // This one is keyed by CONTRACTDETAILS.RESOURCEID and filtered on
        // MAINTENANCECONTRACT.helpdeskid. A contract row with no match fails that filter and drops
        // out.
        String contractdetails = "CREATE FUNCTION  GCCONTRACTDETAILS(bigint) returns varchar as $$ SELECT array_to_string( array_agg(DISTINCT(MAINTENANCECONTRACT.CONTRACTNAME||';'||VENDORDEFINITION.NAME||';'|| MAINTENANCECONTRACT.FROMDATE ||';'||MAINTENANCECONTRACT.TODATE)),E'\n')  FROM CONTRACTDETAILS LEFT JOIN MAINTENANCECONTRACT ON CONTRACTDETAILS.CONTRACTID=MAINTENANCECONTRACT.CONTRACTID LEFT JOIN VENDORDEFINITION ON MAINTENANCECONTRACT.MAINTENANCEVENDOR=VENDORDEFINITION.VENDORID  WHERE CONTRACTDETAILS.RESOURCEID = $1 and MAINTENANCECONTRACT.helpdeskid = cast(current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
        String resourcecost = "CREATE FUNCTION  GCRESOURCECOST(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(RESOURCECOST.COST ||';'||RESOURCECOST.DATE ||';'||RESOURCECOST.DESCRIPTION||';'||RESOURCECOSTFACTOR.COSTFACTORDESC)),E'\n') FROM RESOURCECOST LEFT JOIN RESOURCECOSTFACTOR ON RESOURCECOSTFACTOR.RESOURCECOSTFACTORID=RESOURCECOST.RESOURCECOSTFACTORID LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = resourcecost.resourceid WHERE RESOURCECOST.RESOURCEID = $1 and resources.helpdeskid = cast(current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
        String softwareinfo = "CREATE FUNCTION  GCSOFTWAREINFO(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(SOFTWARELIST.SOFTWARENAME||';'||SOFTWAREINFO.FILEVERSION||';'||SOFTWARETYPE.SOFTWARETYPE||';'||SOFTWARECATEGORY.SOFTWARECATEGORY )),E'\n') FROM SOFTWAREINFO LEFT JOIN SOFTWARELIST ON SOFTWARELIST.SOFTWAREID=SOFTWAREINFO.SOFTWAREID LEFT JOIN SOFTWARETYPE ON SOFTWARETYPE.SOFTWARETYPEID=SOFTWARELIST.SOFTWARETYPEID LEFT JOIN SOFTWARECATEGORY ON SOFTWARECATEGORY.SOFTWARECATEGORYID=SOFTWARELIST.SOFTWARECATEGORYID WHERE SOFTWAREINFO.WORKSTATIONID = $1 and softwarelist.helpdeskid = cast(current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";

        Connection conn = null;
        Statement stmt = null;
        try {
            RelationalAPI.getInstance();
            conn = DBUtilities.getInstance().getConnection("Get SQL columns");
            stmt = conn.createStatement();
            try{
                // CREATE FUNCTION fails if the same name and argument types already exist, so each
                // function is dropped by its exact signature first. That makes a rerun succeed.
                // Unquoted names fold to lower case, so the drop and create refer to the same
                // function.
                stmt.executeUpdate("drop function if exists from_unixtime(bigint)");
                stmt.executeUpdate(fromUnixTime);
            }catch(Exception e){
                e.printStackTrace();
            }
            try{
                stmt.executeUpdate("drop function if exists unix_timestamp(timestamp)");
                stmt.executeUpdate(unixTimeStamp);
            }catch(Exception e){
                e.printStackTrace();
            }
            try{
                stmt.executeUpdate("drop function if exists hour(timestamp)");
                stmt.executeUpdate(hour);
            }catch(Exception e){
                e.printStackTrace();
            }
            try{
                stmt.executeUpdate("drop function if exists minute(timestamp)");
                stmt.executeUpdate(minute);
            }catch(Exception e){
                e.printStackTrace();
            }
            try{
                stmt.executeUpdate("drop function if exists date_format(timestamp,text)");
                stmt.executeUpdate(dateformat);
            }catch(Exception e){
                e.printStackTrace();
            }
            try{
                stmt.executeUpdate("drop function if exists GCDriveDetails(bigint)");
                stmt.executeUpdate(driveDetails);
            }catch(Exception e){
                e.printStackTrace();
            }
            try{
                stmt.executeUpdate("drop function if exists GCMonitorDetails(bigint)");
                stmt.executeUpdate(monitorDetails);
            }catch(Exception e){
                e.printStackTrace();
            }
            try{
                stmt.executeUpdate("drop function if exists GCKeyboardDetails(bigint)");
                stmt.executeUpdate(keyboardDetails);
            }catch(Exception e){
                e.printStackTrace();
            }
            try{
                stmt.executeUpdate("drop function if exists GCProcessorDetails(bigint)");
                stmt.executeUpdate(processorDetails);
            }catch(Exception e){
                e.printStackTrace();
            }
            try{
                stmt.executeUpdate("drop function if exists GCSoftwareDetails(bigint)");
                stmt.executeUpdate(softwareDetails);
            }catch(Exception e){
                e.printStackTrace();
            }
            try{
                stmt.executeUpdate("drop function if exists GCNETWORKINFO(bigint)");
                stmt.executeUpdate(newtowkinfo);
            }catch(Exception e){
                e.printStackTrace();
            }
            try{
                stmt.executeUpdate("drop function if exists GCPROCESSORINFO(bigint)");
                stmt.executeUpdate(processorinfo);
            }catch(Exception e){
                e.printStackTrace();
            }
            try{
                stmt.executeUpdate("drop function if exists GCMEMORYMODULEINFO(bigint)");
                stmt.executeUpdate(memorymoduleinfo);
            }catch(Exception e){
                e.printStackTrace();
            }
            try{
                stmt.executeUpdate("drop function if exists GCHARDDISKINFO(bigint)");
                stmt.executeUpdate(harddiskinfo);
            }catch(Exception e){
                e.printStackTrace();
            }
            try{
                stmt.executeUpdate("drop function if exists GCDRIVEINFO(bigint)");
                stmt.executeUpdate(driveinfo);
            }catch(Exception e){
                e.printStackTrace();
            }
            try{
                stmt.executeUpdate("drop function if exists GCPHYSICALDRIVEINFO(bigint)");
                stmt.executeUpdate(physicaldriveinfo);
            }catch(Exception e){
                e.printStackTrace();
            }
            try{
                stmt.executeUpdate("drop function if exists GCPRINTERINFO(bigint)");
                stmt.executeUpdate(printerinfo);
            }catch(Exception e){
                e.printStackTrace();
            }
            try{
                stmt.executeUpdate("drop function if exists GCPORTINFO(bigint)");
                stmt.executeUpdate(portinfo);
            }catch(Exception e){
                e.printStackTrace();
            }
            try{
                stmt.executeUpdate("drop function if exists GCUSBINFO(bigint)");
                stmt.executeUpdate(usbinfo);
            }catch(Exception e){
                e.printStackTrace();
            }
            try{
                stmt.executeUpdate("drop function if exists GCCONTRACTDETAILS(bigint)");
                stmt.executeUpdate(contractdetails);
            }catch(Exception e){
                e.printStackTrace();
            }
            try{
                stmt.executeUpdate("drop function if exists GCRESOURCECOST(bigint)");
                stmt.executeUpdate(resourcecost);
            }catch(Exception e){
                e.printStackTrace();
            }
            try{
                stmt.executeUpdate("drop function if exists GCSOFTWAREINFO(bigint)");
                stmt.executeUpdate(softwareinfo);
            }catch(Exception e){
                e.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            // The statement is closed before its connection.
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
    }
}
