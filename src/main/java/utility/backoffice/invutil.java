/*
 * Converts inventory quantities and prices between sizes, explodes menu items into ingredient
 * usage rows, costs prep items and prices items, reads default purchase data, and carries
 * perpetual inventory forward from one day to the next. Per-store lookup collections and computed
 * results are held in static Hashtables keyed by the upper-cased store ID. They are refreshed
 * after a 60-second interval, or after sizesModified, conversionsModified or
 * itemConversionsModified sets a flag. Most paths end in convertSize: convertPrice calls it for
 * one unit, calcLegitimateUsage calls it for yields and ingredients, and calcPrepCost runs
 * calcLegitimateUsage into a driver and totals the cost. Each public operation records a call
 * count and an elapsed time in one shared TInventoryMetrics instance.
 */
package utility.backoffice;

import aspect.Aspect;
import aspect.TMainWin;

import cache.TCache;

import collections.TComboBoxColl;

import drivers.aspect.TAspectDriver;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;

import resources.TApplication;

import utility.TDriverMerge;
import utility.TFormulaEvaluator;
import utility.charutil;
import utility.dateutil;
import utility.dosutil;

/**
 * All state and methods are static and the constructor sets nothing, so every caller in the
 * process shares the same caches and metrics.
 */
public class invutil {
  /**
   * Both fields are read once, when invutil is first loaded, so they keep the objects
   * Aspect.MainWin and TMainWin.Application held at that moment.
   */
  private static TMainWin    MainWin     = Aspect.MainWin;
  private static TApplication Application = TMainWin.Application;

  // Indexed by size type
  private static final String[] arSizeTypeName =
  {
    "Undefined", "Volume", "Weight", "Each", "Custom"
  };

  // Per store caches of the size lookup collections
  private static Hashtable  hSizeTypeColl           = new Hashtable();
  /**
   * Like hSizeTypeColl, this maps an upper-cased store ID to the TComboBoxColl that convertSizeSub
   * last fetched for that store, so later conversions skip the fetch.
   */
  private static Hashtable  hSizeFactorColl         = new Hashtable();
  private static Hashtable  hItemConversionsColl    = new Hashtable();
  private static Hashtable  hCustomConversionsColl  = new Hashtable();

  // Per store hashtable holding a hashtable of recorded conversion multipliers
  private static Hashtable  hRecordedConversions    = new Hashtable();

  // Per store caches of the legitimate usage lookup collections
  private static Hashtable  hInventoryItemCalcLegitColl = new Hashtable();
  /**
   * Filled only by a top-level calcLegitimateUsage call; recursive calls read whatever that call
   * stored for the store.
   */
  private static Hashtable  hMenuItemDetailCalcLegitColl = new Hashtable();
  /**
   * Values are fixed-width strings: characters 0–10 hold the gross yield prefix and 11–18 the
   * yield size ID.
   */
  private static Hashtable  hMenuItemYieldColl      = new Hashtable();

  /**
   * Store ID to the Date when convertSizeSub last checked or refreshed its four size collections;
   * a missing entry counts as expired.
   */
  private static Hashtable  hLastUpdate             = new Hashtable();
  /**
   * Store ID to the Date when calcLegitimateUsage last refreshed its three collections.
   */
  private static Hashtable  hLegitLastUpdate        = new Hashtable();
  /**
   * Only the presence of a store key matters, not the Boolean. While it is present, convertSizeSub
   * drops recorded multipliers and refetches the size collections; the key is removed on a call
   * made within the interval.
   */
  private static Hashtable  hSizesModified          = new Hashtable();
  /**
   * Same flag scheme as hSizesModified, but it controls the custom conversion collection.
   */
  private static Hashtable  hConversionsModified    = new Hashtable();
  /**
   * Same flag scheme again, controlling the item conversion collection.
   */
  private static Hashtable  hItemConversionsModified = new Hashtable();
  /**
   * 60 * 1000 = 60000 milliseconds. Elapsed time is compared with ">", so a call exactly 60000 ms
   * after the last update still counts as fresh.
   */
  private static int        Interval                = 60 * 1000; // How long we cache these collections

  /**
   * Every method below updates this one instance through setMetric, so the counts and elapsed
   * times are totals for all stores and threads.
   */
  private static TInventoryMetrics InventoryMetrics = new TInventoryMetrics();
  private static String CounterName = null;

  public invutil() {
  }

  /**
   * Maps "first four characters of the upper-cased store ID" + "_" + upper-cased item ID to the
   * record type. None of these methods remove entries.
   */
  private static Hashtable hashItemRecordType = new Hashtable();

  /**
   * Evaluates a lookup formula for the item name and appends the ID in brackets; for example, name
   * "Flour" with ID "42" gives "Flour [42]". The String cast requires eval to return a String.
   */
  public static String getItemName(String ItemID, String StoreID) {
    return ((String) TFormulaEvaluator.eval("lookup(\"Aspect_BackOffice_Lookup_Inventory_Item_Name_by_ID\",\"" + ItemID + "\",0,\"StoreID=" + StoreID + "\")")) + " [" + ItemID + "]";
  }

  /**
   * Precondition: StoreID must have at least four characters, or substring(0, 4) throws. The first
   * call for a key runs the formula lookup; later calls read the cached Integer.
   */
  public static int getItemRecordtype(String ItemID, String StoreID) {
    String HashKey = StoreID.toUpperCase().substring(0, 4) + "_"
        + ItemID.toUpperCase();
    int ItemRec;
    if (hashItemRecordType.containsKey(HashKey)) {
      Object o = hashItemRecordType.get(HashKey);
      ItemRec = ((Integer) o).intValue();
    } else {
      // The lookup result is parsed by charutil.ival and cached as it is, so whatever value ival
      // yields for an unknown item is cached too.
      String s = (String) TFormulaEvaluator.eval("lookup(\"Aspect_BackOffice_Inventory_Item_Record_Type_by_ID\",\"" + ItemID + "\",0,\"StoreID=" + StoreID + "\")");
      ItemRec = charutil.ival(s);
      hashItemRecordType.put(HashKey, new Integer(ItemRec));
    }
    return (ItemRec);
  }

  /**
   * The size ID and store ID are inserted between double quotes in the formula text, and the
   * result is cast to String.
   */
  public static String getSizeDescription(String SizeID, String StoreID) {
    return ((String) TFormulaEvaluator.eval("lookup(\"Aspect_BackOffice_Sizes_With_Select\",\"" + SizeID + "\",0,\"StoreID=" + StoreID + "\")"));
  }

  /**
   * Produces a display string such as a quantity followed by its size description. Callers in this
   * class pass Qty 0 to get a label for the target size alone, as in the conversion error
   * messages.
   */
  public static String formatQty(double Qty, double PrefixFactor, String SizeID,
      String StoreID) {
    Object Value1;
    String sSizeDescription = getSizeDescription(SizeID, StoreID);

    // Eliminate quotes when passed to eval to prevent unbalanced quotes in
    // equation error
    boolean bReplacedQuotes = false;
    // A double quote inside the description would end the quoted formula argument early. Each
    // quote is therefore swapped for char 0 before eval and swapped back afterwards; for example,
    // a description containing 12" becomes 12\0 and then 12" again.
    if (sSizeDescription.indexOf('"') >= 0) {
      bReplacedQuotes = true;
      sSizeDescription = charutil.replaceChar(sSizeDescription, '"', (char) 0);
    }

    // With a zero quantity, both the quantity and its "0.00000" pattern are passed as empty
    // strings; the prefix and description are still formatted.
    if (Qty == 0)
      Value1 = TFormulaEvaluator.eval("formatQty(\"\",\"\","
          + Double.toString(PrefixFactor) + ",\"#.##\",\"" + sSizeDescription
          + "\",\"true\")");
    else
      Value1 = TFormulaEvaluator.eval("formatQty(" + Double.toString(Qty)
          + ",\"0.00000\"," + Double.toString(PrefixFactor)
          + ",\"#.##\",\"" + sSizeDescription + "\",\"true\")");
    String sValue = (String) Value1;

    // The reverse swap turns every char 0 in the formatted result into a quote, including any that
    // were not introduced above.
    if (bReplacedQuotes)
      sValue = charutil.replaceChar(sValue, (char) 0, '"');

    return (sValue);
  }

  /**
   * Sets the store's flag so convertSizeSub refetches the type and factor collections. The three
   * result caches are global, so clearing them drops cached conversions and prices for every
   * store, not only this one.
   */
  public static void sizesModified(String StoreID) {
    System.out.println("invutil.sizesModified(" + StoreID + ")");
    hSizesModified.put(StoreID.toUpperCase(), new Boolean(true));
    hashConvertSize.clear(); // Force source hashtables to clear
    hashConvertPrice.clear();
    hashCalcPrice.clear();
  }

  /**
   * Flags the store's custom conversion collection for refetch and empties the global size and
   * price result caches.
   */
  public static void conversionsModified(String StoreID) {
    System.out.println("invutil.conversionsModified(" + StoreID + ")");
    hConversionsModified.put(StoreID.toUpperCase(), new Boolean(true));
    System.out.println("Clearing size and price hashtables in invutil");
    hashConvertSize.clear(); // Force source hashtables to clear
    hashConvertPrice.clear();
    hashCalcPrice.clear();
  }

  /**
   * Flags the store's item conversion collection for refetch and empties the same three global
   * result caches.
   */
  public static void itemConversionsModified(String StoreID) {
    System.out.println("invutil.itemConversionsModified(" + StoreID + ")");
    hItemConversionsModified.put(StoreID.toUpperCase(), new Boolean(true));

    System.out.println("Clearing size and price hashtables in invutil");
    hashConvertSize.clear(); // Force source hashtables to clear
    hashConvertPrice.clear();
    hashCalcPrice.clear();
  }
  
  /**
   * Only calcPrice results depend on invoice details, so the size and price conversion caches are
   * left in place.
   */
  public static void invoiceDetailsModified() {
    System.out.println("Clearing price hashtables in invutil");
    hashCalcPrice.clear();
  }

  // Only the first conversion error for each item is logged
  private static Hashtable hConvertSizeErrorMsg = new Hashtable();

  /**
   * The guard is keyed by the upper-cased item ID alone, across every store and message. Once one
   * message for an item is logged at level 4, later messages for that item are dropped while the
   * process runs.
   */
  public static void recordErrorInConvertSize(String ItemID, String Msg) {
    if (!hConvertSizeErrorMsg.containsKey(ItemID.toUpperCase())) {
      MainWin.appendToLog("invutil", "recordErrorInConvertSize", Thread.currentThread(), null,
          4, Msg);
      hConvertSizeErrorMsg.put(ItemID.toUpperCase(), ItemID);
    }
  }

  /**
   * Public cache of convertSize results keyed by every argument. It holds the zeros returned for
   * errors as well, so a failed conversion keeps returning 0 until one of the *Modified methods
   * clears the table.
   */
  public static Hashtable hashConvertSize = new Hashtable();

  /**
   * Cache front for convertSizeSub. The key joins all seven arguments with "_" and upper-cases
   * them; for example, item "42" in store "s1" converting 2 of prefix 1, size 5 to prefix 500,
   * size 5 gives "42_S1_2.0_1.0_5_500.0_5".
   */
  public static Double convertSize(String ItemID, String AStoreID, double Qty1,
      double Prefix1, String Size1, double Prefix2, String Size2) {
    String Key = ItemID + "_" + AStoreID + "_" + Double.toString(Qty1) + "_"
      + Double.toString(Prefix1) + "_" + Size1 + "_" + Double.toString(Prefix2) + "_" + Size2;
    Key = Key.toUpperCase();
    Object o = hashConvertSize.get(Key);
    if (o != null)
      return ((Double) o);

    Double toReturn = convertSizeSub(ItemID, AStoreID, Qty1, Prefix1, Size1, Prefix2, Size2);
    
    // NaN arises when the formula divides 0 by 0, for example a zero quantity with a zero
    // conversion. The value is logged, replaced by 0 and cached as 0.
    if (toReturn.isNaN()) {
      MainWin.appendToLog("invutil", "convertSize", Thread.currentThread(), null,
          4, "Error: isNan for ItemID=" + ItemID + " Qty1=" + Qty1 + " Prefix1=" + Prefix1 + " Size1=" + Size1 + " Prefix2=" + Prefix2 + " Size2=" + Size2);
      toReturn = new Double(0.);
    }
    // Infinity arises, for example, when Conversion1 is 0 between different size types:
    // Conversion1/Conversion2 is then 0, and n divided by it is infinite. Like NaN, it is logged
    // and cached as 0.
    if (toReturn.isInfinite()) {
      MainWin.appendToLog("invutil", "convertSize", Thread.currentThread(), null,
          4, "Error: isInfinite for ItemID=" + ItemID + " Qty1=" + Qty1 + " Prefix1=" + Prefix1 + " Size1=" + Size1 + " Prefix2=" + Prefix2 + " Size2=" + Size2);
      toReturn = new Double(0.);
    }
    hashConvertSize.put(Key, toReturn);
    
    return (toReturn);
  }

  /**
   * Uncached conversion. The steps run in order: validate the arguments, handle identical sizes
   * directly, check whether the cache has expired, reuse a recorded multiplier, load the
   * collections, resolve the types, factors and conversions, compute the result, and record the
   * multiplier. Every failure returns 0 rather than null or an exception, and convertSize caches
   * that 0.
   */
  public static Double convertSizeSub(String ItemID, String AStoreId, double dQty1,
      double dPrefix1, String sSize1, double dPrefix2, String sSize2) {

    // Counts every call, including the calls that fail validation.
    InventoryMetrics.setMetric(TInventoryMetrics.CCONVERTSIZE, 1.0);

    String sErrorMsg = null;
    // The checks run in this order and only the first failure is reported. A size ID of "0" counts
    // as missing just like a blank one, and a zero prefix is rejected because both prefixes act as
    // divisors or multipliers below.
    if (AStoreId.trim().length() == 0) {
      InventoryMetrics.setMetric(TInventoryMetrics.CMISSINGSTOREID, 1.0);
      sErrorMsg = "Error in convertSize: Missing StoreID.";
      recordErrorInConvertSize(ItemID, sErrorMsg);

      return (new Double(0));
    } else if (dPrefix1 == 0) {
      InventoryMetrics.setMetric(TInventoryMetrics.CMISSINGPREFIX1, 1.0);
      sErrorMsg = "Error in convertSize: Missing Prefix1.  ItemID: " + ItemID;
      recordErrorInConvertSize(ItemID, sErrorMsg);

      return (new Double(0));
    } else if (sSize1.equals("0") || sSize1.trim().length() == 0) {
      InventoryMetrics.setMetric(TInventoryMetrics.CMISSINGSIZE1, 1.0);
      sErrorMsg = "Error in convertSize: Missing Size1.  ItemID: " + ItemID;
      recordErrorInConvertSize(ItemID, sErrorMsg);

      return (new Double(0));
    } else if (dPrefix2 == 0) {
      InventoryMetrics.setMetric(TInventoryMetrics.CMISSINGPREFIX2, 1.0);
      sErrorMsg = "Error in convertSize: Missing Prefix2.  ItemID: " + ItemID;
      recordErrorInConvertSize(ItemID, sErrorMsg);

      return (new Double(0));
    } else if (sSize2.equals("0") || sSize2.trim().length() == 0) {
      InventoryMetrics.setMetric(TInventoryMetrics.CMISSINGSIZE2, 1.0);
      sErrorMsg = "Error in convertSize: Missing Size2.  ItemID: " + ItemID;
      recordErrorInConvertSize(ItemID, sErrorMsg);

      return (new Double(0));
    }

    boolean bTest = false;
    // bTest turns on console tracing, ending in a stack trace, only for item ID "1855"; every
    // other item runs silently.
    if (ItemID.equalsIgnoreCase("1855"))
      bTest = true;
    long start = new java.util.Date().getTime();
    if (bTest) {
      System.out.println("convertSize Item="
          + getItemName(ItemID, AStoreId) + " StoreID=" + AStoreId
          + formatQty(dQty1, dPrefix1, sSize1, AStoreId)
          + " " + formatQty(0.0, dPrefix2, sSize2, AStoreId));
    }
    double dConversion1;
    double dConversion2;
    
    // The per-store caches are keyed by this upper-cased ID. The modified flags are looked up with
    // AStoreId.toUpperCase(), which is the same key.
    String sStoreID = AStoreId.toUpperCase();
    dConversion1 = dConversion2 = 1.0;

    // Most common case: both sizes are the same
    if (sSize1.equalsIgnoreCase(sSize2)) {
      double dReturn = (dQty1 * dPrefix1) / dPrefix2;
      if (bTest)
        System.out.println(formatQty(dReturn, dPrefix2, sSize2, AStoreId)
            + " = " + formatQty(dQty1, dPrefix1, sSize1, AStoreId)
            + " Elapsed: " + (new java.util.Date().getTime() - start));
      InventoryMetrics.setMetric(TInventoryMetrics.ELAPSECONVERTSIZE, new java.util.Date().getTime() - start);
      return (new Double(dReturn));
    }

    // Once the cache interval has expired, check whether the lookup tables
    // have changed. The recorded conversions for the store are reused only
    // while the lookup tables are unchanged.
    long now = new java.util.Date().getTime();
    // The four flags stay false unless the interval has expired, so a collection change within the
    // interval is seen only through the *Modified flags.
    boolean bTypeChanged = false;
    boolean bFactorChanged = false;
    boolean bItemConversionChanged = false;
    boolean bCustomConversionChanged = false;
    boolean bExpired = true;
    // A store with no timestamp is treated as expired, so its first conversion queries the
    // collection state.
    Date dLastUpdate = (Date) hLastUpdate.get(sStoreID);
    if (dLastUpdate != null)
      bExpired = ((now - dLastUpdate.getTime()) > Interval);
    if (bExpired) {
      // collectionStateChanged is asked about each of the four size collections under the same
      // store filter and application hash.
      TCache sdCache = TFormulaEvaluator.getCache();
      bTypeChanged = sdCache.collectionStateChanged(
          "Aspect_BackOffice_Lookup_Size_Types", "true", "StoreID="
              + sStoreID, Application.getAspectHashID());
      bFactorChanged = sdCache.collectionStateChanged(
          "Aspect_BackOffice_Lookup_Size_Factors", "true", "StoreID="
              + sStoreID, Application.getAspectHashID());
      bItemConversionChanged = sdCache.collectionStateChanged(
          "Aspect_BackOffice_Lookup_Item_Conversion_Factors", "true",
          "StoreID=" + sStoreID, Application.getAspectHashID());
      bCustomConversionChanged = sdCache.collectionStateChanged(
          "Aspect_BackOffice_Lookup_Custom_Conversion_Factors", "true",
          "StoreID=" + sStoreID, Application.getAspectHashID());
    }

    // The key is directional (size1 before size2). The opposite direction is checked separately
    // below and uses the reciprocal.
    String sKey = AStoreId + "|" + ItemID + "|" + sSize1 + "|" + sSize2;
    sKey = sKey.toUpperCase();

    // hashRecorded holds multipliers for this store only; the same object is also stored in
    // hRecordedConversions, so clear() empties the stored table as well.
    Hashtable hashRecorded = (Hashtable) hRecordedConversions.get(sStoreID);
    if (hashRecorded != null) {
      // Any changed collection makes every recorded multiplier for the store stale. The table is
      // emptied and set to null, and a fresh one is created further down.
      if (bTypeChanged || bFactorChanged || bItemConversionChanged
          || bCustomConversionChanged) {
        hashRecorded.clear();
        hashRecorded = null;
      } else if (hashRecorded != null) {
        // A pending modification flag also discards the multipliers. The flag itself is not
        // removed here; that happens in the within-interval branch below.
        if (hSizesModified.containsKey(AStoreId.toUpperCase())) {
          hashRecorded.clear();
          hashRecorded = null;
        } else if (hConversionsModified.containsKey(AStoreId.toUpperCase())) {
          hashRecorded.clear();
          hashRecorded = null;
        } else if (hItemConversionsModified.containsKey(AStoreId.toUpperCase())) {
          hashRecorded.clear();
          hashRecorded = null;
        } else if (hashRecorded != null) {
          // Recorded hit: Qty2 = Qty1*Prefix1*multiplier/Prefix2. For example, with multiplier
          // 1000, 2 of prefix 1 to prefix 500 gives 2*1*1000/500 = 4.
          Object o = hashRecorded.get(sKey);
          if (o != null) {
            double dMultiplier = ((Double) o).doubleValue();
            double dQty2 = (dQty1 * dPrefix1 * dMultiplier) / dPrefix2;
            long elapse = new java.util.Date().getTime() - start;
            if (bTest)
              System.out.println("Multiplier=" + dMultiplier + " Qty2=" + dQty2 + " Elapsed: " + elapse);
            InventoryMetrics.setMetric(TInventoryMetrics.CCONVERSIONUSEDCACHE, 1.0);
            InventoryMetrics.setMetric(TInventoryMetrics.ELAPSECONVERTSIZE, new java.util.Date().getTime() - start);
            return (new Double(dQty2));
          }

          // Try converting in the reverse order
          o = hashRecorded.get((AStoreId + "|" + ItemID + "|" + sSize2
              + "|" + sSize1).toUpperCase());
          // Reverse hit: the multiplier recorded for size2 to size1 is inverted. With 1000
          // recorded for that direction, converting 4 of prefix 500 back uses 0.001: 4*500*0.001/1
          // = 2.
          if (o != null) {
            double dMultiplier = 1 / ((Double) o).doubleValue();
            double dQty2 = (dQty1 * dPrefix1 * dMultiplier) / dPrefix2;
            long elapse = new java.util.Date().getTime() - start;
            if (bTest)
              System.out.println("Multiplier=" + dMultiplier + " Qty2=" + dQty2 + " Elapsed: " + elapse);
            InventoryMetrics.setMetric(TInventoryMetrics.CCONVERSIONUSEDCACHE, 1.0);
            InventoryMetrics.setMetric(TInventoryMetrics.ELAPSECONVERTSIZE, new java.util.Date().getTime() - start);
            return (new Double(dQty2));
          }
        }
      }
    }

    // A collection left null here is fetched from AppCollections below, and that fetch also
    // discards the store's recorded multipliers.
    TComboBoxColl sizeTypeColl = null;
    TComboBoxColl sizeFactorColl = null;
    TComboBoxColl itemConversionsColl = null;
    TComboBoxColl customConversionsColl = null;

    // After expiry, a cached collection is reused only if its state is unchanged. The store's
    // timestamp is then renewed.
    if (bExpired) {
      // After expiry, only collections whose state was reported unchanged are reused from the
      // cache. The timestamp is renewed even when some collections are refetched, which starts a
      // new 60-second window.
      if (bTypeChanged == false)
        sizeTypeColl = (TComboBoxColl) hSizeTypeColl.get(sStoreID);
      if (bFactorChanged == false)
        sizeFactorColl = (TComboBoxColl) hSizeFactorColl.get(sStoreID);
      if (bItemConversionChanged == false)
        itemConversionsColl = (TComboBoxColl) hItemConversionsColl.get(sStoreID);
      if (bCustomConversionChanged == false)
        customConversionsColl = (TComboBoxColl) hCustomConversionsColl.get(sStoreID);
      hLastUpdate.put(sStoreID, new Date());
    } else {
      // Within the interval, a sizes flag drops both the type and factor collections. The flag is
      // consumed and the store's recorded table is removed from hRecordedConversions.
      if (hSizesModified.containsKey(AStoreId.toUpperCase()) == false) {
        sizeTypeColl = (TComboBoxColl) hSizeTypeColl.get(sStoreID);
        sizeFactorColl = (TComboBoxColl) hSizeFactorColl.get(sStoreID);
      } else {
        hSizesModified.remove(AStoreId.toUpperCase());
        if (hRecordedConversions.containsKey(sStoreID))
          hRecordedConversions.remove(sStoreID);
      }
      // The conversions flag affects only the custom conversion collection. It is removed once
      // acted on.
      if (hConversionsModified.containsKey(AStoreId.toUpperCase()) == false)
        customConversionsColl = (TComboBoxColl) hCustomConversionsColl.get(sStoreID);
      else {
        hConversionsModified.remove(AStoreId.toUpperCase());
        if (hRecordedConversions.containsKey(sStoreID))
          hRecordedConversions.remove(sStoreID);
      }
      // The item conversions flag affects only the item conversion collection. It is removed once
      // acted on.
      if (hItemConversionsModified.containsKey(AStoreId.toUpperCase()) == false)
        itemConversionsColl = (TComboBoxColl) hItemConversionsColl.get(sStoreID);
      else {
        hItemConversionsModified.remove(AStoreId.toUpperCase());
        if (hRecordedConversions.containsKey(sStoreID))
          hRecordedConversions.remove(sStoreID);
      }
    }

    // Reached on a store's first call, after a reported change, or after a flag was consumed. The
    // new collection replaces the cached one, and multipliers computed from the old data are
    // removed.
    if (sizeTypeColl == null) {
      if (bTest)
        System.out.println("Creating SizeTypeColl");
      sizeTypeColl = Application.AppCollections.getCollection(
          "Aspect_BackOffice_Lookup_Size_Types", null, null, false,
          "StoreID=" + sStoreID, "");
      hSizeTypeColl.put(sStoreID, sizeTypeColl);
      if (hRecordedConversions.containsKey(sStoreID))
        hRecordedConversions.remove(sStoreID);
    }

    // Same refresh pattern for the factor collection that converts a size into its type's common
    // unit.
    if (sizeFactorColl == null) {
      if (bTest)
        System.out.println("Creating SizeFactorColl");
      sizeFactorColl = Application.AppCollections.getCollection(
          "Aspect_BackOffice_Lookup_Size_Factors", null, null, false,
          "StoreID=" + sStoreID, "");
      hSizeFactorColl.put(sStoreID, sizeFactorColl);
      if (hRecordedConversions.containsKey(sStoreID))
        hRecordedConversions.remove(sStoreID);
    }

    // Same refresh pattern for the per-item conversion strings keyed by item ID.
    if (itemConversionsColl == null) {
      if (bTest)
        System.out.println("Creating ItemConversionsColl");
      itemConversionsColl = Application.AppCollections.getCollection(
          "Aspect_BackOffice_Lookup_Item_Conversion_Factors", null,
          null, false, "StoreID=" + sStoreID, "");

      hItemConversionsColl.put(sStoreID, itemConversionsColl);
      if (hRecordedConversions.containsKey(sStoreID))
        hRecordedConversions.remove(sStoreID);
    }

    // Same refresh pattern for the custom conversions keyed by "ItemID_SizeID".
    if (customConversionsColl == null) {
      if (bTest)
        System.out.println("Creating CustomConversionsColl");
      customConversionsColl = Application.AppCollections.getCollection(
          "Aspect_BackOffice_Lookup_Custom_Conversion_Factors", null,
          null, false, "StoreID=" + sStoreID, "");
      hCustomConversionsColl.put(sStoreID, customConversionsColl);
      if (hRecordedConversions.containsKey(sStoreID))
        hRecordedConversions.remove(sStoreID);
    }

    // Create the hashtable for quick recall
    if (hashRecorded == null) {
      if (bTest)
        System.out.println("Creating hashRecordedConversions");
      // The new table is registered under the store so that later calls for other size pairs find
      // it, until a change discards it again.
      hashRecorded = new Hashtable();
      hRecordedConversions.put(sStoreID, hashRecorded);
    }

    int nSizeType1;
    // Size ID "19" is assigned type 4 without a type lookup. Every other size reads its type from
    // sizeTypeColl and parses it with charutil.ival.
    if (sSize1.equalsIgnoreCase("19"))
      nSizeType1 = 4;
    else {
      String sSizeType1 = sizeTypeColl.getValueOfKey(sSize1);
      // Unlike recordErrorInConvertSize, this path logs every time it runs and also dumps the
      // whole type collection. convertSize still caches the resulting 0, so a repeat call with the
      // same arguments does not log again.
      if (sSizeType1 == null) {
        String sErrLevel = "Error in conversion1 Item=["
            + ItemID + "] StoreID=" + AStoreId + " "
            + "convert [" + dQty1 + "][" + dPrefix1 + "][" + sSize1
            + "] to [0][" + dPrefix2 + "][" + sSize2 + "]";

        sErrLevel += ": Cannot locate type for size [" + sSize1 + "]";
        MainWin.appendToLog("invutil", "convertSize", Thread.currentThread(), null,
            4, sErrLevel);
        MainWin.appendToLog("invutil", "convertSize", Thread.currentThread(), null,
            4, "SizeTypeColl="
                + sizeTypeColl.toString());
        InventoryMetrics.setMetric(TInventoryMetrics.CERRORCONVERSION1, 1.0);
        InventoryMetrics.setMetric(TInventoryMetrics.ELAPSECONVERTSIZE, new java.util.Date().getTime() - start);

        return (new Double(0));
      }
      nSizeType1 = charutil.ival(sSizeType1);
    }

    // Valid types are 1–4, matching arSizeTypeName entries "Volume", "Weight", "Each" and
    // "Custom". Type 0, "Undefined", and any value out of range are rejected with 0.
    if (nSizeType1 < 1 || nSizeType1 > 4) {
      String sErrLevel = "Error in conversion2 Item=["
          + ItemID + "] StoreID=" + AStoreId + " "
          + "convert [" + dQty1 + "][" + dPrefix1 + "][" + sSize1
          + "] to [0][" + dPrefix2 + "][" + sSize2 + "]";
      sErrLevel += ": Type for size1 is invalid: [" + nSizeType1 + "]";
      MainWin.appendToLog("invutil", "convertSize", Thread.currentThread(), null,
          4, sErrLevel);
      InventoryMetrics.setMetric(TInventoryMetrics.CERRORCONVERSION2, 1.0);
      InventoryMetrics.setMetric(TInventoryMetrics.ELAPSECONVERTSIZE, new java.util.Date().getTime() - start);

      return (new Double(0));
    }

    int nSizeType2;
    if (sSize2.equalsIgnoreCase("19"))
      nSizeType2 = 4;
    else {
      String sSizeType2 = sizeTypeColl.getValueOfKey(sSize2);
      if (sSizeType2 == null) {
        String sErrLevel = "Error in conversion3 Item=["
            + ItemID + "] StoreID=" + AStoreId + " "
            + "convert [" + dQty1 + "][" + dPrefix1 + "][" + sSize1
            + "] to [0][" + dPrefix2 + "][" + sSize2 + "]";

        sErrLevel += ": Cannot locate type for size [" + sSize2 + "]";
        MainWin.appendToLog("invutil", "convertSize", Thread.currentThread(), null,
            4, sErrLevel);
        MainWin.appendToLog("invutil", "convertSize", Thread.currentThread(), null,
            4, "SizeTypeColl="
                + sizeTypeColl.toString());
        InventoryMetrics.setMetric(TInventoryMetrics.CERRORCONVERSION3, 1.0);
        InventoryMetrics.setMetric(TInventoryMetrics.ELAPSECONVERTSIZE, new java.util.Date().getTime() - start);

        return (new Double(0));
      }
      nSizeType2 = charutil.ival(sSizeType2);
    }

    if (nSizeType2 < 1 || nSizeType2 > 4) {
      String sErrLevel = "Error in conversion4 Item=["
          + ItemID + "] StoreID=" + AStoreId + " "
          + "convert [" + dQty1 + "][" + dPrefix1 + "][" + sSize1
          + "] to [0][" + dPrefix2 + "][" + sSize2 + "]";
      sErrLevel += ": Type for size1 is invalid: [" + nSizeType1 + "]";
      MainWin.appendToLog("invutil", "convertSize", Thread.currentThread(), null,
          4, sErrLevel);
      InventoryMetrics.setMetric(TInventoryMetrics.CERRORCONVERSION4, 1.0);
      InventoryMetrics.setMetric(TInventoryMetrics.ELAPSECONVERTSIZE, new java.util.Date().getTime() - start);

      return (new Double(0));
    }

    // Type 4 sizes use no size factor, so the factor stays 1.0.
    double dFactor1 = 1.0;
    // Types 1–3 take a size factor from sizeFactorColl and an item conversion string. That string
    // holds three 11-character fields: characters 0–10 for type 1, 11–21 for type 2 and 22–32 for
    // type 3. It must be at least 33 characters long, or substring throws.
    if (nSizeType1 < 4) {
      String sFactor = sizeFactorColl.getValueOfKey(sSize1);
      if (sFactor == null) {
        String sErrLevel = "Error in conversion5 Item=["
            + ItemID + "] StoreID=" + AStoreId + " "
            + formatQty(dQty1, dPrefix1, sSize1, AStoreId) + " to "
            + formatQty(0.0, dPrefix2, sSize2, AStoreId);
        sErrLevel += " Cannot locate factor for size " + sSize1;
        recordErrorInConvertSize(ItemID, sErrLevel);
        InventoryMetrics.setMetric(TInventoryMetrics.CERRORCONVERSION5, 1.0);
        InventoryMetrics.setMetric(TInventoryMetrics.ELAPSECONVERTSIZE, new java.util.Date().getTime() - start);

        return (new Double(0));
      }
      dFactor1 = charutil.dval(sFactor);
      String sItemConversion = itemConversionsColl.getValueOfKey(ItemID);
      if (sItemConversion == null) {
        recordErrorInConvertSize(ItemID, "Error in convertSize1(" + ItemID + ","
            + dQty1 + "," + dPrefix1 + "," + sSize1 + "," + dPrefix2 + ","
            + sSize2 + ")");
        InventoryMetrics.setMetric(TInventoryMetrics.CERRORCONVERSION1, 1.0);
        InventoryMetrics.setMetric(TInventoryMetrics.ELAPSECONVERTSIZE, new java.util.Date().getTime() - start);

        return (new Double(0));
      }

      // This switch has no default work for type 4, because that type is handled in the else
      // branch below.
      switch (nSizeType1) {
      case 1:
        dConversion1 = charutil.dval(sItemConversion.substring(0, 11));
        break;
      case 2:
        dConversion1 = charutil.dval(sItemConversion.substring(11, 22));
        break;
      case 3:
        dConversion1 = charutil.dval(sItemConversion.substring(22, 33));
        break;
      default:
        break;
      }
    }

    else {
      // For type 4, size "19" reads the item conversion from character 33 to the end. Any other
      // type 4 size reads a custom conversion keyed by item and size, for example "42_7".
      if (sSize1.equalsIgnoreCase("19")) {
        String sItemConversion = itemConversionsColl.getValueOfKey(ItemID);
        if (sItemConversion == null) {
          String sErrLevel = "Error in convertSize2(" + ItemID + "," + dQty1
              + "," + dPrefix1 + "," + sSize1 + "," + dPrefix2 + ","
              + sSize2 + ")";
          MainWin.appendToLog("invutil", "convertSize", Thread.currentThread(), null,
              4, sErrLevel);
          InventoryMetrics.setMetric(TInventoryMetrics.CERRORCONVERSION2, 1.0);
          InventoryMetrics.setMetric(TInventoryMetrics.ELAPSECONVERTSIZE, new java.util.Date().getTime() - start);

          return (new Double(0));
        }

        dConversion1 = charutil.dval(sItemConversion.substring(33));
      } else {
        String sCustomConversion = customConversionsColl.getValueOfKey(ItemID
            + "_" + sSize1);
        if (sCustomConversion == null) {
          String sErrLevel = "Error in conversion6 Item=["
              + ItemID + "] StoreID=" + AStoreId + " "
              + formatQty(dQty1, dPrefix1, sSize1, AStoreId) + " to "
              + formatQty(0.0, dPrefix2, sSize2, AStoreId);
          sErrLevel += " Cannot locate conversion for size " + sSize1;
          MainWin.appendToLog("invutil", "convertSize", Thread.currentThread(), null,
              4, sErrLevel);
          InventoryMetrics.setMetric(TInventoryMetrics.CERRORCONVERSION6, 1.0);
          InventoryMetrics.setMetric(TInventoryMetrics.ELAPSECONVERTSIZE, new java.util.Date().getTime() - start);

          return (new Double(0));
        }
        dConversion1 = charutil.dval(sCustomConversion);
      }
    }

    // The target size is resolved in the same way as size1, with the same substring layout and the
    // same lookups.
    double dFactor2 = 1.0;
    if (nSizeType2 < 4) {
      String sFactor = sizeFactorColl.getValueOfKey(sSize2);
      if (sFactor == null) {
        String sErrLevel = "Error in conversion7 Item=["
            + ItemID + "] StoreID=" + AStoreId + " "
            + formatQty(dQty1, dPrefix1, sSize1, AStoreId) + " to "
            + formatQty(0.0, dPrefix2, sSize2, AStoreId);
        sErrLevel += " Cannot locate factor for size " + sSize2;
        MainWin.appendToLog("invutil", "convertSize", Thread.currentThread(), null,
            4, sErrLevel);
        InventoryMetrics.setMetric(TInventoryMetrics.CERRORCONVERSION7, 1.0);
        InventoryMetrics.setMetric(TInventoryMetrics.ELAPSECONVERTSIZE, new java.util.Date().getTime() - start);

        return (new Double(0));
      }
      dFactor2 = charutil.dval(sFactor);

      String sItemConversion = itemConversionsColl.getValueOfKey(ItemID);
      // A custom Size1 does not look up the item conversion, so it may still be missing here.
      if (sItemConversion == null) {
        recordErrorInConvertSize(ItemID, "Error in convertSize3(" + ItemID + ","
            + dQty1 + "," + dPrefix1 + "," + sSize1 + "," + dPrefix2 + ","
            + sSize2 + ")");
        InventoryMetrics.setMetric(TInventoryMetrics.CERRORCONVERSION3, 1.0);
        InventoryMetrics.setMetric(TInventoryMetrics.ELAPSECONVERTSIZE, new java.util.Date().getTime() - start);

        return (new Double(0));
      }
      // For type 4, Conversion2 is set in the else branch below.
      switch (nSizeType2) {
      case 1:
        dConversion2 = charutil.dval(sItemConversion.substring(0, 11));
        break;
      case 2:
        dConversion2 = charutil.dval(sItemConversion.substring(11, 22));
        break;
      case 3:
        dConversion2 = charutil.dval(sItemConversion.substring(22, 33));
        break;
      default:
        break;
      }
    }
    else {
      // A size2 of "19" reads the conversion tail from character 33; any other type 4 size2 reads
      // its custom conversion.
      if (sSize2.equalsIgnoreCase("19")) {
        String sItemConversion = itemConversionsColl.getValueOfKey(ItemID);
        if (sItemConversion == null) {
          recordErrorInConvertSize(ItemID, "Error in convertSize4(" + ItemID + ","
              + dQty1 + "," + dPrefix1 + "," + sSize1 + "," + dPrefix2 + ","
              + sSize2 + ")");
          InventoryMetrics.setMetric(TInventoryMetrics.CERRORCONVERSION4, 1.0);
          InventoryMetrics.setMetric(TInventoryMetrics.ELAPSECONVERTSIZE, new java.util.Date().getTime() - start);

          return (new Double(0));
        }
        dConversion2 = charutil.dval(sItemConversion.substring(33));
      } else {
        String sCustomConversion = customConversionsColl.getValueOfKey(ItemID
            + "_" + sSize2);
        if (sCustomConversion == null) {
          String sErrLevel = "Error in conversion8 Item=["
              + ItemID + "] StoreID=" + AStoreId + " "
              + formatQty(dQty1, dPrefix1, sSize1, AStoreId) + " to "
              + formatQty(0.0, dPrefix2, sSize2, AStoreId);
          sErrLevel += " Cannot locate conversion for size " + sSize2;
          MainWin.appendToLog("invutil", "convertSize", Thread.currentThread(), null,
              4, sErrLevel);
          InventoryMetrics.setMetric(TInventoryMetrics.CERRORCONVERSION8, 1.0);
          InventoryMetrics.setMetric(TInventoryMetrics.ELAPSECONVERTSIZE, new java.util.Date().getTime() - start);

          return (new Double(0));
        }
        dConversion2 = charutil.dval(sCustomConversion);
      }
    }

    // For equal size types a missing conversion counts as 1, otherwise
    // there would be a divide by zero

    if (nSizeType1 == nSizeType2) {
      // This substitution applies only when the types are equal. Between different types a zero
      // conversion is kept and reaches convertSize as NaN, infinity or 0.
      if (dConversion1 == 0)
        dConversion1 = 1.0;
      if (dConversion2 == 0)
        dConversion2 = 1.0;
    }

    // The multiplier recorded after this calculation is Factor1/(Conversion1/Conversion2)/Factor2,
    // which is dReturn*Prefix2/(Qty1*Prefix1). With the example below that is 1000/(1/1)/1 = 1000,
    // or 4*500/(2*1). A later call for the same item and size pair reuses it without the lookup
    // collections.
    double n = dQty1 * dPrefix1 * dFactor1;
    // Traces which arSizeTypeName entries, factors and conversions were used, printed only for the
    // test item.
    if (bTest) {
      System.out.println("Type1=" + arSizeTypeName[nSizeType1] + " Factor1=" + dFactor1 + " Conversion1=" + dConversion1);
      System.out.println("Type2=" + arSizeTypeName[nSizeType2] + " Factor2=" + dFactor2 + " Conversion2=" + dConversion2);
      System.out.println("n = Qty1 * Prefix1 * Factor1 = " + dQty1
          + " * " + dPrefix1 + " * " + dFactor1 + " = " + n);
    }

    // The quantity is scaled to the type's common unit, converted across types by
    // Conversion2/Conversion1, and then divided out of the target prefix and factor. For example,
    // with Qty1 3, Prefix1 1, Factor1 1, Conversion1 2, Conversion2 1, Prefix2 1 and Factor2 1: n
    // = 3, and 3/(2/1)/1/1 = 1.5.
    double dReturn = n / (dConversion1 / dConversion2) / dPrefix2 / dFactor2;

    if (bTest) {
      System.out.println("Qty2 = n / (dConversion1/dConversion2) / Prefix2 / dFactor2 = "
          + n
          + " / ("
          + dConversion1
          + " / "
          + dConversion2
          + ") / "
          + dPrefix2
          + " / " + dFactor2 + " = " + dReturn);
      long elapse = new java.util.Date().getTime() - start;
      System.out.println(dReturn + " " + dPrefix2 + "-"
          + getSizeDescription(sSize2, AStoreId) + " = " + dQty1 + " "
          + dPrefix1 + "-" + getSizeDescription(sSize1, AStoreId) + " Elapsed: " + elapse);

      // In test mode, a stack trace of a Throwable that is never thrown is printed to standard
      // error to show which caller asked for the conversion.
      Throwable b = new Throwable();
      b.printStackTrace();
    }

    // Record the multiplier for quick recall:
    // Value = qty2 * prefix2 / (qty1*prefix1), taken from the factors so that a zero qty1 records it too

    hashRecorded.put(sKey, new Double(dFactor1 / (dConversion1 / dConversion2) / dFactor2));
    InventoryMetrics.setMetric(TInventoryMetrics.ELAPSECONVERTSIZE, new java.util.Date().getTime() - start);

    // A normal return leaves the multiplier recorded, so the next call for the same item and size
    // pair is answered from the recorded-multiplier branch above.
    return (new Double(dReturn));
  }

  /**
   * Public cache of convertPrice results keyed by all its arguments. The three *Modified methods
   * clear it.
   */
  public static Hashtable hashConvertPrice = new Hashtable();

  /**
   * Qty1 here carries a price, not a quantity. The cache key is built and upper-cased exactly as
   * in convertSize.
   */
  public static Double convertPrice(String StrItemID, String AStoreId,
      double Qty1, double Prefix1, String Size1, double Prefix2, String Size2) {
    String Key = StrItemID + "_" + AStoreId + "_" + Double.toString(Qty1) + "_"
      + Double.toString(Prefix1) + "_" + Size1 + "_" + Double.toString(Prefix2) + "_" + Size2;
    Key = Key.toUpperCase();
    Object o = hashConvertPrice.get(Key);
    if (o != null)
      return ((Double) o);

    Double toReturn = convertPriceSub(StrItemID, AStoreId, Qty1, Prefix1, Size1, Prefix2, Size2);

    hashConvertPrice.put(Key, toReturn);
    return (toReturn);
  }

  /**
   * Converts one unit of Prefix1/Size1 into Prefix2/Size2 units, then divides the price by that
   * amount. For example, if one source unit equals 2 target units, a price of 12 becomes 12*(1/2)
   * = 6.
   */
  public static Double convertPriceSub(String StrItemID, String AStoreId,
      double Qty1, double Prefix1, String Size1, double Prefix2, String Size2) {
    InventoryMetrics.setMetric(TInventoryMetrics.CCONVERTPRICE, 1.0);
    long start = new java.util.Date().getTime();

    Double DConvert = convertSize(StrItemID, AStoreId, 1, Prefix1, Size1, Prefix2, Size2);
    InventoryMetrics.setMetric(TInventoryMetrics.ELAPSECONVERTPRICE, new java.util.Date().getTime() - start);

    if (DConvert == null)
      return (null);
    // A zero conversion, which is how convertSize reports errors, gives a price of 0 instead of a
    // division by zero.
    if (DConvert.doubleValue() == 0)
      return (new Double(0));
    else
      return (new Double(Qty1 * (1 / DConvert.doubleValue())));
  }

  /**
   * Writes a Usage_Type 0 row for the item, then reads each detail row of its recipe. An
   * ingredient flagged as a menu item is processed by a recursive call; any other ingredient gets
   * a Usage_Type 1 row in its serving size. The method returns false on a missing yield, a zero
   * yield factor, a missing ingredient or a circular reference. Rows already written stay in
   * ADriver. A null RecurseList marks the top-level call.
   */
  public static boolean calcLegitimateUsage(String StrItemID,
      String AStoreId, double Qty1, double Prefix1, String Size1,
      TAspectDriver ADriver, ArrayList RecurseList, TTopItemInfo TopItemInfoIn) {
    InventoryMetrics.setMetric(TInventoryMetrics.CCALCLEGITIMATEUSAGE, 1.0);
    String sSize1 = null;
    // The size ID is cut at its first "."; for example, "12.0" becomes "12". A leading "." is
    // kept, because nPos must be above 0. The uncut Size1 is still what goes into the Size_Unit
    // fields.
    int nPos = Size1.indexOf(".");
    if (nPos > 0) {
      sSize1 = Size1.substring(0, nPos);
    } else
      sSize1 = Size1;

    boolean bDebug = false;
    if (bDebug) {
      String Line = "calcLegitimateUsage Item=" + getItemName(StrItemID, AStoreId)
          + " " + formatQty(Qty1, Prefix1, sSize1, AStoreId) + "[" + Qty1
          + "][" + Prefix1 + "][" + sSize1 + "]" + "  Recurse count=";

      if (RecurseList == null)
        Line += "0";
      else {
        Line += Long.toString(RecurseList.size());
        for (int i = 0; i < RecurseList.size(); i++) {
          String sRecLine = (String) RecurseList.get(i);
          Line += "r[" + i + "]=" + sRecLine;
        }
      }
      System.out.println(Line);
    }

    // A zero quantity writes no rows and counts as success.
    if (Qty1 == 0) {
      if (bDebug)
        System.out.println("Aborting because Qty = 0");
      return (true);
    }

    long start = new java.util.Date().getTime();
    double dGrossYieldPrefix;
    String sGrossYieldSizeID;

    String sStoreID = AStoreId.toUpperCase();

    TComboBoxColl InventoryItemCalcLegitColl = null;
    TComboBoxColl MenuItemDetailCalcLegitColl = null;
    TComboBoxColl MenuItemYieldColl = null;

    // The top level call refreshes the cached collections once the cache
    // interval has expired; recursive calls reuse them
    if (RecurseList == null) {
      // Only the top-level call checks expiry. When expired, all three collections are fetched
      // again; otherwise cached entries are used and only the missing ones are fetched.
      long now = new java.util.Date().getTime();
      boolean bCreate = true;
      Date dLastUpdate = (Date) hLegitLastUpdate.get(sStoreID);
      if (dLastUpdate != null)
        bCreate = ((now - dLastUpdate.getTime()) > Interval);

      if (bCreate == false)
        InventoryItemCalcLegitColl = (TComboBoxColl) hInventoryItemCalcLegitColl.get(sStoreID);
      if (bCreate == false)
        MenuItemDetailCalcLegitColl = (TComboBoxColl) hMenuItemDetailCalcLegitColl.get(sStoreID);
      if (bCreate == false)
        MenuItemYieldColl = (TComboBoxColl) hMenuItemYieldColl.get(sStoreID);

      if (InventoryItemCalcLegitColl == null) {
        if (bDebug)
          System.out.println("Creating InventoryItemCalcLegitColl");
        InventoryItemCalcLegitColl = Application.AppCollections.getCollection(
            "Aspect_BackOffice_Inventory_Item_Calc_Legit_Values", null, null, false,
            "StoreID=" + sStoreID, "");
        hInventoryItemCalcLegitColl.put(sStoreID, InventoryItemCalcLegitColl);
      }

      if (MenuItemDetailCalcLegitColl == null) {
        if (bDebug)
          System.out.println("Creating MenuItemDetailCalcLegitColl");
        MenuItemDetailCalcLegitColl = Application.AppCollections.getCollection(
            "Aspect_BackOffice_Menu_Item_Detail_Calc Legit_Values", null, null, false,
            "StoreID=" + sStoreID, "");
        hMenuItemDetailCalcLegitColl.put(sStoreID, MenuItemDetailCalcLegitColl);
      }

      if (MenuItemYieldColl == null) {
        if (bDebug)
          System.out.println("Creating MenuItemYieldColl");
        MenuItemYieldColl = Application.AppCollections.getCollection(
            "Aspect_BackOffice_Menu_Item_Yield", null, null, false,
            "StoreID=" + sStoreID, "");
        hMenuItemYieldColl.put(sStoreID, MenuItemYieldColl);
      }

      hLegitLastUpdate.put(sStoreID, new Date());
    } else {
      // Recursive calls read the collections the top-level call stored for this store, so one
      // explosion uses one set of data throughout.
      InventoryItemCalcLegitColl = (TComboBoxColl) hInventoryItemCalcLegitColl.get(sStoreID);
      MenuItemDetailCalcLegitColl = (TComboBoxColl) hMenuItemDetailCalcLegitColl.get(sStoreID);
      MenuItemYieldColl = (TComboBoxColl) hMenuItemYieldColl.get(sStoreID);
    }

    // An item with no yield record cannot be scaled into batches, so the whole calculation stops
    // with false.
    String s1 = MenuItemYieldColl.getValueOfKey(StrItemID);
    if (s1 == null) {
      MainWin.appendToLog("invutil", "calcLegitimateUsage", Thread.currentThread(), null, 4,
          "Cannot get yield for menu item: " + StrItemID);
      InventoryMetrics.setMetric(TInventoryMetrics.ELAPSECALCLEGITIMATEUSAGE, new java.util.Date().getTime() - start);

      return (false);
    }
    dGrossYieldPrefix = charutil.dval(s1.substring(0, 11));
    sGrossYieldSizeID = s1.substring(11, 19).trim();
    if (bDebug)
      System.out.println("Gross Prefix: " + dGrossYieldPrefix + " Sz: "
          + sGrossYieldSizeID + " [" + getSizeDescription(sGrossYieldSizeID, AStoreId) + "]");

    if (bDebug)
      System.out.println("Calling convertSize Qty=" + Qty1 + " Prefix="
          + Prefix1 + " Size=" + sSize1 + " GrossYieldPrefix="
          + dGrossYieldPrefix + " GrossYieldSizeID=" + sGrossYieldSizeID);
    // Expresses the requested quantity in units of the item's gross yield. For example, 20 of
    // prefix 1 against a yield of prefix 10 in the same size gives 20*1/10 = 2, so every
    // ingredient amount below is multiplied by 2.
    Double D = convertSize(StrItemID, AStoreId, Qty1, Prefix1, sSize1, dGrossYieldPrefix, sGrossYieldSizeID);

    double dFactor;
    if (D != null)
      dFactor = D.doubleValue();
    else
      dFactor = 0;
    if (bDebug)
      System.out.println("Factor=" + dFactor);

    // convertSize reports its errors as 0, so a zero factor is treated as a failure and no rows
    // are written.
    if (dFactor == 0) {
      String sMsg = "Error calculating yield factor. MenuItem=" + getItemName(StrItemID, AStoreId) + " Item="
          + " Prefix1=" + dGrossYieldPrefix + " Size1=" + sGrossYieldSizeID
          + " [" + getSizeDescription(sGrossYieldSizeID, AStoreId) + "]";
      MainWin.appendToLog("invutil", "calcLegitimateUsage", Thread.currentThread(), null,
          4, sMsg);
      InventoryMetrics.setMetric(TInventoryMetrics.ELAPSECALCLEGITIMATEUSAGE, new java.util.Date().getTime() - start);

      return (false);
    }

    // In a recursive call, element 0 of RecurseList is the top-level item, stored upper-cased.
    String TopItemID;
    if (RecurseList == null)
      TopItemID = StrItemID;
    else
      TopItemID = (String) RecurseList.get(0);

    // The top-level call builds TTopItemInfo from its own arguments and the yield conversion.
    // Recursive calls receive that same object, so every row records the original top-level
    // request.
    TTopItemInfo aTopItemInfo = null;
    if (TopItemInfoIn == null)
      aTopItemInfo = new TTopItemInfo(StrItemID, Qty1, Prefix1, Size1,
          D, dGrossYieldPrefix, sGrossYieldSizeID);
    else
      aTopItemInfo = TopItemInfoIn;

    // The Usage_Type 0 row for this item has both Batch_Item_ID and Inventory_Item_ID set to the
    // item, with the quantity exactly as passed in.
    int newRow = ADriver.initializeNewRecord();
    ADriver.putFieldAbsolute("Usage_Type", newRow, new Integer(0));
    ADriver.putFieldAbsolute("Top_Item_ID", newRow, TopItemID);
    ADriver.putFieldAbsolute("Top_Item_Original_Qty", newRow, new Double(aTopItemInfo.OriginalQty));
    ADriver.putFieldAbsolute("Top_Item_Original_Size_Prefix", newRow, new Double(aTopItemInfo.OriginalPrefix));
    ADriver.putFieldAbsolute("Top_Item_Original_Size_Unit", newRow, aTopItemInfo.OriginalSizeID);
    ADriver.putFieldAbsolute("Top_Item_Qty", newRow, new Double(aTopItemInfo.Qty));
    ADriver.putFieldAbsolute("Top_Item_Size_Prefix", newRow, new Double(aTopItemInfo.Prefix));
    ADriver.putFieldAbsolute("Top_Item_Size_Unit", newRow, aTopItemInfo.SizeID);
    ADriver.putFieldAbsolute("Batch_Item_ID", newRow, StrItemID);
    ADriver.putFieldAbsolute("Inventory_Item_ID", newRow, StrItemID);
    ADriver.putFieldAbsolute("Quantity", newRow, new Double(Qty1));
    ADriver.putFieldAbsolute("Size_Prefix", newRow, new Double(Prefix1));
    ADriver.putFieldAbsolute("Size_Unit", newRow, Size1);

    if (bDebug)
      System.out.println("MenuItemDetailCalcLegitColl size=" + MenuItemDetailCalcLegitColl.size());
    // The loop scans every detail row and matches keys ignoring case, since one item has one row
    // per ingredient. Fixed-width value: characters 0–7 hold the ingredient ID, 8–18 the quantity,
    // 19–29 the prefix, and 30 onwards the size. The value must be at least 30 characters long; a
    // shorter one is printed before the substrings run.
    for (int j = 0; j < MenuItemDetailCalcLegitColl.size(); j++) {
      if (MenuItemDetailCalcLegitColl.getKeyOfIndex(j).equalsIgnoreCase(StrItemID)) {
        String s = MenuItemDetailCalcLegitColl.getValueOfIndex(j);
        if (s.length() < 30)
          System.out.println("calcLegitimateUsage ItemID=" + StrItemID + " AStoreID=" + AStoreId + " s=" + s + " len=" + s.length());
        String InventoryItemID = s.substring(0, 8).trim();
        double UsageQty = charutil.dval(s.substring(8, 19));
        double UsagePrefix = charutil.dval(s.substring(19, 30));
        String UsageSizeID = s.substring(30, s.length()).trim();
        if (bDebug)
          System.out.println("s=" + s);
        if (bDebug)
          System.out.println("Adding usage for: " + getItemName(InventoryItemID, AStoreId) + " Amount: " + formatQty(UsageQty, UsagePrefix, UsageSizeID, AStoreId) + " Prefix=" + UsagePrefix + " SizeID=" + UsageSizeID);

        // Ingredient record: character 0 is the menu-item flag, characters 1–11 the serving
        // prefix, and 12 onwards the serving size ID.
        String s2 = InventoryItemCalcLegitColl.getValueOfKey(InventoryItemID);
        if (s2 == null) {
          String Line = "Cannot locate recipe ingredient in item list: "
              + getItemName(InventoryItemID, AStoreId);
          MainWin.appendToLog("invutil", "calcLegitimateUsage", Thread.currentThread(), null,
              4, Line);
          InventoryMetrics.setMetric(TInventoryMetrics.ELAPSECALCLEGITIMATEUSAGE, new java.util.Date().getTime() - start);

          return (false);
        }
        boolean bIsMenuItem = charutil.boolval(s2.substring(0, 1));
        double ServingPrefix = charutil.dval(s2.substring(1, 12));
        String ServingSizeID = s2.substring(12, s2.length()).trim();

        if (bDebug)
          System.out.println("sInventoryItemID=" + InventoryItemID + " bIsMenuItem=" + bIsMenuItem);
        if (bIsMenuItem) {
          // Do the recursive check

          // If this is the top level, make sure we add the top level
          // item to the list

          if (RecurseList == null) {
            // The list is created only when the first batch ingredient is found, and it starts
            // with the top-level item so that element 0 identifies it.
            RecurseList = new ArrayList();
            RecurseList.add(StrItemID.toUpperCase());
          }

          // An ingredient already on the current path means a cycle. For example, if A uses B and
          // B uses A, the path [A,B] meets A, "A,B,A" is logged and false is returned.
          if (RecurseList.contains(InventoryItemID.toUpperCase())) {
            String sList = "";
            for (int i = 0; i < RecurseList.size(); i++) {
              if (i > 0)
                sList += ",";
              sList += RecurseList.get(i);
            }
            sList += "," + InventoryItemID.toUpperCase();

            String sMsg = "Circular reference calculating legit usage for "
                + getItemName(StrItemID, AStoreId) + " Recurse=" + sList;
            MainWin.appendToLog("invutil", "calcLegitimateUsage", Thread.currentThread(), null,
                4, sMsg);
            InventoryMetrics.setMetric(TInventoryMetrics.ELAPSECALCLEGITIMATEUSAGE, new java.util.Date().getTime() - start);

            return (false);
          }

          // Each recursion gets its own copy of the path, so two sibling ingredients that use the
          // same sub-recipe are not mistaken for a cycle.
          ArrayList NewRecurseList = new ArrayList();
          NewRecurseList.addAll(RecurseList);
          NewRecurseList.add(InventoryItemID.toUpperCase());

          if (bDebug) {
            System.out.println("\tAdding batch recipe "
                + getItemName(InventoryItemID, AStoreId)
                + "  Amount=(" + UsageQty + "/" + dFactor + ")="
                + UsageQty / dFactor
                + " " + UsagePrefix + "-"
                + getSizeDescription(UsageSizeID, AStoreId));
          }

          // The batch ingredient's recipe amount is scaled by this item's yield factor and passed
          // on in the ingredient's own size. A failure deeper down stops the remaining ingredients
          // at every level.
          if (!calcLegitimateUsage(InventoryItemID, AStoreId,
              UsageQty * dFactor, UsagePrefix, UsageSizeID,
              ADriver, NewRecurseList, aTopItemInfo))
            return (false);

        } else {
          // Record the usage of the ingredient in its serving size

          if (bDebug)
            System.out.println("\tCount Size: "
                + formatQty(0.0, Prefix1, ServingSizeID, AStoreId)
                + " IsMenuItem=" + bIsMenuItem + " Ingredient ID: "
                + InventoryItemID);

          // The recipe amount is converted into the ingredient's serving size and then scaled by
          // the yield factor. For example, if the recipe amount converts to 0.5 servings and the
          // factor is 3, the row records 1.5.
          Double DConvert = convertSize(InventoryItemID, AStoreId,
              UsageQty, UsagePrefix, UsageSizeID, ServingPrefix,
              ServingSizeID);

          double dUsageQty;
          if (DConvert == null)
            dUsageQty = 0;
          else
            dUsageQty = DConvert.doubleValue() * dFactor;

          newRow = ADriver.initializeNewRecord();
          // At the top level, once a batch ingredient has created RecurseList, this yields the
          // upper-cased item ID instead of StrItemID as passed in.
          if (RecurseList == null)
            TopItemID = StrItemID;
          else
            TopItemID = (String) RecurseList.get(0);

          // A Usage_Type 1 row records the ingredient with Batch_Item_ID set to the recipe that
          // used it, in the ingredient's serving prefix and size.
          ADriver.putFieldAbsolute("Usage_Type", newRow, new Integer(1));
          ADriver.putFieldAbsolute("Top_Item_ID", newRow, TopItemID);
          ADriver.putFieldAbsolute("Top_Item_Original_Qty", newRow, new Double(aTopItemInfo.OriginalQty));
          ADriver.putFieldAbsolute("Top_Item_Original_Size_Prefix",
              newRow, new Double(aTopItemInfo.OriginalPrefix));
          ADriver.putFieldAbsolute("Top_Item_Original_Size_Unit", newRow, aTopItemInfo.OriginalSizeID);
          ADriver.putFieldAbsolute("Top_Item_Qty", newRow, new Double(aTopItemInfo.Qty));
          ADriver.putFieldAbsolute("Top_Item_Size_Prefix", newRow, new Double(aTopItemInfo.Prefix));
          ADriver.putFieldAbsolute("Top_Item_Size_Unit", newRow, aTopItemInfo.SizeID);
          ADriver.putFieldAbsolute("Batch_Item_ID", newRow, StrItemID);
          ADriver.putFieldAbsolute("Inventory_Item_ID", newRow, InventoryItemID);
          if (bDebug)
            System.out.println("\tQuantity=" + dUsageQty);
          ADriver.putFieldAbsolute("Quantity", newRow,
              new Double(dUsageQty));
          ADriver.putFieldAbsolute("Size_Prefix", newRow, new Double(ServingPrefix));
          ADriver.putFieldAbsolute("Size_Unit", newRow, ServingSizeID);
          if (bDebug)
            System.out.println("\tLegit Usage: "
                + formatQty(dUsageQty, ServingPrefix, ServingSizeID, AStoreId)
                + " r=" + newRow);
        }
      }
    }

    InventoryMetrics.setMetric(TInventoryMetrics.ELAPSECALCLEGITIMATEUSAGE, new java.util.Date().getTime() - start);

    return (true);
  }

  // Derives the cost for a prep item on a date. This routine does no costing
  // of the item itself. If a driver is passed in, the usage records are put
  // into it for the caller.
  public static double calcPrepCost(String AStoreId, String ItemID, Date dDate, double Qty1, double Prefix1, String Size1,
      TAspectDriver ADriver) {
    // Counts calls to calcPrepCost.
    InventoryMetrics.setMetric(TInventoryMetrics.CCALCPREPCOST, 1.0);
    long start = new java.util.Date().getTime();

    TAspectDriver UsageDriver;
    
    // The date is formatted as MM-dd-yyyy for the buffer parameters of a temporary usage driver.
    String sDate = dateutil.formatDate(dDate, "MM-dd-yyyy");
    // Without a caller driver, a temporary buffer driver is built for this store and date. It is
    // disposed of after the totals are read, while a driver passed in by the caller is left open
    // with its rows.
    if (ADriver == null) {
      String BufferParameters = "StoreID=" + AStoreId + "|Date=" + sDate;
      UsageDriver = new TAspectDriver("Aspect_Back_Office_Legitimate_Usage_Temp_File_Buffer",
          1, true, false, BufferParameters);
    } else
      UsageDriver = ADriver;

    // Passing null for RecurseList and TopItemInfo makes this a top-level explosion, which
    // refreshes the legit usage collections if they have expired.
    boolean bUsage = calcLegitimateUsage(ItemID, AStoreId, Qty1, Prefix1, Size1,
        UsageDriver, null, null);
    // Element 1 of the range totals is returned as the cost, or 0 when the usage failed.
    double[] dFields = UsageDriver.calcRangeTotals("Standard_Cost", true, "", -1, -1);
    if (ADriver == null)
      UsageDriver.dispose();

    InventoryMetrics.setMetric(TInventoryMetrics.ELAPSECALCPREPCOST, new java.util.Date().getTime() - start);

    // A failed explosion returns 0 even though partial rows may be in the driver and were
    // totalled.
    return (bUsage ? dFields[1] : 0);
  }

  /**
   * Same as the full overload with Qty2 set to 0. Note that Prefix1 comes before Size1 in both
   * signatures but after Qty2 in the longer one.
   */
  public static double calcPrice(String AStoreId, String AItemID,
      Date dDate, double Qty1, double Prefix1, String Size1,
      TAspectDriver ADriver) {
    return (calcPrice(AStoreId, AItemID, dDate, Qty1, 0, Prefix1, Size1,
        ADriver));
  }

  // This is a wrapper for calcPriceSub because we want to cache results for
  // this call
  public static Hashtable hashCalcPrice = new Hashtable();

  /**
   * Only items whose record type is 1 are priced; all others return 0. Results are cached unless a
   * driver is passed, since the driver must then be filled, and except for item "1855".
   */
  public static double calcPrice(String AStoreId, String AItemID, Date dDate,
      double Qty1, double Qty2, double Prefix1, String Size1, TAspectDriver ADriver) {
    if (AItemID.equalsIgnoreCase("1855")) {
      // Test point
    }
    int RecType = getItemRecordtype(AItemID, AStoreId);
    if (RecType != 1)
      return (0);

    if (!AItemID.equalsIgnoreCase("1855") && ADriver == null) {
      // Unlike the conversion caches, this key is not upper-cased, so a store or item ID written
      // in different case gets its own entry. The date enters as epoch milliseconds, so two
      // different times on the same day are separate keys.
      String Key = AStoreId + "_" + AItemID + "_"
          + Long.toString(dDate.getTime()) + "_" + Double.toString(Qty1) + "_" + Double.toString(Qty2) + "_" + Double.toString(Prefix1)
          + "_" + Size1;
      Object o = hashCalcPrice.get(Key);
      if (o != null) {
        Double toReturn = (Double) o;
        return (toReturn.doubleValue());
      } else {
        double d = calcPriceSub(AStoreId, AItemID, dDate, Qty1, Qty2, Prefix1,
            Size1, ADriver);
        hashCalcPrice.put(Key, new Double(d));
        return (d);
      }
    } else {
      return (calcPriceSub(AStoreId, AItemID, dDate, Qty1, Qty2, Prefix1,
          Size1, ADriver));
    }
  }

  /**
   * Store ID to its TInvoiceDetail. An entry is created on the store's first price request and
   * reused for every later one.
   */
  private static Hashtable hInvoiceDetail = new Hashtable();

  /**
   * Delegates to the store's TInvoiceDetail and records a count and an elapsed time.
   */
  public static double calcPriceSub(String AStoreId, String AItemID, Date AsDate,
      double Qty1, double Qty2, double Prefix1, String Size1,
      TAspectDriver ADriver) {
    InventoryMetrics.setMetric(TInventoryMetrics.CCALCPRICE, 1.0);
    long start = new java.util.Date().getTime();

    String sStoreID = AStoreId.toUpperCase();
    
    TInvoiceDetail atInvoiceDetail = (TInvoiceDetail) hInvoiceDetail.get(sStoreID);
    if (atInvoiceDetail == null) {
      atInvoiceDetail = new TInvoiceDetail(sStoreID);
      hInvoiceDetail.put(sStoreID, atInvoiceDetail);
    }
    
    double dQty2;
    // A zero Qty1 prices a single unit instead of nothing.
    if (Qty1 == 0)
      dQty2 = 1;
    else
      dQty2 = Qty1;
    double dReturn = atInvoiceDetail.calcPrice(AItemID, AsDate, dQty2, Qty2, Prefix1,
        Size1, ADriver);
    InventoryMetrics.setMetric(TInventoryMetrics.ELAPSECALCPRICE, new java.util.Date().getTime() - start);

    return (dReturn);
  }

  // Calculates the default purchase price based upon the default purchase
  // quantity and purchase unit
  public static double getDefaultPurchasePrice(String AStoreId, String sItemID,
      String sSizePrefix, double dQty, String sPurchaseSizeID) {
    // Counts calls to getDefaultPurchasePrice.
    InventoryMetrics.setMetric(TInventoryMetrics.CGETDEFAULTPURCHASEPRICE, 1.0);
    long start = new java.util.Date().getTime();

    double dPrice = 0;
    // The collection is requested on every call, with no cache in this class. Each value is a
    // comma-separated list of entries of the form "prefix|qty|size|price".
    TComboBoxColl DefaultPurchaseInfoColl = Application.AppCollections.getCollection(
        "Aspect_BackOffice_Default_Purchase_Info", "", "StoreID=" + AStoreId);
    for (int i = 0; i < DefaultPurchaseInfoColl.size(); i++) {
      TComboBoxColl.TComboBoxCollObj o = (TComboBoxColl.TComboBoxCollObj)DefaultPurchaseInfoColl.get(i);

      if (o.KeyValue.equalsIgnoreCase(sItemID) == true) {
        String s = o.Value;

        double dDefaultQty = -1.0;
        String sDefaultSize = "";
        dPrice = 0;

        // Each comma-separated entry is later split on "|" and must have at least four fields, or
        // the indexes a2[1] to a2[3] fail.
        String a[] = charutil.getSubStringArray(s, ',', true);

        for (int j = 0; j < a.length; j++) {
          String[] a2 = charutil.getSubStringArray(a[j], '|', true);

          // The first entry is kept as a fallback until an entry whose first field matches
          // sSizePrefix replaces it and stops the loop. For example, for "A|1|5|10.00,B|2|6|18.00"
          // with sSizePrefix "B", the result is qty 2, size 6, price 18.
          if (dDefaultQty < 0 || a2[0].equalsIgnoreCase(sSizePrefix)) {
            dDefaultQty = charutil.dval(a2[1]);
            sDefaultSize = a2[2];
            dPrice = charutil.dval(a2[3]);
          }

          if (a2[0].equalsIgnoreCase(sSizePrefix)) {
            break;
          }
        }

        // An item with no entries returns 0. This early return, like the next one, records no
        // elapsed time.
        if (dDefaultQty < 0) {
          return (0);
        }

        // If the requested quantity and size equal the default exactly, the stored price is
        // returned without a conversion.
        if (dDefaultQty == dQty && sDefaultSize.equalsIgnoreCase(sPurchaseSizeID)) {
          return (dPrice);
        }

        // The quantities are passed as size prefixes, with the price as Qty1. For example, a price
        // of 18 for 2 of size 6, requested as 4 of size 6: the conversion is 1*2/4 = 0.5, and the
        // price becomes 18/0.5 = 36.
        double dValue = convertPrice(sItemID, AStoreId, dPrice, dDefaultQty, sDefaultSize, dQty, sPurchaseSizeID);

        InventoryMetrics.setMetric(TInventoryMetrics.ELAPSEGETDEFAULTPURCHASEPRICE, new java.util.Date().getTime() - start);
        return (dValue);
      }
    }

    InventoryMetrics.setMetric(TInventoryMetrics.ELAPSEGETDEFAULTPURCHASEPRICE, new java.util.Date().getTime() - start);
    return (0);
  }

  // Put the default size into a string in the following format: "qty|size_id"
  public static String getDefaultPurchaseSize(String AStoreId, String sItemID,
      String sSizePrefix) {
    // Counts calls to getDefaultPurchaseSize.
    InventoryMetrics.setMetric(TInventoryMetrics.CGETDEFAULTPURCHASESIZE, 1.0);
    long start = new java.util.Date().getTime();

    // Unlike getDefaultPurchasePrice, this request filters on Record_Type=1.
    TComboBoxColl DefaultPurchaseInfoColl = Application.AppCollections.getCollection(
        "Aspect_BackOffice_Default_Purchase_Info", "Record_Type=1", "StoreID=" + AStoreId);
    for (int i = 0; i < DefaultPurchaseInfoColl.size(); i++) {
      TComboBoxColl.TComboBoxCollObj o = (TComboBoxColl.TComboBoxCollObj)DefaultPurchaseInfoColl.get(i);

      if (o.KeyValue.equalsIgnoreCase(sItemID)) {
        String s = o.Value;

        double dDefaultQty = -1.0;
        String sDefaultSize = "";

        String a[] = charutil.getSubStringArray(s, ',', true);
        for (int j = 0; j < a.length; j++) {
          String[] a2 = charutil.getSubStringArray(a[j], '|', true);

          System.out.println("getDefaultPurchaseSize j=" + j + " a[0]=" + a[0]);

          // Always set the default if we have no valid default to return
          if (dDefaultQty < 0 || a2[0].equalsIgnoreCase(sSizePrefix)) {
            dDefaultQty = charutil.dval(a2[1]);
            sDefaultSize = a2[2];
          }

          if (a2[0].equalsIgnoreCase(sSizePrefix)) {
            break;
          }
        }

        InventoryMetrics.setMetric(TInventoryMetrics.ELAPSEGETDEFAULTPURCHASESIZE, new java.util.Date().getTime() - start);

        // An item present but with no entries returns "", the same result as an item that is not
        // found.
        if (dDefaultQty < 0) {
          return ("");
        }

        // The quantity is formatted with "###.00"; for example, 2 with size "6" gives "2.00|6".
        return (charutil.formatNumber(dDefaultQty, "###.00") + "|" + sDefaultSize);
      }
    }

    System.out.println("getDefaultPurchaseSize could not find item: " + sItemID);
    InventoryMetrics.setMetric(TInventoryMetrics.ELAPSEGETDEFAULTPURCHASESIZE, new java.util.Date().getTime() - start);
    return ("");
  }

  /**
   * Reports whether any inventory activity exists for the date. It checks non-empty physical
   * count, waste count, prep log and mix files named "<name>.<MM-dd-yyyy>.bin", in that order, and
   * finally an invoice lookup; the first hit ends the search. The store directory is joined
   * directly to the file name, so it must end with a path separator.
   */
  public static boolean inventoryDataExists(String AStoreId, Date dDate) {
    boolean bReturn = false;

    String sDriverDir = (String) TFormulaEvaluator.eval("lookup(\"Aspect_BackOffice_Store_Directory_By_ID\",\""
        + AStoreId + "\")");

    String sDate = dateutil.formatDate(dDate, "MM-dd-yyyy");
    String sPathname = sDriverDir + "physical_count." + sDate + ".bin";
    File f = new File(sPathname);
    if (f.exists()) {
      if (f.length() > 0)
        bReturn = true;
    }

    if (!bReturn) {
      sPathname = sDriverDir + "waste_count." + sDate + ".bin";
      f = new File(sPathname);
      if (f.exists())
        if (f.length() > 0)
          bReturn = true;
    }

    if (!bReturn) {
      sPathname = sDriverDir + "prep_log." + sDate + ".bin";
      f = new File(sPathname);
      if (f.exists())
        if (f.length() > 0)
          bReturn = true;
    }

    if (!bReturn) {
      sPathname = sDriverDir + "mix." + sDate + ".bin";
      f = new File(sPathname);
      if (f.exists())
        if (f.length() > 0)
          bReturn = true;
    }

    if (!bReturn) {
      // Only consulted when no file matched. A non-blank invoice number for the date counts as
      // activity.
      String sInvoiceNumber = (String) TFormulaEvaluator.eval("lookup(\"Aspect_BackOffice_Lookup_Invoice_Number_By_Date\",\""
          + sDate + "\",0,\"StoreID=" + AStoreId + "\")");
      sInvoiceNumber = sInvoiceNumber.trim();
      if (sInvoiceNumber.length() > 0)
        bReturn = true;
    }

    return (bReturn);
  }

  /**
   * Copies the previous day's perpetual values into today's daily inventory summary. Both summary
   * files must exist, or an error string is returned before any driver is opened. On success, the
   * merge results of both passes are returned, separated by a newline.
   */
  public static String updatePerpetual(String AStoreId, Date dDate) {
    TAspectDriver PrevDailyInvSummaryDriver = null;
    TAspectDriver DailyInvSummaryDriver = null;
    String sDate = dateutil.formatDate(dDate, "MM-dd-yyyy");
    // The previous day is the calendar day before, also across a daylight saving change.
    GregorianCalendar calPrev = new GregorianCalendar();
    calPrev.setTime(dDate);
    calPrev.add(Calendar.DATE, -1);
    String sPrevDate = dateutil.formatDate(calPrev.getTime(), "MM-dd-yyyy");
           
    String sDriverDir = (String) TFormulaEvaluator.eval("lookup(\"Aspect_BackOffice_Store_Directory_By_ID\",\""
        + AStoreId + "\")");
    String sDailyInventorySummaryPath = sDriverDir + "inventory_summary." + sDate + ".bin";

    // Failures are reported through the returned text starting with "Error:" rather than by an
    // exception, so callers must inspect the string.
    if (dosutil.fileExists(sDailyInventorySummaryPath) == false) {
      String sErrLevel = "Error: Missing daily summary: "
          + sDailyInventorySummaryPath;
      return (sErrLevel);
    }

    String sDailyInventoryPrevSummaryPath = sDriverDir + "inventory_summary."
        + sPrevDate + ".bin";
    if (dosutil.fileExists(sDailyInventoryPrevSummaryPath) == false) {
      String sErrLevel = "Error: Missing daily summary: "
          + sDailyInventoryPrevSummaryPath;
      return (sErrLevel);
    }

    // The previous-day driver is filtered to records whose standard size passes isValidSize.
    // Absolute count minus filtered count gives the number of rejected records.
    PrevDailyInvSummaryDriver = new TAspectDriver(
        "Aspect_Back_Office_Daily_Inventory_Summary", 0,
        true, false, "StoreID=" + AStoreId + "|Date=" + sPrevDate + "|NoDepend=true");
    PrevDailyInvSummaryDriver.setActiveFilter("isValidSize(Standard_Size_Prefix,Standard_Size_Unit)",
        true);
    int iCount = PrevDailyInvSummaryDriver.getAbsoluteRecordCount() - PrevDailyInvSummaryDriver.getRecordCount();
    // Invalid sizes are only printed to the console; processing continues with the filtered
    // driver.
    if (iCount > 0) {
      String sErr = "Error: Invalid sizes found in "
          + iCount
          + " records in daily inventory summary for "
          + sPrevDate;
      System.out.println(sErr);
    }
    
    DailyInvSummaryDriver = new TAspectDriver(
        "Aspect_Back_Office_Daily_Inventory_Summary", 1,
        true, false, "StoreID=" + AStoreId + "|Date=" + sDate + "|NoDepend=true");
    DailyInvSummaryDriver.setActiveFilter("true", true);

    // Carry the previous day's perpetual forward into today's summary
    String sMergeFields = "Inventory_Item_ID";
    String sPrevDriverFieldList = "Previous_Day_Perpetual_Size_Prefix|Previous_Day_Perpetual_Size_Unit|Previous_Day_Perpetual_Quantity";
    String sFieldMapList = "Previous_Day_Perpetual_Size_Prefix=Standard_Size_Prefix|Previous_Day_Perpetual_Size_Unit=Standard_Size_Unit|Previous_Day_Perpetual_Quantity=Perpetual_To_Carry_Forward";

    // The first pass matches records on Inventory_Item_ID and maps the previous day's
    // Standard_Size_Prefix, Standard_Size_Unit and Perpetual_To_Carry_Forward into today's
    // Previous_Day_Perpetual fields.
    TDriverMerge dm = new TDriverMerge(false, DailyInvSummaryDriver, "",
        PrevDailyInvSummaryDriver, "", sMergeFields,
        sPrevDriverFieldList, sFieldMapList, false);
    long start = new java.util.Date().getTime();
    String sResults = dm.merge();
    long elapsed = new java.util.Date().getTime() - start;
    String sMsg = "updatePerpetual merge1: " + sResults + " [" + elapsed + "ms]";
    MainWin.appendToLog("invutil", "updatePerpetual", Thread.currentThread(), null,
        3, sMsg);

    sMergeFields = "Inventory_Item_ID";
    sPrevDriverFieldList = "Previous_Day_Perpetual_Size_Prefix|Previous_Day_Perpetual_Size_Unit|Previous_Day_Perpetual_Quantity|Size_Prefix|Size_Unit";
    sFieldMapList = "Previous_Day_Perpetual_Size_Prefix=Standard_Size_Prefix|Previous_Day_Perpetual_Size_Unit=Standard_Size_Unit|Previous_Day_Perpetual_Quantity=Perpetual_To_Carry_Forward";
    // The second pass uses the same match and mapping but adds Size_Prefix and Size_Unit to the
    // field list, and passes true for both constructor flags.
    dm = new TDriverMerge(true, DailyInvSummaryDriver, "",
        PrevDailyInvSummaryDriver, "", sMergeFields,
        sPrevDriverFieldList, sFieldMapList, true);
    start = new java.util.Date().getTime();
    String sResults2 = dm.merge();
    elapsed = new java.util.Date().getTime() - start;
    sMsg = "updatePerpetual merge2: " + sResults2 + " [" + elapsed + "ms]";
    MainWin.appendToLog("invutil", "updatePerpetual", Thread.currentThread(), null,
        3, sMsg);
    
    // Both drivers are disposed of only on this path; the early error returns happen before any
    // driver is created.
    PrevDailyInvSummaryDriver.dispose();
    DailyInvSummaryDriver.dispose();

    return (sResults + "\n" + sResults2);
  }

  /**
   * Gives callers the driver that holds the shared metrics, for example to display them.
   */
  public static TAspectDriver getInventoryMetricsDriver() {
    return(InventoryMetrics.getMetricsDriver());
  }
  
  /**
   * Lets code outside this class add to the same shared metrics under its own key.
   */
  public static boolean setInventoryMetric(String key, double delta) {
    return(InventoryMetrics.setMetric(key, delta));
  }
  
  /**
   * Resets the shared metrics for every store and caller at once.
   */
  public static void clearInventoryMetrics() {
    InventoryMetrics.clearMetrics();
  }
  
} // End of invutil
