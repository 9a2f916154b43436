// Stand-in for the Stripe SDK's ConfirmPaymentIntentParams.
package com.stripe.android.model;

public class ConfirmPaymentIntentParams {
    public final PaymentMethodCreateParams paymentMethod;
    public final String clientSecret;

    private ConfirmPaymentIntentParams(PaymentMethodCreateParams paymentMethod, String clientSecret) {
        this.paymentMethod = paymentMethod;
        this.clientSecret = clientSecret;
    }

    /**
     * The Stripe SDK's factory also takes further options, such as saving the method.
     */
    public static ConfirmPaymentIntentParams createWithPaymentMethodCreateParams(
            PaymentMethodCreateParams paymentMethod, String clientSecret) {
        return new ConfirmPaymentIntentParams(paymentMethod, clientSecret);
    }
}
