package kd.scmc.ism.business.repricing.enums;

/**
 * 批量取价所取的价格类型
 */
public enum PricingType {
  /** 手动定价 */
  MANUAL,
  /** 结算价 */
  SETTLE_PRICE,
  /** 实际成本价 */
  ACT_COST
}
