/*
 * Before the save transaction begins, each bill is parsed into a SettleGenRuleElement and that
 * element is stored as JSON in convertinfo_tag, so the field is rebuilt on every save from the
 * bill's current values.
 */
package kd.scmc.ism.opplugin.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scmc.ism.business.billgenerate.rule.SettleGenRuleElement;

/**
 * 结算单生成规则保存的时候，将选择的源单类型和其它单据类型字段转换层容器，存入字段 convertinfo_tag
 *
 */
public class SettleGenerateRuleSaveOp extends AbstractOperationServicePlugIn {

	/**
	 * 将选择的源单类型和其它单据类型字段转换层容器，存入字段 convertinfo_tag
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] bills = e.getDataEntities();
		for (DynamicObject bill : bills) {
			SettleGenRuleElement ruleElement = SettleGenRuleElement.parseByDynamicObject(bill);
			String jsonString = SerializationUtils.toJsonString(ruleElement);
			// Any earlier convertinfo_tag value is overwritten.
			bill.set("convertinfo_tag", jsonString);
		}
	}

}
