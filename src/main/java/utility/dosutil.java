/*
 * Helpers for path strings and local files: splitting a path or URL into drive, folder, name and
 * extension, collapsing dot segments, adding or stripping one trailing separator, and copying
 * files. The methods work only on strings, except fileExists and copyFile, which touch the file
 * system. A malformed URL or a failed copy comes back as null or false rather than as an
 * exception.
 */
package utility;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class dosutil {

    //{drive, dir, name, ext}: drive is scheme+host for a URL, "file://" for a file URL, "" or "C:" for a local path;
    //dir keeps its leading and trailing separator; ext keeps its dot; a missing name or ext is null
    public static String[] splitPath(String strPath) {
        if (strPath == null) return null;
        String strDrive = "";
        String strRest = strPath;
        String strUpper = strPath.toUpperCase();
        if (strUpper.startsWith("FILE:")) {
            strDrive = "file://";
            strRest = strPath.substring(5);
            if (strRest.startsWith("//")) strRest = strRest.substring(2);
        } else if (strPath.matches("(?s)[A-Za-z][A-Za-z0-9+.-]+://.*")) {
            int intHostStart = strPath.indexOf("://") + 3;
            int intPathStart = strPath.indexOf('/', intHostStart);
            // With no path after the host, the whole string is the drive and the rest is empty, so
            // name and ext come back null.
            if (intPathStart < 0) intPathStart = strPath.length();
            strDrive = strPath.substring(0, intPathStart);
            strRest = strPath.substring(intPathStart);
            int intQuery = strRest.indexOf('?');
            if (intQuery >= 0) strRest = strRest.substring(0, intQuery);
        } else if (strPath.length() >= 2 && strPath.charAt(1) == ':' && Character.isLetter(strPath.charAt(0))) {
            strDrive = strPath.substring(0, 2);
            strRest = strPath.substring(2);
        }
        // Either separator counts. When there is none, intSep is -1, so dir is "" and the whole
        // rest is the file part.
        int intSep = Math.max(strRest.lastIndexOf('/'), strRest.lastIndexOf('\\'));
        String strDir = strRest.substring(0, intSep + 1);
        String strFile = strRest.substring(intSep + 1);
        String strName = strFile;
        String strExt = null;
        // Only the last dot splits: "a.tar.gz" gives name "a.tar" and ext ".gz", while ".profile"
        // gives a null name and ext ".profile".
        int intDot = strFile.lastIndexOf('.');
        if (intDot >= 0) {
            strName = strFile.substring(0, intDot);
            strExt = strFile.substring(intDot);
        }
        if (strName.length() == 0) strName = null;
        return new String[] {strDrive, strDir, strName, strExt};
    }

    //resolves . and .. segments; a .. at the root is dropped
    public static String removeRelativeDirectories(String strPath, char chSep) {
        if (strPath == null) return null;
        // Pattern.quote stops '\\' or '.' from acting as a regex. The -1 limit keeps empty
        // trailing parts, so "a/b/" still ends with a separator.
        String[] arParts = strPath.split(Pattern.quote(String.valueOf(chSep)), -1);
        ArrayList<String> arResult = new ArrayList<String>();
        for (int i = 0; i < arParts.length; i++) {
            boolean boolLast = (i == arParts.length - 1);
            int n = arResult.size();
            // This is true when the only kept part is the empty one from a leading separator,
            // meaning the path is absolute and now at its root.
            boolean boolAtRoot = (n == 1 && arResult.get(0).length() == 0);
            if (arParts[i].equals("..")) {
                // "/a/../../b" gives "", then "a", which the first ".." pops; the second ".." is
                // at the root and dropped, and "b" yields "/b". A relative "../x" keeps its ".."
                // because nothing can be popped.
                if (n > 0 && !boolAtRoot && !arResult.get(n - 1).equals("..")) arResult.remove(n - 1);
                else if (!boolAtRoot) arResult.add("..");
            } else if (!arParts[i].equals(".")) {
                arResult.add(arParts[i]);
                continue;
            }
            // A final "." or ".." adds nothing itself, so "a/b/.." becomes "a/".
            if (boolLast) arResult.add("");  //keep the trailing separator
        }
        return String.join(String.valueOf(chSep), arResult);
    }

    public static String addTrailingSlash(String strPath) {
        // An empty path stays empty instead of becoming "/".
        if (strPath == null || strPath.length() == 0 || strPath.endsWith("/") || strPath.endsWith("\\")) return strPath;
        return strPath + "/";
    }

    public static String removeTrailingSlash(String strPath) {
        if (strPath == null) return null;
        // Only one separator is removed, so "a//" becomes "a/".
        if (strPath.endsWith("/") || strPath.endsWith("\\")) return strPath.substring(0, strPath.length() - 1);
        return strPath;
    }

    public static boolean fileExists(String strPath) {
        return strPath != null && new File(strPath).exists();
    }

    //null when malformed
    public static URL makeURL(String strURL) {
        try {
            return new URL(strURL);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    //replaces dest
    public static boolean copyFile(String strSource, String strDest, boolean boolUnused) {
        return copyFile(strSource, strDest, 1, boolUnused, "", "", "");
    }

    //overwrite 1 replaces an existing dest, 0 keeps it (and returns false); creates the destination's folder
    public static boolean copyFile(String strSource, String strDest, int intOverwrite, boolean boolUnused,
        String str1, String str2, String str3) {
        File fSource = new File(strSource);
        File fDest = new File(strDest);
        // A directory or a missing source fails before the destination is touched.
        if (!fSource.isFile()) return false;
        // Any value other than 1 keeps an existing destination, not just 0.
        if (fDest.exists() && intOverwrite != 1) return false;
        try {
            // getAbsoluteFile gives a bare file name a parent, the working directory. The result
            // of mkdirs is ignored, so a folder that can't be made shows up as a failed copy.
            if (fDest.getAbsoluteFile().getParentFile() != null) fDest.getAbsoluteFile().getParentFile().mkdirs();
            // REPLACE_EXISTING is needed because overwriting was already allowed above; without
            // it, an existing destination would throw and give false.
            Files.copy(fSource.toPath(), fDest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
