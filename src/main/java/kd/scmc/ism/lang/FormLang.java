/*
 * Supplies the prompt, error and caption texts of the settlement forms as stateless static
 * methods, each returning a string looked up by ResManager.loadKDString under a resource key, with
 * the Chinese literal passed alongside it. Calls need no order and share no state. Messages that
 * carry a row number, name or count fill it in one of two ways: String.format on a %s placeholder
 * after the lookup, or extra arguments handed to loadKDString for {0}-style placeholders. Nearly
 * every key lives in the scmc-ism-form project; plsSelectData reads from bos-form-mvc, and
 * billNotExistSettlePriceTable returns its key without any lookup.
 */
package kd.scmc.ism.lang;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.scmc.ism.common.utils.CommonUtils;

/**
 * 统一管理界面提示信息字符串
 *
 */
public class FormLang {

	public static String plsSelectSupplier() {
		return ResManager.loadKDString("请选择供方结算组织。","PlsSelectSupplier", "scmc-ism-form");
	}

	public static String plsSelectTargetBillType() {
		return ResManager.loadKDString("请选择目标单据对象。","PlsSelectTargetBillType", "scmc-ism-form");
	}

	public static String plsSelectPriceRuleField() {
		return ResManager.loadKDString("请选择取价规则字段。","PlsSelectPriceRuleField", "scmc-ism-form");
	}

	public static String plsSelectBizTimeRange() {
		// Translations are found by key, not by method name, so this key must stay as it is or the
		// message loses its existing translations; the same holds wherever a key differs from its
		// method name.
		return ResManager.loadKDString("请选择业务日期范围。","ProcessCenterFormPlugin_2", "scmc-ism-form");
	}

	/**
	 * 请选择一条单据查看
	 * @return
	 */
	public static String plsSelectOneBillCheck() {
		return ResManager.loadKDString("请选择一条单据查看。","PlsSelectOneBillCheck", "scmc-ism-form");
	}


	/**
	 * 请选择要执行的数据。
	 */
	public static String PlsSelectExcuteData() {
		// PlsSelectExcuteData, plsSelectExecuteData and plsSelectExecuteRows return the same
		// Chinese text under three keys, and each key is translated on its own.
		return ResManager.loadKDString("请选择要执行的数据。","PlsSelectExcuteData", "scmc-ism-form");
	}



	/**
	 * 请选择至少一条单据进行结算。
	 *
	 */
	public static String plsSelectOneBillSettle() {
		// Settle and unsettle prompts are kept apart by their keys, PlsSelectOneBillSettle and
		// PlsSelectOneBillUnSettle.
		return ResManager.loadKDString("请选择至少一条单据进行结算。","PlsSelectOneBillSettle", "scmc-ism-form");
	}
	/**
	 * 请选择至少一条单据进行反结算。
	 *
	 */
	public static String plsSelectOneBillUnSettle() {
		return ResManager.loadKDString("请选择至少一条单据进行反结算。","PlsSelectOneBillUnSettle", "scmc-ism-form");
	}

	/**
	 * 请选择至少一条“未删除”且不存在结算记录的虚单删除。
	 * @return
	 */
	public static String plsSelectOneNoDeleteAndRecordBill() {
		return ResManager.loadKDString("请选择至少一条“未删除”且不存在结算记录的虚单删除。","PlsSelectOneNoDeleteAndRecordBill", "scmc-ism-form");
	}




	/**
	 * 请选择当前行的“源单据对象”及“目标单据对象”。
	 */
	public static String plsSelectCurLineSourceAndTargetBillType() {
		return ResManager.loadKDString("请选择当前行的“源单据对象”及“目标单据对象”。","SettleGeneratePlanEdit_1", "scmc-ism-form");
	}


	/**
	 * 请填写第 1 行的源单据对象和目标单据对象。
	 * @return
	 */
	public static String plsFillSourceAndTargetBill(Integer lineseq) {
		// The lookup runs first, then String.format puts lineseq into %s; lineseq 3 gives
		// "请填写第3行的源单据对象和目标单据对象。", and a null Integer prints as "null".
		return String.format(ResManager.loadKDString("请填写第%s行的源单据对象和目标单据对象。","PlsFillSourceAndTargetBill", "scmc-ism-form"),lineseq);
	}


	/**
	 * 请先选择“正向结算路径”。
	 */
	public static String plsSelectPosSettleRelation() {
		// The key PlsSelectBuleRelation does not follow the method name.
		return ResManager.loadKDString("请先选择“正向结算路径”。","PlsSelectBuleRelation", "scmc-ism-form");
	}



	/**
	 * 请选择基本信息的供应方结算组织。
	 */
	public static String plsSelectHeadSupplier() {
		// This key and the one below share the SettleRelationsEdit_ prefix with
		// bizDirectNotAllowGeneral, so they are numbered _0, _1 and _2.
		return ResManager.loadKDString("请选择基本信息的供应方结算组织。","SettleRelationsEdit_0", "scmc-ism-form");
	}

	/**
	 * 请选择基本信息的需求方结算组织。
	 */
	public static String plsSelectHeadDemand() {
		return ResManager.loadKDString("请选择基本信息的需求方结算组织。","SettleRelationsEdit_1", "scmc-ism-form");
	}


	/**
	 * 请选择当前行“%s”
	 * @param key
	 * @return
	 */
	public static String plsSelectCurrentLine(String key) {
		// The caller passes the display name of the field, which lands inside the quotes, e.g.
		// "请选择当前行“仓库”。".
		return String.format(ResManager.loadKDString("请选择当前行“%s”。","PlsSelectCurrentLine", "scmc-ism-form"), key);
	}


	/**
	 *部分仓库已启用仓位管理，请选择仓位。
	 */
	public static String partHouseOrgEnableLocation() {
		// Has no row number, unlike the supplier and demand variants below, which name the row
		// through lineseq.
		return ResManager.loadKDString("部分仓库已启用仓位管理，请选择仓位。","PartHouseOrgEnable", "scmc-ism-form");
	}


	/**
	 * 第 1 行“供应方仓库”已启用库位管理，请选择供应方库位。
	 */
	public static String supplierWareHouseOrgEnableLocation(Integer lineseq) {
		return String.format(ResManager.loadKDString("第%s行“供应方仓库”已启用库位管理，请选择供应方库位。","SupplierWareHouseOrgEnable", "scmc-ism-form"),lineseq);
	}


	/**
	 *第 1 行“需求方仓库”已启用库位管理，请选择需求方库位。
	 */
	public static String demandWareHouseOrgEnableLocation(Integer lineseq) {
		return String.format(ResManager.loadKDString("第%s行“需求方仓库”已启用库位管理，请选择需求方库位。","DemandWareHouseOrgEnable", "scmc-ism-form"),lineseq);
	}


	/**
	 * 请选择目标单据对象。
	 * @return
	 */
	public static String plsSelectTargetBillObj() {
		// Same Chinese text as plsSelectTargetBillType, under its own key.
		return ResManager.loadKDString("请选择目标单据对象。","PlsSelectTargetBillObj", "scmc-ism-form");
	}



	/**
	 * 	请选择目标字段名称。
	 * @return
	 */
	public static String plsSelectTargetField() {
		return ResManager.loadKDString("请选择目标字段名称。","PlsSelectTargetField", "scmc-ism-form");
	}

	/**
	 * 没有符合所需供应方结算组织、需求方结算组织的结算路径。
	 * @return
	 */
	public static String noMatchRelationsWithSupAndDem() {
		return ResManager.loadKDString("没有符合所需供应方结算组织、需求方结算组织的结算路径。","NoMatchRelationsWithSupAndDem", "scmc-ism-form");
	}

	/**
	 * 选定的字段类型不符合要求。
	 * @return
	 */
	public static String noMatchSelectField() {
		return ResManager.loadKDString("选定的字段类型不符合要求。","SelectFieldNotMatch", "scmc-ism-form");
	}

	/**
	 * 未查询到数据。
	 * @return
	 */
	public static String noQueryData() {
		return ResManager.loadKDString("未查询到数据。","QueryNoData", "scmc-ism-form");
	}

	/**
	 * 当前单据未关联生成财务应收单或财务应付单。
	 * @return
	 */
	public static String notGenerateARorAP() {
		return ResManager.loadKDString("当前单据未关联生成财务应收单或财务应付单。","NotGenerateARorAP", "scmc-ism-form");
	}

	/**
	 * 当前单据未生成内部结算单据。
	 * @return
	 */
	public static String notGenerateInnerSettleBill() {
		return ResManager.loadKDString("当前单据未生成内部结算单据。","notGenerateInnerSettleBill", "scmc-ism-form");
	}

	/**
	 * 请选择“供应方结算组织”或“需求方结算组织”。
	 * @return
	 */
	public static String noInputOrgInfo(){
		return ResManager.loadKDString("请选择“供应方结算组织”或“需求方结算组织”。","noInputOrgInfo", "scmc-ism-form");
	}

	/**
	 * 结算成功。
	 * @return
	 */
	public static String successSettle(){
		return ResManager.loadKDString("结算成功。","SettleSuccess", "scmc-ism-form");
	}

	/**
	 * 反结算成功。
	 * @return
	 */
	public static String successUnsettle(){
		return ResManager.loadKDString("反结算成功。","UnSettleSuccess", "scmc-ism-form");
	}

	/**
	 * 所选单据中存在结算失败情况。
	 * @return
	 */
	public static String failSettle() {
		return ResManager.loadKDString("所选单据中存在结算失败情况。","SettleFail2", "scmc-ism-form");
	}

	/**
	 * 选中的单据中存在反结算失败。
	 * @return
	 */
	public static String failUnSettle() {
		return ResManager.loadKDString("选中的单据中存在反结算失败。","UnSettleFail", "scmc-ism-form");
	}

	/**
	 * 分录第2行的“单据生成处理器”、“BOTP转换规则标识”和“跨租户BOTP标识”不能同时为空。
	 * @param seq
	 * @return
	 */
	public static String botpGenAndBOTPCanNotBeNull(Object seq) {
		// seq is Object because String.format renders %s through String.valueOf, so Integer 2 and
		// String "2" both give "分录第2行…".
		return String.format(ResManager.loadKDString("分录第%s行的“单据生成处理器”、“BOTP转换规则标识”和“跨租户BOTP标识”不能同时为空。","ISM-E-272288", "scmc-ism-form"),seq);
	}

	/**
	 * 分录第4行的“结算单生成配置”、“BOTP转换规则标识”和“跨租户BOTP标识”不能同时为空。
	 * ISM-E-272289
	 * @param seq
	 * @return
	 */
	public static String settleGenConfigAndBOTPCanNotBeNull(Object seq) {
		// Same pattern as botpGenAndBOTPCanNotBeNull, but the first field named is the settle
		// generation config.
		return String.format(ResManager.loadKDString("分录第%s行的“结算单生成配置”、“BOTP转换规则标识”和“跨租户BOTP标识”不能同时为空。","ISM-E-272289","scmc-ism-form"),seq);
	}

	/**
	 * 控件“%s”不存在。
	 * @param codeEditKey
	 * @return
	 */
	public static String controlNotExist(String codeEditKey) {
		return String.format(ResManager.loadKDString("控件“%s”不存在。","ControlNotExist", "scmc-ism-form"),codeEditKey);
	}


	/**
	 * 数据不存在，请检查单据对象和单据编号。
	 * @return
	 */
	public static String curBillNotExist() {
		return ResManager.loadKDString("数据不存在，请检查单据对象和单据编号。","SettleLogEdit_0", "scmc-ism-form");
	}

	/**
	 * “结算检查”第%s行数据不存在，请检查单据对象、单据编号。
	 * @param index
	 * @return
	 */
	public static String billNotExist(int index) {
		// index goes into the text unchanged, with no +1 as in PlsSelectIndex, so the caller must
		// pass the row number it wants shown.
		return String.format(ResManager.loadKDString("“结算检查”第%s行数据不存在，请检查单据对象、单据编号。","IsmFuncPricingValidateEdit_0", "scmc-ism-form"), index);
	}

	/**
	 * 供应方结算组织不能为空。
	 * @return
	 */
	public static String supplierNotAlloEmpty() {
		return ResManager.loadKDString("供应方结算组织不能为空。","ProcessCenterFormPlugin_0", "scmc-ism-form");
	}

	/**
	 * 单据类型
	 * @return
	 */
	public static String billTypeCaption() {
		// Captions carry no closing punctuation because they label columns or dialogs rather than
		// form sentences.
		return ResManager.loadKDString("单据类型","IsmFuncValidateFromPlugin_0", "scmc-ism-form");
	}

	/**
	 * 源单据对象
	 * @return
	 */
	public static String sourceBillObjCaption() {
		return ResManager.loadKDString("源单据对象","SettleGeneratePlanEdit_0", "scmc-ism-form");
	}


	/**
	 * 脚本过大，将被截断。
	 * @return
	 */
	public static String scriptTooLong() {
		return ResManager.loadKDString("脚本过大，将被截断。","KSQLExpPlugin_3", "scmc-ism-form");
	}

	/**
	 * 第2行的“源单据对象”及“目标单据对象”重复。
	 * @return
	 */
	public static String targetAndSourceRepeat(Integer lineseq) {
		// lineseq is the row whose source and target pair repeats an earlier row, shown as given.
		return String.format(ResManager.loadKDString("第%s行的“源单据对象”及“目标单据对象”重复。","TargetAndSourceRepeat", "scmc-ism-form"), lineseq);
	}

	/**
	 * 转入后台处理成功，请稍候刷新查看执行结果。
	 * @return
	 */
	public static String turnToBackRuning() {
		return ResManager.loadKDString("转入后台处理成功，请稍候刷新查看执行结果。","turnToBackRuning", "scmc-ism-form");
	}

	/**
	 * 解锁完成。
	 * @return
	 */
	public static String releaseLockFinish() {
		return ResManager.loadKDString("解锁完成。","releaseLockFinish", "scmc-ism-form");
	}

	/**
	 * 请选择目标字段名称。
	 * @return
	 */
	public static String plsSelectTagFieldName() {
		// plsSelectTagFieldName and conditonDimIsEmpty return the same text as
		// plsSelectTargetField, each under its own key.
		return ResManager.loadKDString("请选择目标字段名称。","PlsSelectTagFieldName", "scmc-ism-form");
	}

	/**
	 * 请选择目标字段名称。
	 * @return
	 */
	public static String conditonDimIsEmpty() {
		return ResManager.loadKDString("请选择目标字段名称。","ConditonDimIsEmpty_1", "scmc-ism-form");
	}

	/**
	 * 单据过滤条件设置错误： %s。
	 * @return
	 */
	public static String billFitlerErro(String erroMessage) {
		// The error text from the filter check is placed after the colon, so it should be a
		// fragment without its own closing full stop.
		return String.format(ResManager.loadKDString("单据过滤条件设置错误： %s。","billFitlerErro", "scmc-ism-form"),erroMessage);
	}

	/**
	 * 匹配条件设置错误：%s。
	 * @return
	 */
	public static String matchConditionErro(String erroMessage) {
		return String.format(ResManager.loadKDString("匹配条件设置错误：%s。","matchConditionErro", "scmc-ism-form"),erroMessage);
	}

	/**
	 * ‘(’ 比 ‘)’少
	 * @return
	 */
	public static String leftMoreErro() {
		// Returns the text for fewer ‘(’ than ‘)’; rightMoreErro below returns the text for more
		// ‘(’ than ‘)’.
		return ResManager.loadKDString("‘(’少于‘)’","leftMoreErro", "scmc-ism-form");
	}

	/**
	 * ‘(’ 比 ‘)’多
	 * @return
	 */
	public static String rightMoreErro() {
		return ResManager.loadKDString("‘(’多于‘)’","rightMoreErro", "scmc-ism-form");
	}


	/**
	 * 请选择“xxx”。
	 * @return
	 */
	public static String plsSelect(String fieldName) {
			return String.format(ResManager.loadKDString("请选择“%s”。","PlsSelect", "scmc-ism-form"),fieldName);
		}

	/**
	 * 请选择第N行xxx。
	 * @return
	 */
	public static String PlsSelectIndex(String fieldName,int i) {
			// i is zero-based and 1 is added before formatting, so i = 0 yields "请选择第1行的“字段”。";
			// the positional %1$s and %2$s let a translation swap the order of row and field.
			return String.format(ResManager.loadKDString("请选择第%1$s行的“%2$s”。","PlsSelectIndex", "scmc-ism-form"),i+1,fieldName);
		}


	/**
	 * 请选择要执行的数据。
	 * @return
	 */
	public static String plsSelectExecuteData() {
		return ResManager.loadKDString("请选择要执行的数据。","PlsSelectExecuteData", "scmc-ism-form");
	}


	/**
	 * 没有选中行。
	 * @return
	 */
	public static String noSelectLine() {
		return ResManager.loadKDString("没有选中行。","noSelectLine", "scmc-ism-form");
	}

	public static String PlsLineInsertConsts(Collection<Integer> seqs) {
		// seqs is rendered by its toString, which for standard JDK collections gives brackets, so
		// [2, 5] yields "请录入第[2, 5]行的常量。"; an empty collection gives "[]", and a null one throws
		// before formatting.
		return String.format(ResManager.loadKDString("请录入第%s行的常量。","PlsLineInsertConsts", "scmc-ism-form"),seqs.toString());
	}


	/**
	 * 请输入业务参数信息。
	 * @return
	 */
	public static String plsInsertParamInfo() {
		return ResManager.loadKDString("请输入业务参数信息。","plsInsertParamInfo", "scmc-ism-form");
	}



	/**
	 * 请填写第%s行的条件或常量。
	 * @param eptEntrySeq
	 * @return
	 */
	public static String plsInsetConditionOrFormula(List<String> eptEntrySeq) {
		// The list is turned into text by CommonUtils.transToStr, unlike PlsLineInsertConsts,
		// which relies on toString.
		return String.format(ResManager.loadKDString("请填写第%s行的条件或常量。","plsInsetConditionOrFormula", "scmc-ism-form"),CommonUtils.transToStr(eptEntrySeq));
	}

	/**
	 * 取价失败，当前单据无法生成结算单据。
	 * @return
	 */
	public static String pricingValidateFail() {
		return ResManager.loadKDString("取价失败，当前单据无法生成结算单据。","pricingValidateFail", "scmc-ism-form");
	}

	/**
	 * “结算检查”第%s行取价失败，当前单据无法生成结算单据
	 * @param rowIndex
	 * @return
	 */
	public static String pricingValidateFail(int rowIndex) {
		// Overloads the no-argument pricingValidateFail; this form names the check row and uses
		// its own key.
		return String.format(ResManager.loadKDString("“结算检查”第%s行取价失败，当前单据无法生成结算单据。","IsmFuncPricingValidateEdit_1", "scmc-ism-form"),rowIndex);
	}

	/**
	 * 请填写“结算检查”第%s行“单据编号”。
	 * @return
	 */
	public static String plsInputBillNo(String seqs) {
		// seqs arrives already as text, so the caller decides how several row numbers are joined.
		return String.format(ResManager.loadKDString("请填写“结算检查”第%s行“单据编号”。","plsInputBillNo", "scmc-ism-form"),seqs);
	}

	/**
	 * 该单据不存在结算记录。
	 * @return
	 */
	public static String billNotExistSettleLog() {
		return ResManager.loadKDString("该单据不存在结算记录。","billNotExistSettleLog", "scmc-ism-form");
	}

	/**
	 * 返回未本地化的标识文本
	 * @return
	 */
	public static String billNotExistSettlePriceTable() {
		// No lookup is done: the key itself is returned, so the same identifier comes back in
		// every language.
		return "billNotExistSettlePriceTable";
	}

	/**
	 * 请选择字段。
	 * @return
	 */
	public static String plsSelectField() {
		return ResManager.loadKDString("请选择字段","plsSelectField", "scmc-ism-form");
	}

	/**
	 * 选择。
	 * @return
	 */
	public static String plsSelectField(String localeValue) {
		// Overload of plsSelectField; localeValue completes "选择%s" and gives a caption such as a
		// dialog title rather than a sentence.
		return String.format(ResManager.loadKDString("选择%s","plsSelectField2", "scmc-ism-form"),localeValue);

	}

	/**
	 * 请选择一行数据。
	 * @return
	 */
	public static String plsSelectData() {
		// This key belongs to the bos-form-mvc project, not to scmc-ism-form.
		return ResManager.loadKDString("请选择一行数据。","AbstractListView_2", "bos-form-mvc");
	}

	/**
	 * 全部失败
	 * @return
	 */
	public static String allFail() {
		// allFail and partFail are short result labels, told apart by the _2 and _3 keys.
		return ResManager.loadKDString("全部失败","IsmFuncPricingValidateEdit_2", "scmc-ism-form");
	}

	/**
	 * 部分失败
	 * @return
	 */
	public static String partFail() {
		return ResManager.loadKDString("部分失败","IsmFuncPricingValidateEdit_3", "scmc-ism-form");
	}

	public static String overMaxDataLimit(int maxLimit) {
		// maxLimit is the number of rows shown; 1000 gives "仅展示前1000条。".
		return String.format(ResManager.loadKDString("当前查询结果超过系统最大可展示数量，仅展示前%s条。","overMaxDataLimit", "scmc-ism-form"),maxLimit);
	}

	/**
	 * 选择的数据过多，只展示%s条数据
	 * @param count
	 * @return
	 */
	public static String tooMuchData(int count) {
		return String.format(ResManager.loadKDString("选择的数据过多，只展示%s条数据。","IsmFuncPricingValidateEdit_5", "scmc-ism-form"),count);
	}

	/**
	 * 只有全部审核成功、全部保存成功、部分保存成功、结算执行中的单据才允许反结算，请重新选择。
	 * @return
	 */
	public static String notAllowUnsettle() {
		// The allowed states are listed only in this text; changing them needs this text and its
		// translations changed to match.
		return ResManager.loadKDString("只有全部审核成功、全部保存成功、部分保存成功、结算执行中的单据才允许反结算，请重新选择。","IsmFuncPricingValidateEdit_6", "scmc-ism-form");
	}

	/**
	 * 结算结果为全部审核成功的单据不允许重复结算，请重新选择。
	 * @return
	 */
	public static String notAllowSettle() {
		return ResManager.loadKDString("结算结果为全部审核成功的单据不允许重复结算，请重新选择。","IsmFuncPricingValidateEdit_7", "scmc-ism-form");
	}

	/**
	 * 跨租户结算路径的“业务方向”不支持设置为“正反向业务通用”。
	 * @return
	 */
	public static String bizDirectNotAllowGeneral() {
		return ResManager.loadKDString("跨租户结算路径的“业务方向”不支持设置为“正反向业务通用”。","SettleRelationsEdit_2", "scmc-ism-form");
	}


	/**
	 * 请选择“供应方结算组织”或“需求方结算组织”。
	 * @return
	 */
	public static String plsSelectSupplierOrDemand(){
		// Same text as noInputOrgInfo, under a different key.
		return ResManager.loadKDString("请选择“供应方结算组织”或“需求方结算组织”。","plsSelectSupplierOrDemand", "scmc-ism-form");
	}

	/**
	 * 目标字段不能为空
	 * @return
	 */
	public static String targetFieldCannotBeEmpty() {
		return ResManager.loadKDString("目标字段不能为空","targetFieldCannotBeEmpty", "scmc-ism-form");
	}


	/**
	 * 字段不存在
	 * @return
	 */
	public static String fieldNotExist() {
		return ResManager.loadKDString("字段不存在","fieldNotExist", "scmc-ism-form");

	}


	/**
	 * 字段错误
	 * @return
	 */
	public static String fieldError() {
		return ResManager.loadKDString("字段错误","fieldError", "scmc-ism-form");
	}


	/**
	 * 请选择“供应方结算组织”。
	 * @return
	 */
	public static String noInputSupOrgInfo() {
		return ResManager.loadKDString("请选择“供应方结算组织”。","noInputSupOrgInfo", "scmc-ism-form");
	}

	/**
	 * 请选择“业务对象”。
	 * @return
	 */
	public static String noInputBusinessBillInfo() {
		return ResManager.loadKDString("请选择“业务对象”。","noInputBusinessBillInfo", "scmc-ism-form");
	}

	/**
	 * 请选择要执行的数据。
	 * @return
	 */
	public static String plsSelectExecuteRows() {
		return ResManager.loadKDString("请选择要执行的数据。","plsSelectExecuteRows", "scmc-ism-form");
	}

	/**
	 * 取价结果
	 * @return
	 */
	public static String batchPriceValidateCaption() {
		return ResManager.loadKDString("取价结果","batchPriceValidateCaption", "scmc-ism-form");
	}

	public static String arApExistNotAllowPrice(String billNos) {
		// billNos is not handled by String.format; it is passed to loadKDString to fill {0}, so
		// several numbers must already be joined into one string.
		return ResManager.loadKDString("单据编号“{0}”已存在下游应收/应付单据，不允许取价。请先删除下游单据后重试。","arApExistNotAllowPrice", "scmc-ism-form", billNos);
	}

	public static String verifiedQtyNotAllowPrice() {
		// Quantity check counterpart of arApExistNotAllowPrice; the two advice texts below repeat
		// the closing hints of these messages on their own.
		return ResManager.loadKDString("“已核销基本数量”或“已核销数量”不为0，不允许取价。请反核销后重试。","verifiedQtyNotAllowPrice", "scmc-ism-form");
	}

	public static String arApOpAdvice() {
		return ResManager.loadKDString("请先删除下游单据后重试","arApOpAdvice", "scmc-ism-form");
	}

	public static String verifiedOpAdvice() {
		return ResManager.loadKDString("请反核销后重试","verifiedOpAdvice", "scmc-ism-form");
	}

	public static String rowNoField() {
		// A single-word label, to be joined with a number by the caller.
		return ResManager.loadKDString("行","rowNoField", "scmc-ism-form");
	}

	public static String arApExistNotAllowConfirm() {
		// Shorter forms of the two price refusal messages, with no bill numbers and no advice.
		return ResManager.loadKDString("已存在下游应收/应付单据，不允许取价","arApExistNotAllowConfirm", "scmc-ism-form");
	}

	public static String verifiedQtyNotAllowConfirm() {
		return ResManager.loadKDString("“已核销基本数量”或“已核销数量”不为0，不允许取价","verifiedQtyNotAllowConfirm", "scmc-ism-form");
	}

	public static String queryFailed() {
		return ResManager.loadKDString("查询失败。","queryFailed","scmc-ism-form");
	}

	public static String billNoCaption() {
		return ResManager.loadKDString("单据编号","billNoCaption","scmc-ism-form");
	}

	public static String dateRangeExceed() {
		// The 31-day figure is literal text, not a parameter, so a different limit needs this text
		// and its translations changed.
		return ResManager.loadKDString("日期范围不允许超过31天，请调整日期范围。","dateRangeExceed","scmc-ism-form");
	}

	public static String fieldMappingNotFound(String billName, String fieldName) {
		// Two placeholders: {0} takes billName and {1} takes fieldName, in argument order.
		return ResManager.loadKDString("单据“{0}”未配置字段“{1}”的映射关系，请检查结算单据映射配置。","fieldMappingNotFound","scmc-ism-form",billName, fieldName);
	}

	public static String billMappingNotFound(String billName) {
		return ResManager.loadKDString("单据“{0}”未配置结算单据映射，请检查结算单据映射配置。","billMappingNotFound","scmc-ism-form",billName);
	}

	public static String noInputPriceBillName() {
		return ResManager.loadKDString("请选择“取价单据名称”。","noInputPriceBillName","scmc-ism-form");
	}

	public static String noInputPriceBillNo() {
		return ResManager.loadKDString("请输入“取价单据编号”。","noInputPriceBillNo","scmc-ism-form");
	}

	public static String batchPriceComplete() {
		return ResManager.loadKDString("取价完成，取价结果详情可操作“查看”联查取价日志。","batchPriceComplete","scmc-ism-form");
	}

	public static String callInventoryCheckFail() {
		return ResManager.loadKDString("调用存货核算校验接口失败。","callInventoryCheckFail","scmc-ism-form");
	}
	/**
	 * 成功{0}张，失败{1}张。
	 * @param successCount
	 * @param failCount
	 * @return
	 */
	public static String confirmResultSummary(int successCount, int failCount) {
		// The counts are turned into strings with String.valueOf before they reach loadKDString,
		// so 3 and 1 give "成功3张，失败1张。".
		return ResManager.loadKDString("成功{0}张，失败{1}张。","confirmResultSummary","scmc-ism-form"
				,String.valueOf(successCount),String.valueOf(failCount));
	}
	public static String confirmComplete() {
		return ResManager.loadKDString("确认已提交，正在后台执行中。","confirmComplete","scmc-ism-form");
	}
	/**
	 * 确认取价-供方:{0}等{1}张,需方:{2}等{3}张。
	 */
	public static String taskInfoDesc(String supFirst, int supCount, String demFirst, int demCount) {
		// Four placeholders filled in argument order: first supplier bill, supplier count, first
		// demand bill, demand count; the counts are passed as ints, not via String.valueOf as in
		// confirmResultSummary.
		return ResManager.loadKDString("确认取价-供方:{0}等{1}张,需方:{2}等{3}张。","taskInfoDesc","scmc-ism-form",supFirst,supCount,demFirst,demCount);
	}
	/**
	 * 确认失败，请稍后重试。
	 * @return
	 */
	public static String confirmFailed() {
		return ResManager.loadKDString("确认失败，请稍后重试。","confirmFailed","scmc-ism-form");
	}
	/**
	 * 确认结果
	 * @return
	 */
	public static String confirmValidateCaption() {
		return ResManager.loadKDString("确认结果","confirmValidateCaption","scmc-ism-form");
	}

    /**
     * 取价失败。
     * @return
     */
    public static String batchPriceFailed() {
        // batchPriceFailed ends with a full stop and priceFailed does not, so the first reads as a
        // sentence and the second as a short label.
        return ResManager.loadKDString("取价失败。", "batchPriceFailed", "scmc-ism-form");
    }
	/**
	 * 取价失败
	 * @return
     */
	public static String priceFailed() {
		return ResManager.loadKDString("取价失败","priceFailed","scmc-ism-form");
	}
	public static String manualPriceComplete() {
		// Manual counterpart of batchPriceComplete, pointing to the same "查看" log lookup.
		return ResManager.loadKDString("手工取价完成，取价结果详情可操作“查看”联查取价日志。","manualPriceComplete","scmc-ism-form");
	}
	public static String manualPriceFailed() {
		return ResManager.loadKDString("手工取价失败。","manualPriceFailed","scmc-ism-form");
	}
	public static String billNoExceedMaxLength() {
		// The 1000000 limit is literal text, like the 100000 limit in exceedMaxCount below.
		return ResManager.loadKDString("单据编号输入超过1000000字符限制，请减少输入内容。","billNoExceedMaxLength","scmc-ism-form");
	}
	public static String noDataToConfirm() {
		return ResManager.loadKDString("取价成功的数据才可确认，请检查所选分录的取价结果。","noDataToConfirm","scmc-ism-form");
	}
	public static String exceedMaxCount() {
		return ResManager.loadKDString("查询数据量超过100000条，请缩小查询范围后重试。","exceedMaxCount","scmc-ism-form");
	}
	public static String mutexLockFail() {
		// Text for when the mutex lock cannot be taken.
		return ResManager.loadKDString("当前有其他用户正在操作，请稍后重试。","mutexLockFail","scmc-ism-form");
	}
	public static String unconfirmedPriceDataExit() {
		// Asked as a yes-or-no question, since leaving the page discards prices that were not
		// confirmed.
		return ResManager.loadKDString("当前页面的取价结果未确认，退出后本次取价数据将不被保存，是否确定退出？",
				"unconfirmedPriceDataExit","scmc-ism-form");
	}
	public static String priceConfirmAllTip() {
		// A question too: the user confirms before every row is priced and confirmed in one run.
		return ResManager.loadKDString("当前操作将对所有数据进行取价并确认，是否执行？","priceConfirmAllTip","scmc-ism-form");
	}


}
