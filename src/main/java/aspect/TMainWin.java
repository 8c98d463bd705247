/*
 * Keeps the application tokens in a static TApplication, built and loaded from the tokens file
 * when the class loads, and writes log lines to standard error.
 */
package aspect;

import java.text.SimpleDateFormat;
import java.util.Date;
import resources.TApplication;

public class TMainWin {
    public static TApplication Application = new TApplication();

    //one line to System.err: time, level, class.method, thread name, message
    public void appendToLog(String strClass, String strMethod, Thread thread, Object o, int intLevel, String strMsg) {
        // The object argument is not printed, and a null thread leaves the parentheses empty.
        System.err.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " [" + intLevel + "] "
            + strClass + "." + strMethod + " (" + (thread == null ? "" : thread.getName()) + ") " + strMsg);
    }
}
