/*
 * Maps each price source choice to the string code stored in the combo. The codes are not
 * consecutive (2, 5, 6, 7), so compare them through getValue() and never through the ordinal.
 */
package kd.scmc.ism.common.consts.enums;

/**
 * Values of the "settlesource" multi-select combo of the price rule entries. "2" (corresponding
 * order) and "5" (custom plugin) are the codes IsmInterorgsettlerule gives; the profit level model
 * registers the custom plugin pricing under the same "5".
 */
public enum SettlePriceSrcEnum
{
    SRC_ORDER("2"),
    PLUGIN_CUSTOM("5"),
    SRC_BILL("6"),
    SPECIFY("7");
    
    private String value;
    
    private SettlePriceSrcEnum(String v) {
        this.value = v;
    }
    
    public String getValue() {
        return this.value;
    }
}
