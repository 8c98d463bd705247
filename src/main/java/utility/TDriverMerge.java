package utility;

import drivers.aspect.TAspectDriver;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Copies fields from the records of a source driver into the target records whose merge fields
 * are equal, and optionally appends the source records that match none.
 */
public class TDriverMerge {
    private boolean boolAddMissing;
    private TAspectDriver TargetDriver;
    private String strTargetFilter;
    private TAspectDriver SourceDriver;
    private String strSourceFilter;
    private String[] arMergeFields;
    private String[] arFieldList;
    private Hashtable hashFieldMap=new Hashtable();
    private boolean boolOnlyMissing;

    public TDriverMerge(boolean addMissing, TAspectDriver target, String targetFilter, TAspectDriver source, String sourceFilter,
        String mergeFields, String fieldList, String fieldMap, boolean onlyMissing) {
        boolAddMissing=addMissing;
        TargetDriver=target;
        strTargetFilter=targetFilter;
        SourceDriver=source;
        strSourceFilter=sourceFilter;
        arMergeFields=charutil.getSubStringArray(mergeFields, ',', true);
        arFieldList=charutil.getSubStringArray(fieldList, '|', true);
        String[] arMap=charutil.getSubStringArray(fieldMap, '|', true);
        for (int i=0; (arMap!=null) && (i<arMap.length); i++) {
            int intPos=arMap[i].indexOf('=');
            if (intPos>0) hashFieldMap.put(arMap[i].substring(0, intPos).trim().toUpperCase(), arMap[i].substring(intPos+1).trim());
        }
        boolOnlyMissing=onlyMissing;
    }

    private String getKey(TAspectDriver aDriver, int intRecord) {
        StringBuilder strKey=new StringBuilder();
        for (int i=0; i<arMergeFields.length; i++) {
            strKey.append(objectutil.convertToString(aDriver.getField(arMergeFields[i], intRecord)) + "\t");
        }
        return strKey.toString();
    }

    private Object getSourceValue(String strTargetField, int intRecord) {
        Object objSourceField=hashFieldMap.get(strTargetField.toUpperCase());
        String strSourceField=(objSourceField==null) ? strTargetField : (String) objSourceField;
        if (SourceDriver.getDriverStructRecord(strSourceField)==null) return null;
        return SourceDriver.getField(strSourceField, intRecord);
    }

    /** Merges the source into the target and returns a one-line summary of the counts. */
    public String merge() {
        if ((strTargetFilter!=null) && (strTargetFilter.trim().length()>0)) TargetDriver.setActiveFilter(strTargetFilter, true);
        if ((strSourceFilter!=null) && (strSourceFilter.trim().length()>0)) SourceDriver.setActiveFilter(strSourceFilter, true);
        Hashtable hashTarget=new Hashtable();
        for (int i=0; i<TargetDriver.getRecordCount(); i++) {
            String strKey=getKey(TargetDriver, i);
            if (!hashTarget.containsKey(strKey)) hashTarget.put(strKey, new ArrayList());
            ((ArrayList) hashTarget.get(strKey)).add(Integer.valueOf(i));
        }
        int intMatched=0, intUpdated=0, intAdded=0;
        for (int s=0; s<SourceDriver.getRecordCount(); s++) {
            ArrayList arMatches=(ArrayList) hashTarget.get(getKey(SourceDriver, s));
            if (arMatches!=null) {
                intMatched++;
                if (boolOnlyMissing) continue;
                for (int m=0; m<arMatches.size(); m++) {
                    int t=((Integer) arMatches.get(m)).intValue();
                    for (int f=0; f<arFieldList.length; f++) {
                        Object objValue=getSourceValue(arFieldList[f], s);
                        if (objValue!=null) TargetDriver.putField(arFieldList[f], t, objValue);
                    }
                    intUpdated++;
                }
            } else if (boolAddMissing) {
                int intNew=TargetDriver.initializeNewRecord();
                for (int i=0; i<arMergeFields.length; i++) TargetDriver.putFieldAbsolute(arMergeFields[i], intNew, SourceDriver.getField(arMergeFields[i], s));
                for (int f=0; f<arFieldList.length; f++) {
                    Object objValue=getSourceValue(arFieldList[f], s);
                    if (objValue!=null) TargetDriver.putFieldAbsolute(arFieldList[f], intNew, objValue);
                }
                intAdded++;
            }
        }
        return "Source records: " + SourceDriver.getRecordCount() + " Matched: " + intMatched + " Updated: " + intUpdated + " Added: " + intAdded;
    }
}
