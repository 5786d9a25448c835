/*
 * Holds the string keys and value codes used by a settlement price generation scheme. They cover
 * the field keys of the target/source column-mapping rows, the five value-selection mode codes,
 * the link-path entry keys and the plugin entry keys. All are compile-time constants.
 * COLS_MAP_FIELDS gathers the keys that make up one mapping row.
 */
package kd.scmc.ism.common.consts.imconst;

/**
 * description: 结算价生成方案
 */
public class SettleGenRuleMappingConsts {

    /*************************************** 结算单方案分录 ***************************************/

    // 目标对象
    public static final String TARGET_OBJ = "tgtentity";

    // 来源单据
    public static final String SOURCE_BILL = "srcentity";

    // 字段映射
    public static final String COLS_MAP = "colsmap";

    // 字段名
    public static final String TARGET_OBJ_COL = "targetobjcol";

    // 字段名
    public static final String TARGET_OBJ_COL_KEY = "targetobjcolkey";

    // 字段编号
    public static final String TARGET_OBJ_COLNO = "targetobjcolno";

    // 取值方式
    public static final String SELECT_VALUE = "selectvalue";

    /**
     *  取值方式常量
     *  0:来源字段
     *  1:结价路径
     *  2:常量
     *  3:公式
     *  4:条件取值
     * */
    public static final String SELECT_VALUE_SOURCE_FIELD="0";
    /**
     * The mode codes are strings, not ints, so a value read from SELECT_VALUE must be compared
     * with equals against these constants; the text "1" never equals the number 1.
     */
    public static final String SELECT_VALUE_SETTLE_PATH="1";
    public static final String SELECT_VALUE_CONST="2";
    public static final String SELECT_VALUE_FORMULA="3";
    public static final String SELECT_VALUE_CONDITION="4";

    // 取值说明
    public static final String VALUE_DESC = "valuedesc";

    // 取值标识
    public static final String VALUE_KEY = "valuekey";

    // 取值说明
    public static final String VALUE_KEY_INFO = "valuekeyinfo";

    // 取值标识Tag
    public static final String VALUE_KEY_INFO_TAG = "valuekeyinfo_tag";

    /**
     * Lists the nine field keys of one mapping row in this order: the eight constants from
     * TARGET_OBJ_COL through VALUE_KEY_INFO_TAG, then the literal "entryplugin", which has no
     * constant of its own. TARGET_OBJ, SOURCE_BILL and COLS_MAP are not in this list.
     */
    public static final String[] COLS_MAP_FIELDS = new String[]{TARGET_OBJ_COL, TARGET_OBJ_COL_KEY, TARGET_OBJ_COLNO, SELECT_VALUE, VALUE_DESC, VALUE_KEY, VALUE_KEY_INFO, VALUE_KEY_INFO_TAG, "entryplugin"};

    /*************************************** 结算单方案分录 ***************************************/


    /*************************************** 结价路径分录 ***************************************/
    // 结算单分录
    public static final String RULE_ENTRY = "ruleentry";

    // 结算规则Key
    public static final String RULE_KEY = "rulekey";

    // 关联分录
    public static final String LINK_MAP = "linkmap";

    // 本结算单分录实体key
    public static final String TARGET_ENTRY_KEY = "targetentrykey";

    // 本结算单关联分录key
    public static final String TARGET_LINK_ENTRY_KEY = "targetlinkentrykey";

    // 来源单据分录实体key
    public static final String SOURCE_ENTRY_KEY = "sourceentrykey";

    // 来源单据关联分录实体key
    public static final String SOURCE_LINK_ENTRY_KEY = "sourcelinkentrykey";


    // 关联单据规则
    public static final String RECORD_LINK = "recordlink";
    /*************************************** 结价路径分录 ***************************************/

    // 插件分录
    public static final String PLUGIN_ENTRY = "pluginentry";

    // 插件类
    public static final String PLUGIN_CLASS = "pluginclass";

    // 插件描述
    public static final String PLUGIN_DESCRIPTION = "plugindescription";

}
