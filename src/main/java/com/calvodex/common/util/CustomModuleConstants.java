/*
 * Maps the stored text of an additional field's type to an enum constant, and derives each type's
 * API name prefix from the constant's name.
 */
package com.calvodex.common.util;

/**
 * Constants of the custom modules and additional fields.
 */
public class CustomModuleConstants {

    /** The kinds of additional field (ColumnAliases.FIELD_TYPE) and the API name prefix of each. */
    public enum CustomFieldType {
        SINGLE_LINE("Single Line"), MULTI_LINE("Multi Line"), PICK_LIST("Pick List"), MULTI_SELECT("Multi Select"), // No I18N
        CHECKBOX("Checkbox"), RADIO("Radio Button"), NUMERIC("Numeric Field"), DECIMAL("Decimal Field"), // No I18N
        DATE_TIME("Date/Time Field"), EMAIL("Email"), PHONE("Phone"), URL("Web URL"), CURRENCY("Currency"), // No I18N
        PERCENTAGE("Percentage"), ATTACHMENT("Attachment"), HTML("Html"); // No I18N

        private final String fieldType;

        CustomFieldType(String fieldType) {
            this.fieldType = fieldType;
        }

        /** The prefix of the API names of such fields, as udf_pick_list (the field's id follows). */
        public String getApiName() {
            // Built from the constant's name, not its display text: DATE_TIME gives udf_date_time
            // and RADIO gives udf_radio.
            return "udf_" + name().toLowerCase(); // No I18N
        }

        /** The kind named by the FIELD_TYPE text (ignoring case); a single line text field for any other text. */
        public static CustomFieldType getFieldType(String fieldType) {
            for (CustomFieldType type : values()) {
                if (type.fieldType.equalsIgnoreCase(fieldType)) {
                    return type;
                }
            }
            // A null or unknown text falls through to SINGLE_LINE, because equalsIgnoreCase
            // returns false for null; "date/time field" matches DATE_TIME.
            return SINGLE_LINE;
        }
    }
}
