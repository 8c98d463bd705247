/*
 * Holds a driver's records as Object arrays, one slot per definition field, read from a
 * tab-separated file whose first line names the columns. When a filter list of absolute indexes is
 * set, it maps the record numbers used by getField, putField and deleteRecord, and getRecordCount
 * counts it. Formula fields are computed on each read through a TFormulaEvaluator bound to this
 * driver, and writes mark the driver modified. In mode 1, clearWriteBuffer, clearBuffer and
 * dispose write the stored fields back through save; other modes never write.
 */
package drivers.aspect;

import aspect.Aspect;
import aspect.TMainWin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import utility.TFormulaEvaluator;
import utility.asciifiles.TAsciiInput;
import utility.asciifiles.TAsciiOutput;
import utility.charutil;
import utility.objectutil;

/**
 * The records of one DriverID. The definition is read from drivers/<DriverID>.txt on the class
 * path, the records from the text file its file= template names (none: in memory only).
 * Record numbers are indexes in the filtered list; with no filter set they are absolute.
 */
public class TAspectDriver implements TDriverInterface {
    private static TMainWin MainWin=Aspect.MainWin;
    private TAppDriversObject AppDriversObject;
    /**
     * Only mode 1 lets save write the file.
     */
    private int Mode;
    private Hashtable hashParams;
    /**
     * Null when the definition has no file= line or does not exist; such a driver lives only in
     * memory.
     */
    private String strFileName=null;
    private TDriverStruct DriverStruct=new TDriverStruct();
    /**
     * Each element is an Object[] in FieldColl order; slots of formula fields exist but getField
     * never reads them.
     */
    private ArrayList arRecords=new ArrayList();
    /**
     * Holds the absolute indexes of the visible records in filtered order, or null when every
     * record is visible.
     */
    private ArrayList arFilter=null;
    /**
     * Kept so that clearBuffer can rebuild the filter after reading the records again.
     */
    private String strActiveFilter=null;
    /**
     * Set by putFieldAbsolute and by deleting a stored record; save does nothing while it is
     * false.
     */
    private boolean boolModified=false;
    /**
     * Records below this absolute index came from the file or the last save; records at or past it
     * were appended since then.
     */
    private int intStoredCount=0;

    public TAspectDriver(String strDriverID, int intMode, boolean bool1, boolean bool2, String strParams) {
        AppDriversObject=new TAppDriversObject(strDriverID);
        Mode=intMode;
        // The order matters: parameters must exist before the template is expanded, and the file
        // name must exist before records are read.
        hashParams=parseParams(strParams);
        String strTemplate=readDefinition(strDriverID, DriverStruct);
        // With no file= line the file name stays null and readRecords leaves the driver empty.
        if (strTemplate!=null) strFileName=parseTemplate(strTemplate, hashParams);
        readRecords();
    }

    /** Parameters Name=Value|Name=Value by upper-cased name. */
    private static Hashtable parseParams(String strParams) {
        Hashtable hashResult=new Hashtable();
        String[] arParams=charutil.getSubStringArray(strParams, '|', true);
        for (int i=0; (arParams!=null) && (i<arParams.length); i++) {
            int intPos=arParams[i].indexOf('=');
            // Entries with no = sign, or with = at position 0, are dropped. The value keeps its
            // spaces and any later = signs; for example, "Store= A=B" maps STORE to " A=B".
            if (intPos>0) hashResult.put(arParams[i].substring(0, intPos).trim().toUpperCase(), arParams[i].substring(intPos+1));
        }
        return hashResult;
    }

    /** Reads the definition into dsStruct and returns the file template, or null when there is none. */
    private static String readDefinition(String strDriverID, TDriverStruct dsStruct) {
        String strTemplate=null;
        InputStream in=TAspectDriver.class.getResourceAsStream("/drivers/" + strDriverID + ".txt");
        // A missing resource is logged and gives an empty field list and no file.
        if (in==null) {
            MainWin.appendToLog("TAspectDriver", "readDefinition", Thread.currentThread(), null, 4, "No definition for driver " + strDriverID);
            return null;
        }
        try (BufferedReader reader=new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String strLine;
            while ((strLine=reader.readLine())!=null) {
                if (strLine.trim().length()==0 || strLine.startsWith("#")) continue;
                // A later file= line replaces an earlier one.
                if (strLine.startsWith("file=")) {
                    strTemplate=strLine.substring(5).trim();
                    continue;
                }
                // Each other line is ID|Type|Format|Formula. Missing parts keep the
                // TDriverStructRecord defaults, and the limit of 4 keeps any bar inside a formula.
                String[] arParts=strLine.split("\\|", 4);
                TDriverStructRecord dsrec=new TDriverStructRecord();
                dsrec.ID=arParts[0].trim();
                if (arParts.length>1) dsrec.FieldType=objectutil.getFieldType(arParts[1].trim());
                if (arParts.length>2) dsrec.FormatPattern=arParts[2];
                if (arParts.length>3) dsrec.Formula=arParts[3].trim();
                dsStruct.FieldColl.add(dsrec);
            }
        } catch (Exception e) {
            // A read error keeps the fields added before it.
            MainWin.appendToLog("TAspectDriver", "readDefinition", Thread.currentThread(), null, 4, "Error reading driver " + strDriverID + ": " + e);
        }
        return strTemplate;
    }

    private static String parseTemplate(String strTemplate, Hashtable hashParams) {
        String strResult=strTemplate;
        // Each {name} that is a parameter is replaced, then the application tokens expand whatever
        // remains; for example, {datadir}tasks_{STORE}.txt with STORE=S1 becomes
        // {datadir}tasks_S1.txt, and the token pass then fills datadir.
        int intStart=strResult.indexOf('{');
        while (intStart>=0) {
            int intEnd=strResult.indexOf('}', intStart);
            // An unmatched opening brace ends the parameter pass.
            if (intEnd<0) break;
            // parseParams upper-cased the names, so parameter matching ignores case.
            Object objValue=hashParams.get(strResult.substring(intStart+1, intEnd).toUpperCase());
            if (objValue!=null) strResult=strResult.substring(0, intStart) + objValue + strResult.substring(intEnd+1);
            // Unknown names are left in place, and the scan goes on from the character after their
            // brace.
            intStart=strResult.indexOf('{', intStart+1);
        }
        return TMainWin.Application.parse_tokens(strResult);
    }

    /** The record file of a driver opened with these parameters, or null for an in-memory driver. */
    public static String getDriverFileName(String strDriverID, String strParams) {
        // Reads the definition again into a throwaway struct just to get the template, so each
        // call reopens the resource.
        String strTemplate=readDefinition(strDriverID, new TDriverStruct());
        return (strTemplate==null) ? null : parseTemplate(strTemplate, parseParams(strParams));
    }

    private void readRecords() {
        // All state is reset first, so a missing or empty file leaves an empty, unmodified driver.
        arRecords.clear();
        arFilter=null;
        boolModified=false;
        intStoredCount=0;
        if (strFileName==null) return;
        String strContent=TAsciiInput.getContent(strFileName);
        if (strContent.length()==0) return;
        // Lines split on LF or CRLF; the first line is the tab-separated header of field IDs.
        String[] arLines=strContent.split("\r?\n");
        // A limit of -1 keeps trailing empty columns, so column positions stay aligned.
        String[] arHeader=arLines[0].split("\t", -1);
        int[] arIndex=new int[arHeader.length];
        // Maps each column to its field position, or -1 for a header name that is not in the
        // definition, so the file's column order need not match the definition.
        for (int i=0; i<arHeader.length; i++) arIndex[i]=DriverStruct.FieldColl.indexOf(DriverStruct.getField(arHeader[i].trim()));
        for (int i=1; i<arLines.length; i++) {
            if (arLines[i].length()==0) continue;
            Object[] arRecord=newRecord();
            String[] arValues=arLines[i].split("\t", -1);
            // Values past the header are ignored, and columns missing from a line keep the
            // defaults from newRecord.
            for (int j=0; j<arValues.length && j<arIndex.length; j++) {
                if (arIndex[j]<0) continue;
                TDriverStructRecord dsrec=(TDriverStructRecord) DriverStruct.FieldColl.get(arIndex[j]);
                arRecord[arIndex[j]]=objectutil.convertStringToFieldType(dsrec.FieldType, unescape(arValues[j]), i-1);
            }
            arRecords.add(arRecord);
        }
        // Everything read counts as stored, so deleting any of it marks the driver modified.
        intStoredCount=arRecords.size();
    }

    private void save() {
        // Writes only in mode 1, with a file name, and after a change; otherwise the file is left
        // untouched.
        if ((Mode!=1) || (strFileName==null) || !boolModified) return;
        StringBuilder strContent=new StringBuilder();
        ArrayList arStored=new ArrayList();
        // Formula fields are left out of both the header and the rows, so they are computed again
        // after the file is read back.
        for (int i=0; i<DriverStruct.FieldColl.size(); i++) {
            TDriverStructRecord dsrec=(TDriverStructRecord) DriverStruct.FieldColl.get(i);
            if (dsrec.Formula.length()>0) continue;
            if (arStored.size()>0) strContent.append('\t');
            strContent.append(dsrec.ID);
            // arStored holds the written field positions in definition order, so the header and
            // the rows line up.
            arStored.add(Integer.valueOf(i));
        }
        for (int r=0; r<arRecords.size(); r++) {
            Object[] arRecord=(Object[]) arRecords.get(r);
            strContent.append('\n');
            for (int j=0; j<arStored.size(); j++) {
                int i=((Integer) arStored.get(j)).intValue();
                if (j>0) strContent.append('\t');
                strContent.append(escape(objectutil.convertFieldTypeToString(((TDriverStructRecord) DriverStruct.FieldColl.get(i)).FieldType, arRecord[i])));
            }
        }
        // The trailing newline adds no record on reading, because split drops trailing empty
        // strings.
        strContent.append('\n');
        // The whole file is rewritten from memory, including records outside the filter.
        TAsciiOutput.writeContent(strFileName, strContent.toString());
        boolModified=false;
        // After a save, every record in memory counts as stored.
        intStoredCount=arRecords.size();
    }

    private static String escape(String strValue) {
        StringBuilder strResult=new StringBuilder();
        for (int i=0; i<strValue.length(); i++) {
            char c=strValue.charAt(i);
            // Backslashes are escaped in the same pass; for example, the three characters a,
            // backslash, t are written as a, backslash, backslash, t, so unescape gives them back
            // rather than a tab.
            if (c=='\\') strResult.append("\\\\");
            else if (c=='\t') strResult.append("\\t");
            else if (c=='\n') strResult.append("\\n");
            else if (c=='\r') strResult.append("\\r");
            else strResult.append(c);
        }
        return strResult.toString();
    }

    private static String unescape(String strValue) {
        // Returns the same string when there is nothing to unescape.
        if (strValue.indexOf('\\')<0) return strValue;
        StringBuilder strResult=new StringBuilder();
        for (int i=0; i<strValue.length(); i++) {
            char c=strValue.charAt(i);
            // A backslash before any other character is dropped and that character is kept; a lone
            // backslash at the end is kept.
            if ((c=='\\') && (i+1<strValue.length())) {
                c=strValue.charAt(++i);
                if (c=='t') c='\t';
                else if (c=='n') c='\n';
                else if (c=='r') c='\r';
            }
            strResult.append(c);
        }
        return strResult.toString();
    }

    private Object[] newRecord() {
        Object[] arRecord=new Object[DriverStruct.FieldColl.size()];
        for (int i=0; i<arRecord.length; i++) {
            // Every field, stored or computed, starts as the conversion of an empty string to its
            // type.
            arRecord[i]=objectutil.convertStringToFieldType(((TDriverStructRecord) DriverStruct.FieldColl.get(i)).FieldType, "", i);
        }
        return arRecord;
    }

    /** Converts a value to the type of the field, as it would be stored. */
    private static Object toFieldType(int intType, Object objValue) {
        // A Date is kept as it is for a date field; any other value goes through objectutil's
        // string form and is converted back to the field type.
        if ((objValue instanceof Date) && (intType==objectutil.DATE)) return objValue;
        return objectutil.convertStringToFieldType(intType, objectutil.convertToString(objValue), 0);
    }

    private int getAbsoluteIndex(int intRecord) {
        // Without a filter, record numbers are absolute; with one, a number past the end of the
        // filter list throws.
        if (arFilter==null) return intRecord;
        return ((Integer) arFilter.get(intRecord)).intValue();
    }

    public String getParameter(String strName) {
        // Parameter names ignore case; an absent name gives null.
        return (String) hashParams.get(strName.toUpperCase());
    }

    public TAppDriversObject getAppDriversObject() {
        return AppDriversObject;
    }

    public TDriverStruct getDriverStruct() {
        return DriverStruct;
    }

    public TDriverStructRecord getDriverStructRecord(String strFieldID) {
        return DriverStruct.getField(strFieldID);
    }

    public Object getField(TDriverStructRecord dsrec, int intRecord) {
        // A formula field is evaluated for this record number, which is a filtered number, and
        // converted to the field type.
        if (dsrec.Formula.length()>0) return toFieldType(dsrec.FieldType, getFormulaEvaluator().getFormulaValue(dsrec.Formula, intRecord, -1));
        Object[] arRecord=(Object[]) arRecords.get(getAbsoluteIndex(intRecord));
        // indexOf compares field objects by identity, so dsrec must come from this driver's
        // struct; otherwise the index is -1 and this line throws.
        return arRecord[DriverStruct.FieldColl.indexOf(dsrec)];
    }

    public Object getField(String strFieldID, int intRecord) {
        TDriverStructRecord dsrec=getDriverStructRecord(strFieldID);
        // An unknown field ID gives null rather than throwing.
        if (dsrec==null) return null;
        return getField(dsrec, intRecord);
    }

    public Object getFieldForHtml(TDriverStructRecord dsrec, int intRecord) {
        Object objValue=getField(dsrec, intRecord);
        if (!(objValue instanceof String)) return objValue;
        // The & sign is replaced first, so the entities added for < and > are not escaped a second
        // time; non-string values are returned unescaped.
        String strValue=charutil.replaceAllSubstrings((String) objValue, "&", "&amp;");
        strValue=charutil.replaceAllSubstrings(strValue, "<", "&lt;");
        return charutil.replaceAllSubstrings(strValue, ">", "&gt;");
    }

    public void putField(TDriverStructRecord dsrec, int intRecord, Object objValue) {
        // The field is looked up again by ID, so a dsrec from another driver works if its ID
        // matches.
        putFieldAbsolute(dsrec.ID, getAbsoluteIndex(intRecord), objValue);
    }

    public void putField(String strFieldID, int intRecord, Object objValue) {
        putFieldAbsolute(strFieldID, getAbsoluteIndex(intRecord), objValue);
    }

    public void putFieldAbsolute(String strFieldID, int intAbsolute, Object objValue) {
        TDriverStructRecord dsrec=getDriverStructRecord(strFieldID);
        // Unknown IDs and formula fields are logged and ignored, and nothing is marked modified.
        if ((dsrec==null) || (dsrec.Formula.length()>0)) {
            MainWin.appendToLog("TAspectDriver", "putField", Thread.currentThread(), null, 4, "Cannot store field " + strFieldID + " in driver " + AppDriversObject.DriverID);
            return;
        }
        Object[] arRecord=(Object[]) arRecords.get(intAbsolute);
        arRecord[DriverStruct.FieldColl.indexOf(dsrec)]=toFieldType(dsrec.FieldType, objValue);
        boolModified=true;
    }

    /** Appends an empty record and returns its absolute index. It is not added to the filtered list. */
    public int initializeNewRecord() {
        // To make the new record visible while a filter is set, pass the returned index to
        // addToFilterList.
        arRecords.add(newRecord());
        // Appending does not set the modified flag, so save writes the new record only after a
        // putField or a deletion of a stored record sets it.
        return arRecords.size()-1;
    }

    public void deleteRecord(int intRecord) {
        int intAbsolute=getAbsoluteIndex(intRecord);
        // Removing a record shifts later absolute indexes down by one, so filter entries above it
        // are decremented; for example, filter [0,2,5] with filtered record 1 (absolute 2) deleted
        // becomes [0,4].
        arRecords.remove(intAbsolute);
        if (arFilter!=null) {
            arFilter.remove(intRecord);
            for (int i=0; i<arFilter.size(); i++) {
                int intValue=((Integer) arFilter.get(i)).intValue();
                if (intValue>intAbsolute) arFilter.set(i, Integer.valueOf(intValue-1));
            }
        }
        //a record added since the last read or save leaves nothing to save when deleted
        if (intAbsolute<intStoredCount) {
            // For example, with 3 stored records and 1 appended, deleting absolute 3 changes
            // nothing, while deleting absolute 0 leaves 2 stored and marks a change.
            intStoredCount--;
            boolModified=true;
        }
    }

    /** The filtered list becomes the records for which the formula is true. */
    public void setActiveFilter(String strFormula, boolean bool) {
        // The filter is cleared first, so the formula is evaluated with absolute record numbers
        // over every record.
        arFilter=null;
        strActiveFilter=strFormula;
        ArrayList arNewFilter=new ArrayList();
        TFormulaEvaluator aEvaluator=getFormulaEvaluator();
        for (int i=0; i<arRecords.size(); i++) {
            // The absolute index of each matching record is added in record order.
            if (TFormulaEvaluator.convertToBoolean(aEvaluator.getFormulaValue(strFormula, i, -1)).booleanValue()) arNewFilter.add(Integer.valueOf(i));
        }
        arFilter=arNewFilter;
    }

    public int getRecordCount() {
        if (arFilter==null) return arRecords.size();
        return arFilter.size();
    }

    public int getAbsoluteRecordCount() {
        return arRecords.size();
    }

    public void addToFilterList(int intAbsolute, int intPosition) {
        // With no filter yet, one is built from every record except intAbsolute, which is then
        // inserted at intPosition; for example, 4 records and addToFilterList(3,0) give [3,0,1,2].
        if (arFilter==null) {
            arFilter=new ArrayList();
            for (int i=0; i<arRecords.size(); i++) if (i!=intAbsolute) arFilter.add(Integer.valueOf(i));
        }
        arFilter.add(intPosition, Integer.valueOf(intAbsolute));
    }

    public int getFilteredIndex(int intAbsolute) {
        // Without a filter, an index below the record count maps to itself; with a filter, the
        // result is the position in the filter list, or -1 when the record is filtered out.
        if (arFilter==null) return (intAbsolute<arRecords.size()) ? intAbsolute : -1;
        return arFilter.indexOf(Integer.valueOf(intAbsolute));
    }

    /** Returns {count, sum} of the field over the filtered records first to last (-1: all). */
    public double[] calcRangeTotals(String strFieldID, boolean bool, String str, int intFirst, int intLast) {
        // Every record counts, numeric or not; for example, a Double 2 and an Integer 3 give {2,
        // 5}.
        double[] arTotals=new double[] {0, 0};
        if (intFirst<0) intFirst=0;
        // A last index of -1, or one past the end, means the last filtered record; with no records
        // the loop does not run and {0, 0} is returned.
        if ((intLast<0) || (intLast>=getRecordCount())) intLast=getRecordCount()-1;
        for (int i=intFirst; i<=intLast; i++) {
            Object objValue=getField(strFieldID, i);
            arTotals[0]++;
            if (objValue instanceof Number) arTotals[1]+=((Number) objValue).doubleValue();
            else arTotals[1]+=charutil.dval(TFormulaEvaluator.convertToString(objValue));
        }
        return arTotals;
    }

    public TFormulaEvaluator getFormulaEvaluator() {
        // Each call makes a new evaluator bound to this driver.
        return new TFormulaEvaluator(this);
    }

    /** Saves the changes. */
    public void clearWriteBuffer() {
        // Writes only when save's conditions hold; the records stay in memory.
        save();
    }

    /** Saves the changes, then reads the records again and re-applies the active filter. */
    public void clearBuffer() {
        save();
        readRecords();
        // The filter formula is evaluated again on the fresh records, so filtered numbers taken
        // before this call may now point elsewhere.
        if (strActiveFilter!=null) setActiveFilter(strActiveFilter, true);
    }

    public void dispose() {
        // After dispose, getRecordCount returns 0.
        save();
        arRecords.clear();
        arFilter=null;
    }
}
