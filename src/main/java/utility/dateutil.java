/*
 * Two static date helpers: one returns a clone of a calendar shifted by a millisecond offset, and
 * the other formats a date with a caller's pattern, giving an empty string for a null date.
 */
package utility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class dateutil {

    //a NEW calendar lngMS later; the argument is left alone
    public static GregorianCalendar adjustTime(GregorianCalendar gc, long lngMS) {
        GregorianCalendar gcResult = (GregorianCalendar) gc.clone();
        gcResult.setTimeInMillis(gc.getTimeInMillis() + lngMS);
        return gcResult;
    }

    public static String formatDate(Date dDate, String strPattern) {
        if (dDate == null) return "";
        return new SimpleDateFormat(strPattern).format(dDate);
    }
}
