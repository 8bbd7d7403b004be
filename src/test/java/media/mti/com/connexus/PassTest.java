/*
 * Exercises the pass screens against a service stub started fresh before each test: showing the
 * current pass, entering one by hand, choosing a facility and plan, and buying that plan by card.
 * choosePlan walks PassSelectActivity through to a set-up PurchaseActivity, and card fills its
 * payment fields; both purchase tests build on these two helpers. Balances, facilities and plans
 * arrive asynchronously, so checks on them go through Stand.waitFor instead of reading straight
 * after setup.
 */
package media.mti.com.connexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import connexus.stubs.ServiceStub;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PassTest {

    ServiceStub stub;

    @Before
    public void setUp() throws Exception {
        stub = Stand.start();
    }

    /**
     * Reads a TextView's text by id; throws if the view with that id is missing or not a TextView.
     */
    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void passScreenAndManualEntry() throws Exception {
        ConnexPassActivity none = Robolectric.buildActivity(ConnexPassActivity.class).setup().get();
        // With no saved pass, the number, holder and balance all show None.
        assertEquals("None", text(none, R.id.txtCurrentConnexPass));
        assertEquals("None", text(none, R.id.txtHolderName));
        assertEquals("None", text(none, R.id.txtCurrentConnexPassBalance));
        none.OnEnterManuallyClick(null);
        assertEquals(PassManualEntryActivity.class.getName(), shadowOf(none).getNextStartedActivity().getComponent().getClassName());

        PassManualEntryActivity entry = Robolectric.buildActivity(PassManualEntryActivity.class).setup().get();
        ((EditText) entry.findViewById(R.id.txtManualConnexPass)).setText("12345678901234567");
        ((EditText) entry.findViewById(R.id.txtManualHolderFirstName)).setText("Jane");
        // The pass number has 17 digits and the last name is empty, so both fields turn red and
        // the screen stays open, while the filled first name stays white.
        entry.OnUseClick(null);
        assertEquals("You have not provide a valid value for one or more of the fields.", ShadowToast.getTextOfLatestToast());
        assertEquals(Color.RED, Stand.background(entry.findViewById(R.id.txtManualConnexPass)));
        assertEquals(Color.WHITE, Stand.background(entry.findViewById(R.id.txtManualHolderFirstName)));
        assertEquals(Color.RED, Stand.background(entry.findViewById(R.id.txtManualHolderLastName)));
        assertFalse(entry.isFinishing());

        ((EditText) entry.findViewById(R.id.txtManualConnexPass)).setText("1000200030004000");
        ((EditText) entry.findViewById(R.id.txtManualHolderLastName)).setText("Doe");
        // A 16-digit number with both names is accepted: the screen closes and the client keeps
        // the number.
        entry.OnUseClick(null);
        assertTrue(entry.isFinishing());
        assertEquals("1000200030004000", Stand.client().ClientPass);

        ConnexPassActivity pass = Robolectric.buildActivity(ConnexPassActivity.class).setup().get();
        assertEquals("1000200030004000", text(pass, R.id.txtCurrentConnexPass));
        assertEquals("Jane Doe", text(pass, R.id.txtHolderName));
        // The balance is fetched from the service after the screen opens, so it is polled until it
        // reads 100.0 minutes.
        Stand.waitFor("the balance", () -> text(pass, R.id.txtCurrentConnexPassBalance).equals("100.0 minutes"));
        pass.OnPurchaseClick(null);
        assertEquals(PassSelectActivity.class.getName(), shadowOf(pass).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens PassSelectActivity, picks the facility and plan, and opens PurchaseActivity as Purchase does. */
    static PurchaseActivity choosePlan(int facility, int plan, String[] plans) throws Exception {
        // Only created and started, this instance has no facility or plan selected, so purchase
        // must be refused with a toast.
        PassSelectActivity unloaded = Robolectric.buildActivity(PassSelectActivity.class).create().start().get();
        unloaded.OnPurchaseClick(null);
        assertEquals("You must first select a facility and a plan.", ShadowToast.getTextOfLatestToast());
        PassSelectActivity select = Robolectric.buildActivity(PassSelectActivity.class).setup().get();
        Spinner facilities = select.findViewById(R.id.spnPassFacility);
        Stand.waitFor("the facilities", () -> facilities.getCount() == 2);
        assertEquals("Cedar County Jail TX", facilities.getItemAtPosition(0).toString());
        assertEquals("West Detention Center CA", facilities.getItemAtPosition(1).toString());
        facilities.setSelection(facility);
        Spinner plansSpinner = select.findViewById(R.id.spnPassOption);
        // Plans reload after a facility change; matching the first entry against the expected list
        // keeps the wait from passing on a list left from the previous facility.
        Stand.waitFor("the plans", () -> plansSpinner.getCount() == 3 && plansSpinner.getItemAtPosition(0).toString().equals(plans[0]));
        for (int i = 0; i < 3; i++) assertEquals(plans[i], plansSpinner.getItemAtPosition(i).toString());
        plansSpinner.setSelection(plan);
        // PlanNumber is one-based, so spinner position plan must give PlanNumber plan + 1;
        // position 2, for example, is plan 3.
        Stand.waitFor("the plan", () -> select.currentPlan != null && select.currentPlan.PlanNumber == plan + 1);
        select.OnPurchaseClick(null);
        // The intent PassSelectActivity started, extras included, builds the PurchaseActivity.
        Intent purchase = shadowOf(select).getNextStartedActivity();
        return Robolectric.buildActivity(PurchaseActivity.class, purchase).setup().get();
    }

    /**
     * Fills the five payment fields in one call; empty strings leave a field blank for the
     * validation checks.
     */
    static void card(PurchaseActivity p, String number, String cvv, String zip, String first, String last) {
        ((EditText) p.findViewById(R.id.txtPurchaseCreditCard)).setText(number);
        ((EditText) p.findViewById(R.id.txtPurchaseCVV)).setText(cvv);
        ((EditText) p.findViewById(R.id.txtBillingZipCode)).setText(zip);
        ((EditText) p.findViewById(R.id.txtPurchaseFirstName)).setText(first);
        ((EditText) p.findViewById(R.id.txtPurchaseLastName)).setText(last);
    }

    @Test
    public void purchaseIsDeclinedUnpaidAndSavesTheNewPassWhenPaid() throws Exception {
        PurchaseActivity p = choosePlan(1, 2, new String[] {"45 minutes for $8.73", "75 minutes for $14.25", "150 minutes for $27.00"});
        assertEquals("150 minutes for $27.00", text(p, R.id.lblPlanPrice));
        Button buy = p.findViewById(R.id.btnPurchaseNow);

        card(p, "4111111111111111", "123", "78703", "Jane", "Doe");
        p.OnPurchaseClick(buy);
        // The button is disabled while the request runs and comes back enabled with its Purchase
        // caption after the decline, so the user can try again.
        assertFalse(buy.isEnabled());
        Stand.waitForToast("Failed: The card was declined.");
        assertTrue(buy.isEnabled());
        assertEquals("Purchase", buy.getText().toString());
        // A declined purchase leaves the client without a pass.
        assertEquals("", Stand.client().ClientPass);

        // Paid is a static flag on the stub; with it set, the next purchase must succeed.
        ServiceStub.Paid = true;
        p.OnPurchaseClick(buy);
        Stand.waitFor("the purchase", p::isFinishing);
        String pass = Stand.client().ClientPass;
        // The new pass is 16 digits, the stub credits it the 150 minutes of the chosen plan, and
        // the card holder's first name becomes the pass first name.
        assertTrue(pass.matches("\\d{16}"));
        assertEquals("Your new ConnexPass is " + pass, ShadowToast.getTextOfLatestToast());
        assertEquals(150, stub.Minutes(pass), 0);
        assertEquals("Jane", Stand.client().PassFirstName);
    }

    @Test
    public void cardChecks() throws Exception {
        PurchaseActivity p = choosePlan(0, 0, new String[] {"60 minutes for $14.55", "100 minutes for $23.75", "200 minutes for $45.00"});
        Button buy = p.findViewById(R.id.btnPurchaseNow);
        // Every field is invalid here: a rejected card number, a 2-digit CVV, a 4-digit ZIP and
        // empty names. All turn red and the button stays enabled, so no request was started.
        card(p, "1234567890123456", "12", "7870", "", "");
        p.OnPurchaseClick(buy);
        for (int id : new int[] {R.id.txtPurchaseCreditCard, R.id.txtPurchaseCVV, R.id.txtBillingZipCode, R.id.txtPurchaseFirstName, R.id.txtPurchaseLastName})
            assertEquals(Color.RED, Stand.background(p.findViewById(id)));
        assertTrue(buy.isEnabled());

        // A 4-digit CVV and a 6-digit ZIP are accepted, so only the empty last name stays red.
        card(p, "5500000000000004", "1234", "787031", "Jane", "");
        p.OnPurchaseClick(buy);
        for (int id : new int[] {R.id.txtPurchaseCreditCard, R.id.txtPurchaseCVV, R.id.txtBillingZipCode, R.id.txtPurchaseFirstName})
            assertEquals(Color.WHITE, Stand.background(p.findViewById(id)));
        assertEquals(Color.RED, Stand.background(p.findViewById(R.id.txtPurchaseLastName)));
        // Card-type examples: numbers starting 55, 34 and 6011 map to mastercard, amex and
        // discover, while the five-digit 41111 gives unknown.
        assertEquals("mastercard", CXClient.getCardType("5500000000000004"));
        assertEquals("amex", CXClient.getCardType("340000000000009"));
        assertEquals("discover", CXClient.getCardType("6011000000000004"));
        assertEquals("unknown", CXClient.getCardType("41111"));
        p.OnCancelClick(null);
        assertTrue(p.isFinishing());
    }
}
