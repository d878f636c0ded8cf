// Stand-in for the eID card SDK (a device: not served by any registry), called members only.
package com.trimps.eid.sdk.defines.common;

public final class ErrorCode {
    public static final long SUCCESS = 0L;
    /** Wrong PIN: the low four bits hold the tries left. */
    public static final long PIN_INCORRECT = 0x63C0L;
    public static final long PIN_LOCKED = 0x6983L;
    public static final long PIN_NOT_VERIFIED = 0x6982L;
    public static final long DEVICE_NOT_OPEN = 0xE0000001L;
    public static final long CONNECT_FAILED = 0xE0000002L;

    private ErrorCode() {
    }

    public static String getErrorDescription(long code) {
        if ((code & ~0xFL) == PIN_INCORRECT) {
            return "PIN码错误，剩余尝试次数" + (code & 0xFL);
        }
        if (code == PIN_LOCKED) {
            return "PIN码已锁定，卡片已锁定";
        } else if (code == PIN_NOT_VERIFIED) {
            return "PIN码未验证";
        } else if (code == DEVICE_NOT_OPEN) {
            return "设备未打开，读卡失败，请重试";
        } else if (code == CONNECT_FAILED) {
            return "连接卡片失败，请重试";
        }
        return "未知错误";
    }
}
