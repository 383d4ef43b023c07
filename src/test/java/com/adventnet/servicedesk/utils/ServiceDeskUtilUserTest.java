/*
 * Exercises ServiceDeskUtil's current-user, credential, role and user-directory lookups. The
 * @BeforeAll method initialises persistence and starts a WebAppServer once; tests log in through
 * it and pass the value web.login returns to web.inRequest, so code run inside that request sees
 * that user's session and credential. Other tests build users, roles, contacts and mappings with
 * SQL and query them by id, or call loadTechCredentials to make user 2 current without a request.
 * The server is stopped and the credential cleared once all tests have run.
 */
package com.adventnet.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.servicedesk.WebAppServer;
import com.calvodex.servicedesk.Rows;

import java.util.HashSet;
import java.util.List;


import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Current user, credentials and roles; user and technician directory. */
class ServiceDeskUtilUserTest {

    static WebAppServer web;
    static ServiceDeskUtil sdu;

    @BeforeAll
    static void start() throws Exception {
        PersistenceInitializer.initialize();
        sdu = ServiceDeskUtil.getInstance();
        // Starts after persistence, so the logins made in the tests have data to be checked
        // against.
        web = new WebAppServer().start();
    }

    @AfterAll
    static void stop() throws Exception {
        web.server.stop();
        AuthUtil.setUserCredential(null);
    }

    @Test
    void theLoggedInUserIsTheCurrentUser() throws Exception {
        String admin = web.login("administrator", "administrator");
        // All values are gathered into one string so a single comparison shows every mismatch; "-"
        // is what getDomainName gives for a login with no domain.
        assertEquals("2 2 administrator - 2 Technician true true administrator true", web.inRequest(admin, null, (req, res) ->
                sdu.getLoggedInUserID(req) + " " + sdu.getUserId() + " " + sdu.getLoginName() + " " + sdu.getDomainName() + " " + sdu.getAccountId()
                + " " + sdu.getUserType() + " " + sdu.isTechnician() + " " + sdu.isUserContainsRole("SDAdmin") + " " + sdu.getUserName() + " " + sdu.getRole().contains("SDAdmin")));
        String guest = web.login("guest", "guest");
        // The guest is user 3, a requester with no roles, so getRole prints as an empty list.
        assertEquals("3 Requester false false []", web.inRequest(guest, null, (req, res) ->
                sdu.fetchLoggedInUserID(req) + " " + sdu.getUserType() + " " + sdu.isTechnician() + " " + sdu.isUserContainsRole("SDAdmin") + " " + sdu.getRole()));
    }

    @Test
    void credentialsAreRebuiltFromTheSingleSignOnIdOrTheLogin() throws Exception {
        String admin = web.login("administrator", "administrator");
        // The session lost its user id: the credential is rebuilt from the session's single sign-on id.
        assertEquals("true administrator true", web.inRequest(admin, null, (req, res) -> {
            // The user id is saved and then put back, so the session stays usable for the next
            // inRequest made with the same login.
            Object userId = req.getSession().getAttribute("userID");
            req.getSession().removeAttribute("userID");
            // The credential is cleared so that whatever reloadCredentials installs comes only
            // from the session.
            AuthUtil.setUserCredential(null);
            boolean reloaded = sdu.reloadCredentials(req);
            req.getSession().setAttribute("userID", userId);
            Credential c = AuthUtil.getUserCredential();
            return reloaded + " " + c.getLoginName() + " " + c.getRoles().contains("SDAdmin");
        }));
        // No single sign-on id in the session: nothing to rebuild from.
        assertEquals(false, web.inRequest(admin, null, (req, res) -> {
            Object userId = req.getSession().getAttribute("userID");
            // With both attributes removed there is nothing to rebuild from, and both are put back
            // afterwards.
            Object sso = req.getSession().getAttribute("JSESSIONIDSSO");
            req.getSession().removeAttribute("userID");
            req.getSession().removeAttribute("JSESSIONIDSSO");
            boolean reloaded = sdu.reloadCredentials(req);
            req.getSession().setAttribute("userID", userId);
            req.getSession().setAttribute("JSESSIONIDSSO", sso);
            return reloaded;
        }));

        // loadTechCredentials returns the credential it installs on the thread, which the next
        // assertion compares with AuthUtil's.
        Credential c = sdu.loadTechCredentials(2L, "administrator");
        assertEquals(c, AuthUtil.getUserCredential());
        assertEquals(2L, sdu.getUserId());
        assertTrue(c.getRoles().contains("SDAdmin"));
        // The login module's lookup: the login with its user and status, matched by name in the domain.
        assertEquals("ACTIVE", sdu.getUserLoginStatus(null, "guest").getFirstValue("AaaUserStatus", "STATUS"));
        // An unknown domain gives a DataObject without the AaaLogin table, and an empty name gives
        // an empty DataObject.
        assertFalse(sdu.getUserLoginStatus("NODOMAIN", "guest").containsTable("AaaLogin"));
        assertTrue(sdu.getUserLoginStatus(null, "").isEmpty());
    }

    @Test
    void rolesOfAUserIncludeImpliedOnesAndAssociatedRolesLeaveOutCategorisedOnes() throws Exception {
        String base = Rows.unique("Role");
        // The role names passed here are the user's roles, as the set compared below shows.
        long userId = Rows.user(Rows.unique("roles"), base + "A", base + "Filed", "Restrict site access");
        Rows.sql("INSERT INTO AaaRole (NAME, SERVICE_ID) VALUES (?, 1)", base + "Implied");
        // Links role A to the implied role, which getRolesForUser then adds to the user's roles.
        Rows.sql("INSERT INTO AaaImpliedRole (ROLE_ID, IMPLIEDROLE_ID) SELECT a.ROLE_ID, i.ROLE_ID FROM AaaRole a, AaaRole i WHERE a.NAME = ? AND i.NAME = ?", base + "A", base + "Implied");
        // Putting the Filed role in a category makes getAssociatedRolesForUser leave it out.
        Rows.sql("INSERT INTO AaaRoleToCategory (ROLE_ID) SELECT ROLE_ID FROM AaaRole WHERE NAME = ?", base + "Filed");

        assertEquals(new HashSet<>(List.of(base + "A", base + "Filed", "Restrict site access", base + "Implied")), new HashSet<>(sdu.getRolesForUser(userId)));
        assertTrue(sdu.isUserContainsRole(base + "Implied", userId));
        // With true every listed role must be held; with false one is enough, and an empty array
        // gives false.
        assertTrue(sdu.isUserContainsRole(new String[] {base + "A", base + "Implied"}, userId, true));
        assertFalse(sdu.isUserContainsRole(new String[] {base + "A", "SDAdmin"}, userId, true));
        assertTrue(sdu.isUserContainsRole(new String[] {"SDAdmin", base + "A"}, userId, false));
        assertFalse(sdu.isUserContainsRole(new String[0], userId, false));
        // Only role A remains: Filed is categorised, and neither the implied role nor "Restrict
        // site access" is listed.
        assertEquals(new HashSet<>(List.of(base + "A")), new HashSet<>(sdu.getAssociatedRolesForUser(userId).values()));

        // A technician allowed to see costs gets the API role for it.
        assertFalse(sdu.getUserRolesForApi(userId).contains("allowedToViewCost"));
        // Before this, the user is no technician and lacks the cost role; with true he is allowed
        // to see costs.
        Rows.technician(userId, true);
        assertTrue(sdu.isTechAllowedToViewCost(userId));
        assertTrue(sdu.getUserRolesForApi(userId).contains("allowedToViewCost"));
        assertEquals("Technician", sdu.getUserType(userId));
        // Login and user ids, the manager role in this helpdesk.
        long loginId = (Long) Rows.value("SELECT LOGIN_ID FROM AaaLogin WHERE USER_ID = ?", userId);
        assertEquals(userId, sdu.getUserIdForLogin(loginId));
        assertEquals(sdu.hasLogin(userId).get("NAME"), sdu.getLoginNameFor(String.valueOf(userId)));
        // With no UserManager row the role is null; after the row for helpdesk 1 is inserted, its
        // MANAGERROLE 2 is read back.
        assertNull(sdu.getManagerRoleFor(userId));
        Rows.sql("INSERT INTO UserManager (USERID, HELPDESKID, MANAGERROLE) VALUES (?, 1, 2)", userId);
        assertEquals(2, sdu.getManagerRoleFor(userId));
        assertEquals(1L, sdu.getSystemUser());
    }

    @Test
    void directoryFindsUsersByNameMailAndDepartment() throws Exception {
        String name = Rows.unique("Dir User");
        long userId = sdu.addNewUser(name, "test");
        // addNewUser creates an SDUser with ACTIVE status and an AaaUserStatus row, which the join
        // needs.
        assertEquals("ACTIVE", Rows.value("SELECT s.STATUS FROM SDUser s JOIN AaaUserStatus a ON a.USER_ID = s.USERID WHERE s.USERID = ?", userId));
        String mail = name.replace(' ', '.').toLowerCase() + "@example.com";
        long contactId = Rows.sql("INSERT INTO AaaContactInfo (EMAILID, LANDLINE, MOBILE) VALUES (?, '0100', '0200')", mail);
        Rows.sql("INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (?, ?)", userId, contactId);
        // A second address in RequesterEMailIDs also resolves to the user, as checked below.
        Rows.sql("INSERT INTO RequesterEMailIDs (USERID, EMAILID) VALUES (?, ?)", userId, "second." + mail);
        Rows.sql("UPDATE SDUser SET JOBTITLE = 'Clerk' WHERE USERID = ?", userId);
        long deptId = Rows.sql("INSERT INTO DepartmentDefinition (DEPTNAME) VALUES (?)", name + " dept");
        Rows.sql("INSERT INTO UserDepartment (USERID, DEPTID) VALUES (?, ?)", userId, deptId);

        // Name and mail lookups both match regardless of case.
        assertEquals(userId, sdu.getUserID(name.toUpperCase()));
        assertEquals(userId, sdu.getUserIdForName(name));
        assertEquals(userId, sdu.getUserIdForMail(mail.toUpperCase()));
        assertEquals(userId, sdu.getUserIdForMail("SECOND." + mail));
        assertEquals(name + " " + mail + " 0100 0200 Clerk " + deptId + " " + name + " dept",
                sdu.getUserName(userId) + " " + sdu.getUserEMailID(userId) + " " + sdu.getUserContactNumber(userId) + " " + sdu.getUserMobileNo(userId)
                + " " + sdu.getUserJobTitle(userId) + " " + sdu.getUserDeptID(userId) + " " + sdu.getUserDeptName(userId));
        // getUserNames matches text taken from inside the name.
        assertEquals(name, sdu.getUserNames(name.substring(4)).get(userId));
        assertEquals(name, sdu.getAllUser().get(userId));
        Rows.sql("INSERT INTO SDUserProfile (USERID, SIGNATURE) VALUES (?, 'Regards')", userId);
        assertEquals("Regards", ServiceDeskUtil.getUserSignature(String.valueOf(userId)));
        // The paged user search of the logged-in technician: names (or mails) starting with the text.
        sdu.loadTechCredentials(2L, "administrator");
        // Page 1 of up to 10 rows, searching the name and email_id fields; exactly one user
        // matches the full name.
        DataObject found = DataAccessUtil.getInstance().get(sdu.getUsersQuery(name, 1, 10, null, null, false, null, List.of("name", "email_id"), false));
        assertEquals(userId, found.getFirstValue("AaaUser", "USER_ID"));
        assertEquals(1, found.size("AaaUser"));
        // Dropping the first character means the text no longer starts the name, so no user
        // matches and the AaaUser table is absent.
        assertFalse(DataAccessUtil.getInstance().get(sdu.getUsersQuery(name.substring(1), 1, 10, null, null, false, null, List.of("name"), false)).containsTable("AaaUser"));

        // Unknown or missing values.
        assertNull(sdu.getUserID(null));
        assertNull(sdu.getUserIdForMail("nobody-" + mail));
        assertNull(sdu.getUserEMailID(null));
        long bare = sdu.addNewUser(Rows.unique("Bare"), "test");
        // Missing numbers come back as empty strings, not null, so the joined result is a single
        // space.
        assertEquals(" ", sdu.getUserContactNumber(bare) + " " + sdu.getUserMobileNo(bare));

        // An inactive user is found only when asked for, and is listed as inactive.
        Rows.sql("UPDATE SDUser SET STATUS = 'INACTIVE' WHERE USERID = ?", userId);
        assertNull(sdu.getUserID(name));
        // Inactive users are found by name only when the extra true is passed.
        assertEquals(userId, sdu.getUserID(name, true));
        assertFalse(sdu.getAllUser().containsKey(userId));
    }

    @Test
    void techniciansAreListedBySiteAndEscalationList() throws Exception {
        String name = Rows.unique("Tech");
        long techId = Rows.user(name);
        long other = sdu.addNewUser(Rows.unique("NotTech"), "test");
        // The user is not yet a technician, so the list leaves him out until Rows.technician runs
        // below.
        assertFalse(sdu.getAllTechnician().containsKey(techId));
        Rows.technician(techId, false);
        long siteId = Rows.site(Rows.unique("Tech site"));
        Rows.sql("INSERT INTO UserSiteMapping (USERID, SITEID) VALUES (?, ?)", techId, siteId);

        assertEquals(name, sdu.getAllTechnician().get(techId));
        assertFalse(sdu.getAllTechnician().containsKey(other));
        assertTrue(sdu.isTechnicianCheck(techId));
        // Only this tech is mapped to the new site, so the list holds one id.
        assertEquals(List.of(techId), List.copyOf(sdu.getAllTechnician(siteId).keySet()));
        assertEquals(name, sdu.getAllTechnicianAsTree().get(techId));
        // Ids are given as one comma-separated string, and the non-technician is dropped.
        assertEquals(List.of(techId), List.copyOf(sdu.getTechnicians(techId + "," + other).keySet()));
        assertEquals(List.of(techId), List.copyOf(sdu.getAllTechnician(name.substring(5), List.of(siteId), null, 10L).keySet()));
        // Search text, site list and a limit of 10 are combined; site -1 matches nothing, so the
        // map is empty.
        assertTrue(sdu.getAllTechnician(name.substring(5), List.of(-1L), null, 10L).isEmpty());

        // Those told on escalation, and the technicians no longer active among given users.
        Rows.sql("INSERT INTO EscalateToN (ESCALATETOID, USERID) VALUES (?, ?)", techId, techId);
        // Users to notify come back as id strings.
        assertEquals(List.of(String.valueOf(techId)), sdu.getNotifyUsers(techId));
        Rows.sql("UPDATE PortalUsers SET STATUS = 'INACTIVE' WHERE USERID = ?", techId);
        // Inactive status in PortalUsers puts the tech in the result, while the user who was never
        // a technician is left out.
        assertEquals(new HashSet<>(List.of(techId)), sdu.getInactiveUsersFromGivenList(new HashSet<>(List.of(techId, other))));
    }
}
