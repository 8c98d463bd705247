/*
 * Converts field values between text and typed objects using the type codes 1 to 5. Text becomes
 * numbers and booleans through charutil, and becomes dates through a list of strict patterns.
 * Typed values go back to text with one fixed date pattern, or with a caller's DecimalFormat or
 * SimpleDateFormat pattern. convertFieldTypeToString parses a string for a non-string type first,
 * so text and typed input end up in the same form.
 */
package utility;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class objectutil {
    /**
     * Each code equals its name's position plus one in getFieldType's list, which is how that
     * method returns i + 1.
     */
    public static final int STRING = 1, INTEGER = 2, DOUBLE = 3, BOOLEAN = 4, DATE = 5;
    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
    //patterns accepted when a string is read as a date, the stored one first
    private static final String[] arDatePatterns = {DATE_PATTERN, "yyyy-MM-dd", "MM-dd-yyyy"};

    //"String", "Integer", "Double", "Boolean", "Date" in any case; anything else is STRING
    public static int getFieldType(String strTypeName) {
        String[] arNames = {"String", "Integer", "Double", "Boolean", "Date"};
        for (int i = 0; i < arNames.length; i++) {
            // The name is trimmed, and null is compared as "", which matches nothing and falls
            // back to STRING.
            if (arNames[i].equalsIgnoreCase(strTypeName == null ? "" : strTypeName.trim())) return i + 1;
        }
        return STRING;
    }

    //null and blank strings give ""
    public static String convertFieldTypeToString(int intType, Object o) {
        if (o == null) return "";
        if ((o instanceof String) && intType != STRING) {
            if (((String) o).trim().length() == 0) return "";
            o = convertStringToFieldType(intType, (String) o, 0);
        }
        switch (intType) {
            case INTEGER:
                if (o instanceof Number) return Integer.toString(((Number) o).intValue());
                break;
            case DOUBLE:
                if (o instanceof Number) return Double.toString(((Number) o).doubleValue());
                break;
            case BOOLEAN:
                // A number is true when it is not zero: 0.0 gives "false" and 2 gives "true".
                if (o instanceof Number) return Boolean.toString(((Number) o).doubleValue() != 0);
                return Boolean.toString(charutil.boolval(String.valueOf(o)));
        }
        // STRING, DATE, and a number type holding a non-number all end here, so a string date read
        // with "yyyy-MM-dd" comes back with a zero time of day.
        return convertToString(o);
    }

    //blank gives "", 0, 0.0, false or new Date(0); an unreadable date gives new Date(0)
    public static Object convertStringToFieldType(int intType, String strValue, int intRecord) {
        if (strValue == null) strValue = "";
        switch (intType) {
            case INTEGER:
                return Integer.valueOf(charutil.ival(strValue));
            case DOUBLE:
                return Double.valueOf(charutil.dval(strValue));
            case BOOLEAN:
                return Boolean.valueOf(charutil.boolval(strValue));
            case DATE:
                String s = strValue.trim();
                // A blank string skips the loop and gives new Date(0).
                for (int i = 0; i < arDatePatterns.length && s.length() > 0; i++) {
                    SimpleDateFormat sdf = new SimpleDateFormat(arDatePatterns[i]);
                    // Strict parsing rejects out-of-range fields such as month 13 instead of
                    // rolling them into the next year.
                    sdf.setLenient(false);
                    ParsePosition pos = new ParsePosition(0);
                    Date d = sdf.parse(s, pos);
                    // parse with a ParsePosition stops at the first unreadable character without
                    // failing, so the index check makes the pattern cover the whole text and
                    // rejects trailing text.
                    if (d != null && pos.getIndex() == s.length()) return d;
                }
                return new Date(0);
        }
        // STRING and unknown codes return the text itself, with null turned into "".
        return strValue;
    }

    public static String convertToString(Object o) {
        if (o == null) return "";
        if (o instanceof Date) return new SimpleDateFormat(DATE_PATTERN).format((Date) o);
        return String.valueOf(o);
    }

    public static String getDefaultPattern(int intType) {
        return intType == DATE ? DATE_PATTERN : "";
    }

    //numbers by DecimalFormat, dates by SimpleDateFormat; otherwise, or with an empty pattern, the plain text
    public static String applyPattern(Object o, String strPattern) {
        if (o == null) return "";
        try {
            if (strPattern != null && strPattern.length() > 0) {
                // Locale.ROOT symbols keep '.' as the decimal point whatever the default locale:
                // pattern "0.00" turns 1.5 into "1.50".
                if (o instanceof Number) return new DecimalFormat(strPattern, DecimalFormatSymbols.getInstance(Locale.ROOT)).format(o);
                if (o instanceof Date) return new SimpleDateFormat(strPattern).format((Date) o);
            }
        } catch (IllegalArgumentException e) {
            //bad pattern, plain text below
        }
        // An invalid pattern makes the format constructor throw IllegalArgumentException, which
        // ends up here too.
        return convertToString(o);
    }
}
