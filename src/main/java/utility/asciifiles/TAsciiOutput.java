package utility.asciifiles;

import aspect.Aspect;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class TAsciiOutput {

    //writes the content (UTF-8), creating the parent folders; false and a log line on failure
    public static boolean writeContent(String strPath, String strContent) {
        try {
            File f = TAsciiInput.toFile(strPath).getAbsoluteFile();
            if (f.getParentFile() != null) f.getParentFile().mkdirs();
            Files.write(f.toPath(), (strContent == null ? "" : strContent).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            Aspect.MainWin.appendToLog("TAsciiOutput", "writeContent", Thread.currentThread(), null, 4, "Cannot write " + strPath + ": " + e);
            return false;
        }
    }
}
