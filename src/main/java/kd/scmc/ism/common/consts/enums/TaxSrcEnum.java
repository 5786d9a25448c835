/*
 * Pairs each of nine constants with a string code from "0" to "8". getValue returns the code as
 * stored, and getName resolves it to display text through EnumLang.getTaxLang.
 */
package kd.scmc.ism.common.consts.enums;

import kd.scmc.ism.lang.EnumLang;

public enum TaxSrcEnum
{
    INTER_CUSTOMER("0"),
    INTER_SUPPLIER("1"),
    SAL_PRICEPOLICY("2"),
    PUR_PRICEPOLICY("3"),
    SRC_BILL("4"),
    SRC_ORDER("5"),
    SPECIFY("6"),
    MATERIAL("7"),
    CUSTOM_PLUGIN("8");
    
    private String value;
    
    private TaxSrcEnum(String v) {
        this.value = v;
    }
    
    public String getName() {
        String name;
        name = EnumLang.getTaxLang(this.value);
        return name;
    }
    
    public String getValue() {
        return this.value;
    }
    
    /**
     * Builds a new array on each call in declaration order, so index i holds the code "i" for i
     * from 0 to 8. A new constant must be added here by hand.
     */
    public static String[] getAllEnumValue() {
        String[] values = new String[] {
                INTER_CUSTOMER.getValue(),
                INTER_SUPPLIER.getValue(),
                SAL_PRICEPOLICY.getValue(),
                PUR_PRICEPOLICY.getValue(),
                SRC_BILL.getValue(),
                SRC_ORDER.getValue(),
                SPECIFY.getValue(),
                MATERIAL.getValue(),
                CUSTOM_PLUGIN.getValue()
        };
        return values;
    }
}
