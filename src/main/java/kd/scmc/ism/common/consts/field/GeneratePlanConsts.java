/*
 * Collects string keys for plan fields, for the entry keyed "botpconfig" and for
 * settlement-generation fields, plus the four single-letter codes of the plantype field. As plain
 * constants, only their string values matter to lookups.
 */
package kd.scmc.ism.common.consts.field;

public class GeneratePlanConsts {
    
    /**
     * The private constructor keeps this holder of static constants from ever being instantiated.
     */
    private GeneratePlanConsts () {}

    public static final String STATUS = "status";
    public static final String CREATOR = "creator";
    public static final String MODIFIER = "modifier";
    public static final String ENABLE = "enable";
    
    public static final String CREATE_TIME = "createtime";
    public static final String MODIFY_TIME = "modifytime";
    
    public static final String MASTER_ID = "masterid";
    public static final String IS_DEFAULT = "isdefault";
    public static final String IS_SYS_INIT = "issysinit";
    public static final String PLANTYPE = "plantype";
    /**
     * These are the codes stored in the plantype field: A, B, C and D, one for each plan kind
     * named by the constants.
     */
    public static final String PLANTYPE_COMMON = "A";
    public static final String PLANTYPE_SUPPLIER = "B";
    public static final String PLANTYPE_DEMAND = "C";
    public static final String PLANTYPE_TOOUTER = "D";
    public static final String DT ="botpconfig";
    public static final String TARGET_BILL_TYPE = "targetbilltype";
    public static final String SOURCE_BILL_TYPE = "sourcebilltype";
    public static final String BILL_GENERATOR = "billgenerator";
    public static final String BOTP_ID = "botpid";
    public static final String TENANT_BOTP_ID = "tenantbotpid";
    public static final String BILL_FIELD_RESET_RULE = "billfieldresetrule";
    public static final String BIZ_FLOW = "bizflow";
    public static final String FUNCTION = "function";
    public static final String CONDITION = "condition";
    public static final String CONDITION_STR = "condtionstr";
    /**
     * The _tag key sits beside condtionstr. Both strings must stay spelled exactly as stored,
     * since lookups match the value and not the constant name.
     */
    public static final String CONDITION_STR_TAG = "condtionstr_tag";
    
    public static final String SETTLE_GEN_RULE = "settlegenrule";
    public static final String IM_PUR_IN_BILl = "im_purinbill";
    public static final String IM_OS_PUR_IN_BILl = "im_ospurinbill";
    public static final String BILL_ENTRY = "billentry";
    public static final String BASE_UNIT = "baseunit";
    public static final String BASE_QTY = "baseqty";
    
    public static final String SRC_BILL_ENTRY_ID = "srcbillentryid";
}
