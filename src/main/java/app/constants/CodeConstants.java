/*
 * Shared static constants: two-digit string codes "00" to "10" and int indexes 0 to 5.
 */
package app.constants;

public final class CodeConstants {
    public static String code00 = "00";
    public static String code01 = "01";
    public static String code02 = "02";
    public static String code03 = "03";
    public static String code04 = "04";
    public static String code05 = "05";
    public static String code06 = "06";
    public static String code07 = "07";
    public static String code08 = "08";
    public static String code09 = "09";
    public static String code10 = "10";


    /**
     * Plain int positions 0 through 5, kept apart from the zero-padded string codes above.
     */
    public static int index0 = 0;
    public static int index1 = 1;
    public static int index2 = 2;
    public static int index3 = 3;
    public static int index4 = 4;
    public static int index5 = 5;
}
