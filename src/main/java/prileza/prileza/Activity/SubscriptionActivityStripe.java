/*
 * Runs a Stripe card payment for either a book purchase or a free-form donation, then reports the
 * result to the app's backend. A pay click posts the amount in cents to the backend. The JSON
 * reply supplies the publishable key and client secret used to build the Stripe client and confirm
 * the card. The payment result comes back through onActivityResult to PaymentResultCallback, which
 * checks the charged amount. It then records a book purchase when bookId is set, or otherwise
 * records a donation. The fields amount, bookId, clientSecret and stripe carry state between these
 * steps, so each step relies on the earlier ones having set them.
 */
package prileza.prileza.Activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;
import com.prileza.R;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.PaymentIntentResult;
import com.stripe.android.Stripe;
import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.PaymentIntent;
import com.stripe.android.model.PaymentMethodCreateParams;
import com.stripe.android.model.StripeIntent;
import com.stripe.android.view.CardInputWidget;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import prileza.prileza.Util.AppConstants;
import prileza.prileza.Util.AppUtils;
import prileza.prileza.Util.ConnectionUtil;

public class SubscriptionActivityStripe extends AppCompatActivity {

    static String logTag = "..." + SubscriptionActivityStripe.class.getSimpleName();
    private Stripe stripe;
    /**
     * Set only in initStripe from the backend reply and passed to Stripe when the payment is
     * confirmed.
     */
    private String clientSecret;
    MaterialButton payButton;
    LinearLayout payLayout;
    /**
     * Static, so the result callback and the network handlers toggle the same spinner as the last
     * created instance of this activity.
     */
    static ProgressBar progressBar;
    ProgressDialog progressDialog;
    /**
     * Set only in buy-book mode from the BOOK_ID extra. After a successful payment a non-null
     * value sends a purchase record, and null sends a donation record.
     */
    String bookId;
    TextView titleView;
    TextInputLayout amountLayout;
    EditText amountInput;
    /**
     * Amount in cents, the value sent to the backend and compared with what Stripe reports as
     * charged.
     */
    int amount = 0;
    /**
     * Intent action that switches the screen into buy-book mode. Any other action, including none,
     * means donation mode.
     */
    String actionBuyBook = "ACTION_BUY_BOOK";

    private static SharedPreferences loginPrefs;
    static String userName, userEmail;
    /**
     * Stripe delivers the confirmation result here, so stripe must already have been built by
     * initStripe. That holds on the normal path, because confirmPayment, which starts this result,
     * only runs after initStripe.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handle the result of stripe.confirmPayment
        stripe.onPaymentResult(requestCode, data, new PaymentResultCallback(this));
    }

    public SubscriptionActivityStripe() {
        new OkHttpClient();
    }

    double bookPrice;

    /**
     * Builds the screen in one of two modes. Buy-book mode hides the amount field and fixes the
     * price from the intent extras. Donation mode lets the user type a whole-dollar amount.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        AppUtils.setStatusBarColor(this, getResources().getColor(R.color.colorPrimaryDark));
        setContentView(R.layout.activity_subscription_stripe);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(getString(R.string.give));
        setSupportActionBar(mToolbar);

        if(getSupportActionBar() !=null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        titleView = findViewById(com.stripe.android.R.id.title);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        amountLayout = findViewById(R.id.input_layout_amount);
        amountInput = findViewById(R.id.edt_amount);
        payLayout = (LinearLayout) findViewById(R.id.linear_layout_pay_settings);
        progressBar = findViewById(R.id.progress_bar);
        LinearLayout cardInputWidget = findViewById(R.id.card);


        progressBar.setVisibility(View.GONE);
        payLayout.setVisibility(View.VISIBLE);

        // Setup buttons
        payButton = (MaterialButton) findViewById(R.id.btn_prem_1);
        // The button re-reads the intent action on each click, so the mode set in onCreate and the
        // one used here always agree.
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (actionBuyBook.equals(getIntent().getAction())) {
                    startCheckout();
                } else {
                    try {
                        // Converts whole dollars to cents: typing 25 gives 2500. Text that is
                        // empty or not an integer, such as 2.5, throws NumberFormatException, so
                        // no checkout is started and the field shows an error.
                        amount = Integer.parseInt(amountInput.getText().toString()) * 100;
                     startCheckout();
                    } catch (NumberFormatException e) {
                        Toast.makeText(getBaseContext(), getString(R.string.please_enter_valid_amount), Toast.LENGTH_LONG).show();
                        amountInput.setError(getString(R.string.please_enter_valid_amount));
                        e.printStackTrace();
                    }
                }
            }
        });


        if (actionBuyBook.equals(getIntent().getAction())) {
            amountLayout.setVisibility(View.GONE);
            bookId = getIntent().getStringExtra("BOOK_ID");
            // A missing BOOK_PRICE extra makes parseDouble throw here and stops onCreate.
            bookPrice =  Double.parseDouble(getIntent().getStringExtra("BOOK_PRICE"));
            // Rounding rather than truncating avoids binary floating-point error. For a price of
            // 0.29, 0.29*100 is 28.999999999999996, which rounds to 29 cents but would cast to 28.
            amount = (int) Math.round(bookPrice * 100);

            Log.d(logTag, "supplied book id: " + bookId);
            Log.d(logTag, "amount to be sent to stripe: " + amount);

            titleView.setText(getString(R.string.buy_book));
            payButton.setText(getString(R.string.pay));



        } else {
            titleView.setText(getString(R.string.sponsor_rhapsody_free_distribution));
            payButton.setText(getString(R.string.give));
        }
    }

    /**
     * Treats the toolbar up arrow as Back. Returning true marks the navigation as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }


    /**
     * Holds the activity weakly, so a pending Stripe result does not keep a finished activity
     * alive. Each callback returns at once when the activity has been collected.
     */
    private final class PaymentResultCallback
            implements ApiResultCallback<PaymentIntentResult> {
        private final WeakReference<SubscriptionActivityStripe> activityRef;

        PaymentResultCallback(@NonNull SubscriptionActivityStripe activity) {
            activityRef = new WeakReference<>(activity);
        }
        @Override
        public void onSuccess(@NonNull PaymentIntentResult result) {
            final SubscriptionActivityStripe activity = activityRef.get();
            if (activity == null) {
                return;
            }

            PaymentIntent paymentIntent = result.getIntent();
            StripeIntent.Status status = paymentIntent.getStatus();
            // Only Succeeded triggers the backend record and only RequiresPaymentMethod shows a
            // failure dialog. Any other status just restores the form below.
            if (status == StripeIntent.Status.Succeeded) {
                GsonBuilder logger = new GsonBuilder();
                logger.setPrettyPrinting();
                logger.create();
                Log.d(logTag, "payment completed successfully: " + paymentIntent.getAmount());
                // Compares the cents Stripe reports as charged with the cents this screen
                // requested, for example 2500 against 2500. On a mismatch only a toast appears and
                // neither the purchase nor the donation is recorded.
                if (paymentIntent.getAmount() != amount)
                {
                    Toast.makeText(getBaseContext(), "Error: 0888", Toast.LENGTH_LONG).show();
                }
                else {
                    Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

                    loginPrefs = getSharedPreferences("login",MODE_PRIVATE);
                    loginPrefs.edit();

                    ConnectionUtil.init();

                    userName = loginPrefs.getString("userName", null);
                    userEmail = loginPrefs.getString("userEmail", null);

                    Log.d(logTag, "Book ID: " + bookId);
                    // The branch depends only on whether bookId was set in onCreate, not on the
                    // intent action.
                    if (bookId != null) {
                        updateBookPurchaseServer();
                    } else {
                        sendDonation();
                    }
                }
            } else if (status == StripeIntent.Status.RequiresPaymentMethod) {
                // Payment failed
                activity.showErrorDialog(getString(R.string.payment_failed), paymentIntent.getLastPaymentError().getMessage(), false);
            }
            // after payment confirmation and details from server
            progressBar.setVisibility(View.GONE);
            payLayout.setVisibility(View.VISIBLE);
        }
        @Override
        public void onError(@NonNull Exception e) {
            final SubscriptionActivityStripe activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // The raw exception text is shown. The dialog has only a plain Ok button because
            // restartPrem is false.
            activity.showErrorDialog(getString(R.string.error_title), e.toString(), false);
            progressBar.setVisibility(View.GONE);
            payLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Records the purchase with a GET request carrying the URL-encoded email, the language and
     * bookId. The reply goes to onPurchaseUpdated and failures go to onPurchaseUpdateError, whose
     * Retry button calls this method again.
     */
    private void updateBookPurchaseServer() {
        String getPaymentsUrl = AppConstants.baseUrl + "?purchase&add&email=" + Uri.encode(AppUtils.getUserEmail(getBaseContext())) + "&lang=" + AppUtils.getLanguage() + "&bookid=" + bookId;

        Log.d(logTag, "Url sent in updateBookPurchaseServer()" + getPaymentsUrl);

        StringRequest volleyStringReq = new StringRequest(Request.Method.GET, getPaymentsUrl,
                response -> onPurchaseUpdated(response),
                error -> onPurchaseUpdateError(error)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                return params;
            }
        };

        // Each call builds a fresh Volley queue from the base context and enqueues this single
        // request.
        Volley.newRequestQueue(getBaseContext()).add(volleyStringReq);

    }

    /**
     * Reads the card from the widget and confirms the payment intent identified by clientSecret.
     * Stripe then returns the outcome through onActivityResult.
     */
    void confirmPayment() {
        // get fields stored in CardInputWidget
        PaymentMethodCreateParams params = ((CardInputWidget) findViewById(R.id.cardInputWidget)).getPaymentMethodCreateParams();
        // The widget returns null when the card details are incomplete or invalid. Nothing happens
        // then, and the form stays visible because onPaymentKeysReceived already restored it.
        if (params != null) {
            progressBar.setVisibility(View.VISIBLE);
            payLayout.setVisibility(View.GONE);

            ConfirmPaymentIntentParams confirmPaymentIntentParams = ConfirmPaymentIntentParams
                    .createWithPaymentMethodCreateParams(params, clientSecret);
            // Passing the activity lets Stripe start any extra card authentication and return the
            // result to this activity.
            stripe.confirmPayment(this, confirmPaymentIntentParams);
        }
    }

    /**
     * First step of every payment. It hides the form and asks the backend to create a payment
     * intent for the current amount, whose value in cents must already be set.
     */
    private void startCheckout() {
        // Show a progress spinner, and kick off a network request to get the payment
        // intent secret
        progressBar.setVisibility(View.VISIBLE);
        payLayout.setVisibility(View.GONE);

        String apiUrl = AppConstants.baseUrl + "create.php";

        StringRequest volleyStringReq = new StringRequest(Request.Method.POST, apiUrl,
                response -> onPaymentKeysReceived(response),
                error -> onRequestError(error)) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return super.getParams();
            }

            @Override
            public byte[] getBody() {
                // The body is hand-built JSON with the amount as a quoted string. For example,
                // 2500 gives
                // {"currency":"usd","amount":"2500","items":[{"id":"photo_subscription"}]}.
                String postData = "{\"currency\":\"usd\",\"amount\":\"" + amount + "\",\"items\":[{\"id\":\"photo_subscription\"}]}";
                Log.d(logTag, "json onfo sent to server: " + postData);
                return postData.getBytes();
            }

        };

        Volley.newRequestQueue(getBaseContext()).add(volleyStringReq);
    }

    /**
     * Parses the backend reply as a flat map of strings, builds the Stripe client and goes
     * straight on to confirming the card.
     */
    private void initStripe(String jsonResponse) {
        Gson gson = new Gson();
        Type type = new TypeToken<Map<String, String>>() {}.getType();
        Map<String, String> responseMap = gson.fromJson(jsonResponse, type);
        String publishableKey = responseMap.get("publishableKey");
        // Accepts the key under either capitalisation. If both are missing, publishableKey stays
        // null when the Stripe client is built.
        if (publishableKey == null)
            publishableKey = responseMap.get("publishablekey");

        clientSecret = responseMap.get("clientSecret");
        stripe = new Stripe(getApplicationContext(), publishableKey);
        confirmPayment();

    }

    // ==============================================
    //             Donation
    // ==============================================


    public void sendDonation() {
        // Shown until onDonationSuccess cancels it or onDonationError hides it.
        progressDialog.show();

        String names = AppUtils.getUserName(getBaseContext());
        String email = AppUtils.getUserEmail(getBaseContext());
        String country = AppUtils.getUserCountry(getBaseContext());
        // This local amount shadows the field and is the typed whole-dollar text, so typing 25
        // reports amount=25 and not the 2500 cents charged.
        String amount = amountInput.getText().toString();
        String payMethod = "stripe";
        String txnId = null;

        String url = AppConstants.baseUrl + "index.php?donation&" +
                "names=" + names + "&" +
                "email=" + Uri.encode(email) + "&" +
                "country=" + country + "&" +
                "amount=" + amount + "&" +
                "currency=usd&" +
                "txn_id=" + txnId + "&" +
                "device_date=" + AppUtils.getDeviceDate() + "&" +
                "device_id&" +
                "status=Complete&" +
                "pay_method=" + payMethod + "&" +
                "zone_name=" + AppUtils.getStringPreference(getBaseContext(), "KEY_ZONE_NAME", "") + "&" +
                "zone_id=" + AppUtils.getStringPreference(getBaseContext(), "KEY_ZONE_ID", "") + "&" +
                "lang=" + AppUtils.getLanguage();


        java.net.URI donationUri = null;
        try {
            // Only spaces are escaped before parsing, and only the email is URL-encoded. Other
            // characters in the name, country or zone values go into the URI as they are.
            donationUri = new java.net.URI(url.replace(" ", "%20"));
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        Context ctx = getApplicationContext();
        if (ctx != null) {
            // Request a string response from the provided URL.
            StringRequest stringRequest = new StringRequest(Request.Method.GET, String.valueOf(donationUri),
                    response -> onDonationSuccess(response),
                    error -> onDonationError(error)) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    return params;
                }
            };

            // Add the String Request to the Request Queue
            Volley.newRequestQueue(ctx).add(stringRequest);
        }

    }

    /**
     * Hides the progress dialog and offers a non-cancelable Retry, so the only way out is to send
     * the whole donation request again.
     */
    private void onDonationError(VolleyError error) {
        if (getBaseContext() == null) {
            return;
        }
        progressDialog.hide();
        new MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.error_title))
                .setMessage(getString(R.string.unexpected_network_error))
                .setPositiveButton(getString(R.string.retry), (dialog, which) -> sendDonation())
                .setCancelable(false)
                .show();
    }

    /**
     * Any reply counts as success. The body is not inspected before the thank-you dialog appears.
     */
    private void onDonationSuccess(String response) {
        progressDialog.cancel();
        showThankYouDialog(R.string.thank_you_for_sponsoring_rhapsody_free_distribution);
    }

    // ==============================================
    //                Dialog & Progress
    // ==============================================


    private void onPurchaseUpdateError(VolleyError error) {
        // Retry re-sends the same purchase GET through updateBookPurchaseServer.
        Log.d(logTag, " updateBookPurchaseServer() error: " + error.toString());
        if (getBaseContext() == null) {
            return;
        }
        progressDialog.hide();
        new MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.error_title))
                .setMessage(getString(R.string.unexpected_network_error))
                .setPositiveButton(getString(R.string.retry), (dialog, which) -> updateBookPurchaseServer())
                .setCancelable(false)
                .show();
    }

    /**
     * Expects a JSON object with an integer status. A reply that is not JSON, or that has no
     * status, is only logged and no dialog appears.
     */
    private void onPurchaseUpdated(String response) {
        Log.d(logTag, "updateBookPurchaseServer() response: " + response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            int success = jsonObject.getInt("status");
            // Only status 1 counts as success. Any other value shows the failure dialog, whose OK
            // button finishes the activity because restartPrem is "false".
            if (success == 1) {
                Log.d(logTag, " updateBookPurchaseServer() returned: " + response);
                Log.d(logTag, " updateBookPurchaseServer() starting thank you dialog");
                progressDialog.cancel();
                showThankYouDialog(R.string.your_transaction_has_been_successful_thx);
            } else {
                showResponseDialog(getString(R.string.transaction_failed_try_again), getString(R.string.payment_failed), "false");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(logTag, "Fatal JSON ERROR WHILE sending data to server after book purchase: " + e.toString());
        }
    }

    /**
     * Failure of the create-intent request: the form comes back so the user can press pay again.
     */
    private void onRequestError(VolleyError error) {
        progressBar.setVisibility(View.GONE);
        payLayout.setVisibility(View.VISIBLE);
        Context ctx = getBaseContext();
        if (ctx != null) {
            Log.e(logTag, "network error in startCheckout2(): " + error.toString());
            Toast.makeText(ctx, getString(R.string.unexpected_network_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Restores the form before initStripe, and confirmPayment hides it again only when the card
     * details are valid.
     */
    private void onPaymentKeysReceived(String response) {
        progressBar.setVisibility(View.GONE);
        payLayout.setVisibility(View.VISIBLE);
        initStripe(response);
    }

    /**
     * Shared by the thank-you dialog: closing it ends this screen.
     */
    private void closeOnClick(DialogInterface dialog, int which) {
        finish();

    }

    /**
     * Inflates the shared response layout with a fixed thank-you title and the given message.
     * Passing false to inflate leaves attaching the view to the dialog.
     */
    private void showThankYouDialog(int message) {

        ViewGroup viewGroup = findViewById(android.R.id.content);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.my_dialog_response, viewGroup, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        // Not cancelable, so Close, which finishes the activity, is the only way to leave the
        // dialog.
        builder.setCancelable(false);
        final TextView title = dialogView.findViewById(R.id.txt_response_title);
        final TextView content = dialogView.findViewById(R.id.txt_response_content);
        content.setText(message);
        title.setText(R.string.thank_you);
        builder.setNegativeButton(com.stripe.android.R.string.close, (dialog, which) -> closeOnClick(dialog, which));
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * The exact string "true" opens MainActivity, and any other value finishes this activity.
     */
    private void handleResponseClick(String restartPrem, DialogInterface dialog, int which) {
        if (restartPrem.equals("true"))
            startActivity(new Intent(this, MainActivity.class));
        else
            finish();
    }

    /**
     * Same layout as the thank-you dialog, but it stays cancelable. Dismissing it without pressing
     * OK leaves the activity open.
     */
    private void showResponseDialog(String response, String title, String restartPrem) {
        ViewGroup viewGroup = findViewById(android.R.id.content);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.my_dialog_response, viewGroup, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        final TextView txtTitle = dialogView.findViewById(R.id.txt_response_title);
        final TextView content = dialogView.findViewById(R.id.txt_response_content);
        content.setText(response);
        txtTitle.setText(title);
        builder.setPositiveButton("OK", (dialog, which1) -> handleResponseClick(restartPrem, dialog, which1));
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Clears the entered card and runs a full new checkout, which fetches a new client secret.
     */
    private void restartPayment(DialogInterface dialog, int which) {
        ((CardInputWidget) findViewById(R.id.cardInputWidget)).clear();
        startCheckout();

    }

    /**
     * With restartPrem false the button reads Ok and has a null listener, so pressing it only
     * dismisses the dialog. With true it becomes Restart Payment, which calls restartPayment.
     */
    private void showErrorDialog(String title, String content, boolean restartPrem) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(content);

        DialogInterface.OnClickListener onPositiveButtonClicked = null;
        String textPositiveButton = "Ok";

        if (restartPrem) {
            onPositiveButtonClicked = (dialog, which) -> restartPayment(dialog, which);
            textPositiveButton = "Restart Payment";
        }

        builder.setPositiveButton(textPositiveButton, onPositiveButtonClicked);
        AlertDialog alerdialog = builder.create();
        alerdialog.show();
    }
}
