/*
 * Checks that client data moves from a PersistentState file into SharedPreferences. The test
 * writes a cxstate file in the older format, loads the client from it, and expects the values
 * back, the file removed and the preferences filled. A second load, with the cached client
 * cleared, must then rebuild the same client from the preferences alone.
 */
package media.mti.com.connexus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SavedStateTest {

    @Test
    public void encryptedStateOfEarlierVersionsMovesToThePreferences() throws Exception {
        Stand.start();
        Application app = RuntimeEnvironment.getApplication();
        PersistentState state = PersistentState.CreateState("cxstate");
        String[] strings = {"ClientLastName", "Doe", "ClientFirstName", "Jane", "ClientDOB", "6.15.1988", "ClientTelephone", "5125550042",
                "ClientEmail", "jane@example.org", "ClientAddress", "2 Oak St", "ClientCity", "Austin", "ClientState", "TX", "ClientZip", "78703",
                "ClientCountry", "US", "ClientPass", "1000200030004000", "PassLastName", "Doe", "PassFirstName", "Jane", "CurrentHost", "",
                "PreferredFacility", "CCJ", "PreferredInmate", "A1001"};
        // strings holds key and value pairs one after another, so the loop steps by two.
        for (int i = 0; i < strings.length; i += 2) state.SaveGlobalValue(strings[i], strings[i + 1]);
        state.SaveGlobalValue("RegistrationWarningShown", 0L);
        state.SaveGlobalValue("CurrentStage", CXAppStage.Registered.ordinal());
        state.SaveGlobalValue("CurrentCallID", 0L);
        state.SaveGlobalValue("CurrentVideoPort", 0);
        state.SaveGlobalValue("CurrentAudioPort", 0);
        state.SaveGlobalValue("CurrentSessionStart", 0L);
        state.SaveGlobalValue("CurrentSessionLength", 0L);
        assertEquals(true, PersistentState.SaveState(state, app.openFileOutput("cxstate", Context.MODE_PRIVATE)));

        CXClient client = CXClient.LoadClientFromContext(app);
        assertEquals("5125550042", client.ClientTelephone);
        assertEquals(CXAppStage.Registered, client.CurrentStage);
        assertEquals("A1001", client.PreferredInmate);
        // The app's file list is empty after loading, so the file was deleted once its values were
        // copied.
        assertArrayEquals(new String[0], app.fileList());
        assertEquals("1000200030004000", app.getSharedPreferences("cxstate", 0).getString("ClientPass", null));

        // Clearing the static client forces the next load to read again, this time with no file
        // left to read.
        CXClient.CurrentClient = null;
        CXClient again = CXClient.LoadClientFromContext(app);
        assertEquals("Jane", again.ClientFirstName);
        assertEquals(CXAppStage.Registered, again.CurrentStage);
    }
}
