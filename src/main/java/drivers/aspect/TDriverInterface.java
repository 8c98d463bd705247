/*
 * Declares the record, field, formula and buffer calls that a driver offers. TAspectDriver
 * implements them, so callers holding this type can read, write and save records without the
 * concrete class.
 */
package drivers.aspect;

import utility.TFormulaEvaluator;

/** The members of a driver that the task scheduler calls. */
public interface TDriverInterface {
    TAppDriversObject getAppDriversObject();
    TDriverStruct getDriverStruct();
    TDriverStructRecord getDriverStructRecord(String strFieldID);
    Object getField(TDriverStructRecord dsrec, int intRecord);
    Object getField(String strFieldID, int intRecord);
    void putField(TDriverStructRecord dsrec, int intRecord, Object objValue);
    void putField(String strFieldID, int intRecord, Object objValue);
    TFormulaEvaluator getFormulaEvaluator();
    void clearWriteBuffer();
    void clearBuffer();
}
