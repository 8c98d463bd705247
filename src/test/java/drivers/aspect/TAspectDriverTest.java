/*
 * Tests TAspectDriver over tab-separated files in a temporary data folder, together with formulas,
 * lookup collections, the formula cache's change check and TDriverMerge. The Group value in a
 * driver's argument string picks folder A or B. Drivers made with second argument 0 are not
 * expected to write, and those made with 1 are, so tests check field values, counts and what
 * reaches the files.
 */
package drivers.aspect;

import static org.junit.jupiter.api.Assertions.*;

import aspect.TMainWin;

import collections.TComboBoxColl;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import utility.TDriverMerge;
import utility.TFormulaEvaluator;

/** Drivers, formulas, collections, the cache and the merge that the three classes run through. */
public class TAspectDriverTest {
    @TempDir
    Path dir;

    @BeforeEach
    void setUp() throws Exception {
        TMainWin.Application.setTokenValue("datadir", dir + "/");
        // Total is not a column, yet it reads as Qty times Price: Apple 3, Pear 10, Plum 4.
        write("A/stock.bin", "ID\tName\tQty\tPrice\n1\tApple\t2\t1.5\n2\tPear\t5\t2.0\n3\tPlum\t1\t4.0\n");
        // B has no Name column. ID 2 matches Pear in A, and ID 9 is new.
        write("B/stock.bin", "ID\tQty\tPrice\n2\t7\t3.0\n9\t4\t0.5\n");
    }

    private void write(String strName, String strContent) throws Exception {
        Files.createDirectories(dir.resolve(strName).getParent());
        Files.writeString(dir.resolve(strName), strContent);
    }

    @Test
    void filterAndFormulaField() {
        TAspectDriver aDriver=new TAspectDriver("Test_Stock", 0, true, false, "Group=A");
        aDriver.setActiveFilter("Total >= 4", true);
        // Only Pear (10) and Plum (4) pass Total >= 4, out of the 3 records in the file.
        assertEquals(2, aDriver.getRecordCount());
        assertEquals(3, aDriver.getAbsoluteRecordCount());
        assertEquals("Pear", aDriver.getField("Name", 0));
        assertEquals(10.0, aDriver.getField("Total", 0));
        // Plum is absolute record 2 and filtered record 1. Apple, record 0, is filtered out and
        // gives -1.
        assertEquals(1, aDriver.getFilteredIndex(2));
        assertEquals(-1, aDriver.getFilteredIndex(0));
        // The result is the count 2 and the sum 10 + 4 = 14.
        assertArrayEquals(new double[] {2, 14}, aDriver.calcRangeTotals("Total", true, "", -1, -1));
    }

    @Test
    void equalityOperatorsWithFieldsAndParameters() {
        TAspectDriver aDriver=new TAspectDriver("Test_Stock", 0, true, false, "Group=A|Wanted=Pear");
        TFormulaEvaluator aEvaluator=aDriver.getFormulaEvaluator();
        // The leading "=" is optional, and Wanted is read from the argument string. Record 1 is
        // Pear and record 0 is Apple.
        assertEquals(Boolean.TRUE, aEvaluator.getFormulaValue("=Name = Wanted", 1, -1));
        assertEquals(Boolean.FALSE, aEvaluator.getFormulaValue("Name = Wanted", 0, -1));
        // Operators inside the quoted text are not parsed, and Apple's Qty is 2, so both tests are
        // true.
        assertEquals(Boolean.TRUE, aEvaluator.getFormulaValue("Name <> \"a = b <> c\" && Qty <> 3", 0, -1));
        assertEquals("A", aEvaluator.getFormulaValue("Group", 0, -1));
        // An unknown name and an unfinished expression both give null rather than throwing.
        assertNull(aEvaluator.getFormulaValue("Unknown", 0, -1));
        assertNull(aEvaluator.getFormulaValue("Qty * (", 0, -1));
    }

    @Test
    void changeSavedAndReadAgain() throws Exception {
        TAspectDriver aDriver=new TAspectDriver("Test_Stock", 1, true, false, "Group=A");
        aDriver.putField("Name", 0, "Green\tApple\\1");
        aDriver.putField("Qty", 0, Integer.valueOf(4));
        // The expected text shows the tab stored as \t and the backslash doubled.
        aDriver.clearWriteBuffer();
        assertTrue(Files.readString(dir.resolve("A/stock.bin")).contains("Green\\tApple\\\\1\t4\t1.5"));
        aDriver.putField("Qty", 0, Integer.valueOf(99));
        // After clearBuffer, 99 is still read. The fresh drivers below show that it also reached
        // the file.
        aDriver.clearBuffer();
        assertEquals(99, aDriver.getField("Qty", 0));
        assertEquals("Green\tApple\\1", new TAspectDriver("Test_Stock", 0, true, false, "Group=A").getField("Name", 0));
        // a read-only driver never writes
        TAspectDriver aReadOnly=new TAspectDriver("Test_Stock", 0, true, false, "Group=A");
        // The change on a driver made with 0 is dropped on dispose, so the file keeps 99.
        aReadOnly.putField("Qty", 0, Integer.valueOf(1));
        aReadOnly.dispose();
        assertEquals(99, new TAspectDriver("Test_Stock", 0, true, false, "Group=A").getField("Qty", 0));
    }

    @Test
    void collectionWithFilterAndRepeatedKey() throws Exception {
        write("ST01/inventory_items.bin", "ID\tName\tRecord_Type\n100\tMilk\t1\n100\tMilk B\t1\n200\tDough\t2\n");
        TComboBoxColl aColl=TMainWin.Application.AppCollections.getCollection("Aspect_BackOffice_Lookup_Inventory_Item_Name_by_ID", "Record_Type=1", "StoreID=ST01");
        // The filter keeps the two type-1 records. Key 100 appears twice, and its first value,
        // Milk, is the one returned.
        assertEquals(2, aColl.size());
        assertEquals("Milk", aColl.getValueOfKey("100"));
        assertNull(aColl.getValueOfKey("200"));
        // lookup is given no Record_Type filter, so the type-2 record is found here.
        assertEquals("Dough", TFormulaEvaluator.eval("lookup(\"Aspect_BackOffice_Lookup_Inventory_Item_Name_by_ID\",\"200\",0,\"StoreID=ST01\")"));
        // A missing key gives "" from lookup, while the collection gives null.
        assertEquals("", TFormulaEvaluator.eval("lookup(\"Aspect_BackOffice_Lookup_Inventory_Item_Name_by_ID\",\"999\",0,\"StoreID=ST01\")"));
    }

    @Test
    void collectionStateChangedWhenTheFileChanges() throws Exception {
        write("ST02/inventory_items.bin", "ID\tName\n100\tMilk\n");
        String strCollection="Aspect_BackOffice_Lookup_Inventory_Item_Name_by_ID";
        assertFalse(TFormulaEvaluator.getCache().collectionStateChanged(strCollection, "true", "StoreID=ST02", "h"));
        assertFalse(TFormulaEvaluator.getCache().collectionStateChanged(strCollection, "true", "StoreID=ST02", "h"));
        write("ST02/inventory_items.bin", "ID\tName\n100\tMilk\n101\tFlour\n");
        // Each call compares with the state it saw last, so the rewritten file reports true once
        // and then false again.
        assertTrue(TFormulaEvaluator.getCache().collectionStateChanged(strCollection, "true", "StoreID=ST02", "h"));
        assertFalse(TFormulaEvaluator.getCache().collectionStateChanged(strCollection, "true", "StoreID=ST02", "h"));
    }

    @Test
    void mergeUpdatesMatchesAndAddsMissing() throws Exception {
        TAspectDriver aTarget=new TAspectDriver("Test_Stock", 1, true, false, "Group=A");
        TAspectDriver aSource=new TAspectDriver("Test_Stock", 0, true, false, "Group=B");
        // Qty and Price are copied by ID, with Price taken from the source's Total. ID 2 gets Qty
        // 7 and Price 7 × 3.0 = 21.0, and ID 9 is added with Price 4 × 0.5 = 2.0.
        String strResult=new TDriverMerge(true, aTarget, "", aSource, "", "ID", "Qty|Price", "Price=Total", false).merge();
        assertEquals("Source records: 2 Matched: 1 Updated: 1 Added: 1", strResult);
        // Disposing the target writes the merge out before the file is read again.
        aTarget.dispose();
        TAspectDriver aMerged=new TAspectDriver("Test_Stock", 0, true, false, "Group=A");
        assertEquals(4, aMerged.getRecordCount());
        assertEquals(7, aMerged.getField("Qty", 1));
        assertEquals(21.0, aMerged.getField("Price", 1));
        // Name is not in the field list, so the matched record keeps it.
        assertEquals("Pear", aMerged.getField("Name", 1));
        assertEquals("9", aMerged.getField("ID", 3));
        assertEquals(2.0, aMerged.getField("Price", 3));
        // with onlyMissing a matched record is left alone
        new TDriverMerge(false, aMerged, "", aSource, "", "ID", "Qty", "", true).merge();
        // Qty stays 7, not the source's value, because only missing records are added.
        assertEquals(7, aMerged.getField("Qty", 1));
    }
}
