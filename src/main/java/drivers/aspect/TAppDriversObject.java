package drivers.aspect;

/** Identifies the driver an open table belongs to. */
public class TAppDriversObject {
    /**
     * The ID exactly as the driver was opened with, not upper-cased.
     */
    public String DriverID;

    public TAppDriversObject(String strDriverID) {
        DriverID=strDriverID;
    }
}
