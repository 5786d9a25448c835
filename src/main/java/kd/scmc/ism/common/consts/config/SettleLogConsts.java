/*
 * Holds the keys of the ism_settlelog entity, which records for an upstream business bill how many
 * settlement bills should and did get created. It also holds the codes for the overall create
 * status and for each bill's status. Beyond constants, it builds query field strings.
 * getSettleLogInfo prefixes an entry field with the entryentity key, and buildEntryFields joins
 * several such paths, each aliased back to its bare name. NO_SUCCESS_STATUS is private and reached
 * only through getNoSuccessStatus.
 */
package kd.scmc.ism.common.consts.config;

public class SettleLogConsts {

	/**
	 * Entity key; it has the same value as ISMEntityName.SETTLE_LOG.
	 */
	public final static String DT = "ism_settlelog";

	//ID
	public final static String ID = "id";
	//上游业务单据ID
	public final static String SOURCEBILL_ID = "sourceid";
	//上游业务单据最终编号
	public final static String SOURCEBILL_NUM = "sourcenum";
	//上游业务单据类型
	public final static String SOURCEBILL_TYPE = "sourcetype";
	//应生成结算单数
	public final static String SHOULDCOUNT = "shouldcount";
	//实际生成结算单数
	public final static String ACTUALCOUNT = "actualcount";
	//生成结算单状态
	public final static String CREATE_STATUS = "createstatus";
	//业务流向
	public final static String BIZ_DIRECTION = "direction";
	//业务单据日期
	public final static String CREATE_DATE = "createdate";

	//生成结算单状态-全部成功
	public final static String STATUS_ALL_SUCCESS = "A";
	//生成结算单状态-全部保存成功
	public final static String STATUS_ALL_SAVE_SUCCESS = "E";
	//生成结算单状态-部分成功
	public final static String STATUS_PART_SUCCESS = "B";
	//生成结算单状态-全部失败
	public final static String STATUS_ALL_FAIL = "C";
	//生成结算单状态-全部删除
	public final static String STATUS_ALL_DELETE = "D";
	//生成结算单状态-正在生成
	public final static String STATUS_GENERATING = "W";
	//生成结算单状态-上下游关系不符合规则，未生成结算单
	public final static String STATUS_UNMATCH_RELATION = "U";
	//生成结算单状态-由于业务参数未同时勾选，未生成结算单
	public final static String STATUS_NONE_GENERATE_BILL = "N";

	/**
	 * Codes counted as already generated are A, E, B and W. B and W are also in NO_SUCCESS_STATUS,
	 * so a log in either state belongs to both groups.
	 */
	public final static String[] ALREADY_GENERATE_STATUS = {STATUS_ALL_SUCCESS,STATUS_ALL_SAVE_SUCCESS,STATUS_PART_SUCCESS,STATUS_GENERATING};
	//未成功生成状态
	private final static String[] NO_SUCCESS_STATUS = {STATUS_PART_SUCCESS,STATUS_ALL_FAIL,STATUS_ALL_DELETE,STATUS_GENERATING,STATUS_UNMATCH_RELATION,STATUS_NONE_GENERATE_BILL};

	//分录
	public final static String ENTRYE = "entryentity";
	//业务追溯号
	public final static String BIZ_TRACE_NO = "biztraceno";
	//供应云结算组织
	public final static String SUPSETTLE_ORG = "supsettleorg";
	//需求云对方结算组织
	public final static String OPPOSITE_ORG = "oppositeorg";
	//结算单据ID
	public final static String SETTLEBILL_ID = "settlebillid";
	//结算单据Number
	public final static String SETTLEBILL_NO = "settlebillno";
	//结算单类型
	public final static String SETTLEBILL_TYPE = "settlebilltype";
	//结算单名称
	public final static String SETTLEBILL_TYPE_NAME = "settlebilltypename";
	//结算单业务数据
	public final static String SETTLEBILL_DATA = "settlebilldata";
	//结算日期
	public final static String SETTLE_DATE = "settledate";
	//是否创建成功
	public final static String ISCREAT = "iscreat";
	//是否核销
	public final static String ISWRITE_OFF = "iswriteoff";
	//结算单失败原因
	public final static String BILLFAILCAUSE = "billfailcause";
	//按关系生成
	public final static String SETTLE_RELATION = "settlerelation";
	public final static String BOTP_ID = "botpid";


	//结算路径
	public final static String SETTLE_PATH = "settlepath";
	//结算路径文本
	public final static String SETTLE_PATH_TEXT = "settlepathtext";
	//失败原因
	public final static String FAIL_REASON = "failcause";
	//结算单据状态
	public final static String BILL_STATUS = "billstatus";
	/**
	 * These entry keys are distinct from supsettleorg above, so reading one in place of the other
	 * reads a different field.
	 */
	public final static String E_SUPSETTLE_ORG = "esupsettleorg";
	public final static String E_DEMAND_ORG = "edemandorg";
	public final static String GROUP_KEY = "groupkey";
	//结算单据状态-未生成
	public final static String BILL_STATUS_UN_GENERATE = "0";
	//结算单据状态-暂存
	public final static String BILL_STATUS_UN_SAVE = "1";
	//结算单据状态-已保存
	public final static String BILL_STATUS_SAVE = "2";
	//结算单据状态-已提交
	public final static String BILL_STATUS_SUBMIT = "3";
	//结算单据状态-已审核
	public final static String BILL_STATUS_AUDIT = "4";
	//结算单据状态-已删除
	public final static String BILL_STATUS_DELETE = "5";

	public final static String GROUP_NUMBER = "groupnumber";
	/**
	 * Key of the relation type field; its codes are the four values that follow.
	 */
	public final static String RELATION_TYPE = "relationtype";
	public final static String RELATION_TYPE_SUPPLIER = "supplier";
	public final static String RELATION_TYPE_DEMAND = "demand";
	public final static String RELATION_TYPE_TOOUTER = "toouter";
	public final static String RELATION_TYPE_OTHER = "other";

	//缓存id
	public final static String SETTLE_PROGRESS_CACHE_ID = "settle_progress_appcache_id";


	/**
	 * Returns the six codes B, C, D, W, U and N, which is every create status except A and E.
	 */
	public static String[] getNoSuccessStatus(){
		return NO_SUCCESS_STATUS;
	}

	/**
	 * 拼接FieldKey
	 */
	public static String getSettleLogInfo(String entry){
		// Builds a dotted entry path: for example, "settlebillid" gives
		// "entryentity.settlebillid". A null entry makes String.concat throw NullPointerException.
		return ENTRYE.concat(".").concat(entry);
	}

	/**
	 * 
	 * 构造单据查询字段
	 * 
	 */
	public final static String buildEntryFields(String... entryFields){
		// Each field becomes "path as alias", and the items are joined by commas with no space.
		// For example, ("settlebillid", "iscreat") gives "entryentity.settlebillid as
		// settlebillid,entryentity.iscreat as iscreat". With no arguments the result is the empty
		// string.
		final StringBuilder entryFieldStr = new StringBuilder();
		for(String entryField:entryFields) {
			// The comma goes only before the second and later items, so the result has no leading
			// or trailing separator.
			if(entryFieldStr.length()!=0) {
				entryFieldStr.append(',');
			}
			entryFieldStr.append(getSettleLogInfo(entryField));
			entryFieldStr.append(" as ");
			entryFieldStr.append(entryField);
		}
		return entryFieldStr.toString();
	}


}
