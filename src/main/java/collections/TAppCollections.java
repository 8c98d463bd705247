/*
 * Loads collection definitions once from collections.txt and turns each one into a TComboBoxColl.
 * getCollection opens the named driver, applies an optional filter, and evaluates the key and
 * value formulas for every visible record. getDefinition fills a shared table on its first call
 * under the class lock, and getCollection and TCache both read definitions through it. Token names
 * in braces inside the formulas are replaced before the formulas are evaluated.
 */
package collections;

import aspect.Aspect;
import aspect.TMainWin;

import drivers.aspect.TAspectDriver;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import utility.TFormulaEvaluator;

/**
 * Builds lookup collections from collections.txt on the class path, one line a collection:
 * CollectionID|DriverID|KeyFormula|ValueFormula.
 */
public class TAppCollections {
    private static Hashtable hashDefinitions=null;

    /** {DriverID, KeyFormula, ValueFormula} of a collection, or null when it is not defined. */
    public static synchronized String[] getDefinition(String strCollectionID) {
        // The table is built lazily. A missing resource or a read error leaves it empty or partial
        // for the rest of the run, because it is never null again.
        if (hashDefinitions==null) {
            hashDefinitions=new Hashtable();
            InputStream in=TAppCollections.class.getResourceAsStream("/collections.txt");
            if (in!=null) {
                try (BufferedReader reader=new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    String strLine;
                    while ((strLine=reader.readLine())!=null) {
                        if (strLine.trim().length()==0 || strLine.startsWith("#")) continue;
                        // The limit of 4 keeps any further bar inside the value formula; for
                        // example, A|D|K|X|Y gives the value formula X|Y.
                        String[] arParts=strLine.split("\\|", 4);
                        // Lines with fewer than four parts are dropped silently. The ID key is
                        // trimmed and upper-cased and the driver ID is trimmed, but both formulas
                        // are kept untrimmed.
                        if (arParts.length==4) hashDefinitions.put(arParts[0].trim().toUpperCase(), new String[] {arParts[1].trim(), arParts[2], arParts[3]});
                    }
                } catch (Exception e) {
                    Aspect.MainWin.appendToLog("TAppCollections", "getDefinition", Thread.currentThread(), null, 4, "Error reading collections.txt: " + e);
                }
            }
        }
        // The lookup ignores case and surrounding spaces; a null ID throws.
        return (String[]) hashDefinitions.get(strCollectionID.trim().toUpperCase());
    }

    public TComboBoxColl getCollection(String strCollectionID, String strFilter, String strParams) {
        TComboBoxColl aColl=new TComboBoxColl();
        String[] arDefinition=getDefinition(strCollectionID);
        if (arDefinition==null) {
            Aspect.MainWin.appendToLog("TAppCollections", "getCollection", Thread.currentThread(), null, 4, "Undefined collection " + strCollectionID);
            // An undefined ID yields an empty collection, not null.
            return aColl;
        }
        // Mode 0 means dispose never writes the file back, because save only writes in mode 1.
        TAspectDriver aDriver=new TAspectDriver(arDefinition[0], 0, true, false, strParams);
        if ((strFilter!=null) && (strFilter.trim().length()>0)) aDriver.setActiveFilter(strFilter, true);
        String strKeyFormula=TMainWin.Application.parse_tokens(arDefinition[1]);
        String strValueFormula=TMainWin.Application.parse_tokens(arDefinition[2]);
        TFormulaEvaluator aEvaluator=aDriver.getFormulaEvaluator();
        // Once a filter is set, i is a filtered record number, so only the matching records become
        // items.
        for (int i=0; i<aDriver.getRecordCount(); i++) {
            aColl.add(TFormulaEvaluator.convertToString(aEvaluator.getFormulaValue(strKeyFormula, i, -1)),
                TFormulaEvaluator.convertToString(aEvaluator.getFormulaValue(strValueFormula, i, -1)));
        }
        aDriver.dispose();
        return aColl;
    }

    public TComboBoxColl getCollection(String strCollectionID, String strFilter, String strSort, boolean bool, String strParams, String str) {
        // A null filter is passed on, so strFilter, strSort, bool and str have no effect here.
        return getCollection(strCollectionID, null, strParams);
    }
}
