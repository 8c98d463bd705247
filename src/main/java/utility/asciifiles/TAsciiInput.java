package utility.asciifiles;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class TAsciiInput {
    private String strPath;

    //the delimiter and flag are not used: the file is read whole
    public TAsciiInput(String strPath, char chDelim, boolean bFlag) {
        this.strPath = strPath;
    }

    //the bytes of the file, null when unreadable
    public byte[] get_entire_file() {
        try {
            return Files.readAllBytes(toFile(strPath).toPath());
        } catch (Exception e) {
            return null;
        }
    }

    public void dispose() {
    }

    //the text of the file (UTF-8), "" when missing
    public static String getContent(String strPath) {
        byte[] arBytes = new TAsciiInput(strPath, (char) 0, false).get_entire_file();
        return arBytes == null ? "" : new String(arBytes, StandardCharsets.UTF_8);
    }

    //a path or a file: URL
    static File toFile(String strPath) {
        if (strPath.regionMatches(true, 0, "file:", 0, 5)) {
            try {
                return new File(new URI(strPath));
            } catch (Exception e) {
                return new File(strPath.substring(5));
            }
        }
        return new File(strPath);
    }
}
