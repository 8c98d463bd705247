/*
 * Loads one scheduled-task record from a driver into public fields, works out when the task next
 * runs, decides at each check whether it should run now, and writes results back into the same
 * record. The constructor reads each field through getDSRecArray and the typed getters, where a
 * field's position in strFieldIDs is its index in arDSRec, and then calls calcNextExecTime.
 * calcNextExecTime keeps SeedForNextExecTime between calls for interval type 0, so later calls
 * step on from the last result. shouldExecute runs a fixed chain of gates, and once the due time
 * has passed every refusal calls setNextExecTime so the schedule moves on. executeTransport writes
 * the content to temporary files and queues FTP, email or copy transports, while the static
 * hashCalculatingState is shared by all instances.
 */
package utility.taskscheduler;

import aspect.Aspect;
import aspect.TMainWin;

import drivers.aspect.TDriverInterface;
import drivers.aspect.TDriverStructRecord;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.TimeZone;

import utility.TFormulaEvaluator;
import utility.asciifiles.TAsciiInput;
import utility.asciifiles.TAsciiOutput;
import utility.charutil;
import utility.dateutil;
import utility.dosutil;
import utility.objectutil;
import utility.security.TPasswordService;
import utility.transport.TTransport;
import utility.transport.TTransportRecord;

public class TScheduledTask {
    /**
     * Copied from Aspect.MainWin once at class load and used for every log call in this class.
     */
    private static TMainWin MainWin = Aspect.MainWin;
 
    private static boolean Debug = TMainWin.Application.getTokenValueAsBool("DebugTScheduledTask");
    /**
     * Keys are upper-cased thread names of tasks whose state function is being evaluated; values
     * are empty strings and only the presence of a key matters. It is static, so the check spans
     * every instance.
     */
    private static Hashtable hashCalculatingState = new Hashtable();
    
    private TDriverInterface driver = null;
    /**
     * Row index passed to every driver getField and putField call, so all reads and writes go to
     * this one record.
     */
    private int RecordNumber = 0;
    public String TaskCategory1 = "";
    public String TaskCategory2 = "";
    public String TaskName = "";
    /**
     * Null until getNameForThread() builds and caches it from the driver ID and TaskName.
     */
    public String TaskNameForThread = null;
    public String TaskDescription = "";
    public boolean TaskEnabled = false;
    public Date TaskInitialStartTime = new Date();
    public int TaskIntervalType = 0;
    public Date TaskLastExecuted = new Date();
    public boolean TaskCatchUpMissedTasks = false;
    public int TaskYearsBetweenExecution = 0;
    public int TaskMonthsBetweenExecution = 0;
    public int TaskDaysBetweenExecution = 0;
    public int TaskHoursBetweenExecution = 0;
    public int TaskMinutesBetweenExecution = 0;
    public int TaskSecondsBetweenExecution = 0;
    public boolean TaskExecuteSun = false;
    public boolean TaskExecuteMon = false;
    public boolean TaskExecuteTue = false;
    public boolean TaskExecuteWed = false;
    public boolean TaskExecuteThu = false;
    public boolean TaskExecuteFri = false;
    public boolean TaskExecuteSat = false;
    public int TaskWindowForExecution = 0;
    /**
     * setNextExecTime copies new times into this same Date object rather than replacing it, so a
     * reference from getNextExecTime keeps seeing updates.
     */
    public Date TaskNextExecution = new Date();

    public int TaskEventType = 0;
    public String TaskTarget = "";
    public String TaskParams = "";
    public String TaskConditionalExpression = "";
    public String TaskFrequency = "";
    public int TaskResult = -1;
    public Date TaskFinish_Time = new Date();
    public String TaskMessage = "";
    public String TaskAltName = "";
    public String TaskState_Function = "";
    public String TaskLast_State = "";
    public Date TaskLast_Content_Update = null;
    public String TaskContent = "";
    public boolean TaskContent_Is_External = false;
    public Date TaskLastStateCheck = new Date();
    public String TaskExpression = "";
    public String TaskLastResultMessage = "";
    public String TaskState_Expression_Description = "";
    public String TaskConditional_Expression_Description = "";
    public int Elapse_Time_Eval_Condition = 0;
    public int Elapse_Time_Eval_State = 0;
    /**
     * Used only by interval type 9; a value of 0 or above 31 makes calcNextExecTime return the
     * epoch.
     */
    public int Specific_Day_Of_Month = 1;
    
    /**
     * Stays null until a type-0 calculation finishes, then replaces TaskInitialStartTime as the
     * start point. Each later call therefore steps on from the previous result, and the
     * daylight-saving correction applies only to the first calculation.
     */
    private Date SeedForNextExecTime = null;
    /**
     * The array position of each ID is the index used in arDSRec, and the constructor and
     * executeTransport use those fixed indexes. Inserting or reordering entries would shift every
     * later index.
     */
    private static String[] strFieldIDs = new String[] {
	"Category1",//0
	"Category2",//1
	"TaskName",//2
	"TaskDescription",//3
	"TaskEnabled",//4
	"TaskInitialStartTime",//5
	"TaskIntervalType",//6
	"TaskLastExecuted",//7
	"TaskCatchUpMissedTasks",//8
	"TaskYearsBetweenExecution",//9
	"TaskMonthsBetweenExecution",//10
	"TaskDaysBetweenExecution",//11
	"TaskHoursBetweenExecution",//12
	"TaskMinutesBetweenExecution",//13
	"TaskSecondsBetweenExecution",//14
	"TaskExecuteSun",//15
	"TaskExecuteMon",//16
	"TaskExecuteTue",//17
	"TaskExecuteWed",//18
	"TaskExecuteThu",//19
	"TaskExecuteFri",//20
	"TaskExecuteSat",//21
	"TaskWindowForExecution",//22
	"TaskNextExecution",//23
	"TaskEventType",//24
	"TaskTarget",//25
	"TaskParams",//26
	"TaskConditional_Expression",//27
	"TaskResult",//28
	"TaskFinish_Time",//29
	"TaskMessage",//30
	"TaskAltName",//31
	"TaskState_Function",//32
	"TaskLast_State",//33
	"TaskLast_Content_Update",//34
	"TaskContent",//35
	"TaskContent_Is_External",//36
	"TaskPost_To_Ftp_Enabled",//37
	"TaskPost_To_Ftp_Host",//38
	"TaskPost_To_Ftp_Filename",//39
	"TaskPost_To_Email_Enabled",//40
	"TaskPost_To_Email_AddressTo",//41
	"TaskPost_To_Email_IncludeInBody",//42
	"TaskPost_To_Email_Body",//43
	"TaskPost_To_Email_Subject",//44
	"TaskPost_To_File_Enabled",//45
	"TaskPost_To_File_Filename",//46
	"TaskPost_To_File_Overwrite",//47
	"TaskPost_To_Email_FileExt",//48
	"TaskLast_State_Check",//49
	"TaskExpression",//50
	"TaskLastResultMessage",//51
	"TaskState_Expression_Description",//52
	"TaskConditional_Expression_Description",//53
	"Elapse_Time_Eval_Condition",//54
	"Elapse_Time_Eval_State",//55
	"Specific_Day_Of_Month"//56
    };
    
    /**
     * One lookup slot per field ID, 57 in all.
     */
    private static final int cRequiredFields = strFieldIDs.length;
    /**
     * Built once in the constructor. An entry is null when the driver has no such field, and the
     * getters then return their defaults.
     */
    private TDriverStructRecord[] arDSRec;
    
    public TScheduledTask(TDriverInterface dvr,int RecNbr) {
	driver = dvr;
	RecordNumber = RecNbr;
	// This must run before any getter call below, because each one indexes arDSRec.
	arDSRec = getDSRecArray();
	TaskCategory1 = getString(arDSRec[0]);
	TaskCategory2 = getString(arDSRec[1]);
	TaskName = getString(arDSRec[2]);
	//If TaskName is empty, fall back to the name or document_name field
	if (TaskName.trim().length() == 0) {
	    // These lookups go through the driver struct by name. A missing field gives null, and the
	    // name then stays blank.
	    TDriverStructRecord dsrecName = driver.getDriverStruct().getField("name");
	    if(dsrecName!=null) TaskName=getString(dsrecName);
	    if (TaskName.trim().length() == 0) {
		TDriverStructRecord dsrecDocumentName = driver.getDriverStruct().getField("document_name");
		if (dsrecDocumentName != null) {
		    TaskName=getString(dsrecDocumentName);
		}
	    }
	}
	TaskDescription = getString(arDSRec[3]);
	TaskEnabled = getBoolean(arDSRec[4]);
	TaskInitialStartTime = getDate(arDSRec[5]);
	TaskIntervalType = getInt(arDSRec[6]);
	TaskLastExecuted = getDate(arDSRec[7]);
	TaskCatchUpMissedTasks = getBoolean(arDSRec[8]);
	TaskYearsBetweenExecution = getInt(arDSRec[9]);
	TaskMonthsBetweenExecution = getInt(arDSRec[10]);
	TaskDaysBetweenExecution = getInt(arDSRec[11]);
	TaskHoursBetweenExecution = getInt(arDSRec[12]);
	TaskMinutesBetweenExecution = getInt(arDSRec[13]);
	TaskSecondsBetweenExecution = getInt(arDSRec[14]);
	TaskExecuteSun = getBoolean(arDSRec[15]);
	TaskExecuteMon = getBoolean(arDSRec[16]);
	TaskExecuteTue = getBoolean(arDSRec[17]);
	TaskExecuteWed = getBoolean(arDSRec[18]);
	TaskExecuteThu = getBoolean(arDSRec[19]);
	TaskExecuteFri = getBoolean(arDSRec[20]);
	TaskExecuteSat = getBoolean(arDSRec[21]);
	TaskWindowForExecution = getInt(arDSRec[22]);

	// Index 23 (TaskNextExecution) is not read from the record. The next execution time is always
	// recalculated at the end of the constructor.
	TaskEventType = getInt(arDSRec[24]);
	TaskTarget=getString(arDSRec[25]);
	TaskParams=getString(arDSRec[26]);
	TaskConditionalExpression=getString(arDSRec[27]);
	TaskResult = getInt(arDSRec[28]);
	TaskFinish_Time = getDate(arDSRec[29]);
	TaskMessage = getString(arDSRec[30]);
	TaskAltName = getString(arDSRec[31]);
	TaskState_Function = getString(arDSRec[32]);
	TaskLast_State = getString(arDSRec[33]);
	TaskLast_Content_Update = getDate(arDSRec[34]);
	TaskContent=getString(arDSRec[35]);
	TaskContent_Is_External=getBoolean(arDSRec[36]);
	// Indexes 37 to 48 are skipped here. executeTransport reads those transport settings from the
	// record each time it runs, so they reflect the current stored values.
	TaskLastStateCheck=getDate(arDSRec[49]);
	TaskExpression=getString(arDSRec[50]);
	TaskLastResultMessage=getString(arDSRec[51]);
	TaskState_Expression_Description=getString(arDSRec[52]);
	TaskConditional_Expression_Description=getString(arDSRec[53]);
	Elapse_Time_Eval_Condition=getInt(arDSRec[54]);
	Elapse_Time_Eval_State=getInt(arDSRec[55]);
	Specific_Day_Of_Month=getInt(arDSRec[56]);
	// This must stay last, because calcNextExecTime reads the interval counts, weekday flags,
	// TaskLastExecuted, TaskCatchUpMissedTasks and Specific_Day_Of_Month set above. The seed is
	// still null, so the calculation starts from TaskInitialStartTime.
	TaskNextExecution = calcNextExecTime();
    }
    
    public String getNameForThread() {
	// Caches on first call, so a later change to TaskName does not change the cached thread name.
	if (TaskNameForThread ==null) TaskNameForThread = getNameForThread(driver.getAppDriversObject().DriverID.toString(),TaskName);
	return TaskNameForThread;
    }
    
    /**
     * Looks up one struct record per field ID, in the same order, leaving null where the driver
     * lacks the field.
     */
    public TDriverStructRecord[] getDSRecArray() {
        TDriverStructRecord[] arDSRec = new TDriverStructRecord[cRequiredFields];
	for (int i=0;i<cRequiredFields;i++) arDSRec[i] = driver.getDriverStructRecord(strFieldIDs[i]);
	return arDSRec;
    }
    
    /**
     * Converts the raw value to text by field type and then to a boolean; a missing field gives
     * false.
     */
    public boolean getBoolean(TDriverStructRecord dsrec) {
	if (dsrec==null) return false;
	Object o = driver.getField(dsrec,RecordNumber);
	return (charutil.boolval(objectutil.convertFieldTypeToString(dsrec.FieldType,o)));
    }

    /**
     * Same conversion path as getBoolean, ending in an int; a missing field gives 0.
     */
    public int getInt(TDriverStructRecord dsrec) {
	if (dsrec==null) return 0;
	Object o = driver.getField(dsrec,RecordNumber);
	return(charutil.ival(objectutil.convertFieldTypeToString(dsrec.FieldType,o)));
    }
    
    /**
     * Returns a String value as it is and converts other types to text by field type; a missing
     * field gives "".
     */
    public String getString(TDriverStructRecord dsrec) {
	if (dsrec==null) return "";
        Object o = driver.getField(dsrec,RecordNumber);
	if (!(o instanceof String)) o = objectutil.convertFieldTypeToString(dsrec.FieldType,o);
	return (String)o;
    }

    /**
     * Returns Date values directly and round-trips other values through formatting and parsing for
     * the field type. A missing field gives null, and calcNextExecTime needs TaskInitialStartTime
     * and TaskLastExecuted to be non-null.
     */
    public Date getDate(TDriverStructRecord dsrec) {
	if (dsrec == null) return null;
	Object o = driver.getField(dsrec,RecordNumber);
	if (o instanceof Date) return (Date)o;       
        String FormattedString = objectutil.convertFieldTypeToString(dsrec.FieldType,o);
	Object oDate = objectutil.convertStringToFieldType(dsrec.FieldType,FormattedString,RecordNumber);
	return (Date)oDate;
    }

    /**
     * Returns the epoch (time 0) when no valid time exists, and shouldExecute treats that as
     * invalid. Types 1 to 4 pick an enabled weekday in week N of the month, 5 an enabled weekday
     * in the month's last seven days, 6 the 1st, 7 the last day, 9 a set day, and 0 a repeating
     * period. All other types give the epoch. Only type 0 updates the seed, so the other types
     * always start from TaskInitialStartTime.
     */
    public Date calcNextExecTime() {
	GregorianCalendar gcalcNextExecTime = new GregorianCalendar();
	GregorianCalendar gcNextExecTime = new GregorianCalendar();
	Date dtNextExectionTime;
	Date dtNow = new Date();
	// When true, a result only has to be later than TaskLastExecuted, so a time already past can
	// be returned and run at once. When false, it has to be later than now. Only types 0 and 9 use
	// this.
	boolean blnCatchMissedExecution = TaskCatchUpMissedTasks;
	boolean blnNoDaysSelected = true;
	boolean blnEnabledForwardFound = false;
	//check if no days are selected
	if (TaskExecuteSun) blnNoDaysSelected = false;
	if (TaskExecuteMon) blnNoDaysSelected = false;
	if (TaskExecuteTue) blnNoDaysSelected = false;
	if (TaskExecuteWed) blnNoDaysSelected = false;
	if (TaskExecuteThu) blnNoDaysSelected = false;
	if (TaskExecuteFri) blnNoDaysSelected = false;
	if (TaskExecuteSat) blnNoDaysSelected = false;
	if (blnNoDaysSelected) {
	    Date dtZero = new Date();
	    dtZero.setTime(0);
	    gcalcNextExecTime.setTime(dtZero);
	    return gcalcNextExecTime.getTime();
	}

	if(SeedForNextExecTime==null) gcNextExecTime.setTime(TaskInitialStartTime);
	else gcNextExecTime.setTime(SeedForNextExecTime);

	int intYear = gcNextExecTime.get(Calendar.YEAR);
	// This only logs a warning at level 10; the calculation goes on with the old date.
	if(intYear<2008) {
	    String msg = "The initial start time for the task named "+TaskName+" in task scheduler: "+driver.getAppDriversObject().DriverID+" uses an old initial start time.";
	    MainWin.appendToLog("TScheduledTask", "calcNextExecTime", Thread.currentThread(), null, 10, msg);
	}
	
	int intDays;
	// Working copy that each branch steps forward, keeping the time of day of the start point.
	gcalcNextExecTime.setTime(gcNextExecTime.getTime());
	
	if (TaskIntervalType >= 1 && TaskIntervalType <= 4) {
	    //interval types 1 to 4: selected days in the first to fourth week of the month
	    int intWeekWanted;
	    intWeekWanted = TaskIntervalType;//type 1 is the first week of the month
	    // The first step happens before any test, so the start day itself is never chosen. These
	    // types compare only against the start point; neither now nor TaskLastExecuted is
	    // consulted.
	    do {//increments gcalcNextExecTime by 1 day until a day if found to be enabled in the correct week.
		dtNextExectionTime = gcalcNextExecTime.getTime();
		dtNextExectionTime.setTime(dtNextExectionTime.getTime() + (1000 * 60 * 60 * 24));//1 day
		gcalcNextExecTime.setTime(dtNextExectionTime);
		intDays = gcalcNextExecTime.get(Calendar.DATE);//get the day of month
		// Integer division maps days 1-7 to week 1, 8-14 to 2, 15-21 to 3 and 22-28 to 4. Days
		// 29-31 give 5, which never matches types 1-4.
		int intWeek = (intDays - 1) / 7 + 1;//re-evaluate the week of the month
		if (intWeek == intWeekWanted) {
		    // Reset for each candidate day so that a match in an earlier week cannot carry over.
		    blnEnabledForwardFound = false;
		    switch (gcalcNextExecTime.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.SUNDAY:
			    if (TaskExecuteSun) blnEnabledForwardFound = true;
			    break;
			case Calendar.MONDAY:
			    if (TaskExecuteMon) blnEnabledForwardFound = true;
			    break;
			case Calendar.TUESDAY:
			    if (TaskExecuteTue) blnEnabledForwardFound = true;
			    break;
			case Calendar.WEDNESDAY:
			    if (TaskExecuteWed) blnEnabledForwardFound = true;
			    break;
			case Calendar.THURSDAY:
			    if (TaskExecuteThu) blnEnabledForwardFound = true;
			    break;
			case Calendar.FRIDAY:
			    if (TaskExecuteFri) blnEnabledForwardFound = true;
			    break;
			case Calendar.SATURDAY:
			    if (TaskExecuteSat) blnEnabledForwardFound = true;
			    break;
		    }
		}
	    } while(!blnEnabledForwardFound);
	} else if (TaskIntervalType == 5) {
	    // The loop ends only at the break, and the earlier weekday check guarantees that some flag
	    // is set.
	    while(true) {
		//Increase current time with one day.
		gcalcNextExecTime = dateutil.adjustTime(gcalcNextExecTime,24*60*60 * 1000); //1 day
		//Check if this day falls in the last week of the month.
		GregorianCalendar nextGc = dateutil.adjustTime(gcalcNextExecTime,7*24*60*60 * 1000); //7 days
		// A day lies in the month's last seven days when seven days later falls in another month.
		// For example, Jan 25 + 7 = Feb 1 qualifies, while Jan 24 + 7 = Jan 31 does not.
		if (gcalcNextExecTime.get(Calendar.MONTH) != nextGc.get(Calendar.MONTH)) {
		    switch(gcalcNextExecTime.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.SUNDAY:
			    if (TaskExecuteSun) blnEnabledForwardFound = true;
			    break;
			case Calendar.MONDAY:
			    if (TaskExecuteMon) blnEnabledForwardFound = true;
			    break;
			case Calendar.TUESDAY:
			    if (TaskExecuteTue) blnEnabledForwardFound = true;
			    break;
			case Calendar.WEDNESDAY:
			    if (TaskExecuteWed) blnEnabledForwardFound = true;
			    break;
			case Calendar.THURSDAY:
			    if (TaskExecuteThu) blnEnabledForwardFound = true;
			    break;
			case Calendar.FRIDAY:
			    if (TaskExecuteFri) blnEnabledForwardFound = true;
			    break;
			case Calendar.SATURDAY:
			    if (TaskExecuteSat) blnEnabledForwardFound = true;
			    break;
		    }
		    //Reach Next Scheduled
		    if (blnEnabledForwardFound) break;
		}
	    }
	} else if (TaskIntervalType == 6) {
	    //start of month
	    do {
		// Steps before testing, so a start on the 1st gives the 1st of the following month.
		gcalcNextExecTime = dateutil.adjustTime(gcalcNextExecTime,24*60*60 * 1000);
		if (gcalcNextExecTime.get(Calendar.DAY_OF_MONTH) == 1) {
		    blnEnabledForwardFound = true;
		}
	    } while(!blnEnabledForwardFound);
	} else if (TaskIntervalType == 7) {
	    //end of month
	    gcalcNextExecTime = dateutil.adjustTime(gcalcNextExecTime,(24*60*60) * 1000);
	    do {
		gcalcNextExecTime = dateutil.adjustTime(gcalcNextExecTime,(24*60*60) * 1000);
	    } while(gcalcNextExecTime.get(Calendar.DAY_OF_MONTH) != 1);
	    gcalcNextExecTime = dateutil.adjustTime(gcalcNextExecTime,-1 * ((24*60*60) * 1000));
	    
	} else if (TaskIntervalType == 9) {
	    //specific day of month
	    if (Specific_Day_Of_Month == 0 || Specific_Day_Of_Month > 31) {
		Date dtZero = new Date();
		dtZero.setTime(0);
		gcalcNextExecTime.setTime(dtZero);
		return gcalcNextExecTime.getTime();
	    }
	    // Together with the step at the top of the loop, the first candidate tested is two days
	    // after the start point.
	    gcalcNextExecTime = dateutil.adjustTime(gcalcNextExecTime,(24*60*60) * 1000);
	    GregorianCalendar firstFoundBeforeLastExecTime = null;
	    GregorianCalendar lastFoundBeforeLastExecTime = null;
	    // Counts only candidate days later than now, so the search ends 31 days past the current
	    // time, however old the start point is.
	    int nLoopCount = 0;
	    do {
		gcalcNextExecTime = dateutil.adjustTime(gcalcNextExecTime,(24*60*60) * 1000);//1 day
		Date dateTest = gcalcNextExecTime.getTime();
		if (dateTest.getTime()>dtNow.getTime()) ++nLoopCount;
		int nDayOfMonth = gcalcNextExecTime.get(Calendar.DAY_OF_MONTH);
		// A matching day is accepted only when it is later than TaskLastExecuted in catch-up mode,
		// or later than now otherwise.
		if (nDayOfMonth == Specific_Day_Of_Month) {
		    if (blnCatchMissedExecution) {
			if (dateTest.getTime()>TaskLastExecuted.getTime()) blnEnabledForwardFound = true;
		    } else {
			if (dateTest.getTime()>dtNow.getTime()) blnEnabledForwardFound = true;
		    }
		}
		// Reaching the 1st means the previous day ended a month. That month end is recorded as a
		// fallback for months shorter than the wanted day. For example, with day 31, April 30 is
		// recorded when May 1 is reached.
		if (nDayOfMonth == 1) {
		    GregorianCalendar gcLastDayOfLastMonth = dateutil.adjustTime(gcalcNextExecTime,-1 * ((24*60*60) * 1000));//go to last day of last month
		    if (gcLastDayOfLastMonth.getTime().getTime()>TaskLastExecuted.getTime()) {//if the last day of last month is after the last time the task was run
			// The first month end is kept once, and the last one is overwritten at every later
			// month boundary.
			if(firstFoundBeforeLastExecTime==null) {
			    firstFoundBeforeLastExecTime = new GregorianCalendar();
			    firstFoundBeforeLastExecTime.setTime(gcLastDayOfLastMonth.getTime());
			}
			lastFoundBeforeLastExecTime = new GregorianCalendar();
			lastFoundBeforeLastExecTime.setTime(gcLastDayOfLastMonth.getTime());
		    }
		}
	    } while(nLoopCount<31 && blnEnabledForwardFound==false);
	    // With no exact match, the result starts at the epoch. Catch-up mode then takes the
	    // earliest recorded month end and normal mode the latest; with none recorded, the epoch
	    // stays.
	    if (blnEnabledForwardFound==false) {
		Date dtZero = new Date();
		dtZero.setTime(0);
		gcalcNextExecTime.setTime(dtZero);
		if (blnCatchMissedExecution) {
		    if(firstFoundBeforeLastExecTime!=null)  gcalcNextExecTime.setTime(firstFoundBeforeLastExecTime.getTime());
		    else if(lastFoundBeforeLastExecTime!=null)  gcalcNextExecTime.setTime(lastFoundBeforeLastExecTime.getTime());
		} else {
		    if(lastFoundBeforeLastExecTime!=null)  gcalcNextExecTime.setTime(lastFoundBeforeLastExecTime.getTime());
		}
	    }
	    
	} else if (TaskIntervalType == 0) {
	    // The daylight-saving correction runs only on the first calculation from the initial start
	    // time, never from a seed.
	    if (SeedForNextExecTime == null) {
		//Daylight Savings time
		boolean blnStartInDaylightTime = TimeZone.getDefault().inDaylightTime(TaskInitialStartTime);
		boolean blnNowInDaylightTime = TimeZone.getDefault().inDaylightTime(new Date());
		// Adding fixed milliseconds keeps the UTC distance, so the local hour moves by one across
		// a daylight-saving change. A 09:00 summer start stepped into winter would show 08:00, so
		// 1 hour is added when the start is in daylight time and now is not, and subtracted in the
		// opposite case.
		if (blnStartInDaylightTime != blnNowInDaylightTime) {
		    dtNextExectionTime = gcalcNextExecTime.getTime();
		    if (blnStartInDaylightTime) {
			dtNextExectionTime.setTime(dtNextExectionTime.getTime() + (1000 * 60 * 60 * 1));//1 hour
		    } else {
			dtNextExectionTime.setTime(dtNextExectionTime.getTime() - (1000 * 60 * 60 * 1));//1 hour
		    }
		    gcalcNextExecTime.setTime(dtNextExectionTime);
		}
	    }
	
	    // Taken after the daylight correction; the month step below uses it to return to the same
	    // day of the month.
	    int intOrigianlDate = gcalcNextExecTime.get(Calendar.DATE);
	    int intInterval;
	    //9 to 14 follow the field indexes of years, months, days, hours, minutes and seconds
	    for (int intCount = 9; intCount <= 14; intCount++) {
		intInterval = 0;
		switch (intCount) {
		    case 9:
			intInterval = TaskYearsBetweenExecution;
			break;
		    case 10:
			intInterval = TaskMonthsBetweenExecution;
			break;
		    case 11:
			intInterval = TaskDaysBetweenExecution;
			break;
		    case 12:
			intInterval = TaskHoursBetweenExecution;
			break;
		    case 13:
			intInterval = TaskMinutesBetweenExecution;
			break;
		    case 14:
			intInterval = TaskSecondsBetweenExecution;
			break;
		}

		// Zero or negative counts skip that unit entirely.
		if (intInterval > 0) {
		    do {
			switch (intCount) {
			    case 9:
				// The calendar is lenient, so Feb 29 plus 1 year rolls over to Mar 1.
				gcalcNextExecTime.set(Calendar.YEAR, gcalcNextExecTime.get(Calendar.YEAR) + intInterval);
				break;
			    case 10:
				// Each step goes from the 1st of the month to the original day, so a step from a
				// shortened month end such as Feb 28 still reaches Mar 31. The calendar is lenient,
				// so a day past the end of the shorter month spills into the month after. For
				// example, Jan 31 plus 1 month gives Mar 3 in a non-leap year. The day 3 is less
				// than 31, so 3 days are subtracted, which gives Feb 28.
				gcalcNextExecTime.set(Calendar.DATE, 1);
				gcalcNextExecTime.set(Calendar.MONTH, gcalcNextExecTime.get(Calendar.MONTH) + intInterval);
				gcalcNextExecTime.set(Calendar.DATE, intOrigianlDate);
				intDays = gcalcNextExecTime.get(Calendar.DATE);
				if (intDays < intOrigianlDate) {//problem exists because of the variable days in a month
				    //start scheduling end of month, correct for the spill over days
				    dtNextExectionTime = gcalcNextExecTime.getTime();
				    dtNextExectionTime.setTime(dtNextExectionTime.getTime() - (intDays * (1000 * 60 * 60 * 24)));//1 day
				    gcalcNextExecTime.setTime(dtNextExectionTime);
				}
				break;
			    case 11:
				dtNextExectionTime = gcalcNextExecTime.getTime();
				// The long factor keeps large day counts from overflowing int.
				dtNextExectionTime.setTime(dtNextExectionTime.getTime() + (intInterval * (1000L * 60 * 60 * 24)));//1 day
				gcalcNextExecTime.setTime(dtNextExectionTime);
				break;
			    //through below are just converting time intervals to miliseconds
			    case 12:
				dtNextExectionTime = gcalcNextExecTime.getTime();
				dtNextExectionTime.setTime(dtNextExectionTime.getTime() + (intInterval * (1000L * 60 * 60 * 1)));//1 hour
				gcalcNextExecTime.setTime(dtNextExectionTime);
				break;
			    case 13:
				dtNextExectionTime = gcalcNextExecTime.getTime();
				dtNextExectionTime.setTime(dtNextExectionTime.getTime() + (intInterval * (1000L * 60 * 1)));//1 minute
				gcalcNextExecTime.setTime(dtNextExectionTime);
				break;
			    case 14:
				dtNextExectionTime = gcalcNextExecTime.getTime();
				dtNextExectionTime.setTime(dtNextExectionTime.getTime() + (intInterval * (1000 * 1)));//1 second
				gcalcNextExecTime.setTime(dtNextExectionTime);
				break;
			}
			dtNextExectionTime = gcalcNextExecTime.getTime();
			blnEnabledForwardFound = false;
			// Each step is retested against TaskLastExecuted in catch-up mode, or against now
			// otherwise, and stepping repeats until the result passes that threshold.
			if (blnCatchMissedExecution) {
			    if (dtNextExectionTime.getTime() > TaskLastExecuted.getTime()) {
				blnEnabledForwardFound = true;
			    }
			} else {
			    if (dtNextExectionTime.getTime() > dtNow.getTime()) {
				blnEnabledForwardFound = true;
			    }
			}
		    } while(!blnEnabledForwardFound);
		}
	    }
	    // Stored so that the next call starts from this result and moves one or more periods
	    // further on.
	    SeedForNextExecTime = gcalcNextExecTime.getTime();
	} else {
	    //invalid interval
	    Date dtZero = new Date();
	    dtZero.setTime(0);
	    gcalcNextExecTime.setTime(dtZero);
	}
	return gcalcNextExecTime.getTime();
    }
    
    public Date getNextExecTime() {
	// Returns the live Date field, not a copy.
	return TaskNextExecution;
    }

    public void setNextExecTime() {
	Date dt = calcNextExecTime();
	// Copies the time into the existing Date so that references held elsewhere stay current.
	TaskNextExecution.setTime(dt.getTime());
    }
    
    public boolean getIsEnabled() {
	return TaskEnabled;
    }

    public String getTaskName() {
	return TaskName;
    }

    public String getDriverID() {
	// Without a driver there is no ID, so "" is returned.
	if (driver==null) return "";
	return driver.getAppDriversObject().DriverID.toString();
    }

    public String getTaskDescription() {
	return TaskDescription;
    }
    
    public String getTaskCategory1() {
	return TaskCategory1;
    }
    
    public String getTaskCategory2() {
	return TaskCategory2;
    }
    
    public String getTaskConditionalExpression() {
	return TaskConditionalExpression;
    }

    public int getTaskEventType() {
	return TaskEventType;
    }
    
    public String getTaskTarget() {
	return TaskTarget;
    }
    
    public String getTaskParams() {
	return TaskParams;
    }

    //Expression executed as the task event
    public String getTaskExpression() {
	return TaskExpression;
    }
    
    //Message stored after executing the event
    public String getTaskLastResultMessage() {
	return TaskLastResultMessage;
    }

    public void setTaskLastResultMessage(String message) {
	// Skips the record write when the message is unchanged.
	if(TaskLastResultMessage.equals(message)) return;
	TaskLastResultMessage = message;
	driver.putField("TaskLastResultMessage",RecordNumber,message);
    }
    
    /**
     * Gives the type-0 period in seconds, a year counted as 365 days and a month as 30, for example
     * 1 day and 2 hours = 86400 + 7200 = 93600. Any other type returns -1, so the zero check in
     * shouldExecute only applies to type 0. Large counts overflow int.
     */
    public int getInterval() {
	int intInterval = 0;
	if (TaskIntervalType != 0) return -1;
	intInterval += TaskYearsBetweenExecution * 31536000;
	intInterval += TaskMonthsBetweenExecution * 2592000;
	intInterval += TaskDaysBetweenExecution * 86400;
	intInterval += TaskHoursBetweenExecution * 3600;
	intInterval += TaskMinutesBetweenExecution * 60;
	intInterval += TaskSecondsBetweenExecution * 1;
	return intInterval;
    }

    public void setTaskResult(int result) {
	TaskResult = result;
	// Always writes to the record, even when the value is unchanged.
	driver.putField("TaskResult",RecordNumber,new Integer(TaskResult));
    }
    
    public void setTaskMessage(String message) {
	// Same unchanged-value check as setTaskLastResultMessage, so repeated checks do not rewrite
	// the record.
	if(TaskMessage.equals(message)) {
	    return;
	}
	TaskMessage = message;
	driver.putField("TaskMessage",RecordNumber,TaskMessage);
    }

    public void setTaskFinish_Time(Date date) {
	TaskFinish_Time = date;
	driver.putField("TaskFinish_Time", RecordNumber, TaskFinish_Time);
    }
    
    public Date getTaskLastExecuted() {
	return TaskLastExecuted;
    }

    public void setTaskLastExecuted(Date date) {
	// Updates the existing Date in place and stores the argument. In catch-up mode this moves the
	// threshold calcNextExecTime compares against, and a null argument throws.
	TaskLastExecuted.setTime(date.getTime());
	driver.putField("TaskLastExecuted",RecordNumber,date);
    }
    public void setTaskLastStateCheck(Date date) {
	TaskLastStateCheck=date;
	// Writes through the struct record at index 49 instead of by name, and writes nothing to the
	// record when the driver lacks that field.
	if(arDSRec[49]!=null) driver.putField(arDSRec[49],RecordNumber,date);
    }

    public String getTaskState_Function() {
	return TaskState_Function;
    }

    /** Set the time the content was last updated and store it in the record
     */
    public void setTaskLast_Content_Update(Date date) {
	TaskLast_Content_Update=date;
	driver.putField("TaskLast_Content_Update", RecordNumber, TaskLast_Content_Update);
    }

    /** Get value of a field.
     */
    public Object getField(String strFieldName) {
	// Returns the driver's raw value with no type conversion.
	return(driver.getField(strFieldName,RecordNumber));
    }

    public String getTaskContent() {
	System.out.println("TScheduledTask getTaskContent TaskContent_Is_External="+TaskContent_Is_External+ " TaskContent="+TaskContent);
	// When the content is external, TaskContent holds a file path and the text is read from that
	// file.
	if(!TaskContent_Is_External) return TaskContent;
	return TAsciiInput.getContent(TaskContent);
    }

    public void setTaskContent(String content) {
	// Content under 256 characters is stored inline, and any existing external file is deleted
	// first. A second delete is tried after System.gc() if the file survives. Null content throws
	// here.
	if(content.length()<256) {
	    //check if file exists
	    if(TaskContent_Is_External) {
		File fn = new File(TaskContent);
		if(fn.exists()) {
		    fn.delete();
		    if(fn.exists()) {
			System.gc();
			fn.delete();
		    }
		}
	    }
	    TaskContent = content;
	    TaskContent_Is_External=false;
	    driver.putField("TaskContent",RecordNumber,TaskContent);
	    driver.putField("TaskContent_Is_External",RecordNumber,Boolean.valueOf(false));
	}else {
	    // A fresh temporary name with a random salt, replaced by the existing path when the
	    // content is already external so that file is overwritten.
	    String tmpFN = TMainWin.Application.getTemporaryFiles()+TPasswordService.generateSalt(6)+".$$$";
	    if(TaskContent_Is_External) tmpFN = TaskContent;
	    TAsciiOutput.writeContent(tmpFN, content);
	    TaskContent=tmpFN;
	    TaskContent_Is_External=true;
	    driver.putField("TaskContent",RecordNumber,TaskContent);
	    driver.putField("TaskContent_Is_External",RecordNumber,new Boolean(true));
	}
    }
    
    public boolean writeToFile(String fileName) {
	System.out.println("TScheduledTask writeToFile TaskContent_Is_External="+TaskContent_Is_External);
	// Returns false only when the external file is missing; every other case returns true.
	if(TaskContent_Is_External) {
	    File fn = new File(TaskContent);
	    if(!fn.exists()) return false;
	    dosutil.copyFile(TaskContent, fileName,false);
	} else {
	    System.out.println("TScheduledTask writeToFile TaskContent="+TaskContent.substring(0,Math.min(TaskContent.length(),128)));
	    if(TaskContent.trim().length()==0) {
		System.out.println("TScheduledTask content length is zero.  Getting content");
		// Blank inline content is re-read from the record into TaskContent before writing.
		TaskContent=getString(arDSRec[35]);
	    }
	    TAsciiOutput.writeContent(fileName,TaskContent);
	}
	return true;
    }

    public void setTaskLast_State(String str) {
	TaskLast_State = str;
	driver.putField("TaskLast_State", RecordNumber, str);
    }

    public String getCurrentState() {
	// Re-reads the state function from the record, so edits take effect without rebuilding the
	// task.
	TaskState_Function=getString(arDSRec[32]);
	String strState = TMainWin.Application.parse_tokens(TaskState_Function);
	if(strState.trim().length()==0) return "";
	// A missing leading "=" is added so the text is evaluated as a formula against this record.
	if(!strState.startsWith("=")) strState = "="+strState;
	String state = TPasswordService.encrypt(TFormulaEvaluator.convertToString(driver.getFormulaEvaluator().getFormulaValue(strState,RecordNumber,-1)),"aaa",1);
	// The value is passed through TPasswordService.encrypt and cut to 32 characters, and
	// TaskLast_State holds values in this same reduced form for comparison.
	return state.substring(0,Math.min(32,state.length()));
    }

    public boolean hasState() {
	// Uses the cached TaskState_Function, which is set by the constructor or the last
	// getCurrentState call.
	if (TaskState_Function.trim().length() == 0) return false;
	return true;
    }

    public String stateChanged() {
	// Returns null for no function or an unchanged state. It never stores the new state;
	// shouldExecute does that through setTaskLast_State.
	if (TaskState_Function.trim().length() == 0) return null;
	String strState = getCurrentState();
	if(strState.equals(TaskLast_State)) return null;
	return strState;
    }
    
    public boolean executeTransport() {
	//FTP
	if(getBoolean(arDSRec[37])) {
	    String strTmpFile = TMainWin.Application.getTemporaryFiles()+this.TaskName+TPasswordService.generateSalt(4)+".ftp";
	    if(writeToFile(strTmpFile)) {
		TTransportRecord ttr = new TTransportRecord(null,"");
		// The transport ID joins the driver ID and the task name, e.g. "D1_Backup".
		ttr.ID=driver.getAppDriversObject().DriverID.toString()+"_"+this.TaskName;
		ttr.Description=this.TaskName;
		ttr.TransportMethod=5;//FTP
		ttr.FTPAccount=getString(arDSRec[38]);
		ttr.Destination=getString(arDSRec[39]);
		ttr.Source=strTmpFile;
		ttr.Delete_Source_After_Execute=true;
		ttr.Maximum_Attempts=24;
		ttr.Minutes_Between_Attempts=60;
		TTransport.addTransport(ttr);
	    }
	}
	
	//Email
	if(getBoolean(arDSRec[40])) {
	    MainWin.appendToLog("TScheduledTask","executeTransport",Thread.currentThread(),null,3,"TScheduledTask executeTransport email task driver is "+driver.getAppDriversObject().DriverID.toString());
	    // For this one driver ID the email is created through an agent action given the record's
	    // ID, with no temporary file written here.
	    if(driver.getAppDriversObject().DriverID.toString().equalsIgnoreCase("GreenLight_Email_Task")) {
		MainWin.appendToLog("TScheduledTask","executeTransport",Thread.currentThread(),null,3,"TScheduledTask executeTransport adding email transport using agent");
		String ID = (String)driver.getField("ID",RecordNumber);
		TFormulaEvaluator.eval("execAgentAction(\"createEmailTaskTransport\",\"EmailTaskID="+ID+"\")");
	    } else {
		MainWin.appendToLog("TScheduledTask","executeTransport",Thread.currentThread(),null,3,"TScheduledTask executeTransport adding email transport directly");
		String strFileExt = getString(arDSRec[48]);
		// The extension is normalised, so "csv" becomes ".csv".
		if(!strFileExt.startsWith(".")) strFileExt="."+strFileExt;
		String strTmpFile = TMainWin.Application.getTemporaryFiles()+this.TaskName+TPasswordService.generateSalt(4)+strFileExt;
		if(writeToFile(strTmpFile)) {
		    TTransportRecord ttr = new TTransportRecord(null,"");
		    ttr.ID=driver.getAppDriversObject().DriverID.toString()+"_"+this.TaskName;
		    ttr.Description=this.TaskName;
		    ttr.TransportMethod=10;//email
		    ttr.EmailAccount="";
		    ttr.Destination=getString(arDSRec[41]);
		    ttr.EmailSubject=getString(arDSRec[44]);
		    ttr.EmailBody=getString(arDSRec[43]);
		    //Include file in body
		    if(getBoolean(arDSRec[42])) ttr.EmailBodyFileName=strTmpFile;
		    else ttr.EmailBodyFileName="";
		    ttr.Source=strTmpFile;
		    ttr.Delete_Source_After_Execute=true;
		    ttr.Maximum_Attempts=24;
		    ttr.Minutes_Between_Attempts=60;
		    TTransport.addTransport(ttr);
		}
	    }
	}

	//Copy
	if(getBoolean(arDSRec[45])) {
	    String strTmpFile = TMainWin.Application.getTemporaryFiles()+this.TaskName+TPasswordService.generateSalt(4)+".copy";
	    if(writeToFile(strTmpFile)) {
		TTransportRecord ttr = new TTransportRecord(null,"");
		ttr.ID=driver.getAppDriversObject().DriverID.toString()+"_"+this.TaskName;
		ttr.Description=this.TaskName;
		ttr.TransportMethod=1;//copy
		ttr.Source=strTmpFile;
		ttr.Destination=getString(arDSRec[46]);
		ttr.OverwriteOption=getInt(arDSRec[47]);
		ttr.Delete_Source_After_Execute=true;
		ttr.Maximum_Attempts=24;
		ttr.Minutes_Between_Attempts=60;
		TTransport.addTransport(ttr);
	    }
	}
	return true;
    }

    /** Determine whether or not the task should be executed based on the current time and state as well
     * as intervals, enabled days, etc.  Set the task message if the task should not be executed.
     */
    public boolean shouldExecute() {
	// The first four refusals below do not reschedule. Each refusal after the due time has passed
	// calls setNextExecTime, so the task moves on to its next slot.
	if(TMainWin.Application.getTokenValue("DisableTaskScheduler").equalsIgnoreCase("true")) return false;
	if(!TaskEnabled) {
	    setTaskMessage("Not enabled");
	    return false;
	}
	if(TaskIntervalType==8) {
	    setTaskMessage("Manual execution only");
	    return false;
	}
	// The epoch is how calcNextExecTime reports that no valid time exists.
	if(TaskNextExecution.getTime()==0) {
	    setTaskMessage("Next execution time is invalid");
	    return false;
	}
	// getInterval gives -1 for non-zero types, so this check only refuses type 0 with all counts
	// zero.
	if(getInterval()==0) {
	    setTaskMessage("No interval specified");
	    return false;
	}
	Date dtNow = new Date();
	// Before the due time the method returns false without setting any message.
	if(dtNow.getTime()>=TaskNextExecution.getTime()) {
	    // Event type 2 needs no target, type 3 needs TaskExpression, and every other type needs
	    // TaskTarget.
	    if(TaskEventType!=2) {
		if(TaskEventType==3)  {
		    if(TaskExpression.trim().length()==0) {
			setTaskMessage("No target defined");
			setNextExecTime();
			return false;
		    }
		} else {
		    if(TaskTarget.trim().length()==0) {
			setTaskMessage("No target defined");
			setNextExecTime();
			return false;
		    }
		}
	    }

	    if(TaskConditionalExpression.trim().length()>0) {
		//Elapse_Time_Eval_Condition
		Date dtElapse = new Date();
		// The driver buffer is cleared before the condition is evaluated against this record.
		driver.clearBuffer();
		Object obCondition = driver.getFormulaEvaluator().getFormulaValue(TaskConditionalExpression,RecordNumber,-1);
		// A null result counts as an invalid expression; any other value is converted to a
		// boolean.
		if(obCondition==null) {
		    String strMsg = "Invalid conditional expression";
		    System.out.println("Task Scheduler: "+strMsg+" in driver "+driver.getAppDriversObject().DriverID.toString()+" RecordNumber="+RecordNumber);
		    System.out.println("Condition="+TaskConditionalExpression);
		    if(TaskConditional_Expression_Description.length()>0) strMsg+=": "+TaskConditional_Expression_Description;
		    setTaskMessage(strMsg);
		    setNextExecTime();
		    return false;
		} else {
		    if(!TFormulaEvaluator.convertToBoolean(obCondition)) {
			String strMsg = "Suspended";
			if(TaskConditional_Expression_Description.length()>0) strMsg+=": "+TaskConditional_Expression_Description;
			setTaskMessage(strMsg);
			setNextExecTime();
			return false;
		    }
		}
		
		// The elapsed milliseconds are stored only when the condition passes, because every
		// refusal above returns first.
		driver.putField("Elapse_Time_Eval_Condition",RecordNumber,Integer.valueOf((int)(new Date().getTime()-dtElapse.getTime())));
		driver.clearWriteBuffer();
	    }
	
	
	    //check if this task is already running
	    if(getRunningTaskCount(driver.getAppDriversObject().DriverID.toString(),TaskName)>0) {
		setTaskMessage("Running");
		setNextExecTime();
		return false;
	    }
	    
	    //check if task should be run on this day of the week
	    GregorianCalendar gcalcExecTime = new GregorianCalendar();
	    gcalcExecTime.setTime(dtNow);
	    int intDayOfWeek = gcalcExecTime.get(Calendar.DAY_OF_WEEK);
	    boolean dayDisabled = false;
	    
	    if (intDayOfWeek == Calendar.SUNDAY && !TaskExecuteSun) dayDisabled = true;
	    if (intDayOfWeek == Calendar.MONDAY && !TaskExecuteMon) dayDisabled = true;
	    if (intDayOfWeek == Calendar.TUESDAY && !TaskExecuteTue) dayDisabled = true;
	    if (intDayOfWeek == Calendar.WEDNESDAY && !TaskExecuteWed) dayDisabled = true;
	    if (intDayOfWeek == Calendar.THURSDAY && !TaskExecuteThu) dayDisabled = true;
	    if (intDayOfWeek == Calendar.FRIDAY && !TaskExecuteFri) dayDisabled = true;
	    if (intDayOfWeek == Calendar.SATURDAY && !TaskExecuteSat) dayDisabled = true;
	    
	    if(dayDisabled) {
		setTaskMessage("Not enabled on this day");
		setNextExecTime();
		return false;
	    }

	    // The check time is stored before any state evaluation, even for tasks without a state
	    // function.
	    setTaskLastStateCheck(new Date());
	    if(hasState()) {
		//Elapse_Time_Eval_State
		Date dtElapse = new Date();
		//Make sure the function is not still calculating
		String strTaskNameForThread = getNameForThread().toUpperCase();
		// The key is added before stateChanged and removed after it, so a second check of the same
		// task during a long evaluation refuses instead of evaluating again.
		if(hashCalculatingState.containsKey(strTaskNameForThread)) {
		    MainWin.appendToLog("TScheduledTask","shouldExecute",Thread.currentThread(),null,4,"Aborting task because state function is still executing: "+TaskName);
		    setTaskMessage("Already calculating state");
		    setNextExecTime();
		    return false;
		}
		hashCalculatingState.put(strTaskNameForThread, "");
		String state = stateChanged();
		hashCalculatingState.remove(strTaskNameForThread);
		driver.putField("Elapse_Time_Eval_State",RecordNumber,Integer.valueOf((int)(new Date().getTime()-dtElapse.getTime())));
		driver.clearWriteBuffer();
		// No change sets result 2 and skips execution until the next slot.
		if(state==null) {
		    setTaskResult(2);
		    setTaskMessage("No change in state");
		    setNextExecTime();
		    return false;
		}
		// The new state is stored before returning true, so the next comparison uses it.
		setTaskLast_State(state);
	    }
	    setTaskMessage("Executing");
	    return true;
	}
	return false;
    }
    
    /** Build the thread name used for a task of a driver.
     */
    public static String getNameForThread(String strDriverID,String strTaskName) {
	 // For driver "D1" and task "Backup" this gives "Task_D1-Backup".
	 return "Task_"+strDriverID+"-"+strTaskName;
    }

    /** Count the active threads carrying the thread name of this task, so that
     * only one instance of the task executes at any one time.
     */
    public static int getRunningTaskCount(String strDriverID, String strTaskName) {
	String strThreadNameLookup = getNameForThread(strDriverID,strTaskName);
	
	// Ten extra slots leave room for threads started between the two calls. Thread.enumerate
	// covers the current thread group and its subgroups and leaves unused slots null. Names are
	// compared ignoring case.
	Thread[] arThreads = new Thread[Thread.activeCount()+10];
	//Get Active Threads
	Thread.enumerate(arThreads);
	int RunningCount = 0;
	for (int ii = 0; ii < arThreads.length; ii++) {
	    if(arThreads[ii]!=null) {
		if (arThreads[ii].getName().equalsIgnoreCase(strThreadNameLookup)) RunningCount++;
	    }
	}
	
	return RunningCount;
    }

}
