/*
 * Maps each currency source choice to the string code stored in the combo. getValue() returns that
 * code, for example "2" for SPECIFY.
 */
package kd.scmc.ism.common.consts.enums;

/**
 * Values of the "currencysrc" multi-select combo of the profit price rule.
 */
public enum CurrencySrcEnum
{
    SRC_BILL("0"),
    SRC_ORDER("1"),
    SPECIFY("2");
    
    private String value;
    
    private CurrencySrcEnum(String v) {
        this.value = v;
    }
    
    public String getValue() {
        return this.value;
    }
}
