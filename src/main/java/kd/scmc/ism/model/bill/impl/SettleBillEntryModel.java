/*
 * Wraps one entry row of a SettleBillModel, routing each mapped field either to the parent bill's
 * head values or to this row's own values according to the field location in the mapping config.
 */
package kd.scmc.ism.model.bill.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.scmc.ism.model.mapcfg.SettleBillMapCfg;
import kd.scmc.ism.model.mapcfg.fieldinfo.BillFieldInfo;
import kd.sdk.annotation.SdkDeprecated;

public class SettleBillEntryModel extends AbstractSettleBillModel {

	private final SettleBillModel billModel;

	SettleBillEntryModel(SettleBillModel billModel, DynamicObject entryObj, SettleBillMapCfg mapCfg) {
		super(entryObj, mapCfg);
		this.billModel = billModel;
	}

	@Override
	public Object getValue(String key) {
		// Location 1 is a head field kept on the parent bill and 2 a row field kept here; any
		// other location falls back to the mapped default.
		int loc = getMapCfg().getFieldLoc(getBillEntityType(), key);
		if (1 == loc) {
			return billModel.getCurValue(key);
		} else if (2 == loc) {
			return getCurValue(key);
		} else {
			return getDefaultValue(key);
		}
	}
	
	@Override
	public Object getValueFromSrcObj(String key) {
		
		// Head fields are read from the parent bill's source object and row fields from this
		// row's; unmapped keys, or fields marked as neither, give null.
		BillFieldInfo billFieldInfo = getMapCfg().getSrcFieldInfo(getBillEntityType(), key);

		if (billFieldInfo == null) {
			return null;
		}

		if (billFieldInfo.isBillHead()) {
			return billModel.getCurValueFromSrcObj(billFieldInfo.getBillFieldKey());
		}
		
		if (billFieldInfo.isBillEntry()) {
			return getCurValueFromSrcObj(billFieldInfo.getBillFieldKey());
		}
		
		return null;
	}

	@Override
	public void setValue(String key, Object value) {
		// Writes to a location other than 1 or 2 are dropped.
		int loc = getMapCfg().getFieldLoc(getBillEntityType(), key);
		if (1 == loc) {
			billModel.putCurValue(key, value);
		} else if (2 == loc) {
			putCurValue(key, value);
		}
	}

	/**
	 * The row points at the parent bill's id and form, with this row's id and its entry entity
	 * name, for use as a list selection.
	 */
	public ListSelectedRow toRow() {
		ListSelectedRow row = new ListSelectedRow(Long.valueOf(this.billModel.getId()), true);
		row.setFormID(this.billModel.getBillEntityType());
		row.setEntryPrimaryKeyValue(getId());
		row.setEntryEntityKey(getObj().getDataEntityType().getName());
		return row;
	}

	@SdkDeprecated
	public SettleBillModel getBillModel() {
		return this.billModel;
	}

	@Override
	@SdkDeprecated
	public String getBillEntityType() {
		return this.billModel.getBillEntityType();
	}
}
