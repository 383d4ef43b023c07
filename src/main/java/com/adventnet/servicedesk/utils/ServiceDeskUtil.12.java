package com.adventnet.servicedesk.utils;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.client.util.web.JSUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.HtmlParser;
import com.calvodex.servicedesk.utils.RebrandUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class ServiceDeskUtil {

    private static Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());

    private Long siteId=null;

    /**
     * Returns 0 when parsing fails, so the epoch and a parse failure both give 0. An unknown zone
     * id makes TimeZone.getTimeZone fall back to GMT.
     */
    public static long getLongFromDate(String date, String timeZone, String pattern){
        long longDate=0;
        SimpleDateFormat sdf= new SimpleDateFormat(pattern);
        sdf.setTimeZone(TimeZone.getTimeZone(timeZone));
        try{
            Date newDate=sdf.parse(date);
            longDate=newDate.getTime();
        }
        catch(ParseException pe){
            logger.log(Level.SEVERE,"Failed to parse date: {0}",date);
        }
        return longDate;
    }
    
    /**
     * The value is cached per thread and per user. A null format is stored but looked up again on
     * the next call, since the cache check is for null.
     */
    public static String getUserDateFormatFromCache(Long userId) throws Exception{
    	String key = "USER_TIME_FORMAT"+userId;
    	String timeFormat = (String)MDHThreadLocal.getAdditionalInfo(key);
    	if(timeFormat == null) {
    		timeFormat = ResourcesUtil.getInstance().getUserDateFormat(userId);
    		MDHThreadLocal.setAdditionalInfo(key, timeFormat);
    	}
    	return timeFormat;
    }

    /**
     * Formats in the JVM default time zone, not the user's; null input gives null.
     */
    public String convertLongToDate(Long dateValue){
        String toReturn = null;
        if(dateValue != null ){
            Date date=new Date(dateValue);
            SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd");
            toReturn = sdf.format(date);
        }
        return toReturn;
    }

    public Long getDateStringAsLong(String dateStr) throws Exception{
        Long longDate= getDateStringAsLong(getUserId(),dateStr,"yyyy-MM-dd HH:mm:ss");
        // A result of 0 becomes null, so blank, "null" and epoch-zero input all return null.
        // Unparseable text still throws ParseException.
        if(longDate!=null && longDate==0){
            longDate=null;
        }
        return longDate;
    }

    public static Long getDateStringAsLong(Long userId, String dateStr, String dateFormat) throws Exception{
        // Null, blank or the literal "null" give 0 rather than throwing. Parsing uses the US
        // locale and the user's time zone.
        if (dateStr != null && !"null".equals(dateStr) && !"".equals(dateStr.trim())){
            String timeZoneCode = ResourcesUtil.getInstance().getUserTimeZone(userId);
            TimeZone stm = TimeZone.getTimeZone(timeZoneCode);

            SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.US);
            format.setTimeZone(stm);
            return format.parse(dateStr).getTime();
        }
        return 0l;
    }

    /**
     * To get the date format User wise.
     */
    public static String getDateFormatForUser(Long accountId) throws Exception{
        String format = null;
        String is_dateformat_overwrite = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_OVERWRITE","DATE_FORMAT");
        // The profile format is used only when IS_OVERWRITE is exactly "false"; otherwise, or when
        // no profile row exists, the global default applies.
        if (accountId != null && "false".equals(is_dateformat_overwrite) ){
            Row r = ResourcesUtil.getInstance().getSDUserProfileRow(accountId);
            if(r != null){
                format = (String) r.get("DATE_FORMAT");
            }
        }
        if (format == null){
            format = getDefaultDateFormat();
        }
        logger.log(Level.FINE, "date format returned is {0}", format);
        return format;
    }
    /**
     * Returns the time of the user in the specified <code>timeFormat</code>.
     * The timeFormat should be in the format specified in <code>SimpleDateFormat</code>
     * class. If the timeFormat is null or an empty string, time is return in the date format
     * set in <code>SDUserProfile</code> table of the user.
     *
     * @param userId is the userId of the user
     * @param time is the time in milliseconds since January1, 1970, 00:00:00 GMT.
     * @param timeFormat is the format in which the time has to be returned.
     *          can be "MMM-dd hh.mm aa", "dd MMM hh.mm aa" etc
     *
     * @param defaultValue the return value in case the time is null or zero
     * @return the date in the timeFormat specified or else in the default date format.
     */
    public static String getClientTime(Long userId, Long time, String defaultValue, String timeFormat) throws Exception{

        // Null, zero or negative times return defaultValue unchanged.
        if(time!=null && time > 0){
            String timeZoneCode = ResourcesUtil.getInstance().getUserTimeZone(userId);
            TimeZone stm = TimeZone.getTimeZone(timeZoneCode);

            GregorianCalendar gC = new GregorianCalendar(stm);
            gC.setTime(new Date(time));

            if(timeFormat==null || timeFormat.trim().equals("")){
                timeFormat=ResourcesUtil.getInstance().getUserDateFormat(userId);
            }
            logger.log(Level.FINE, "timeFormat is " + timeFormat);
            SimpleDateFormat format = new SimpleDateFormat(timeFormat,ResourcesUtil.getInstance().getLocale(userId));

            format.setTimeZone(stm);
            return format.format(gC.getTime());
        }
        return defaultValue;
    }

    /* Returns the date time format from the globalconfig table
     **/
    public static String getDefaultDateFormat() throws Exception{
    	// The cached value is tied to the GlobalConfig table, so changes to that table are meant
    	// to invalidate it.
    	String dateFormat =(String)CacheUtil.getFromCache("DATE_FORMAT");
    	if(dateFormat == null) {
    		Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "DATE_FORMAT", 0);
            DataObject globalConfigDO = getInstance().getGlobalConfigCache();
            Object obj = globalConfigDO.getValue("GlobalConfig","PARAMVALUE",crit);
            if(obj != null){
                dateFormat =  obj.toString();
            }
            ArrayList tableNames = new ArrayList();
            tableNames.add("GlobalConfig");
            CacheUtil.addToCache("DATE_FORMAT", dateFormat, tableNames);
        }
        // The rebrand check runs on every call, cached or not, so a format outside the allowed
        // list, or a missing one, is swapped for the rebrand default and that swap is never
        // cached.
        if(RebrandUtil.getInstance().isRebrand() && ! Arrays.asList(RebrandUtil.getInstance().getAllowedDateFormats()).contains(dateFormat)){    			
        	dateFormat = RebrandUtil.getInstance().getValue("defaultDateFormat");
       	}
    	return dateFormat;
    }

    public static String getUserSignature(String userId) throws Exception {
        String signature="";
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SDUserProfile"));
        sql.addSelectColumn(Column.getColumn("SDUserProfile","*"));
        // A non-numeric userId makes new Long throw NumberFormatException. A missing profile row
        // or null signature yields "".
        Criteria crit = new  Criteria(Column.getColumn("SDUserProfile", "USERID"),new Long(userId),0);
        sql.setCriteria(crit);

        DataObject dataObject=DataAccessUtil.getInstance().get(sql);

        if(!dataObject.isEmpty()){
            Row row=dataObject.getFirstRow("SDUserProfile");
            signature = (String) row.get("SIGNATURE");
            if(signature == null){
                signature="";
            }
        }
        return signature;
    }
       /**
         * This method checks for inline images in the data, moves them from temporary location to a new location where the inline image is associated with the object to which this data belongs
         * @param data <code>String</code> value holding the inline image urls
         * @param id value of ID of the object to which this data belongs
         * @param images <code>String Array</code> value of all the image files
         * @param mod <code>String</code> value of the module to which this data belongs
         * @param subModule <code>String</code> value of the sub-module to which this data belongs
         * @param realpath <code>String</code> value of the real path of the application
         * @return <code>String</code> value of the data with updated inline image url
         * @throws Exception if any
    */
   public String updateImageURLInData(String data, Object id, String[] images, String mod, String subModule, String realpath) throws Exception{
	   return updateImageURLInData(data, id, images, mod, subModule, realpath, true, null);
   }

   public String updateImageURLInData(String data, Object id, String[] images, String mod, String subModule, String realpath, boolean deleteTempFile) throws Exception{
	   return updateImageURLInData(data, id, images, mod, subModule, realpath, deleteTempFile, null);
   }
   public String updateImageURLInData(String data, Object id, String[] images, String mod, String subModule, boolean deleteTempFile, Long userIdArg) throws Exception{
	   logger.log(Level.FINE, "Data : {0}, Id : {1}, Images : {2}, Module : {3}, Sub Module : {4}, delete temp : {5}",new Object[]{data,id,images,mod,subModule,deleteTempFile});
	   Long userId = getUserId();
	   // realpath is always rebuilt from the server.dir property, so the realpath argument of the
	   // overloads never reaches this method.
	   String realpath = System.getProperty("server.dir") + File.separator + "webapps" + File.separator + "ROOT" + File.separator;
	   mod = com.calvodex.servicedesk.security.SecurityUtil.getInstance().removeDirectoryTraversalChars(mod);
	   if(id != null){
		   id = com.calvodex.servicedesk.security.SecurityUtil.getInstance().removeDirectoryTraversalChars(String.valueOf(id));
	   }
	   if(subModule!=null && !"null".equals(subModule)){
		   subModule = com.calvodex.servicedesk.security.SecurityUtil.getInstance().removeDirectoryTraversalChars(subModule);
	   }
	   // Without a logged-in credential the caller-supplied user id decides which temp folder the
	   // images are read from.
	   if(AuthUtil.getUserCredential()==null){
		   userId = userIdArg;
	   }
       String dataTemp = data.substring(0);
       String fileSep = File.separator;

       dataTemp = data.substring(0);
       // The id must be non-null here, and so must data above. With mod "request", id 42 and no
       // sub-module, the prefix is "/inlineimages/request/42/"; a sub-module "notes" makes it
       // "/inlineimages/request/42/notes/".
       String inlineImagePath = "/inlineimages/" + mod + "/" + id.toString() + "/";

       if(subModule!=null && !"null".equals(subModule)) {
    	   inlineImagePath = inlineImagePath + subModule + "/";
       }
       data = HtmlParser.getInstance().fixImageUrls(dataTemp, inlineImagePath);

       if(images != null){
           for(int cnt=0; cnt<images.length; cnt++){
        	   String imageName = com.calvodex.servicedesk.security.SecurityUtil.getInstance().removeDirectoryTraversalChars(images[cnt]);
        	   // Empty image names are skipped only for MSP or SCP; elsewhere they fall through
        	   // and the folder path itself is opened as the source.
        	   if(isMSPOrSCP() && imageName.length() == 0 ) {
				    continue;
				}
				String localFilePath = realpath+"inline"+fileSep+mod+fileSep+userId.toString()+fileSep+imageName;
				// The final folder sits two levels above the ROOT webapp, outside the served tree
				// under realpath.
				String finalPath = realpath+".."+fileSep+".."+fileSep+"inlineimages"+fileSep+mod+fileSep+id.toString()+fileSep;

				if(subModule!=null && !"null".equals(subModule)){
					finalPath = finalPath + subModule + fileSep;
				}
				File localFile = new File(localFilePath);
				File newFilePath = new File(finalPath);
				newFilePath.mkdirs();
				File newFile = new File(finalPath+imageName);

				FileInputStream inputStream = new FileInputStream(localFile);
				FileOutputStream outputStream = new FileOutputStream(newFile);
				try{
					int br=0, count=0;
					byte[] bufr = new byte[1024];
					// Copies in 1 KB chunks until read returns -1.
					while((count=inputStream.read(bufr,0,1024))!=-1) {
						outputStream.write(bufr,0,count);
						br+=count;
					}
					String oldUrl = "/inline/"+mod+"/"+userId.toString()+"/"+imageName;
					String newUrl = "/inlineimages/"+mod+"/"+id.toString()+"/"+imageName;
					if(subModule!=null && !"null".equals(subModule)){
						newUrl = "/inlineimages/"+mod+"/"+id.toString()+"/"+subModule+"/"+imageName;
					}
					// replaceAll treats its first argument as a regex, so both URLs go through
					// JSUtil.getEscapedString first. Every occurrence of the temp URL in the text
					// is rewritten.
					data = data.replaceAll(JSUtil.getEscapedString(oldUrl), JSUtil.getEscapedString(newUrl));
				}
                        catch(Exception e){
			    logger.log(Level.SEVERE,"Exception while transferring imagae data",e);
			}
			finally{
				inputStream.close();
				outputStream.close();
			}

			if(deleteTempFile){
				localFile.delete();
			}
           }
	}
	// File.delete only removes an empty directory, so the per-user temp folder stays if any file
	// is left in it.
	if(deleteTempFile && mod != null){
		String tempFilePath = realpath+"inline"+fileSep+mod+fileSep+userId.toString()+fileSep;
		File dirPath = new File(tempFilePath);
		dirPath.delete();
	}
	if(images == null){
		logger.log(Level.FINE,"no inline images added. returning data : "+data);
	}
	return data;
 }


 public String updateImageURLInData(String data, Object id, String[] images, String mod, String subModule, String realpath, boolean deleteTempFile, Long userIdArg) throws Exception{
	return updateImageURLInData(data, id, images, mod, subModule, deleteTempFile, userIdArg);
 }

  public void addSiteTables(SelectQuery sql,String joinColumn, String joinTable) throws Exception{
        String[] joinColId = {joinColumn};
        String[] reslId = {"RESOURCEID"};
        // Joins on joinColumn equal to ResourceLocation.RESOURCEID so the query can filter by
        // ResourceLocation.SITEID.
        Join resloc = new Join(joinTable, "ResourceLocation", joinColId, reslId, 1);
        sql.addJoin(resloc);

  }
  public void addSiteCriteria(SelectQuery sql,Criteria customcriteria,Long userId) throws Exception{
        addSiteCriteria(sql,customcriteria,userId,null);
  }


  public void addSiteCriteria(SelectQuery sql,Criteria customcriteria,Long userId,boolean joinWithORoperator) throws Exception{
        addSiteCriteria(sql,customcriteria,userId,null,joinWithORoperator);
 }

  /**
   * ANDs a single SITEID equality onto whatever criteria the query already has.
   */
  public void addSiteCriteria(SelectQuery sql,Long  siteId) throws Exception{

        Criteria site= null;

        if(site==null){
              site=new Criteria(Column.getColumn("ResourceLocation", "SITEID"),siteId , 0);

        }
        else{
              site=site.or(new Criteria(Column.getColumn("ResourceLocation", "SITEID"),siteId , 0));
        }

        if(site!=null){
            Criteria cri=sql.getCriteria();
            if(cri!=null){
                 cri=cri.and(site);
            }
            else{
                cri=site;
            }
            sql.setCriteria(cri);
        }

  }
  public void addSiteCriteria(SelectQuery sql,Criteria customcriteria,Long userId,String tableName) throws Exception{
       addSiteCriteria(sql,customcriteria, userId, tableName, false);
 }
  public void addSiteCriteria(SelectQuery sql,Criteria customcriteria,Long userId,String tableName,boolean joinWithORoperator) throws Exception{
        if(tableName==null){
            tableName="ResourceLocation";
        }
        // With no mapped sites, a single placeholder id -1 is used, so the site filter is still
        // built rather than dropped.
        Map siteDetails = getUserSites(userId);
        if(siteDetails == null || siteDetails.size()==0){
           	siteDetails = new LinkedHashMap(1);
            siteDetails.put(new Long(-1l),new Long(-1l));
        }
        Criteria site= null;
         // Holders of this role also see rows whose SITEID is null; the site list below is ORed
         // onto that.
         if(getInstance().isUserContainsRole("Resources not in any site")) {
            site= new Criteria(Column.getColumn(tableName, "SITEID"),null , 0);
         }
        if(siteDetails!=null && siteDetails.size()>0){
            if(site==null){
				// Builds one equality per site chained with OR instead of a single list criteria.
				if(joinWithORoperator){
					Object[] tmp=siteDetails.keySet().toArray();
					for(Object siteId:tmp){
						if(site==null){
							site=new Criteria(Column.getColumn(tableName, "SITEID"),siteId , 0);
						}else{
						  site=site.or(Column.getColumn(tableName, "SITEID"),siteId , 0);
						}
					}
				}else{
					site=new Criteria(Column.getColumn(tableName, "SITEID"),siteDetails.keySet().toArray() , 8);
				}
            }
            else{
				if(joinWithORoperator){
					Object[] tmp=siteDetails.keySet().toArray();
					for(Object siteId:tmp){
						if(site==null){
							site=new Criteria(Column.getColumn(tableName, "SITEID"),siteId , 0);
						}else{
						  site=site.or(Column.getColumn(tableName, "SITEID"),siteId , 0);//No I18N
						}
					}

				}else{
					site=site.or(new Criteria(Column.getColumn(tableName, "SITEID"),siteDetails.keySet().toArray() , 8));
				}

            }
        }
        if(site!=null){
			// Rows matching customcriteria pass regardless of site, because it is ORed into the
			// site filter before the AND with the existing query criteria.
			if(customcriteria!=null){
				site=site.or(customcriteria);
			}

			Criteria cri=sql.getCriteria();
			if(cri!=null){
				 cri=cri.and(site);
			}
			else{
				cri=site;
			}
			sql.setCriteria(cri);
		}

 }

  public Map getUserSites(Long userid) throws Exception{
		return getUserSites(userid,"Assets");
  }
  
  public Boolean isUserCanAccessSite(Long siteId) throws Exception{
	  Map sites = getUserSites(getUserId());
	  // Checks against the current user's cached sites for the "Assets" module.
	  return sites.containsKey(siteId);
  }

  public Map getUserSites(Long userid,String module) throws Exception{
        logger.log(Level.FINE, "MODIFIED  - ServiceDeskUtil.getUserSites");
        List tableNames = new ArrayList(4);
        tableNames.add("UserSiteMapping");
        tableNames.add("SDOrganization");
        tableNames.add("SDAuthorizedRole");
        tableNames.add("AaaImpliedRole");
        tableNames.add("SiteDefinition");
        // The cached value must be a LinkedHashMap. The entry is keyed only by user id and is tied
        // to the five tables listed above.
        HashMap userSitesMap = (LinkedHashMap)CacheUtil.getFromCache(userid+"_USERSITES",tableNames,false);
        if (userSitesMap == null){
            userSitesMap = new LinkedHashMap();
            Vector sites = getSites(userid,module);
            Map allSitesMap = getAllSite(false);
            Iterator it = sites.iterator();
            while(it.hasNext()){
                Long siteID = (Long)it.next();
                // Sites missing from getAllSite(false) are dropped, and each kept id is mapped to
                // its name from that map.
                if(allSitesMap.containsKey(siteID)){
                    userSitesMap.put(siteID ,(String)allSitesMap.get(siteID));
                }
            }
            CacheUtil.addToCache(userid+"_USERSITES",userSitesMap,tableNames);
        }
        logger.log(Level.FINE, "userSitesMap is " + userSitesMap);
        // A shallow clone is returned so callers can add or remove entries without changing the
        // cached map.
        return (Map) userSitesMap.clone();

    }
    public Criteria getSiteCriteria(Long userID,String tableAlias,String siteColumnName,String module,boolean notInAnySite) throws Exception{
        Vector<Long> sites = getSites(userID,module,notInAnySite);
        Criteria siteCriteria = null;
        // Returns null when the user has no sites, so callers must handle a missing criteria.
        if(sites!=null && sites.size()>0 ){
            siteCriteria = new  Criteria(Column.getColumn(tableAlias,siteColumnName),sites.toArray(),8);
        }
        logger.log(Level.FINE, "getSiteCriteria is " + siteCriteria);
        return siteCriteria;
    }
    public Criteria getSiteCriteria(Long userID,String tableAlias,String siteColumnName,String module) throws Exception{
		return getSiteCriteria(userID, tableAlias, siteColumnName, module, false);
	}
  public DerivedColumn getSitesDC(Long userId) throws Exception{
		return getSitesDC(userId,"Assets");
	}
  public DerivedColumn getSitesDC(Long userId,String module) throws Exception{// No I18N
		return getSitesDC(userId,module,false);
	}
  public DerivedColumn getSitesDC(Long userId,String module,boolean notInAnySite) throws  Exception{// No I18N
		logger.log(Level.FINE, "Entering SDU.getSitesDC with userId : " + userId + " and module : " + module);
		DerivedColumn sites = null;
    	// A null or non-positive user id means the current user.
    	if(userId == null || userId <= 0){
			userId = getUserId();
		}
		boolean restrictedAccess = false;
		// The current user is checked through the one-argument isRestrictedAccess; any other user
		// goes through the form that takes the user id.
		if(userId.equals(getUserId())) {
			restrictedAccess = isRestrictedAccess(module);
		}
		else{
			restrictedAccess = isRestrictedAccess(module, userId);
		}
		if(!restrictedAccess ){
			sites = getUserSiteMappingAdminTechDC();
		}
		else{
			sites = getUserSiteMappingDC(userId);
		}
		return sites;
	}
  public DerivedColumn getUserSiteMappingAdminTechDC() throws Exception{
		SelectQueryImpl selectQueryImpl = new SelectQueryImpl(Table.getTable("SiteDefinition"));
        selectQueryImpl.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));
        // ISDELETED is compared with the string "false"; the result is every non-deleted site.
        selectQueryImpl.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"),"false",0));
		return new DerivedColumn("SITEID", selectQueryImpl);
	}
  public DerivedColumn getUserSiteMappingDC(Long userId) throws Exception{
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
		sq.setCriteria(new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userId, 0));
		sq.addSelectColumn(Column.getColumn("UserSiteMapping", "SITEID"));

        // Joins UserSiteMapping.SITEID to SDOrganization.ORG_ID.
        sq.addJoin(new Join("UserSiteMapping","SDOrganization", new String[] {"SITEID"}, new String[] {"ORG_ID"}, 1));
		return new DerivedColumn("SITEID", sq);
  }

  /**
   * Returns the site ids accessible to the user. Users without restricted access get all sites;
   * otherwise the user's own site mappings are returned.
   */
   public Vector getSites(Long userId) throws Exception{
    return getSites(userId,"Assets" );
   }

  public Vector getSites(Long userId,String module) throws Exception{
    return getSites(userId,module,false );
  }

   public Vector getSites(Long userId,String module,boolean notInAnySite) throws Exception{
		logger.log(Level.FINE, "Entering SDU.getSites with userId : {0} and module : {1}", new Object[]{userId, module});
		Vector sites = new Vector();
		// A null or non-positive user id means the current user.
		if(userId == null || userId <= 0){
			userId = getUserId();
		}
		Iterator it = null;
		boolean restrictedAccess = false;
		if(getUserId()!=null && getUserId().equals(userId)) {
			restrictedAccess = isRestrictedAccess(module);
		}
		else{
			restrictedAccess = isRestrictedAccess(module, userId);
		}
		if(!restrictedAccess ){
				sites = getUserSiteMappingCacheAdminTech();
		}
		else{
				if(isMSPLicense()) {
					sites = MSPFactory.getAccountUtil().getUserSites(userId);
				}
				else {
					sites = getUserSiteMappingCache(userId);
				}
				// Vector.remove(Object) drops only the first null entry, and only when
				// notInAnySite is false.
				if(!notInAnySite){
					sites.remove(null);
				}
		}
		logger.log(Level.FINE, "getSites >>> sites for user {0} are {1}", new Object[]{userId, sites});
		return sites;
	}

  public Long getRequesterSite(Long userid) throws Exception{
    return getUserSite(userid);
  }

  public Long getUserSite( Long userid) throws Exception {
	    if (!Entity.isInitialized()) {
			List tableNames = new ArrayList(4);
			tableNames.add("DepartmentDefinition");
			tableNames.add("SiteDefinition");
			tableNames.add("SDOrganization");
			tableNames.add("UserDepartment");
			// -1 is cached as well when the user's department has no site, so users without a site
			// do not trigger a fresh lookup each time.
			Long siteId = (Long) CacheUtil.getFromCache(userid + "_DEFSITE", tableNames, true);
			if (siteId == null) {
				DataObject dObj = getUserFromLRUCache(userid);
				if (dObj != null && dObj.containsTable("DepartmentDefinition")) {
					siteId = (Long) dObj.getFirstValue("DepartmentDefinition", "SITEID");
				}
				if (siteId == null) {
					siteId = new Long(-1);
				}
				logger.log(Level.INFO, "getUserSite-> Entity is not initialized data fetched from DO");
				CacheUtil.addToCache(userid + "_DEFSITE", siteId, tableNames);
			}
			return siteId;
		} else {
			// When the user, department or site is missing or null, -1 is returned; this path
			// keeps no cache of its own.
			Long siteId = -1l;
			EntityBeanObject partialData = getPartialData(userid);
			if (partialData != null && partialData.has("department_id") && !partialData.isNull("department_id")) {
				Long departmentId = partialData.getLong("department_id");
				JSONObject department = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("department"), departmentId);
				if (department != null && department.has("site") && !department.isNull("site")) {
					JSONObject site = department.getJSONObject("site");
					if (site != null && site.has("id") && !site.isNull("id")) {
						siteId = site.getLong("id");
					}
				}
			}
			return siteId;
		}
  }
}
