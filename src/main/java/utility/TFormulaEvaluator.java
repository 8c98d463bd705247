package utility;

import agent.TAgent;

import aspect.Aspect;
import aspect.TMainWin;

import cache.TCache;

import collections.TComboBoxColl;

import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverStructRecord;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.jexl3.JexlArithmetic;
import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.introspection.JexlPermissions;

import utility.backoffice.invutil;

/**
 * Evaluates formulas with Apache Commons JEXL. A single '=' and '<>' compare for equality
 * outside quotes. Names resolve to the current record's field of the bound driver, then to a
 * parameter of that driver; an unknown name is null.
 */
public class TFormulaEvaluator {
    private static TMainWin MainWin=Aspect.MainWin;
    private static TCache Cache=new TCache();
    private static JexlEngine Engine=createEngine();
    private TAspectDriver Driver=null;

    public TFormulaEvaluator() {
    }

    public TFormulaEvaluator(TAspectDriver aDriver) {
        Driver=aDriver;
    }

    private static JexlEngine createEngine() {
        HashMap hashNamespaces=new HashMap();
        hashNamespaces.put(null, new Functions());
        return new JexlBuilder().namespaces(hashNamespaces).arithmetic(new Arithmetic())
            .permissions(new JexlPermissions.ClassPermissions(Functions.class)).strict(false).silent(false).create();
    }

    public static TCache getCache() {
        return Cache;
    }

    public static Object eval(String strFormula) {
        return new TFormulaEvaluator().getFormulaValue(strFormula, -1, -1);
    }

    /** Returns the value of the formula on record intRecord, or null when it cannot be parsed or run. */
    public Object getFormulaValue(String strFormula, int intRecord, int i) {
        if (strFormula==null) return null;
        String strExpression=strFormula.trim();
        if (strExpression.startsWith("=")) strExpression=strExpression.substring(1);
        try {
            return Engine.createExpression(translate(strExpression)).evaluate(new RecordContext(Driver, intRecord));
        } catch (Exception e) {
            MainWin.appendToLog("TFormulaEvaluator", "getFormulaValue", Thread.currentThread(), null, 4, "Error in formula " + strFormula + ": " + e.getMessage());
            return null;
        }
    }

    /** Turns a single '=' into '==' and '<>' into '!=' outside quotes. */
    private static String translate(String strFormula) {
        StringBuilder strResult=new StringBuilder();
        char chQuote=0;
        for (int i=0; i<strFormula.length(); i++) {
            char c=strFormula.charAt(i);
            char cPrev=(i>0) ? strFormula.charAt(i-1) : ' ';
            char cNext=(i+1<strFormula.length()) ? strFormula.charAt(i+1) : ' ';
            if (chQuote!=0) {
                if ((c==chQuote) && (cPrev!='\\')) chQuote=0;
            } else if ((c=='"') || (c=='\'')) {
                chQuote=c;
            } else if ((c=='=') && ("=!<>".indexOf(cPrev)<0) && (cNext!='=')) {
                strResult.append("==");
                continue;
            } else if ((c=='<') && (cNext=='>')) {
                strResult.append("!=");
                i++;
                continue;
            }
            strResult.append(c);
        }
        return strResult.toString();
    }

    public static Boolean convertToBoolean(Object objValue) {
        if (objValue instanceof Boolean) return (Boolean) objValue;
        if (objValue instanceof Number) return Boolean.valueOf(((Number) objValue).doubleValue()!=0);
        return Boolean.valueOf(charutil.boolval(convertToString(objValue)));
    }

    public static String convertToString(Object objValue) {
        return objectutil.convertToString(objValue);
    }

    private static double toDouble(Object objValue) {
        if (objValue instanceof Number) return ((Number) objValue).doubleValue();
        return charutil.dval(convertToString(objValue));
    }

    /** Resolves names to the fields of the current record, then to the driver's parameters. */
    private static class RecordContext implements JexlContext {
        private TAspectDriver Driver;
        private int intRecord;

        RecordContext(TAspectDriver aDriver, int intRec) {
            Driver=aDriver;
            intRecord=intRec;
        }

        public Object get(String strName) {
            if (Driver==null) return null;
            TDriverStructRecord dsrec=Driver.getDriverStructRecord(strName);
            if ((dsrec!=null) && (intRecord>=0) && (intRecord<Driver.getRecordCount())) return Driver.getField(dsrec, intRecord);
            return Driver.getParameter(strName);
        }

        public void set(String strName, Object objValue) {
        }

        public boolean has(String strName) {
            return true;
        }
    }

    /** '+' joins text when either side is text. */
    public static class Arithmetic extends JexlArithmetic {
        public Arithmetic() {
            super(false);
        }

        public Object add(Object objLeft, Object objRight) {
            if ((objLeft instanceof String) || (objRight instanceof String)) return convertToString(objLeft) + convertToString(objRight);
            return super.add(objLeft, objRight);
        }
    }

    /** The functions a formula may call. */
    public static class Functions {
        public String lookup(Object objCollectionID, Object objKey) {
            return lookup(objCollectionID, objKey, null, "");
        }

        public String lookup(Object objCollectionID, Object objKey, Object objColumn, Object objParams) {
            TComboBoxColl aColl=TMainWin.Application.AppCollections.getCollection(convertToString(objCollectionID), null, null, false, convertToString(objParams), "");
            String strValue=aColl.getValueOfKey(convertToString(objKey));
            return (strValue==null) ? "" : strValue;
        }

        public String formatQty(Object objQty, Object objQtyPattern, Object objPrefix, Object objPrefixPattern, Object objDescription, Object objTrim) {
            String strPrefix=charutil.formatNumber(toDouble(objPrefix), convertToString(objPrefixPattern)) + "-" + convertToString(objDescription);
            if (convertToString(objQty).length()==0) return strPrefix;
            String strQty=charutil.formatNumber(toDouble(objQty), convertToString(objQtyPattern));
            if (convertToBoolean(objTrim).booleanValue() && (strQty.indexOf('.')>=0)) {
                while (strQty.endsWith("0")) strQty=strQty.substring(0, strQty.length()-1);
                if (strQty.endsWith(".")) strQty=strQty.substring(0, strQty.length()-1);
            }
            return strQty + " " + strPrefix;
        }

        public String httpGet(Object objServer, Object objPath, Object objQuery, Object objPort, Object objTimeout, Object objFlag, Object objUseSSL) {
            String strUrl=(convertToBoolean(objUseSSL).booleanValue() ? "https://" : "http://") + convertToString(objServer) + ":"
                + (int) toDouble(objPort) + convertToString(objPath);
            if (convertToString(objQuery).length()>0) strUrl=strUrl + "?" + convertToString(objQuery);
            try {
                HttpURLConnection aConnection=(HttpURLConnection) new URL(strUrl).openConnection();
                aConnection.setConnectTimeout((int) toDouble(objTimeout));
                aConnection.setReadTimeout((int) toDouble(objTimeout));
                try (InputStream in=aConnection.getInputStream()) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                MainWin.appendToLog("TFormulaEvaluator", "httpGet", Thread.currentThread(), null, 4, "Error reading " + strUrl + ": " + e);
                return "";
            }
        }

        public String execAgentAction(Object objAction, Object objParams) {
            return TAgent.execAgentAction(convertToString(objAction), convertToString(objParams));
        }

        public boolean isValidSize(Object objPrefix, Object objSizeID) {
            String strSizeID=convertToString(objSizeID).trim();
            return (toDouble(objPrefix)>0) && (strSizeID.length()>0) && !strSizeID.equals("0");
        }

        public String pad(Object objValue, Object objWidth) {
            StringBuilder strResult=new StringBuilder(convertToString(objValue));
            int intWidth=(int) toDouble(objWidth);
            while (strResult.length()<intWidth) strResult.append(' ');
            return strResult.substring(0, intWidth);
        }

        public double calcPrice(Object objStoreID, Object objItemID, Object objDate, Object objQty, Object objPrefix, Object objSizeID) {
            Date dDate;
            try {
                dDate=new SimpleDateFormat("MM-dd-yyyy").parse(convertToString(objDate));
            } catch (Exception e) {
                MainWin.appendToLog("TFormulaEvaluator", "calcPrice", Thread.currentThread(), null, 4, "Invalid date " + objDate);
                return 0;
            }
            return invutil.calcPrice(convertToString(objStoreID), convertToString(objItemID), dDate, toDouble(objQty), toDouble(objPrefix), convertToString(objSizeID), null);
        }
    }
}
