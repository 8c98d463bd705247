/*
 * Delivers a transport record by local copy, FTP upload or SMTP email and writes every attempt's
 * outcome to the main window log. addTransport makes attempt 1 itself. If that fails and more
 * attempts are allowed, it puts a repeating task on one shared timer that retries until an attempt
 * succeeds or Maximum_Attempts is reached. execute picks the method by code, turns exceptions into
 * a failed attempt, and deletes the source only after success.
 */
package utility.transport;

import aspect.Aspect;
import aspect.TMainWin;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import utility.asciifiles.TAsciiInput;
import utility.dosutil;

/**
 * Delivers a TTransportRecord: 1 file copy, 5 FTP upload, 10 email. The first attempt runs in the
 * caller's thread; failed deliveries are retried on a daemon timer.
 */
public class TTransport {
    /**
     * Used for the FTP connect and socket timeouts and the SMTP connection and read timeouts.
     */
    private static final int cTimeoutMs = 30000;
    /**
     * Created on first need and shared by the retries of all records.
     */
    private static Timer timer = null;

    /** Returns true when the first attempt succeeded. */
    public static boolean addTransport(final TTransportRecord ttr) {
	if (execute(ttr, 1)) return true;
	if (ttr.Maximum_Attempts > 1) {
	    // Minutes become milliseconds, so 60 gives 3,600,000. The floor of 1 keeps the period
	    // positive, since Timer rejects a period of zero.
	    long lPeriod = Math.max(1L, ttr.Minutes_Between_Attempts * 60000L);
	    getTimer().schedule(new TimerTask() {
		// Counts attempts so far, starting from the synchronous first one.
		private int intAttempt = 1;
		public void run() {
		    intAttempt++;
		    // With Maximum_Attempts 3, the timer runs attempts 2 and 3 and then cancels. Success
		    // cancels earlier.
		    if (execute(ttr, intAttempt) || intAttempt >= ttr.Maximum_Attempts) cancel();
		}
	    }, lPeriod, lPeriod);
	}
	return false;
    }

    private static synchronized Timer getTimer() {
	// As a daemon, the timer thread does not keep the JVM running.
	if (timer == null) timer = new Timer("TTransport", true);
	return timer;
    }

    private static boolean execute(TTransportRecord ttr, int intAttempt) {
	boolean boolResult = false;
	String strMsg = "";
	try {
	    // An unknown method code leaves the result false, so it is logged as a failure and
	    // retried.
	    switch (ttr.TransportMethod) {
		case 1:
		    boolResult = copy(ttr);
		    break;
		case 5:
		    boolResult = ftp(ttr);
		    break;
		case 10:
		    boolResult = email(ttr);
		    break;
	    }
	} catch (Exception e) {
	    strMsg = " " + e;
	}
	// The result of delete is ignored.
	if (boolResult && ttr.Delete_Source_After_Execute) new File(ttr.Source).delete();
	// Level 3 marks success and 4 marks failure. The exception text, if any, goes into the
	// message.
	log(boolResult ? 3 : 4, "Transport " + ttr.ID + " attempt " + intAttempt + " of " + ttr.Maximum_Attempts
	    + (boolResult ? " succeeded" : " failed" + strMsg) + ": " + ttr.Source + " -> " + ttr.Destination);
	return boolResult;
    }

    // Destination is the file name to copy to; copyFile fails on a missing source
    private static boolean copy(TTransportRecord ttr) {
	return dosutil.copyFile(ttr.Source, ttr.Destination, ttr.OverwriteOption, false, "", "", "");
    }

    // FTPAccount is [user[:password]@]host[:port]; Destination is the remote file name
    private static boolean ftp(TTransportRecord ttr) throws Exception {
	String strHost = ttr.FTPAccount.trim();
	String strUser = "anonymous";
	String strPassword = "";
	int intPort = 21;
	// The last '@' splits, so a password may hold '@'. The first ':' in the credentials splits, so
	// "user:pa:ss@host:2121" gives password "pa:ss" and port 2121.
	int i = strHost.lastIndexOf('@');
	if (i >= 0) {
	    String strCredentials = strHost.substring(0, i);
	    strHost = strHost.substring(i + 1);
	    int j = strCredentials.indexOf(':');
	    strUser = j >= 0 ? strCredentials.substring(0, j) : strCredentials;
	    if (j >= 0) strPassword = strCredentials.substring(j + 1);
	}
	i = strHost.lastIndexOf(':');
	if (i >= 0) {
	    // A non-numeric port throws NumberFormatException, which execute records as a failed
	    // attempt.
	    intPort = Integer.parseInt(strHost.substring(i + 1).trim());
	    strHost = strHost.substring(0, i);
	}
	FTPClient ftp = new FTPClient();
	ftp.setConnectTimeout(cTimeoutMs);
	ftp.setDefaultTimeout(cTimeoutMs);
	try {
	    ftp.connect(strHost, intPort);
	    // connect can return with a refusal reply, so the reply code is checked as well.
	    if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) return false;
	    if (!ftp.login(strUser, strPassword)) return false;
	    // Passive mode and binary type are set after login and before the transfer, so file bytes
	    // arrive unchanged.
	    ftp.enterLocalPassiveMode();
	    ftp.setFileType(FTP.BINARY_FILE_TYPE);
	    boolean boolStored;
	    // try-with-resources closes the local file even if storeFile throws.
	    try (InputStream in = new FileInputStream(ttr.Source)) {
		boolStored = ftp.storeFile(ttr.Destination, in);
	    }
	    ftp.logout();
	    return boolStored;
	} finally {
	    // This runs on every path, including the early returns, so no connection stays open.
	    if (ftp.isConnected()) ftp.disconnect();
	}
    }

    // Body is the content of EmailBodyFileName when set, else EmailBody with Source attached
    private static boolean email(TTransportRecord ttr) throws Exception {
	Properties props = new Properties();
	props.put("mail.smtp.host", TMainWin.Application.getTokenValue("smtp_host"));
	String strPort = TMainWin.Application.getTokenValue("smtp_port");
	// A blank port token leaves the JavaMail default port.
	if (strPort.trim().length() > 0) props.put("mail.smtp.port", strPort.trim());
	props.put("mail.smtp.connectiontimeout", String.valueOf(cTimeoutMs));
	props.put("mail.smtp.timeout", String.valueOf(cTimeoutMs));
	MimeMessage msg = new MimeMessage(Session.getInstance(props));
	msg.setFrom(new InternetAddress(TMainWin.Application.getTokenValue("email_from")));
	// InternetAddress.parse lets Destination list several comma-separated recipients.
	msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(ttr.Destination));
	msg.setSubject(ttr.EmailSubject);
	if (ttr.EmailBodyFileName != null && ttr.EmailBodyFileName.length() > 0) {
	    // A missing body file fails the attempt without sending, so it can be retried.
	    if (!new File(ttr.EmailBodyFileName).exists()) return false;
	    msg.setText(TAsciiInput.getContent(ttr.EmailBodyFileName));
	} else {
	    MimeMultipart mp = new MimeMultipart();
	    MimeBodyPart partText = new MimeBodyPart();
	    partText.setText(ttr.EmailBody);
	    mp.addBodyPart(partText);
	    MimeBodyPart partFile = new MimeBodyPart();
	    // attachFile throws when Source is missing, which fails the attempt.
	    partFile.attachFile(new File(ttr.Source));
	    mp.addBodyPart(partFile);
	    msg.setContent(mp);
	}
	Transport.send(msg);
	// Transport.send throws on failure, so reaching this line means the message was handed to the
	// server.
	return true;
    }

    private static void log(int intLevel, String strMsg) {
	// Logs under fixed class and method names, whichever path called it.
	Aspect.MainWin.appendToLog("TTransport", "addTransport", Thread.currentThread(), null, intLevel, strMsg);
    }
}
