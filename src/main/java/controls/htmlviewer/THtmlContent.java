/*
 * Expands a page template into final HTML. The template is either the source string itself or the
 * page it names by an http, https or file link. getProcessedContent drives a fixed order of
 * in-place rewrites of the shared strProcessedContent builder: it parses the page args, loads the
 * content, then alternates include and constant tags (expanded by THtmlInclude), constants,
 * conditionals (evaluated with TFormulaEvaluator), record blocks (filled from a TAspectDriver),
 * tokens and links. Tag names with more leading '!' or '_' characters do not match the plainer
 * searches, so they survive early passes and are expanded later. removeClientTags stashes each
 * <client> section under a generated key after every expansion, and restoreClientContent puts them
 * back at the end. When the content asks for a server timer, the inner TProcessTimer records every
 * step and renders an HTML report into the page.
 */
package controls.htmlviewer;

import aspect.Aspect;
import aspect.TMainWin;

import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverStruct;
import drivers.aspect.TDriverStructRecord;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import utility.TFormulaEvaluator;
import utility.THtmlTag;
import utility.asciifiles.TAsciiInput;
import utility.charutil;
import utility.dosutil;
import utility.objectutil;
import utility.security.TPasswordService;

public class THtmlContent  {
    /**
     * Taken from the application's shared main window when the object is built; every log line and
     * application token lookup in this class goes through it.
     */
    private TMainWin MainWin=Aspect.MainWin;
    /**
     * Switched on by getProcessedContent when the content holds SERVERDEBUG=TRUE or
     * SERVERTIMER=TRUE. Detail entries are recorded only when ProcessTimer also exists, so
     * SERVERDEBUG alone records nothing. getResults reads it to add the Elements column.
     */
    private boolean Debug=false;
    /**
     * Set when an include tag runs to the end of the content without a closing '>'; nothing in
     * this class clears it again, so it reports any failure since construction.
     */
    public boolean bErrorInInclude=false;
    /**
     * When true, restoreClientContent is skipped and the generated placeholder keys stay in the
     * returned page instead of the stashed <client> sections.
     */
    boolean boolRemoveClientContent=false;
    String strSourceContent = "";
    /**
     * When non-empty, THtmlInclude gets this instead of strSourceContent as its source. For raw
     * markup that does not start with '<', it also supplies the drive, directory, name and
     * extension used by the [src_...] and [baseurl] placeholders.
     */
    private String strOriginalSource="";
    /**
     * When true and the finished content holds no "<html", an opening "<html>" is inserted at the
     * front.
     */
    boolean WrapInHtmlTags = false;
    /**
     * Maps each generated "$...$" key to the <client> section text it replaced; created on the
     * first section found.
     */
    Hashtable hashClientTags=null;
    //the string buffer below is used for processing the html content
    StringBuilder strProcessedContent=new StringBuilder();
    /**
     * Filled from the IsMobileDoc page arg and passed to every THtmlInclude.
     */
    private boolean bIsMobileDoc=false;
    /**
     * Filled from the ThreadName page arg and passed to every THtmlInclude.
     */
    private String ThreadName="";
    /**
     * Created only when the content holds SERVERTIMER=TRUE, so every use is guarded by a null
     * check or by boolServerTimer.
     */
    TProcessTimer ProcessTimer=null;
    
    /**
     * Wraps the result in <html> by default.
     */
    public THtmlContent (String strSourceContent) {
        this.strSourceContent = strSourceContent;
        this.WrapInHtmlTags = true;
    }

    /**
     * Lets the caller turn off the <html> wrapping.
     */
    public THtmlContent (String strSourceContent, boolean wrapInHtmlTags) {
        this.strSourceContent = strSourceContent;
        this.WrapInHtmlTags = wrapInHtmlTags;
    }
    
    /**
     * The third argument becomes strOriginalSource, the include context and path source used when
     * the content itself is markup.
     */
    public THtmlContent (String strSourceContent, boolean wrapInHtmlTags, String strOriginalSource) {
        this.strSourceContent = strSourceContent;
        this.WrapInHtmlTags = wrapInHtmlTags;
        this.strOriginalSource = strOriginalSource;
    }

    /**
     * Only read near the end of getProcessedContent, so it must be set before that call to take
     * effect.
     */
    public void setRemoveClientContent(boolean removeClientContent) {
        boolRemoveClientContent=removeClientContent;
    }
    
    private void replaceRelativeLinks (String baseUrl) {
        /*
        convert absolute and relative path links to full clickable links
        first, mark all legit absolute (http), etc paths with something else (_) so
        they'll be ignored, then change all remaining, relative paths to the
        proper url
        */

        //mark processHtml links that already carry a protocol
        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "processHtml:http", "processHtml_:http");
        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "processHtml:https", "processHtml_:https");
        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "processHtml:file", "processHtml_:file");
        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "processHtml:ftp", "processHtml_:ftp");
    
        //mark absolute links, so only relative links are changed below
        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "src=\"http:", "src_=\"http:");
        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "src=\"https:", "src_=\"https:");
        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "src=\"file:", "src_=\"file:");
        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "src='file:", "src_='file:");
        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "src=\"ftp:", "src_=\"ftp:");
        // __RequestServer__ sources are marked so they keep their own prefix rather than getting
        // the base URL.
        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "src=\"__RequestServer__", "src_=\"__RequestServer__");
        // In-page "#" anchors are marked so clicking them does not turn into a request for the
        // base URL.
        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "href=\"#\"", "href_=\"#\"");
        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "href=\"http:", "href_=\"http:");
        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "href=\"https:", "href_=\"https:");
        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "href=\"file:", "href_=\"file:");
        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "href=\"ftp:", "href_=\"ftp:");
        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "href=\"mailto:", "href_=\"mailto:");
        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "href=\"javascript:", "href_=\"javascript:");
        // processHtml hrefs are marked here so the href rewrite does not prefix them; their target
        // gets the base URL separately through the processHtml: rewrite below.
        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "href=\"processHtml:", "href_=\"processHtml:");
        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "url(http:", "url_(http:");
        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "url(\"http:", "url_(\"http:");
        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "url(https:", "url_(https:");
        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "url(\"https:", "url_(\"https:");
        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "url(file:", "url_(file:");
        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "url(\"file:", "url_(\"file:");
        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "url(\"file:", "url_(\"file:");
        // Marked so the url( rewrites below cannot reach into this call; unmarked again at the
        // end.
        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "getFormSubmissionUrl(", "getFormSubmissionUrl_(");
        
        //resolve root paths to file resources, and relative paths to the base url
        
        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "href=\"/", "href_=\"file:///");
        // The processHtml target is prefixed with the base URL passed through tokenizeForPost,
        // because getProcessedContent later turns "processHtml:" into a local address whose url=
        // query parameter receives this text.
        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "processHtml:","processHtml_:" + charutil.tokenizeForPost(baseUrl, true));  //base url
        // Anything still written src=" has no scheme, so it is relative; writing it back as src_="
        // in the same step stops the href and url rewrites, or a second run of this line, from
        // prefixing it again.
        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "src=\"",     "src_=\"" + baseUrl);  //base url
        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "href=\"",    "href_=\"" + baseUrl);  //base url
        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "url(\"",     "url_(\"" + baseUrl);  //base url
        // The quoted form above has already become url_(", so this line only reaches unquoted url(
        // references.
        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "url(",       "url_(" + baseUrl);  //base url

        //restore original links
        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "processHtml_:", "processHtml:");
    
        //restore unmarks
        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "src_=", "src=");
        // Unmarking happens only after every rewrite, so a restored attribute cannot be seen again
        // by one of the prefixing lines.
        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "href_=", "href=");
        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "getFormSubmissionUrl_(", "getFormSubmissionUrl(");
        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "url_(", "url(");

    }

    private void replaceJarredFiles (String strExtension) {
        //copy files referenced through local jar/zip paths to a directory on disk and point the links at the copies
        String strUpcased=strExtension.toUpperCase();
        // Starts at -1 so the first indexOf, which searches from i+1, begins at the start of the
        // content.
        int i=-1;
        // Caps how far getLeftChars and getRightChars walk from the match in each direction when
        // looking for the enclosing quotes.
        int intMaxPathLength=255;
        boolean bVerbose=false;
        do {
        //search for the extension
            i=strProcessedContent.toString().toUpperCase().indexOf(strUpcased, i+1);
            // The upper-cased copy is rebuilt on every pass because a successful copy rewrites the
            // content, and the search resumes one past the last match so each pass moves forward.
            if (i>=0) {
            //get the full path, everything within the enclosing quotes
                String strLeft=charutil.getLeftChars(strProcessedContent, i, "\"" , intMaxPathLength);
                // The left part ends at the match and the right part starts just after it, so
                // together they give the text between the enclosing double quotes.
                String strRight=charutil.getRightChars(strProcessedContent, i+1, "\"" , intMaxPathLength);
                String strFullJarredFilePath=strLeft + strRight;
                if (bVerbose) MainWin.appendToLog("THtmlViewer", "replaceJarredFiles", Thread.currentThread(), null, 3, "Found jarred url: " + strFullJarredFilePath);
                boolean bSkip=false;
                // Only local file links are copied; http and other links keep pointing where they
                // did.
                if (! strFullJarredFilePath.toUpperCase().startsWith("FILE://")) {
                //if it's not a local file, skip it
                    bSkip=true;
                    if (bVerbose) MainWin.appendToLog("THtmlViewer", "replaceJarredFiles", Thread.currentThread(), null, 3, "\tSkipping because it is not a local file");
                }
                // Any link holding ".HTM" anywhere, .html included, is left alone so pages are not
                // copied out as resources.
                if (strFullJarredFilePath.toUpperCase().indexOf(".HTM")>=0) {
                //skip html files
                    bSkip=true;
                    if (bVerbose) MainWin.appendToLog("THtmlViewer", "replaceJarredFiles", Thread.currentThread(), null, 3, "\tSkipping because it is an html file");
                }
                if (!bSkip) {
                    strFullJarredFilePath=strFullJarredFilePath.substring(7);  //strip off file://
                    strLeft=charutil.getLeftChars(strProcessedContent, i, "/\\:" );
                    strRight=charutil.getRightChars(strProcessedContent, i+1, "\"/\\" );
                    String strRelativeLocalPointingAtZippedFile=strLeft + strRight;
                    if (bVerbose) {
                        System.out.println("Found jar url:" + strFullJarredFilePath);
                        System.out.println("Filename = " + strRelativeLocalPointingAtZippedFile);
                    }
                    // A path that cannot be split ends the whole scan for this extension, not just
                    // this match.
                    String[] arString=dosutil.splitPath(strFullJarredFilePath);
                    if (arString==null) return;
                    // A path without a drive gets the drive of the application's home directory,
                    // so the extract directory is still absolute.
                    if (arString[0]==null) {
                    //take the drive from the home directory
                        arString[0]=dosutil.splitPath(MainWin.Application.getHomeDirectory())[0];
                    }
                    if (bVerbose) {
                        for (int j=0; j<arString.length; j++) {
                            MainWin.appendToLog("THtmlViewer", "replaceJarredFiles", Thread.currentThread(), null, 3, "arString[" + j + "] = " + arString[j]);
                        }
                    }
                    //we have our full path chopped up.  remove the archive extension
                    arString[1]=charutil.replaceAllSubstrings(arString[1], strUpcased, "");
                    // After the archive extension is dropped, the directory part uses backslashes
                    // before relative segments are removed.
                    arString[1]=charutil.replaceAllSubstrings(arString[1], "/", "\\");
                    //remove any relative directories
                    arString[1]=dosutil.removeRelativeDirectories(arString[1], '/');
                
                    //begin the definition of the new local name
                    String strExtractDir="";
                    // The extract directory is the drive followed by the directory; name and
                    // extension are added only after the directory exists.
                    if (arString[0]!=null) strExtractDir=strExtractDir+arString[0];
                    if (arString[1]!=null) strExtractDir=strExtractDir+arString[1];
                //replace the server prefix with the execution directory
                    strExtractDir=charutil.replaceAllSubstrings(strExtractDir, "http:/www.vendor.example/app/core/app/", 
                        MainWin.Application.getTokenValue("execdir"));
                    // A fixed server prefix, in both its single-slash and double-slash forms, is
                    // mapped onto the execdir token so such paths land under the execution
                    // directory.
                    strExtractDir=charutil.replaceAllSubstrings(strExtractDir, "http://www.vendor.example/app/core/app/", 
                        MainWin.Application.getTokenValue("execdir"));
                //verify this is not a url
                    if (!strExtractDir.toUpperCase().startsWith("HTTP")) {
                        // Encoded spaces are decoded so File and mkdirs see the real directory
                        // name.
                        strExtractDir=charutil.replaceAllSubstrings(strExtractDir, "%20", " ");
                        //create it if it doesn't exist
                        File f=new File(strExtractDir);
                        // mkdirs creates every missing parent, so deep archive paths work on a
                        // fresh disk.
                        if (!f.exists()) f.mkdirs();
                        //append filename
                        if (arString[2]!=null) strExtractDir=strExtractDir+arString[2];
                        // Adding name and extension turns the directory into the full target file
                        // path for the copy.
                        if (arString[3]!=null) strExtractDir=strExtractDir+arString[3];
                        //source path with relative directories resolved and %20 decoded
                        String strSourceFile=charutil.replaceAllSubstrings(dosutil.removeTrailingSlash(dosutil.removeRelativeDirectories(strFullJarredFilePath, '/')), "%20", " " );
                        if (bVerbose) MainWin.appendToLog("THtmlViewer", "replaceJarredFiles", Thread.currentThread(), null, 3, "\tCopying " + strSourceFile + " to \n\t" + strExtractDir);
                        // The source is the original path with relative segments resolved, any
                        // trailing slash removed and %20 decoded, so it names the file on disk.
                        dosutil.copyFile(strSourceFile, strExtractDir, 0, false, "", "", "");
                        //create the new url
                        String strURL2=strExtractDir;
                        // The target path is turned back into URL form: backslashes become slashes
                        // and spaces become %20.
                        strURL2=charutil.replaceAllSubstrings(strURL2, "\\", "/");
                        strURL2=charutil.replaceAllSubstrings(strURL2, " ", "%20"  );
                        //we have our url
                        if (bVerbose)  MainWin.appendToLog("THtmlViewer", "replaceJarredFiles", Thread.currentThread(), null, 3, "\tReplacing " + strFullJarredFilePath);
                        if (bVerbose)  MainWin.appendToLog("THtmlViewer", "replaceJarredFiles", Thread.currentThread(), null, 3, "\t\twith /" + strURL2);
                        if (Debug&&(ProcessTimer!=null)) ProcessTimer.addElement("Replacing " + strFullJarredFilePath + " with " + strURL2);
                        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, strFullJarredFilePath,  "/" + strURL2);
                    }
                } else if (Debug&&(ProcessTimer!=null)) {
                    // Skipped links are listed in the debug report with angle brackets escaped so
                    // they show as text.
                    String strTemp=strFullJarredFilePath;
                    strTemp=charutil.replaceAllSubstrings(strTemp, "<", "&lt;");
                    strTemp=charutil.replaceAllSubstrings(strTemp, ">", "&gt;");
                    ProcessTimer.addElement("Skipping " + strTemp);
                }
            }
        } while (i>=0);
    }

    /**
     * Replaces brace tokens in strProcessedContent with application token values. get_token_string
     * returns the offset of the next token and fills strToken with it, or returns a negative
     * offset when none is left. Tokens the application does not define are left in place, and the
     * offset is stepped past each one so the loop moves on.
     */
    public void replaceTokens () {
        // Content without any '{' cannot hold a token, so the scan is skipped entirely.
        if (strProcessedContent.indexOf("{") < 0) {
        //no tokens, leave
            return;
        }

        StringBuilder strToken = new StringBuilder();
        StringBuilder strbTokenValue = new StringBuilder();
        int search_offset = 0;

        do { 
            search_offset = charutil.get_token_string(strToken, strProcessedContent, search_offset);
            if (search_offset >= 0) {
                // Braces are stripped only for the lookup; the replacement below still matches the
                // token with its braces.
                if (MainWin.Application.isTokenDefined(charutil.remove_braces(strToken, "{}"))) {
                    MainWin.Application.getTokenValue(strbTokenValue, charutil.remove_braces(strToken, "{}"));
                    if (Debug&&(ProcessTimer!=null)) ProcessTimer.addElement("Replacing token " + strToken + " with " + strbTokenValue.toString());
                    charutil.replace_sub_string(strProcessedContent, strProcessedContent, strToken, strbTokenValue);
                }
                // Stepping one past the found offset keeps an undefined token, which stays in the
                // text, from being found again forever.
                search_offset++;
            }
        } while (search_offset >= 0);
    }

    /**
     * Repeatedly finds the first "<" + strIdentifierName tag, case-insensitive, and scans to its
     * closing '>' while honoring double quotes and backslash-escaped characters. It hands the tag
     * text to THtmlInclude and splices the returned text in its place. Each pass searches from the
     * start again, so included text that holds the same tag is expanded too. The loop ends when no
     * tag is left or a tag is malformed. For constant tags getProcessedContent passes the list
     * that replaceConstants later reads; other passes pass null.
     */
    public void replaceIncludeTags (String strIdentifierName, ArrayList arNames, String strDocumentID,  
        String strWidget, String strContainerItemID,  String UserDefinedTagText, String RemoteIP, String PageArgs) {
        // Both the identifier and the content copy are upper-cased, so <Include>, <INCLUDE> and
        // <include> all match. "<INCLUDE" does not match "<!INCLUDE" or "<_INCLUDE", which keeps
        // the prefixed variants for their own passes.
        String strIdentifier="<" + strIdentifierName.toUpperCase();
        int search_offset = -1;
        int search_end_offset = -1;
        do {
            //recomputed on each pass since items may have been replaced
            String strUpcase = strProcessedContent.toString().toUpperCase();
            // The copy is rebuilt every pass because the previous splice changed the content.
            search_offset = strUpcase.indexOf(strIdentifier);
            if (search_offset >= 0) {
                //typical tag: <include Name=phoness.hold>
                boolean boolInQuotes = false;  //are we between quotes?
                boolean bClosingTag=false; //have we found a closing tag yet?
                // Scanning starts one past the '<'; when the '>' is found, search_end_offset is
                // already one past it, so it is the exclusive end of the tag.
                search_end_offset = search_offset + 1;  //skip this tag and advance
                // Starts as a space so the first character is never treated as escaped.
                char c_prev = ' '; //default character
                //search for the closing ">" of the tag
                do {
                    //get the next character
                    char ch = strUpcase.charAt(search_end_offset);
                    //look for the closing quotes, just in case the end tag is within this
                    if (ch=='\"') {
                        // A double quote toggles quoting even after a backslash, because the
                        // escape check only applies outside quotes; a '>' inside double quotes
                        // never ends the tag.
                        boolInQuotes = ! boolInQuotes;
                    } else {
                        //we're not in quotes
                        if (!boolInQuotes) {
                            //in order to support <!include name='this has a \'>\' char in it'>, we skip the char before to
                            //check to see if we're a \ char
                            if (c_prev != '\\') {
                                //test to see if we're a closing > char
                                if (ch == '>') {
                                    // A '>' right after a backslash is skipped, so <!include
                                    // name='a\>b'> is taken as one tag.
                                    bClosingTag = true;
                                } else if (ch == '<') {
                                    //we're opening up again.  not good news.  trace error and return
                                    MainWin.appendToLog("THtmlContent", "replaceIncludeTags", Thread.currentThread(), null, 4, 
                                        "Opening '<' found before closing '>' in include tag[1] " + 
                                            strProcessedContent.substring(search_offset, search_end_offset+1)+ "...[1]");
                                    // A second '<' before the closing '>' ends the whole method,
                                    // so this tag and every later tag of the same kind stay
                                    // unexpanded; bErrorInInclude is not set on this path.
                                    System.out.println(strProcessedContent.substring(search_offset, search_end_offset+1));
                                    (new Throwable()).printStackTrace();
                                    return;
                                }
                            }
                        }
                    }
                    //remember the preceding character
                    c_prev = ch;
                    //increment our search offset
                    search_end_offset++;
                 //don't go beyond the length of the string
                } while (!bClosingTag && (search_end_offset < strUpcase.length()));
                // The tag ran to the end of the content, so the error flag is set and expansion
                // stops.
                if (!bClosingTag) {
                    MainWin.appendToLog("THtmlContent", "replaceIncludeTags", Thread.currentThread(), null, 4, "No closing '>' in include tag " + this.strProcessedContent.substring(search_offset));
                    bErrorInInclude=true;
                    return;
                }
                //strSegment is our entire sequence
                StringBuilder strSegment = new StringBuilder(strProcessedContent.substring(search_offset, search_end_offset));
                // The segment is cut from the original-case content at offsets found in the
                // upper-cased copy, so attribute values reach THtmlInclude in the case they were
                // written.
                String strDebugText="";
                if (Debug&&(ProcessTimer!=null)) {
                    strDebugText=strSegment.toString();
                    strDebugText=charutil.replaceAllSubstrings(strDebugText, "<", "&lt;");
                    strDebugText=charutil.replaceAllSubstrings(strDebugText, ">", "&gt;");
                }
                // Each leading '!' is dropped, so "<!!include x>" reaches THtmlInclude as
                // "<include x>".
                while (strSegment.toString().startsWith("<!")) {
                //filter out !
                    strSegment.deleteCharAt(1);
                }
                // Leading underscores are dropped the same way, so "<__include x>" also arrives as
                // "<include x>".
                while (strSegment.toString().startsWith("<_")) {
                //filter out _
                    strSegment.deleteCharAt(1);
                }
                Date start=new Date();
                THtmlInclude aInclude=null;
                // The original source, when given, is the include's context; otherwise the source
                // string of this content is used.
                if (strOriginalSource.length()>0) {
                    aInclude=new THtmlInclude(strSegment.toString(), arNames, strOriginalSource, strDocumentID, strWidget, strContainerItemID, UserDefinedTagText,
                        bIsMobileDoc, ThreadName, RemoteIP, PageArgs);
                }  else {
                    aInclude=new THtmlInclude(strSegment.toString(), arNames, strSourceContent, strDocumentID, strWidget, strContainerItemID, UserDefinedTagText,
                            bIsMobileDoc, ThreadName, RemoteIP, PageArgs);
                }
                // With "<include a>" at offset 0, the '>' is at 10 and search_end_offset is 11, so
                // exactly the tag's eleven characters are replaced.
                strProcessedContent.replace(search_offset, search_end_offset, aInclude.getText());
                // Client sections brought in by the included text are stashed at once, so later
                // passes cannot rewrite them.
                removeClientTags();
                if (Debug&&(ProcessTimer!=null)) {
                    // Only include tags get a timed entry with the content size; other identifiers
                    // such as constant get a plain entry.
                    if (strIdentifierName.toUpperCase().indexOf("INCLUDE")>=0) {
                        Date end=new Date();
                        long intDuration=end.getTime()-start.getTime();
                        ProcessTimer.addElement(strDebugText + " [" + strProcessedContent.length() + " bytes] ", intDuration );
                    } else {
                        ProcessTimer.addElement(strDebugText );
                    }
                }
            }
        } while ((search_offset >= 0) && (search_end_offset >= 0));  //else the array of occurrences is finished, leave
    }

    /**
     * Replaces & first, so the entities added by the later steps are not escaped a second time.
     * Without that order, "<" would end as "&amp;lt;" instead of "&lt;". Null becomes an empty
     * string.
     */
    private static String escapeHtmlText(String strText) {
        if (strText==null) return "";
        String strResult=charutil.replaceAllSubstrings(strText, "&", "&amp;");
        strResult=charutil.replaceAllSubstrings(strResult, "<", "&lt;");
        strResult=charutil.replaceAllSubstrings(strResult, ">", "&gt;");
        strResult=charutil.replaceAllSubstrings(strResult, "\"", "&#34;");
        strResult=charutil.replaceAllSubstrings(strResult, "'", "&#39;");
        return strResult;
    }

    /**
     * Replaces each "__name__" key built by getProcessedContent with its HTML-escaped value. The
     * presence check is case-insensitive against an upper-cased copy. Hashtable enumeration order
     * is unspecified, so when one value holds another key, whether that key is replaced in the
     * same call depends on that order.
     */
    public void replacePageArgs (Hashtable hashPageArgs) {
        String strUpcase=strProcessedContent.toString().toUpperCase();
        for (Enumeration e = hashPageArgs.keys() ; e.hasMoreElements() ;) {
            String strName=(String) e.nextElement();
            // Page arg values come from the request, so they go in escaped and cannot open tags in
            // the page.
            String strValue = escapeHtmlText((String) hashPageArgs.get(strName));  //request values go into the page as text
            // The comparison uses the escaped value, so an argument whose value is exactly its own
            // key is left as written.
            if (strName.equalsIgnoreCase(strValue)) continue;  //skip args whose value equals their name
            // A cheap test before any rewrite; keys absent from the page cost only this search.
            if (strUpcase.indexOf(strName.toUpperCase())>=0) {
            //there's a match
                if (Debug&&(ProcessTimer!=null)) {
                    String strTemp=strValue;
                    strTemp=charutil.replaceAllSubstrings(strTemp, "<", "&lt;");
                    strTemp=charutil.replaceAllSubstrings(strTemp, ">", "&gt;");
                    String strMessage="Replacing #3cfont color='blue'#3e" + strName + "#3c/font#3e with #3cfont color='blue'#3e" + strTemp + "#3c/font#3e";
                    ProcessTimer.addElement(strMessage );
                }
                //if the value contains the name, replace through a placeholder char that text does not hold
                if (strValue.toUpperCase().indexOf(strName.toUpperCase())>=0) {
                    charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, strName, "\uffff");
                    charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "\uffff", strValue);
                } else {
                    charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, strName, strValue);
                }
                // The copy is refreshed so the next key is tested against the text as it now
                // stands.
                strUpcase=strProcessedContent.toString().toUpperCase();
            }
        }
    }

    /**
     * Repeats full passes over the constant list until one pass finds no constant name in the
     * content, so constants whose values name other constants are expanded through chains. If HOME
     * is "BASE/home" and BASE is "/site", one pass turns HOME into BASE/home, the same or the next
     * pass turns that into /site/home, and a pass with no match ends the loop.
     */
    public void replaceConstants (ArrayList arConstants) {
        boolean boolFinished=false;
        //outer loop constants are dynamically built
        String strUpcase = strProcessedContent.toString().toUpperCase();
        // boolFinished is reset to true at the top of each pass and set back to false by any
        // replacement, so only a pass with no match ends the loop.
        while (!boolFinished) {
            boolFinished=true; //then declare over if nothing is found
            //loop over the constants, replacing all found occurrences
            for (int i=0; i<arConstants.size(); i++) {
                THtmlConstant aConstant=(THtmlConstant) arConstants.get(i);
                String strName=aConstant.getName();
                String strValue=aConstant.getValue();
                // An empty name would match at every position, so such constants are skipped.
                if (strName.length()==0) continue;
                // A constant whose value equals its name, ignoring case, would still be present
                // after replacement, so it is skipped.
                if (strName.equalsIgnoreCase(strValue)) continue;
                if (strProcessedContent.indexOf(strName)>=0) {  //same case as the replacement below, else the loop never ends
                //there's a match
                    if (Debug&&(ProcessTimer!=null)) {
                        String strTemp=strValue;
                        strTemp=charutil.replaceAllSubstrings(strTemp, "<", "&lt;");
                        strTemp=charutil.replaceAllSubstrings(strTemp, ">", "&gt;");
                        String strMessage="Replacing #3cfont color='blue'#3e" + strName + "#3c/font#3e with #3cfont color='blue'#3e" + strTemp + "#3c/font#3e";
                        ProcessTimer.addElement(strMessage );
                    }
                    //if the value contains the name, replace through a placeholder char that text does not hold
                    if (strValue.toUpperCase().indexOf(strName.toUpperCase())>=0) {
                        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, strName, "\uffff");
                        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "\uffff", strValue);
                        // remove(i--) deletes the entry at i and steps back, so the loop's i++
                        // lands on the entry that shifted into slot i rather than skipping it.
                        arConstants.remove(i--);  //replaced once: its value holds its name, so a later pass would replace it again
                    } else {
                        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, strName, strValue);
                    }
                    strUpcase=strProcessedContent.toString().toUpperCase();
                    // Any replacement can bring in names of earlier constants in the list, so
                    // another full pass is run.
                    boolFinished=false; //found something, keep in loop
                }
            }
        }
    }

    /**
     * Swaps chOld for chNew only between each "<identifier" and the next "</identifier" after it,
     * and returns the result as a string as well as leaving it in strbOutPut. With '{' swapped
     * inside style, "<style>a{b}</style>{token}" keeps the brace of {token} and changes only the
     * one inside the style block. The search is case-insensitive, and the span starts at the '<'
     * of the opening tag.
     */
    public String replaceBraces (StringBuilder strbOutPut, StringBuilder strSegment, char chOld, char chNew, String strIdentifier) {
     //replace chOld with chNew between the opening and closing tags of strIdentifier
        StringBuilder strInPut=new StringBuilder(strSegment);  //copy input
        String strContent=strSegment.toString().toUpperCase();
        String strIdentBegin="<" + strIdentifier.toUpperCase();
        String strIdentEnd="</" + strIdentifier.toUpperCase();

        int i=-1;
        int search_offset=-1;
        // getProcessedContent passes the same builder as input and output, so clearing it here is
        // only possible because the input was copied into strInPut and upper-cased into strContent
        // first.
        strbOutPut.setLength(0);
        strbOutPut.append(strInPut);
        do {
            // Each search starts one past the previous position; after a handled block, i already
            // points past its closing tag.
            i = strContent.indexOf(strIdentBegin, i+1);
            if (i>=0) {
                search_offset=strContent.indexOf(strIdentEnd, i+1);
                // An opening tag with no closing tag after it gets no swapping.
                if (search_offset>i) {
                //scan over the string replacing chOld with chNew
                    for (int j=i; j<search_offset; j++) {
                        if (strbOutPut.charAt(j)==chOld) {
                            strbOutPut.setCharAt(j, chNew);
                        }
                    }
                    // Scanning resumes just after the closing tag's start, so the next block is
                    // found after this one.
                    i=search_offset + 1;
                }
            }
        } while (i>=0);
        return strbOutPut.toString();
    }

    /**
     * Deletes each span from the first "<SCRIPT" to the first "</SCRIPT>" in the content,
     * case-insensitive, and returns the new content. Nine is the length of "</SCRIPT>". The
     * closing tag is searched from the start, so the loop stops once the first closing tag no
     * longer lies after the first opening tag.
     */
    public String removeScripts() {
        boolean boolFinished=false;
        boolean boolFoundScript=false;
        while (!boolFinished) {
            String  strUpcase=strProcessedContent.toString().toUpperCase();
            // Each pass searches a fresh upper-cased copy, because the previous deletion shifted
            // every later offset.
            int intPos=strUpcase.indexOf("<SCRIPT");
            if (intPos>=0) {
              //get the closing position
                int intEnd=strUpcase.indexOf("</SCRIPT>");
                // A closing tag before the opening one, or none at all, ends the loop and leaves
                // the remaining scripts in place.
                if (intEnd>intPos) {
                  //delete the section
                    strProcessedContent.delete(intPos, intEnd+9);
                    boolFoundScript=true;
                } else {
                    boolFinished=true;
                }
            } else {
                boolFinished=true;
            }
        }
        return strProcessedContent.toString();
    }


    /**
     * Deletes each span from the first "<STATE" to the first "</STATE>", case-insensitive, with
     * the same rules as removeScripts; eight is the length of "</STATE>".
     */
    public String removeStateTag() {
        boolean boolFinished=false;
        while (!boolFinished) {
            String  strUpcase=strProcessedContent.toString().toUpperCase();
            int intPos=strUpcase.indexOf("<STATE");
            if (intPos>=0) {
              //get the closing position
                int intEnd=strUpcase.indexOf("</STATE>");
                // Only a closing tag after the opening one allows deletion; otherwise the loop
                // stops.
                if (intEnd>intPos) {
                  //delete the section
                    strProcessedContent.delete(intPos, intEnd+8);
                } else {
                    boolFinished=true;
                }
            } else {
                boolFinished=true;
            }
        }
        return strProcessedContent.toString();
    }

    /**
     * Deletes only the first "charset=", case-insensitive, up to the nearest following single or
     * double quote, keeping the quote. content="text/html; charset=utf-8" becomes
     * content="text/html; ". If neither quote follows, nothing is removed.
     */
    public String removeCharset () {
    //remove the charset declaration, e.g. <meta http-equiv="Content-Type" content="text/html; charset=utf-8">
        String  strUpcase=strProcessedContent.toString().toUpperCase();
        // The position found in the upper-cased copy is used on the original, which has the same
        // length here.
        int intPos=strUpcase.indexOf("CHARSET=");
        if (intPos>=0) {
        //get the closing position
            int intEnd=strProcessedContent.indexOf("\"", intPos);
            // The nearer of the two quote kinds ends the value, so both quoting styles work.
            int intAltEnd=strProcessedContent.indexOf("'", intPos);
            // A single quote wins when no double quote follows or when it comes first.
            if (intAltEnd>intPos) {
                if ((intEnd<0) || (intAltEnd<intEnd)) intEnd=intAltEnd;
            }
        //remove the charset
            if (intEnd>=0) strProcessedContent.delete(intPos, intEnd);
        }
        return strProcessedContent.toString();
    }

    /**
     * Resolves conditional blocks whose opening tag starts with startTag, which is given
     * upper-cased and may carry a '!' or '_' prefix. Each pass handles the first such tag: it
     * collects the tag text, finds the matching "</CONDITIONAL", and evaluates the text after
     * "EXPRESSION:". If true, only the opening and closing tags are removed; if false, the whole
     * block goes. Every pass searches from the start again, so conditionals nested in a kept block
     * are handled by later passes.
     */
    public void replaceConditionals (String startTag) {
        String strUpcase = strProcessedContent.toString().toUpperCase();
        // Without any closing tag no block can be resolved, so the method returns before scanning.
        if (strUpcase.indexOf("</CONDITIONAL")<0) return; //none present, leave
        StringBuilder strSegment = new StringBuilder();  //use a temp string 
        String strExpression;
        int startIndex = -1;
        int closingIndex=-1;
        int search_offset = -1;
        int closeTagLen=14;
        
        if (startTag.startsWith("<!")) {
            closeTagLen++;
            if (startTag.startsWith("<!!")) {
                closeTagLen++;
            }
        }
        
        // Ends when no opening tag is left; the malformed-tag paths leave through return.
        do {
            strUpcase = strProcessedContent.toString().toUpperCase();
            // Fresh copy every pass, since the last pass deleted text.
            search_offset = strUpcase.indexOf(startTag);
            if (search_offset >= 0) {
                //typical tag: <conditional expression:...>
                boolean inQuotes = false;  //are we between quotes?
                boolean bClosingTag = false; //have we found the closing > yet?
                // startIndex marks the '<'; scanning starts one past it, so the collected segment
                // excludes the '<' and, below, the '>'. The full opening tag is therefore segment
                // length plus two characters.
                startIndex = search_offset;
                search_offset++;
                strSegment.setLength(0);
                // Outside double quotes, '>' ends the tag and a new '<' aborts. All other
                // characters, quotes included, are kept in strSegment.
                do {
                    //get the next character
                    char ch = strProcessedContent.charAt(search_offset);  //original case: the expression is evaluated as written
                    if (ch=='\"') {
                    //toggle the quote mark
                        inQuotes = !inQuotes;
                        strSegment.append(ch);
                    } else {
                        if (!inQuotes) {
                        //if we're not in quotes, then check for the end of the tag
                            if (ch == '>') {
                                // The closing '>' is not added to the segment, which keeps the +2
                                // tag length exact.
                                bClosingTag = true;
                            } else if (ch == '<') {
                            //we're opening up again.  not good news.  trace error and return
                                MainWin.appendToLog("THtmlContent", "replaceConditionals", Thread.currentThread(), null, 4, 
                                    "Opening '<' found before closing '>' in conditional tag[3] " + 
                                        strProcessedContent.substring(startIndex, Math.min(startIndex+80, strProcessedContent.length()))+ "...[3]");
                                // A stray '<' stops all conditional processing for this start tag,
                                // leaving this block and any later ones in place.
                                return;
                            } else {
                                strSegment.append(ch);
                            }
                        } else {
                            strSegment.append(ch);
                        }
                    }
                    //increment our search offset
                    search_offset++;
                } while (!bClosingTag && (search_offset < strUpcase.length()));  //don't go beyond the length of the string
                // Running off the end without a '>' also stops processing and leaves the tag in
                // place.
                if (!bClosingTag) {
                    MainWin.appendToLog("THtmlContent", "replaceConditionals", Thread.currentThread(), null, 4, "No closing '>' in conditional tag " + 
                        strProcessedContent.substring(startIndex, Math.min(startIndex+50, strProcessedContent.length()))+ "...");
                    return;
                }
                //strSegment is our conditional tag, now find its matching closing tag
                int closingStrIndex=startIndex;
                // Both indexes start at the opening tag; the loop advances them together to skip
                // nested blocks.
                closingIndex=startIndex;
                // Each pass moves to the next nested opening ("<CONDITIONAL" or "<!CONDITIONAL")
                // and the next closing tag, and continues while an opening comes before the
                // closing. For "<C1>a<C2>b</C>c</C>", the first pass sees C2 before the first
                // close and goes on. The second finds no more openings and stops at the second
                // close, which matches C1.
                do {
                    int nextStrIndex1=strUpcase.indexOf("<CONDITIONAL", closingStrIndex + 1);
                    int nextStrIndex2=strUpcase.indexOf("<!CONDITIONAL", closingStrIndex + 1);
                    if ((nextStrIndex1>=0) && nextStrIndex2>=0) {
                        closingStrIndex=Math.min(nextStrIndex1, nextStrIndex2);
                    } else {
                        closingStrIndex=Math.max(nextStrIndex1, nextStrIndex2);
                    }
                    // closingIndex ends at -1 when the closing tags run out; the false branch
                    // checks for that before deleting.
                    closingIndex = strUpcase.indexOf("</CONDITIONAL", closingIndex + 1);  //search the rest of the string
                } while ((closingStrIndex<closingIndex)&&(closingStrIndex>=0));  //skip closing tags of nested conditionals
                //we have our tag, pull the expression out
                int intStart=strSegment.toString().toUpperCase().indexOf("EXPRESSION:");
                // Eleven is the length of "EXPRESSION:"; everything after it in the segment is the
                // formula.
                if (intStart>=0) {
                    strExpression=strSegment.substring(intStart+11, strSegment.length());
                    //remove doublequotes
                    strExpression=charutil.removeQuotes(strExpression);
                    // Single quotes become double quotes after the outer quotes are removed, so
                    // string literals written with ' reach the evaluator as "...".
                    strExpression=charutil.replaceAllSubstrings(strExpression, "'", "\"");
                    //expression value
                    TFormulaEvaluator aParser= new TFormulaEvaluator();
                    // The expression is evaluated without row or column context, and its result is
                    // reduced to a Boolean to pick the branch.
                    Object objResult=aParser.getFormulaValue(strExpression, 0, 0);
                    Boolean objBool=TFormulaEvaluator.convertToBoolean(objResult);
                    if (objBool.booleanValue()) {
                        if (Debug&&(ProcessTimer!=null)) ProcessTimer.addElement("#3cfont color='green'#3eInclude#3c/font#3e: " + strSegment);
                    //keep the content, just remove the opening tag
                        if ((startIndex>=0) && (startIndex<strProcessedContent.length())
                            && ((startIndex+strSegment.length()+2)>=startIndex) && (startIndex+strSegment.length()+2)<=strProcessedContent.length()) {
                            // Removes the opening tag, from its '<' up to its '>'.
                            strProcessedContent.replace(startIndex, startIndex+strSegment.length()+2, "");
                            //now, remove the final closing tag
                            int intStart2=closingIndex-(strSegment.length() + 2);
                            // The closing tag moved left by the removed opening tag's length, and
                            // fourteen is the length of "</CONDITIONAL>". With an opening tag of
                            // 30 characters at 100 and the close at 200, the close is now at 170
                            // and 170 to 184 is removed.
                            int intEnd=closingIndex-(strSegment.length() + 2)+14;
                            if ((intStart2>=0) && (intStart2<strProcessedContent.length())
                                && (intEnd>=intStart2) && (intEnd<=strProcessedContent.length())) {
                                strProcessedContent.replace(intStart2, intEnd, "");
                                // continue in a do-while jumps to the loop test, which is true
                                // here, so the next conditional is handled from the start of the
                                // content.
                                continue;
                            }
                        //we have misplaced <conditional> tags...
                            MainWin.appendToLog("THtmlContent", "replaceConditionals", Thread.currentThread(), null, 4, "Misplaced conditional tag2.  " + 
                                strProcessedContent.substring(startIndex, Math.min(startIndex+1024, strProcessedContent.length()))+ "...");
                            return;
                        }
                    //we have misplaced <conditional> tags...
                        MainWin.appendToLog("THtmlContent", "replaceConditionals", Thread.currentThread(), null, 4, "Misplaced conditional tag1.  " + 
                            strProcessedContent.substring(startIndex, Math.min(startIndex+1024, strProcessedContent.length()))+ "...");
                        return;
                    }
                    if (Debug&&(ProcessTimer!=null)) {
                        ProcessTimer.addElement("#3cfont color='red'#3eExclude#3c/font#3e: " + strSegment + " (" + (closingIndex+14-startIndex) + " bytes)");
                    }    
                    // A false block with no closing tag cannot be deleted as a whole, so
                    // processing stops with a log entry.
                    if (closingIndex<0) {
                    //no closing tag
                        MainWin.appendToLog("THtmlContent", "replaceConditionals", Thread.currentThread(), null, 4, "no closing tag in conditional1: startIndex=" + startIndex + " closingIndex=" + closingIndex + " len=" + strProcessedContent.length());
                        MainWin.appendToLog("THtmlContent", "replaceConditionals", Thread.currentThread(), null, 4, "error replacing conditional1: content=" + strProcessedContent.substring(startIndex, Math.min(startIndex+2048, strProcessedContent.length())));
                        return;
                    }
                    //the expression is false, delete the whole conditional section
                    if ((startIndex<strProcessedContent.length()) && (closingIndex+14<=strProcessedContent.length())) {
                        // Deletes from the opening '<' through the end of the matching
                        // "</CONDITIONAL>", contents included.
                        strProcessedContent.replace(startIndex, closingIndex+14, "");
                        continue;
                    }
                    //we have misplaced <conditional> tags...
                    MainWin.appendToLog("THtmlContent", "replaceConditionals", Thread.currentThread(), null, 4, "error replacing conditional2: startIndex=" + startIndex + " closingIndex+14=" + (closingIndex+14) + " len=" + strProcessedContent.length());
                    MainWin.appendToLog("THtmlContent", "replaceConditionals", Thread.currentThread(), null, 4, "error replacing conditional2: content=" + strProcessedContent.substring(startIndex, Math.min(startIndex+2048, strProcessedContent.length())));
                    return;
                } else {
                //no expression in the tag
                    if (Debug&&(ProcessTimer!=null)) ProcessTimer.addElement("Error in conditional: " + strSegment );
                    // A tag without EXPRESSION: is removed with its whole block when a closing tag
                    // was found, and alone otherwise. The loop then goes on to the next
                    // conditional.
                    MainWin.appendToLog("THtmlContent", "replaceConditionals", Thread.currentThread(), null, 4, "Missing expression in conditional tag.  " + 
                        strProcessedContent.substring(startIndex, Math.min(startIndex+20, strProcessedContent.length()))+ "...");                            
                    //delete the broken tag and leave it at that (only the tag when it has no closing tag).
                    strProcessedContent.replace(startIndex, (closingIndex<0) ? startIndex+strSegment.length()+2 : closingIndex+14, "");
                }
            }
        } while ((search_offset >= 0) && (startIndex >= 0));  //else the array of occurrences is finished, leave
    }

    /**
     * Parses every <...> in the fragment into a THtmlTag: the first space-separated word is the
     * tag name, and each later word is split on '=' into a property. Used by processRecords to
     * read DriverID, Expression and DriverParams from Name/Value elements. <input Name="DriverID"
     * Value="Orders"> gives tag "input" with Name=DriverID and Value=Orders, quotes removed.
     */
    public ArrayList getElements (String strHtmlFragment) {
        //return an array of THtmlTag objects for the parsed html fragment
        THtmlTag HtmlElement;
        ArrayList arElements= new ArrayList(); //create our HtmlElements
        boolean boolOpenBracket=false;
        boolean boolInQuotes=false;
        int intBracketPos=0;
        StringBuilder strContent= new StringBuilder();  //use temp string  
        char c;
        // Quote state is tracked across the whole fragment, including text between tags.
        for (int i=0; i<strHtmlFragment.length(); i++) {
            c=strHtmlFragment.charAt(i);
            if (c=='\"') {
                boolInQuotes =!boolInQuotes;
            } else if (c=='<') {
                // A second '<' before the '>' keeps the first position, so "<a <b>" gives one
                // element starting at the first '<'.
                if (!boolOpenBracket) {
                    boolOpenBracket=true;
                    intBracketPos=i;
                }
            } else if (c=='>') {
                // A '>' inside double quotes does not end the tag, so quoted values may hold '>'.
                if (boolOpenBracket && boolInQuotes==false) {
                //we have a closing bracket, pull out the contents and make an object
                    String strTagDefinition=strHtmlFragment.substring(intBracketPos+1,i);
                    // Text between the brackets is split on spaces; the first piece names the tag.
                    String[] HtmlTag=charutil.getSubStringArray(strTagDefinition, ' ', false);
                    if ((HtmlTag!=null) && (HtmlTag.length > 0)) {
                    //create our HTMLElement
                        HtmlElement= new THtmlTag(HtmlTag[0]);
                    //values
                        for (int j=1; j<HtmlTag.length; j++) {
                        //name/value pairs
                            String[] NameValue=charutil.getSubStringArray(HtmlTag[j], '=', false);
                            if ((NameValue!=null) && (NameValue.length > 0)) {
                                // A bare attribute such as "checked" is stored with a null value.
                                if (NameValue.length==1) {
                                    HtmlElement.setProperty(NameValue[0], null);
                                } else {
                                //rejoin values that contained '='
                                    StringBuilder strValue= new StringBuilder(NameValue[1]);
                                    // Pieces after the second are rejoined with '=', so
                                    // Value="a=b" keeps "a=b".
                                    for (int k=2; k<NameValue.length; k++) {
                                        strValue.append("=" + NameValue[k]);
                                    }
                                //turn ' into ", then remove the quotes
                                    charutil.replace_char(strValue, strValue, '\'', '\"');
                                    // Single quotes were turned into double quotes first, so 'x'
                                    // and "x" both end as x.
                                    charutil.remove_quotes(strValue, strValue);
                                //set the proper value
                                    HtmlElement.setProperty(NameValue[0], strValue.toString());
                                }
                            }
                        }
                    //we have our loaded element, add to array
                        arElements.add(HtmlElement);
                        strContent.setLength(0);
                    }
                    // Any '>', handled or not, closes the bracket, so a stray '>' in text outside
                    // quotes only matters after an open '<'.
                    boolOpenBracket=false;
                }
            } else {
            //If boolOpenBracket Append c to strContent
                if (boolOpenBracket) strContent.append(c);
            }
        }
        return arElements;
    }

    /**
     * Replaces each <client>...</client> section, case-insensitive, with a key of '$',
     * TPasswordService.generateSalt(16) upper-cased, and '$'. The inner text is stored without the
     * client tags. While stashed, a section is out of reach of every later token, include,
     * constant and conditional pass; restoreClientContent puts it back at the end. The first open
     * tag pairs with the first close after it.
     */
    public void removeClientTags  () {
        String strUpcase=strProcessedContent.toString().toUpperCase();
        int intStartPos=strUpcase.indexOf("<CLIENT>", 0);
        boolean boolFinished=false;
        while (!boolFinished) {
            if (intStartPos>=0) {
                // A client section with no closing tag after it ends the scan, leaving it and
                // later sections in the content.
                int intEndPos=strUpcase.indexOf("</CLIENT>", intStartPos);
                if (intEndPos>=0) {
                //replace the client section with a random placeholder key
                    String strSegment=strProcessedContent.substring(intStartPos, intEndPos+9);
                    if (Debug&&(ProcessTimer!=null)) {
                        String strTemp=strSegment;
                        strTemp=charutil.replaceAllSubstrings(strTemp, "<", "&lt;");
                        strTemp=charutil.replaceAllSubstrings(strTemp, ">", "&gt;");
                        ProcessTimer.addElement(strTemp);

                    }
                    // The client tags are removed as written in lower case, so the stored value is
                    // the section's inner text when the tags were written that way.
                    strSegment=charutil.replaceAllSubstrings(strSegment, "<client>", "");
                    strSegment=charutil.replaceAllSubstrings(strSegment, "</client>", "");
                    // Each section gets its own generated key between dollar signs, which the
                    // restore step searches for.
                    String strKey="$";
                    strKey=strKey + TPasswordService.generateSalt (16).toUpperCase();
                    strKey=strKey + "$";
                    if (hashClientTags==null) hashClientTags=new Hashtable();
                    // The key is stored before the content is changed, so no stashed section is
                    // lost.
                    hashClientTags.put(strKey, strSegment);  //add to our client hashtable
                //remove the section
                    strProcessedContent.delete(intStartPos, intEndPos+9);
                //add our new tag
                    strProcessedContent.insert(intStartPos, strKey);
                //loop around again
                    strUpcase=strProcessedContent.toString().toUpperCase();
                    // The next search starts one past the inserted key, on a refreshed copy.
                    intStartPos=strUpcase.indexOf("<CLIENT>", intStartPos+1);
                } else {
                // no closing tag was found, stop
                    boolFinished=true;
                }
            } else {
                boolFinished=true;
            }
        }
    }

    /**
     * Puts each stashed client section back in place of its key. A key that a later pass deleted,
     * for example inside a false conditional, is simply not found and its section stays out.
     * Nothing happens when no section was stashed.
     */
    public void restoreClientContent () {
        if (hashClientTags==null) return;
        for (Enumeration e = hashClientTags.keys() ; e.hasMoreElements() ;) {
            //get the string key/name
            String strKey=(String) e.nextElement();
            String strValue=(String) hashClientTags.get(strKey);
            // Key and value come from the same entry, so each section returns to the position its
            // key occupies.
            charutil.replace_sub_string(strProcessedContent, strProcessedContent, strKey, strValue);
        }
    }

    /**
     * Replaces each record block that starts with strIdentifier ("<RECORD" or "<!RECORD") and ends
     * at the next "</RECORD>". The driver ID, filter expression and driver params are read from
     * the opening tag, or else from Name/Value elements inside the block. One record is picked
     * from a TAspectDriver, and the block's __ID__, __!ID__ and __$ID$__ placeholders are replaced
     * with that record's fields. The filled block replaces the whole record, and its client
     * sections are stashed.
     */
    public void processRecords (String strIdentifier) {
    //replace each record segment with its content, filled with the fields of the matching driver record
        String strUpcase=strProcessedContent.toString().toUpperCase();
        // Each later search runs on a fresh upper-cased copy from one past the last start, because
        // the previous block was replaced by text of another length.
        for (int search_offset=strUpcase.indexOf(strIdentifier, 0); search_offset>=0;
            search_offset=strProcessedContent.toString().toUpperCase().indexOf(strIdentifier, search_offset+1)) {
            // A record with no closing tag stops the scan, after printing the start of the block
            // to standard output.
            int intEndRecordTagPos=strUpcase.indexOf("</RECORD>", search_offset);
            if (intEndRecordTagPos<0) {
                System.out.println("No closing </record> found in:");
                System.out.println("=============================================================");
                System.out.println(strProcessedContent.substring(search_offset, Math.min(search_offset+256, strProcessedContent.length())));
                System.out.println("=============================================================");
                break;
            }
            // Nine is the length of "</RECORD>", so the segment holds the whole block including
            // its closing tag.
            String strRecordSegment=strProcessedContent.substring(search_offset, intEndRecordTagPos+9);
            //find the closing > of the record tag
            int intCloseTageOffset=charutil.getNextOccurrence(strRecordSegment, '>', 1, true);
            // The '>' that ends the opening tag is searched from index 1; without it the scan
            // stops.
            if (intCloseTageOffset < 0 || intCloseTageOffset > strRecordSegment.length() - 1) {
                System.out.println("No closing '>' in record tag: "  + strRecordSegment);
                break;
            }
            // DriverParams defaults to empty, while a missing DriverID or Expression stays null so
            // the checks below can catch it.
            String strDriverID=null; String strExpression=null; String strDriverParams=""; 
            // Attributes are read only when a space comes before the tag's '>'; a bare <record>
            // falls through to the element lookup.
            int intFirstSpace=strRecordSegment.indexOf(' ');  //find the first space
            if ((intFirstSpace>0) && (intFirstSpace<intCloseTageOffset)) {
            //read the attributes of the tag
                String strBracketRegion=strRecordSegment.substring(intFirstSpace+1, intCloseTageOffset);
                // The attributes are taken as ';'-separated name=value pairs, and surrounding
                // quotes are removed from each value.
                String strParam=charutil.getParamValue(strBracketRegion, "DriverID", ';');
                if (strParam.length()>0) strDriverID=charutil.removeQuotes(strParam);
                strParam=charutil.getParamValue(strBracketRegion, "Expression", ';');
                // Outer quotes are removed first, then inner single quotes become double quotes
                // for the formula's string literals.
                if (strParam.length()>0) strExpression=charutil.replaceAllSubstrings(charutil.removeQuotes(strParam), "'", "\"");  //swap the ' with "
                strParam=charutil.getParamValue(strBracketRegion, "DriverParams", ';');
                if (strParam.length()>0) strDriverParams=charutil.removeQuotes(strParam);
            }
            // The content starts right after the opening tag's '>' and still holds the closing tag
            // until the line below.
            String strContent=strRecordSegment.substring(intCloseTageOffset +1);
            // Leftover record tags, written in lower case, are stripped so they do not reach the
            // page.
            strContent=charutil.replaceAllSubstrings(strContent, "<!record>", "");
            strContent=charutil.replaceAllSubstrings(strContent, "</record>", "");
            //if the attributes weren't in the tag, look for them in the elements inside
            if ((strDriverID==null) && (strExpression==null)) {
                // Only when the tag gave neither DriverID nor Expression do the Name/Value
                // elements inside the block supply them.
                ArrayList arElements=getElements(strContent);
                for (int i=0; i<arElements.size(); i++) {
                    THtmlTag aElement=(THtmlTag) arElements.get(i);
                    Object objValue=aElement.getProperty("Name");
                    if (objValue!=null) {
                        objValue=aElement.getProperty("Value");
                        // Matching on Name ignores case, and the last element with a given name
                        // wins.
                        if (aElement.getProperty("Name").equalsIgnoreCase("DriverID")) strDriverID=(String) objValue;
                        if (aElement.getProperty("Name").equalsIgnoreCase("Expression")) strExpression=(String) objValue;
                        if (aElement.getProperty("Name").equalsIgnoreCase("DriverParams")) strDriverParams=(String) objValue;
                    }
                }
            }
            // A missing driver ID or expression ends all record processing, leaving this block and
            // every later one unfilled.
            if (strDriverID==null) {
                MainWin.appendToLog("THtmlContent", "processRecords", Thread.currentThread(), null, 4, "No driver ID supplied in record tag.");
                return;
            }
            if (strExpression==null) {
                MainWin.appendToLog("THtmlContent", "processRecords", Thread.currentThread(), null, 4, "No expression supplied in record tag.");
                return;
            }
            if (Debug&&(ProcessTimer!=null)) ProcessTimer.addElement("DriverID: " + strDriverID + " params: " + strDriverParams + " Expression: " + strExpression );
        //create a driver instance based on the driverid and expression
            TAspectDriver aDriver= new TAspectDriver(strDriverID, 1, true, false, strDriverParams);
            //apply the expression
            aDriver.setActiveFilter(strExpression, true);
            //if this returns no records, then insert a temporary record
            int intRecord=-1; boolean boolNewRecord=false;
            // The record count after filtering chooses which record supplies the fields.
            switch (aDriver.getRecordCount()) {
                // With no match a new record is initialized and added to the filtered list, so
                // placeholders get its initial values; it is deleted again after filling.
                case 0: // An empty recordset was returned
                    intRecord=aDriver.initializeNewRecord();
                //add to the filtered list
                    aDriver.addToFilterList(intRecord,0);
                //get the filtered index
                    intRecord=aDriver.getFilteredIndex(intRecord);
                    boolNewRecord=true;
                    break;
                // Exactly one match is filtered index 0.
                case 1: // A single record was returned
                    intRecord=0;
                    break;
                // With several matches the first filtered record is used and the ambiguity is
                // logged.
                default: // More than one record was returned, use the first one
                    MainWin.appendToLog("THtmlContent", "processRecordForm", Thread.currentThread(), null, 4, "More than one record matches the expression: " + strExpression + " while processing record for "+strDriverID);
                    intRecord=0;
                    break;
            }
        //replace the field references in the segment with the values of the record
            TDriverStruct objDriverStruct=aDriver.getDriverStruct();
            // intPos only tells whether any form of a field's placeholder is present; the
            // replacements themselves run on strContent.
            int intPos=-1;
            // The search copy is taken once; later fields are tested against the content as it was
            // before this record's replacements.
            strUpcase=strContent.toUpperCase();
            for (int i=0; i<objDriverStruct.FieldColl.size(); i++) {
            //loop round the DriverStruct, looking for matches
                TDriverStructRecord tdrsRecord=(TDriverStructRecord) objDriverStruct.FieldColl.get(i);
                // A field is handled when any of its three forms is present: __ID__, __!ID__ or
                // __$ID$__.
                intPos=strUpcase.indexOf("__" + tdrsRecord.ID.toUpperCase() + "__" );
                if (intPos<0) {
                    intPos=strUpcase.indexOf("__" + "!" + tdrsRecord.ID.toUpperCase() + "__" );
                    if (intPos<0) {
                        intPos=strUpcase.indexOf("__$" + tdrsRecord.ID.toUpperCase() + "$__" );
                    }
                }
                if (intPos>=0) {
                //record is here
                    Object objHtml=aDriver.getFieldForHtml(tdrsRecord, intRecord);
                    // Two reads of the field: one prepared for HTML and one raw value for the
                    // __!ID__ form.
                    Object objValue=aDriver.getField(tdrsRecord, intRecord);
                    String strPattern=tdrsRecord.FormatPattern;
                    // A field without its own format pattern gets the default pattern for its
                    // type.
                    if (strPattern.length()==0) strPattern=objectutil.getDefaultPattern(tdrsRecord.FieldType);
                    String strHtml=objectutil.applyPattern(objHtml, strPattern);
                    // __ID__ takes the formatted HTML value; __!ID__, below, takes the raw value
                    // converted to text by field type.
                    strContent=charutil.replaceAllSubstrings(strContent, "__" + tdrsRecord.ID + "__", strHtml);
                    String strValue=objectutil.convertFieldTypeToString(tdrsRecord.FieldType, objValue);
                    strContent=charutil.replaceAllSubstrings(strContent, "__!" + tdrsRecord.ID + "__", strValue);
                    //escaped variant of the html value
                    String strEscapedHtml=strHtml;
                    // The __$ID$__ form escapes '<' and both quote kinds, so the value can sit
                    // inside an attribute.
                    strEscapedHtml = charutil.replaceAllSubstrings(strEscapedHtml, "<", "&lt;");
                    strEscapedHtml = charutil.replaceAllSubstrings(strEscapedHtml, "'", "&#39;");
                    strEscapedHtml = charutil.replaceAllSubstrings(strEscapedHtml, "\"", "&#34;");
                    // Escaping "__" and the braces stops a field value from forming page-arg,
                    // field or brace-token placeholders that later passes would replace.
                    strEscapedHtml = charutil.replaceAllSubstrings(strEscapedHtml, "__", "&#95;&#95;");
                    strEscapedHtml = charutil.replaceAllSubstrings(strEscapedHtml, "{", "&#123;");
                    strEscapedHtml = charutil.replaceAllSubstrings(strEscapedHtml, "}", "&#125;");
                    // Each of the three forms is replaced wherever it occurs in the block, case as
                    // written.
                    strContent=charutil.replaceAllSubstrings(strContent, "__$" + tdrsRecord.ID + "$__", strEscapedHtml);
                }
            }
            //delete our temporary record, it was only used for looking up information
            if (boolNewRecord) aDriver.deleteRecord(intRecord);
            // The driver is disposed for every record block, whether the record was found or
            // created.
            aDriver.dispose();
          //replace the content
            strProcessedContent.replace(search_offset, intEndRecordTagPos+9, strContent);
            // Field values and block text may hold client sections; stashing them now keeps later
            // passes away from them.
            removeClientTags();
            // The copy is refreshed so the closing-tag search for the next block uses current
            // offsets.
            strUpcase=strProcessedContent.toString().toUpperCase();
        }
    }

    /**
     * Deletes each "[!--" to "--]" comment, the closing marker included; three is its length.
     * "a[!-- note --]b" becomes "ab". An opening marker with no close after it ends the loop and
     * stays in place.
     */
    public void removeComments() {
        boolean boolFinished=false;
        while (!boolFinished) {
            String  strUpcase=strProcessedContent.toString().toUpperCase();
            // Each pass searches again from the start, since the previous deletion shifted
            // offsets.
            int intPos=strUpcase.indexOf("[!--");
            if (intPos>=0) {
              //get the closing position
                int intEnd=strUpcase.indexOf("--]", intPos);
                // The closing marker is searched from the opening one, so an earlier stray "--]"
                // does not stop the loop.
                if (intEnd>intPos) {
                  //delete the section
                    strProcessedContent.delete(intPos, intEnd+3);
                } else {
                    boolFinished=true;
                }
            } else {
                boolFinished=true;
            }
        }
    }

    //processes the content: page args, constants, includes, conditionals, records, tokens and links
    public String getProcessedContent() {
        // With empty page args there is no binary flag, no __name__ tokens and no document or
        // widget IDs, and links are rewritten.
        return getProcessedContent("", true);
    }
    
    /**
     * Runs the whole pipeline and returns the finished page, "" for a null or empty source, or
     * "Error reading page." when a local link cannot be read. Each call resets strProcessedContent
     * from strSourceContent, so repeated calls start over; hashClientTags is not cleared between
     * calls. PageArgs is an '&'-separated list of name=value pairs. replaceLinks turns the
     * relative-link rewrite on or off.
     */
    public String getProcessedContent (String PageArgs, boolean replaceLinks) {
        ArrayList arConstants = new ArrayList();
        String strContentUpcase="";
        String strFilePath="";
        String strDrive="";
        String strDir="";
        String strSourceName="";
        String strSourceExt="";
        String strFullPath="";
        String strDocumentID="";
        String strWidget="";
        String strContainerItemID="";
        // binary=true in PageArgs marks raw content: tokens are not replaced in the middle phase,
        // and processing returns right after the <!conditional> pass.
        boolean boolRawURL=charutil.boolval(charutil.getParamValue(PageArgs, "binary", '&'));
        // Script=getExternalContents skips the <!!include> pass, comment removal, the local https
        // rewrite and the __ServerTimerResults__ handling.
        boolean boolHideExtraMetaInfo=(charutil.getParamValue(PageArgs, "Script", '&').compareToIgnoreCase("getExternalContents")==0);
        // Both checks precede any state change, so an empty source leaves the builder and fields
        // as they were.
        if (strSourceContent==null) return "";
        if (strSourceContent.length()==0) return "";
        String strPageArgs="";
        // Keys are stored as "__name__", the form replacePageArgs searches the page for.
        Hashtable hashPageArgs=new Hashtable();
        String strValue;
        // Split on '&'; a PageArgs with no pairs gives null and leaves the table empty.
        String[] arPageArgs=charutil.getSubStringArray(PageArgs,'&', true);
        if (arPageArgs!=null) {
            for (int i=0; i<arPageArgs.length; i++) {
            //split each name=value pair
                String[] arValue=charutil.getSubStringArray(arPageArgs[i],'=', true);
                if (arValue!=null ) {
                // A name with no '=' is ignored.
                if (arValue.length>1) {
                //restore any = characters in the value
                    strValue=arValue[1];
                    // "q=a=b" gives name q and value "a=b".
                    for (int j=2; j<arValue.length; j++) {
                        strValue=strValue + "=" + arValue[j];
                    }
                    //store this value under its __name__ token
                    hashPageArgs.put("__" + arValue[0] + "__", strValue);
                    // ThreadName becomes the name passed to includes; it is matched ignoring case.
                    if (arValue[0].equalsIgnoreCase("ThreadName")) {
                    //set our thread name
                        ThreadName=strValue;
                    }
                    // DocumentID, Widget, ContainerItemID and Content are dropped from the
                    // forwarded args, so "DocumentID=7&x=1" forwards only "x=1".
                    if (!arValue[0].equalsIgnoreCase("DocumentID") && !arValue[0].equalsIgnoreCase("Widget") &&
                        !arValue[0].equalsIgnoreCase("ContainerItemID") && !arValue[0].equalsIgnoreCase("Content")) {
                    //the document, widget, container and content args are not passed on in the page args
                        if (strPageArgs.length()>0) strPageArgs=strPageArgs + "&";
                        // strPageArgs is rebuilt from the parsed pairs and feeds the __PageArgs__
                        // tokens below.
                        strPageArgs=strPageArgs + arValue[0] + "=" + strValue;
                    }
                }
                }
            } //end for
        }
        // The IDs are read from the split array by name; an absent name gives an empty string, as
        // the length checks below assume.
        strDocumentID=charutil.getParamValue(arPageArgs, "DocumentID");
        strWidget=charutil.getParamValue(arPageArgs, "Widget");
        // WidgetContainerItemID wins over ContainerItemID when both are present.
        strContainerItemID=charutil.getParamValue(arPageArgs, "WidgetContainerItemID");
        if (strContainerItemID.length()==0) strContainerItemID=charutil.getParamValue(arPageArgs, "ContainerItemID");
        // The user-agent and RemoteIP args are passed through to every include.
        String userDefinedTagText=charutil.getParamValue(arPageArgs, "user-agent");
        String remoteIPAddress=charutil.getParamValue(arPageArgs, "RemoteIP");
        // IsMobileDoc sets the field read by every later include pass.
        bIsMobileDoc=charutil.boolval(charutil.getParamValue(arPageArgs, "IsMobileDoc"));
        //fall back to the old argument names
        if (strDocumentID.length()==0) strDocumentID=charutil.getParamValue(arPageArgs, "OldDocumentID");
        // OldWidget and OldContainerItemID are fallbacks only when the current names are absent or
        // empty.
        if (strWidget.length()==0) strWidget=charutil.getParamValue(arPageArgs, "OldWidget");
        if (strContainerItemID.length()==0) strContainerItemID=charutil.getParamValue(arPageArgs, "OldContainerItemID");
        strProcessedContent.setLength(0);
        // Every pass below works on this builder; the source string is kept for the [src]
        // placeholders.
        strProcessedContent.append(strSourceContent);
        // At most ten upper-cased characters decide whether the source is a link.
        int intLen=Math.min(strProcessedContent.length(), 10);
        if (intLen>0) strContentUpcase=strProcessedContent.substring(0, intLen).toUpperCase();
        String[] arNames=null;
        // Not a link: the source is the markup itself, and path parts come only from
        // strOriginalSource.
        if (!strContentUpcase.startsWith( "HTTP://" ) && !strContentUpcase.startsWith( "HTTPS:/")
            && !strContentUpcase.startsWith( "FILE:/")) {
            //the source is the content itself, take the paths from the original source
            strFilePath="";
            // An original source that starts with '<' is markup, so it supplies no path.
            if ((strOriginalSource.length()>0) && !strOriginalSource.startsWith("<")) {
                // splitPath gives drive, directory, name and extension, which feed the [src_...]
                // placeholders.
                arNames=dosutil.splitPath(strOriginalSource);
                strDrive=arNames[0];
                strDir=arNames[1];
                strSourceName=arNames[2];
                strSourceExt=arNames[3];
                strFullPath=strDrive + strDir + strSourceName + strSourceExt;
                if (strSourceName==null) strSourceName="";
                if (strSourceExt==null) strSourceExt="";
                // The base URL is drive plus directory with backslashes turned into slashes, used
                // for [baseurl] and relative links.
                strFilePath=charutil.replaceAllSubstrings(strDrive + strDir, "\\", "/");
            }
        } else {
            //remove tokenized values
            replaceTokens();
            
            // Tokens in the link were replaced in the builder just above; the path parts are still
            // split from the source string.
            arNames=dosutil.splitPath(strSourceContent);
            strDrive=arNames[0];
            strDir=arNames[1];
            strSourceName=arNames[2];
            strSourceExt=arNames[3];
            strFullPath=strDrive + strDir + strSourceName + strSourceExt;
            if (strSourceName==null) strSourceName="";
            if (strSourceExt==null) strSourceExt="";
            // The page is fetched over HTTP unless the link is file: or holds one fixed jar name
            // past position zero. It must also either start with HTTP or hold no .jar or .zip past
            // position zero. Every other link is read as a local file.
            if (!strContentUpcase.startsWith( "FILE:/") && strProcessedContent.toString().toUpperCase().indexOf("ASPECT7.JAR")<=0
                && (strContentUpcase.startsWith( "HTTP" ) || (
                    (strProcessedContent.toString().toUpperCase().indexOf(".JAR")<=0) &&
                    (strProcessedContent.toString().toUpperCase().indexOf(".ZIP" )<=0)))) {
                //get the page from the web server
                String strServer;
                String strPort;
                String strPath;
                String strQuery;
                // The URL supplies host, path and query; an empty path becomes "/" so the request
                // always has one.
                URL url=dosutil.makeURL(strProcessedContent.toString());
                boolean boolUseSSL=false;
                strServer=url.getHost(); //gets the server
                strPath=url.getPath();
                if (strPath.length()==0) strPath="/";
                if (url.getQuery()==null) {
                    strQuery="";
                } else {
                    strQuery=url.getQuery();
                }
                // Without an explicit port the scheme's default is used, 80 for http.
                if (url.getPort()<0) {
                    strPort=Integer.toString(url.getDefaultPort());  //443 for https
                } else {
                    strPort=Integer.toString(url.getPort());
                }
                // The request timeout in milliseconds, passed as text into the formula.
                String strLookupTimeout="60000";
                boolUseSSL=false;
                // Only links starting with HTTPS:/ ask for SSL.
                if (strContentUpcase.startsWith( "HTTPS:/")) boolUseSSL=true;
                //get the data at this link
                strProcessedContent.setLength(0);
                String strFormula="httpGet(\"" + strServer + "\",\"" + strPath + "\",\"" + strQuery + "\"," + strPort + "," + strLookupTimeout + ",true," + boolUseSSL + ")" ;
                // The formula result is appended with its string form.
                strProcessedContent.append(new TFormulaEvaluator().getFormulaValue(strFormula, -1 ,-1)) ;
            } else {
                //read the local file, without its query
                String strURL=strProcessedContent.toString();
                int intPos=strURL.indexOf("?");
                if (intPos>0) strURL=strURL.substring(0, intPos);
                TAsciiInput aReadFile=new TAsciiInput(strURL, (char) 0 , true) ;
                byte[] arByte=aReadFile.get_entire_file();
                aReadFile.dispose();
                // An unreadable or empty file ends processing with an error text as the page.
                if ((arByte!=null) && (arByte.length>0)) {
                    strProcessedContent.setLength(0);
                    // The bytes are decoded with the platform's default charset.
                    strProcessedContent.append(new String(arByte));
                } else {
                    // Links holding CGIEMAIL fail without a log entry.
                    if (strProcessedContent.toString().toUpperCase().indexOf("CGIEMAIL")<0) {
                        MainWin.appendToLog("THtmlViewer", "getLinkContent", Thread.currentThread(), null, 4, "\tError reading link: " + strProcessedContent);
                    }
                    return "Error reading page.";
                }
            }
            //the base url is the directory of the source
            if ((arNames!=null) && (arNames.length>1)) {
                // For web links the base URL is set only when the token-expanded source forms a
                // URL; otherwise strFilePath keeps its earlier value.
                if ((arNames[0].toUpperCase().startsWith( "HTTP")) || (arNames[0].toUpperCase().startsWith( "HTTPS"))) {
                    try {
                        dosutil.makeURL(MainWin.Application.parse_tokens(strSourceContent));
                        strFilePath=arNames[0] + arNames[1];
                        strFilePath=charutil.replaceAllSubstrings(strFilePath, "\\", "/");
                    } catch (Exception e) {
                        //not a valid url, keep the base url as it is
                    }
                } else {
                    // Local links use drive plus directory, with slashes normalized.
                    strFilePath=arNames[0] + arNames[1];
                    strFilePath=charutil.replaceAllSubstrings(strFilePath, "\\", "/");
                }
                strFilePath=dosutil.addTrailingSlash(strFilePath);
            }
        }
        // Both flags are read from the content as loaded, before any include or page arg has been
        // put in.
        boolean boolServerTimer=false;
        if (strProcessedContent.toString().toUpperCase().indexOf("SERVERDEBUG=TRUE")>=0) {
            Debug=true;
        }
        if (strProcessedContent.toString().toUpperCase().indexOf("SERVERTIMER=TRUE")>=0) {
            Debug=true;
            boolServerTimer=true;
        }
        // The timer exists only when requested; each step below logs an event only in that case.
        if (boolServerTimer) {
            ProcessTimer = new TProcessTimer();
        }
        // Client sections are stashed before any substitution, so they reach the page unprocessed.
        removeClientTags();
        if (boolServerTimer) ProcessTimer.addEvent("remove ClientTags");
        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "href=\"{packageurl_", "href=\"file://{packageurl_");
        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "src=\"{packageurl_", "src=\"file://{packageurl_");
        if (boolServerTimer) ProcessTimer.addEvent("restore // roots");
        //remove any <state> sections
        removeStateTag();
        // The [src placeholders are replaced only when something of the form is present.
        if (strProcessedContent.toString().toUpperCase().indexOf("[SRC")>=0) {
            charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "[src]", strSourceContent);
            charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "[src_name]", strSourceName);
            charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "[src_ext]", strSourceExt);
            charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "[src_drive]", strDrive);
            charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "[src_dir]", strDir);
            charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "[src_filename]", strFullPath);
            if (boolServerTimer) ProcessTimer.addEvent("replace [src reference");
        }
        // [baseurl] gets the directory computed above.
        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "[baseurl]", strFilePath);
        if (boolServerTimer) ProcessTimer.addEvent("replace [baseurl reference");
        //Process PageArgs, looking for tokens
        String strPageArgs1="";
        if (boolServerTimer) {
            if (strProcessedContent.toString().toUpperCase().indexOf("__PAGEARGS__")>=0) {
                ProcessTimer.addElement("replace __PageArgs__ with " + PageArgs);
            } else {
                ProcessTimer.addElement("no PageArgs token found");
            }
            ProcessTimer.addEvent("replace PageArgs token");
        }
        //replace & with ~ and remove ( ) ;
        strPageArgs1=charutil.replaceChar(strPageArgs, '&', '~');
        strPageArgs1=charutil.removeChar(strPageArgs1,'(');     
        strPageArgs1=charutil.removeChar(strPageArgs1,')');     
        strPageArgs1=charutil.removeChar(strPageArgs1,';');      
        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "__PageArgs__",escapeHtmlText(strPageArgs1));
        strPageArgs1=charutil.replaceAllSubstrings(strPageArgs1,";","\\semicolon\\");      
        // The __PageArgs1__ variant also writes double quotes as \quote\, so x="y" becomes
        // x=\quote\y\quote\ before escaping.
        strPageArgs1=charutil.replaceAllSubstrings(strPageArgs1,"\"","\\quote\\");   
        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "__PageArgs1__",escapeHtmlText(strPageArgs1));
        //replace the __name__ tokens of the page args
        replacePageArgs(hashPageArgs);
        // Page args go in before any include, so include and constant tags written with __name__
        // tokens carry the request values.
        if (boolServerTimer) ProcessTimer.addEvent("replace page args1");
        // Constant tags are collected into arConstants and then replaced. This repeats after each
        // include pass because included text can bring new constant tags and references; the list
        // keeps growing across passes.
        replaceIncludeTags("constant", arConstants, strDocumentID, strWidget, strContainerItemID, userDefinedTagText, remoteIPAddress, PageArgs);
        if (boolServerTimer) ProcessTimer.addEvent("process <constant1>");
        replaceConstants(arConstants);
        if (boolServerTimer) ProcessTimer.addEvent("replace constants1");
        // Constants can introduce [baseurl], so it is replaced again.
        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "[baseurl]", strFilePath);
        if (boolServerTimer) ProcessTimer.addEvent("replace baseurl");
        // "<__include" tags go first; "<_include" waits until after "<_CONDITIONAL", so includes
        // inside excluded blocks are never fetched.
        replaceIncludeTags("__include", null, strDocumentID, strWidget, strContainerItemID, userDefinedTagText, remoteIPAddress, PageArgs);
        if (boolServerTimer) ProcessTimer.addEvent("replace <__include>");
        // Constants are collected and applied again for tags the <__include> text brought in.
        replaceIncludeTags("constant", arConstants, strDocumentID, strWidget, strContainerItemID, userDefinedTagText, remoteIPAddress, PageArgs);
        if (boolServerTimer) ProcessTimer.addEvent("process <constant1a>");
        replaceConstants(arConstants);
        if (boolServerTimer) ProcessTimer.addEvent("replace constants1a");
        // Underscore conditionals are resolved here, before the <_include> pass that follows.
        replaceConditionals("<_CONDITIONAL");
        if (boolServerTimer) ProcessTimer.addEvent("process <_conditional>");
        // The <_include> tags left after the conditionals are expanded.
        replaceIncludeTags("_include", null, strDocumentID, strWidget, strContainerItemID, userDefinedTagText, remoteIPAddress, PageArgs);
        if (boolServerTimer) ProcessTimer.addEvent("replace <_include>");
        replaceIncludeTags("constant", arConstants, strDocumentID, strWidget, strContainerItemID, userDefinedTagText, remoteIPAddress, PageArgs);
        if (boolServerTimer) ProcessTimer.addEvent("process <constant1b>");
        // Plain <include> tags follow, with a constant pass after them.
        replaceIncludeTags("include", null, strDocumentID, strWidget, strContainerItemID, userDefinedTagText, remoteIPAddress, PageArgs);
        if (boolServerTimer) ProcessTimer.addEvent("replace <include>");
        replaceIncludeTags("constant", arConstants, strDocumentID, strWidget, strContainerItemID, userDefinedTagText, remoteIPAddress, PageArgs);
        if (boolServerTimer) ProcessTimer.addEvent("process <constant2>");
        // Constants are replaced again for references the included text brought in.
        replaceConstants(arConstants);
        if (boolServerTimer) ProcessTimer.addEvent("replace constants2");
        //replace page args (again)
        replacePageArgs(hashPageArgs);
        // The page arg pass above reaches __name__ tokens that the includes brought in.
        if (boolServerTimer) ProcessTimer.addEvent("replace page args2");
        charutil.replaceAllSubstrings(strProcessedContent,  strProcessedContent,  "http://viewsource.",  "http://_viewsource.");
        charutil.replaceAllSubstrings(strProcessedContent,  strProcessedContent,  "https://viewsource.",  "https://_viewsource.");
        //replace viewsource.
        charutil.replaceAllSubstrings(strProcessedContent,  strProcessedContent,  "http://viewsource",  "http://viewsrc.[src]");
        // The https form gets the same [src] treatment as the http form.
        charutil.replaceAllSubstrings(strProcessedContent,  strProcessedContent,  "https://viewsource",  "https://viewsrc.[src]");
        charutil.replaceAllSubstrings(strProcessedContent,  strProcessedContent,  "http://_viewsource.",  "http://viewsrc.");
        charutil.replaceAllSubstrings(strProcessedContent,  strProcessedContent,  "https://_viewsource.",  "https://viewsrc.");
        if (boolServerTimer) ProcessTimer.addEvent("replace viewsource");
        // sendto links follow the same scheme, ending as "send." or "send.[src]".
        charutil.replaceAllSubstrings(strProcessedContent,  strProcessedContent,  "http://sendto.",  "http://_sendto.");
        charutil.replaceAllSubstrings(strProcessedContent,  strProcessedContent,  "https://sendto.",  "https://_sendto.");
        charutil.replaceAllSubstrings(strProcessedContent,  strProcessedContent,  "http://sendto",  "http://send.[src]");
        charutil.replaceAllSubstrings(strProcessedContent,  strProcessedContent,  "https://sendto",  "https://send.[src]");
        charutil.replaceAllSubstrings(strProcessedContent,  strProcessedContent,  "http://_sendto.",  "http://send.");
        charutil.replaceAllSubstrings(strProcessedContent,  strProcessedContent,  "https://_sendto.",  "https://send.");
        charutil.replaceAllSubstrings(strProcessedContent,  strProcessedContent,  "http://sendto",  "http://send.[src]");
        charutil.replaceAllSubstrings(strProcessedContent,  strProcessedContent,  "https://sendto",  "https://send.[src]");
        if (boolServerTimer) ProcessTimer.addEvent("replace sendto");
        // The viewsource and sendto rewrites, as well as the includes, can introduce [src], so the
        // placeholders are replaced again.
        if (strProcessedContent.toString().toUpperCase().indexOf("[SRC")>=0) {
            charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "[src]", strSourceContent);
            charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "[src_name]", strSourceName);
            charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "[src_ext]", strSourceExt);
            charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "[src_drive]", strDrive);
            charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "[src_dir]", strDir);
            charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "[src_filename]", strFullPath);
            if (boolServerTimer) ProcessTimer.addEvent("replace [src");
        }
        // Binary content keeps its brace text as it is.
        if (boolRawURL==false) {
          //not a binary file, replace the tokens
            replaceTokens();
        }
        if (boolServerTimer) ProcessTimer.addEvent("replaceTokens");
        // <RECORD blocks are filled before <CONDITIONAL blocks are resolved; <!RECORD blocks wait
        // until after them.
        processRecords("<RECORD");
        if (boolServerTimer) ProcessTimer.addEvent("process <record>");
        // Plain conditionals, which may now hold filled record values.
        replaceConditionals("<CONDITIONAL");
        if (boolServerTimer) ProcessTimer.addEvent("process <conditional>");
        // <!RECORD blocks that survived the conditionals are filled now.
        processRecords("<!RECORD");
        if (boolServerTimer) ProcessTimer.addEvent("process <!record>");
        // <!include> tags are expanded with the record blocks already filled.
        replaceIncludeTags("!include", null, strDocumentID, strWidget, strContainerItemID, userDefinedTagText, remoteIPAddress, PageArgs);
        if (boolServerTimer) ProcessTimer.addEvent("process <!include>");
        replaceIncludeTags("constant", arConstants, strDocumentID, strWidget, strContainerItemID, userDefinedTagText, remoteIPAddress, PageArgs);
        if (boolServerTimer) ProcessTimer.addEvent("process <constant3>");
        replaceConstants(arConstants);
        if (boolServerTimer) ProcessTimer.addEvent("replace constants3");
        replacePageArgs(hashPageArgs);
        if (boolServerTimer) ProcessTimer.addEvent("replace page args3");
        // <!conditional> blocks are resolved after the third page arg pass.
        replaceConditionals("<!CONDITIONAL");
        if (boolServerTimer) ProcessTimer.addEvent("process <!conditional>");
        // Raw content stops here: no brace protection, no link rewrite, no wrapping, and the
        // client keys are not restored.
        if (boolRawURL==true) {
         //exit, this is a raw file
            return strProcessedContent.toString();
        }
        //protect the braces in styles and scripts from token replacement
        replaceBraces(strProcessedContent, strProcessedContent, '{', (char) (128 + 126), "style");
        replaceBraces(strProcessedContent, strProcessedContent, '{', (char) (128 + 126), "script");
        // Only braces outside style and script blocks remain for the token pass.
        replaceTokens();
        replaceBraces(strProcessedContent, strProcessedContent, (char) (128 + 126), '{' , "style");
        replaceBraces(strProcessedContent, strProcessedContent, (char) (128 + 126), '{' , "script");
        if (boolServerTimer) ProcessTimer.addEvent("replace tokens");
        // The relative-link rewrite uses the base URL computed from the source path.
        if (replaceLinks) replaceRelativeLinks(strFilePath);
        if (boolServerTimer) ProcessTimer.addEvent("replace relative links");
        //route processHtml links through the local client
        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "processHtml:","http://127.0.0.1:" + MainWin.Application.getTokenValue("GreenLight_Client_Http_Port") + "/?Network=GreenLight&ID=processHtml&url=");
        // The processHtml: rewrite just above points links at a local address built from the
        // client HTTP port token, and the base URL already added to their targets becomes the url=
        // query value.
        if (boolServerTimer) ProcessTimer.addEvent("replace processHtml");
        // [src] placeholders that later passes introduced are replaced one last time.
        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "[src]", strSourceContent);
        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "[src_name]", strSourceName);
        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "[src_ext]", strSourceExt);
        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "[src_drive]", strDrive);
        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "[src_dir]", strDir);
        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "[src_filename]", strFullPath);
        if (boolServerTimer) ProcessTimer.addEvent("replace [src");
        //copy files referenced in jar and zip paths to disk
        replaceJarredFiles(".jar");
        replaceJarredFiles(".zip");
        if (boolServerTimer) ProcessTimer.addEvent("replace jarred files");
        // The jar rewrite and the link prefixing can produce four slashes after file:, which are
        // collapsed to three.
        charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, "file:////", "file:///");
        // <!!include> tags are expanded late, after links were rewritten; pages that hide extra
        // meta info skip them.
        if (!boolHideExtraMetaInfo) replaceIncludeTags("!!include", null, strDocumentID, strWidget, strContainerItemID, userDefinedTagText, remoteIPAddress, PageArgs);
        if (boolServerTimer) ProcessTimer.addEvent("process <!!include>");
        // Another constant pass for tags the late includes brought in.
        replaceIncludeTags("constant", arConstants, strDocumentID, strWidget, strContainerItemID, userDefinedTagText, remoteIPAddress, PageArgs);
        if (boolServerTimer) ProcessTimer.addEvent("process <constant4>");
        replaceConstants(arConstants);
        if (boolServerTimer) ProcessTimer.addEvent("replace constants4");
        replacePageArgs(hashPageArgs);
        if (boolServerTimer) ProcessTimer.addEvent("replace page args4");
        // <!!CONDITIONAL blocks are resolved after the fourth page arg pass.
        replaceConditionals("<!!CONDITIONAL");
        if (boolServerTimer) ProcessTimer.addEvent("process <!!conditional>");
        // <!!!include> tags are expanded, followed by their own constant pass.
        replaceIncludeTags("!!!include", null, strDocumentID, strWidget, strContainerItemID, userDefinedTagText, remoteIPAddress, PageArgs);
        if (boolServerTimer) ProcessTimer.addEvent("process <!!!include>");
        replaceIncludeTags("constant", arConstants, strDocumentID, strWidget, strContainerItemID, userDefinedTagText, remoteIPAddress, PageArgs);
        if (boolServerTimer) ProcessTimer.addEvent("process <constant5>");
        replaceConstants(arConstants);
        if (boolServerTimer) ProcessTimer.addEvent("replace constants5");
        // <!!!CONDITIONAL blocks are the last conditionals handled.
        replaceConditionals("<!!!CONDITIONAL");
        if (boolServerTimer) ProcessTimer.addEvent("process <!!conditional>");
        if (boolServerTimer) {
            if (strProcessedContent.toString().toUpperCase().indexOf("__PAGEARGS__")>=0) {
              ProcessTimer.addElement("replace __PageArgs__ with " + PageArgs);
            } else {
              ProcessTimer.addElement("no PageArgs token found");
            }
            ProcessTimer.addEvent("replace PageArgs token");
        }
        // This last __PageArgs__ form only turns '&' into '~'; parentheses and semicolons are
        // kept.
        charutil.replaceAllSubstrings(strProcessedContent,  strProcessedContent,  "__PageArgs__",escapeHtmlText(charutil.replaceChar(strPageArgs, '&', '~')));
        // <!!!!!include> is the final include pass, and nothing expands constants or conditionals
        // after it.
        replaceIncludeTags("!!!!!include", null, strDocumentID, strWidget, strContainerItemID, userDefinedTagText, remoteIPAddress, PageArgs);
        if (boolServerTimer) ProcessTimer.addEvent("process <!!!!!include>");
        //remove the [!-- --] comments
        if (!boolHideExtraMetaInfo) removeComments();
        // Only an opening "<html>" is inserted, and only when no "<html" appears anywhere.
        if (WrapInHtmlTags) {
          boolean boolNoHtmlTag=(strProcessedContent.toString().toUpperCase().indexOf("<HTML")<0);
          //add the opening html tag if there is none
          if (boolNoHtmlTag) {
              strProcessedContent.insert(0, "<html>");
          }
        }
        //point https links to the local client at its http port
        if (!boolHideExtraMetaInfo) {
            // Links to the local client's https address are pointed at its http address, with both
            // ports read from application tokens.
            String strOriginalAddress="https://127.0.0.1:" + MainWin.Application.getTokenValue("greenlight_client_https_port");
            String strReplacementAddress="http://127.0.0.1:" + MainWin.Application.getTokenValue("greenlight_client_http_port");
            charutil.replaceAllSubstrings(strProcessedContent, strProcessedContent, strOriginalAddress, strReplacementAddress);
        }
        // Client sections return last, so none of the passes above changed them.
        if (!boolRemoveClientContent) {
            restoreClientContent();
            if (boolServerTimer) ProcessTimer.addEvent("replace <client> tags");
        }
        if (!boolHideExtraMetaInfo) {
            if (boolServerTimer) {
                // The report is rendered only in development execmode; otherwise the
                // __ServerTimerResults__ placeholder is just cleared.
                if (MainWin.Application.getTokenValue("execmode").equalsIgnoreCase("development")) {
                    //display the server timer results
                    ProcessTimer.addEvent("Finished");
                    // The report lists the parsed page args, then the step table from getResults.
                    StringBuilder strResults=new StringBuilder();
                    strResults.append("<h2>Arguments</h2>");
                    strResults.append("<table>");
                    strResults.append("<tr><th align='left'>Name</th><th align='left'>Value</th></tr>");
                    for (Enumeration e = hashPageArgs.keys(); e.hasMoreElements();) {
                        String strKey=(String) e.nextElement();
                        // Both names and values are escaped because they come from the request.
                        strResults.append("<tr><td>" + escapeHtmlText(strKey) + "</td><td>" + escapeHtmlText((String) hashPageArgs.get(strKey)) + "</td></tr>");
                    }
                    strResults.append("</table><br><h2>Processing</h2>");
                    strResults.append(ProcessTimer.getResults()); 
                    // The report replaces its placeholder after all other passes, so nothing
                    // rewrites it.
                    charutil.replaceAllSubstrings(strProcessedContent,  strProcessedContent,  "__ServerTimerResults__", strResults.toString() );
                    ProcessTimer.dispose();
                } else {
                    // Without a timer report the placeholder is removed so it does not show.
                    charutil.replaceAllSubstrings(strProcessedContent,  strProcessedContent,  "__ServerTimerResults__", "" );
                }
            } else {
                charutil.replaceAllSubstrings(strProcessedContent,  strProcessedContent,  "__ServerTimerResults__", "" );
            }
        }
        // The returned string is a snapshot; the builder stays in the object until the next call
        // resets it.
        return strProcessedContent.toString();
    }
   
    /**
     * Collects the steps of one getProcessedContent run. addElement appends detail text to the
     * current group, and addEvent closes the group, storing its time, description and collected
     * details. getResults renders all groups as an HTML table. Details added after the last event
     * are not shown.
     */
    class TProcessTimer {
    //records the milestones of the processing, for the server timer report
        ArrayList arDescription = new ArrayList();
        ArrayList arTime = new ArrayList();
        ArrayList arElements=new ArrayList();
        StringBuilder strElement=new StringBuilder();
        Date tmStart = null;
        /**
         * Milliseconds from the first event to the latest one; getResults uses it for percentages
         * and the closing total.
         */
        long intTotal = 0;

        /**
         * Clears the recorded lists; the total and the start time are kept.
         */
        void dispose() {
            arDescription.clear();
            arTime.clear();
            arElements.clear();
        }
    
        /**
         * The first event only sets the start time, so its row shows zero time.
         */
        void addEvent (String strDescription) {
            Date tmNow = new Date();
            if (tmStart == null) {
                tmStart = tmNow;
            } else {
                intTotal = tmNow.getTime() - tmStart.getTime();
            }
        //escape < > [ ] as we're returning this to the page
            strDescription=charutil.replaceAllSubstrings(strDescription, "<","&lt;");
            strDescription=charutil.replaceAllSubstrings(strDescription, ">","&gt;");
            // Square brackets in event descriptions are percent-encoded.
            strDescription=charutil.replaceAllSubstrings(strDescription, "[","%5B");
            strDescription=charutil.replaceAllSubstrings(strDescription, "]","%5D");
        //add this new event with the elements collected since the last one
            arTime.add(tmNow);
            // The three lists are appended together, so index i in each belongs to the same event.
            arDescription.add(strDescription);
            arElements.add( new String(strElement));
            strElement.setLength(0);  //remove contents
        }
    
        /**
         * Callers write markup as "#3c" and "#3e", which pass the escaping untouched and become
         * real tags at the end. "#3cfont color='blue'#3e__a__#3c/font#3e" becomes <font
         * color='blue'>&#95;&#95;a&#95;&#95;</font>, with the underscores shown literally.
         */
        void addElement (String strDescription) {
            //escape the text as we're returning this to the page,
            //then turn #3c and #3e into < and > to allow formatting tags
            strDescription=charutil.replaceAllSubstrings(strDescription, "<","&lt;");
            strDescription=charutil.replaceAllSubstrings(strDescription, ">","&gt;");
            strDescription=charutil.replaceAllSubstrings(strDescription, "[","&#91;");
            strDescription=charutil.replaceAllSubstrings(strDescription, "]","&#93;");
            strDescription=charutil.replaceAllSubstrings(strDescription, "{","&#123;");
            strDescription=charutil.replaceAllSubstrings(strDescription, "}","&#125;");
            strDescription=charutil.replaceAllSubstrings(strDescription, "_","&#95;");
            // These two replacements must run after the '<' and '>' escapes, or the tags they
            // create would be escaped too.
            strDescription=charutil.replaceAllSubstrings(strDescription, "#3c","<");
            strDescription=charutil.replaceAllSubstrings(strDescription, "#3e",">");
        //add this new element
            strElement.append(strDescription + "<br>"); 
        }
    
        /**
         * Same escaping as the single-argument form; the duration in milliseconds is appended in
         * bold, followed by a blank line.
         */
        void addElement (String strDescription, long intMS) {
            //escape the text as we're returning this to the page,
            //then turn #3c and #3e into < and > to allow formatting tags
            strDescription=charutil.replaceAllSubstrings(strDescription, "<","&lt;");
            strDescription=charutil.replaceAllSubstrings(strDescription, ">","&gt;");
            strDescription=charutil.replaceAllSubstrings(strDescription, "[","&#91;");
            strDescription=charutil.replaceAllSubstrings(strDescription, "]","&#93;");
            strDescription=charutil.replaceAllSubstrings(strDescription, "{","&#123;");
            strDescription=charutil.replaceAllSubstrings(strDescription, "}","&#125;");
            strDescription=charutil.replaceAllSubstrings(strDescription, "_","&#95;");
            strDescription=charutil.replaceAllSubstrings(strDescription, "#3c","<");
            strDescription=charutil.replaceAllSubstrings(strDescription, "#3e",">");
        //add this new element with its duration
            strDescription=strDescription + "<span style='font-weight:bold'>[" + intMS + "ms]</span>"; 
            // The text is appended to the current group until the next addEvent closes it.
            strElement.append(strDescription + "<br><br>"); 
        }
    
        /**
         * Builds one table row per event. A row's time is the gap since the previous event, zero
         * for the first; its share is that gap over intTotal; its total is the running sum. Events
         * at 0, 40 and 100 ms give times 0, 40 and 60, shares 0%, 40% and 60%, and a total of 100
         * ms.
         */
        String getResults() {
        //build an html table of the recorded events
            StringBuilder strResults = new StringBuilder();
            long intTime = 0;
            long intRunningTotal = 0;
            Date tmLast = null;
            double sngPercent;
            strResults.append("<table border='1'><tr>\r\n");
            strResults.append("<th style='border-width:1px; border-style:solid; padding:5px'>Time</th>\r\n");
            strResults.append("<th style='border-width:1px; border-style:solid; padding:5px'>%</th>\r\n");
            strResults.append("<th style='border-width:1px; border-style:solid; padding:5px'>Total</th>\r\n");
            strResults.append("<th style='border-width:1px; border-style:solid; padding:5px' align='left'>Description</th>\r\n");
            // The Elements column is added only in debug mode, matching the per-row cells below.
            if (Debug) {
            //include the elements column in debug mode
                strResults.append("<th style='border-width:1px; border-style:solid; padding:5px' align='left'>Elements</th>\r\n</tr>\r\n");
            }
            for (int i = 0; i < arDescription.size(); i++) {
                intTime = 0;
                if (tmLast != null) {
                    // The gap is measured from the previous event's stored time.
                    intTime = ((Date) arTime.get(i)).getTime() - tmLast.getTime();
                }
                intRunningTotal=intRunningTotal+intTime;
                // With no measured total, every share shows as zero instead of dividing by zero.
                if (intTotal > 0) {
                    sngPercent = (double) intTime / intTotal;
                } else {
                    sngPercent = 0;
                }
                strResults.append("<tr>\r\n");
                strResults.append("<td align='right' style='border-width:1px; border-style:solid; padding:5px'>" + objectutil.applyPattern(new Long(intTime), "####") + "</td>\r\n");
                String strPercent=objectutil.applyPattern(new Double(sngPercent), "###%");
                // Steps taking at least a tenth of the total time are shown in red.
                if (sngPercent >= .1) {
                    strPercent="<font color='red'>" + strPercent + "</font>";
                }
                strResults.append("<td align='right' style='border-width:1px; border-style:solid; padding:5px'>" + strPercent + "</td>\r\n");
                strResults.append("<td align='right' style='border-width:1px; border-style:solid; padding:5px'>" + objectutil.applyPattern(new Long(intRunningTotal), "#####") + "</td>\r\n");
                strResults.append("<td align='left' style='border-width:1px; border-style:solid; padding:5px'>" + arDescription.get(i) + "</td>\r\n");
                if (Debug) {
                    strResults.append("<td align='left' style='width:500px; border-width:1px; border-style:solid; padding:5px'>" + arElements.get(i) + "</td>\r\n");
                }
                strResults.append("</tr>\r\n");
                tmLast = (Date) arTime.get(i);
            }
            strResults.append("</table>\r\n");
            // The total is the span from the first event to the last.
            strResults.append("Total time: " + intTotal + " ms\r\n");
            return strResults.toString();
        }
        
    }
    
}
