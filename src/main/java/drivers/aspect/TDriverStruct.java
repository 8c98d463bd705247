/*
 * Keeps field definitions in a list; getField scans it by ID, ignoring case, and returns the first
 * match or null.
 */
package drivers.aspect;

import java.util.ArrayList;

/** The fields of a driver, in definition order. */
public class TDriverStruct {
    public ArrayList FieldColl=new ArrayList();

    public TDriverStructRecord getField(String strID) {
        for (int i=0; i<FieldColl.size(); i++) {
            TDriverStructRecord dsrec=(TDriverStructRecord) FieldColl.get(i);
            if (dsrec.ID.equalsIgnoreCase(strID)) return dsrec;
        }
        return null;
    }
}
