/*
 * Base for tasks that drive a DeviceReader and record each step in a text log. Subclasses pass in
 * the reader, call openReader before work and closeReader when done, and report steps through the
 * append methods. Each append adds a newline-wrapped entry, with the ErrorCode description and hex
 * code on failures. checkResult combines these: on a non-zero code it logs, closes the stored
 * reader and throws ReaderException.
 */
package com.example.sdk;

import com.trimps.eid.sdk.defines.common.ErrorCode;
import com.trimps.eid.sdk.idspapi.core.DeviceReader;

/**
 * Device Task Base
 */
public abstract class DeviceTaskBase {
    /**
     * Set only through the second constructor; checkResult closes this field, not a parameter.
     */
    protected DeviceReader reader = null;
    public StringBuffer log = new StringBuffer();

    public DeviceTaskBase() {
        log.delete(0, log.length());
    }

    public DeviceTaskBase(DeviceReader reader) {
        // Runs the no-argument constructor first, so the log setup happens before the reader is
        // stored.
        this();
        this.reader = reader;
    }

    /**
     * If closeDevice throws, the close is logged as a failure.
     */
    protected final void closeReader(DeviceReader reader) {
        long ret = 0L;

        try {
            ret = reader.closeDevice();
        } catch (Exception e) {
            e.printStackTrace();
            // A thrown exception is mapped to -1, so it is logged as a failure with hex
            // "ffffffffffffffff".
            ret = -1L;
        }

        if (0L != ret) {
            appendLogWithError("closeDevice失败", ret);
        } else {
            appendLog("closeDevice成功");
        }

    }

    /**
     * Any exception from openDevice is printed and not rethrown, and openDevice's return value is
     * not read here.
     */
    protected static void openReader(DeviceReader reader) {
        try {
            reader.openDevice();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A non-zero result is logged, closes the reader and is thrown with its ErrorCode text.
     */
    protected final void checkResult(String step, long ret) throws ReaderException {
        if (0L != ret) {
            appendFailure(step, ret);
            closeReader(reader);
            throw new ReaderException(ErrorCode.getErrorDescription(ret));
        }
        appendSuccess(step);
    }

    public final void appendLog(String log) {
        this.log.append("\n" + log + "\n");
    }

    public final void appendLogWithError(String log, long err) {
        // Format is "text->description（hex）"; for example, err 255 appears as "ff".
        this.log.append("\n" + log + "->" + ErrorCode.getErrorDescription(err) + "（" + Long.toHexString(err) + "）\n");
    }

    public final void appendSuccess(String log) {
        this.log.append("\n" + log + " 成功" + "\n");
    }

    public final void appendFailure(String log, long err) {
        this.log.append("\n" + log + " 失败" + "->" + ErrorCode.getErrorDescription(err) + "（" + Long.toHexString(err) + "）\n");
    }

}
