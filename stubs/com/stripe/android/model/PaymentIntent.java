// Stand-in for the Stripe SDK's PaymentIntent.
package com.stripe.android.model;

public class PaymentIntent {
    private final StripeIntent.Status status;
    private final Long amount;
    private final Error lastPaymentError;

    public PaymentIntent(StripeIntent.Status status, Long amount, String errorMessage) {
        this.status = status;
        this.amount = amount;
        // Only a message is kept, while the Stripe SDK's error also carries a code and type.
        lastPaymentError = errorMessage == null ? null : new Error(errorMessage);
    }

    public StripeIntent.Status getStatus() {
        return status;
    }

    public Long getAmount() {
        return amount;
    }

    public Error getLastPaymentError() {
        return lastPaymentError;
    }

    public static class Error {
        private final String message;

        Error(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
