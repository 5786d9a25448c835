/*
 * Mutable record of one bill entry and its source bill. The constructor sets only the first four
 * fields, so seq and the source fields default to 0 or null.
 */
package kd.scmc.ism.common.entity;

/**
 * 单据行信息
 */
public class VBillInfo {
    public long billId;
    public long entryId;
    public String billType;
    public String billNo;
    public int seq;
    // 来源单据信息
    public long srcBillId;
    public long srcEntryId;
    public String srcBillType;

    public VBillInfo(long billId, long entryId, String billType, String billNo) {
        this.billId = billId;
        this.entryId = entryId;
        this.billType = billType;
        this.billNo = billNo;
    }
}
