// Stand-in for the Stripe SDK's ApiResultCallback.
package com.stripe.android;

public interface ApiResultCallback<R> {
    void onSuccess(R result);

    void onError(Exception e);
}
