// Stand-in for the Stripe SDK's StripeIntent.
package com.stripe.android.model;

public interface StripeIntent {
    enum Status { Succeeded, RequiresPaymentMethod }
}
