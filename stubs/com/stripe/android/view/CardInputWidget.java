// Stand-in for the Stripe SDK's CardInputWidget: a field for the card number, checked by its Luhn digit.
package com.stripe.android.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.stripe.android.model.PaymentMethodCreateParams;

public class CardInputWidget extends AppCompatEditText {

    public CardInputWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setHint("Card number");
    }

    /**
     * Checks only the number here, unlike the SDK's widget, which also requires a valid expiry
     * date and CVC.
     */
    public PaymentMethodCreateParams getPaymentMethodCreateParams() {
        String number = getText().toString().replace(" ", "");
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 0 ? digit : digit * 2 - (digit > 4 ? 9 : 0);
        }
        if (!number.matches("\\d{12,19}") || sum % 10 != 0) {
            setError("Invalid card number");
            return null;
        }
        return new PaymentMethodCreateParams(number);
    }

    public void clear() {
        setText(null);
    }
}
