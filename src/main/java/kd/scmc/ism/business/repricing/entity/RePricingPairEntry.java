/*
 * Holds one supply entry paired with one demand entry for repricing, plus the source entries, row
 * keys and actual-price info attached to the pair. Entry models come in through the constructor
 * and setters, and getters read them back. setBaseCurrency copies each bill's base currency into
 * the matching row key, so the keys must be set before it is called.
 */
package kd.scmc.ism.business.repricing.entity;

import kd.scmc.ism.business.repricing.args.BillEntryKey;
import kd.scmc.ism.common.model.entity.actualprice.AcutalPriceCoupleInfo;
import kd.scmc.ism.model.bill.impl.SettleBillEntryModel;
import kd.scmc.ism.model.bill.impl.SettleBillModel;

public class RePricingPairEntry {

  private SettleBillEntryModel srcSupplyEntryModel;
  private SettleBillEntryModel srcDemEntryModel;
  private SettleBillEntryModel supEntryModel;
  private SettleBillEntryModel demEntryModel;
  private BillEntryKey supplyBillEntryKey;
  private BillEntryKey demandBillEntryKey;
  private AcutalPriceCoupleInfo actualPriceCoupleInfo;

  public RePricingPairEntry(SettleBillEntryModel supEntryModel, SettleBillEntryModel demEntryModel) {
    this.supEntryModel = supEntryModel;
    this.demEntryModel = demEntryModel;
  }

  public void setSrcSupplyEntryModel(SettleBillEntryModel srcSupplyEntryModel) {
    this.srcSupplyEntryModel = srcSupplyEntryModel;
  }

  public void setSrcDemEntryModel(SettleBillEntryModel srcDemEntryModel) {
    this.srcDemEntryModel = srcDemEntryModel;
  }

  public SettleBillEntryModel getSupEntryModel() {
    return supEntryModel;
  }

  public SettleBillEntryModel getDemEntryModel() {
    return demEntryModel;
  }

  public void setSupEntryModel(SettleBillEntryModel supEntryModel) {
    this.supEntryModel = supEntryModel;
  }

  /**
   * The source supply entry's bill wins; the source demand entry's bill is used only when no
   * source supply entry is set, and null is returned when neither is set.
   */
  public SettleBillModel getSrcModel() {
    if (srcSupplyEntryModel != null) {
      return srcSupplyEntryModel.getBillModel();
    }
    if (srcDemEntryModel != null) {
      return srcDemEntryModel.getBillModel();
    }
    return null;
  }

  public SettleBillEntryModel getSrcSupplyEntryModel() {
    return srcSupplyEntryModel;
  }

  public SettleBillEntryModel getSrcDemEntryModel() {
    return srcDemEntryModel;
  }

  /**
   * Yields 0 when no supply entry is set; together with getDemandEntryId this id forms the
   * "supplyId_demandId" key under which RePricingResult stores the pair.
   */
  public long getSupplyEntryId() {
    return this.supEntryModel != null ? this.supEntryModel.getId() : 0;
  }

  public long getDemandEntryId() {
    return this.demEntryModel != null ? this.demEntryModel.getId() : 0;
  }

  /**
   * Unlike the id getters this has no null check, so both entry models must be present; supply
   * bill 10 and demand bill 20 give "10_20".
   */
  public String getBillIdComboKey() {
    return supEntryModel.getBillModel().getId() + "_" + demEntryModel.getBillModel().getId();
  }

  public void setActualPriceCoupleInfo(AcutalPriceCoupleInfo actualPriceCoupleInfo) {
    this.actualPriceCoupleInfo = actualPriceCoupleInfo;
  }

  public AcutalPriceCoupleInfo getActualPriceCoupleInfo() {
    return actualPriceCoupleInfo;
  }

  public BillEntryKey getSupplyBillEntryKey() {
    return supplyBillEntryKey;
  }

  public void setSupplyBillEntryKey(BillEntryKey supplyBillEntryKey) {
    this.supplyBillEntryKey = supplyBillEntryKey;
  }

  public BillEntryKey getDemandBillEntryKey() {
    return demandBillEntryKey;
  }

  public void setDemandBillEntryKey(BillEntryKey demandBillEntryKey) {
    this.demandBillEntryKey = demandBillEntryKey;
  }

  /**
   * <p>将供需单据的本位币写入对应的单据行键</p>
   */
  public void setBaseCurrency() {
    // 供应单
    SettleBillEntryModel semodel = getSupEntryModel();
    // Each side is written only when both its entry model and its row key exist; a side missing
    // either is skipped silently.
    if (semodel != null && supplyBillEntryKey != null) {
      long baseCurrencyId = semodel.getBillModel().getBaseCurrencyId();
      supplyBillEntryKey.setBasecurrency(baseCurrencyId);
    }
    // 需求单
    SettleBillEntryModel demodel = getDemEntryModel();
    if (demodel != null && demandBillEntryKey != null) {
      long baseCurrencyId = demodel.getBillModel().getBaseCurrencyId();
      demandBillEntryKey.setBasecurrency(baseCurrencyId);
    }
  }

}
