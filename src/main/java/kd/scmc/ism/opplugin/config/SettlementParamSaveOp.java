/*
 * Rebuilds the datainfo entry of each settlement parameter bill before the save transaction. The
 * entry is cleared, then refilled from the demand, supplier or common parameter entries, depending
 * on which of supplier and demand are set. A bill with neither side set, or whose chosen entries
 * yield no rows, fails the save with a KDBizException.
 */
package kd.scmc.ism.opplugin.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.scmc.ism.common.consts.config.settleparam.CommonParamField;
import kd.scmc.ism.common.consts.config.settleparam.DemandParamField;
import kd.scmc.ism.common.consts.config.settleparam.ISettleParamField;
import kd.scmc.ism.common.consts.config.settleparam.SupplierParamField;
import kd.scmc.ism.lang.FormLang;

/** 结算参数保存
 */
public class SettlementParamSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);

		DynamicObject[] bills = e.getDataEntities();
		for (DynamicObject bill : bills) {

			DynamicObjectCollection commons = bill.getDynamicObjectCollection("datainfo");
			// Cleared first so that repeated saves do not pile up copies of the same rows.
			commons.clear();

			Object supplier = bill.get("supplier");
			Object demand = bill.get("demand");

			if (supplier == null && demand == null) {
				throw new KDBizException(FormLang.plsSelectSupplierOrDemand());
			}
			if (supplier == null && demand != null) {
				addEntries(bill, DemandParamField.getInstance());
			} else if (demand == null && supplier != null) {
				addEntries(bill, SupplierParamField.getInstance());
			} else {
				addEntries(bill, CommonParamField.getInstance());
				addEntries(bill, SupplierParamField.getInstance());
				addEntries(bill, DemandParamField.getInstance());
			}
			
			if (commons.isEmpty()) {
				throw new KDBizException(FormLang.plsInsertParamInfo());
			}
		}
	}

	/** 
	 * 将指定参数分录的行追加到 datainfo 分录
	 *
	 */
	private void addEntries(DynamicObject bill, ISettleParamField settleParamField) {
		// Reads datainfo again, so rows added by earlier calls for the same bill are already in
		// it.
		DynamicObjectCollection commons = bill.getDynamicObjectCollection("datainfo");

		// seq continues from the current row count. For example, with 2 common rows already added,
		// the first supplier row gets seq 3.
		int size = commons.size();

		DynamicObjectCollection entries = bill.getDynamicObjectCollection(settleParamField.entryKey());
		for (DynamicObject entry : entries) {
			DynamicObject sup = commons.addNew();

			size++;
			sup.set("seq", size);
			sup.set("columntype", settleParamField.columnTypeValue());
			sup.set("targetfieldname", entry.getString(settleParamField.targetFieldName()));
			sup.set("targetfieldkey", entry.getString(settleParamField.targetFieldKey()));
			sup.set("valuetype", entry.getString(settleParamField.valueType()));
			sup.set("constants", entry.getString(settleParamField.constantsKey()));
			sup.set("constants_tag", entry.getString(settleParamField.constantsTagKey()));
			sup.set("constantsdesc", entry.getString(settleParamField.constantsDescKey()));
		}
	}
}
