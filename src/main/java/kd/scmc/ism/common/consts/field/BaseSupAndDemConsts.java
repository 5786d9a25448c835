package kd.scmc.ism.common.consts.field;

/**
 * 供需双方配置的公共字段常量，供 SettleRelationConsts 继承。
 */
public class BaseSupAndDemConsts {

}
