/*
 * Wraps an IabResult in a checked exception: every constructor funnels into the last one, which
 * uses the result's message as the exception message and keeps the result for getResult().
 */
package com.elvivex.veganizeit.billing;

public class IabException extends Exception {
    IabResult result;

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    public IabException(IabResult r) {
        this(r, (Exception) null);
    }

    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        this.result = r;
    }

    public IabResult getResult() {
        return this.result;
    }
}
