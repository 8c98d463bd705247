package cache;

import collections.TAppCollections;

import drivers.aspect.TAspectDriver;

import java.io.File;
import java.util.Hashtable;

/** Remembers the state of the files behind collections, to tell when they change. */
public class TCache {
    private Hashtable hashStates=new Hashtable();

    /**
     * True when the file of the collection's driver (length and modified time) differs from what
     * the previous call with the same arguments saw; false on the first call.
     */
    public synchronized boolean collectionStateChanged(String strCollectionID, String strFilter, String strParams, String strHashID) {
        // The state stays "" when the collection or its file name is undefined, so such a
        // collection never reports a change.
        String strState="";
        String[] arDefinition=TAppCollections.getDefinition(strCollectionID);
        if (arDefinition!=null) {
            String strFileName=TAspectDriver.getDriverFileName(arDefinition[0], strParams);
            if (strFileName!=null) {
                File f=new File(strFileName);
                // A missing file gives "0_0"; creating it later counts as a change.
                strState=f.length() + "_" + f.lastModified();
            }
        }
        // Upper-cased, so IDs that differ only in case share one remembered state.
        String strKey=(strCollectionID + "|" + strFilter + "|" + strParams + "|" + strHashID).toUpperCase();
        Object objPrevious=hashStates.put(strKey, strState);
        // put returns the previous state, which is null on the first call, giving false.
        return (objPrevious!=null) && !objPrevious.equals(strState);
    }
}
