/*
 * Lists field keys of the settlement-relation record and its settlerelationdetail entry. It also
 * holds the code sets of bizdirect, gensequence and pricematchtype, and three relation-type
 * strings. More constants come from BaseSupAndDemConsts, which this class extends.
 */
package kd.scmc.ism.common.consts.field;

public class SettleRelationConsts extends BaseSupAndDemConsts{

    public static final String STATUS = "status";
    public static final String CREATOR = "creator";

    public static final String MODIFIER = "modifier";

    public static final String ENABLE = "enable";

    public static final String CREATE_TIME = "createtime";

    public static final String MODIFY_TIME = "modifytime";

    public static final String MASTER_ID = "masterid";

    /**
     * The key is spelled transitonwer, and lookups match this exact string.
     */
    public static final String TRANSIT_ONWER = "transitonwer";
    public static final String COST_BEAR = "costbear";
    public static final String DAMAGE_COST_BEAR = "damagecostbear";

    public static final String OWNER = "owner";

    public static final String SETTLE_ORG = "settleorg";

    public static final String DESCRIPTION = "description";

    public static final String MATERIAL_GROUP = "materialgroup";

    public static final String TO_OUT_GENERATE_PLAN = "tooutgenerateplan";
    public static final String BIZ_DIRECT = "bizdirect";
    /**
     * bizdirect takes one letter: R, B, N or G, one for each constant here. The blue code is the
     * constant named BULE.
     */
    public static final String BIZ_DIRECT_RED = "R";
    public static final String BIZ_DIRECT_BULE = "B";
    public static final String BIZ_DIRECT_NONE = "N";
    public static final String BIZ_DIRECT_GENERAl = "G";

    public static final String START_EFFECTIVE_DATE = "starteffectivedate";

    public static final String END_EFFECTIVE_DATE = "endeffectivedate";
    public static final String PRIORITY = "priority";

    /**
     * bulerelation keeps the same spelling as BIZ_DIRECT_BULE.
     */
    public static final String BULE_RELATION = "bulerelation";

    /**
     * This holds ism_priceredbill, the same string as IsmParamsConstant.PRICE_RED_BILL.
     */
    public static final String BLUE_BILL_PRICE = "ism_priceredbill";

    /**
     * The value is settlerelationdetail. The keys declared after it cover supplier and demand
     * organisations, warehouses and locations.
     */
    public static final String DT = "settlerelationdetail";
    public static final String SUPPLIER = "supplier";
    //供应销售组织
    public static final String SALEORG = "saleorg";
    //供应仓库所属组织
    public static final String SUPPLIER_WAREHOUSE_ORG = "supplierwarehouseorg";
    public  static final String SUPPLIER_WAREHOUSE = "supplierwarehouse";

    public  static final String SUPPLIER_LOCATION = "supplierlocation";

    public  static final String DEMAND = "demand";
    //需方采购组织
    public  static final String PURORG = "purorg";

    public  static final String DEMAND_WAREHOUSE_ORG = "demandwarehouseorg";

    public  static final String DEMAND_WAREHOUSE = "demandwarehouse";

    public  static final String DEMAND_LOCATION = "demandlocation";

    public  static final String INTER_ORG_SETTLE_RULE = "interorgsettlerule";

    public  static final String IS_SAME_CORPORATE = "issamecorporate";

    //供方生单计划;
    public  static final String SUPPLIER_GENERATE_PLAN = "suppliergenerateplan";
    public  static final String DEMAND_GENERATE_PLAN = "demandgenerateplan";

    public  static final String PRE_SETTLE_RELATIONS = "prerelation";
    
    //是否动态路径
    public static final String IS_DYNA_PATH = "isdynapath";
    //占用顺序 
    public static final String GEN_SEQUENCE = "gensequence";
    /**
     * gensequence takes A or B, and the constant names mark them as out-first and out-last.
     */
    public static final String GEN_SEQUENCE_OUTFRIST = "A";
    public static final String GEN_SEQUENCE_OUTLAST = "B";
    //内部结算生单配置
    public static final String BOTP_ID = "botpid";

    //price_match_type
    public static final String PRICE_MATCH_TYPE = "pricematchtype";
    /**
     * pricematchtype takes "0", "1" or "2", and by name 1 and 2 pair with the supplier and demand
     * sides.
     */
    public static final String PRICE_MATCH_TYPE_SRC = "0";  //与源单价相同
    public static final String PRICE_MATCH_TYPE_SUPPLIER = "1";
    public static final String PRICE_MATCH_TYPE_DEMAND = "2";

    /**
     * These are relation-type strings. supplier and demand equal the SUPPLIER and DEMAND field
     * keys above, so the string alone does not tell a type from a field.
     */
    public static final String RELATION_TYPE_SUPPLIER    = "supplier";
    public static final String RELATION_TYPE_DEMAND      = "demand";
    public static final String RELATION_TYPE_TOOUTER     = "toouter";
    
    public static final String IS_TENANT = "istenant";
    
}
