/*
 * Tests ServiceDeskUtil's additional fields and its date, time and number formatting. start loads
 * the administrator's technician credentials once; logout clears them after all tests. The fields
 * test reads a description Vector for Workstation_Fields whose slots are passed on to
 * insertUDFProps, getUDFColumValues and setUDFColumValues. Its slots are 1 for labels, 3 for
 * column names, 4 for form property names and 7 for pick-list options. The timing tests create
 * users with their own zone and formats and compare against the fixed instant JAN_15.
 */
package com.adventnet.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.servicedesk.UDFForm;
import com.calvodex.servicedesk.Rows;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** User-defined (additional) fields; date, time and number formatting. */
class ServiceDeskUtilFieldsTest {

    /**
     * Every added field row and value row uses this table, and finally deletes by it.
     */
    static final String TABLE = "Workstation_Fields";
    /** 15 Jan 2024 00:00 UTC. */
    static final long JAN_15 = 1705276800000L;
    static ServiceDeskUtil sdu;

    @BeforeAll
    static void start() throws Exception {
        PersistenceInitializer.initialize();
        sdu = ServiceDeskUtil.getInstance();
        // The credentials are kept in AuthUtil for the whole class.
        sdu.loadTechCredentials(2L, "administrator");
    }

    @AfterAll
    static void logout() {
        AuthUtil.setUserCredential(null);
    }

    @Test
    void additionalFieldsAreDescribedStoredAndShown() throws Exception {
        // The workstation's fields: a pick list, a number and a date (ADMINLABEL holds the data type, FIELD_TYPE the kind of field).
        String colour = Rows.unique("Colour");
        long workstation = Rows.sql("INSERT INTO SystemInfo (WORKSTATIONNAME) VALUES (?)", Rows.unique("pc"));
        try {
            Rows.sql("INSERT INTO ColumnAliases (TABLENAME, COLUMNNAME, ALIASNAME, ADMINLABEL, FIELD_TYPE) VALUES (?, 'UDF_CHAR1', ?, 'Text', 'Pick List'),"
                    + " (?, 'UDF_LONG1', 'Slots', 'Numeric', 'Numeric'), (?, 'UDF_DATE1', 'Bought', 'Time', 'Date/Time')", TABLE, colour, TABLE, TABLE);
            // ON CONFLICT DO NOTHING lets the Red option survive a rerun in which it already
            // exists.
            Rows.sql("INSERT INTO UDF_PickListValues (TABLENAME, COLUMNNAME, VALUE, VALUE_INDEX) VALUES (?, 'UDF_CHAR1', 'Red', 1) ON CONFLICT DO NOTHING", TABLE);
            Vector fields = sdu.getUserDefinedFields(TABLE);
            // Fields come back ordered by column name, and every other slot follows that order.
            assertEquals(List.of("UDF_CHAR1", "UDF_DATE1", "UDF_LONG1"), fields.get(3));
            assertEquals(List.of(colour, "Bought", "Slots"), fields.get(1));
            // Slot 4 tells which form property holds each column, which is why the form below sets
            // udfName3, udfName1 and udfName9.
            assertEquals(List.of("udfName3", "udfName9", "udfName1"), fields.get(4));
            // A pick list's options begin with the "-" placeholder.
            assertEquals(List.of("-", "Red"), ((List) ((Map) fields.get(7)).get("UDF_CHAR1")).subList(0, 2));

            // A form's values become the record's row; a new pick-list value becomes an option.
            UDFForm form = new UDFForm();
            form.setUdfName3("Blue" + workstation);
            form.setUdfName1("42");
            form.setUdfName9("2024-01-15");
            // The pick-list value "Blue" plus the workstation id is new, so saving the record also
            // adds it as an option.
            DataObject record = sdu.insertUDFProps(form, DataAccessUtil.getInstance().constructDataObject(), workstation, fields, TABLE, true);
            DataAccessUtil.getInstance().add(record);
            // The number field is stored as a Long.
            assertEquals(42L, sdu.getUDFValues(TABLE, workstation).getFirstValue(TABLE, "UDF_LONG1"));
            // Matching ignores case and returns the option as it was stored.
            assertEquals("Blue" + workstation, sdu.validateAdditionalPickListValue(TABLE, "UDF_CHAR1", "BLUE" + workstation, colour));
            // Values are keyed by label, and the date is shown as "Jan 15, 2024".
            assertEquals(Map.of("Bought", "Jan 15, 2024", colour, "Blue" + workstation, "Slots", "42"), sdu.getUDFColumValues(TABLE, fields, workstation));
            UDFForm shown = new UDFForm();
            sdu.setUDFColumValues(TABLE, fields, workstation, shown);
            // Reading back into a form gives the date in the yyyy-MM-dd form it was entered in.
            assertEquals("Blue" + workstation + " 42 2024-01-15", shown.getUdfName3() + " " + shown.getUdfName1() + " " + shown.getUdfName9());
            // In slot 6, index 2 holds "42" because Slots is third in column-name order.
            assertEquals("42", ((Vector) sdu.getUDFWithValues(TABLE, String.valueOf(workstation)).get(6)).get(2));
            // The users' fields, as the additional field API lists them.
            Rows.sql("INSERT INTO ColumnAliases (TABLENAME, COLUMNNAME, ALIASNAME, API_NAME, FIELD_TYPE) VALUES ('User_Fields', 'UDF_CHAR1', ?, 'udf_sline_1', 'Single Line')", colour);
            Vector userFields = sdu.getUserCustomModuleFields();
            // Slot 0 holds API names and slot 1 labels at matching indexes.
            assertEquals("udf_sline_1", ((Vector) userFields.get(0)).get(((Vector) userFields.get(1)).indexOf(colour)));
            // Business rules leave the date fields out.
            assertEquals(List.of("UDF_CHAR1", "UDF_LONG1"), sdu.getUserDefinedFields4BR(TABLE).get(8));

            // A workstation with no values, a value no option has, a table without an id column, a number that is none.
            assertTrue(sdu.getUDFColumValues(TABLE, fields, -1L).isEmpty());
            // A value that is not an option throws; the "-" placeholder yields null.
            assertThrows(Exception.class, () -> sdu.validateAdditionalPickListValue(TABLE, "UDF_CHAR1", "Green", colour));
            assertNull(sdu.validateAdditionalPickListValue(TABLE, "UDF_CHAR1", "-", colour));
            // A table with no id column has no UDF column name.
            assertNull(sdu.getUDFColumnName("Unknown_Fields"));
            UDFForm wrong = new UDFForm();
            wrong.setUdfName1("many");
            // A number field with text that is no number fails with NumberFormatException.
            assertThrows(NumberFormatException.class, () -> sdu.insertUDFProps(wrong, DataAccessUtil.getInstance().constructDataObject(), workstation, fields, TABLE, true));
        } finally {
            // Deletes the added rows by table and label, including the user field row.
            Rows.sql("DELETE FROM ColumnAliases WHERE TABLENAME IN (?, 'User_Fields') AND ALIASNAME IN (?, 'Slots', 'Bought')", TABLE, colour);
            Rows.sql("DELETE FROM UDF_PickListValues WHERE TABLENAME = ? AND VALUE = ?", TABLE, "Blue" + workstation);
        }
    }

    @Test
    void timesAndDatesAreShownInTheUsersZoneAndFormat() throws Exception {
        // addNewUser returns the new user's id.
        long user = sdu.addNewUser(Rows.unique("Zone user"), "test");
        // 19800000 ms is 5.5 hours, so JAN_15 at midnight UTC reads 05:30 for this user.
        long zone = Rows.sql("INSERT INTO TimeZoneDefinition (TIMEZONECODE, GMTOFFSET, DISPLAYNAME) VALUES ('Asia/Kolkata', 19800000, ?)", Rows.unique("India") + "*");
        // The profile gives the user this zone and the dd/MM/yyyy formats used below.
        Rows.sql("INSERT INTO SDUserProfile (USERID, TIMEZONEID, TIME_FORMAT, DATE_FORMAT) VALUES (?, ?, 'dd/MM/yyyy HH:mm', 'dd/MM/yyyy')", user, zone);

        assertEquals("15/01/2024 05:30", ServiceDeskUtil.getTimeAsString(user, JAN_15, "-"));
        assertEquals("05:30", ServiceDeskUtil.getTimeOnlyAsString(user, JAN_15, "-"));
        assertEquals("05:30", ServiceDeskUtil.getTimeHrsMins(user, JAN_15, "-"));
        assertEquals("15/01/2024", ServiceDeskUtil.getDateAsString(user, JAN_15, "-", true));
        assertEquals("2024-01-15 05:30", ServiceDeskUtil.getClientTime(user, JAN_15, "-", "yyyy-MM-dd HH:mm"));
        // Parsing in the user's zone subtracts the offset again, giving JAN_15 back.
        assertEquals(JAN_15, ServiceDeskUtil.getDateStringAsLong(user, "15/01/2024 05:30", "dd/MM/yyyy HH:mm"));
        // The zone is named here, so no user profile is consulted.
        assertEquals(JAN_15, ServiceDeskUtil.getLongFromDate("2024-01-15", "UTC", "yyyy-MM-dd"));
        // Zone names read as "(GMT+5:30) " plus the display name; the display name's "*" follows
        // the code in brackets.
        assertTrue(((String) sdu.getAllTimeZones().get(zone)).startsWith("(GMT+5:30) India-"));
        assertTrue(((String) sdu.getAllTimeZones().get(zone)).endsWith("(Asia/Kolkata)*"));

        // No time, and text that is no date.
        assertEquals("-", ServiceDeskUtil.getTimeAsString(user, null, "-"));
        // A time of 0 counts as no time and yields the given "-".
        assertEquals("-", ServiceDeskUtil.getDateAsString(user, 0L, "-", true));
        // Blank or unparsable text parses to 0.
        assertEquals(0L, ServiceDeskUtil.getDateStringAsLong(user, " ", "dd/MM/yyyy"));
        assertEquals(0L, ServiceDeskUtil.getLongFromDate("someday", "UTC", "yyyy-MM-dd"));

        // A user who chose nothing gets the server's formats in the server's zone.
        long plain = sdu.addNewUser(Rows.unique("Plain user"), "test");
        // With no profile, SimpleDateFormat uses the JVM's default zone, which matches the server
        // zone the user falls back to.
        assertEquals(new SimpleDateFormat("MMM d, yyyy hh:mm a", Locale.US).format(new Date(JAN_15)), ServiceDeskUtil.getTimeAsString(plain, JAN_15, "-"));
        assertEquals(new SimpleDateFormat("MMM d, yyyy", Locale.US).format(new Date(JAN_15)), ServiceDeskUtil.getDateAsString(plain, JAN_15, "-"));
        // A null user gets the default time format.
        assertEquals(ServiceDeskUtil.getDefaultTimeFormat(), ServiceDeskUtil.getTimeFormatForUser(null));
    }

    @Test
    void numbersAreShownWithTwoDecimals() throws Exception {
        // 1234.5 is shown with two decimals as "1234.50".
        assertEquals("1234.50", ServiceDeskUtil.getDouble2DecStr(1234.5));
        // 2.346 rounds to 2.35.
        assertEquals(2.35, ServiceDeskUtil.getDouble2Dec(2.346));
        assertEquals("0.00 1234.50", sdu.getNumberInDecimalFormat(null) + " " + sdu.getNumberInDecimalFormat(1234.5));
        // truncate cuts "3.14159" to "3.14", pads "2.5" to "2.50" and leaves "7", which has no
        // decimal point, unchanged.
        assertEquals("3.14 2.50 7", ServiceDeskUtil.truncate("3.14159", 2) + " " + ServiceDeskUtil.truncate("2.5", 2) + " " + ServiceDeskUtil.truncate("7", 2));
        // trimTo keeps 3 characters and appends "..."; null gives an empty string, leaving only
        // the joining space.
        assertEquals("abc... ", ServiceDeskUtil.trimTo("abcdef", 3) + " " + ServiceDeskUtil.trimTo(null, 3));
    }
}
