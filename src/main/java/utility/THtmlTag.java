package utility;

import java.util.HashMap;

public class THtmlTag {
    //one parsed html tag: its name and its properties, property names in any case
    private String strTagName="";
    private HashMap hashProperties=new HashMap();

    public THtmlTag(String strTagName) {
        this.strTagName=strTagName;
    }

    public void setProperty(String strName, String strValue) {
        hashProperties.put(strName.toUpperCase(), strValue);
    }

    public String getProperty(String strName) {
        return (String) hashProperties.get(strName.toUpperCase());
    }
}
