package com.belvifen.sdk.utility.googlepay;

/**
 * The outcome of a billing call: the response code (Google Play's billing response codes, or the
 * helper's own codes below -1000) and a readable message.
 */
public class KiyuIabResult {
    public int mResponse;
    String mMessage;

    public KiyuIabResult(int response, String message) {
        mResponse = response;
        mMessage = message + " (response: " + KiyuIabHelper.getResponseDesc(response) + ")";
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == KiyuIabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String toString() {
        return "KiyuIabResult: " + mMessage;
    }
}
