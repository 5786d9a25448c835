/*
 * Collects the outcome of settlement price checking across a check stage and a confirm stage. The
 * check stage keeps passed CoupleInfo rows, failed rows keyed by Integer, and bill and entry
 * failure rows held as string maps. The confirm stage keeps failure and success rows keyed by
 * supNo/demNo, plus bill counts that callers set. The add helpers build each row as a small
 * HashMap with fixed key names, so readers must use the same keys. hasErrors and getFailCount look
 * only at failedRows.
 */
package kd.scmc.ism.common.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * description: 结算价校验结果 - 校验+确认两阶段使用
 */
public class SettlePriceValidateResult {
    // ===== 第一阶段字段 (校验) =====
    /** 校验通过的行 */
    private final List<CoupleInfo> passedRows = new ArrayList<>();
    /** 校验失败的行 */
    private final Map<Integer, String> failedRows = new HashMap<>();
    /** 单据错误: srcNo, failCause, opAdvice (无分录) */
    private final List<Map<String, String>> billFailList = new ArrayList<>();
    /** 分录错误: srcNo, rowNo, failCause, opAdvice */
    private final List<Map<String, String>> entryFailList = new ArrayList<>();
    /** 供应-需求对应行信息 */
    private List<CoupleInfo> rowCoupleMap = new ArrayList<>();
    /** 字段映射 */
    private Map<String, Set<String>> fieldMappings = new HashMap<>();

    // ===== 第二阶段字段 (确认) =====
    /** 单据错误 - supNo, demNo, failCause (无 rowNo, opAdvice) */
    private final List<Map<String, String>> confirmBillFailList = new ArrayList<>();
    /** 分录错误 - supNo, demNo, failCause */
    private final List<Map<String, String>> confirmEntryFailList = new ArrayList<>();
    /** 成功 - supNo, demNo, status */
    private final List<Map<String, String>> confirmSuccessList = new ArrayList<>();
    /** 确认阶段单据总数 */
    private int totalBillCount;
    /** 确认阶段成功单据数 */
    private int successBillCount;
    /** 确认阶段失败单据数 */
    private int failBillCount;

    // ===== Getter/Setter =====
    public List<CoupleInfo> getPassedRows() {
        // Returns the live list; callers add passed rows to it directly, since no add method
        // exists for it.
        return passedRows;
    }

    /**
     * Live map with no add helper; callers put entries directly, and a repeated key overwrites the
     * earlier message.
     */
    public Map<Integer, String> getFailedRows() {
        return failedRows;
    }

    /**
     * Entries in billFailList or entryFailList alone do not make this true; only failedRows is
     * checked.
     */
    public boolean hasErrors() {
        return !failedRows.isEmpty();
    }

    public int getFailCount() {
        // Counts distinct values, not keys: keys 1 and 2 mapped to "A001" and key 3 mapped to
        // "A002" give 2.
        Set<String> failSrcNos = new HashSet<>(failedRows.values());
        return failSrcNos.size();
    }

    public List<Map<String, String>> getBillFailList() {
        return billFailList;
    }

    public List<Map<String, String>> getEntryFailList() {
        return entryFailList;
    }

    public List<CoupleInfo> getRowCoupleMap() {
        return rowCoupleMap;
    }

    /**
     * Replaces the whole list reference, so a null passed here is what the getter later returns.
     */
    public void setRowCoupleMap(List<CoupleInfo> rowCoupleMap) {
        this.rowCoupleMap = rowCoupleMap;
    }

    public Map<String, Set<String>> getFieldMappings() {
        return fieldMappings;
    }

    public void setFieldMappings(Map<String, Set<String>> fieldMappings) {
        this.fieldMappings = fieldMappings;
    }

    // ===== 第二阶段 Getter/Setter =====
    public List<Map<String, String>> getConfirmBillFailList() {
        return confirmBillFailList;
    }

    public List<Map<String, String>> getConfirmEntryFailList() {
        return confirmEntryFailList;
    }

    public List<Map<String, String>> getConfirmSuccessList() {
        return confirmSuccessList;
    }

    public int getTotalBillCount() {
        return totalBillCount;
    }

    public void setTotalBillCount(int totalBillCount) {
        this.totalBillCount = totalBillCount;
    }

    public int getSuccessBillCount() {
        return successBillCount;
    }

    public void setSuccessBillCount(int successBillCount) {
        this.successBillCount = successBillCount;
    }

    public int getFailBillCount() {
        return failBillCount;
    }

    public void setFailBillCount(int failBillCount) {
        this.failBillCount = failBillCount;
    }

    // ===== 便捷方法 =====

    /**
     * 添加单据错误 (无行号)
     */
    public void addBillFail(String srcNo, String failCause, String opAdvice) {
        // Each row is a new HashMap holding three keys; a null argument is stored as a null value.
        Map<String, String> item = new HashMap<>(4);
        item.put("srcNo", srcNo);
        item.put("failCause", failCause);
        item.put("opAdvice", opAdvice);
        billFailList.add(item);
    }

    /**
     * 添加分录错误 (有行号)
     */
    public void addEntryFail(String srcNo, String rowNo, String failCause, String opAdvice) {
        // rowNo is kept as text, so callers pass the row number already formatted.
        Map<String, String> item = new HashMap<>(4);
        item.put("srcNo", srcNo);
        item.put("rowNo", rowNo);
        item.put("failCause", failCause);
        item.put("opAdvice", opAdvice);
        entryFailList.add(item);
    }

    /**
     * 添加确认阶段单据错误
     */
    public void addConfirmBillFail(String supNo, String demNo, String failCause) {
        // Bill-level and entry-level confirm failures use the same three keys and differ only in
        // the list they go to.
        Map<String, String> item = new HashMap<>(4);
        item.put("supNo", supNo);
        item.put("demNo", demNo);
        item.put("failCause", failCause);
        confirmBillFailList.add(item);
    }

    /**
     * 添加确认阶段分录错误
     */
    public void addConfirmEntryFail(String supNo, String demNo, String failCause) {
        Map<String, String> item = new HashMap<>(4);
        item.put("supNo", supNo);
        item.put("demNo", demNo);
        item.put("failCause", failCause);
        confirmEntryFailList.add(item);
    }

    /**
     * 从 CoupleInfo 和错误原因列表添加确认分录错误
     * @param couple 行信息
     * @param entryCauses 错误原因列表
     * @param rowNoLabel 行号标签 (如 "行号")
     */
    public void addConfirmEntryFailByCouple(CoupleInfo couple, Collection<String> entryCauses, String rowNoLabel) {
        // 使用 seq 作为行号
        int rowSeq = couple.getAllBills().isEmpty() ? 0 : couple.getAllBills().get(0).seq;
        // The row number comes from the first bill, supply side first. CoupleInfo stamps every
        // bill with the same seq, so the first is representative. Nothing is recorded when there
        // are no bills, when seq is 0 because the row info was missing, or when there are no
        // causes.
        if (rowSeq <= 0 || entryCauses.isEmpty()) {
            return;
        }
        String seqStr = String.valueOf(rowSeq);
        // Example: supply numbers "S1", "S2" and demand "D1" with seq 5 and label "Row" give supNo
        // "S1 Row5\nS2 Row5" and demNo "D1 Row5". A side whose bills all lack numbers becomes "".
        String supInfo = CoupleInfo.formatBillInfo(couple.supplyBills, seqStr, rowNoLabel);
        String demInfo = CoupleInfo.formatBillInfo(couple.demandBills, seqStr, rowNoLabel);
        // Causes are joined by newlines in the collection's iteration order, so a HashSet gives no
        // fixed order.
        addConfirmEntryFail(supInfo, demInfo, String.join("\n", entryCauses));
    }

    /**
     * 添加确认成功数据
     */
    public void addConfirmSuccess(String supNo, String demNo, String status) {
        // status is stored as given; this class sets no meaning or check on it.
        Map<String, String> item = new HashMap<>(4);
        item.put("supNo", supNo);
        item.put("demNo", demNo);
        item.put("status", status);
        confirmSuccessList.add(item);
    }
}
