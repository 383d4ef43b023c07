package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.mdh.MDHLicense;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.utils.RebrandUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceDeskUtil
{
	private static Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());
	private static String[] standardSCPExcluded;
	private static String[] professionalSCPExcluded;

	public boolean isLatestBuild()
	{
		boolean isLatest = false;
		String bNumInXML = SDDataManager.getInstance().getBuildNumber();
		try
		{
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("GlobalConfig"));
			sq.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
			Criteria c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"BuildNumber", 0);
			Criteria c2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"NEW_BUILD_NO", 0);
			c = c.and(c2);
			sq.setCriteria(c);
			DataObject serverDO = getGlobalConfigCache();
			Row r = serverDO.getRow("GlobalConfig",c);
			if(r != null)
			{
				String buildNum = (String)r.get("PARAMVALUE");
				if(buildNum != null){
					// Only an exact match with the build number read from BuildInfo.xml counts as
					// latest; a null PARAMVALUE leaves the result false.
					isLatest = bNumInXML.equals(buildNum);
					logger.log(Level.FINE, "Build Number in GlobalConfig is " + buildNum + ". Build Number in BuildInfo.xml is"+bNumInXML);
				}
				return isLatest;
			}
			else{
				if(isAssetBuild()){
					Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"DISTRIBUTEDASSETSCANINFO", 0);
					criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"REMOTESERVER_BUILD", 0));
					Row remotebuildnorow = serverDO.getRow("GlobalConfig", criteria);
					String aeBuildNo = "";
					if (remotebuildnorow != null) {
						String remoteServerBuildNo = (String) remotebuildnorow.get("PARAMVALUE");
						if (remoteServerBuildNo != null) {
							// Only the part after the first dash is compared, e.g. "X-1234" gives
							// "1234"; a value with no dash is compared whole.
							if (remoteServerBuildNo.contains("-")) {
								String[] csLimits = remoteServerBuildNo.split("-");
								aeBuildNo = csLimits[1];
							}
							else{
								aeBuildNo = remoteServerBuildNo;
							}
						}
						logger.log(Level.INFO, "remoteserverbuildnumber is {0},build number obtained from remoteserver build no is {1},buildnumber present in buildinfo.xml is {2}", new String[] { remoteServerBuildNo,aeBuildNo,bNumInXML });
						isLatest = bNumInXML.equals(aeBuildNo);
						// A mismatch returns before the BuildNumber row is seeded, so every later
						// start fails the same check until the stored values agree.
						if(!isLatest){
							logger.log(Level.SEVERE,"build number in remoteserver entry is not same as buildinfo.xml hence stopping the server");
							return false;
						} 
					}
				}
				// Reached when no BuildNumber row exists, including asset builds whose
				// REMOTESERVER_BUILD row is absent or matches. The current build is stored and
				// counted as latest.
				logger.log(Level.FINE, "Build Number not available in GlobalConfig. Hence populating... ");
				DataObject globalDO = ResourcesUtil.getInstance().constructDataObject();
				Row buildRow = new Row("GlobalConfig");
				buildRow.set("CATEGORY","BuildNumber");
				buildRow.set("PARAMETER","NEW_BUILD_NO");
				buildRow.set("PARAMVALUE",bNumInXML);
				globalDO.addRow(buildRow);
				ResourcesUtil.getInstance().add(globalDO);	
				isLatest = true;
				return isLatest;
			}
		}
		catch(Exception e)
		{
			// Any failure, including one while seeding, returns the flag as it stood, which is
			// false unless a comparison had already set it.
			e.printStackTrace();
			return isLatest;
		}

	}
		
	public Date getLastMailFetchedTime()
	{
		SelectQuery sqlImpl = new SelectQueryImpl(new Table("Schedule"));
            sqlImpl.addSelectColumn(Column.getColumn("Task_Input", "*"));
            sqlImpl.addSelectColumn(Column.getColumn("Schedule", "*"));
            sqlImpl.addJoin(new Join("Schedule", "Task_Input",new String[] {"SCHEDULE_ID"}, new String[] {"SCHEDULE_ID"}, 2));
            sqlImpl.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), MailUtilities.getInstance().getMailFetchingScheduleName(), 0));
            try
            {	
            	DataObject taskDO = ResourcesUtil.getInstance().get(sqlImpl);
            	Row taskRow = taskDO.getRow("Task_Input");
			    // If the schedule has no Task_Input row, the lookup here fails; that exception is
			    // logged at INFO and null is returned.
			    Date fetchedDate = (Date)taskRow.get("EXECUTION_START_TIME");
			    if(fetchedDate == null){
			    	return null;
			    }
			    // A new Date is returned so callers cannot change the Date held by the row.
			    return new Date(fetchedDate.getTime());
		  }
          catch(Exception ex){
        	logger.log(Level.INFO,"No rows found for Mail fetching schedule in the table TASK_INPUT..."+ex);
          }
         return null;
    }

	public  boolean isModuleEnabled(String module) {
		// On an SCP license the fixed exclusion list wins over every license-type rule below.
		if(isSCPLicense())
		{
			String[] scpExcluded = {"Assets","Projects","ProblemModule","ChangeModule","Purchase","Contracts","RemoteDesktop","ServiceCatalog","CMDBModule"};
			for(String str : scpExcluded)
			{
				if(str.equalsIgnoreCase(module))
				{
					return false;
				}
			}
			return isSCPModuleEnabled(module);
		}
		String[] standardExcluded  = {"Assets", "ProblemModule","Purchase","Contracts", "RemoteDesktop", "ServiceCatalog", "CMDBModule", "Fos", "Space"};
		String[] professionalExcluded  = { "ProblemModule","Fos","Space"};
		boolean moduleEnabled = true;
		
		// Any license type that is neither an Enterprise nor a Standard variant, null included,
		// takes the last branch.
		String licenseType = MDHLicense.getInstance().getLicenseType();
		if ("Enterprise".equalsIgnoreCase(licenseType) || "MSPEnterprise".equalsIgnoreCase(licenseType)) {
			moduleEnabled = true;
			if ("Fos".equalsIgnoreCase(module)) {
				moduleEnabled = checkModuleInLicense(module);
			}
		}
		else if("Standard".equalsIgnoreCase(licenseType) || "MSPStandard".equalsIgnoreCase(licenseType)){
			if("ChangeModule".equalsIgnoreCase(module) || "ChangeModule".equalsIgnoreCase(module) || "Fos".equalsIgnoreCase(module) || "ServiceCatalog".equalsIgnoreCase(module) || "ProblemModule".equalsIgnoreCase(module)) {
				moduleEnabled = checkModuleInLicense(module);
			}
			else{
				for (int i=0;i < standardExcluded.length;i++)
		        {
		            String str = standardExcluded[i];
		            if (str.equalsIgnoreCase(module))
		            {
		               moduleEnabled = false;
		               break;
		            }
		        }
			}
		}
		else{
			if("ChangeModule".equalsIgnoreCase(module) || "ChangeModule".equalsIgnoreCase(module) || "ServiceCatalog".equalsIgnoreCase(module) || "CMDBModule".equalsIgnoreCase(module) || "ProblemModule".equalsIgnoreCase(module) || "Fos".equalsIgnoreCase(module)) {
				moduleEnabled = checkModuleInLicense(module);

			}
			else{
			        for (int i=0;i < professionalExcluded.length;i++)
			        {
			            String str = professionalExcluded[i];
			            if (str.equalsIgnoreCase(module))
			            {
			               moduleEnabled = false;
			               break;
			            }
			        }
			}
			// On an asset build this forces CMDBModule on, even when the license check above
			// returned false.
			if(isAssetBuild() && "CMDBModule".equalsIgnoreCase(module)){
				moduleEnabled = true;
			}
		}
		// These Projects and Custom_Modules overrides run last, so for non-Enterprise licenses
		// they replace any earlier result for those modules.
		if(! ("Enterprise".equalsIgnoreCase(licenseType) || "MSPEnterprise".equalsIgnoreCase(licenseType))){
			if("Projects".equalsIgnoreCase(module)){
				moduleEnabled = checkModuleInLicense("Project_Management");
			}
		}
		if(! ("Enterprise".equalsIgnoreCase(licenseType) || "MSPEnterprise".equalsIgnoreCase(licenseType))){
			// Associations is governed by the Custom_Modules license entry.
			if("Custom_Modules".equalsIgnoreCase(module) || "Associations".equalsIgnoreCase(module)){
				moduleEnabled = checkModuleInLicense("Custom_Modules");
			}
		}
		return moduleEnabled;
	}
	
	public boolean isSCPModuleEnabled(String module) {
		
		boolean moduleEnabled = true;
		String licenseType = MDHLicense.getInstance().getLicenseType();
		// Unlike isModuleEnabled, this has no MSP variants, so MSPStandard and MSPProfessional
		// fall to the default of enabled.
		if ("Standard".equalsIgnoreCase(licenseType))
        {
            for (int i=0;i < standardSCPExcluded.length;i++)
            {
                String str = standardSCPExcluded[i];
                if (str.equalsIgnoreCase(module))
                {
                   moduleEnabled = false;
                   break;
                }
            }
        }
        else if ("Professional".equalsIgnoreCase(licenseType) )
        {
            for (int i=0;i < professionalSCPExcluded.length;i++)
            {
                String str = professionalSCPExcluded[i];
                if (str.equalsIgnoreCase(module))
                {
                   moduleEnabled = false;
                   break;
                }
            }
        }
        else {
     		moduleEnabled = true;
        }
		// This comparison is case-sensitive, unlike the license-type checks above.
		if(!"Enterprise".equals(licenseType)){
			if("TechnicianAutoAssign".equals(module)){
				// TechnicianAutoAssign is licensed through AutomationBundle, so the key is renamed
				// before the license lookup.
				module = "AutomationBundle";
			}
			if("AutomationBundle".equals(module) || "MapsModule".equals(module) || "Chat".equals(module) || "Custom_Modules".equalsIgnoreCase(module)){
				moduleEnabled = checkModuleInLicense(module);
			}
		}
		// Fos always depends on the license, whatever the license type.
		if("Fos".equals(module)){
			moduleEnabled = checkModuleInLicense(module);
		}
        return moduleEnabled;
 	}
	
	/**
	 * Checks the license settings and returns true if the given module is enabled in the license, otherwise false.
	 * @param module the module name
	 * @return Boolean
	 */
    public Boolean checkModuleInLicense(String module)
    {
		try {
			Wield w = ResourcesUtil.getInstance().getWield();
			String licenseType = w.getUserType();
			logger.log(Level.FINE, "License Type : {0}", licenseType);
			if (licenseType != null && !(licenseType.equals("F"))) {
				ConcurrentHashMap licenseProps = getLicenseProperties();
				logger.log(Level.FINE, "LICENSE PROPERTIES :-> {0}", licenseProps);
				String moduleCheck = null;
				moduleCheck = (String) licenseProps.get(module);
				logger.log(Level.FINE, "{0} is {1}",new Object[] { module, moduleCheck });

				if (licenseType.equals("R") && moduleCheck != null && moduleCheck.equalsIgnoreCase("true")) {
					return true;
				}
				else if (licenseType.equals("T") && moduleCheck != null && moduleCheck.equalsIgnoreCase("true")) {
					return true;
				}

			}
		} catch (Exception ex) {
			return false;
		}
		return false;
	}

		 
	public LinkedHashMap getAllTimeZones() throws Exception
	{
		LinkedHashMap allTimeZones = new LinkedHashMap();
	
		SelectQueryImpl sql =new SelectQueryImpl(Table.getTable("TimeZoneDefinition"));
		sql.addSelectColumn(Column.getColumn("TimeZoneDefinition","*"));
		// Rows come back in ascending GMTOFFSET order, and the LinkedHashMap keeps that order for
		// display lists.
		SortColumn sc = new SortColumn(Column.getColumn("TimeZoneDefinition","GMTOFFSET"), true);
		sql.addSortColumn(sc);
	
 		DataObject timeZonesDO = DataAccessUtil.getInstance().get(sql);
		Iterator timeZonesIte = timeZonesDO.getRows("TimeZoneDefinition");
	 
		while(timeZonesIte.hasNext())
		{
			Row timeZoneRow = (Row)timeZonesIte.next();
			Long timeZoneID =(Long)timeZoneRow.getOriginalValue("TIMEZONEID");
			String timeZoneCode=(String)timeZoneRow.get("TIMEZONECODE");
			
			// Rows with no time zone code are left out of the map.
			if (timeZoneCode == null || timeZoneCode.equals(""))
			{
				continue;
			}
			int gmtOffset = ((Integer)timeZoneRow.getOriginalValue("GMTOFFSET")).intValue();
			String displayName = (String)timeZoneRow.getOriginalValue("DISPLAYNAME");
			
			// GMTOFFSET is in milliseconds. For example, 19800000 gives 5 hours and (19800000 %
			// 3600000) / 60000 = 30 minutes, shown as "(GMT+5:30)".
			int offsetHours = gmtOffset/3600000;   //60*60*1000
			int offsetMins = ( gmtOffset%3600000 )/60000;
			// For negative offsets the remainder is negative too: -12600000 gives -3 hours and -30
			// minutes. The minutes are made positive so the result reads "(GMT-3:30)".
			if (offsetMins<0)
			{
				offsetMins = (-offsetMins);
			}
			String offsetMinsStr = "";
			if (offsetMins == 0)
			{				
				offsetMinsStr = "00";		
			}
			else
			{
				offsetMinsStr = ""+offsetMins;
			}
			String gmtOffsetStr = "GMT";
			if (offsetHours>0)
			{
				gmtOffsetStr = "("+gmtOffsetStr + "+" + offsetHours + ":" + offsetMinsStr + ")";
			}
			else if(offsetHours==0)
			{
				gmtOffsetStr =  "("+gmtOffsetStr +")";
			}
			else
			{
				gmtOffsetStr =  "("+gmtOffsetStr + offsetHours + ":" + offsetMinsStr +")";
			}	
			String display = null;
			// A trailing star is kept at the end: "India*" with code "IST" becomes "India(IST)*".
			if (displayName.endsWith("*"))
			{
				display = displayName.replace("*","("+ timeZoneCode.trim()+")*");
			}  
			else
			{
				display = displayName+"("+timeZoneCode.trim()+")";
			}
 
			// Keys are the original TIMEZONEID values of the rows.
			allTimeZones.put(timeZoneID,gmtOffsetStr+" "+ display);
		}
 		return allTimeZones;
	}
	
	public TimeZone getTimeZone(Long siteId) throws Exception{
		List tableNames = new ArrayList(2);

		tableNames.add("SiteDefinition");

		tableNames.add("TimeZoneDefinition");

		// The map is cached against both tables it is built from.
		Map hash = (Map)CacheUtil.getFromCache("SITE_TIMEZONE",tableNames,Boolean.FALSE.booleanValue());
		
		if(hash == null){

			hash = new Hashtable(100);

			SelectQuery sq = new SelectQueryImpl(Table.getTable("SiteDefinition"));

			sq.addSelectColumn(Column.getColumn("SiteDefinition","*"));

			sq.addSelectColumn(Column.getColumn("TimeZoneDefinition","*"));

			String[] column1 = {"TIMEZONEID"};  

			String[] column2 = {"TIMEZONEID"};

			Join join = new Join("SiteDefinition", "TimeZoneDefinition",column1,column2,1);

			sq.addJoin(join);

			DataObject daob = DataAccessUtil.getInstance().get(sq);

			Iterator iter1 = daob.getRows("SiteDefinition");

			while(iter1.hasNext()){

				Row tempRow = (Row)iter1.next();

				Long tempSite = (Long)tempRow.get("SITEID");

				// Sites without a time zone get no entry, so the lookup below returns null for
				// them.
				if(tempRow.get("TIMEZONEID") != null){
					tempRow = daob.getRow("TimeZoneDefinition",new Criteria(Column.getColumn("TimeZoneDefinition","TIMEZONEID"),(tempRow).get("TIMEZONEID"),0));
					hash.put(tempSite,TimeZone.getTimeZone(tempRow.get("TIMEZONECODE").toString()));
				}
			}

			CacheUtil.addToCache("SITE_TIMEZONE",hash,tableNames);
		}
		// A null siteId, or a site with no time zone, gives null instead of a default zone.
		if(siteId != null && hash.get(siteId) != null){
			return (TimeZone)hash.get(siteId);
		}else{
			return (TimeZone)null;
		}
	}
	
	
	private Long siteId = null;
	public static final int OPERATIONHOURS_CONFIG = 1;
	public static final int HOLIDAYS_CONFIG = 2;
	public static final int DEPARTMENTS_CONFIG = 3;
	public static final int GROUPS_CONFIG = 4;
	public static final int SLA_CONFIG = 6;
	public static final int ASSOCTECH_CONFIG = 7;
	public static final int RELATEDSETTINGS_CONFIG = 8;
	private static Boolean dcSettingsEnabled;
	private static Boolean jumptoSettingsEnabled;

    public Long getDefaultSiteId() throws Exception
    {
       // Always returns null.
       return null;
    }
	
	 public static String getTimeHrsMins(Long userId, Long time, String defaultValue) throws Exception
    {
        if(time != null && time > 0L)
        {
            String timeZoneCode = ResourcesUtil.getInstance().getUserTimeZone(userId);
            TimeZone stm = TimeZone.getTimeZone(timeZoneCode);
            GregorianCalendar gC = new GregorianCalendar(stm);
            gC.setTime(new Date(time.longValue()));
            String timeFormat = ResourcesUtil.getInstance().getUserDateFormat(userId);
            if(timeFormat == null)
            {
                timeFormat = getDefaultTimeFormat();
            }
            logger.log(Level.FINE, (new StringBuilder("timeFormat is ")).append(timeFormat).toString());
            // The user's full date format is reduced to a clock format. Any format containing
            // "hh:mm a" gives 12-hour "hh:mm a"; every other format gives 24-hour "HH:mm".
            if(timeFormat.indexOf("hh:mm a") >= 0)
            {
                timeFormat = "hh:mm a";
            } else
            {
                timeFormat = "HH:mm";
            }
            SimpleDateFormat format = new SimpleDateFormat(timeFormat, Locale.US);
            format.setTimeZone(stm);
            return format.format(gC.getTime());
        } else
        {
            return defaultValue;
        }
    }
	    public static String getTimeAsString(Long time, String defaultValue) throws Exception
    {
        return getTimeAsString(getInstance().getUserId(), time, defaultValue);
    }

    public static String getTimeAsString(Long userId, Long time, String defaultValue) throws Exception
    {
        return getTimeAsString(userId, time, defaultValue, null);
    }

    public static String getTimeAsString(Long userId, Long time, String defaultValue, String timeFormat) throws Exception
    {
        // Null, zero and negative times return defaultValue unchanged.
        if(time != null && time > 0L)
        {
            TimeZone stm = getUserTimeZoneFromCache(userId);
            GregorianCalendar gC = new GregorianCalendar(stm);
            gC.setTime(new Date(time.longValue()));
            // A blank format falls back to the user's date format, or to the global default when
            // userId is null.
            if(timeFormat == null || timeFormat.trim().equals(""))
            {
                if(userId == null)
                {
                    timeFormat = getDefaultTimeFormat();
                } else
                {
                    timeFormat = getUserDateFormatFromCache(userId);
                }
            }
            logger.log(Level.FINE, (new StringBuilder("timeFormat is ")).append(timeFormat).toString());
            SimpleDateFormat format = new SimpleDateFormat(timeFormat, Locale.US);
            format.setTimeZone(stm);
            return format.format(gC.getTime());
        } else
        {
            return defaultValue;
        }
    }

    public static String getTimeOnlyAsString(Long userId, Long time, String defaultValue) throws Exception
    {
        return getTimeOnlyAsString(userId, time, defaultValue, null);
    }

    public static String getTimeOnlyAsString(Long userId, Long time, String defaultValue, String timeFormat) throws Exception
    {
        if(time != null && time > 0L)
        {
            TimeZone stm = getUserTimeZoneFromCache(userId);
            GregorianCalendar gC = new GregorianCalendar(stm);
            gC.setTime(new Date(time.longValue()));
            if(timeFormat == null || "".equalsIgnoreCase(timeFormat.trim()))
            {
                if(userId == null)
                {
                    timeFormat = getDefaultTimeFormat();
                } else
                {
                    timeFormat = getUserDateFormatFromCache(userId);
                }
            }
            // Only whitespace-separated tokens that contain hh or HH, or are exactly a, Z or z,
            // are kept. "MMM dd, yyyy hh:mm a" becomes "hh:mm a". A format with no hour token is
            // used whole.
            if(timeFormat != null && (timeFormat.contains("hh") || timeFormat.contains("HH")))
            {
                String format[] = timeFormat.split("\\s+");
                String timeOnlyFormat = "";
                for(int i = 0; i < format.length; i++)
                {
                    if(format[i].contains("hh") || format[i].contains("HH") || "a".equals(format[i]) || "Z".equals(format[i]) || "z".equals(format[i]))
                    {
                        timeOnlyFormat = "".equals(timeOnlyFormat) ? format[i] : timeOnlyFormat + " " + format[i];
                    }
                }

                if(!"".equals(timeOnlyFormat))
                {
                    timeFormat = timeOnlyFormat;
                }
            }
            logger.log(Level.FINE, (new StringBuilder("timeFormat is ")).append(timeFormat).toString());
            SimpleDateFormat format_obj = new SimpleDateFormat(timeFormat, Locale.US);
            format_obj.setTimeZone(stm);
            return format_obj.format(gC.getTime());
        } else
        {
            return defaultValue;
        }
    }

    public static String getTimeFormatForUser(Long accountId) throws Exception
    {
        if(accountId == null)
        {
            return getDefaultTimeFormat();
        } else
        {
            return ResourcesUtil.getInstance().getUserDateFormat(accountId);
        }
    }

    public static String getDefaultTimeFormat() throws Exception
    {
        // The global format is cached against GlobalConfig. A missing TIME_FORMAT row is cached as
        // null as well.
        String timeFormat = (String)CacheUtil.getFromCache("TIME_FORMAT");
        if(timeFormat == null)
        {
            Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "TIME_FORMAT", 0);
            DataObject globalConfigDO = getInstance().getGlobalConfigCache();
            Object obj = globalConfigDO.getValue("GlobalConfig", "PARAMVALUE", crit);
            if(obj != null)
            {
                timeFormat = obj.toString();
            }
            ArrayList tableNames = new ArrayList();
            tableNames.add("GlobalConfig");
            CacheUtil.addToCache("TIME_FORMAT", timeFormat, tableNames);
        }
        // The rebrand check runs after the cache lookup on every call, so a stored format outside
        // the allowed list is replaced without touching the cached value.
        if(RebrandUtil.getInstance().isRebrand() && !Arrays.asList(RebrandUtil.getInstance().getAllowedTimeFormats()).contains(timeFormat))
        {
            timeFormat = RebrandUtil.getInstance().getValue("defaultTimeFormat");
        }
        return timeFormat;
    }

    public static String getDateAsString(Long time, String defaultValue) throws Exception
    {
        return getDateAsString(getInstance().getUserId(), time, defaultValue, Boolean.valueOf(false));
    }

    public static String getDateAsString(Long accountId, Long time, String defaultValue) throws Exception
    {
        return getDateAsString(accountId, time, defaultValue, Boolean.valueOf(false));
    }

    public static String getDateAsString(Long userId, Long time, String defaultValue, Boolean applyTimeZone) throws Exception
    {
        return getDateAsString(userId, time, defaultValue, applyTimeZone, false);
    }

    public static String getDateAsString(Long userId, Long time, String defaultValue, Boolean applyTimeZone, boolean allowNegativeDate) throws Exception
    {
        // With allowNegativeDate, zero and pre-epoch times are also formatted. Otherwise they
        // return defaultValue.
        if(time != null && (time > 0L || allowNegativeDate))
        {
            TimeZone stm = getUserTimeZoneFromCache(userId);
            GregorianCalendar gC = new GregorianCalendar(stm);
            gC.setTime(new Date(time.longValue()));
            SimpleDateFormat format = new SimpleDateFormat(getDateFormatForUser(userId), Locale.US);
            // Only the formatter's zone affects the output, because only the calendar's Date is
            // formatted. With applyTimeZone false the text is in the JVM default zone.
            if(applyTimeZone.booleanValue())
            {
                format.setTimeZone(stm);
            }
            return format.format(gC.getTime());
        } else
        {
            return defaultValue;
        }
    }

    public static TimeZone getUserTimeZoneFromCache(Long userId) throws Exception
    {
        // The cache is per thread and keyed by userId; a null userId shares the key
        // "USER_TIME_ZONEnull".
        String key = (new StringBuilder("USER_TIME_ZONE")).append(userId).toString();
        TimeZone timeZone = (TimeZone)MDHThreadLocal.getAdditionalInfo(key);
        if(timeZone == null)
        {
            String timeZoneCode = ResourcesUtil.getInstance().getUserTimeZone(userId);
            // TimeZone.getTimeZone gives GMT for an unrecognised code, and that GMT zone is then
            // cached for the thread.
            timeZone = TimeZone.getTimeZone(timeZoneCode);
            MDHThreadLocal.setAdditionalInfo(key, timeZone);
        }
        return timeZone;
    }
	
	
}
