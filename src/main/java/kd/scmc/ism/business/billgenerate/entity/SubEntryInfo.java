package kd.scmc.ism.business.billgenerate.entity;

/**
 * 子分录信息
 */
public class SubEntryInfo {
}
