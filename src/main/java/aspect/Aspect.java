/*
 * Holds a shared TMainWin, created when the class loads, for logging.
 */
package aspect;

public class Aspect {
    public static TMainWin MainWin = new TMainWin();
}
