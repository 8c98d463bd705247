import aspect.TMainWin;

import controls.htmlviewer.THtmlContent;

import drivers.aspect.TAspectDriver;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.stream.Stream;

import utility.backoffice.invutil;
import utility.taskscheduler.TScheduledTask;

/**
 * Runs the three library classes on a copy of example/data, so the tracked files stay unchanged:
 * mvn -B -q compile exec:java -Dtokens=example/tokens.properties
 */
public class Example {
    public static void main(String[] args) throws Exception {
        Path pathData=Paths.get(TMainWin.Application.getTokenValue("datadir"));
        if (Files.exists(pathData)) {
            try (Stream<Path> stream=Files.walk(pathData)) {
                stream.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        Path pathSource=Paths.get("example/data");
        try (Stream<Path> stream=Files.walk(pathSource)) {
            for (Path p : (Iterable<Path>) stream::iterator) {
                Path pathTarget=pathData.resolve(pathSource.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(pathTarget);
                else Files.copy(p, pathTarget, StandardCopyOption.REPLACE_EXISTING);
            }
        }

        System.out.println("== Page example/pages/store.htm");
        System.out.println(new THtmlContent(new File("example/pages/store.htm").toURI().toString()).getProcessedContent("", true));

        System.out.println("== Inventory of store STORE1");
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
        aTasks.dispose();
    }
}
