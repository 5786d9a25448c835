/*
 * Gathers the supply-side and demand-side bill entries tied to one settlement price row, plus a
 * pairing group and repricing info that are set later. addSupply and addDemand skip a billId of 0
 * and any entryId already on the same side. They stamp each new entry with the row's "entryseq".
 * getAllBills joins both sides with supply first, and formatBillInfo turns a list into message
 * text. SettlePriceValidateResult uses both to build confirm-stage error lines.
 */
package kd.scmc.ism.common.entity;

import java.util.ArrayList;
import java.util.List;

import kd.scmc.ism.business.repricing.args.BillEntryPairGroup;
import kd.scmc.ism.common.model.entity.SettlePriceRowInfo;

/**
 * 结算价行的供需单据信息
 */
public class CoupleInfo {
    /** 结算价行信息 */
    private SettlePriceRowInfo rowInfo;
    /** 单据分录配对组 */
    private BillEntryPairGroup billEntryPairGroup;
    /** 重估价信息 */
    private RePriceInfo rePriceInfo;
    /** 供应方单据行 */
    public final List<VBillInfo> supplyBills = new ArrayList<>(16);
    /** 需求方单据行 */
    public final List<VBillInfo> demandBills = new ArrayList<>(16);

    /**
     * rowInfo may be null; bills added afterwards then keep seq 0, which SettlePriceValidateResult
     * treats as having no row number.
     */
    public CoupleInfo(SettlePriceRowInfo rowInfo) {
        this.rowInfo = rowInfo;
    }

    /**
     * Duplicates are checked per side only, so the same entryId can sit in both supplyBills and
     * demandBills. A billId of 0 is read as no bill and ignored.
     */
    public void addSupply(long billId, long entryId, String billType, String billNo) {
        if (billId == 0) {
            return;
        }
        // 判断是否重复
        if (!containsEntryId(supplyBills, entryId)) {
            VBillInfo info = new VBillInfo(billId, entryId, billType, billNo);
            if (rowInfo != null && rowInfo.getRow() != null) {
                // seq is the row's entry sequence, not the bill entry's own, so every bill added
                // to this couple gets the same seq.
                info.seq = rowInfo.getRow().getInt("entryseq");
            }
            supplyBills.add(info);
        }
    }

    public void addDemand(long billId, long entryId, String billType, String billNo) {
        if (billId == 0) {
            return;
        }
        // 判断是否重复
        if (!containsEntryId(demandBills, entryId)) {
            VBillInfo info = new VBillInfo(billId, entryId, billType, billNo);
            if (rowInfo != null && rowInfo.getRow() != null) {
                info.seq = rowInfo.getRow().getInt("entryseq");
            }
            demandBills.add(info);
        }
    }

    /**
     * Linear scan by entryId only; billId and billType are not compared, so two bills sharing an
     * entryId count as one.
     */
    private boolean containsEntryId(List<VBillInfo> list, long entryId) {
        for (VBillInfo info : list) {
            if (info.entryId == entryId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a new list on each call, supply first then demand. The VBillInfo objects are the same
     * instances held in the two public lists.
     */
    public List<VBillInfo> getAllBills() {
        List<VBillInfo> all = new ArrayList<>(supplyBills.size() + demandBills.size());
        all.addAll(supplyBills);
        all.addAll(demandBills);
        return all;
    }

    /**
     * 格式化票据信息为字符串, 用于错误提示
     * @param bills 票据列表
     * @param seqStr 序号字符串, 如 "1"
     * @param rowNoLabel 行号标签, 如 "行号"
     * @return 格式化后的字符串, 如 "单据编号 行号1"
     */
    public static String formatBillInfo(List<VBillInfo> bills, String seqStr, String rowNoLabel) {
        // Bills with a null or empty billNo are left out, and the remaining entries are joined by
        // newlines with no space between label and seq. Example: bill numbers "A", "", "B" with
        // seqStr "3" and label "Row" give "A Row3\nB Row3". Empty input gives "".
        StringBuilder info = new StringBuilder();
        for (VBillInfo bill : bills) {
            if (bill.billNo != null && !bill.billNo.isEmpty()) {
                if (info.length() > 0) {
                    info.append("\n");
                }
                info.append(bill.billNo).append(" ").append(rowNoLabel).append(seqStr);
            }
        }
        return info.toString();
    }

    public SettlePriceRowInfo getRowInfo() {
        return rowInfo;
    }

    public BillEntryPairGroup getBillEntryPairGroup() {
        return billEntryPairGroup;
    }

    public void setBillEntryPairGroup(BillEntryPairGroup billEntryPairGroup) {
        this.billEntryPairGroup = billEntryPairGroup;
    }

    public RePriceInfo getRePriceInfo() {
        return rePriceInfo;
    }

    public void setRePriceInfo(RePriceInfo rePriceInfo) {
        this.rePriceInfo = rePriceInfo;
    }
}
