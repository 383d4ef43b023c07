package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.servicedesk.utils.RecentItems;
import com.me.tools.zcutil.METrack;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceDeskUtil {

    private static Logger logger         = Logger.getLogger(ServiceDeskUtil.class.getName());
    private static Map<Long, RecentItems> userRecentItems = new ConcurrentHashMap<>();

    public String getWeekStartDay() throws Exception
    {
        Object weekStartDay = CacheUtil.getFromCache("CONFIGURED_WEEK_START_DAY");
        if(weekStartDay == null)
        {
                Criteria c1 = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"CONFIGURED_WEEK_START_DAY",0);
                c1 = c1.and( new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"WEEK_START_DAY",0));
            DataObject dob = getGlobalConfigCache();
            weekStartDay = dob.getValue("GlobalConfig","PARAMVALUE", c1);
            // When no week start day is configured, "1" is used and cached like a configured
            // value.
            if(weekStartDay == null)
            {
                    weekStartDay = "1";
            }
            List tableNames = new ArrayList();
            tableNames.add("GlobalConfig");
            // The value is cached as a String, so later hits and misses return the same type.
            CacheUtil.addToCache("CONFIGURED_WEEK_START_DAY",weekStartDay.toString(),tableNames);
        }
            return weekStartDay.toString();
    }

    
        /**
         * Method to get request Site details.
         * @param siteID as Long value
         * @return site details as DataObject.
         * @exception Exception if occured
         */
        public DataObject  getSiteDetails(Long siteID) throws Exception{
        Criteria criteria = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"),siteID,0);

                Table tb = Table.getTable("SiteDefinition");
                SelectQueryImpl sqImpl = new SelectQueryImpl(tb);

                String[] baseTableColumns2 = {"REGIONID"};
                String[] referencedTableColumns2 = {"REGIONID"};
                Join join2 = new Join("SiteDefinition", "RegionDefinition", baseTableColumns2, referencedTableColumns2, 1);
                sqImpl.addJoin(join2);

                String[] baseTableColumns3 = {"SITEID"};
                String[] referencedTableColumns3 = {"ORG_ID"};
                // The site id is matched against SDOrganization.ORG_ID, so the siteID passed in is
                // filtered as an organization id.
                Join join3 = new Join("SiteDefinition", "SDOrganization", baseTableColumns3, referencedTableColumns3, 2);
                sqImpl.addJoin(join3);

                Join j1 = new Join("SDOrganization", "SDOrgContactInfo", new String[]{"ORG_ID"}, new String[]{"ORG_ID"}, 1);
                sqImpl.addJoin(j1);

                Join j2 = new Join("SDOrgContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 1);
                sqImpl.addJoin(j2);

                Join j3 = new Join("SDOrganization", "SDOrgPostalAddr", new String[]{"ORG_ID"}, new String[]{"ORG_ID"}, 1);
                sqImpl.addJoin(j3);

                Join j4 = new Join("SDOrgPostalAddr", "AaaPostalAddress", new String[]{"POSTALADDR_ID"}, new String[]{"POSTALADDR_ID"}, 1);
                sqImpl.addJoin(j4);

                // Account columns are selected only under an MSP license, so callers must not
                // expect AccountDefinition rows otherwise.
                if(ServiceDeskUtil.getInstance().isMSPLicense())
                {
                    Join j5 = new Join("SDOrganization", "AccountDefinition", new String[]{"ORG_ID"}, new String[]{"ORG_ID"}, 1);
                    sqImpl.addJoin(j5);

                    Join j6 = new Join("SDOrganization", "PortalAccounts", new String[]{"ORG_ID"}, new String[]{"ACCOUNTID"}, 1);
                    sqImpl.addJoin(j6);

                    sqImpl.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_ID"));
                    sqImpl.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_NAME"));
                }

                sqImpl.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
                sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "*"));
                sqImpl.addSelectColumn(Column.getColumn("RegionDefinition", "*"));

                sqImpl.addSelectColumn(Column.getColumn("SDOrgContactInfo", "*"));
                sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));

                sqImpl.addSelectColumn(Column.getColumn("SDOrgPostalAddr", "*"));
                sqImpl.addSelectColumn(Column.getColumn("AaaPostalAddress", "*"));

                sqImpl.setCriteria(criteria);

                DataObject depDO =  DataAccessUtil.getInstance().get(sqImpl);

            // The exception is raised only when the result is empty and has no SDOrganization
            // table. Otherwise the DataObject is returned as it is.
            if (depDO.isEmpty() && !depDO.containsTable("SDOrganization"))
            {
                    ServiceDeskException sde = new ServiceDeskException("Site does not exist.");
                sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
                throw sde;
            }
            logger.exiting("SiteDefAction", "getSiteDetails", depDO);
            return depDO;
        }

    public void pushRecentItemsToDB() throws Exception
    {
            logger.log(Level.FINE,"Entering pushRecentItemsToDB");

            // loop thru all map entries that have been marked for removal
        // and remove them from the master map
        Iterator itr = userRecentItems.entrySet().iterator();
        // Removing from the map while iterating its entry set works because ConcurrentHashMap
        // iterators are weakly consistent and never throw ConcurrentModificationException.
        while(itr.hasNext())
        {
            Map.Entry pairs = (Map.Entry)itr.next();
            Long userID = (Long) pairs.getKey();
            RecentItems ri = (RecentItems) pairs.getValue();
                    if(ri.isMarkedForRemoval())
                    {
                logger.log(Level.FINE,"Inside pushRecentItemsToDB and isMarkedForRemoval is true");
                        userRecentItems.remove(userID);
                    }
        }
            // loop thru the list of maps
            // check if the map is dirty
            // if the map is dirty then push all recent items data from the map to the database
        ArrayList<Long> userList = new ArrayList<>();

        itr = userRecentItems.entrySet().iterator();
        while(itr.hasNext())
        {
            Map.Entry pairs = (Map.Entry)itr.next();
            Long userID = (Long) pairs.getKey();
            RecentItems ri = (RecentItems) pairs.getValue();
            logger.log(Level.FINE,"Inside pushRecentItemsToDB and ri.isDirtyMap is {0}", ri.isDirtyMap());
                    if(!ri.isDirtyMap())
                    {
                // Clean maps are left alone, and each skipped run is counted on the RecentItems
                // instance.
                ri.incrementSkippedSchedules();
                continue;
            }
            userList.add(userID);
        }
        // All stored rows of every dirty user are deleted in one transaction. Their current items
        // are then re-inserted, so the table mirrors the in-memory maps instead of accumulating
        // duplicates.
        if(userList.size() > 0)
        {
                try
                {
                    Criteria deleteCriteria = new Criteria(Column.getColumn("RecentItems", "USERID"),userList.toArray(), 8);
                    ResourcesUtil.getInstance().getUserTransaction().begin();
                    ResourcesUtil.getInstance().delete(deleteCriteria);
                    ResourcesUtil.getInstance().getUserTransaction().commit();
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                    ResourcesUtil.getInstance().getUserTransaction().rollback();
                }
                }
            itr = userRecentItems.entrySet().iterator();
        while(itr.hasNext())
        {
            Map.Entry pairs = (Map.Entry)itr.next();
            Long userID = (Long) pairs.getKey();
            RecentItems ri = (RecentItems) pairs.getValue();
            logger.log(Level.FINE,"Inside pushRecentItemsToDB and ri.isDirtyMap is {0}", ri.isDirtyMap());
                    Vector vector = new Vector();
                    Map map = (Map) ri.getRIMap();
                    if(!ri.isDirtyMap())
                    {
                        continue;
                    }
           // go for a normal push
                    ri.setLock(true);
                    Iterator iterator = map.entrySet().iterator();
                    while(iterator.hasNext())
                    {
                    Map.Entry userRIPairs = (Map.Entry)iterator.next();
                    vector.add(userRIPairs.getValue());
                    }
                ri.setLock(false);
                    // The map is marked clean before any row is written. If an insert below fails,
                    // that item is not retried until the user's map becomes dirty again.
                    ri.setMapasDirty(false);
                    String tableName = null;
                    String colName = null;
                    String itemColName = null;
            logger.log(Level.FINE,"in pushRecentItemsToDB and vector is "+vector);
                    if( vector.size() > 0 )
                    {
                        for( int i = 0; i < vector.size(); i++ )
                        {
                            DataObject riDO = ResourcesUtil.getInstance().constructDataObject();
                            HashMap riDataMap = (HashMap) vector.get(i);
                    logger.log(Level.FINE,"riDataMap is "+riDataMap);
                    String itemUrl = (String)riDataMap.get("RECENTITEMS_URL");
                    String itemDisplayStr = (String)riDataMap.get("RECENTITEMS_TITLE");
                            String module = (String)riDataMap.get("RECENTITEMS_MODULE");
                            String detailID = (String)riDataMap.get("RECENTITEMS_DETAILID");
                    String helpdeskID = (String)riDataMap.get("RECENTITEMS_HELPDESKID");

                    Row riRow= new Row("RecentItems");
                    riRow.set("URL", itemUrl);
                    riRow.set("DISPLAYSTR", itemDisplayStr);
                    riRow.set("USERID", userID);
                    // Each item gets the push time rather than its original access time, so after
                    // a reload every item of one user carries nearly the same DATE.
                    riRow.set("DATE", new Long(System.currentTimeMillis()));
                    riRow.set("MODULENAME", module);
                    // new Long(String) throws NumberFormatException on a null or non-numeric id.
                    // This is outside the inner try, so it ends the whole push instead of skipping
                    // one item.
                    riRow.set("DETAILID", new Long(detailID));
                    riRow.set("HELPDESKID", new Long(helpdeskID));


                            riDO.addRow(riRow);
                            // Each row gets its own transaction, so one failing insert is rolled
                            // back alone and the remaining items are still written.
                            try
                            {
                                    ResourcesUtil.getInstance().getUserTransaction().begin();
                                    ResourcesUtil.getInstance().add(riDO);
                                    ResourcesUtil.getInstance().getUserTransaction().commit();
                            }
                            catch( Exception ex )
                            {
                    logger.log(Level.INFO,"Exception occured while pushing recentitems data to database "+ex);
                                    ex.printStackTrace();
                                    ResourcesUtil.getInstance().getUserTransaction().rollback();
                            }
                        }
        }
    }
        logger.log(Level.FINE,"Exiting pushRecentItemsToDB");
    }

    private void getRecentItemsFromDB( Long userID, Criteria crit, Vector riVector ) throws Exception
    {
        Criteria criteria = crit;
        DataObject riDO = null;

        SelectQuery sq = new SelectQueryImpl(Table.getTable("RecentItems"));
        sq.addSelectColumn(Column.getColumn("RecentItems", "*"));

        Criteria user_crit = new Criteria(Column.getColumn("RecentItems","USERID"), userID, 0);
        if(criteria != null)
        {
                criteria = user_crit.and(criteria);
        }
        else
        {
                criteria = user_crit;
        }
        sq.setCriteria(criteria);
        // Ascending ITEMID with a range of 10 fetches at most ten rows. Inserting each at index 0
        // below reverses them, so riVector ends with the highest ITEMID first.
        sq.addSortColumn(new SortColumn(Column.getColumn("RecentItems","ITEMID"), true));
        sq.setRange(new Range(1,10));
            riDO = DataAccessUtil.getInstance().get(sq);
        logger.log(Level.FINE," riDO "+riDO);
        if( riDO != null && !riDO.isEmpty() )
        {
                        RecentItems ri = null;
                    // The in-memory cache is rebuilt only for technicians. The same check guards
                    // every use of ri below, so ri is never dereferenced when it is null.
                    if( "technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType()))
                    {
                        ri = new RecentItems();
                    }
            Iterator itRecI = riDO.getRows("RecentItems");
            int count = 1;
            while(itRecI.hasNext()  && ( count <= 10 ) )
            {
                Row rowRecI = (Row)itRecI.next();

                String itemUrl = (String)rowRecI.get("URL");
                String itemStrh = (String)rowRecI.get("DISPLAYSTR");
                        // Titles are trimmed to 500 characters before they reach the display map.
                        String itemStr = StringUtil.getInstance().getTrimmedString( itemStrh, 500 );

                        String module = (String)rowRecI.get("MODULENAME");
                String detailID = (Long) rowRecI.get("DETAILID" ) + "";
                        String helpdeskID = (Long) rowRecI.get("HELPDESKID") + "";
                        HashMap riDataMap = new HashMap( 5 );
                riDataMap.put("RECENTITEMS_MODULE", module );
                riDataMap.put("RECENTITEMS_URL", itemUrl );
                riDataMap.put("RECENTITEMS_TITLE", itemStr );
                riDataMap.put("RECENTITEMS_DETAILID", detailID );
                riDataMap.put("RECENTITEMS_HELPDESKID", helpdeskID );

                logger.log(Level.FINE,"Inside getRecentItemsFromDB and itemUrl is "+itemUrl);
                     if(riVector != null){
                         riVector.add(0,riDataMap);        // insert at the front to keep the recent items order
                     }

                        if( "technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType()))
                        {
                            // The key is module + "_" + detailID. Loading the same module and
                            // detail twice keeps one entry, and the later row wins.
                            ri.getRIMap().put(module + "_" + detailID, riDataMap);
                        }
            }
                    if( "technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType()))
                    {
                        logger.log(Level.FINE,"Inside getRecentItemsFromDB and  riVector is "+riVector);
                        // This replaces any RecentItems already cached for this user, including a
                        // dirty one.
                        userRecentItems.put(userID, ri);
                    }
        }
    }

    public DataObject getQueueTechnicianCache() throws Exception
    {
        DataObject queueTechDO = (DataObject)CacheUtil.getFromCache("QUEUE_TECHNICIAN");
        // An empty cached result is treated like a miss and requeried each time.
        if(queueTechDO == null || queueTechDO.isEmpty())
        {
            Criteria crit = new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), Boolean.FALSE, 0);
            // Under an MSP license, only queue members that are active portal users are kept.
            if(isMSPLicense())
            {
                SelectQuery subQuery = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
                subQuery.addJoin(new Join("PortalTechnicians","PortalUsers",new String[]{"USERID"},new String[]{"USERID"},2));
                subQuery.addSelectColumn(Column.getColumn("PortalTechnicians","USERID"));
                subQuery.setCriteria(new Criteria(Column.getColumn("PortalUsers","STATUS"),"ACTIVE",0));
                DerivedColumn dc = new DerivedColumn("USERID",subQuery);
                Criteria blockedUserCrit = new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), dc, 8);
                crit = crit.and(blockedUserCrit);
            }
            queueTechDO = DataAccessUtil.getInstance().get("Queue_Technician", crit);

            List tableLst = new ArrayList(1);
            tableLst.add("Queue_Technician");
            tableLst.add("QueueDefinition");
            // The cache entry is registered against both queue tables.
            CacheUtil.addToCache("QUEUE_TECHNICIAN", queueTechDO, tableLst);
        }

        return queueTechDO;
    }

    public  ArrayList getGroupsForTechnician( Long techId) throws Exception
    {
        logger.log(Level.FINE, "Groups for technician invoked for tech id : {0}", techId);
        //Returns queue id's of all the queues in which the technician belongs to
        DataObject dobj = getQueueTechnicianCache();
        Criteria criteriaTemp = new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"),techId,0);
        // Filtering runs on the cached DataObject in memory. An unknown technician gives an empty
        // list, not null.
        Iterator iter = dobj.getRows("Queue_Technician", criteriaTemp);
        ArrayList al = new ArrayList();
        while(iter.hasNext()){
            Row row = (Row)iter.next();
            Long queueId = (Long)row.get("QUEUEID");
            al.add(queueId);
        }
        return  al;
    }

    public DataObject getTechnicianQueueDO(Long technicianID) throws Exception
    {
       SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaUser"));
        Join aaauserJoin =new Join("AaaUser","SDUser",new String[]{"USER_ID"},new String[]{"USERID"},2);
        sql.addJoin(aaauserJoin);
        Join sdUserToQueueTechnician =new Join("SDUser","Queue_Technician",new String[]{"USERID"},new String[]{"TECHNICIANID"},1);
        sql.addJoin(sdUserToQueueTechnician);
        Join queueTechnicianToDefinition =new Join("Queue_Technician","QueueDefinition",new String[]{"QUEUEID"},new String[]{"QUEUEID"},1);
        sql.addJoin(queueTechnicianToDefinition);
        sql.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), technicianID, 0));
        sql.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
        sql.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME"));
        sql.addSelectColumn(Column.getColumn("QueueDefinition", "SITEID"));
       DataObject dObject =  DataAccessUtil.getInstance().get(sql);
       return dObject;
    }

    public SelectQuery getAllAssociatedTechniciansQuery(Long userId, String module) throws Exception
    {
        boolean restrictedAccess = false;
        // The single-argument check is used for the logged-in user. Any other user is checked by
        // id.
        if (userId.equals(getUserId())) {
            restrictedAccess = isRestrictedAccess(module);
        }
        else {
            restrictedAccess = isRestrictedAccess(module, userId);
        }
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("UserSiteMapping"));

        // Unrestricted users match every non-deleted site. Restricted users match only their own
        // non-null site mappings.
        if (!restrictedAccess) {
            subQuery.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));
            subQuery.setCriteria(new Criteria(Column.getColumn("SiteDefinition","ISDELETED"),Boolean.valueOf(false),0));
        }
        else{
            subQuery.addSelectColumn(Column.getColumn("UserSiteMapping", "SITEID"));
            subQuery.setCriteria((new Criteria(Column.getColumn("UserSiteMapping","USERID"),userId,0)).and( new Criteria(Column.getColumn("UserSiteMapping","SITEID"),null,1)));
        }
        if(isUserContainsRole("SDAdmin", userId)  ||
        getSDAllAccessTechnicians(null).containsKey(userId) ||
        isUserContainsRole("ViewRequestsNotInAnySite", userId))
        {
                Criteria subSiteCriteria = subQuery.getCriteria();
                // Site 0 is ORed in for admins, all-access technicians and holders of
                // ViewRequestsNotInAnySite. This is the same rule getAllUserSites applies.
                subSiteCriteria = subSiteCriteria.or(new Criteria(Column.getColumn("UserSiteMapping","SITEID"), Long.valueOf(0L), 0));
                subQuery.setCriteria(subSiteCriteria);
        }
        // Restriction is recomputed for the request module and the logged-in user, not for userId.
        // The shape of the final query therefore depends on who is calling.
        restrictedAccess = isRestrictedAccess("SDP_REQUEST", ServiceDeskUtil.getInstance().getUserId());

        SelectQuery finalQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
        if (restrictedAccess) {
            Join joinSDUser     = new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, 2);
            Join joinHDC     = new Join("SDUser", "PortalTechnicians", new String[]{"USERID"}, new String[]{"USERID"}, 2);
            Join joinSiteMapping = new Join("SDUser", "UserSiteMapping", new String[]{"USERID"}, new String[]{"USERID"}, 2);
            finalQuery.addJoin(joinSDUser);
            finalQuery.addJoin(joinHDC);
            finalQuery.addJoin(joinSiteMapping);

            // The site subquery built above is used only in this branch. Unrestricted callers get
            // every portal technician regardless of site.
            DerivedColumn column = new DerivedColumn("SITEID", subQuery);
            finalQuery.setCriteria(new Criteria(Column.getColumn("UserSiteMapping","SITEID"), column, 8));
            finalQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        }
        else {
            Join joinSDUser     = new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, 2);
            Join joinHDC     = new Join("SDUser", "PortalTechnicians", new String[]{"USERID"}, new String[]{"USERID"}, 2);

            finalQuery.addJoin(joinSDUser);
            finalQuery.addJoin(joinHDC);
            finalQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        }

        return finalQuery;
    }

    public ArrayList getAllAssociatedTechnicians( Long userID, String module ) throws Exception
    {
        logger.log(Level.FINE,"********* getAllAssociatedTechnicians called for user {0} and module {1}",new Object[]{userID,module});
        // A null, zero or negative id falls back to the logged-in user.
        if( userID == null || userID <= 0 )
        {
            userID = getUserId();
        }
        Map techs = getAllTechnicians( userID, module );
        return getMapKeysAsList( techs );
    }

    public Map getAllTechnicians( Long userID, String module ) throws Exception
    {
        if( userID == null || userID <= 0 )
        {
            userID = getUserId();
        }
        Vector sites = getAllUserSites( userID, module);
        Map techs = null;
        // A null site list means no site filter, so every technician is returned.
        if( sites != null )
            techs = getTechniciansForSites( sites, false );
        else techs = getAllTechnician();
        return techs;
    }

    public Vector getAllUserSites(Long userId,String module) throws Exception
    {
        Vector siteVec = getSites( userId, module );
        logger.log(Level.FINE,"********** getSites1 >> site for user {0} are >> {1}",new Object[]{userId,siteVec});
        if( isUserContainsRole("SDAdmin", userId)  ||
        			getSDAllAccessTechnicians(null).containsKey(userId) ||
        			isUserContainsRole("ViewRequestsNotInAnySite", userId))
        {
                // Site 0 is added for the same three kinds of users as in
                // getAllAssociatedTechniciansQuery. getSites must not return null for them, or add
                // throws a NullPointerException.
                siteVec.add(new Long(0));
        }
        logger.log(Level.FINE,"********** getSites2 >> site for user {0} are >> {1}",new Object[]{userId,siteVec});
        return siteVec;
    }

    public ArrayList getMapKeysAsList( Map techsForSiteMap )
    {
        // Keys are converted with toString. A map of Long ids yields a list of strings in the
        // map's iteration order.
        ArrayList list = new ArrayList( techsForSiteMap.size() );
        Iterator iter = techsForSiteMap.keySet().iterator();
        while( iter.hasNext() )
        {
            Object key = iter.next();
            list.add( key.toString());
        }
        return list;
    }

      private Properties getProxyData() throws Exception {
        String confDir = SDDataManager.getInstance().getRootDir()+"conf";
        Properties proxyProp = null;
        FileInputStream fis = null;
        try {
            String proxyFileString = "proxy.properties";
            File proxyFile = new File(confDir, proxyFileString);
            // A missing proxy file, or any load error, makes this return null. METrack then
            // receives null proxy settings.
            if (proxyFile.exists()) {
                fis = new FileInputStream(proxyFile);
                proxyProp = new Properties();
                proxyProp.load(fis);
                if(fis!=null){
                fis.close();
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while loading proxy properties", e);
        } finally {
            if (fis != null) {
                // Closing a FileInputStream that is already closed has no effect, so the second
                // close after a successful load is harmless.
                fis.close();
            }
        }
        return proxyProp;
    }

    public void startMETracker(){
        try{
            String confDir = SDDataManager.getInstance().getRootDir()+"conf";
            Properties proxyProp = getProxyData();
            boolean trackerEnabled = isMETrackerEnabled();
            logger.log(Level.INFO, "Going to start ME Tracker");
            logger.log(Level.FINE, "Proxy properties : {0}", proxyProp);
            String framework = "mickeylite";
            String formConfigXml = confDir + File.separator + "sdptrack.xml";
            String licenseDir = null;
            boolean loadQuery = true;
            // The tracker object is built even when tracking is disabled. Only the thread start
            // depends on the flag.
            METrack me = new METrack(confDir, SDDataManager.getInstance().getRootDir(), framework, formConfigXml, licenseDir, loadQuery, proxyProp);
            if(trackerEnabled){
                Thread metrack = new Thread(me);
                metrack.start();
                enableMETracker();
                logger.log(Level.FINE, "ME Tracker started");
            }
            else{
                disableMETracker();
            }
        }catch(Exception e){
           logger.log(Level.SEVERE, "Exception while starting ME tracker.", e);
        }
    }
}
