/*
 * Tests RegistrationActivity against a service stub started before each test. One test runs a full
 * registration that rewrites the entered date and telephone, stores the client as Registered and
 * moves on to the pass screen. Another checks the refusals: a missing policy acknowledgement,
 * malformed fields, and a telephone number another visitor already holds. fill sets all ten text
 * fields but varies only last name, birth date and telephone; the last test covers both
 * RegistrationDialog buttons.
 */
package media.mti.com.connexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.Switch;
import connexus.stubs.ServiceStub;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    ServiceStub stub;
    Application app;

    @Before
    public void setUp() throws Exception {
        stub = Stand.start();
        app = RuntimeEnvironment.getApplication();
    }

    static void fill(RegistrationActivity a, String last, String dob, String phone) {
        ((EditText) a.findViewById(R.id.txtLastName)).setText(last);
        ((EditText) a.findViewById(R.id.txtFirstName)).setText("Jane");
        ((EditText) a.findViewById(R.id.txtDOB)).setText(dob);
        ((EditText) a.findViewById(R.id.txtTelephone)).setText(phone);
        ((EditText) a.findViewById(R.id.txtEmail)).setText("jane@example.org");
        ((EditText) a.findViewById(R.id.txtAddress)).setText("2 Oak St");
        ((EditText) a.findViewById(R.id.txtCity)).setText("Austin");
        ((EditText) a.findViewById(R.id.txtState)).setText("TX");
        ((EditText) a.findViewById(R.id.txtZip)).setText("78703");
        ((EditText) a.findViewById(R.id.txtCountry)).setText("US");
    }

    @Test
    public void registersThroughTheServiceAndGoesOnToThePass() throws Exception {
        // The phone-state permission, a line number and a device account let the activity prefill
        // telephone and email when it opens, as the next two checks confirm.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("512-555-0042");
        shadowOf(AccountManager.get(app)).addAccount(new Account("jane@example.org", "com.example"));

        RegistrationActivity a = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        assertEquals("512-555-0042", ((EditText) a.findViewById(R.id.txtTelephone)).getText().toString());
        assertEquals("jane@example.org", ((EditText) a.findViewById(R.id.txtEmail)).getText().toString());

        fill(a, "Doe", "6/15/1988", "(512) 555-0042");
        ((Switch) a.findViewById(R.id.PolicyAcknowledge)).setChecked(true);
        a.btnSaveOnClick(null);
        // Saving rewrites fields in place: slashes in the date become dots, so 6/15/1988 becomes
        // 6.15.1988, and the telephone keeps digits only, so (512) 555-0042 becomes 5125550042.
        assertEquals("6.15.1988", ((EditText) a.findViewById(R.id.txtDOB)).getText().toString());
        assertEquals("5125550042", ((EditText) a.findViewById(R.id.txtTelephone)).getText().toString());

        // The service call completes asynchronously; the success toast marks the point where the
        // client has been stored.
        Stand.waitForToast("You have successfully registered.");
        CXClient client = Stand.client();
        assertEquals(CXAppStage.Registered, client.CurrentStage);
        assertEquals("5125550042", client.ClientTelephone);
        assertEquals(ConnexPassActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // A lookup by telephone through the service returns exactly one row, so the registration
        // reached the service.
        assertEquals(1, new com.velmetia.connexus.services.CXService(stub.Address() + "/service/cxservice.php").GetVisitorByPhone("5125550042").GetRows(null).length);

        // A second registration of the same person only closes the screen.
        RegistrationActivity again = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // The new screen is prefilled from the saved client.
        assertEquals("Doe", ((EditText) again.findViewById(R.id.txtLastName)).getText().toString());
        ((Switch) again.findViewById(R.id.PolicyAcknowledge)).setChecked(true);
        again.btnSaveOnClick(null);
        Stand.waitFor("the screen to close", again::isFinishing);
    }

    @Test
    public void registrationErrors() throws Exception {
        RegistrationActivity a = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        fill(a, "Doe", "6/15/1988", "5125550042");
        // Even with every field valid, an unchecked switch makes the save refuse with the policy
        // toast.
        a.btnSaveOnClick(null);
        assertEquals("You must acknowledge the data collection policy by checking the switch.", ShadowToast.getTextOfLatestToast());

        ((Switch) a.findViewById(R.id.PolicyAcknowledge)).setChecked(true);
        // An empty last name, the impossible date 13/45 and a 7-digit telephone all turn red,
        // while fields with valid values stay white.
        fill(a, "", "13/45", "555-0042");
        a.btnSaveOnClick(null);
        assertEquals("Some of the values you provided are incorrect. Please try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(Color.RED, Stand.background(a.findViewById(R.id.txtLastName)));
        assertEquals(Color.RED, Stand.background(a.findViewById(R.id.txtDOB)));
        assertEquals(Color.RED, Stand.background(a.findViewById(R.id.txtTelephone)));
        assertEquals(Color.WHITE, Stand.background(a.findViewById(R.id.txtFirstName)));
        assertEquals(Color.WHITE, Stand.background(a.findViewById(R.id.txtZip)));

        // The stand-in holds 512-555-9999 for Olivia Owner.
        fill(a, "Doe", "6/15/1988", "5125559999");
        a.btnSaveOnClick(null);
        // This refusal comes back from the service, so its toast is awaited; the client keeps an
        // empty telephone and stays Unregistered.
        Stand.waitForToast("The telephone number you provided is already in use by another visitor account.");
        assertEquals("", Stand.client().ClientTelephone);
        assertEquals(CXAppStage.Unregistered, Stand.client().CurrentStage);
    }

    @Test
    public void registrationDialogButtons() {
        RegistrationDialog d = Robolectric.buildActivity(RegistrationDialog.class).setup().get();
        d.OnRegisterClick(null);
        Intent next = shadowOf(d).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
        d.OnNotNowClick(null);
        assertTrue(d.isFinishing());
    }
}
