/*
 * Checks ServiceDeskUtil's site, department, organisation, region and queue lookups against rows
 * inserted into a live persistence layer. data() runs once and builds two sites, a department in
 * each, one department with no site, and a technician mapped only to site A. Every test reads
 * these shared static ids, and two tests change site B's row (its region, time zone and deleted
 * flag). Each test starts logged in as the administrator and ends with the credential cleared.
 * departments() and ids() turn criteria or query results back into id sets, so scoping is checked
 * by running real queries.
 */
package com.adventnet.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.Rows;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Organisation, department, region; multi-site scoping and pickers. */
class ServiceDeskUtilSiteTest {

    /**
     * Shared by all tests; the ids below are created once in data() and never removed.
     */
    static ServiceDeskUtil sdu;
    static String nameA;
    static long siteA;
    static long siteB;
    static long deptA;
    static long deptB;
    static long deptNone;
    /**
     * Login name the restricted technician is loaded under when a test acts as him.
     */
    static String restrictedLogin;
    static long restricted;

    @BeforeAll
    static void data() throws Exception {
        PersistenceInitializer.initialize();
        sdu = ServiceDeskUtil.getInstance();
        nameA = Rows.unique("Site A");
        siteA = Rows.site(nameA);
        siteB = Rows.site(Rows.unique("Site B"));
        // Rows.sql returns the generated key, so each department id is known without a lookup.
        deptA = Rows.sql("INSERT INTO DepartmentDefinition (DEPTNAME, SITEID) VALUES (?, ?)", Rows.unique("Dept A"), siteA);
        deptB = Rows.sql("INSERT INTO DepartmentDefinition (DEPTNAME, SITEID) VALUES (?, ?)", Rows.unique("Dept B"), siteB);
        // No SITEID is given, so this department belongs to no site; the restricted technician's
        // view is expected to include it.
        deptNone = Rows.sql("INSERT INTO DepartmentDefinition (DEPTNAME) VALUES (?)", Rows.unique("Dept none"));
        // A technician who sees only the sites mapped to him (site A) and the records of no site.
        restrictedLogin = Rows.unique("scoped");
        restricted = Rows.user(restrictedLogin, "Restrict site access", "ViewAssociatedSiteData", "ViewRequestsNotInAnySite");
        // The only site mapping for the restricted user, which is why his site lists contain site
        // A alone.
        Rows.sql("INSERT INTO UserSiteMapping (USERID, SITEID) VALUES (?, ?)", restricted, siteA);
    }

    @BeforeEach
    void loginAsAdministrator() throws Exception {
        sdu.loadTechCredentials(2L, "administrator");
    }

    @AfterEach
    void logout() {
        // Clears the thread's credential so one test's login does not leak into the next.
        AuthUtil.setUserCredential(null);
    }

    /** The departments of this test the criteria lets through, by a real query. */
    static Set<Long> departments(Criteria criteria) throws Exception {
        // Limits results to this class's three departments, so other departments already in the
        // database cannot break the set comparisons.
        Criteria mine = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), new Long[] {deptA, deptB, deptNone}, 8);
        // A null criteria, as getSiteRestrictionCriteria returns for the administrator, leaves
        // just the three-department filter.
        DataObject rows = DataAccessUtil.getInstance().get("DepartmentDefinition", criteria == null ? mine : mine.and(criteria));
        return ids(rows, "DepartmentDefinition", "DEPTID");
    }

    static Set<Long> ids(DataObject rows, String table, String column) throws Exception {
        Set<Long> ids = new HashSet<>();
        // Rows come back through a raw Iterator, so each element is cast to Row and its column to
        // Long.
        for (Iterator it = rows.getRows(table); it.hasNext();) {
            ids.add((Long) ((Row) it.next()).get(column));
        }
        return ids;
    }

    @Test
    void organisationDetailsAddressAndDepartments() throws Exception {
        String orgName = Rows.unique("Org");
        long orgId = Rows.sql("INSERT INTO SDOrganization (NAME) VALUES (?)", orgName);
        long postal = Rows.sql("INSERT INTO AaaPostalAddress (DOOR_NO, STREET, CITY, COUNTRY) VALUES ('12', 'High St', 'Leeds', 'UK')");
        Rows.sql("INSERT INTO SDOrgPostalAddr (ORG_ID, POSTALADDR_ID) VALUES (?, ?)", orgId, postal);
        long contact = Rows.sql("INSERT INTO AaaContactInfo (EMAILID, LANDLINE) VALUES ('desk@example.com', '0113')");
        Rows.sql("INSERT INTO SDOrgContactInfo (ORG_ID, CONTACTINFO_ID) VALUES (?, ?)", orgId, contact);

        assertEquals(orgName, sdu.getOrganizationName(orgId));
        assertEquals(orgId, sdu.getOrganizationID(orgName));
        // The address parts are joined in door, street, city, country order with the given
        // separator.
        assertEquals("12 | High St | Leeds | UK", sdu.getOrgAddress(orgId, " | "));
        // Email and landline come from the contact-info row and the city from the postal-address
        // row, so one details map holds columns of both linked tables.
        assertEquals("desk@example.com 0113 Leeds", sdu.getOrganizationDetails(orgId).get("EMAILID") + " " + sdu.getOrganizationDetails(orgId).get("LANDLINE")
                + " " + sdu.getOrganizationDetails(orgId).get("CITY"));
        assertEquals("High St", sdu.getOrganizationDO(orgId).getFirstValue("AaaPostalAddress", "STREET"));
        // Site B's id has no postal address linked, so no address string is built.
        assertNull(sdu.getOrgAddress(siteB, ", "));
        assertEquals("$", sdu.getDefaultCurrency());

        // The organisation in use is one without a region; a site given a region is not it.
        long regionId = Rows.sql("INSERT INTO RegionDefinition (REGIONNAME) VALUES (?)", Rows.unique("North"));
        Rows.sql("UPDATE SiteDefinition SET REGIONID = ? WHERE SITEID = ?", regionId, siteB);
        Long inUse = sdu.getAvailableOrganization();
        // Comparing the Long with the primitive unboxes it, so this compares ids and not
        // references.
        assertTrue(inUse != null && inUse != siteB);
        assertEquals(sdu.getRegionName(regionId), sdu.getOrgRegion().get(regionId));
        assertNull(sdu.getRegionName(-1L));
        long domainId = Rows.sql("INSERT INTO DomainInfo (DOMAINNAME) VALUES ('CORP')");
        assertEquals("CORP", sdu.getDomainName(domainId));
        // Without an uploaded logo the bundled one is used.
        assertEquals("/custom/customimages/CompanyLogo.gif", sdu.getCompanyLogo("getURL"));
        assertNull(sdu.getCompanyLogo("getSize"));

        // Departments by site, by name, with their site, and a user's organisation.
        assertEquals(List.of(deptA), List.copyOf(sdu.getOrgDepartments(siteA).keySet()));
        // Passing null returns departments with no site and leaves out site A's department.
        assertTrue(sdu.getOrgDepartments(null).containsKey(deptNone) && !sdu.getOrgDepartments(null).containsKey(deptA));
        String nameDeptA = sdu.getDepartmentName(deptA);
        assertEquals(Set.of(nameDeptA), sdu.getDepartmentsForSLA(siteA).keySet());
        assertNull(sdu.getDepartmentNameFromCache(null));
        // Each value is the department name, a comma and its site's name, e.g. "Dept A…, Site A…".
        assertEquals(nameDeptA + ", " + nameA, sdu.getDeptSiteList(new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptA, 0)).get(deptA));
        // The model is keyed by site id; element 1 of each site's array maps department ids to
        // arrays whose first entry is the department name.
        assertEquals(nameDeptA, sdu.getSiteDeptModel().getJSONArray(String.valueOf(siteA)).getJSONObject(1).getJSONArray(String.valueOf(deptA)).getString(0));
        // Departments without a site are listed under the key "0".
        assertTrue(sdu.getSiteDeptModel().getJSONArray("0").getJSONObject(1).has(String.valueOf(deptNone)));
        long user = sdu.addNewUser(Rows.unique("Org user"), "test");
        // A new user has no organisation until an SDOrgUser row links one.
        assertNull(sdu.getUserOrgID(user));
        Rows.sql("INSERT INTO SDOrgUser (USER_ID, ORG_ID) VALUES (?, ?)", user, orgId);
        assertEquals(orgId, sdu.getUserOrgID(user));
        assertEquals("administrator", sdu.getAccountDO(2L).getFirstValue("AaaLogin", "NAME"));
    }

    @Test
    void aRestrictedTechnicianIsScopedToHisSites() throws Exception {
        assertTrue(sdu.isRestrictedAccess("Assets", restricted));
        assertFalse(sdu.isRestrictedAccess("Assets", 2L));
        assertTrue(sdu.isRestrictedAccess("SDP_REQUEST", null));
        // Only site A is returned because that is his sole UserSiteMapping row.
        assertEquals(List.of(siteA), sdu.getSites(restricted));
        assertTrue(sdu.getSites(2L).contains(siteA));
        assertEquals(nameA, sdu.getUserSites(restricted).get(siteA));
        assertEquals(1, sdu.getUserSites(restricted).size());

        // The criteria and sub-queries the scoping calls build, applied to a real query.
        assertEquals(Set.of(deptA), departments(sdu.getSiteCriteria(restricted, "DepartmentDefinition", "SITEID", "Assets")));
        // The value from getSitesDC is used as the SITEID list of a criteria, and it lets through
        // site A's department only.
        assertEquals(Set.of(deptA), departments(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), sdu.getSitesDC(restricted), 8)));
        SelectQuery query = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
        query.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
        query.setCriteria(new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), new Long[] {deptA, deptB, deptNone}, 8));
        // With no custom criteria, the site restriction is combined with the query's own criteria,
        // which keeps only deptA out of the three.
        sdu.addSiteCriteria(query, null, restricted, "DepartmentDefinition");
        assertEquals(Set.of(deptA), ids(DataAccessUtil.getInstance().get(query), "DepartmentDefinition", "DEPTID"));
        // A custom criteria lets its rows through whatever their site.
        query.setCriteria(new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), new Long[] {deptA, deptB, deptNone}, 8));
        // The custom criteria naming deptB widens the result: deptA passes the site restriction
        // and deptB passes the custom match.
        sdu.addSiteCriteria(query, new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptB, 0), restricted, "DepartmentDefinition", true);
        assertEquals(Set.of(deptA, deptB), ids(DataAccessUtil.getInstance().get(query), "DepartmentDefinition", "DEPTID"));
        // The administrator gets no restriction criteria, which departments() treats as no extra
        // filter.
        assertNull(sdu.getSiteRestrictionCriteria(2L, "DepartmentDefinition"));

        // Logged in as the restricted technician: his sites and the records of no site.
        sdu.loadTechCredentials(restricted, restrictedLogin);
        // Once his credential is loaded, the restriction also admits records with no site, so
        // deptNone joins deptA.
        assertEquals(Set.of(deptA, deptNone), departments(sdu.getSiteRestrictionCriteria(restricted, "DepartmentDefinition")));
        assertTrue(sdu.isUserCanAccessSite(siteA));
        assertFalse(sdu.isUserCanAccessSite(siteB));
        assertTrue(sdu.isUserPermittedForSite(String.valueOf(siteA), "Admin"));
        assertFalse(sdu.isUserPermittedForSite(String.valueOf(siteB), "Admin"));
        // Pickers: his sites, and the departments of the sites asked for that he may see.
        assertEquals(Map.of(siteA, nameA), sdu.getAllSitesToSelect(restricted, 10, null, null, true));
        // Site B is asked for, but its department is not one he may see, so only deptA comes back,
        // labelled with its site name.
        assertEquals(Map.of(deptA, sdu.getDepartmentName(deptA) + ", " + nameA), sdu.getAllDepartmentsToSelect(new Object[] {siteA, siteB}, 10, null, String.valueOf(deptB), true, 0));
    }

    @Test
    void sitesTheirNamesSettingsAndWhoWorksThere() throws Exception {
        assertTrue(sdu.isSiteEnabled());
        assertTrue(sdu.getAllSite().containsKey(siteB) && sdu.getAllActiveSites().containsKey(siteB));
        // The search text is the unique site name from index 7 on, and only site A matches it.
        assertEquals(List.of(siteA), List.copyOf(sdu.getAllMatchingSites(true, 10, nameA.substring(7)).keySet()));
        assertEquals(nameA, sdu.getSiteName(siteA));
        assertNull(sdu.getSiteName(null));

        // A requester's site is his department's.
        long requester = sdu.addNewUser(Rows.unique("Site requester"), "test");
        Rows.sql("INSERT INTO UserDepartment (USERID, DEPTID) VALUES (?, ?)", requester, deptA);
        assertEquals(siteA, sdu.getRequesterSite(requester));
        assertEquals(nameA, sdu.getRequesterSiteName(requester));
        // A user with no department has no site, reported as -1.
        assertEquals(-1L, sdu.getUserSite(sdu.addNewUser(Rows.unique("No dept"), "test")));
        assertTrue(sdu.getRequestersForSites(new Object[] {siteA}).containsKey(requester));
        assertFalse(sdu.getRequestersForSites(new Object[] {siteB}).containsKey(requester));

        // Technicians mapped to a site.
        String techName = Rows.unique("Site tech");
        long tech = Rows.user(techName);
        Rows.technician(tech, false);
        Rows.sql("INSERT INTO UserSiteMapping (USERID, SITEID) VALUES (?, ?)", tech, siteB);
        assertEquals(techName, sdu.getTechniciansForSite(siteB).get(tech));
        assertFalse(sdu.getTechniciansForSite(siteA).containsKey(tech));
        // The cached mapping for the technician holds just site B.
        assertEquals(List.of(siteB), sdu.getUserSiteMappingCache(tech));

        // Site B takes its holidays from site A; it keeps its own time zone.
        Rows.sql("INSERT INTO SiteConfigSettings (SITEID, CONFIGID, SETTINGDETAIL, REFER_TO_SITE_ID) VALUES (?, 2, 'refer', ?)", siteB, siteA);
        long holiday = Rows.sql("INSERT INTO HolidayDefinition (SITEID) VALUES (?)", siteA);
        // Site B has a setting for config 2 only, so config 1 yields null.
        assertEquals("refer", sdu.getSiteConfigSetting(siteB, 2));
        assertNull(sdu.getSiteConfigSetting(siteB, 1));
        assertEquals(siteA, sdu.getReferedSiteID(siteB, 2));
        // Without a referring setting for a config, the site refers to itself.
        assertEquals(siteB, sdu.getReferedSiteID(siteB, 1));
        // Each listed site becomes the one it refers to; an id that only contains another one stays.
        Rows.sql("INSERT INTO SiteConfigSettings (SITEID, CONFIGID, SETTINGDETAIL, REFER_TO_SITE_ID) VALUES (?, 4, 'refer', ?)", siteB, siteA);
        // Trace: "B,-1,B0" becomes "A,-1,B0"; only the entry equal to site B is swapped, while -1
        // and the id formed by appending 0 to B stay, since whole entries are compared and not
        // substrings.
        assertEquals(siteA + ",-1," + siteB + "0", sdu.replaceReferredSiteIds(siteB + ",-1," + siteB + "0"));
        assertTrue(ids(sdu.getSitesForUser(2L, 2), "SiteDefinition", "SITEID").contains(siteB));
        // With the flag set, site B, which refers config 2 to site A, is left out.
        assertFalse(ids(sdu.getSitesForUser(2L, 2, true), "SiteDefinition", "SITEID").contains(siteB));
        // Asking for site B's holidays returns site A's holiday row, following the config 2
        // reference.
        assertEquals(Set.of(holiday), ids(sdu.getHolidayDO(siteB), "HolidayDefinition", "HOLIDAYID"));
        long hours = Rows.sql("INSERT INTO OperationalHoursDef (SITEID) VALUES (?)", siteB);
        Rows.sql("INSERT INTO DaysOfOperation (OPERATIONALHOURSDEFID) VALUES (?)", hours);
        assertEquals(1, sdu.getOperationalDaysDO(siteB).size("DaysOfOperation"));
        Rows.sql("UPDATE SiteDefinition SET TIMEZONEID = (SELECT TIMEZONEID FROM TimeZoneDefinition WHERE TIMEZONECODE = 'UTC') WHERE SITEID = ?", siteB);
        assertEquals(TimeZone.getTimeZone("UTC"), sdu.getTimeZone(siteB));
        // Site A has no TIMEZONEID, so no TimeZone is built.
        assertNull(sdu.getTimeZone(siteA));

        // Queues by site.
        String group = Rows.unique("Hardware");
        long queue = Rows.sql("INSERT INTO QueueDefinition (QUEUENAME, SITEID) VALUES (?, ?)", group, siteA);
        // The JSON nests site id, then queue id, then queue name, e.g.
        // {"<siteA>":{"<queue>":"Hardware…"}}.
        assertTrue(sdu.getQueuesForSitesAsJSONString().contains("\"" + siteA + "\":{\"" + queue + "\":\"" + group + "\"}"));
        assertEquals(group, ((Map) sdu.getSenderDetails(queue).get(0)).get("QUEUENAME"));
        // A null queue id gives null rather than an empty list.
        assertNull(sdu.getSenderDetails(null));
        // Support groups: by site for the pickers, and those a technician belongs to.
        assertEquals(Map.of(queue, group + ", " + nameA), sdu.getAllSupportGroupsToSelect(new Object[] {siteA}, 10, group, null, true));
        Rows.sql("INSERT INTO Queue_Technician (QUEUEID, TECHNICIANID) VALUES (?, ?)", queue, tech);
        assertEquals(List.of(queue), sdu.getScopedQueuesOfTech(tech));
        assertEquals(List.of(queue), sdu.getAllowedQueueIdsOfTechnician(tech, String.valueOf(siteA)));
        assertTrue(sdu.getGroupsForTechnician(tech).contains(queue));

        // A deleted site is no longer active.
        Rows.sql("UPDATE SiteDefinition SET ISDELETED = TRUE WHERE SITEID = ?", siteB);
        // getAllSite still lists a site marked deleted; getAllActiveSites drops it.
        assertTrue(sdu.getAllSite().containsKey(siteB));
        assertFalse(sdu.getAllActiveSites().containsKey(siteB));
    }
}
