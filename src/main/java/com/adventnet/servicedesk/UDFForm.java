/*
 * Holds up to 44 request-side and 44 asset-side custom field values as strings in two parallel
 * arrays, plus a free-form map for dynamic table columns. Each numbered getter and setter reads or
 * writes one fixed array slot, so property udfNameN always lives at udfNames[N]. The two arrays
 * and the map share no data, and nothing is copied, checked or trimmed on the way in or out.
 */
package com.adventnet.servicedesk;

import com.calvodex.servicedesk.mvc.ActionForm;

import java.util.HashMap;

/**
 * The user-defined field values of a form: udfName1-44 for the request-side fields and
 * assetudfName1-44 for the asset-side fields, each bound to one UDF column; the map holds the
 * values of the dynamic tables, keyed by column name.
 */
public class UDFForm extends ActionForm {

    /**
     * Sized 45 so that indexes 1 to 44 match the numbers in the accessor names; index 0 is never
     * read or written here, and a 45th field would need a larger array, since index 45 throws
     * ArrayIndexOutOfBoundsException.
     */
    private String[] udfNames = new String[45];
    /**
     * Separate array with the same 1-to-44 layout; writing assetudfName5 leaves udfName5
     * untouched, so the same number on the two sides holds two independent values.
     */
    private String[] assetudfNames = new String[45];
    /**
     * Raw HashMap, so keys and values are not type-checked; it is created once per form and never
     * replaced, so it is never null.
     */
    private HashMap udfMap = new HashMap();

    /**
     * Returns the live map rather than a copy, so callers fill or read it in place and their puts
     * stay on this form; its entries are not visible through the numbered accessors.
     */
    public HashMap getUdfMap() { return udfMap; }

    /**
     * JavaBeans naming makes this pair the property udfName1; a value never set reads back as
     * null, since a new String array starts with null in every slot.
     */
    public String getUdfName1() { return udfNames[1]; }
    /**
     * Overwrites the slot with whatever is given, including null or an empty string; the earlier
     * value is not kept.
     */
    public void setUdfName1(String value) { udfNames[1] = value; }
    public String getUdfName2() { return udfNames[2]; }
    public void setUdfName2(String value) { udfNames[2] = value; }
    /**
     * No setter here fires an event or marks the form changed; a read right after a set returns
     * exactly the value just passed.
     */
    public String getUdfName3() { return udfNames[3]; }
    public void setUdfName3(String value) { udfNames[3] = value; }
    public String getUdfName4() { return udfNames[4]; }
    public void setUdfName4(String value) { udfNames[4] = value; }
    public String getUdfName5() { return udfNames[5]; }
    public void setUdfName5(String value) { udfNames[5] = value; }
    public String getUdfName6() { return udfNames[6]; }
    public void setUdfName6(String value) { udfNames[6] = value; }
    public String getUdfName7() { return udfNames[7]; }
    public void setUdfName7(String value) { udfNames[7] = value; }
    public String getUdfName8() { return udfNames[8]; }
    public void setUdfName8(String value) { udfNames[8] = value; }
    public String getUdfName9() { return udfNames[9]; }
    public void setUdfName9(String value) { udfNames[9] = value; }
    /**
     * From here the accessor number has two digits but the mapping is unchanged: udfName10 is slot
     * 10, so the nth pair always touches udfNames[n].
     */
    public String getUdfName10() { return udfNames[10]; }
    public void setUdfName10(String value) { udfNames[10] = value; }
    public String getUdfName11() { return udfNames[11]; }
    public void setUdfName11(String value) { udfNames[11] = value; }
    /**
     * As with every pair here, the getter has no fallback: an unset udfName12 gives null, so a
     * caller that compares or trims it must check for null first.
     */
    public String getUdfName12() { return udfNames[12]; }
    public void setUdfName12(String value) { udfNames[12] = value; }
    public String getUdfName13() { return udfNames[13]; }
    public void setUdfName13(String value) { udfNames[13] = value; }
    public String getUdfName14() { return udfNames[14]; }
    public void setUdfName14(String value) { udfNames[14] = value; }
    public String getUdfName15() { return udfNames[15]; }
    public void setUdfName15(String value) { udfNames[15] = value; }
    public String getUdfName16() { return udfNames[16]; }
    public void setUdfName16(String value) { udfNames[16] = value; }
    public String getUdfName17() { return udfNames[17]; }
    public void setUdfName17(String value) { udfNames[17] = value; }
    public String getUdfName18() { return udfNames[18]; }
    public void setUdfName18(String value) { udfNames[18] = value; }
    public String getUdfName19() { return udfNames[19]; }
    public void setUdfName19(String value) { udfNames[19] = value; }
    public String getUdfName20() { return udfNames[20]; }
    public void setUdfName20(String value) { udfNames[20] = value; }
    public String getUdfName21() { return udfNames[21]; }
    public void setUdfName21(String value) { udfNames[21] = value; }
    public String getUdfName22() { return udfNames[22]; }
    public void setUdfName22(String value) { udfNames[22] = value; }
    public String getUdfName23() { return udfNames[23]; }
    public void setUdfName23(String value) { udfNames[23] = value; }
    public String getUdfName24() { return udfNames[24]; }
    public void setUdfName24(String value) { udfNames[24] = value; }
    public String getUdfName25() { return udfNames[25]; }
    public void setUdfName25(String value) { udfNames[25] = value; }
    public String getUdfName26() { return udfNames[26]; }
    public void setUdfName26(String value) { udfNames[26] = value; }
    /**
     * Getters return the stored reference itself; strings are immutable, so a caller cannot change
     * the slot through the returned value.
     */
    public String getUdfName27() { return udfNames[27]; }
    public void setUdfName27(String value) { udfNames[27] = value; }
    public String getUdfName28() { return udfNames[28]; }
    public void setUdfName28(String value) { udfNames[28] = value; }
    public String getUdfName29() { return udfNames[29]; }
    public void setUdfName29(String value) { udfNames[29] = value; }
    public String getUdfName30() { return udfNames[30]; }
    public void setUdfName30(String value) { udfNames[30] = value; }
    public String getUdfName31() { return udfNames[31]; }
    public void setUdfName31(String value) { udfNames[31] = value; }
    public String getUdfName32() { return udfNames[32]; }
    public void setUdfName32(String value) { udfNames[32] = value; }
    public String getUdfName33() { return udfNames[33]; }
    public void setUdfName33(String value) { udfNames[33] = value; }
    public String getUdfName34() { return udfNames[34]; }
    public void setUdfName34(String value) { udfNames[34] = value; }
    public String getUdfName35() { return udfNames[35]; }
    public void setUdfName35(String value) { udfNames[35] = value; }
    public String getUdfName36() { return udfNames[36]; }
    public void setUdfName36(String value) { udfNames[36] = value; }
    public String getUdfName37() { return udfNames[37]; }
    public void setUdfName37(String value) { udfNames[37] = value; }
    public String getUdfName38() { return udfNames[38]; }
    public void setUdfName38(String value) { udfNames[38] = value; }
    /**
     * Slots are independent: setting udfName39 to null affects no other slot and no map entry.
     */
    public String getUdfName39() { return udfNames[39]; }
    public void setUdfName39(String value) { udfNames[39] = value; }
    public String getUdfName40() { return udfNames[40]; }
    public void setUdfName40(String value) { udfNames[40] = value; }
    public String getUdfName41() { return udfNames[41]; }
    public void setUdfName41(String value) { udfNames[41] = value; }
    public String getUdfName42() { return udfNames[42]; }
    public void setUdfName42(String value) { udfNames[42] = value; }
    public String getUdfName43() { return udfNames[43]; }
    public void setUdfName43(String value) { udfNames[43] = value; }
    /**
     * udfName44 is the last request-side slot and uses the highest array index, 44; the asset-side
     * accessors that follow start again at index 1 of their own array.
     */
    public String getUdfName44() { return udfNames[44]; }
    public void setUdfName44(String value) { udfNames[44] = value; }
    /**
     * First asset-side pair, assetudfName1 at assetudfNames[1]; it follows the same rules as the
     * request side: null until set, stored as given.
     */
    public String getAssetudfName1() { return assetudfNames[1]; }
    public void setAssetudfName1(String value) { assetudfNames[1] = value; }
    public String getAssetudfName2() { return assetudfNames[2]; }
    public void setAssetudfName2(String value) { assetudfNames[2] = value; }
    public String getAssetudfName3() { return assetudfNames[3]; }
    public void setAssetudfName3(String value) { assetudfNames[3] = value; }
    public String getAssetudfName4() { return assetudfNames[4]; }
    public void setAssetudfName4(String value) { assetudfNames[4] = value; }
    public String getAssetudfName5() { return assetudfNames[5]; }
    public void setAssetudfName5(String value) { assetudfNames[5] = value; }
    public String getAssetudfName6() { return assetudfNames[6]; }
    public void setAssetudfName6(String value) { assetudfNames[6] = value; }
    public String getAssetudfName7() { return assetudfNames[7]; }
    public void setAssetudfName7(String value) { assetudfNames[7] = value; }
    public String getAssetudfName8() { return assetudfNames[8]; }
    public void setAssetudfName8(String value) { assetudfNames[8] = value; }
    public String getAssetudfName9() { return assetudfNames[9]; }
    public void setAssetudfName9(String value) { assetudfNames[9] = value; }
    /**
     * assetudfName10 maps to assetudfNames[10]; as on the request side, the number in the name is
     * the array index itself, not an offset from it.
     */
    public String getAssetudfName10() { return assetudfNames[10]; }
    public void setAssetudfName10(String value) { assetudfNames[10] = value; }
    public String getAssetudfName11() { return assetudfNames[11]; }
    public void setAssetudfName11(String value) { assetudfNames[11] = value; }
    public String getAssetudfName12() { return assetudfNames[12]; }
    public void setAssetudfName12(String value) { assetudfNames[12] = value; }
    public String getAssetudfName13() { return assetudfNames[13]; }
    public void setAssetudfName13(String value) { assetudfNames[13] = value; }
    public String getAssetudfName14() { return assetudfNames[14]; }
    public void setAssetudfName14(String value) { assetudfNames[14] = value; }
    /**
     * The map and the asset array are unrelated: a map entry keyed by a column name does not fill
     * assetudfName15, and setting this slot adds no map entry.
     */
    public String getAssetudfName15() { return assetudfNames[15]; }
    public void setAssetudfName15(String value) { assetudfNames[15] = value; }
    public String getAssetudfName16() { return assetudfNames[16]; }
    public void setAssetudfName16(String value) { assetudfNames[16] = value; }
    public String getAssetudfName17() { return assetudfNames[17]; }
    public void setAssetudfName17(String value) { assetudfNames[17] = value; }
    public String getAssetudfName18() { return assetudfNames[18]; }
    public void setAssetudfName18(String value) { assetudfNames[18] = value; }
    public String getAssetudfName19() { return assetudfNames[19]; }
    public void setAssetudfName19(String value) { assetudfNames[19] = value; }
    public String getAssetudfName20() { return assetudfNames[20]; }
    public void setAssetudfName20(String value) { assetudfNames[20] = value; }
    public String getAssetudfName21() { return assetudfNames[21]; }
    public void setAssetudfName21(String value) { assetudfNames[21] = value; }
    /**
     * This class does no conversion: a numeric or date value is stored and returned as the exact
     * text given.
     */
    public String getAssetudfName22() { return assetudfNames[22]; }
    public void setAssetudfName22(String value) { assetudfNames[22] = value; }
    public String getAssetudfName23() { return assetudfNames[23]; }
    public void setAssetudfName23(String value) { assetudfNames[23] = value; }
    public String getAssetudfName24() { return assetudfNames[24]; }
    public void setAssetudfName24(String value) { assetudfNames[24] = value; }
    public String getAssetudfName25() { return assetudfNames[25]; }
    public void setAssetudfName25(String value) { assetudfNames[25] = value; }
    public String getAssetudfName26() { return assetudfNames[26]; }
    public void setAssetudfName26(String value) { assetudfNames[26] = value; }
    public String getAssetudfName27() { return assetudfNames[27]; }
    public void setAssetudfName27(String value) { assetudfNames[27] = value; }
    public String getAssetudfName28() { return assetudfNames[28]; }
    public void setAssetudfName28(String value) { assetudfNames[28] = value; }
    public String getAssetudfName29() { return assetudfNames[29]; }
    public void setAssetudfName29(String value) { assetudfNames[29] = value; }
    public String getAssetudfName30() { return assetudfNames[30]; }
    public void setAssetudfName30(String value) { assetudfNames[30] = value; }
    public String getAssetudfName31() { return assetudfNames[31]; }
    public void setAssetudfName31(String value) { assetudfNames[31] = value; }
    public String getAssetudfName32() { return assetudfNames[32]; }
    public void setAssetudfName32(String value) { assetudfNames[32] = value; }
    /**
     * Both arrays are allocated once per form instance, so two forms never share slots; within one
     * form the same array backs every asset getter and setter.
     */
    public String getAssetudfName33() { return assetudfNames[33]; }
    public void setAssetudfName33(String value) { assetudfNames[33] = value; }
    public String getAssetudfName34() { return assetudfNames[34]; }
    public void setAssetudfName34(String value) { assetudfNames[34] = value; }
    public String getAssetudfName35() { return assetudfNames[35]; }
    public void setAssetudfName35(String value) { assetudfNames[35] = value; }
    public String getAssetudfName36() { return assetudfNames[36]; }
    public void setAssetudfName36(String value) { assetudfNames[36] = value; }
    public String getAssetudfName37() { return assetudfNames[37]; }
    public void setAssetudfName37(String value) { assetudfNames[37] = value; }
    /**
     * Getters never allocate, so reading an unset slot such as assetudfName37 returns null rather
     * than an empty string.
     */
    public String getAssetudfName38() { return assetudfNames[38]; }
    public void setAssetudfName38(String value) { assetudfNames[38] = value; }
    public String getAssetudfName39() { return assetudfNames[39]; }
    public void setAssetudfName39(String value) { assetudfNames[39] = value; }
    public String getAssetudfName40() { return assetudfNames[40]; }
    public void setAssetudfName40(String value) { assetudfNames[40] = value; }
    public String getAssetudfName41() { return assetudfNames[41]; }
    public void setAssetudfName41(String value) { assetudfNames[41] = value; }
    public String getAssetudfName42() { return assetudfNames[42]; }
    public void setAssetudfName42(String value) { assetudfNames[42] = value; }
    public String getAssetudfName43() { return assetudfNames[43]; }
    public void setAssetudfName43(String value) { assetudfNames[43] = value; }
    /**
     * assetudfName44 is the last slot of the asset array; since both arrays hold 45 entries with
     * slot 0 unused, each side offers 44 usable fields, 88 in all.
     */
    public String getAssetudfName44() { return assetudfNames[44]; }
    public void setAssetudfName44(String value) { assetudfNames[44] = value; }
}
