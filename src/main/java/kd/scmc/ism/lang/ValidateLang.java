/*
 * Supplies the localized validation messages for settlement judgement, business direction and
 * settlement relation checks. Each static method loads a text by resource key from the
 * scmc-ism-form project through ResManager.loadKDString, and the methods that take an argument
 * insert it into the loaded text before returning it.
 */
package kd.scmc.ism.lang;

import kd.bos.dataentity.resource.ResManager;

public class ValidateLang {
	
	public static String canNotEnableMulSettleJudgement(){
		return ResManager.loadKDString("无法同时启用多条“单据对象”和“优先级”相同的结算判定配置。", "canNotEnableMulSettleJudgement", "scmc-ism-form");
	}
	
	public static String alreadyEnableSettleJudgement(){
		return ResManager.loadKDString("已启用了一条相同“单据对象”、“优先级”的结算判定配置，该“结算判定配置”无法启用。", "alreadyEnableSettleJudgement_1", "scmc-ism-form");
	}
	
	public static String canNotEnableMulBizDirect(){
		return ResManager.loadKDString("无法同时启用多条“单据对象”和“业务对象”相同的“业务方向配置”。", "canNotEnableMulBizDirect", "scmc-ism-form");
	}
	
	public static String alreadyEnableBizDirect(){
		return ResManager.loadKDString("已启用了一条相同“单据对象”、“业务方向”的业务方向配置，该“业务方向配置”无法启用。", "alreadyEnableSettleJudgement", "scmc-ism-form");
	}
	
	public static String FristRowSupIsDifFromHead(){
		return ResManager.loadKDString("第一行“供应方结算组织”和单头“供应方结算组织”不一致。", "SettleRelationSaveValidator_5", "scmc-ism-form");
	}
	
	public static String lastRowDemIsDifFromHead(){
		return ResManager.loadKDString("最后一行“需求方结算组织”和单头“需求方结算组织”不一致。", "SettleRelationSaveValidator_6", "scmc-ism-form");
	}

	public static String headSupAndDemNotAllowEmpty() {
		return ResManager.loadKDString("请填写“供应方结算组织”和“需求方结算组织”。", "headSupAndDemNotAllowEmpty", "scmc-ism-form");
	}
	
	public static String entrySupAndDemNotAllowEmpty(int seq) {
		// The loaded text carries a %s placeholder that String.format fills with seq, so a seq of
		// 3 appears as the digit 3 in the message.
		return String.format(ResManager.loadKDString("请填写分录第%s行“供应方结算组织”或“需求方结算组织”。", "entrySupAndDemNotAllowEmpty", "scmc-ism-form"),seq);
	}
	public static String etherPartyCanNotBeNull() {	
		return ResManager.loadKDString("“供应方结算组织”和“需求方结算组织”任意一方不能为空。", "EtherPartyCanNotBeNull", "scmc-ism-form");
	}

	public static String plsConfigEtherOne() {
		return ResManager.loadKDString("请配置“供应方结算组织”和“需求方结算组织”，或配置“结算路径”。", "PlsConfigEtherOne", "scmc-ism-form");
	}
	public static String plsConfigDifferentField(){
		return ResManager.loadKDString("请为“供应方结算组织”和“需求方结算组织”配置不同的单据字段。", "PlsConfigDifferentField", "scmc-ism-form");
	}
	public static String targetFieldDuplicate(String duplicateField){
		return String.format(ResManager.loadKDString("配置的目标字段“%s”重复。", "TargetFieldDuplicate", "scmc-ism-form"),duplicateField);
	}

	// 单据过滤条件配置错误
	public static String billFilterTagParseErro(String erroMsg) {
		// erroMsg is placed into the single %s of the loaded text; a null erroMsg is rendered by
		// String.format as the word null.
		return String.format(ResManager.loadKDString("单据过滤条件配置错误：%s。", "billFilterTagParseErro",
				"scmc-ism-form"), erroMsg);
	}
	// 匹配条件配置错误
	public static String matchConditionParseErro() {
		return ResManager.loadKDString("匹配条件配置错误：请检查左右括号数量是否一致。", "matchConditionParseErro",
				"scmc-ism-form");
	}
	/**
	 * Unlike the no-argument matchConditionParseErro above, which reports unbalanced brackets,
	 * this text asks the user to check the condition dimension values.
	 */
	public static String matchConditionParseError() {
		return ResManager.loadKDString("匹配条件配置错误：请检查条件维度取值。", "matchConditionParseErro3",
				"scmc-ism-form");
	}

	public static String matchConditionParseErro(String erroMsg) {
		return String.format(ResManager.loadKDString("匹配条件配置错误：%s。",
				"matchConditionParseErro2", "scmc-ism-form"), erroMsg);
	}

	public static String notExistEnableFieldMapping(String entityName) {
		// Here the argument is passed to loadKDString itself for the {0} placeholder in the text,
		// not to String.format as in the other methods.
		return ResManager.loadKDString("保存失败，“{0}”没有启用的结算单据映射配置。", "ISM-E-227677", "scmc-ism-form", entityName);
	}

}
