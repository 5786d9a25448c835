/*
 * Holds one bill's head object together with its entry results. Entries are grouped first by entry
 * key and then by entry ID, so a caller can reach an EntryInfo through both.
 */
package kd.scmc.ism.business.billgenerate.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class BillInfo {

  /** 单据ID **/
  private final Long billId;

  /** 单据结果 **/
  private DynamicObject billObj;

  /** 分录结果 **/
  private Map<String, Map<Long, EntryInfo>> entryMap = new HashMap<String, Map<Long, EntryInfo>>();

  public BillInfo(long billId, DynamicObject headResult) {
    this.billId = billId;
    this.billObj = headResult;
  }

  public Long getBillId() {
    return billId;
  }

  public DynamicObject getBillObj() {
    return billObj;
  }

  /**
   * Returns null when nothing has been put under this entry key yet.
   */
  public Map<Long, EntryInfo> getEntryMap(String entryKey) {
    return entryMap.get(entryKey);
  }

  public void put(String entryKey, Long entryId, EntryInfo entryInfo) {
    entryMap.computeIfAbsent(entryKey, k -> new HashMap<>()).put(entryId, entryInfo);
  }
}
