// Stand-in for the Stripe SDK's PaymentMethodCreateParams: the card typed.
package com.stripe.android.model;

public class PaymentMethodCreateParams {
    public final String cardNumber;

    public PaymentMethodCreateParams(String cardNumber) {
        this.cardNumber = cardNumber;
    }
}
