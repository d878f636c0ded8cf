/*
 * Checked exception with no members of its own; its message always reads as "".
 */
package com.example.sdk;

public final class ReaderStateException extends BaseException {
}
