package utility.backoffice;

import drivers.aspect.TAspectDriver;

import java.util.Date;

import utility.charutil;
import utility.dateutil;
import utility.objectutil;

/** Prices items from a store's invoice detail lines. */
public class TInvoiceDetail {
    private String StoreID;

    public TInvoiceDetail(String strStoreID) {
        StoreID = strStoreID;
    }

    // Cost of Qty1 Prefix1-Size1 at the latest invoice line of the item dated on or before
    // dDate; 0 when there is none. The invoices are read on each call.
    public double calcPrice(String strItemID, Date dDate, double dQty1, double dQty2,
            double dPrefix1, String strSize1, TAspectDriver ADriver) {
        String strAsOf = dateutil.formatDate(dDate, "yyyyMMdd");
        String strBest = "";
        int intBest = -1;
        TAspectDriver aDriver = new TAspectDriver("Aspect_BackOffice_Invoice_Detail", 0, true, false,
                "StoreID=" + StoreID);
        for (int i = 0; i < aDriver.getRecordCount(); i++) {
            if (!strItemID.equalsIgnoreCase(getString(aDriver, "Inventory_Item_ID", i)))
                continue;
            // Invoice_Date is MM-dd-yyyy; compare as yyyyMMdd, a later line wins a tie
            String s = getString(aDriver, "Invoice_Date", i).trim();
            if (s.length() < 10)
                continue;
            String strDay = s.substring(6, 10) + s.substring(0, 2) + s.substring(3, 5);
            if (strDay.compareTo(strAsOf) <= 0 && strDay.compareTo(strBest) >= 0) {
                strBest = strDay;
                intBest = i;
            }
        }

        double dReturn = 0;
        if (intBest >= 0) {
            double dLineQty = charutil.dval(getString(aDriver, "Quantity", intBest));
            double dLinePrice = charutil.dval(getString(aDriver, "Price", intBest));
            double dLinePrefix = charutil.dval(getString(aDriver, "Size_Prefix", intBest));
            String strLineSize = getString(aDriver, "Size_Unit", intBest);
            if (dLineQty != 0)
                dReturn = dLinePrice * invutil.convertSize(strItemID, StoreID, dQty1, dPrefix1, strSize1,
                        dLinePrefix, strLineSize).doubleValue() / dLineQty;
        }
        aDriver.dispose();
        // a driver handed in receives the usage row of the priced item
        if (ADriver != null) {
            int newRow = ADriver.initializeNewRecord();
            ADriver.putFieldAbsolute("Usage_Type", newRow, new Integer(1));
            ADriver.putFieldAbsolute("Inventory_Item_ID", newRow, strItemID);
            ADriver.putFieldAbsolute("Quantity", newRow, new Double(dQty1));
            ADriver.putFieldAbsolute("Size_Prefix", newRow, new Double(dPrefix1));
            ADriver.putFieldAbsolute("Size_Unit", newRow, strSize1);
        }
        return (dReturn);
    }

    private static String getString(TAspectDriver aDriver, String strFieldID, int intRecord) {
        return objectutil.convertToString(aDriver.getField(strFieldID, intRecord));
    }
}
