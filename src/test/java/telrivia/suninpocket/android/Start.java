package telrivia.suninpocket.android;

import android.os.Environment;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import standin.Inverter;
import standin.WebServer;

/**
 * Starts the app under Robolectric, its host here, with the inverter stand-in paired as "Telrivia"
 * and the web server stand-in serving on this machine (its data in target/server):
 * mvn -q test-compile exec:java -Dexec.args="SECONDS [TAB [PNG]]" [-Dwarnings=BITS] [-DcsvSaveInterval=S].
 * It runs the app for SECONDS; halfway it switches to tab TAB (0 Status .. 4 Info) and sets the
 * inverter's 32 warning bits to BITS, if given. Then it prints the status line and the current
 * tab's text, saves the screen to PNG if given, and copies the app's Documents/PocketSun files (CSV
 * files, cached descriptions) to target/documents. csvSaveInterval is the preference of that name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Start {

    public static void main(String[] args) {
        System.setProperty("start.args", String.join(" ", args));
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        // The app's own threads never end, so the process is ended here.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String[] args = System.getProperty("start.args", "").trim().split("\\s+");
        long millis = (args[0].isEmpty() ? 10 : Long.parseLong(args[0])) * 1000;
        File server = new File("target/server");
        new WebServer(server);
        Inverter inverter = new Inverter();
        if (System.getProperty("csvSaveInterval") != null)
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("csvSaveInterval", System.getProperty("csvSaveInterval")).commit();
        MainActivity activity = Screen.launch(inverter);
        Screen.idle(millis / 2);
        if (args.length > 1) activity.pager.setCurrentItem(Integer.parseInt(args[1]));
        if (System.getProperty("warnings") != null) inverter.warnings = System.getProperty("warnings");
        Screen.idle(millis - millis / 2);
        System.out.println("Status: " + activity.getConnectionStatus());
        System.out.println("Tab " + activity.adapter.getPageTitle(activity.pager.getCurrentItem()) + ":");
        System.out.print(Screen.text(Screen.currentTab(activity).getView()));
        System.out.println("Server data: " + server.getAbsolutePath());
        File documents = new File("target/documents");
        documents.mkdirs();
        File[] files = new File(Environment.getExternalStorageDirectory(), "Documents/PocketSun").listFiles();
        for (File file : files != null ? files : new File[0]) {
            Files.copy(file.toPath(), new File(documents, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("Documents/PocketSun/" + file.getName() + " copied to target/documents");
        }
        if (args.length > 2) {
            Screen.png(activity, new File(args[2]));
            System.out.println("Screen saved to " + args[2]);
        }
    }
}
