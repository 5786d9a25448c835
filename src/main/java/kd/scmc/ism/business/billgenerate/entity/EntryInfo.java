/*
 * Holds one entry row's object and its sub-entry rows, keyed first by sub-entry key and then by
 * sub-entry ID; BillInfo keeps these one level below the bill.
 */
package kd.scmc.ism.business.billgenerate.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryInfo {

  /** 分录ID **/
  private Long entryId;

  /** 分录结果 **/
  private DynamicObject entryObj;

  /** 子分录结果 **/
  private Map<String, Map<Long, DynamicObject>> subEntryMap =
      new HashMap<String, Map<Long, DynamicObject>>(16);

  public EntryInfo(Long entryId, DynamicObject entryObj) {
    this.entryId = entryId;
    this.entryObj = entryObj;
  }

  public Long getEntryId() {
    return entryId;
  }

  public DynamicObject getEntryObj() {
    return entryObj;
  }

  public Map<String, Map<Long, DynamicObject>> getSubEntryMap() {
    return subEntryMap;
  }

  public void put(String subEntryKey, Long subEntryId, DynamicObject subEntryResult) {
    // The inner map is created on the first use of a key, and a repeated sub-entry ID replaces the
    // earlier object.
    Map<Long, DynamicObject> subEntryMap = this.subEntryMap.computeIfAbsent(subEntryKey, k-> new HashMap<Long, DynamicObject>(16));
    subEntryMap.put(subEntryId, subEntryResult);
  }
}
