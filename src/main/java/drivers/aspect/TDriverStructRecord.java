package drivers.aspect;

import utility.objectutil;

/** One field of a driver definition. A field with a formula is computed, never stored. */
public class TDriverStructRecord {
    public String ID="";
    public int FieldType=objectutil.STRING;
    public String FormatPattern="";
    /**
     * A non-empty formula makes the field computed: save skips it and putField refuses it.
     */
    public String Formula="";
}
