// Stand-in for the Stripe SDK's Stripe, a billing service that is not rebuilt here: it answers unpaid
// (RequiresPaymentMethod, with an error message) unless a test's own call to payNextWith says otherwise.
package com.stripe.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.PaymentIntent;
import com.stripe.android.model.StripeIntent;

public class Stripe {
    public static final int PAYMENT_REQUEST_CODE = 50000;
    private static Long paidAmount;

    public Stripe(Context context, String publishableKey) {
    }

    // For tests alone: the next payment confirmed succeeds with this amount, in cents.
    public static void payNextWith(long amount) {
        paidAmount = amount;
    }

    // As the SDK does, hands the confirmation back to the activity's onActivityResult.
    public void confirmPayment(Activity activity, ConfirmPaymentIntentParams params) {
        activity.startActivityForResult(new Intent("com.stripe.android.CONFIRM_PAYMENT")
                .putExtra("client_secret", params.clientSecret), PAYMENT_REQUEST_CODE);
    }

    public boolean onPaymentResult(int requestCode, Intent data, ApiResultCallback<PaymentIntentResult> callback) {
        if (requestCode != PAYMENT_REQUEST_CODE)
            return false;
        Long amount = paidAmount;
        paidAmount = null;
        callback.onSuccess(new PaymentIntentResult(amount != null
                ? new PaymentIntent(StripeIntent.Status.Succeeded, amount, null)
                : new PaymentIntent(StripeIntent.Status.RequiresPaymentMethod, 0L, "Your card was declined.")));
        return true;
    }
}
