/*
 * Builds the user-facing messages for inter-organization settlement: operation names, validation
 * and failure texts, and labels for value-conversion steps. Each method loads a localized string
 * from the "scmc-ism-form" resource group through ResManager.loadKDString and, where the message
 * has placeholders, fills in the caller's values. Two placeholder styles are used: String.format
 * with %s or %1$s over the loaded text, or extra loadKDString arguments that fill {0}/{1} slots.
 * The class has no state, so the methods can be called in any order. Some methods build on others,
 * such as botpPushFail calling theEntry and billExecuteOperErro calling getOperName.
 */
package kd.scmc.ism.lang;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.SourceRowReport;
import kd.bos.fs.util.StringUtils;
import kd.bos.util.ExceptionUtils;
import kd.scmc.ism.business.billgenerate.entity.MappingValue;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.sdk.annotation.SdkDeprecated;

public class ModelLang {

	/**
	 * Maps an operation code to its localized display name, and passes any unmapped code such as
	 * "settle" back unchanged. A null op throws NullPointerException, because a Java switch on a
	 * null String does so before any case is tested.
	 */
	public static String getOperName(String op) {
		String operation = null;
		switch (op) {
			case "save":
				operation = ResManager.loadKDString("保存", "SaveOp", "scmc-ism-form");
				break;
			case "delete":
				operation = ResManager.loadKDString("删除", "DeleteOp", "scmc-ism-form");
				break;
			case "submit":
				operation = ResManager.loadKDString("提交", "SubmitOp", "scmc-ism-form");
				break;
			case "unsubmit":
				operation = ResManager.loadKDString("撤销", "UnSubmitOp", "scmc-ism-form");
				break;
			case "audit":
				operation = ResManager.loadKDString("审核", "AuditOp", "scmc-ism-form");
				break;
			case "unaudit":
				operation = ResManager.loadKDString("反审核", "UnAuditOp", "scmc-ism-form");
				break;
			default:
				operation = op;
				break;
		}
		return operation;
	}

	/**
	 * The settle, resettle and unsettle names are separate methods because getOperName has no case
	 * for them; passing "settle" to getOperName would return the raw code.
	 */
	public static String settleOp() {
		return ResManager.loadKDString("结算", "settleOp", "scmc-ism-form");
	}

	public static String resettleOp() {
		return ResManager.loadKDString("重新结算", "resettleOp", "scmc-ism-form");
	}

	public static String unsettleOp() {
		return ResManager.loadKDString("反结算", "unsettleOp", "scmc-ism-form");
	}

	/**
	 * Uses the same default text as conditonDimIsEmpty but a different resource key, so the two
	 * can be translated differently.
	 */
	public static String plsSelectConditionDim() {
		return ResManager.loadKDString("请选择条件维度。", "PlsSelectConditionDim", "scmc-ism-form");
	}
	
	public static String conditonDimIsEmpty() {
		return ResManager.loadKDString("请选择条件维度。", "ConditonDimIsEmpty", "scmc-ism-form");
	}

	/**
	 * The text ends with a colon so that callers can append the failure reason directly.
	 */
	public static String generateFail() {
		return ResManager.loadKDString("生成失败：", "GenerateFail", "scmc-ism-form");
	}

	public static String resetRuleFail() {
		return ResManager.loadKDString("重置失败：", "ResetRuleFail", "scmc-ism-form");
	}

	public static String generateTypeNotConfig() {
		return ResManager.loadKDString("生成方式未配置，请确认已配置BOTP或自定义插件。", "GenerateTypeNotConfig", "scmc-ism-form");
	}

	/**
	 * Uses the same key and text as noMatchedJudgementCfg, so both methods resolve to the same
	 * localized string.
	 */
	public static String moMatchedJudgementCfg() {
		return ResManager.loadKDString("当前单据没有匹配的判定配置。", "NoMatchedJudgementCfg", "scmc-ism-form");
	}

	public static String billBizLocked() {
		return ResManager.loadKDString("当前单据已被锁定，已有任务正在对该单据进行结算处理，请稍后查看。如果30分钟内仍未完成请重新发起。",
				"billBizLocked", "scmc-ism-form");
	}

	/**
	 * String.format renders a null erroInfo as the text "null".
	 */
	public static String billBizLockFail(String erroInfo) {
		return String.format(
				ResManager.loadKDString("当前单据加锁失败：%s，请稍后重试。", "billBizLockFail", "scmc-ism-form"),
				erroInfo);
	}

	public static String alreadyGeneratePartSettleBill() {
		return ResManager.loadKDString("源单已生成部分结算单据，无法继续生成。", "AlreadyGeneratePartSettleBill",
				"scmc-ism-form");
	}

	public static String alreadyGenerateSettleBill() {
		return ResManager.loadKDString("当前源单已经生成完成结算单据，无法继续生成。", "AlreadyGenerateSettleBill",
				"scmc-ism-form");
	}

	/*
	 * 规则转换异常信息
	 */
	@SdkDeprecated
	public static String botpPushFail(ConvertOperationResult convertResult, String botpid) {
		// Builds the detail text in this order: the overall converter message, then each source
		// bill's failures, then each linked entry row's failures, each prefixed by its row label.
		StringBuilder message = new StringBuilder();
		String convertMessage = convertResult.getMessage();
		// The null test runs first so that StringUtils.isNotEmpty never sees null, and only a
		// non-empty converter message is appended.
		if (convertMessage != null && StringUtils.isNotEmpty(convertMessage)) {
			message.append(convertMessage);
		}
		List<SourceBillReport> reports = convertResult.getBillReports();
		for (SourceBillReport report : reports) {
			List<String> billFailMessage = report.getFailMessages();
			// Bill-level failures are optional; a null or empty list adds nothing for that bill.
			if (billFailMessage != null && !billFailMessage.isEmpty()) {
				for (String faiMessage : billFailMessage) {
					// Each failure is appended as a space, the message and a period. For example,
					// converter message "X" and bill failure "A" give "X A.".
					message.append(" ").append(faiMessage).append('.');
				}
			}
			List<SourceRowReport> rowReports = report.getLinkEntityRowReports();
			for (SourceRowReport rowReport : rowReports) {
				// The row label is appended before that row's messages. Continuing the example,
				// row seq 2 with failure "B" adds theEntry(2) followed by " B.", so the whole text
				// reads "X A." + theEntry(2) + " B.".
				message.append(theEntry(rowReport.getEntrySeq()));
				List<String> billRowMessage = rowReport.getFailMessages();
				for (String faiMessage : billRowMessage) {
					message.append(" ").append(faiMessage).append('.');
				}
			}
		}
		// The accumulated detail fills slot 1 and the conversion rule id fills slot 2 of the
		// localized header. The explicit %1$s/%2$s indices keep the arguments bound correctly if a
		// translation swaps their positions.
		String headInfo = String.format(
				ResManager.loadKDString("“%1$s”转换规则ID：%2$s。", "botpPushFail_1", "scmc-ism-form"),
				message.toString(), botpid);
		return headInfo;
	}

	/**
	 * Takes an Object so that it can accept whatever type SourceRowReport.getEntrySeq returns; %s
	 * renders it through String.valueOf.
	 */
	public static String theEntry(Object seq) {
		return String.format(ResManager.loadKDString("分录第%s行：", "theEntry", "scmc-ism-form"), seq);
	}

	/*
	 * 配置异常信息
	 */
	@SdkDeprecated
	public static String botpConfigFail(ConvertOperationResult convertResult, String botpid) {
		// Unlike botpPushFail, this uses only the top-level converter message and ignores the
		// per-bill and per-row reports.
		return String.format(ResManager.loadKDString("%1$s - %2$s BOTP配置错误。", "botpPushFail", "scmc-ism-form"),
				convertResult.getMessage(), botpid);
	}

	/**
	 * Translates the operation code through getOperName, so known codes show their localized name
	 * and others appear as passed in.
	 */
	public static String billExecuteOperErro(String operation) {
		String operName = getOperName(operation);
		// Reads the trace id of the current request from RequestContext, so the message lets
		// support staff match the error to its request. A RequestContext must exist on the calling
		// thread.
		String traceId = RequestContext.get().getTraceId();
		return String.format(
				ResManager.loadKDString("“%1$s”操作异常，请联系单据相关负责人员“traceId:%2$s”。", "BillExecuteFail",
						"scmc-ism-form"),
				operName, traceId);
	}

	public static String billExecuteOperUnSuccess(String op, String msg) {
		// Passes an empty bill number, so the formatted message begins directly with the operation
		// part.
		return billExecuteOperUnSuccess("", op, msg);
	}

	/**
	 * op is inserted as given and is not run through getOperName, so callers pass a display name
	 * if they want one.
	 */
	public static String billExecuteOperUnSuccess(String billNo, String op, String msg) {
		return String.format(
				ResManager.loadKDString("%1$s执行“%2$s”操作失败：%3$s", "billExecuteOperUnSuccess", "scmc-ism-form"),
				billNo, op, msg);
	}

	public static String operValiInfoIdIsNull(String op, String failInfo) {
		return String.format(ResManager.loadKDString("“%1$s”操作执行错误：%2$s。", "operValiInfoIdIsNull", "scmc-ism-form"),
				op, failInfo);
	}

	/**
	 * Embeds the full stack trace text from ExceptionUtils rather than only e.getMessage(), so the
	 * message can become long.
	 */
	public static String pricingFail(Exception e) {
		return String.format(ResManager.loadKDString("组织间结算取价失败：%s。", "billPricingFailed", "scmc-ism-form"),
				ExceptionUtils.getExceptionStackTraceMessage(e));
	}

	/**
	 * 整张单据执行成功后提示信息（结算、重新结算等）
	 */
	public static String settleSuccess() {
		// The resource key is "GenerateSuccess" although the method is named settleSuccess;
		// translators look the text up by that key.
		return ResManager.loadKDString("执行成功。", "GenerateSuccess", "scmc-ism-form");
	}

	public static String settleFail() {
		return ResManager.loadKDString("选中的单据中存在结算失败情况。", "settleFail", "scmc-ism-form");
	}

	public static String noSettle() {
		return ResManager.loadKDString("未结算。", "noSettle", "scmc-ism-form");
	}

	public static String partBillGenerateFail() {
		return ResManager.loadKDString("部分单据生成失败，请查看生成明细的失败原因。", "partBillGenerateFail",
				"scmc-ism-form");
	}

	public static String billGenerateFail(String sourceBillNo, String failReason) {
		return String.format(
				ResManager.loadKDString("单据“%1$s”生成结算单据失败：%2$s。", "BillGenerateFail", "scmc-ism-form"),
				sourceBillNo, failReason);
	}

	public static String hasTrackDownBillCanNotDelete() {
		return ResManager.loadKDString("结算单据含有下游单据，无法删除。请删除下游单据后再重试。", "HasTrackDownBillCanNotDelete",
				"scmc-ism-form");
	}

	public static String hasDAPTrackCanNotDelete() {
		return ResManager.loadKDString("结算单据已生成凭证，无法删除。请删除结算单据的凭证后再重试。", "hasDAPTrackCanNotDelete",
				"scmc-ism-form");
	}

	public static String noSettleBillUnSettleFail() {
		return ResManager.loadKDString("当前单据没有结算单据，无法进行反结算。", "NoSettleBillUnSettleFail",
				"scmc-ism-form");
	}

	public static String fiCalNotAllowSettleBillDelete(String result) {
		return String.format(
				ResManager.loadKDString("结算单据经核算校验不允许删除：%s。", "FiCalNotAllowSettleBillDelete",
						"scmc-ism-form"),
				result);
	}

	public static String deleteSettleBillFail(String failReason) {
		return String.format(
				ResManager.loadKDString("结算单据删除失败：%s。", "deleteSettleBillFail",
						"scmc-ism-form"),
				failReason);
	}

	public static String unSettleSuccess() {
		return ResManager.loadKDString("反结算成功。", "UnSettleSuccess", "scmc-ism-form");
	}

	public static String preBillExecuteFail() {
		return ResManager.loadKDString("前段路径结算单据执行操作未成功，请重试。", "preBillExecuteFail", "scmc-ism-form");
	}
	
	/**
	 * This no-argument form uses key noSettleBillGenerate3. The overload below uses
	 * noSettleBillGenerate2 and adds the settlement relation names so the user knows which path to
	 * check.
	 */
	public static String noSettleBillGenerate() {
		return ResManager.loadKDString("当前结算没有单据生成。", "noSettleBillGenerate3", "scmc-ism-form");
	}

	public static String noSettleBillGenerate(String reltions) {
		return String.format(
				ResManager.loadKDString("当前结算无单据生成，请检查结算路径%s是否配置虚单生成方案。", "noSettleBillGenerate2",
						"scmc-ism-form"),
				reltions);
	}
	
	public static String noMatchedJudgementCfg() {
		return ResManager.loadKDString("当前单据没有匹配的判定配置。", "NoMatchedJudgementCfg", "scmc-ism-form");
	}

	public static String noMatchedSettleRelation() {
		return ResManager.loadKDString("当前单据没有匹配的结算路径。", "NoMatchedSettleRelation", "scmc-ism-form");
	}

	public static String existRunningFlowExecution() {
		return ResManager.loadKDString(
				"结算单据存在“正在运行”或“挂起”的流程实例，无法进行反结算处理，请前往“业务流服务”应用中查看结算单据的流程实例运行情况。",
				"existRunningFlowExecution", "scmc-ism-form");
	}

	public static String bizFlowNotRunning() {
		return ResManager.loadKDString("未查询到对应业务流程实例。", "bizFlowNotRunning", "scmc-ism-form");
	}

	public static String notNeedSettle() {
		// The text is complete on its own; supAndDem can be appended to show which supplier and
		// demand organizations were compared.
		return ResManager.loadKDString("单据上供应方和需求方相同或结算路径为空，无需进行组织间结算。",
				"notNeedSettle", "scmc-ism-form");
	}

	public static String supAndDem(String supplierNum, String demandNum) {
		return String.format(
				ResManager.loadKDString("供应方“%1$s”，需求方“%2$s”。", "supAndDem", "scmc-ism-form"),
				supplierNum, demandNum);
	}

	public static String relationIsUnenable() {
		// Ends with a colon, as does matchRelationFail, so callers append the relation or
		// organization details after it.
		return ResManager.loadKDString("当前单据配置的结算路径已被禁用：", "relationIsUnenable", "scmc-ism-form");
	}

	public static String noMatcedDirect() {
		return ResManager.loadKDString("当前单据未配置业务方向，结算路径匹配失败。", "noMatcedDirect", "scmc-ism-form");
	}

	public static String matchRelationFail() {
		return ResManager.loadKDString("当前单据匹配结算路径失败，匹配失败的供需方结算组织信息：",
				"matchRelationFail", "scmc-ism-form");
	}

	public static String notConfigMapping(String localeValue) {
		return String.format(
				ResManager.loadKDString("请检查“%s”的结算单据映射配置是否配置正确。", "notConfigMapping",
						"scmc-ism-form"),
				localeValue);
	}

	public static String noMatchedBizDirect() {
		// The resource key here is an error code rather than a method-style name; translation
		// lookup depends only on this key.
		return ResManager.loadKDString("当前单据没有匹配的业务方向配置。", "ISM-E-372480", "scmc-ism-form");
	}

	public static String billMustBeAuditAndOnCal() {
		return ResManager.loadKDString(
				"单据必须是 单据状态为已审核，是否虚单为是，库存事务.是否存在存货核算为是 才能取实际成本价。",
				"billMustBeAuditAndOnCal", "scmc-ism-form");
	}

	public static String entryPricingIsnotACP() {
		return ResManager.loadKDString("分录取价来源不是取”实际成本价“，无法进行取实际成本价。",
				"entryPricingIsnotACP", "scmc-ism-form");
	}

	public static String warehouseCalIsFalse() {
		return ResManager.loadKDString("仓库.是否参与核算为否。", "warehouseCalIsFalse", "scmc-ism-form");
	}

	public static String invTypeCalIsFalse() {
		return ResManager.loadKDString("库存类型.参与存货核算为否。", "invTypeCalIsFalse", "scmc-ism-form");
	}

	public static String billEntrySrcentryIdIsEmpty() {
		return ResManager.loadKDString("分录取实际成本价失败。", "billEntrySrcentryIdIsEmpty", "scmc-ism-form");
	}

	public static String billEntrySrcInfoIsEmpty() {
		return ResManager.loadKDString("来源分录信息为空。", "billEntrySrcInfoIsEmpty", "scmc-ism-form");
	}

	public static String billExistVerifyRecord() {
		return ResManager.loadKDString("单据存在核销记录。", "billExistVerifyRecord", "scmc-ism-form");
	}

	public static String singleBillOnlySupportTrans() {
		return ResManager.loadKDString("单边生成的单据，来源单实体只支持分步调入单和分步调出单。",
				"singleBillOnlySupportTrans", "scmc-ism-form");
	}

	public static String singleBillGroupSeqIsEmpty() {
		return ResManager.loadKDString("单边生成的单据，成组号不能为空。", "singleBillGroupSeqIsEmpty",
				"scmc-ism-form");
	}

	public static String billExistPushBill() {
		return ResManager.loadKDString("单据存在下推单据。", "billExistPushBill", "scmc-ism-form");
	}

	public static String entryNotBeGroup() {
		return ResManager.loadKDString("当前分录未成组。", "entryNotBeGroup", "scmc-ism-form");
	}

	public static String groupBillNotMatch(String failReason) {
		// From here on, the extra loadKDString arguments fill the {0} and {1} slots in the loaded
		// text; String.format is not used.
		return ResManager.loadKDString("成组单据未满足条件：{0}", "groupBillNotMatch", "scmc-ism-form",
				failReason);
	}

	public static String groupEntryNotMatch(String failReason) {
		return ResManager.loadKDString("成组分录未满足条件：{0}", "groupEntryNotMatch", "scmc-ism-form",
				failReason);
	}

	public static String onlyPurSalVbillSupportAcp() {
		return ResManager.loadKDString("仅采购入库单、销售出库单的虚单支持取实际成本价。",
				"onlyPurSalVbillSupportAcp", "scmc-ism-form");
	}

	public static String acpPricingIsEmpty() {
		return ResManager.loadKDString("取实际成本价接口返回为空。", "acpPricingIsEmpty", "scmc-ism-form");
	}

	public static String acpCostRecordNotExist() {
		return ResManager.loadKDString("核算成本记录不存在。", "acpCostRecordNotExist", "scmc-ism-form");
	}

	public static String unitConvertError() {
		return ResManager.loadKDString("取价价格进行单位转换失败。", "unitConvertError", "scmc-ism-form");
	}

	public static String orgPresentSettle(String failreason) {
		// Wraps a detailed reason, such as one of the organization messages below, in the
		// cross-legal-entity judgement prefix.
		return ResManager.loadKDString("结算判定方式为跨法人， {0}。", "orgPresentSettle", "scmc-ism-form", failreason);
	}

	public static String supplierPresentIsNotSettleOrg(String orgName) {
		return ResManager.loadKDString("供应方结算组织“{0}”所属法人为非核算组织，请检查", "supplierPresentIsNotSettleOrg", "scmc-ism-form", orgName);
	}

	public static String demandPresentIsNotSettleOrg(String orgName) {
		return ResManager.loadKDString("需求方结算组织“{0}”所属法人为非核算组织，请检查", "demandPresentIsNotSettleOrg", "scmc-ism-form", orgName);
	}

	public static String samePresentOrg(String supOrgName, String demandOrgName) {
		// Both names fill their own numbered slots, so a translation can reorder them.
		return ResManager.loadKDString("供应方结算组织“{0}”和需求方结算组织“{1}”所属法人为同一法人，请检查",
				"samePresentOrg", "scmc-ism-form", supOrgName, demandOrgName);
	}

	public static String multiOrgPresentNotExist() {
		return ResManager.loadKDString("中间方结算组织的所属法人为空，请检查", "multiOrgPresentNotExist", "scmc-ism-form");
	}

	
	public static String supplierOrg() {
		return ResManager.loadKDString("供应方结算组织", "supplierOrg", "scmc-ism-form");
	}

	public static String demandOrg() {
		return ResManager.loadKDString("需求方结算组织", "demandOrg", "scmc-ism-form");
	}

	/**
	 * Composes a message from three parts. Typically orgType is supplierOrg() or demandOrg() and
	 * failInfo is one of the getOrg*Msg reasons below; for example ("supplier label", "Org A",
	 * getOrgNotExistMsg()) fills {0}, {1} and {2} in order.
	 */
	public static String orgFailInfoStr(String orgType, String orgName, String failInfo) {
		return ResManager.loadKDString("{0}“{1}”{2}，请检查", "orgFailInfoStr", "scmc-ism-form", orgType, orgName,
				failInfo);
	}

	public static String getOrgNotExistMsg() {
		return ResManager.loadKDString("所属法人不存在", "orgNotExistMsg", "scmc-ism-form");
	}

	public static String getOrgNotConfigMsg() {
		return ResManager.loadKDString("未设置所属法人", "orgNotConfigMsg", "scmc-ism-form");

	}

	public static String getOrgNotAcctMsg() {
		return ResManager.loadKDString("所属法人不是核算组织", "orgNotAcctMsg", "scmc-ism-form");
	}

	public static String getOrgNotPresentMsg() {
		return ResManager.loadKDString("所属法人的形态类型不是法人企业或法人分支结构", "orgNotPresentMsg", "scmc-ism-form");
	}

	public static String convertImplNotFound(String ruleKey) {
		return ResManager.loadKDString("{0}没有加载到对应实现。", "convertImplNotFound", "scmc-ism-form",
				ruleKey);
	}

	public static String genRuleNotFound(long ruleId) {
		// ruleId is a long passed as a placeholder argument; its rendering, including any number
		// formatting, is left to loadKDString.
		return ResManager.loadKDString("结算单生成规则不存在：{0}。", "genRuleNotFound", "scmc-ism-form",
				ruleId);
	}
	
	/**
	 * The vc*Desc methods return short labels for the value-conversion steps applied when
	 * settlement bills are generated. Each one is a fixed text with no arguments.
	 */
	public static String vcDirectDesc() {
		return ResManager.loadKDString("自动携带取值", "vcDirectDesc", "scmc-ism-form");
	}
	
	public static String vcEmptyDesc() {
		return ResManager.loadKDString("空值", "vcEmptyDesc", "scmc-ism-form");
	}
	
	public static String vcFixDesc() {
		return ResManager.loadKDString("固定取值逻辑", "vcFixDesc", "scmc-ism-form");
	}
	
	public static String vcGroupNumDesc() {
		return ResManager.loadKDString("成组号处理", "vcGroupNumDesc", "scmc-ism-form");
	}
	
	public static String vcInvschemeDesc() {
		return ResManager.loadKDString("库存事务取值", "vcInvschemeDesc", "scmc-ism-form");
	}
	
	public static String vcJoinQtyDesc() {
		return ResManager.loadKDString("关联数量设值", "vcJoinQtyDesc", "scmc-ism-form");
	}
	
	public static String vcRelFieldDesc() {
		return ResManager.loadKDString("关联单据设值", "vcRelFieldDesc", "scmc-ism-form");
	}
	
	public static String vcAmountRecalDesc() {
		return ResManager.loadKDString("金额字段重算", "vcAmountRecalDesc", "scmc-ism-form");
	}
	
	public static String vcInnerEmptyDesc() {
		return ResManager.loadKDString("内部单据空值字段", "vcInnerEmptyDesc", "scmc-ism-form");
	}
	
	public static String vcInnerSupCustDesc() {
		return ResManager.loadKDString("供需内部客商", "vcInnerSupCustDesc", "scmc-ism-form");
	}
	
	public static String vcRelationOrgDesc() {
		return ResManager.loadKDString("结算路径供需方取值", "vcRelationOrgDesc", "scmc-ism-form");
	}
	
	
	public static String vcAmountDirectDesc() {
		return ResManager.loadKDString("金额字段直接携带", "vcAmountDirectDesc", "scmc-ism-form");
	}

	public static String vcBizDeptDirectDesc() {
		return ResManager.loadKDString("直接携带业务部门信息", "vcBizDeptDirectDesc", "scmc-ism-form");
	}
	
	public static String vcOutDirectDesc() {
		return ResManager.loadKDString("对外单据直接携带", "vcOutDirectDesc", "scmc-ism-form");
	}
	
	public static String vcOutOrgDesc() {
		// The label notes that this conversion applies to the first and last segments of the
		// settlement path.
		return ResManager.loadKDString("对外组织字段转换（首段/末段）", "vcOutOrgDesc", "scmc-ism-form");
	}
	
	public static String vcSupCustDirectDesc() {
		return ResManager.loadKDString("客商字段直接携带", "vcSupCustDirectDesc", "scmc-ism-form");
	}
	
	public static String vcTaxPayerDesc() {
		return ResManager.loadKDString("纳税人类型处理", "vcTaxPayerDesc", "scmc-ism-form");
	}
	
	public static String vcInvoiceBizTypeDesc() {
		return ResManager.loadKDString("发票类别处理", "vcInvoiceBizTypeDesc", "scmc-ism-form");
	}
	
	public static String settleRelationEntryEmpty() {
		return ResManager.loadKDString("结算关系分录为空。", "settleRelationEntryEmpty", "scmc-ism-form");
	}
	
	public static String settlePathSegmentNotFound() {
		return ResManager.loadKDString("未找到对应的结算路径分段。", "settlePathSegmentNotFound", "scmc-ism-form");
	}
	
	
	public static String settlePathDetailNotFound() {
		return ResManager.loadKDString("没有对应结算路径明细。", "settlePathDetailNotFound", "scmc-ism-form");
	}
	
	public static String genPluginExecuteError(String pluginDesc, String errMsg) {
		// pluginDesc names the plugin and errMsg carries its error text, giving messages of the
		// form "plugin [desc] failed: msg".
		return ResManager.loadKDString("插件【{0}】执行异常：{1}", "genPluginExecuteError", "scmc-ism-form", pluginDesc, errMsg);
	}
	
	public static String prepareBillArgsFail(String errMsg) {
		return ResManager.loadKDString("预加载数据失败：{0}", "prepareBillArgsFail", "scmc-ism-form", errMsg);
	}
	
	public static String convertRuleFail(String convertName, String errMsg) {
		return ResManager.loadKDString("{0}规则转换失败：{1}", "convertRuleFail", "scmc-ism-form", convertName, errMsg);
	}
	
	public static String sourceBillNotExist() {
		return ResManager.loadKDString("源单据不存在", "sourceBillNotExist", "scmc-ism-form");
	}
	
	public static String constSetValueFail(String targetField, String errMsg) {
		// targetField identifies the field whose constant assignment failed, and errMsg gives the
		// cause.
		return ResManager.loadKDString("常量设值失败 [{0}]: {1}", "constSetValueFail", "scmc-ism-form", targetField, errMsg);
	}
	
	public static String matReqOutValueConvertDesc() {
		return ResManager.loadKDString("领料出库单对外单字段赋值", "matReqOutValueConvertDesc", "scmc-ism-form");
	}

	public static String linkInfoCannotBeEmpty() {
		return ResManager.loadKDString("关联信息不能为空。", "linkInfoCannotBeEmpty", "scmc-ism-form");
	}

	public static String onlyOneRecordLink() {
		return ResManager.loadKDString("只能配置一条记录关联。", "onlyOneRecordLink", "scmc-ism-form");
	}

	public static String pleaseConfigRecordLink() {
		return ResManager.loadKDString("请配置记录关联", "pleaseConfigRecordLink", "scmc-ism-form");
	}

	public static String pluginNotExist() {
		return ResManager.loadKDString("插件不存在", "pluginNotExist", "scmc-ism-form");
	}

	public static String basedataNotExist(MappingValue mappingValue) {
		// Reads the display name from the mapping's property and the entity id from the mapping
		// itself. mappingValue and its getProp() result must both be non-null, or a
		// NullPointerException is thrown before the message is built.
		return ResManager.loadKDString("{0}{1}不存在。", "ISM-E-272290", "scmc-ism-form", mappingValue.getProp().getDisplayName(),
				mappingValue.getEntityId());
	}

	public static String basedataNotAssignToOrg(String basedataType, String basedataNumb, String orgName) {
		// The number and organization name are placed inside the brackets in the template, so
		// callers pass bare values.
		return ResManager.loadKDString("{0}【{1}】未分配给目标组织【{2}】。", "ISM-E-272291", "scmc-ism-form", basedataType, basedataNumb,
				orgName);
	}

	public static String fieldAssignFail(String localeValue, String failReason) {
		return ResManager.loadKDString("{0}赋值失败: {1}", "ISM-E-272292", "scmc-ism-form", localeValue, failReason);
	}

	/**
	 * 字段数据不一致
	 */
	public static String billDataInconsistentFieldEntry(String fields, List<Integer> seqs) {
		// The list of row numbers is turned into display text by CommonUtils.formatSeqsToRange
		// before it fills {1}; fields fills {0} as given.
		return ResManager.loadKDString("字段 {0} 不一致，分录{1}行。", "billDataInconsistentFieldEntry", "scmc-ism-form",
				fields, CommonUtils.formatSeqsToRange(seqs));
	}

	/**
	 * 单据数据不一致
	 */
	public static String billDataInconsistentSummary(DynamicObject mainBizOrg, String fieldDetails) {
		// A missing organization gives an empty name instead of throwing, so the summary still
		// renders with only the field details.
		String orgName = mainBizOrg != null ? mainBizOrg.getString("name") : "";
		return ResManager.loadKDString("{0}生成的单据 {1}", "billDataInconsistentSummary", "scmc-ism-form",
				orgName, fieldDetails);
	}

	public static String supplierSide() {
		// supplierSide and demandSide are short side labels suited to the billSide argument of
		// actCostBillEntityNotSupported.
		return ResManager.loadKDString("供应方", "supplierSide", "scmc-ism-form");
	}

	public static String demandSide() {
		return ResManager.loadKDString("需求方", "demandSide", "scmc-ism-form");
	}

	public static String actCostBillEntityNotSupported(String billSide) {
		// billSide fills {0} to name which side's bill entity is not supported for actual-cost
		// pricing.
		return ResManager.loadKDString("取实际成本价仅支持采购入库单和销售出库单，{0}单据实体不支持。",
				"actCostBillEntityNotSupported", "scmc-ism-form", billSide);
	}

	public static String exRateNotFound() {
		// exRateNotFound and exRateSuccess form a pair of fixed outcome texts for exchange-rate
		// lookup.
		return ResManager.loadKDString("取汇率失败。", "exRateNotFound", "scmc-ism-form");
	}

	public static String exRateSuccess() {
		return ResManager.loadKDString("取汇率成功。", "exRateSuccess", "scmc-ism-form");
	}

	public static String priceCurrencyEmpty() {
		return ResManager.loadKDString("取价币别为空。", "priceCurrencyEmpty", "scmc-ism-form");
	}
}
