/*
 * Holds the name and value of one page constant; a null argument leaves that part as an empty
 * string, so the getters never return null.
 */
package controls.htmlviewer;

public class THtmlConstant {
    //a <constant Name=X Value=Y> definition of a page
    private String strName="";
    private String strValue="";

    public THtmlConstant(String strName, String strValue) {
        if (strName!=null) this.strName=strName;
        if (strValue!=null) this.strValue=strValue;
    }

    public String getName() {
        return strName;
    }

    public String getValue() {
        return strValue;
    }
}
