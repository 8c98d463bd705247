/*
 * Keeps key and value string pairs in a list, in the order they were added. Items are read by
 * position or found by a linear, case-insensitive key scan that returns the first match.
 */
package collections;

import java.util.ArrayList;

/** An ordered list of key and value pairs; keys may repeat. */
public class TComboBoxColl {
    private ArrayList arItems=new ArrayList();

    public static class TComboBoxCollObj {
        public String KeyValue;
        public String Value;

        public TComboBoxCollObj(String strKey, String strValue) {
            KeyValue=strKey;
            Value=strValue;
        }
    }

    public void add(String strKey, String strValue) {
        arItems.add(new TComboBoxCollObj(strKey, strValue));
    }

    public int size() {
        return arItems.size();
    }

    /**
     * Returns the stored TComboBoxCollObj itself, so changes to its public fields show in the
     * list.
     */
    public Object get(int i) {
        return arItems.get(i);
    }

    public String getKeyOfIndex(int i) {
        return ((TComboBoxCollObj) arItems.get(i)).KeyValue;
    }

    public String getValueOfIndex(int i) {
        return ((TComboBoxCollObj) arItems.get(i)).Value;
    }

    /** The value of the first item whose key matches in any case, or null. */
    public String getValueOfKey(String strKey) {
        // A null strKey never matches, but a stored null key throws here.
        for (int i=0; i<arItems.size(); i++) {
            if (getKeyOfIndex(i).equalsIgnoreCase(strKey)) return getValueOfIndex(i);
        }
        return null;
    }

    public String toString() {
        // For example, items (A,1) and (B,2) give "A=1, B=2", and an empty list gives an empty
        // string.
        StringBuilder strResult=new StringBuilder();
        for (int i=0; i<arItems.size(); i++) {
            if (i>0) strResult.append(", ");
            strResult.append(getKeyOfIndex(i) + "=" + getValueOfIndex(i));
        }
        return strResult.toString();
    }
}
