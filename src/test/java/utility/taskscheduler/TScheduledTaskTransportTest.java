/*
 * Checks executeTransport's three delivery routes: copy to a file, FTP upload and SMTP email. Each
 * runs against an in-process server from MockFtpServer or GreenMail, started on a free port and
 * stopped in finally. Each test starts from a fresh copy of the task file and sets fields on the
 * one example record before building the task. The files left in the temp folder are counted to
 * see whether a transport removed its temporary copy.
 */
package utility.taskscheduler;

import static org.junit.jupiter.api.Assertions.*;

import aspect.TMainWin;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import drivers.aspect.TAspectDriver;
import jakarta.mail.BodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

// executeTransport on the example task "Daily Sales Catch Up", whose content is BODY
class TScheduledTaskTransportTest {
    static final String NAME = "Daily Sales Catch Up", BODY = "Sales for the day";
    @TempDir Path dir;
    TAspectDriver drv;

    @BeforeEach void setUp() throws Exception {
	Files.copy(Path.of("example/data/tasks.bin"), dir.resolve("tasks.bin"));
	TMainWin.Application.setTokenValue("datadir", dir.toString().replace('\\', '/') + "/");
	TMainWin.Application.setTokenValue("tempdir", dir.resolve("tmp").toString() + File.separator);
	// The SMTP port is set only after the mail server has started and chosen its port.
	TMainWin.Application.setTokenValue("smtp_host", "127.0.0.1");
	TMainWin.Application.setTokenValue("email_from", "scheduler@example.com");
	drv = new TAspectDriver("Aspect_Task_Scheduler", 1, false, false, "");
    }

    /**
     * Walks the records until the task name matches, then applies the name, value pairs before
     * building the task.
     */
    TScheduledTask task(Object... kv) {
	int r = 0;
	while (!NAME.equals(drv.getField("TaskName", r))) r++;
	for (int i = 0; i < kv.length; i += 2) drv.putField((String) kv[i], r, kv[i + 1]);
	return new TScheduledTask(drv, r);
    }

    // temporary copies left in tempdir (each transport deletes its own after success)
    int tempFiles() {
	// list returns null when the temp folder was never created, which counts as no files.
	String[] names = dir.resolve("tmp").toFile().list();
	return names == null ? 0 : names.length;
    }

    @Test void copyToFileKeepsOrReplacesIt() throws Exception {
	Path out = Files.writeString(dir.resolve("out.txt"), "old");
	// With overwrite 0 the existing file keeps its text.
	task("TaskPost_To_File_Enabled", true, "TaskPost_To_File_Filename", out.toString(), "TaskPost_To_File_Overwrite", 0).executeTransport();
	assertEquals("old", Files.readString(out));
	assertEquals(1, tempFiles());//kept for its retry
	// The record still holds the enabled flag and file name from the previous call.
	task("TaskPost_To_File_Overwrite", 1).executeTransport();
	assertEquals(BODY, Files.readString(out));
	assertEquals(1, tempFiles());
    }

    @Test void ftpUpload() throws Exception {
	FakeFtpServer ftp = new FakeFtpServer();
	// Port 0 lets the server pick a free port, read back after start.
	ftp.setServerControlPort(0);
	UnixFakeFileSystem fs = new UnixFakeFileSystem();
	fs.add(new DirectoryEntry("/reports"));
	ftp.setFileSystem(fs);
	ftp.addUserAccount(new UserAccount("sched", "secret", "/reports"));
	ftp.start();
	try {
	    task("TaskPost_To_Ftp_Enabled", true, "TaskPost_To_Ftp_Host", "sched:secret@127.0.0.1:" + ftp.getServerControlPort(),
		"TaskPost_To_Ftp_Filename", "sales.txt").executeTransport();
	    FileEntry f = (FileEntry) fs.getEntry("/reports/sales.txt");
	    assertNotNull(f);
	    assertEquals(BODY, new String(f.createInputStream().readAllBytes()));
	    // A successful upload leaves no temporary copy behind.
	    assertEquals(0, tempFiles());
	} finally {
	    ftp.stop();
	}
    }

    @Test void emailAsBodyAsAttachmentAndThroughAgent() throws Exception {
	GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
	mail.start();
	try {
	    TMainWin.Application.setTokenValue("smtp_port", String.valueOf(mail.getSmtp().getPort()));
	    task("TaskPost_To_Email_Enabled", true, "TaskPost_To_Email_AddressTo", "boss@example.com",
		"TaskPost_To_Email_Subject", "Sales", "TaskPost_To_Email_IncludeInBody", true).executeTransport();
	    // The second send keeps the recipient and subject, but sends the content as an attachment
	    // named after the task with the given extension.
	    task("TaskPost_To_Email_IncludeInBody", false, "TaskPost_To_Email_Body", "See attached",
		"TaskPost_To_Email_FileExt", "txt").executeTransport();
	    MimeMessage[] msgs = mail.getReceivedMessages();
	    // Messages arrive in send order: body first, attachment second.
	    assertEquals(2, msgs.length);
	    assertEquals("Sales", msgs[0].getSubject());
	    assertEquals("boss@example.com", msgs[0].getAllRecipients()[0].toString());
	    assertEquals(BODY, GreenMailUtil.getBody(msgs[0]).trim());
	    MimeMultipart mp = (MimeMultipart) msgs[1].getContent();
	    assertEquals("See attached", mp.getBodyPart(0).getContent());
	    BodyPart att = mp.getBodyPart(1);
	    assertTrue(att.getFileName().startsWith(NAME) && att.getFileName().endsWith(".txt"), att.getFileName());
	    assertEquals(BODY, new String(att.getInputStream().readAllBytes()));
	    assertEquals(0, tempFiles());

	    // the email-task driver hands the record's ID to the agent instead of sending itself
	    TAspectDriver edrv = new TAspectDriver("GreenLight_Email_Task", 1, false, false, "");
	    int r = edrv.initializeNewRecord();
	    edrv.putFieldAbsolute("ID", r, "E7");
	    edrv.putFieldAbsolute("TaskName", r, "Weekly Mail");
	    edrv.putFieldAbsolute("TaskPost_To_Email_Enabled", r, true);
	    // Standard error is captured to see the agent call and is restored in finally even if the
	    // transport throws.
	    PrintStream saved = System.err;
	    ByteArrayOutputStream log = new ByteArrayOutputStream();
	    System.setErr(new PrintStream(log, true));
	    try {
		new TScheduledTask(edrv, r).executeTransport();
	    } finally {
		System.setErr(saved);
	    }
	    assertTrue(log.toString().contains("createEmailTaskTransport") && log.toString().contains("EmailTaskID=E7"), log.toString());
	    // Still two messages, so nothing was sent directly for the email-task record.
	    assertEquals(2, mail.getReceivedMessages().length);
	} finally {
	    mail.stop();
	}
    }
}
