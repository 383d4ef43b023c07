package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.UDFForm;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.common.DateTime;
import com.calvodex.servicedesk.mvc.ActionForm;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * UDF helpers that move user-defined field values between a UDFForm and the rows of a UDF table.
 * Each UDF column is tied to its form field by a fixed name table, and that table is repeated in
 * every method below.
 */
public class ServiceDeskUtil {

    private static Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());

    /**
     * Same as the bulk-edit overload with bulkEdit set to false.
     */
    public DataObject insertUDFProps(ActionForm form, DataObject parDO, Object parID,
                                     Vector udfVector, String tableName, boolean insert)
                                                                                        throws Exception {
        return insertUDFProps(form, parDO, parID, udfVector, tableName, insert, false);
    }

    public DataObject insertUDFProps(ActionForm form, DataObject parDO, Object parID,
                                     Vector udfVector, String tableName, boolean insert,
                                     boolean bulkEdit) throws Exception {
        String columnName = getUDFColumnName(tableName);
        return insertUDFProps2Call(form, parDO, parID, udfVector, tableName, columnName, insert,
            bulkEdit);
    }

    /**
     * Same as the bulk-edit overload with bulkEdit set to false.
     */
    public DataObject insertAssetUDFProps(ActionForm form, DataObject parDO, Object parID,
                                          Vector udfVector, String tableName, boolean insert)
                                                                                             throws Exception {
        return insertAssetUDFProps(form, parDO, parID, udfVector, tableName, insert, false);
    }

    public DataObject insertAssetUDFProps(ActionForm form, DataObject parDO, Object parID,
                                          Vector udfVector, String tableName, boolean insert,
                                          boolean bulkEdit) throws Exception {
        String columnName = getUDFColumnName(tableName);
        return insertAssetUDFProps2Call(form, parDO, parID, udfVector, tableName, columnName,
            insert, bulkEdit);
    }

    /**
     * Copies the asset UDF values from the form into one row of tableName, keyed by columnName =
     * parID, and adds it to parDO or updates it there. The same parDO is returned.
     */
    public DataObject insertAssetUDFProps2Call(ActionForm form, DataObject parDO, Object parID,
                                               Vector udfVector, String tableName,
                                               String columnName, boolean insert, boolean bulkEdit)
                                                                                                   throws Exception {
        logger.log(Level.FINE, " parDO " + parDO);

        UDFForm f = (UDFForm) form;

        // Parallel vectors that share one index per field: 0 is the type, 1 the alias, 3 the
        // column name, 5 the column type and 6 the default value. Every vector used here must be
        // at least as long as columnVec.
        Vector typeVec = (Vector) udfVector.get(0); // Type
        Vector columnVec = (Vector) udfVector.get(3); // ColumnName
        Vector columnType = (Vector) udfVector.get(5); // ColumnType
        Vector columnAlias = (Vector) udfVector.get(1);
        Vector defaultValueVec = (Vector) udfVector.get(6); // Default value.

        logger.log(Level.FINE, " columnVec " + columnVec);
        logger.log(Level.FINE, " typeVec " + typeVec);

        Row row = null;

        if (insert) {
            row = new Row(tableName);
            row.set(columnName, parID);
        }
        else {
            // An update needs the existing row in parDO so that the UDF values are written onto
            // it.
            if (parDO.containsTable(tableName)) {
                row = parDO.getRow(tableName);
            }
            else {
                row = new Row(tableName);
                row.set(columnName, parID);
                // Turn the call into an insert because there is no row to update; without this,
                // updateRow at the end would get a row that parDO never held.
                insert = true;
            }
        }

        // i runs from 1 to size, so every lookup uses i - 1.
        for (int i = 1; i <= columnVec.size(); i++) {
            String value = null;

            String cName = (String) columnVec.get(i - 1);
            if (cName.equals("UDF_LONG1")) {
                value = f.getAssetudfName1();
            }
            else if (cName.equals("UDF_LONG2")) {
                value = f.getAssetudfName2();
            }
            else if (cName.equals("UDF_CHAR1")) {
                value = f.getAssetudfName3();
            }
            else if (cName.equals("UDF_CHAR2")) {
                value = f.getAssetudfName4();
            }
            else if (cName.equals("UDF_CHAR3")) {
                value = f.getAssetudfName5();
            }
            else if (cName.equals("UDF_CHAR4")) {
                value = f.getAssetudfName6();
            }
            else if (cName.equals("UDF_CHAR5")) {
                value = f.getAssetudfName7();
            }
            else if (cName.equals("UDF_CHAR6")) {
                value = f.getAssetudfName8();
            }
            else if (cName.equals("UDF_DATE1")) {
                value = f.getAssetudfName9();
            }
            else if (cName.equals("UDF_DATE2")) {
                value = f.getAssetudfName10();
            }

            // The column names in these four chains never overlap, so at most one getter runs for
            // each column. A column found in none of them leaves value null, and the default below
            // then applies.
            if (cName.equals("UDF_LONG3")) {
                value = f.getAssetudfName11();
            }
            else if (cName.equals("UDF_LONG4")) {
                value = f.getAssetudfName12();
            }
            else if (cName.equals("UDF_CHAR7")) {
                value = f.getAssetudfName13();
            }
            else if (cName.equals("UDF_CHAR8")) {
                value = f.getAssetudfName14();
            }
            else if (cName.equals("UDF_CHAR9")) {
                value = f.getAssetudfName15();
            }
            else if (cName.equals("UDF_CHAR10")) {
                value = f.getAssetudfName16();
            }
            else if (cName.equals("UDF_CHAR11")) {
                value = f.getAssetudfName17();
            }
            else if (cName.equals("UDF_CHAR12")) {
                value = f.getAssetudfName18();
            }
            else if (cName.equals("UDF_DATE3")) {
                value = f.getAssetudfName19();
            }
            else if (cName.equals("UDF_DATE4")) {
                value = f.getAssetudfName20();
            }

            if (cName.equals("UDF_CHAR13")) {
                value = f.getAssetudfName21();
            }
            else if (cName.equals("UDF_CHAR14")) {
                value = f.getAssetudfName22();
            }
            else if (cName.equals("UDF_CHAR15")) {
                value = f.getAssetudfName23();
            }
            else if (cName.equals("UDF_CHAR16")) {
                value = f.getAssetudfName24();
            }
            else if (cName.equals("UDF_CHAR17")) {
                value = f.getAssetudfName25();
            }
            else if (cName.equals("UDF_CHAR18")) {
                value = f.getAssetudfName26();
            }
            else if (cName.equals("UDF_CHAR19")) {
                value = f.getAssetudfName27();
            }
            else if (cName.equals("UDF_CHAR20")) {
                value = f.getAssetudfName28();
            }
            else if (cName.equals("UDF_CHAR21")) {
                value = f.getAssetudfName29();
            }
            else if (cName.equals("UDF_CHAR22")) {
                value = f.getAssetudfName30();
            }
            else if (cName.equals("UDF_CHAR23")) {
                value = f.getAssetudfName31();
            }
            else if (cName.equals("UDF_CHAR24")) {
                value = f.getAssetudfName32();
            }
            else if (cName.equals("UDF_DATE5")) {
                value = f.getAssetudfName33();
            }
            else if (cName.equals("UDF_DATE6")) {
                value = f.getAssetudfName34();
            }
            else if (cName.equals("UDF_DATE7")) {
                value = f.getAssetudfName35();
            }
            else if (cName.equals("UDF_DATE8")) {
                value = f.getAssetudfName36();
            }

            if (cName.equals("UDF_LONG5")) {
                value = f.getAssetudfName37();
            }
            else if (cName.equals("UDF_LONG6")) {
                value = f.getAssetudfName38();
            }
            else if (cName.equals("UDF_LONG7")) {
                value = f.getAssetudfName39();
            }
            else if (cName.equals("UDF_LONG8")) {
                value = f.getAssetudfName40();
            }
            else if (cName.equals("UDF_LONG9")) {
                value = f.getAssetudfName41();
            }
            else if (cName.equals("UDF_LONG10")) {
                value = f.getAssetudfName42();
            }
            else if (cName.equals("UDF_DATE9")) {
                value = f.getAssetudfName43();
            }
            else if (cName.equals("UDF_DATE10")) {
                value = f.getAssetudfName44();
            }

            // Applying the default values.
            if (value == null) {
                value = (String) defaultValueVec.get(i - 1);
            }

            if (value != null) {
                logger.log(Level.FINE, " i " + i + " value ---> " + value + " bulkEdit : "
                    + bulkEdit);
                String type = (String) typeVec.get(i - 1);
                Object obj = null;
                // In bulk edit, a blank, "-" or "-1" value (after trimming) is skipped, so that
                // column keeps what it had. Outside bulk edit every non-null value is written,
                // including blanks.
                if ((!bulkEdit || !("".equals(value.trim()) || "-".equals(value.trim()) || "-1"
                    .equals(value.trim())))) {
                    // The type is matched by substring and in this order, so a type holding both
                    // "Text" and "Numeric" is handled as Text.
                    if (type.indexOf("Text") != -1) {
                        obj = value;
                        // Only Pick List columns are checked through
                        // validateAdditionalPickListValue, and its result is what gets stored in
                        // place of the raw text.
                        if ("Pick List".equalsIgnoreCase((String) columnType.get(i - 1))) {
                            obj = validateAdditionalPickListValue(tableName, cName, value,
                                (String) columnAlias.get(i - 1));
                        }
                        logger.log(Level.FINE, " Text " + value);
                    }
                    else if (type.indexOf("Numeric") != -1 && !value.equals("")) {
                        // A value that is not a whole number, such as "12.5" or "abc", throws
                        // NumberFormatException out of this method, and parDO is left without this
                        // row.
                        obj = new Long(value);
                        logger.log(Level.FINE, " Numeric " + new Long(value));
                    }
                    else if (type.indexOf("Time") != -1 && !value.equals("")) {
                        // Outside the asset build, a plain number is taken as epoch milliseconds
                        // as it is, and anything else is parsed as yyyy-MM-dd. In the asset build
                        // only the date form is accepted.
                        if (!isAssetBuild()) {
                            try {
                                obj = new Long(value);
                            }
                            catch (NumberFormatException nfe) {
                                obj = new Long(DateTime.dateInLong(value, "yyyy-MM-dd"));
                            }
                        }
                        else {

                            obj = new Long(DateTime.dateInLong(value, "yyyy-MM-dd"));
                        }
                        logger.log(Level.FINE, " Time " + new Long(DateTime.dateInLong(value)));
                    }
                    logger.log(Level.FINE, " obj " + obj);
                    // obj can still be null here, for example a Numeric or Time field sent as "",
                    // or a type that matches none of the branches. The column is then set to null,
                    // not left unchanged.
                    row.set((String) columnVec.get(i - 1), obj);
                }
            }
        }

        // insert may have been switched on above, so a new row is added even when the caller asked
        // for an update.
        if (insert) {
            parDO.addRow(row);
        }
        else {
            parDO.updateRow(row);
        }
        logger.log(Level.FINE, " parDO " + parDO);

        return parDO;
    }

    public void setAssetUDFColumValues(String tableName, Vector udfVector, Long id, UDFForm f)
                                                                                              throws Exception {
        logger.log(Level.FINE, "UDF Vector values .... : {0}", udfVector);
        String columnName = getUDFColumnName(tableName);
        setAssetUDFColumValues2Call(tableName, columnName, udfVector, id, f);
    }

    /**
     * Loads the UDF row whose columnName equals id and fills the asset UDF fields of f from it. If
     * no row exists, f is left as it is.
     */
    public void setAssetUDFColumValues2Call(String tableName, String columnName,
                                            Vector udfVector, Long id, UDFForm f)
                                                                                 throws Exception {
        logger.log(Level.FINE, "Inside setAssetUDFColumValues2Call");
        Vector valueVec = new Vector();

        Vector typeVec = (Vector) udfVector.get(0); // Type
        Vector aliasVec = (Vector) udfVector.get(1); // Alias
        Vector columnVec = (Vector) udfVector.get(3); // ColumnName

        DataObject udfDO = DataAccessUtil.getInstance().get(tableName,
            new Criteria(Column.getColumn(tableName, columnName), id, 0));
        if (udfDO.containsTable(tableName)) {
            // Only the first matching row is read.
            Row row = udfDO.getFirstRow(tableName);
            // valueVec keeps the order of columnVec, so index i in one lines up with index i in
            // the other and in typeVec.
            for (int i = 0; i < columnVec.size(); i++) {
                // valueVec contains the values of columnVec in one row.
                valueVec.add(row.get((String) columnVec.get(i)));
            }

            new TreeMap(new CompareImpl());

            for (int i = 1; i <= valueVec.size(); i++) {
                String type = (String) typeVec.get(i - 1);
                String value = null;
                if (type.indexOf("Text") != -1) {
                    String temp = (String) valueVec.get(i - 1);
                    logger.log(Level.FINE, " temp " + temp);
                    if (temp != null) {
                        // An empty string or the literal text "null" is shown as no value.
                        if (!temp.equals("") && !temp.equals("null")) {
                            value = temp;
                        }
                    }
                    logger.log(Level.FINE, " value " + value);

                }
                else if (type.indexOf("Numeric") != -1) {
                    Long temp = (Long) valueVec.get(i - 1);
                    logger.log(Level.FINE, " temp " + temp);

                    if (temp != null) {
                        if (!temp.equals("") && !temp.equals("null")) {
                            value = temp.toString();
                        }
                    }
                    logger.log(Level.FINE, " value " + value);
                }
                else if (type.indexOf("Time") != -1) {
                    Long temp = (Long) valueVec.get(i - 1);
                    logger.log(Level.FINE, " temp " + temp);

                    if (temp != null) {
                        if (!temp.equals("") && !temp.equals("null")) {
                            // Only positive timestamps are formatted as yyyy-MM-dd. A stored 0 or
                            // a negative value is shown as empty.
                            if (temp > 0) {
                               value = DateTime.longdateToString(temp, "yyyy-MM-dd");
                            }
                        }
                    }
                    logger.log(Level.FINE, " value " + value);
                }
                String cName = (String) columnVec.get(i - 1);

                // Every column that maps to a field sets it, even when value is null, so a field
                // with no stored value is cleared rather than left holding an old value.
                if (cName.equals("UDF_LONG1")) {
                    f.setAssetudfName1(value);
                }
                else if (cName.equals("UDF_LONG2")) {
                    f.setAssetudfName2(value);
                }
                else if (cName.equals("UDF_CHAR1")) {
                    f.setAssetudfName3(value);
                }
                else if (cName.equals("UDF_CHAR2")) {
                    f.setAssetudfName4(value);
                }
                else if (cName.equals("UDF_CHAR3")) {
                    f.setAssetudfName5(value);
                }
                else if (cName.equals("UDF_CHAR4")) {
                    f.setAssetudfName6(value);
                }
                else if (cName.equals("UDF_CHAR5")) {
                    f.setAssetudfName7(value);
                }
                else if (cName.equals("UDF_CHAR6")) {
                    f.setAssetudfName8(value);
                }
                else if (cName.equals("UDF_DATE1")) {
                    f.setAssetudfName9(value);
                }
                else if (cName.equals("UDF_DATE2")) {
                    f.setAssetudfName10(value);
                }

                if (cName.equals("UDF_LONG3")) {
                    f.setAssetudfName11(value);
                }
                else if (cName.equals("UDF_LONG4")) {
                    f.setAssetudfName12(value);
                }
                else if (cName.equals("UDF_CHAR7")) {
                    f.setAssetudfName13(value);
                }
                else if (cName.equals("UDF_CHAR8")) {
                    f.setAssetudfName14(value);
                }
                else if (cName.equals("UDF_CHAR9")) {
                    f.setAssetudfName15(value);
                }
                else if (cName.equals("UDF_CHAR10")) {
                    f.setAssetudfName16(value);
                }
                else if (cName.equals("UDF_CHAR11")) {
                    f.setAssetudfName17(value);
                }
                else if (cName.equals("UDF_CHAR12")) {
                    f.setAssetudfName18(value);
                }
                else if (cName.equals("UDF_DATE3")) {
                    f.setAssetudfName19(value);
                }
                else if (cName.equals("UDF_DATE4")) {
                    f.setAssetudfName20(value);
                }

                if (cName.equals("UDF_CHAR13")) {
                    f.setAssetudfName21(value);
                }
                else if (cName.equals("UDF_CHAR14")) {
                    f.setAssetudfName22(value);
                }
                else if (cName.equals("UDF_CHAR15")) {
                    f.setAssetudfName23(value);
                }
                else if (cName.equals("UDF_CHAR16")) {
                    f.setAssetudfName24(value);
                }
                else if (cName.equals("UDF_CHAR17")) {
                    f.setAssetudfName25(value);
                }
                else if (cName.equals("UDF_CHAR18")) {
                    f.setAssetudfName26(value);
                }
                else if (cName.equals("UDF_CHAR19")) {
                    f.setAssetudfName27(value);
                }
                else if (cName.equals("UDF_CHAR20")) {
                    f.setAssetudfName28(value);
                }
                else if (cName.equals("UDF_CHAR21")) {
                    f.setAssetudfName29(value);
                }
                else if (cName.equals("UDF_CHAR22")) {
                    f.setAssetudfName30(value);
                }
                else if (cName.equals("UDF_CHAR23")) {
                    f.setAssetudfName31(value);
                }
                else if (cName.equals("UDF_CHAR24")) {
                    f.setAssetudfName32(value);
                }
                else if (cName.equals("UDF_DATE5")) {
                    f.setAssetudfName33(value);
                }
                else if (cName.equals("UDF_DATE6")) {
                    f.setAssetudfName34(value);
                }
                else if (cName.equals("UDF_DATE7")) {
                    f.setAssetudfName35(value);
                }
                else if (cName.equals("UDF_DATE8")) {
                    f.setAssetudfName36(value);
                }

                if (cName.equals("UDF_LONG5")) {
                    f.setAssetudfName37(value);
                }
                else if (cName.equals("UDF_LONG6")) {
                    f.setAssetudfName38(value);
                }
                else if (cName.equals("UDF_LONG7")) {
                    f.setAssetudfName39(value);
                }
                else if (cName.equals("UDF_LONG8")) {
                    f.setAssetudfName40(value);
                }
                else if (cName.equals("UDF_LONG9")) {
                    f.setAssetudfName41(value);
                }
                else if (cName.equals("UDF_LONG10")) {
                    f.setAssetudfName42(value);
                }
                else if (cName.equals("UDF_DATE9")) {
                    f.setAssetudfName43(value);
                }
                else if (cName.equals("UDF_DATE10")) {
                    f.setAssetudfName44(value);
                }
            }
        }
        logger.log(Level.FINE, " setUDFColumValues " + valueVec);
    }

    /**
     * Maps each column name to its form property name using the same numbering as the asset
     * getters and setters. For example, UDF_CHAR1 gives UdfName3 and UDF_DATE10 gives UdfName44.
     */
    public Vector getUDFFormName(Vector columnVec) {
        //This method returns the udf form name for the given udf column name.
        Vector vec = new Vector();
        // A column name not listed below adds nothing. The result can then be shorter than
        // columnVec, and its indexes stop lining up with the input.
        for (int i = 0; i < columnVec.size(); i++) {
            String columnName = (String) columnVec.get(i);
            if (columnName.equals("UDF_LONG1")) {
                vec.add("UdfName1");
            }
            else if (columnName.equals("UDF_LONG2")) {
                vec.add("UdfName2");
            }
            else if (columnName.equals("UDF_CHAR1")) {
                vec.add("UdfName3");
            }
            else if (columnName.equals("UDF_CHAR2")) {
                vec.add("UdfName4");
            }
            else if (columnName.equals("UDF_CHAR3")) {
                vec.add("UdfName5");
            }
            else if (columnName.equals("UDF_CHAR4")) {
                vec.add("UdfName6");
            }
            else if (columnName.equals("UDF_CHAR5")) {
                vec.add("UdfName7");
            }
            else if (columnName.equals("UDF_CHAR6")) {
                vec.add("UdfName8");
            }
            else if (columnName.equals("UDF_DATE1")) {
                vec.add("UdfName9");
            }
            else if (columnName.equals("UDF_DATE2")) {
                vec.add("UdfName10");
            }

            else if (columnName.equals("UDF_LONG3")) {
                vec.add("UdfName11");
            }
            else if (columnName.equals("UDF_LONG4")) {
                vec.add("UdfName12");
            }
            else if (columnName.equals("UDF_CHAR7")) {
                vec.add("UdfName13");
            }
            else if (columnName.equals("UDF_CHAR8")) {
                vec.add("UdfName14");
            }
            else if (columnName.equals("UDF_CHAR9")) {
                vec.add("UdfName15");
            }
            else if (columnName.equals("UDF_CHAR10")) {
                vec.add("UdfName16");
            }
            else if (columnName.equals("UDF_CHAR11")) {
                vec.add("UdfName17");
            }
            else if (columnName.equals("UDF_CHAR12")) {
                vec.add("UdfName18");
            }
            else if (columnName.equals("UDF_DATE3")) {
                vec.add("UdfName19");
            }
            else if (columnName.equals("UDF_DATE4")) {
                vec.add("UdfName20");
            }
            else if (columnName.equals("UDF_CHAR13")) {
                vec.add("UdfName21");
            }
            else if (columnName.equals("UDF_CHAR14")) {
                vec.add("UdfName22");
            }
            else if (columnName.equals("UDF_CHAR15")) {
                vec.add("UdfName23");
            }
            else if (columnName.equals("UDF_CHAR16")) {
                vec.add("UdfName24");
            }
            else if (columnName.equals("UDF_CHAR17")) {
                vec.add("UdfName25");
            }
            else if (columnName.equals("UDF_CHAR18")) {
                vec.add("UdfName26");
            }
            else if (columnName.equals("UDF_CHAR19")) {
                vec.add("UdfName27");
            }
            else if (columnName.equals("UDF_CHAR20")) {
                vec.add("UdfName28");
            }
            else if (columnName.equals("UDF_CHAR21")) {
                vec.add("UdfName29");
            }
            else if (columnName.equals("UDF_CHAR22")) {
                vec.add("UdfName30");
            }
            else if (columnName.equals("UDF_CHAR23")) {
                vec.add("UdfName31");
            }
            else if (columnName.equals("UDF_CHAR24")) {
                vec.add("UdfName32");
            }
            else if (columnName.equals("UDF_DATE5")) {
                vec.add("UdfName33");
            }
            else if (columnName.equals("UDF_DATE6")) {
                vec.add("UdfName34");
            }
            else if (columnName.equals("UDF_DATE7")) {
                vec.add("UdfName35");
            }
            else if (columnName.equals("UDF_DATE8")) {
                vec.add("UdfName36");
            }
            else if (columnName.equals("UDF_LONG5")) {
                vec.add("UdfName37");
            }
            else if (columnName.equals("UDF_LONG6")) {
                vec.add("UdfName38");
            }
            else if (columnName.equals("UDF_LONG7")) {
                vec.add("UdfName39");
            }
            else if (columnName.equals("UDF_LONG8")) {
                vec.add("UdfName40");
            }
            else if (columnName.equals("UDF_LONG9")) {
                vec.add("UdfName41");
            }
            else if (columnName.equals("UDF_LONG10")) {
                vec.add("UdfName42");
            }
            else if (columnName.equals("UDF_DATE9")) {
                vec.add("UdfName43");
            }
            else if (columnName.equals("UDF_DATE10")) {
                vec.add("UdfName44");
            }
            else if (columnName.equals("UDF_DOUBLE1")) {
                vec.add("UdfName45");
            }
            else if (columnName.equals("UDF_DOUBLE2")) {
                vec.add("UdfName46");
            }
            else if (columnName.equals("UDF_DOUBLE3")) {
                vec.add("UdfName47");
            }
            else if (columnName.equals("UDF_DOUBLE4")) {
                vec.add("UdfName48");
            }
            else if (columnName.equals("UDF_DOUBLE5")) {
                vec.add("UdfName49");
            }
            else if (columnName.equals("UDF_DOUBLE6")) {
                vec.add("UdfName50");
            }
            else if (columnName.equals("UDF_DOUBLE7")) {
                vec.add("UdfName51");
            }
            else if (columnName.equals("UDF_DOUBLE8")) {
                vec.add("UdfName52");
            }
        }
        logger.log(Level.FINE, " getUDFFormName " + vec);

        return vec;
    }
}
