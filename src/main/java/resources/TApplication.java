/*
 * Keeps named string tokens, loaded once from a properties file when constructed and changeable
 * later, and expands {name} references in text with them. Names ignore case because every store
 * and lookup lower-cases them. It also derives temporary and home directories from tokens, with
 * system properties as fallbacks. It holds an ID made once per class load and owns a
 * TAppCollections instance.
 */
package resources;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Properties;
import utility.charutil;

public class TApplication {
    //tokens by lower-cased name
    private Hashtable<String, String> hashTokens = new Hashtable<String, String>();
    /**
     * Built once when the class loads from the current time in hex followed by
     * TPasswordService.generateSalt(8), and shared by every instance.
     */
    private static final String AspectHashID = Long.toHexString(System.currentTimeMillis()) + utility.security.TPasswordService.generateSalt(8);
    public collections.TAppCollections AppCollections = new collections.TAppCollections();

    //read once from the file that system property "tokens" names, else ./tokens.properties if present
    public TApplication() {
        String strFile = System.getProperty("tokens");
        // An empty property also falls back to tokens.properties.
        if (strFile == null || strFile.length() == 0) strFile = "tokens.properties";
        File f = new File(strFile);
        if (!f.isFile()) {
            // Only a missing file that was named explicitly is reported; a missing default file is
            // silent.
            if (System.getProperty("tokens") != null) System.err.println("TApplication: tokens file not found: " + strFile);
            return;
        }
        Properties props = new Properties();
        try (Reader reader = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
            props.load(reader);
        } catch (Exception e) {
            // A read error is reported, and whatever props already holds is still copied below.
            System.err.println("TApplication: cannot read tokens file " + strFile + ": " + e);
        }
        // Going through setTokenValue lower-cases every name.
        for (String strName : props.stringPropertyNames()) setTokenValue(strName, props.getProperty(strName));
    }

    //"" when undefined
    public String getTokenValue(String strName) {
        // Null and undefined names both give an empty string; use isTokenDefined to tell a token
        // set to "" from a missing one.
        String strValue = (strName == null) ? null : hashTokens.get(strName.toLowerCase());
        return strValue == null ? "" : strValue;
    }

    public void getTokenValue(StringBuilder strOut, String strName) {
        // The builder is cleared before the value is written.
        strOut.setLength(0);
        strOut.append(getTokenValue(strName));
    }

    public boolean getTokenValueAsBool(String strName) {
        return charutil.boolval(getTokenValue(strName));
    }

    public boolean isTokenDefined(String strName) {
        return strName != null && hashTokens.containsKey(strName.toLowerCase());
    }

    //a null value removes the token
    public void setTokenValue(String strName, String strValue) {
        // strName must not be null.
        if (strValue == null) hashTokens.remove(strName.toLowerCase());
        else hashTokens.put(strName.toLowerCase(), strValue);
    }

    //each {name} of a defined token replaced by its value (not parsed again), others left
    public String parse_tokens(String strText) {
        if (strText == null) return "";
        StringBuilder strResult = new StringBuilder(strText);
        StringBuilder strToken = new StringBuilder();
        int intPos = charutil.get_token_string(strToken, strResult, 0);
        while (intPos >= 0) {
            String strName = charutil.remove_braces(strToken, "{}");
            // An undefined name resumes one character on, so its braces stay in the text; for
            // example, with store=S1, "Store {store}, {x}" becomes "Store S1, {x}".
            int intNext = intPos + 1;
            if (isTokenDefined(strName)) {
                String strValue = getTokenValue(strName);
                strResult.replace(intPos, intPos + strToken.length(), strValue);
                // Resuming after the inserted value keeps that value from being parsed again.
                intNext = intPos + strValue.length();
            }
            intPos = charutil.get_token_string(strToken, strResult, intNext);
        }
        return strResult.toString();
    }

    //token tempdir (when not blank), else java.io.tmpdir; trailing separator; created when missing
    public String getTemporaryFiles() {
        String strDir = addSeparator(getTokenValue("tempdir").length() > 0 ? getTokenValue("tempdir") : System.getProperty("java.io.tmpdir"));
        // The directory is created on each call; an existing one is left as it is.
        new File(strDir).mkdirs();
        return strDir;
    }

    //token homedir (when not blank), else user.home; trailing separator
    public String getHomeDirectory() {
        return addSeparator(getTokenValue("homedir").length() > 0 ? getTokenValue("homedir") : System.getProperty("user.home"));
    }

    //made once a run
    public String getAspectHashID() {
        return AspectHashID;
    }

    private static String addSeparator(String strDir) {
        // Either kind of slash counts as a trailing separator; for example, /tmp becomes /tmp/ on
        // Unix, and C:\temp\ is unchanged.
        return (strDir.endsWith("/") || strDir.endsWith("\\")) ? strDir : strDir + File.separator;
    }
}
