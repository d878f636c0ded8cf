/*
 * Checked exception for reader failures, carrying its detail message in the base class field.
 */
package com.example.sdk;

/**
 * 读写器的异常
 */
public final class ReaderException extends BaseException {
    public ReaderException() {
        super();
    }

    /**
     * Assigns the inherited field directly; a null argument later reads back as "".
     */
    public ReaderException(String detailMessage) {
        super.message = detailMessage;
    }
}
