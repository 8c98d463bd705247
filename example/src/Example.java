import aspect.TMainWin;

import controls.htmlviewer.THtmlContent;

import drivers.aspect.TAspectDriver;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import utility.backoffice.invutil;
import utility.dosutil;
import utility.taskscheduler.TScheduledTask;

/**
 * Runs the three library classes on a copy of example/data, so the tracked files stay unchanged:
 * mvn -B -q compile exec:java -Dtokens=example/tokens.properties
 */
public class Example {
    public static void main(String[] args) throws Exception {
        // The example works on a copy in the datadir token folder; deleting it first leaves no
        // files from an earlier run beside the fresh copy.
        File fData=new File(TMainWin.Application.getTokenValue("datadir"));
        delete(fData);
        copy(new File("example/data"), fData);

        System.out.println("== Page example/pages/store.htm");
        System.out.println(new THtmlContent(new File("example/pages/store.htm").toURI().toString()).getProcessedContent("", true));

        System.out.println("== Inventory of store STORE1");
        // The pattern reads the month first, then the day.
        Date dDate=new SimpleDateFormat("MM-dd-yyyy").parse("01-11-2024");
        System.out.println("2 l of Milk in ml: " + invutil.convertSize("100", "STORE1", 2, 1, "2", 1, "1"));
        System.out.println("Prep cost of 1 batch of Dough on 01-11-2024: " + invutil.calcPrepCost("STORE1", "200", dDate, 1, 1, "19", null));
        System.out.println("Invoice price of 1 kg of Flour on 01-11-2024: " + invutil.calcPrice("STORE1", "101", dDate, 1, 1, "11", null));

        System.out.println("== Tasks of " + TMainWin.Application.getTokenValue("datadir") + "tasks.bin");
        TAspectDriver aTasks=new TAspectDriver("Aspect_Task_Scheduler", 1, true, false, "");
        for (int i=0; i<aTasks.getRecordCount(); i++) {
            TScheduledTask aTask=new TScheduledTask(aTasks, i);
            boolean boolExecute=aTask.shouldExecute();
            System.out.println(aTask.getTaskName() + ": next " + aTask.getNextExecTime() + ", shouldExecute=" + boolExecute + " (" + aTask.TaskMessage + ")");
        }
        // The driver is opened in mode 1, so dispose writes back any field change made through it.
        aTasks.dispose();
    }

    //deletes the file, or the folder and all it holds
    private static void delete(File f) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        File[] arFiles=f.listFiles();
        if (arFiles!=null) for (int i=0; i<arFiles.length; i++) delete(arFiles[i]);
        f.delete();
    }

    //copies the file, or the files of the folder and its subfolders (copyFile makes the folders)
    private static void copy(File fSource, File fDest) {
        File[] arFiles=fSource.listFiles();
        // A null listing means fSource is a plain file or missing; only files are copied, so empty
        // folders are not recreated.
        if (arFiles==null) dosutil.copyFile(fSource.getPath(), fDest.getPath(), false);
        else for (int i=0; i<arFiles.length; i++) copy(arFiles[i], new File(fDest, arFiles[i].getName()));
    }
}
