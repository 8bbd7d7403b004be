package media.mti.com.connexus;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import connexus.stubs.ServiceStub;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Test support: the service stand-in (one per JVM, reset for each test), stored clients, waiting. */
final class Stand {

    private static ServiceStub stub;

    private Stand() {}

    /** Starts (once) and resets the stand-in, points connexus.server at it, clears the app's static state. */
    static synchronized ServiceStub start() throws Exception {
        if (stub == null) {
            stub = new ServiceStub(0, Paths.get("stubs/stub-data.txt"));
            stub.Start();
        }
        System.setProperty("connexus.server", stub.Address());
        stub.Reset();
        ServiceStub.Paid = false;
        CXClient.CurrentClient = null;
        Supervisor.CurrentCall = null;
        Supervisor.CurrentContext = RuntimeEnvironment.getApplication();
        Supervisor.LastSupervise = 0;
        Supervisor.InSupervise = false;
        MainActivity.Showing = false;
        RegistrationActivity.Showing = false;
        RegistrationDialog.Showing = false;
        RingerDialog.CurrentRinger = null;
        StreamerActivity.ActiveStreamer = null;
        return stub;
    }

    /** Stores a registered client (stage Registered) with the given phone and pass in the "cxstate" preferences. */
    static void register(String phone, String pass) {
        SharedPreferences.Editor e = RuntimeEnvironment.getApplication().getSharedPreferences("cxstate", Context.MODE_PRIVATE).edit();
        e.putString("ClientLastName", "Doe").putString("ClientFirstName", "Jane").putString("ClientDOB", "6.15.1988")
                .putString("ClientTelephone", phone).putString("ClientEmail", "jane@example.org").putString("ClientAddress", "2 Oak St")
                .putString("ClientCity", "Austin").putString("ClientState", "TX").putString("ClientZip", "78703").putString("ClientCountry", "US")
                .putString("ClientPass", pass).putString("PassFirstName", "Jane").putString("PassLastName", "Doe")
                .putInt("CurrentStage", CXAppStage.Registered.ordinal()).commit();
    }

    static CXClient client() throws Exception {
        return CXClient.LoadClientFromContext(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until the condition holds; fails after about 20 s (the sandbox's clock stands still). */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("Timed out waiting for " + what);
    }

    /** Waits for a toast with this text. */
    static void waitForToast(String text) throws InterruptedException {
        waitFor("toast " + text, () -> ShadowToast.showedToast(text));
    }

    static int background(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }
}
