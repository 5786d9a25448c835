package kd.scmc.ism.business.repricing.enums;

/**
 * 重取价行级状态
 */
public enum RePricingStatus {
  /** 初始状态：未定价 */
  UNPRICED,
  /** 取价成功 */
  SUCCESS,
  /** 取价失败 */
  FAILED
}
