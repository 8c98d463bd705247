/*
 * Tests how a scheduled task works out its next run time, decides whether to run, and saves its
 * fields. Each test uses a fresh copy of the task file. Tests edit fields of a named record
 * through the driver and then build a TScheduledTask from that record, so the task sees the edited
 * values. Setters and shouldExecute write back into the same driver, which tests read directly or
 * reopen from disk. The default zone is pinned to UTC, and most times are relative to now, so
 * assertions check properties such as weekday, day of month and distance rather than fixed dates.
 */
package utility.taskscheduler;

import static org.junit.jupiter.api.Assertions.*;

import aspect.TMainWin;
import drivers.aspect.TAspectDriver;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs on a copy of example/data/tasks.bin; times are set relative to now (in UTC, so no
// daylight-saving shift applies).
class TScheduledTaskTest {
    static final long MIN = 60000L, HOUR = 60 * MIN, DAY = 24 * HOUR;
    static final String[] DAYS = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
    /**
     * Holds the machine's zone so restore can put it back after all tests.
     */
    static TimeZone tzSaved;
    @TempDir Path dir;
    TAspectDriver drv;

    /**
     * Runs once before any test, so every date helper below works in UTC.
     */
    @BeforeAll static void utc() { tzSaved = TimeZone.getDefault(); TimeZone.setDefault(TimeZone.getTimeZone("UTC")); }
    @AfterAll static void restore() { TimeZone.setDefault(tzSaved); }

    @BeforeEach void setUp() throws Exception {
	// dir is an instance @TempDir, so each test gets a new folder and an untouched task file.
	Files.copy(Path.of("example/data/tasks.bin"), dir.resolve("tasks.bin"));
	// Backslashes become "/" in the data path, while the temp path keeps the platform separator;
	// the content test compares the stored path against the platform form.
	TMainWin.Application.setTokenValue("datadir", dir.toString().replace('\\', '/') + "/");
	TMainWin.Application.setTokenValue("tempdir", dir.resolve("tmp").toString() + File.separator);
	// Turns the scheduler on for these tests.
	TMainWin.Application.setTokenValue("DisableTaskScheduler", "false");
	drv = open();
    }

    TAspectDriver open() { return new TAspectDriver("Aspect_Task_Scheduler", 1, false, false, ""); }

    int rec(String name) {
	for (int i = 0; i < drv.getRecordCount(); i++) if (name.equals(drv.getField("TaskName", i))) return i;
	// fail always throws; its generic return type only lets this line compile as an int return.
	return fail("no task " + name);
    }

    // Puts field/value pairs into the task's record, then builds the task from it
    TScheduledTask task(String name, Object... kv) {
	int r = rec(name);
	// kv holds name, value pairs; each put stays on the driver's record for later task calls in
	// the same test.
	for (int i = 0; i < kv.length; i += 2) drv.putField((String) kv[i], r, kv[i + 1]);
	return new TScheduledTask(drv, r);
    }

    /**
     * Truncates to whole seconds, so expected values built with it carry no milliseconds.
     */
    static Date at(long ms) { return new Date(ms / 1000 * 1000); }
    static Date now(long offset) { return at(System.currentTimeMillis() + offset); }
    /**
     * m is 1-based and converted to Calendar's 0-based month. The time is in the default zone,
     * which is UTC here.
     */
    static Date utc(int y, int m, int d, int h) { return new GregorianCalendar(y, m - 1, d, h, 0).getTime(); }
    static GregorianCalendar cal(Date d) { GregorianCalendar c = new GregorianCalendar(); c.setTime(d); return c; }
    static int day(Date d) { return cal(d).get(Calendar.DAY_OF_MONTH); }
    static int weekday(Date d) { return cal(d).get(Calendar.DAY_OF_WEEK); }
    /**
     * True when the day is in the last seven days of its month, because a week later falls in
     * another month.
     */
    static boolean lastWeek(Date d) { return cal(new Date(d.getTime() + 7 * DAY)).get(Calendar.MONTH) != cal(d).get(Calendar.MONTH); }

    // Ticks the given weekdays (Calendar.SUNDAY..SATURDAY) and unticks the others
    static Object[] days(Object[] kv, int... ticked) {
	// Seven name, value pairs are appended, one for each weekday flag.
	Object[] out = java.util.Arrays.copyOf(kv, kv.length + 14);
	for (int i = 0; i < 7; i++) {
	    boolean on = false;
	    // Calendar.SUNDAY is 1, so array index i matches the constant i + 1.
	    for (int t : ticked) on |= t == i + 1;
	    out[kv.length + 2 * i] = "TaskExecute" + DAYS[i];
	    out[kv.length + 2 * i + 1] = on;
	}
	return out;
    }

    @Test void nextTimeType0WithAndWithoutCatchUp() {
	// Start is 2.5 hours ago, with hourly steps: start+1h and start+2h have passed, and start+3h
	// is the first in the future.
	Date start = now(-150 * MIN);
	TScheduledTask t = task("Hourly Heartbeat", "TaskInitialStartTime", start);
	assertEquals(start.getTime() + 3 * HOUR, t.getNextExecTime().getTime());
	t.setNextExecTime();//later calls step on from the previous result
	assertEquals(start.getTime() + 4 * HOUR, t.getNextExecTime().getTime());
	// With catch-up, stepping starts from the last run (start+30min), so the next time is start+1h
	// even though it is already past.
	t = task("Hourly Heartbeat", "TaskCatchUpMissedTasks", true, "TaskLastExecuted", at(start.getTime() + 30 * MIN));
	assertEquals(start.getTime() + HOUR, t.getNextExecTime().getTime());
	// monthly from Jan 31, caught up to a last run on Apr 1: steps Feb 28, Mar 31, Apr 30
	t = task("Hourly Heartbeat", "TaskHoursBetweenExecution", 0, "TaskMonthsBetweenExecution", 1,
	    "TaskInitialStartTime", utc(2025, 1, 31, 10), "TaskLastExecuted", utc(2025, 4, 1, 0));
	assertEquals(utc(2025, 4, 30, 10), t.getNextExecTime());
    }

    /**
     * Types 1 to 4 pick the nth week of the month. (day - 1) / 7 + 1 gives that week number: days
     * 1–7 are week 1, days 8–14 week 2.
     */
    @Test void nextTimeWeekOfMonthTypes1To4() {
	Date start = now(0);
	for (int type = 1; type <= 4; type++) {
	    Date next = task("First Monday Inventory", days(new Object[] {"TaskIntervalType", type, "TaskInitialStartTime", start},
		Calendar.MONDAY, Calendar.THURSDAY)).getNextExecTime();
	    // Loose bounds only: after start and within 70 days.
	    assertTrue(next.after(start) && next.getTime() - start.getTime() < 70 * DAY, "type " + type + ": " + next);
	    // A whole number of days between them means the time of day is kept from start; under UTC
	    // no daylight shift can break this.
	    assertEquals((start.getTime() - next.getTime()) % DAY, 0);
	    // Walks every day up to next and requires that next is the first day matching a ticked
	    // weekday in the right week.
	    for (Date d = at(start.getTime() + DAY); !d.after(next); d = at(d.getTime() + DAY)) {
		boolean match = (weekday(d) == Calendar.MONDAY || weekday(d) == Calendar.THURSDAY) && (day(d) - 1) / 7 + 1 == type;
		assertEquals(d.equals(next), match, "type " + type + " first match " + next);
	    }
	}
    }

    @Test void nextTimeLastWeekStartAndEndOfMonth() {
	Date start = now(0);
	Date next = task("Last Friday Summary", "TaskInitialStartTime", start).getNextExecTime();//type 5
	assertTrue(next.after(start) && weekday(next) == Calendar.FRIDAY && lastWeek(next), next.toString());
	next = task("Month End Close", "TaskIntervalType", 6, "TaskInitialStartTime", start).getNextExecTime();
	// Type 6 lands on the first of a month, at most a month ahead.
	assertTrue(next.after(start) && day(next) == 1 && next.getTime() - start.getTime() <= 31 * DAY, next.toString());
	// The record still holds the start time put by the previous line. Type 7 lands on the last day
	// of a month, since the day after is the 1st.
	next = task("Month End Close", "TaskIntervalType", 7).getNextExecTime();
	assertTrue(next.after(start) && day(at(next.getTime() + DAY)) == 1 && next.getTime() - start.getTime() <= 62 * DAY, next.toString());
	assertEquals((start.getTime() - next.getTime()) % DAY, 0);
    }

    @Test void nextTimeSpecificDayAndEpochZero() {
	Date start = now(-90 * DAY);
	// Without catch-up, the 90 missed days are skipped, and the next run is the first 15th after
	// now.
	Date next = task("Payroll Export", "TaskInitialStartTime", start).getNextExecTime();
	assertTrue(day(next) == 15 && next.after(new Date()) && next.getTime() - System.currentTimeMillis() <= 31 * DAY, next.toString());
	// With catch-up from a last run at start, the next run is the first 15th after start, even
	// though it is long past.
	next = task("Payroll Export", "TaskCatchUpMissedTasks", true, "TaskLastExecuted", start).getNextExecTime();
	assertTrue(day(next) == 15 && next.after(start) && next.getTime() - start.getTime() <= 33 * DAY, next.toString());
	// Day 0, no weekday ticked, or the unknown type 12 each give the epoch (time 0), which
	// shouldExecute reports as invalid.
	assertEquals(0, task("Payroll Export", "Specific_Day_Of_Month", 0).getNextExecTime().getTime());
	assertEquals(0, task("No Weekday Selected").getNextExecTime().getTime());
	assertEquals(0, task("Hourly Heartbeat", "TaskIntervalType", 12).getNextExecTime().getTime());
    }

    /**
     * Returns the message that shouldExecute wrote into the task's record.
     */
    String answer(TScheduledTask t, boolean expected) {
	assertEquals(expected, t.shouldExecute());
	return (String) drv.getField("TaskMessage", rec(t.getTaskName()));
    }

    @Test void shouldExecuteMessagesAndWriteBack() throws Exception {
	String name = "Daily Sales Catch Up";//type 0 with catch-up, due since 2025
	int today = cal(new Date()).get(Calendar.DAY_OF_WEEK);
	assertEquals("Not enabled", answer(task(name, "TaskEnabled", false), false));
	assertEquals("Manual execution only", answer(task(name, "TaskEnabled", true, "TaskIntervalType", 8), false));
	// All weekdays unticked on a type-0 task gives no valid next time.
	assertEquals("Next execution time is invalid", answer(task(name, days(new Object[] {"TaskIntervalType", 0})), false));
	assertEquals("No interval specified", answer(task(name, days(new Object[] {"TaskDaysBetweenExecution", 0}, 1, 2, 3, 4, 5, 6, 7)), false));
	assertEquals("Executing", answer(task("Hourly Heartbeat", "TaskHoursBetweenExecution", 0, "TaskMonthsBetweenExecution", 1, "TaskCatchUpMissedTasks", true), true));
	// The record keeps every earlier put, so from here all days stay ticked and each step changes
	// one more field.
	assertEquals("No target defined", answer(task(name, "TaskDaysBetweenExecution", 1, "TaskTarget", ""), false));
	assertEquals("Invalid conditional expression", answer(task(name, "TaskTarget", "sales", "TaskConditional_Expression", "(1 +"), false));
	// A false condition suspends the task, and the message includes its description.
	assertEquals("Suspended: closed", answer(task(name, "TaskConditional_Expression", "1=2", "TaskConditional_Expression_Description", "closed"), false));
	TScheduledTask t = task(name, "TaskConditional_Expression", "1=1");
	// The latch keeps a thread alive under the task's thread name until the finally block releases
	// it.
	CountDownLatch latch = new CountDownLatch(1);
	Thread th = new Thread(() -> { try { latch.await(); } catch (InterruptedException e) { } }, t.getNameForThread());
	th.start();
	try {
	    // Matching ignores case: a lower-case driver name and an upper-case task name still count
	    // the running thread.
	    assertEquals(1, TScheduledTask.getRunningTaskCount("aspect_task_scheduler", name.toUpperCase()));
	    // A task already counted as running is not started again.
	    assertEquals("Running", answer(t, false));
	} finally { latch.countDown(); th.join(); }
	assertEquals(0, TScheduledTask.getRunningTaskCount("Aspect_Task_Scheduler", name));
	// today % 7 + 1 is tomorrow's weekday, wrapping Saturday (7) to Sunday (1), so today is not
	// ticked.
	assertEquals("Not enabled on this day", answer(task(name, days(new Object[0], today % 7 + 1)), false));
	int r = rec(name);
	// The refusals above never stamped the state-check time.
	assertEquals(0L, ((Date) drv.getField("TaskLast_State_Check", r)).getTime());
	// The state function is a constant, so its state never changes after the first run.
	t = task(name, days(new Object[] {"TaskState_Function", "\"v1\""}, 1, 2, 3, 4, 5, 6, 7));
	assertEquals("Executing", answer(t, true));
	assertEquals(t.getCurrentState(), drv.getField("TaskLast_State", r));
	assertTrue(((Date) drv.getField("TaskLast_State_Check", r)).getTime() > 0);
	// Rebuilt from the record, which now holds the last state and next time, so the same state is
	// seen as unchanged.
	t = new TScheduledTask(drv, r);
	long due = t.getNextExecTime().getTime();
	assertEquals("No change in state", answer(t, false));
	// When the state is unchanged, the next time moves on by exactly one daily step rather than
	// jumping past now.
	assertEquals(due + DAY, t.getNextExecTime().getTime());//one run on, none skipped
	assertEquals(2, drv.getField("TaskResult", r));
	drv.dispose();
	// Reopening from disk shows that the message was saved to the file, not only to the driver in
	// memory.
	drv = open();
	assertEquals("No change in state", drv.getField("TaskMessage", rec(name)));
    }

    @Test void contentShortInRecordLongInFile() throws Exception {
	TScheduledTask t = task("Hourly Heartbeat");
	String longText = "x".repeat(300);
	// 300 characters go to a file under tempdir; the record keeps that file's path and sets the
	// external flag.
	t.setTaskContent(longText);
	String path = (String) drv.getField("TaskContent", rec("Hourly Heartbeat"));
	assertEquals(true, drv.getField("TaskContent_Is_External", rec("Hourly Heartbeat")));
	assertTrue(path.startsWith(dir.resolve("tmp").toString()) && new File(path).exists(), path);
	assertEquals(longText, t.getTaskContent());
	assertTrue(t.writeToFile(dir.resolve("long.txt").toString()));
	assertEquals(longText, Files.readString(dir.resolve("long.txt")));
	// Short content is stored inline, and the earlier external file is deleted.
	t.setTaskContent("short");
	assertFalse(new File(path).exists());
	assertEquals("short", drv.getField("TaskContent", rec("Hourly Heartbeat")));
	assertEquals("short", t.getTaskContent());
	assertTrue(t.writeToFile(dir.resolve("short.txt").toString()));
	assertEquals("short", Files.readString(dir.resolve("short.txt")));
	t.setTaskContent(longText);
	// Reads the stored path through the field and deletes the file, so writeToFile has nothing to
	// copy and returns false.
	new File(t.TaskContent).delete();
	assertFalse(t.writeToFile(dir.resolve("gone.txt").toString()));
    }

    @Test void currentStateAndStateChanged() {
	TScheduledTask t = task("Month Start Price Check");
	// The state is non-empty and the same on repeated calls.
	String state = t.getCurrentState();
	assertTrue(state.length() > 0);
	assertEquals(state, t.getCurrentState());
	// stateChanged returns the new state while it differs from the last saved one, and null once
	// they match.
	assertEquals(state, t.stateChanged());
	t.setTaskLast_State(state);
	assertNull(t.stateChanged());
	t = task("Month Start Price Check", "TaskState_Function", "\"prices-v2\"");
	assertNotEquals(state, t.stateChanged());
	// A task without a state function reports no change and an empty state.
	assertNull(task("Hourly Heartbeat").stateChanged());
	assertEquals("", task("Hourly Heartbeat").getCurrentState());
    }

    @Test void settersSavedToTaskFile() {
	TScheduledTask t = task("Payroll Export");
	Date d = now(-DAY);
	t.setTaskResult(1);
	t.setTaskMessage("Done");
	t.setTaskFinish_Time(d);
	t.setTaskLastExecuted(d);
	t.setTaskLastResultMessage("42 rows");
	t.setTaskLast_Content_Update(d);
	t.setTaskLastStateCheck(d);
	t.setTaskLast_State("abc");
	// Reopening from disk shows that every setter saved its value to the task file.
	drv.dispose();
	drv = open();
	int r = rec("Payroll Export");
	assertEquals(1, drv.getField("TaskResult", r));
	assertEquals("Done", drv.getField("TaskMessage", r));
	assertEquals("42 rows", drv.getField("TaskLastResultMessage", r));
	assertEquals("abc", drv.getField("TaskLast_State", r));
	for (String f : new String[] {"TaskFinish_Time", "TaskLastExecuted", "TaskLast_Content_Update", "TaskLast_State_Check"})
	    assertEquals(d, drv.getField(f, r), f);
    }
}
