/*
 * Tests THtmlContent page processing end to end against a temporary data folder that holds a
 * tab-separated stores file and an included page. Pages come from literal text, a file URL or a
 * local HTTP server, and run through process, which captures System.err so logged problems can be
 * checked. The checks cover removal of tags and comments, token and argument substitution, record
 * and conditional blocks, rewriting relative links against the page's base, and the server timer
 * table.
 */
package controls.htmlviewer;

import static org.junit.jupiter.api.Assertions.*;

import aspect.TMainWin;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Any test still running after 60 seconds fails instead of hanging the build.
 */
@Timeout(60)
class THtmlContentTest {
    /**
     * A header row and one store whose name holds ', <, > and &, so the three ways of writing a
     * field show different escaping.
     */
    static final String STORES="ID\tName\nSTORE1\tJoe's <Deli> & Co\n";
    static final String OTHER="<p>Included __Who__ {greeting}</p>";
    /**
     * Two relative links, which should gain the page's base, and one absolute link, which should
     * stay as it is.
     */
    static final String LINKS="<a href=\"next.htm\">n</a><img src=\"img/a.png\"><a href=\"http://example.com/x\">x</a>";

    @TempDir
    Path dir;

    @BeforeEach
    void setUp() throws Exception {
        // Tokens live on the shared application object, so each test resets them, including
        // execmode, which serverTimerTable changes.
        TMainWin.Application.setTokenValue("datadir", dir + "/");
        TMainWin.Application.setTokenValue("greeting", "Hello");
        TMainWin.Application.setTokenValue("execmode", "");
        Files.writeString(dir.resolve("stores.bin"), STORES);
        Files.writeString(dir.resolve("other.htm"), OTHER);
    }

    //runs the page, returns {output, log}
    private static String[] process(THtmlContent aContent, String strArgs) {
        PrintStream errOld=System.err;
        ByteArrayOutputStream bytes=new ByteArrayOutputStream();
        // Autoflush makes sure every log line has reached the buffer by the time it is read.
        System.setErr(new PrintStream(bytes, true));
        try {
            String strOut=aContent.getProcessedContent(strArgs, true);
            return new String[] {strOut, bytes.toString()};
        } finally {
            // Restoring in finally keeps a failing page from leaving System.err redirected for
            // later tests.
            System.setErr(errOld);
        }
    }

    @Test
    void literalPageRunsEveryStep() throws Exception {
        String strPage="[!-- a comment --]<constant Name=Title Value=\"Store Page\">\n"
            + "<title>t</title><h1>Title for __Who__</h1>\n"
            + "<include Name=other.htm>\n"
            + "<conditional expression:true>shown</conditional><conditional expression:\"'__Who__'='Nobody'\">hidden</conditional>\n"
            + "<record DriverID=Aspect_BackOffice_Stores;Expression=ID=\"STORE1\">[__Name__|__!Name__|__$Name$__]</record>\n"
            + "<record DriverID=Aspect_BackOffice_Stores;Expression=ID='NONE'>[__Name__]</record>\n"
            + "<p>{greeting} {nosuchtoken} [baseurl] [src_name]</p>\n" + LINKS + "\n"
            + "<client>{greeting} __Who__</client>";
        Path page=dir.resolve("page.htm");
        // The path sets the base folder and the source name: [baseurl] should become the temporary
        // folder and [src_name] should become "page".
        String[] arResult=process(new THtmlContent(strPage, true, page.toString()), "Who=World");
        String strOut=arResult[0];
        String strBase=dir + "/";

        // The wrapper "<html>" is added even though the page has none.
        assertTrue(strOut.startsWith("<html>"), strOut);
        assertFalse(strOut.contains("a comment") || strOut.contains("[!--"), strOut);
        // The constant replaces "Title" in the heading but not the lower-case tag name, so the
        // replacement is case-sensitive.
        assertTrue(strOut.contains("<title>t</title><h1>Store Page for World</h1>"), strOut);
        // The included file also gets the page arguments and the tokens.
        assertTrue(strOut.contains(OTHER.replace("__Who__", "World").replace("{greeting}", "Hello")), strOut);
        assertTrue(strOut.contains("shown") && !strOut.contains("hidden") && !strOut.toLowerCase().contains("conditional"), strOut);
        //html value, raw value, escaped value of the matching record; empty values when none matches
        assertTrue(strOut.contains("[Joe's &lt;Deli&gt; &amp; Co|Joe's <Deli> & Co|Joe&#39;s &lt;Deli&gt; &amp; Co]"), strOut);
        // The record with no match writes an empty value, giving "[]".
        assertTrue(strOut.contains("[]") && !strOut.toLowerCase().contains("record"), strOut);
        // An unknown token stays as written.
        assertTrue(strOut.contains("<p>Hello {nosuchtoken} " + strBase + " page</p>"), strOut);
        assertTrue(strOut.contains("href=\"" + strBase + "next.htm\"") && strOut.contains("src=\"" + strBase + "img/a.png\"")
            && strOut.contains("href=\"http://example.com/x\""), strOut);
        // The client block comes last and is left unprocessed, with its tags removed.
        assertTrue(strOut.endsWith("{greeting} __Who__") && !strOut.contains("client>"), strOut);
        assertFalse(strOut.contains("<constant") || strOut.contains("<include"), strOut);
        assertFalse(arResult[1].contains("Error"), arResult[1]);
        //the temporary record of the no-match case was not saved
        assertEquals(STORES, Files.readString(dir.resolve("stores.bin")));
    }

    @Test
    void fileUrlPage() throws Exception {
        Files.writeString(dir.resolve("page.htm"), "<include Name=other.htm>" + LINKS);
        String strOut=process(new THtmlContent(dir.resolve("page.htm").toUri().toString()), "Who=World")[0];
        // The folder exists, so toUri ends with a slash, and the expected links are that URI plus
        // the relative names.
        String strBase=dir.toUri().toString();
        assertTrue(strOut.contains("Included World Hello"), strOut);
        assertTrue(strOut.contains("href=\"" + strBase + "next.htm\"") && strOut.contains("src=\"" + strBase + "img/a.png\""), strOut);
    }

    @Test
    void httpPageAndInclude() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the base URL is built.
        HttpServer server=HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pages/", exchange -> {
            String strPath=exchange.getRequestURI().getPath();
            // page.htm gets the page, and any other path under /pages/ gets OTHER, so the include
            // is fetched relative to the page URL.
            byte[] arBody=(strPath.endsWith("/page.htm") ? "<include Name=other.htm>" + LINKS : OTHER).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, arBody.length);
            exchange.getResponseBody().write(arBody);
            exchange.close();
        });
        server.start();
        try {
            String strBase="http://127.0.0.1:" + server.getAddress().getPort() + "/pages/";
            String strOut=process(new THtmlContent(strBase + "page.htm"), "Who=World")[0];
            assertTrue(strOut.contains("Included World Hello"), strOut);
            assertTrue(strOut.contains("href=\"" + strBase + "next.htm\"") && strOut.contains("href=\"http://example.com/x\""), strOut);
        } finally {
            // stop(0) in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    void serverTimerTable() {
        // The comment turns on timing, but the table appears only in development mode.
        String strPage="[!-- SERVERTIMER=TRUE --]<p>__Who__</p>__ServerTimerResults__";
        TMainWin.Application.setTokenValue("execmode", "development");
        String strOut=process(new THtmlContent(strPage), "Who=World")[0];
        assertTrue(strOut.contains("<p>World</p>") && strOut.contains("<h2>Processing</h2>") && strOut.contains("replace tokens")
            && strOut.contains("Total time:") && !strOut.contains("__ServerTimerResults__"), strOut);
        //outside development the placeholder is only removed
        TMainWin.Application.setTokenValue("execmode", "production");
        strOut=process(new THtmlContent(strPage), "Who=World")[0];
        // In production the exact output shows the directive comment and the placeholder both
        // gone.
        assertEquals("<html><p>World</p>", strOut);
    }

    @Test
    void pageArgsAreEscapedAndSelfNamedConstantReplacedOnce() {
        // The token's value is itself __PageArgs__, and the expected output shows it replaced too.
        TMainWin.Application.setTokenValue("query", "__PageArgs__");  //a setting's __PageArgs__ is replaced last
        // The constant's value contains its own name, so "Logo" must become "Logo2" once and not
        // repeatedly.
        String strPage="<constant Name=Logo Value=\"Logo2\"><p>Logo __Who__ __PageArgs__ __PageArgs1__ {query}</p>";
        // The preemptive timeout turns an endless replacement into a failure after 10 seconds.
        String strOut=assertTimeoutPreemptively(Duration.ofSeconds(10), () -> process(new THtmlContent(strPage), "Who=<b>x</b>")[0]);
        String strArgs="Who=&lt;b&gt;x&lt;/b&gt;";
        // The arguments are HTML-escaped in the value and in all three argument placeholders.
        assertEquals("<html><p>Logo2 &lt;b&gt;x&lt;/b&gt; " + strArgs + " " + strArgs + " " + strArgs + "</p>", strOut);
    }

    @Test
    void brokenTagsAreLoggedAndPageStillProcessed() {
        // The record tag has no expression and the include tag is never closed. Both should be
        // logged while the text before them is still processed.
        String strPage="<p>{greeting} __Who__</p><record DriverID=Aspect_BackOffice_Stores>[__Name__]</record><include Name=other.htm";
        THtmlContent aContent=new THtmlContent(strPage);
        String[] arResult=process(aContent, "Who=World");
        assertTrue(arResult[0].startsWith("<html><p>Hello World</p>"), arResult[0]);
        assertTrue(aContent.bErrorInInclude);
        assertTrue(arResult[1].contains("No closing '>' in include tag"), arResult[1]);
        assertTrue(arResult[1].contains("No expression supplied in record tag"), arResult[1]);
    }
}
