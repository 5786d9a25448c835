/*
 * Wraps one row of a source bill for settlement pricing, reading row fields through a
 * SettleBillMapCfg mapping and carrying the pricing results computed for that row. Rows are made
 * with create and then tied to a ProfitBillModel through setBillModel, which
 * ProfitBillModel.addEntry calls. The row reads its entity type, entry name and organization field
 * keys from that parent. setMasterInfos must run before getValue meets a field listed in the
 * field-to-entity map, because that translation goes through the supplied mapper. modelClone makes
 * another row that shares several references with the original.
 */
package kd.scmc.ism.model.bill.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.scmc.ism.common.model.mapper.BDMasterIdMapper;
import kd.scmc.ism.common.model.pricetable.PricingInfo;
import kd.scmc.ism.common.model.pricetable.SettlePricingInfo;
import kd.scmc.ism.model.mapcfg.SettleBillMapCfg;
import kd.scmc.ism.model.mapcfg.fieldinfo.BillFieldInfo;

public class ProfitBillEntryModel extends AbstractSettleBillModel {

	private long uniqueId;// 全局唯一id
	private long entryid;// 单据行ID
	private long mainOrgId;// 业务主组织
	private Boolean isLogisticsBill;// 是否为物流单
	private int seq;
	private boolean isMaterial;
	private ProfitBillModel billModel;

	private Map<String, String> fieldToEntity = new HashMap<>(16);
	private BDMasterIdMapper mapper;

	/**
	 * Index 0 holds the supply side row id and index 1 the demand side row id; both stay 0 until
	 * setCoupleEntryId fills them.
	 */
	private Long[] coupleEntryId = new Long[] { 0L, 0L };// 双方行ID(供应方行ID,需求方行ID)

	// 价格属性
	private DynamicObject priceRuleEntryObj;
	/**
	 * Starts true and is only changed by modelClone copying it; isPricing also requires
	 * couplePriceInfo to be unset.
	 */
	private boolean pricing = true;// 是否进行计价
	// 计算成功的价格信息
	private PricingInfo pricingInfo;

	// 结算价格
	private String settlePriceSource;// 结算价来源
	// 双方结算价目表内容
	private SettlePricingInfo settlePricingInfo = null;
	private long taxrateId;

	private String failReason;

	/**
	 * Free-form per-row values keyed by caller-chosen names; modelClone shares this same map with
	 * the clone, so additions through either model are seen by both.
	 */
	private Map<String, Object> custInfo = new HashMap<>(16);// 自定义信息

	private DynamicObject couplePriceInfo;

	ProfitBillEntryModel(DynamicObject billObj, SettleBillMapCfg mapCfg) {
		super(billObj, mapCfg);
	}

	/**
	 * Every call draws a new id from DB.genLongId, so two models for the same bill row share getId
	 * (the row id) but differ in getUniqueId. The bill model is not set here and must be attached
	 * before calling methods that read from it.
	 */
	public static ProfitBillEntryModel create(DynamicObject billObj, long entryId, int seq, Boolean logisticsBill,
			long mainOrgId, SettleBillMapCfg mapCfg) {
		ProfitBillEntryModel model = new ProfitBillEntryModel(billObj, mapCfg);
		model.entryid = entryId;
		model.uniqueId = DB.genLongId("");
		model.seq = seq;
		model.isLogisticsBill = logisticsBill;
		model.mainOrgId = mainOrgId;
		return model;
	}

	public void setBillModel(ProfitBillModel billModel) {
		this.billModel = billModel;
	}

	public ProfitBillModel getBillModel() {
		return this.billModel;
	}

	/**
	 * Returns the live array, so writes made through it or through setCoupleEntryId are seen by
	 * every holder.
	 */
	public Long[] getCoupleEntryId() {
		return coupleEntryId;
	}

	public void setCoupleEntryId(Long supplyEntryId, Long demEntryId) {
		this.coupleEntryId[0] = supplyEntryId;
		this.coupleEntryId[1] = demEntryId;
	}

	@Override
	public long getUniqueId() {
		return uniqueId;
	}

	@Override
	public long getId() {
		return entryid;
	}

	@Override
	public String getBillEntityType() {
		return billModel.getBillEntityType();
	}

	public String getEntryEntity() {
		return billModel.getBillEntry();
	}

	public String getSupProfitKey() {
		return billModel.getSupProfitKey();
	}

	public String getDemProfitKey() {
		return billModel.getDemProfitKey();
	}
	
	public String getMainOrgKey() {
		return billModel.getMainOrgKey();
	}

	public boolean isMaterial() {
		return isMaterial;
	}

	public void setIsMaterial(boolean isMaterial) {
		this.isMaterial = isMaterial;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public int getSeq() {
		return seq;
	}

	public void setIsLogisticsBill(Boolean isLogisticsBill) {
		this.isLogisticsBill = isLogisticsBill;
	}

	public Boolean getIsLogisticsBill() {
		return isLogisticsBill;
	}

	/**
	 * Resolves the caller's key to a source field through the mapping config, then reads that
	 * field from the row object, and a key with no mapping yields 0L. If the source field is
	 * listed in fieldToEntity, the raw value is translated by the mapper for that entity. For
	 * srcbillid and srcbillentryid, string ids become longs: an empty string gives 0L and "1001"
	 * gives 1001L, while a non-numeric string makes Long.valueOf throw NumberFormatException.
	 */
	@Override
	public Object getValue(String key) {
		SettleBillMapCfg mapCfg = getMapCfg();
		BillFieldInfo fieldInfo = mapCfg.getSrcFieldInfo(getBillEntityType(), key);
		if (fieldInfo == null)
			return 0L;
		String srcBillFieldKey = fieldInfo.getSrcBillFieldKey();
		Object value = getValueFromSrcObj(srcBillFieldKey);
		String entity = fieldToEntity.get(srcBillFieldKey);
		if (entity != null) {
			value = (Long) mapper.get(entity, value);
		} else if ("srcbillid".equals(key) || "srcbillentryid".equals(key)) {
			if (value instanceof String) {
				if (StringUtils.isEmpty((String) value)) {
					value = 0L;
				} else {
					value = Long.valueOf((String) value);
				}
			}
		}
		return value;
	}

	@Override
	@Deprecated
	public void setValue(String key, Object value) {
	}

	@Override
	public Object getValueFromSrcObj(String key) {
		return getObj().get(key);
	}

	public DynamicObject getPriceRuleEntryObj() {
		return priceRuleEntryObj;
	}

	public void setPriceRuleEntryObj(DynamicObject priceRuleEntryObj) {
		this.priceRuleEntryObj = priceRuleEntryObj;
	}

	/**
	 * A row stops needing pricing once a couple price info object is set, whatever the pricing
	 * flag says.
	 */
	public boolean isPricing() {
		return pricing && couplePriceInfo == null;
	}

	public void setPricingInfo(PricingInfo pricingInfo) {
		this.pricingInfo = pricingInfo;
	}

	public PricingInfo getPricingInfo() {
		return pricingInfo;
	}

	public void setTaxRateId(long taxrateId) {
		this.taxrateId = taxrateId;
	}

	public long getTaxrateId() {
		return taxrateId;
	}

	/**
	 * The map replaces the default empty one; until this runs, mapper is null and only fields
	 * outside fieldToEntity can be read in getValue.
	 */
	public void setMasterInfos(Map<String, String> fieldToEntity, BDMasterIdMapper mapper) {
		this.fieldToEntity = fieldToEntity;
		this.mapper = mapper;
	}

	public String getFailReason() {
		return failReason;
	}

	/**
	 * Reasons accumulate instead of replacing: setting "A" then "B" leaves "A；B", joined with a
	 * full-width semicolon.
	 */
	public void setFailReason(String failReason) {
		if (StringUtils.isEmpty(this.failReason)) {
			this.failReason = failReason;
		} else {
			this.failReason = this.failReason.concat("；").concat(failReason);
		}
	}

	public Long getMainOrgId() {
		return mainOrgId;
	}

	public String getSettlePriceSource() {
		return settlePriceSource;
	}

	public void setSettlePriceSource(String settleSource) {
		this.settlePriceSource = settleSource;
	}

	/**
	 * The clone gets a new unique id but the same row id, seq, logistics flag and main org. The
	 * field map, mapper, custInfo map and DynamicObject references are shared, not copied. The
	 * bill model, couple entry ids, material flag, fail reason, settle price source and settle
	 * pricing info are not carried over, so the clone needs setBillModel or addEntry before use.
	 */
	public ProfitBillEntryModel modelClone() {
		ProfitBillEntryModel cloneModel = ProfitBillEntryModel.create(getObj(), getId(), getSeq(), getIsLogisticsBill(),
				getMainOrgId(), getMapCfg());
		cloneModel.fieldToEntity = this.fieldToEntity;
		cloneModel.mapper = this.mapper;
		cloneModel.pricing = this.pricing;
		cloneModel.pricingInfo = this.pricingInfo;
		cloneModel.priceRuleEntryObj = this.priceRuleEntryObj;
		cloneModel.taxrateId = this.taxrateId;
		cloneModel.mainOrgId = this.mainOrgId;
		cloneModel.couplePriceInfo = this.couplePriceInfo;
		cloneModel.custInfo = this.custInfo;
		return cloneModel;
	}

	public DynamicObject getCouplePriceInfo() {
		return couplePriceInfo;
	}

	public void setCouplePriceInfo(DynamicObject couplePriceInfo) {
		this.couplePriceInfo = couplePriceInfo;
	}

	public SettlePricingInfo getSettlePricingInfo() {
		return settlePricingInfo;
	}

	public void setSettlePricingInfo(SettlePricingInfo settlePricingInfo) {
		this.settlePricingInfo = settlePricingInfo;
	}

	/**
	 * 增加自定义项目信息
	 * 
	 * @param key
	 * @param value
	 */
	public void addCustInfo(String key, Object value) {
		custInfo.put(key, value);
	}

	/**
	 * The cast is unchecked: a stored value of another type fails with ClassCastException where
	 * the caller assigns it, not here.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getCustValue(String key) {
		return (T) getCustValue(key, null);
	}

	/**
	 * A key stored with a null value returns null, since getOrDefault uses the default only for
	 * absent keys.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getCustValue(String key, T defaultValue) {
		return (T) custInfo.getOrDefault(key, defaultValue);
	}
}
