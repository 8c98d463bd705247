/*
 * Turns one constant or include tag into its replacement text. A constant tag is parsed, added to
 * the caller's list, and leaves no text. An include tag names a page, which is resolved against
 * the location of the source, loaded through THtmlContent and processed with the page arguments.
 * Any failure to resolve or read that page is logged and leaves empty text.
 */
package controls.htmlviewer;

import aspect.Aspect;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

import utility.THtmlTag;

public class THtmlInclude {
    //the text that replaces a <constant ...> or <include ...> tag
    private String strText="";

    public THtmlInclude(String strTag, ArrayList arConstants, String strSource, String strDocumentID, String strWidget,
        String strContainerItemID, String strUserDefinedTagText, boolean bIsMobileDoc, String strThreadName,
        String strRemoteIP, String strPageArgs) {
        // The tag text is parsed into elements and only the first is used; if none parses, nothing
        // is recorded and the text stays empty.
        ArrayList arElements=new THtmlContent("").getElements(strTag);
        if (arElements.size()==0) return;
        THtmlTag aTag=(THtmlTag) arElements.get(0);
        String strName=aTag.getProperty("Name");
        // The prefix test ignores case but not leading spaces, so a tag starting with a space is
        // treated as an include.
        if (strTag.toUpperCase().startsWith("<CONSTANT")) {
        //a constant only defines a name, it leaves no text
            arConstants.add(new THtmlConstant(strName, aTag.getProperty("Value")));
            return;
        }
        // A missing Name becomes empty, which getPageURL maps to null, so the tag is logged as
        // unreadable.
        String strURL=getPageURL(strSource, strName==null ? "" : strName);
        if (strURL!=null) strText=new THtmlContent(strURL, false).getProcessedContent(strPageArgs, false);
        // A failed read is detected only by this exact result text.
        if ((strURL==null) || strText.equals("Error reading page.")) {
            Aspect.MainWin.appendToLog("THtmlInclude", "THtmlInclude", Thread.currentThread(), null, 4, "Cannot read included page " + strName + " of " + strTag);
            strText="";
        }
    }

    private static String getPageURL(String strSource, String strName) {
    //resolve the page name against the folder of the source, or the working directory for literal html
        if (strName.length()==0) return null;
        String strUpcase=strSource.toUpperCase();
        try {
            if (strUpcase.startsWith("HTTP:") || strUpcase.startsWith("HTTPS:") || strUpcase.startsWith("FILE:")) {
                // For example, source file:/site/pages/store.htm with name header.htm resolves to
                // file:/site/pages/header.htm.
                return new URL(new URL(strSource), strName).toString();
            }
            File f=new File(strName);
            if (!f.isAbsolute()) {
                boolean boolLiteral=(strSource.indexOf('<')>=0) || (strSource.indexOf('\n')>=0);
                // For a path source, for example pages/store.htm with name part.htm, the page
                // resolves to pages/part.htm under the working directory.
                File fDir=boolLiteral ? new File("") : new File(strSource).getAbsoluteFile().getParentFile();
                f=new File(fDir.getAbsoluteFile(), strName);
            }
            return f.toURI().toString();
        } catch (Exception e) {
            return null;
        }
    }

    public String getText() {
        return strText;
    }
}
