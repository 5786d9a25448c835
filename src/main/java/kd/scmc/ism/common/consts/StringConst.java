/*
 * Shared string and char constants for splitting, joining, quoting and formatting text.
 */
package kd.scmc.ism.common.consts;

/**
 * 字符串常量
 *
 */
public class StringConst {
    /**
     * This is the regex-escaped dot for String.split, because a bare "." would match any
     * character.
     */
    public static final String SPLIT_ESC = "\\.";
    public static final char SPLIT = '.';
    public static final String EMPTY_STRING = "";
    public static final String COMMA_STRING = ",";
    public static final String CONNECTOR_STRING = "-";
    public static final char CONNECTOR = '-';
    public static final char COLON = ':';
    public static final char LINE_BREAK = '\n';
    public static final char COMMA = ',';
    public static final char SPACE = ' ';
    public static final String AS = " AS ";
    public static final char STAR = '*';
    public static final String STAR_STRING = "*";
    public static final String SQUOTE = "'";
    public static final String UNDERLINE = "_";
    public static final char UNDER_LINE = '_';
    public static final String BLANK = " ";
    public static final String BLANKS = "   ";
    public static final String DESC = " desc";
    public static final String SEMI = ";";
    public static final String SEMI_CN = "；";
    public static final String PERIOD = "。";
    public static final String DOLLAR = "$$";

}
