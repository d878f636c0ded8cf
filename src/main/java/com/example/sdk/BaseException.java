/*
 * Abstract checked exception whose message comes from a protected field that subclasses assign
 * directly.
 */
package com.example.sdk;

public abstract class BaseException extends Exception {

    /**
     * exception error message
     */
    protected String message;

    @Override
    public String getMessage() {
        // A null field is replaced by "", so getMessage never returns null.
        if (this.message == null)
            this.message = "";
        return this.message;
    }

}
