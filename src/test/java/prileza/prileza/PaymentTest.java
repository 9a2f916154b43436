/*
 * Covers the payment screen in its two modes: a gift started from MainActivity with no action, and
 * a book bought through ACTION_BUY_BOOK with a book id and a price. Each test fills the form, pays
 * through pay(), polls the latest dialog, and then checks what the backend recorded: payments by
 * amount in cents, donations, and purchases per email.
 */
package prileza.prileza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.prileza.R;
import com.stripe.android.Stripe;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import prileza.prileza.Activity.MainActivity;
import prileza.prileza.Activity.SubscriptionActivityStripe;

public class PaymentTest extends AppTestCase {

    // Give, as MainActivity starts it.
    private SubscriptionActivityStripe give() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_give).performClick();
        // The screen is built from the very intent MainActivity started, so its action and extras
        // are exactly what the app sends.
        return Robolectric.buildActivity(SubscriptionActivityStripe.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
    }

    private SubscriptionActivityStripe buy(String bookId) {
        // Purchases are recorded per email, so the buyer's email must be in the login preferences
        // before the screen starts.
        login().edit().putString("userEmail", "ana@example.com").commit();
        Intent intent = new Intent(app, SubscriptionActivityStripe.class).setAction("ACTION_BUY_BOOK")
                .putExtra("BOOK_ID", bookId).putExtra("BOOK_PRICE", "1.15");
        return Robolectric.buildActivity(SubscriptionActivityStripe.class, intent).setup().get();
    }

    // Types a card, pays, and hands Stripe's confirmation back to the activity, as Android would.
    private void pay(SubscriptionActivityStripe activity) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.cardInputWidget)).setText("4242 4242 4242 4242");
        activity.findViewById(R.id.btn_prem_1).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // Polls until the screen starts an activity for result; receiveResult then uses that same
        // intent to find the request code it answers.
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
    }

    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Either lookup may come up empty while a request is pending, so this returns null instead
        // of throwing, and callers put the expected text on the left of equals.
        TextView text = dialog == null ? null : dialog.findViewById(id);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void anUnpaidGiftShowsThePaymentErrorAndRecordsNothing() throws Exception {
        SubscriptionActivityStripe activity = give();
        ((EditText) activity.findViewById(R.id.edt_amount)).setText("5");
        pay(activity);
        waitFor(() -> "Your card was declined.".equals(dialogText(android.R.id.message)));
        // The amount 5 reached the payment server once, as 500 cents, yet with the card declined
        // no donation was recorded.
        assertEquals(List.of(500L), List.copyOf(backend.payments.values()));
        assertTrue(backend.donations.isEmpty());
    }

    @Test
    public void aPaidGiftIsRecordedAndThanked() throws Exception {
        SubscriptionActivityStripe activity = give();
        ((EditText) activity.findViewById(R.id.edt_amount)).setText("5");
        Stripe.payNextWith(500);
        pay(activity);
        waitFor(() -> activity.getString(R.string.thank_you).equals(dialogText(R.id.txt_response_title)));
        // The donation carries the amount as typed, 5, not the 500 cents sent for the payment.
        assertEquals("5", backend.donations.get(0).get("amount"));
    }

    @Test
    public void aBadAmountIsRefusedBeforeAnyRequest() throws Exception {
        SubscriptionActivityStripe activity = give();
        EditText amount = activity.findViewById(R.id.edt_amount);
        // An empty amount must be refused by both a toast and a field error, and idling afterwards
        // shows that no payment request reached the backend.
        amount.setText("");
        activity.findViewById(R.id.btn_prem_1).performClick();
        String message = activity.getString(R.string.please_enter_valid_amount);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertEquals(message, amount.getError().toString());
        idle();
        assertTrue(backend.payments.isEmpty());
    }

    @Test
    public void aPaidBookIsRecordedForTheUserAndThanked() throws Exception {
        SubscriptionActivityStripe activity = buy("3");
        // 115 is the price 1.15 in cents.
        Stripe.payNextWith(115);
        pay(activity);
        waitFor(() -> activity.getString(R.string.your_transaction_has_been_successful_thx)
                .equals(dialogText(R.id.txt_response_content)));
        assertEquals(List.of("3"), backend.purchases.get("ana@example.com"));
    }

    @Test
    public void anUnknownBookFailsTheTransaction() throws Exception {
        // 99 is not in the backend's catalogue, so the purchase is answered with status 0 and
        // nothing is stored for the user.
        SubscriptionActivityStripe activity = buy("99");
        Stripe.payNextWith(115);
        pay(activity);
        waitFor(() -> activity.getString(R.string.transaction_failed_try_again)
                .equals(dialogText(R.id.txt_response_content)));
        assertTrue(backend.purchases.isEmpty());
    }
}
