package utility.backoffice;

/** The top item of a legitimate usage calculation: as requested, and in its gross yield size. */
public class TTopItemInfo {
    public double OriginalQty;
    public double OriginalPrefix;
    public String OriginalSizeID;
    public double Qty;
    public double Prefix;
    public String SizeID;

    public TTopItemInfo(String strItemID, double dQty, double dPrefix, String strSizeID,
            Double dConverted, double dGrossYieldPrefix, String strGrossYieldSizeID) {
        OriginalQty = dQty;
        OriginalPrefix = dPrefix;
        OriginalSizeID = strSizeID;
        Qty = (dConverted == null) ? 0 : dConverted.doubleValue();
        Prefix = dGrossYieldPrefix;
        SizeID = strGrossYieldSizeID;
    }
}
