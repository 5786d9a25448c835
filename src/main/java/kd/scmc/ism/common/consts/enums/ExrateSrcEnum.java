/*
 * Maps each constant to a one-digit string code from "0" to "3"; getValue returns that code
 * unchanged, and getName passes it to EnumLang.getExrateDateLang for display text.
 */
package kd.scmc.ism.common.consts.enums;

import kd.scmc.ism.lang.EnumLang;

public enum ExrateSrcEnum
{
    BIZDATE_N("0"),
    BILLDATE_N("1"),
    SYSDATE_N("2"),
    EXRATEDATE_N("3");
    
    private String value;
    
    private ExrateSrcEnum(String v) {
        this.value = v;
    }
    
    public String getName() {
        String name;
        name = EnumLang.getExrateDateLang(this.value);
        return name;
    }
    
    public String getValue() {
        return this.value;
    }
    
    /**
     * Builds a new array on each call, with the codes in the order 1, 0, 2, 3 rather than
     * declaration order.
     */
    public static String[] getAllEnumValue() {
        String[] values = new String[] {
                BILLDATE_N.getValue(),
                BIZDATE_N.getValue(),
                SYSDATE_N.getValue(),
                EXRATEDATE_N.getValue()
        };
        return values;
    }
}
