/*
 * Exercises the back-office inventory utility against a private copy of the example data. A
 * one-time setup copies the data tree into a temporary directory, appends records only these tests
 * need, and points the application's data and temp tokens at the copy. The tests cover size
 * conversion, price and prep-cost sums, recipe explosion into usage rows, perpetual carry-forward
 * and lookups. Many read a metrics counter before and after a call and compare the difference, so
 * they do not depend on the order tests run in. Edits to data files go through edited, which
 * restores the file and resets the cache even when an assertion fails.
 */
package utility.backoffice;

import static org.junit.jupiter.api.Assertions.*;

import aspect.TMainWin;
import drivers.aspect.TAspectDriver;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import utility.objectutil;

// Values worked out by hand from example/data (see the comments). invutil caches by store, so
// each test uses quantities of its own and resets what it changes.
class InvutilTest {
    static final String STORE = "STORE1";
    /**
     * Tolerance for comparing computed doubles.
     */
    static final double EPS = 1e-9;
    @TempDir
    static Path tmp;
    static Path store;

    @BeforeAll
    static void copyData() throws Exception {
        // Relative path, resolved against the working directory the tests are started from.
        Path src = Path.of("example/data");
        Path data = tmp.resolve("data");
        // Files.walk lists the starting directory first and each directory before its contents.
        // Copying a directory creates an empty one, so every target folder exists before the files
        // inside it are copied.
        try (Stream<Path> files = Files.walk(src)) {
            // For the root itself, relativize gives an empty path, and data.resolve of it is data,
            // which creates the data directory.
            for (Path p : (Iterable<Path>) files::iterator)
                Files.copy(p, data.resolve(src.relativize(p).toString()));
        }
        // Kept for append and edited, which both resolve file names against this store folder.
        store = data.resolve(STORE);
        // test-only records: a size of unknown type 9 and the circular recipe 300 -> 301 -> 300
        append("sizes.bin", "90\tbad\t9\t1.0");
        // and the prep item 302 of a third of a dozen eggs, a quantity longer than its recipe field
        append("inventory_items.bin", "300\tLoop A\t2\t\t\t\t\t\t\t1.0\t19", "301\tLoop B\t2\t\t\t\t\t\t\t1.0\t19",
                "302\tThird\t2\t\t\t\t\t\t\t1.0\t19");
        append("recipes.bin", "300\t301\t1.0\t1.0\t19", "301\t300\t1.0\t1.0\t19", "302\t102\t0.3333333333333333\t1.0\t21");
        // and a bag of item 303, which has no item conversions
        append("custom_conversions.bin", "303\t30\t0.5");
        // The tokens end in "/"; the updatePerpetual test expects its error paths as the store
        // folder plus "/" plus the file name.
        TMainWin.Application.setTokenValue("datadir", data + "/");
        TMainWin.Application.setTokenValue("tempdir", tmp + "/");
    }

    /**
     * Each record is followed by a newline, so a later append starts on a fresh line. APPEND
     * without CREATE makes the write fail if the file is absent.
     */
    static void append(String file, String... lines) throws Exception {
        Files.writeString(store.resolve(file), String.join("\n", lines) + "\n", StandardOpenOption.APPEND);
    }

    /**
     * Parsed at midnight in the current default time zone, which matters for the test that
     * switches zones before calling it.
     */
    static Date day(String s) throws Exception {
        return new SimpleDateFormat("MM-dd-yyyy").parse(s);
    }

    /**
     * Unwraps the Number returned by convertSize. With equal sizes the first assertion below shows
     * the result is qty * p1 / p2: 3 * 2 / 6 = 1.
     */
    static double conv(String item, double qty, double p1, String s1, double p2, String s2) {
        return invutil.convertSize(item, STORE, qty, p1, s1, p2, s2).doubleValue();
    }

    /**
     * Scans the metrics records for the id and returns its Value. It returns 0 when no record
     * exists, so a counter that has never been incremented or has been cleared reads as 0.
     */
    static double metric(String id) {
        TAspectDriver d = invutil.getInventoryMetricsDriver();
        for (int i = 0; i < d.getRecordCount(); i++)
            if (id.equals(d.getField("Metric_ID", i)))
                return ((Double) d.getField("Value", i)).doubleValue();
        return 0;
    }

    /**
     * Opens the usage buffer filtered to this store and date; the filter joins key=value pairs
     * with "|".
     */
    static TAspectDriver usageDriver(String date) {
        return new TAspectDriver("Aspect_Back_Office_Legitimate_Usage_Temp_File_Buffer", 1, true, false,
                "StoreID=" + STORE + "|Date=" + date);
    }

    /**
     * Fields are compared as strings so that rows can be joined and matched against literal text.
     */
    static String str(TAspectDriver d, String field, int rec) {
        return objectutil.convertToString(d.getField(field, rec));
    }

    @Test
    void convertSizeBetweenSizeTypes() {
        assertEquals(1.0, conv("101", 3, 2, "11", 6, "11"), EPS);      // same size: 3*2/6
        assertEquals(8.0, conv("100", 2, 1, "2", 250, "1"), EPS);      // 2 l = 2000 ml = 8 x 250 ml
        assertEquals(500.0, conv("101", 1, 1, "2", 1, "10"), EPS);     // flour 2000 ml = 1000 g
        assertEquals(600.0, conv("102", 1, 1, "21", 1, "10"), EPS);    // a dozen eggs, 50 g each
        assertEquals(10.0, conv("101", 1, 1, "30", 1, "11"), EPS);     // custom: bag 0.1 per kg
        assertEquals(4.0, conv("101", 1, 1, "11", 1, "19"), EPS);      // size 19: 4 per kg
        assertEquals(1000.0, conv("101", 2, 1, "19", 1, "1"), EPS);    // 2 x 19 = 500 g = 1000 ml
    }

    @Test
    void recordedMultiplierIsReusedAlsoInReverse() {
        // Read before the calls so only the increase is checked, because other tests also convert
        // and can move the counter.
        double before = metric(TInventoryMetrics.CCONVERSIONUSEDCACHE);
        assertEquals(550.0, conv("102", 11, 1, "20", 1, "10"), EPS);   // computed, 50 recorded
        // The first eggs-to-grams conversion computes its multiplier (550 / 11 = 50) and records
        // it, so the cache counter has not moved yet.
        assertEquals(before, metric(TInventoryMetrics.CCONVERSIONUSEDCACHE), EPS);
        assertEquals(100.0, conv("102", 2, 1, "20", 1, "10"), EPS);    // 2*50
        assertEquals(3.0, conv("102", 150, 1, "10", 1, "20"), EPS);    // reverse: 150/50
        // The forward call (2 * 50) and the reverse call (150 / 50) each reuse the recorded 50,
        // adding exactly 2.
        assertEquals(before + 2, metric(TInventoryMetrics.CCONVERSIONUSEDCACHE), EPS);
        assertEquals(0.0, conv("100", 0, 1, "1", 1, "10"), EPS);       // a zero qty records 1, not NaN
        // The multiplier recorded by the zero-quantity call is usable afterwards: 5 converts to 5,
        // not NaN.
        assertEquals(5.0, conv("100", 5, 1, "1", 1, "10"), EPS);
    }

    @Test
    void modifiedCallsMakeTheNextConversionReload() throws Exception {
        // Baseline with a litre of 1000 ml: 7 l = 7000 ml.
        assertEquals(7000.0, conv("100", 7, 1, "2", 1, "1"), EPS);
        edited("sizes.bin", "l\t1\t1000.0", "l\t1\t2000.0", () -> {
            assertEquals(8000.0, conv("100", 8, 1, "2", 1, "1"), EPS); // cached until told
            invutil.sizesModified(STORE);
            // Only after sizesModified is the doubled litre read: 7 * 2000 = 14000.
            assertEquals(14000.0, conv("100", 7, 1, "2", 1, "1"), EPS);
        }, () -> invutil.sizesModified(STORE));
        // Back to 7000 proves that the reset runnable reloaded the restored file.
        assertEquals(7000.0, conv("100", 7, 1, "2", 1, "1"), EPS);

        // Custom conversion of 0.1 bag per kg: 3 bags = 3 / 0.1 = 30 kg. Doubling it to 0.2 gives
        // 15.
        assertEquals(30.0, conv("101", 3, 1, "30", 1, "11"), EPS);
        edited("custom_conversions.bin", "101\t30\t0.1", "101\t30\t0.2", () -> {
            invutil.conversionsModified(STORE);
            assertEquals(15.0, conv("101", 3, 1, "30", 1, "11"), EPS);
        }, () -> invutil.conversionsModified(STORE));
        assertEquals(30.0, conv("101", 3, 1, "30", 1, "11"), EPS);

        // 3 l of milk = 3 kg. Halving the last field of the milk record halves the result to 1.5.
        assertEquals(3.0, conv("100", 3, 1, "2", 1, "11"), EPS);
        edited("inventory_items.bin", "Milk\t1\t1000.0\t1000.0", "Milk\t1\t1000.0\t500.0", () -> {
            invutil.itemConversionsModified(STORE);
            assertEquals(1.5, conv("100", 3, 1, "2", 1, "11"), EPS);
        }, () -> invutil.itemConversionsModified(STORE));
        assertEquals(3.0, conv("100", 3, 1, "2", 1, "11"), EPS);
    }

    /**
     * Swaps one piece of text in a store file, runs body, then always writes the original back and
     * runs reset. Without the finally block, a failing assertion would leave edited data and a
     * stale cache for later tests.
     */
    static void edited(String file, String from, String to, Runnable body, Runnable reset) throws Exception {
        Path p = store.resolve(file);
        String orig = Files.readString(p);
        // Fails loudly if the expected text is absent; otherwise replace would change nothing and
        // the test would check the unedited data.
        assertTrue(orig.contains(from));
        Files.writeString(p, orig.replace(from, to));
        try {
            body.run();
        } finally {
            Files.writeString(p, orig);
            reset.run();
        }
    }

    @Test
    void convertPriceConvertsThePrice() {
        // Prices convert inversely to quantities. 1 kg = 1000 g, so 10 a kg is 0.01 a g. 1 l of
        // flour is 0.5 kg, so 2 a litre is 4 a kg.
        assertEquals(0.01, invutil.convertPrice("101", STORE, 10.0, 1, "11", 1, "10"), EPS); // 10/kg
        assertEquals(4.0, invutil.convertPrice("101", STORE, 2.0, 1, "2", 1, "11"), EPS);    // 1 l = 0.5 kg
    }

    @Test
    void calcLegitimateUsageExplodesNestedRecipes() {
        TAspectDriver d = usageDriver("01-12-2024");
        // Returns true when the whole recipe tree was exploded. The last two arguments are passed
        // as null.
        assertTrue(invutil.calcLegitimateUsage("201", STORE, 1, 1, "19", d, null, null));
        // cake = 0.5 batch dough (500 g flour, 2 eggs, 250 ml milk a batch) + 200 g sugar
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < d.getRecordCount(); i++)
            rows.add(str(d, "Usage_Type", i) + " " + str(d, "Top_Item_ID", i) + " " + str(d, "Batch_Item_ID", i) + " "
                    + str(d, "Inventory_Item_ID", i) + " " + str(d, "Quantity", i) + " " + str(d, "Size_Unit", i));
        // Batch rows (type 0) for the cake and for the dough come first, then ingredient rows
        // (type 1), with dough's ingredients before the cake's own sugar. With half a batch of
        // dough: flour 0.5 * 500 g = 0.25 kg, eggs 0.5 * 2 = 1, milk 0.5 * 250 ml = 0.125 l.
        assertEquals(List.of("0 201 201 201 1.0 19", "0 201 200 200 0.5 19", "1 201 200 101 0.25 11",
                "1 201 200 102 1.0 20", "1 201 200 100 0.125 2", "1 201 201 103 0.2 11"), rows);
        // Every row also carries the top item's quantity and size; row 4, the milk, is checked.
        assertEquals("1.0 19", str(d, "Top_Item_Qty", 4) + " " + str(d, "Top_Item_Size_Unit", 4));
        // the batch rows cost 0, the ingredients their invoice cost (see calcPrepCost)
        assertEquals(0.0, (Double) d.getField("Standard_Cost", 1), EPS);
        // Flour 0.25 kg at 1.50 a kg = 0.375.
        assertEquals(0.375, (Double) d.getField("Standard_Cost", 2), EPS);
        // 3 batches of 302 use a dozen eggs (its quantity is cut to the 11 characters 0.333333333)
        TAspectDriver d3 = usageDriver("01-12-2024");
        invutil.calcLegitimateUsage("302", STORE, 3, 1, "19", d3, null, null);
        // 3 * 0.333333333 = 0.999999999 dozen, just under 12 units, so the tolerance is looser
        // than EPS.
        assertEquals(12.0, (Double) d3.getField("Quantity", 1), 1e-6);
    }

    /**
     * Worked sum for the cake: 0.375 flour + 0.25 egg + 0.125 * 1.50 = 0.1875 milk + 0.2 * 2 = 0.4
     * sugar = 1.2125.
     */
    @Test
    void calcPrepCostSumsIngredientInvoiceCosts() throws Exception {
        // 2 batches of dough on 01-11: 1 kg flour 1.00 + 4 eggs 1.00 + 0.5 l milk 0.50
        assertEquals(2.5, invutil.calcPrepCost(STORE, "200", day("01-11-2024"), 2, 1, "19", null), EPS);
        // cake on 01-12: flour 0.25 kg at 1.50 + egg 0.25 + milk 0.125 l at 1.50 + sugar 0.2 kg at 2
        assertEquals(1.2125, invutil.calcPrepCost(STORE, "201", day("01-12-2024"), 1, 1, "19", null), EPS);
    }

    @Test
    void calcPriceUsesLatestInvoiceLineOnOrBeforeTheDate() throws Exception {
        // 20 for 2 x 10 kg is 1 a kg, so 3 kg costs 3. The later line of 15 for 10 kg is 1.5 a kg,
        // so 3 kg costs 4.5.
        assertEquals(3.0, invutil.calcPrice(STORE, "101", day("01-11-2024"), 3, 1, "11", null), EPS); // 20 for 2 x 10 kg
        assertEquals(4.5, invutil.calcPrice(STORE, "101", day("01-12-2024"), 3, 1, "11", null), EPS); // 15 a 10 kg bag
        // No invoice line on or before this day, so the price is 0.
        assertEquals(0.0, invutil.calcPrice(STORE, "101", day("01-09-2024"), 3, 1, "11", null), EPS);
        assertEquals(0.0, invutil.calcPrice(STORE, "200", day("01-12-2024"), 3, 1, "19", null), EPS); // prep item
        TAspectDriver d = usageDriver("01-11-2024"); // a driver handed in receives one usage row
        invutil.calcPrice(STORE, "101", day("01-11-2024"), 3, 1, "11", d);
        // The row records type 1, the item and the quantity, prefix and size exactly as passed.
        assertEquals("1: 1 101 3.0 1.0-11", d.getRecordCount() + ": " + str(d, "Usage_Type", 0) + " "
                + str(d, "Inventory_Item_ID", 0) + " " + str(d, "Quantity", 0) + " " + str(d, "Size_Prefix", 0) + "-" + str(d, "Size_Unit", 0));
    }

    @Test
    void defaultPurchasePriceAndSize() {
        // The result is price and size joined by "|". An item that is not Record_Type 1 gives an
        // empty string.
        assertEquals("1.00|30", invutil.getDefaultPurchaseSize(STORE, "101", "2"));
        assertEquals("10.00|11", invutil.getDefaultPurchaseSize(STORE, "101", "9")); // first entry
        assertEquals("", invutil.getDefaultPurchaseSize(STORE, "200", "1"));        // not Record_Type 1
        assertEquals(10.0, invutil.getDefaultPurchasePrice(STORE, "101", "1", 10, "11"), EPS);
        // A bag of 10 kg for 15 is 1.5 a kg, so 5 kg = 7.5. Four litres for 4 is 1 a litre.
        assertEquals(7.5, invutil.getDefaultPurchasePrice(STORE, "101", "2", 5, "11"), EPS); // bag 15 = 10 kg
        assertEquals(1.0, invutil.getDefaultPurchasePrice(STORE, "100", "1", 1, "2"), EPS);  // 4 l for 4
    }

    @Test
    void inventoryDataExists() throws Exception {
        assertTrue(invutil.inventoryDataExists(STORE, day("01-11-2024")));  // physical count file
        assertTrue(invutil.inventoryDataExists(STORE, day("01-12-2024")));  // invoice INV-2
        // A day with neither a count file nor an invoice.
        assertFalse(invutil.inventoryDataExists(STORE, day("01-13-2024")));
    }

    @Test
    void updatePerpetualCarriesYesterdayForward() throws Exception {
        // Prefix for the expected error paths, matching the datadir token's trailing "/".
        String dir = store + "/";
        // The day's own summary is missing. The next call shows the previous day's summary is
        // required as well.
        assertEquals("Error: Missing daily summary: " + dir + "inventory_summary.01-13-2024.bin",
                invutil.updatePerpetual(STORE, day("01-13-2024")));
        assertEquals("Error: Missing daily summary: " + dir + "inventory_summary.01-09-2024.bin",
                invutil.updatePerpetual(STORE, day("01-10-2024")));
        // On a 23-hour day, midnight minus 24 hours lands on the evening two days back, so the
        // previous day must be found by calendar day.
        TimeZone tz = TimeZone.getDefault(); // the day after a daylight saving change: the day before
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // Creating the day's own summary first means the error can only concern the previous
            // day's file.
            Files.createFile(store.resolve("inventory_summary.03-11-2024.bin"));
            assertEquals("Error: Missing daily summary: " + dir + "inventory_summary.03-10-2024.bin",
                    invutil.updatePerpetual(STORE, day("03-11-2024")));
        } finally {
            TimeZone.setDefault(tz);
        }
        // Success is any message that does not start with "Error".
        assertFalse(invutil.updatePerpetual(STORE, day("01-11-2024")).startsWith("Error"));
        TAspectDriver d = new TAspectDriver("Aspect_Back_Office_Daily_Inventory_Summary", 0, true, false,
                "StoreID=" + STORE + "|Date=01-11-2024");
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < d.getRecordCount(); i++)
            rows.add(str(d, "Inventory_Item_ID", i) + " " + str(d, "Previous_Day_Perpetual_Quantity", i) + " "
                    + str(d, "Previous_Day_Perpetual_Size_Prefix", i) + "-" + str(d, "Previous_Day_Perpetual_Size_Unit", i)
                    + " " + str(d, "Size_Prefix", i) + "-" + str(d, "Size_Unit", i));
        // Each item's previous-day perpetual quantity and size are carried into the day's summary.
        assertEquals(List.of("100 3.0 1.0-2 1.0-2", "101 12.5 1.0-11 1.0-11", "102 24.0 1.0-20 1.0-20"), rows);
    }

    @Test
    void itemAndSizeLookups() {
        assertEquals("Flour [101]", invutil.getItemName("101", STORE));
        assertEquals(1, invutil.getItemRecordtype("101", STORE));
        assertEquals(2, invutil.getItemRecordtype("200", STORE));
        assertEquals("batch", invutil.getSizeDescription("19", STORE));
        // formatQty gives the quantity, then prefix-size. A zero quantity is left out, giving only
        // "4-l".
        assertEquals("2.5 1-l", invutil.formatQty(2.5, 1, "2", STORE));
        assertEquals("4-l", invutil.formatQty(0, 4, "2", STORE));
    }

    @Test
    void metricsAreCountedReadAndCleared() {
        // Cleared first so the counts below can be checked as absolute values.
        invutil.clearInventoryMetrics();
        assertEquals(250.0, conv("101", 0.25, 1, "11", 1, "10"), EPS);
        // The return value is ignored; only the counter it bumps is checked.
        invutil.getDefaultPurchaseSize(STORE, "103", "1");
        assertEquals(1.0, metric(TInventoryMetrics.CCONVERTSIZE), EPS);
        assertEquals(1.0, metric(TInventoryMetrics.CGETDEFAULTPURCHASESIZE), EPS);
        invutil.clearInventoryMetrics();
        // Clearing removes the records entirely rather than zeroing them.
        assertEquals(0, invutil.getInventoryMetricsDriver().getRecordCount());
    }

    @Test
    void missingPrefixOrSizeGivesZero() {
        // One counter per case below, in the same order: prefix 0 and empty size on the source
        // side, then prefix 0 and size "0" on the target side.
        String[] ids = {TInventoryMetrics.CMISSINGPREFIX1, TInventoryMetrics.CMISSINGSIZE1,
            TInventoryMetrics.CMISSINGPREFIX2, TInventoryMetrics.CMISSINGSIZE2};
        double[] before = new double[ids.length];
        for (int i = 0; i < ids.length; i++)
            before[i] = metric(ids[i]);
        // Quantity 17 is used only here, so no multiplier recorded by another test can answer the
        // call.
        assertEquals(0.0, conv("101", 17, 0, "2", 1, "10"), EPS);
        assertEquals(0.0, conv("101", 17, 1, "", 1, "10"), EPS);
        assertEquals(0.0, conv("101", 17, 1, "2", 0, "10"), EPS);
        assertEquals(0.0, conv("101", 17, 1, "2", 1, "0"), EPS);
        for (int i = 0; i < ids.length; i++)
            assertEquals(before[i] + 1, metric(ids[i]), EPS, ids[i]);
    }

    @Test
    void unknownSizeOrSizeTypeGivesZero() {
        double e1 = metric(TInventoryMetrics.CERRORCONVERSION1);
        double e2 = metric(TInventoryMetrics.CERRORCONVERSION2);
        double e4 = metric(TInventoryMetrics.CERRORCONVERSION4);
        // Size 90 is the type-9 record appended in setup. Each of the three cases raises one of
        // the three error counters by one.
        assertEquals(0.0, conv("101", 19, 1, "90", 1, "10"), EPS);  // size 90 has type 9
        assertEquals(0.0, conv("101", 19, 1, "10", 1, "90"), EPS);
        assertEquals(0.0, conv("101", 19, 1, "77", 1, "10"), EPS);  // no size 77
        assertEquals(e1 + 1, metric(TInventoryMetrics.CERRORCONVERSION1), EPS);
        assertEquals(e2 + 1, metric(TInventoryMetrics.CERRORCONVERSION2), EPS);
        assertEquals(e4 + 1, metric(TInventoryMetrics.CERRORCONVERSION4), EPS);
        // Item 303 has only the custom bag conversion appended in setup, so there is no route from
        // a bag to size 11 or to size 19.
        assertEquals(0.0, conv("303", 1, 1, "30", 1, "11"), EPS);  // no item conversion for size 11
        assertEquals(0.0, conv("303", 1, 1, "30", 1, "19"), EPS);  // nor for size 19
    }

    @Test
    void circularRecipeFails() {
        TAspectDriver d = usageDriver("01-12-2024");
        // The recipe 300 -> 301 -> 300 loops, and the call reports failure instead of succeeding.
        assertFalse(invutil.calcLegitimateUsage("300", STORE, 1, 1, "19", d, null, null));
        assertEquals(2, d.getRecordCount()); // the batch rows of 300 and 301 before the cycle
    }
}
