/*
 * Wraps a whole settlement source bill and its entry rows. It is built through build so that init
 * can read the main business organization and create one SettleBillEntryModel per row of the entry
 * collection named by the mapped billentry field. Head and row values are read and written through
 * the mapping config, with row fields spread across every entry. Exchange-rate setup takes the
 * base currency and exchange-rate table from the bill or from the main organization's defaults.
 * writeToBill and writeToBillForce push held values back to the head and then to each row.
 */
package kd.scmc.ism.model.bill.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.scmc.ism.common.model.assist.OrgAssistant;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.model.mapcfg.SettleBillMapCfg;
import kd.scmc.ism.model.mapcfg.fieldinfo.BillFieldInfo;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang.StringUtils;

/**
 * 结算单据类
 *
 */
@SdkDeprecated
public class SettleBillModel extends AbstractSettleBillModel {

	private List<SettleBillEntryModel> entryModels = null;
	private Map<Long, SettleBillEntryModel> entryModelMap = null;

	private String billEntityType;

	private DynamicObject mainBizOrg = null;
	private String entryKeyField;

	private long exRateTableId = 0L;
	private long baseCurrencyId = 0L;

	private boolean outBillNoRecal = false;

	/**
	 * Only build runs init; a model made through the constructor alone has no entry lists, and
	 * entry-level reads or writes then fail with NullPointerException.
	 */
	public static SettleBillModel build(DynamicObject billObj, SettleBillMapCfg mapCfg) {
		SettleBillModel billModel = new SettleBillModel(billObj, mapCfg);
		billModel.init();
		return billModel;
	}

	protected SettleBillModel(DynamicObject billObj, SettleBillMapCfg mapCfg) {
		super(billObj, mapCfg);
	}

	private void init() {
		MainEntityType dataEntityType = (MainEntityType) getObj().getDataEntityType();
		this.billEntityType = dataEntityType.getName();
		// The entity's declared main organization field wins; only when the entity declares none
		// is the mapped mainbizorg value used.
		String mainOrg = dataEntityType.getMainOrg();
		if (!StringUtils.isEmpty(mainOrg)) {
			this.mainBizOrg = getObj().getDynamicObject(dataEntityType.getMainOrg());
		} else {
			this.mainBizOrg = (DynamicObject) getValue("mainbizorg");
		}
		String entryKeyField = getMapCfg().getFieldKey(this.billEntityType, "billentry");
		this.entryKeyField = entryKeyField;
		DynamicObjectCollection entries = getObj().getDynamicObjectCollection(entryKeyField);
		this.entryModels = new ArrayList<>(entries.size());
		this.entryModelMap = new HashMap<>(entries.size());
		// The map is keyed by each row's primary key, so getEntryModel finds rows by id while
		// getEntries keeps the collection order.
		for (DynamicObject entry : entries) {
			SettleBillEntryModel billEntryModel = new SettleBillEntryModel(this, entry, getMapCfg());
			this.entryModels.add(billEntryModel);
			this.entryModelMap.put(DynamicObjectUtil.getPkValue(entry), billEntryModel);
		}
	}

	/**
	 * Bill values take priority and the organization's defaults fill in what is missing; with no
	 * main organization both ids stay 0.
	 */
	public void initExrateTable(OrgAssistant orgAssistant) {
		if (this.mainBizOrg == null) {
			return;
		}
		Long mainBizOrgId = DynamicObjectUtil.getPkValue(this.mainBizOrg);
		DynamicObject baseCurrency = (DynamicObject) getValue("basecurrency");
		DynamicObject exrateTable = (DynamicObject) getValue("exratetable");
		if (baseCurrency == null) {
			this.baseCurrencyId = orgAssistant.getOrgCurrency(mainBizOrgId);
		} else {
			this.baseCurrencyId = DynamicObjectUtil.getPkValue(baseCurrency);
		}
		if (exrateTable == null) {
			this.exRateTableId = orgAssistant.getOrgExrateTable(mainBizOrgId);
		} else {
			this.exRateTableId = DynamicObjectUtil.getPkValue(exrateTable);
		}
	}

	/**
	 * Unlike initExrateTable, the organization's base currency and exchange-rate table replace the
	 * bill's whenever the bill has no base currency or a different one, and true reports that
	 * switch. For example, a bill currency of 2 against an organization currency of 1 sets the
	 * base currency to 1, loads the organization's table and returns true. Matching ids leave both
	 * fields as they were and return false, as does a missing main organization.
	 */
	public boolean initToOutExrateTable(OrgAssistant orgAssistant) {
		if (this.mainBizOrg != null) {
			Long mainBizOrgId = DynamicObjectUtil.getPkValue(this.mainBizOrg);
			DynamicObject baseCurrency = (DynamicObject) getValue("basecurrency");
			long orgbaseCurrencyId = orgAssistant.getOrgCurrency(mainBizOrgId);
			if (baseCurrency == null || DynamicObjectUtil.getPkValue(baseCurrency).longValue() != orgbaseCurrencyId) {
				// 本位币与组织本位币不一致时改用组织的本位币和汇率表
				this.baseCurrencyId = orgbaseCurrencyId;
				this.exRateTableId = orgAssistant.getOrgExrateTable(mainBizOrgId);
				return true;
			}
		}
		return false;
	}

	@Override
	public Object getValue(String key) {
		// When rows hold differing values this returns one of them, with no fixed choice since the
		// set is a HashSet; an empty set gives null.
		Iterator<Object> values = getValues(key).iterator();
		if (values.hasNext()) {
			return values.next();
		}
		return null;
	}

	public Set<Object> getValues(String key) {
		// Row values are gathered into a set, so rows holding 5, 5 and 7 yield {5, 7}. A head
		// value is added even when null, while a default is added only when it is not null.
		Set<Object> values = new HashSet<Object>(0);
		int loc = getMapCfg().getFieldLoc(getBillEntityType(), key);
		if (1 == loc) {
			// 单据头
			values.add(getCurValue(key));
		} else if (2 == loc) {
			// 单据行
			for (SettleBillEntryModel entryModel : this.entryModels) {
				values.add(entryModel.getCurValue(key));
			}
		} else {
			Object defaultValue = getDefaultValue(key);
			if (defaultValue != null) {
				values.add(getDefaultValue(key));
			}
		}

		return values;
	}

	@Override
	public Object getValueFromSrcObj(String key) {
		return getValueFromSrcObj(key, Object.class);
	}

	public <T> T getValueFromSrcObj(String key, Class<T> clazz) {
		Iterator<T> valuesFromSrcObj = getValuesFromSrcObj(key, clazz).iterator();
		if (valuesFromSrcObj.hasNext()) {
			return valuesFromSrcObj.next();
		}
		return null;
	}

	public Set<Object> getValuesFromSrcObj(String key) {
		return getValuesFromSrcObj(key, Object.class);
	}

	public <T> Set<T> getValuesFromSrcObj(String key, Class<T> clazz) {

		// The cast to T is unchecked: clazz only fixes the static type, and values are not checked
		// against it. Keys with no source mapping give an empty set.
		Set<T> values = new HashSet<T>(0);

		BillFieldInfo billFieldInfo = getMapCfg().getSrcFieldInfo(getBillEntityType(), key);

		if (billFieldInfo == null) {
			return new HashSet<T>(0);
		}

		String billFieldKey = billFieldInfo.getBillFieldKey();

		if (billFieldInfo.isBillHead()) {
			values.add((T) getCurValueFromSrcObj(billFieldKey));
		} else if (billFieldInfo.isBillEntry()) {
			for (SettleBillEntryModel entryModel : this.entryModels) {
				values.add((T) entryModel.getCurValueFromSrcObj(billFieldKey));
			}
		}
		return values;
	}

	@Override
	public void setValue(String key, Object value) {
		// A row-level value is written to every entry; other locations are ignored.
		int loc = getMapCfg().getFieldLoc(getBillEntityType(), key);
		if (1 == loc) {
			// 单据头
			putCurValue(key, value);
		} else if (2 == loc) {
			// 单据行
			for (SettleBillEntryModel entryModel : this.entryModels) {
				entryModel.putCurValue(key, value);
			}
		}
	}

	public void setValueToObj(String key, Object value) {

		// Writes straight into the source DynamicObject fields rather than the held values, using
		// the location stored on the field info; a row field is set on every entry.
		BillFieldInfo fieldInfo = getMapCfg().getSrcFieldInfo(getBillEntityType(), key);

		if (fieldInfo == null) {
			return;
		}

		String billField = fieldInfo.getBillFieldKey();
		int loc = fieldInfo.getKeyloc();

		if (1 == loc) {
			// 单据头
			getObj().set(billField, value);
		} else if (2 == loc) {
			// 单据行
			for (SettleBillEntryModel entryModel : this.entryModels) {
				entryModel.getObj().set(billField, value);
			}
		}
	}

	public void writeToBill() {
		// The head is written first, then each entry in list order.
		valueWriteBack();
		for (SettleBillEntryModel billEntryModel : this.entryModels) {
			billEntryModel.valueWriteBack();
		}
	}

	public void writeToBillForce() {
		valueWriteBackForce();
		for (SettleBillEntryModel billEntryModel : this.entryModels) {
			billEntryModel.valueWriteBackForce();
		}
	}

	public DynamicObject getMainBizOrg() {
		return mainBizOrg;
	}

	@Override
	public String getBillEntityType() {
		return this.billEntityType;
	}

	public List<SettleBillEntryModel> getEntries() {
		return this.entryModels;
	}

	public SettleBillEntryModel getEntryModel(long entryId) {
		return this.entryModelMap.get(entryId);
	}

	public long getExRateTableId() {
		return exRateTableId;
	}

	public long getBaseCurrencyId() {
		return baseCurrencyId;
	}

	public String getEntryKeyField() {
		return entryKeyField;
	}

	public boolean isOutBillNoRecal() {
		return outBillNoRecal;
	}

	public void setOutBillNoRecal() {
		// The flag can only be set, never cleared.
		this.outBillNoRecal = true;
	}

}
