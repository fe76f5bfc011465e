/*
 * Wraps a KiyuIabResult as a checked exception. Each constructor builds or takes a result and uses
 * its message as the exception message, with an optional cause; getResult returns that result.
 */
package com.belvifen.sdk.utility.googlepay;

public class KiyuIabException extends Exception {
    KiyuIabResult mResult;

    public KiyuIabException(KiyuIabResult r) {
        this(r, null);
    }
    public KiyuIabException(int response, String message) {
        this(new KiyuIabResult(response, message));
    }
    public KiyuIabException(KiyuIabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }
    public KiyuIabException(int response, String message, Exception cause) {
        this(new KiyuIabResult(response, message), cause);
    }
    public KiyuIabResult getResult() { return mResult; }
}
