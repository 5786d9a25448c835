/*
 * Tracks the repricing outcome of one BillEntryPairGroup: a status, the price rule and settle
 * relation used, and the supply/demand pairs found for the group. The status starts as UNPRICED
 * and is moved by fail or success. Both also write the reason or the pricing info back onto the
 * source group, which keeps the data rather than this object. Pairs are kept in a map keyed by the
 * supply and demand entry ids.
 */
package kd.scmc.ism.business.repricing.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.business.repricing.args.BillEntryKey;
import kd.scmc.ism.business.repricing.args.BillEntryPairGroup;
import kd.scmc.ism.business.repricing.enums.PricingType;
import kd.scmc.ism.business.repricing.enums.RePricingStatus;
import kd.scmc.ism.common.model.pricetable.PricingInfo;
import kd.scmc.ism.common.model.pricetable.SettlePricingInfo;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillEntriesModel;

public class RePricingResult {

  private final BillEntryPairGroup source;
  /**
   * Stays UNPRICED until fail or success is called.
   */
  private RePricingStatus status = RePricingStatus.UNPRICED;
  private DynamicObject priceRule;
  private DynamicObject settleRelation;
  private DynamicObject settleRelationEntry;
  /**
   * Keyed by coupleKey, so each supply/demand id combination holds at most one pair.
   */
  private Map<String, RePricingPairEntry> coupleEntryModelMap = new HashMap<>(4);
  private CoupleSettleBillEntriesModel pricingFetchModel;

  public RePricingResult(BillEntryPairGroup source) {
    this.source = source;
  }

  /**
   * Supply entry 5 and demand entry 7 give "5_7"; getCoupleEntryModel and putCoupleEntryModel
   * share this format so lookups match stored entries.
   */
  private static String coupleKey(long supplyEntryId, long demandEntryId) {
    return supplyEntryId + "_" + demandEntryId;
  }

  public BillEntryPairGroup getSource() {
    return source;
  }

  public PricingType getPricingType() {
    return source.getPricingType();
  }

  public BillEntryKey getSupplyEntry() {
    return source.getSupplyEntry();
  }

  /**
   * <p>标记为失败，不设置定价信息和结算定价信息</p>
   */
  public void fail(String reason) {
    status = RePricingStatus.FAILED;
    source.setFailReason(reason);
  }

  /**
   * <p>标记为失败，并设置定价信息和结算定价信息</p>
   */
  public void fail(String reason, PricingInfo pricingInfo, SettlePricingInfo settlePricingInfo) {
    // Status is set to FAILED first, and the pricing info is still stored on the group so it can
    // be inspected.
    fail(reason);
    source.setPricingAndSettleInfo(pricingInfo, settlePricingInfo);
  }

  public void success(PricingInfo pricingInfo, SettlePricingInfo settlePricingInfo) {
    // Only the status and pricing info change here; any fail reason already set on the group is
    // left as it was.
    status = RePricingStatus.SUCCESS;
    source.setPricingAndSettleInfo(pricingInfo, settlePricingInfo);
  }

  public DynamicObject getPriceRule() {
    return priceRule;
  }

  public void setPriceRule(DynamicObject priceRule) {
    this.priceRule = priceRule;
  }

  public DynamicObject getSettleRelation() {
    return settleRelation;
  }

  public void setSettleRelation(DynamicObject settleRelation) {
    this.settleRelation = settleRelation;
  }

  public DynamicObject getSettleRelationEntry() {
    return settleRelationEntry;
  }

  public void setSettleRelationEntry(DynamicObject settleRelationEntry) {
    this.settleRelationEntry = settleRelationEntry;
  }

  public Map<String, RePricingPairEntry> getCoupleEntryModelMap() {
    return coupleEntryModelMap;
  }

  public RePricingPairEntry getCoupleEntryModel(long supplyEntryId, long demandEntryId) {
    return coupleEntryModelMap.get(coupleKey(supplyEntryId, demandEntryId));
  }

  public void putCoupleEntryModel(RePricingPairEntry model) {
    // Ids come from the pair itself and fall back to 0 when an entry model is absent; a pair with
    // the same ids replaces the earlier one.
    long supplyEntryId = model.getSupplyEntryId();
    long demandEntryId = model.getDemandEntryId();
    coupleEntryModelMap.put(coupleKey(supplyEntryId, demandEntryId), model);
  }

  /**
   * <p>是否取价失败</p>
   */
  public boolean hasFailed() {
    // UNPRICED and SUCCESS both return false.
    return status == RePricingStatus.FAILED;
  }

  /**
   * 源单据行组的定价信息
   */
  public PricingInfo getPricingInfo() {
    // Read from the source group, where fail and success store it.
    return source.getPricingInfo();
  }

  public CoupleSettleBillEntriesModel getPricingFetchModel() {
    return pricingFetchModel;
  }

  public void setPricingFetchModel(CoupleSettleBillEntriesModel pricingFetchModel) {
    this.pricingFetchModel = pricingFetchModel;
  }

}
