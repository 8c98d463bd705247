package utility.backoffice;

import drivers.aspect.TAspectDriver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

/** Counters and elapsed times (ms) of the inventory calculations, by metric ID. */
public class TInventoryMetrics {
    public static final String CCONVERTSIZE = "ConvertSize_Count";
    public static final String ELAPSECONVERTSIZE = "ConvertSize_Elapsed";
    public static final String CCONVERSIONUSEDCACHE = "ConvertSize_Used_Recorded_Multiplier";
    public static final String CMISSINGSTOREID = "ConvertSize_Missing_StoreID";
    public static final String CMISSINGPREFIX1 = "ConvertSize_Missing_Prefix1";
    public static final String CMISSINGSIZE1 = "ConvertSize_Missing_Size1";
    public static final String CMISSINGPREFIX2 = "ConvertSize_Missing_Prefix2";
    public static final String CMISSINGSIZE2 = "ConvertSize_Missing_Size2";
    public static final String CERRORCONVERSION1 = "ConvertSize_Error1";
    public static final String CERRORCONVERSION2 = "ConvertSize_Error2";
    public static final String CERRORCONVERSION3 = "ConvertSize_Error3";
    public static final String CERRORCONVERSION4 = "ConvertSize_Error4";
    public static final String CERRORCONVERSION5 = "ConvertSize_Error5";
    public static final String CERRORCONVERSION6 = "ConvertSize_Error6";
    public static final String CERRORCONVERSION7 = "ConvertSize_Error7";
    public static final String CERRORCONVERSION8 = "ConvertSize_Error8";
    public static final String CCONVERTPRICE = "ConvertPrice_Count";
    public static final String ELAPSECONVERTPRICE = "ConvertPrice_Elapsed";
    public static final String CCALCLEGITIMATEUSAGE = "CalcLegitimateUsage_Count";
    public static final String ELAPSECALCLEGITIMATEUSAGE = "CalcLegitimateUsage_Elapsed";
    public static final String CCALCPREPCOST = "CalcPrepCost_Count";
    public static final String ELAPSECALCPREPCOST = "CalcPrepCost_Elapsed";
    public static final String CCALCPRICE = "CalcPrice_Count";
    public static final String ELAPSECALCPRICE = "CalcPrice_Elapsed";
    public static final String CGETDEFAULTPURCHASEPRICE = "GetDefaultPurchasePrice_Count";
    public static final String ELAPSEGETDEFAULTPURCHASEPRICE = "GetDefaultPurchasePrice_Elapsed";
    public static final String CGETDEFAULTPURCHASESIZE = "GetDefaultPurchaseSize_Count";
    public static final String ELAPSEGETDEFAULTPURCHASESIZE = "GetDefaultPurchaseSize_Elapsed";

    private Hashtable hashMetrics = new Hashtable();

    // Adds delta to the metric
    public synchronized boolean setMetric(String strKey, double dDelta) {
        Double dValue = (Double) hashMetrics.get(strKey);
        hashMetrics.put(strKey, Double.valueOf((dValue == null ? 0 : dValue.doubleValue()) + dDelta));
        return (true);
    }

    // An in-memory driver holding one record a metric, sorted by Metric_ID
    public synchronized TAspectDriver getMetricsDriver() {
        TAspectDriver aDriver = new TAspectDriver("Aspect_BackOffice_Inventory_Metrics", 1, true, false, "");
        ArrayList arKeys = new ArrayList(hashMetrics.keySet());
        Collections.sort(arKeys);
        for (int i = 0; i < arKeys.size(); i++) {
            int intRow = aDriver.initializeNewRecord();
            aDriver.putFieldAbsolute("Metric_ID", intRow, arKeys.get(i));
            aDriver.putFieldAbsolute("Value", intRow, hashMetrics.get(arKeys.get(i)));
        }
        return (aDriver);
    }

    public synchronized void clearMetrics() {
        hashMetrics.clear();
    }
}
