package utility;

import java.util.HashMap;

public class THtmlTag {
    //the properties of one parsed html tag, property names in any case
    private HashMap hashProperties=new HashMap();

    public THtmlTag(String strTagName) {
    }

    public void setProperty(String strName, String strValue) {
        hashProperties.put(strName.toUpperCase(), strValue);
    }

    public String getProperty(String strName) {
        return (String) hashProperties.get(strName.toUpperCase());
    }
}
