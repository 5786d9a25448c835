/*
 * Pairs one supply entry key with several demand entry keys, together with how the group is
 * priced. The private constructor is reached only through the manual, settlePrice and actCost
 * factories: manual carries a price with zero ids, settlePrice carries rule and price-table ids
 * with a null price, and actCost carries neither. Later steps attach the matched rule objects,
 * pricing info and a failure reason. The helper methods derive a single source bill id or a
 * grouping key from the keys.
 */
package kd.scmc.ism.business.repricing.args;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.business.repricing.enums.PricingType;
import kd.scmc.ism.common.model.pricetable.PricingInfo;
import kd.scmc.ism.common.model.pricetable.SettlePricingInfo;
import kd.scmc.ism.common.utils.DynamicObjectUtil;

/**
 * 表示需求分录 与 供应分录组成的组, 用于依据定价规则或另外一方的金额重新计算另外一方的金额
 */
public class BillEntryPairGroup {

    /**
     * 定价类型
     */
    private final PricingType pricingType;

    /**
     * 价格
     */
    private final BigDecimal price;

    /**
     * 定价表
     */
    private final long settleRelationId;

    /**
     * 定价表的单据体行的iD
     */
    private final long settleRelationEntryId;

    /**
     * 定价规则, 如果未定义则由系统匹配
     */
    private final long priceRuleId;

    private DynamicObject matchedPriceRuleObj;

    private DynamicObject matchedPriceRuleEntryObj;

    /**
     * 供应分录行的Key
     */
    private BillEntryKey supplyEntry;

    /**
     * 需求分录行的Key
     */
    private List<BillEntryKey> demandEntries = new ArrayList<>();

    /**
     * Starts true, and only setFailReason sets it to false; nothing sets it back.
     */
    private boolean isSuccess = true;
    private String failReason = "";

    private PricingInfo pricingInfo;
    private SettlePricingInfo settlePricingInfo;

    /**
     * Demand keys are copied into this group's own list, so later changes to the caller's list do
     * not affect it; a null list leaves it empty.
     */
    private BillEntryPairGroup(PricingType pricingType, BigDecimal price, long priceRuleId,
                               long settleRelationId, long settleRelationEntryId,
                               BillEntryKey supplyEntry, List<BillEntryKey> demandEntries) {
        this.pricingType = pricingType;
        this.price = price;
        this.priceRuleId = priceRuleId;
        this.settleRelationId = settleRelationId;
        this.settleRelationEntryId = settleRelationEntryId;
        this.supplyEntry = supplyEntry;

        if (demandEntries != null) {
            this.demandEntries.addAll(demandEntries);
        }
    }

    public static BillEntryPairGroup manual(BigDecimal price, BillEntryKey supplyEntry, List<BillEntryKey> demandEntries) {
        return new BillEntryPairGroup(PricingType.MANUAL, price, 0, 0, 0, supplyEntry, demandEntries);
    }

    /**
     * 按价格表匹配
     *
     * @param priceRuleId           定价规则
     * @param settleRelationId      价格表
     * @param settleRelationEntryId 价格表行
     * @param supplyEntry           供应行
     * @param demandEntries         需求行
     * @return BillEntryPairGroup
     */
    public static BillEntryPairGroup settlePrice(long priceRuleId, long settleRelationId, long settleRelationEntryId, BillEntryKey supplyEntry, List<BillEntryKey> demandEntries) {
        return new BillEntryPairGroup(PricingType.SETTLE_PRICE, null, priceRuleId, settleRelationId, settleRelationEntryId, supplyEntry, demandEntries);
    }


    /**
     * Delegates with 0 as the price rule id.
     */
    public static BillEntryPairGroup settlePrice(long settleRelationId, long settleRelationEntryId, BillEntryKey supplyEntry, List<BillEntryKey> demandEntries) {
        return BillEntryPairGroup.settlePrice(0, settleRelationId, settleRelationEntryId, supplyEntry, demandEntries);
    }

    /**
     * 按实际成本配
     *
     * @param supplyEntry   供应行
     * @param demandEntries 需求行
     * @return BillEntryPairGroup
     */
    public static BillEntryPairGroup actCost(BillEntryKey supplyEntry, List<BillEntryKey> demandEntries) {
        return new BillEntryPairGroup(PricingType.ACT_COST, null, 0, 0, 0, supplyEntry, demandEntries);
    }


    public PricingType getPricingType() {
        return pricingType;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public long getPriceRuleId() {
        return priceRuleId;
    }

    public long getSettleRelationId() {
        return settleRelationId;
    }

    public long getSettleRelationEntryId() {
        return settleRelationEntryId;
    }

    public BillEntryKey getSupplyEntry() {
        return supplyEntry;
    }

    public List<BillEntryKey> getDemandEntries() {
        return demandEntries;
    }


    /**
     * Builds a new list each call with the supply key first and then the demand keys in order; a
     * null supply is skipped.
     */
    public List<BillEntryKey> getAllBillEntryKeys() {
        List<BillEntryKey> allEntries = new ArrayList<>();
        if (this.supplyEntry != null) {
            allEntries.add(this.supplyEntry);
        }

        if (this.demandEntries != null) {
            allEntries.addAll(this.demandEntries);
        }

        return allEntries;
    }

    /**
     * Compares the source bill id of every key with the first key's id, counting 0 as an ordinary
     * value. An empty group or a single key returns true.
     */
    public boolean isSameSrcBill() {
        List<BillEntryKey> allEntries = this.getAllBillEntryKeys();
        if (allEntries.isEmpty()) {
            return true;
        }

        long firstSrcBillId = allEntries.get(0).getSrcBillId();
        for (int i = 1; i < allEntries.size(); i++) {
            if (allEntries.get(i).getSrcBillId() != firstSrcBillId) {
                return false;
            }
        }
        return true;
    }

    /**
     * Prefers a nonzero supply source id, then the first nonzero demand source id. For example,
     * supply 0 with demands [0, 55] gives 55. If all demand ids are 0 it returns the first one,
     * which is 0, and with no keys it returns 0.
     */
    public long getSrcBillId() {
        if (this.supplyEntry != null && this.supplyEntry.getSrcBillId() != 0) {
            return this.supplyEntry.getSrcBillId();
        }

        if (this.demandEntries != null && !demandEntries.isEmpty()) {
            for (BillEntryKey entry : demandEntries) {
                if (entry.getSrcBillId() != 0) {
                    return entry.getSrcBillId();
                }
            }

            return demandEntries.get(0).getSrcBillId();
        }

        return 0;
    }

    public PricingInfo getPricingInfo() {
        return pricingInfo;
    }

    public SettlePricingInfo getSettlePricingInfo() {
        return settlePricingInfo;
    }

    public void setPricingAndSettleInfo(PricingInfo pricingInfo, SettlePricingInfo settlePricingInfo) {
        this.pricingInfo = pricingInfo;
        this.settlePricingInfo = settlePricingInfo;
    }

    /**
     * Uses the supply key's bill id (not its source id) whenever a supply key exists, even if that
     * id is 0. Otherwise it takes the smallest demand bill id, for example [30, 12, 40] gives 12,
     * or 0 with no demands.
     */
    public long getDiffSourceGroupKey() {
        if (this.supplyEntry != null) {
            return this.supplyEntry.getBillId();
        }

        if (this.demandEntries != null && !this.demandEntries.isEmpty()) {
            long minBillId = this.demandEntries.get(0).getBillId();
            for (int i = 1; i < this.demandEntries.size(); i++) {
                long billId = demandEntries.get(i).getBillId();
                if (billId < minBillId) {
                    minBillId = billId;
                }
            }

            return minBillId;
        }

        return 0;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public String getFailReason() {
        return this.failReason;
    }

    /**
     * Recording a reason also marks the group as failed.
     */
    public void setFailReason(String failReason) {
        this.isSuccess = false;
        this.failReason = failReason;
    }

    public void setMatchedPriceRule(DynamicObject matchedPriceRuleObj, DynamicObject matchedPriceRuleEntryObj) {
        this.matchedPriceRuleObj = matchedPriceRuleObj;
        this.matchedPriceRuleEntryObj = matchedPriceRuleEntryObj;
    }

    /**
     * 获取定价规则行
     *
     * @return DynamicObject
     */
    public DynamicObject getMatchedPriceRuleEntryObj() {
        return this.matchedPriceRuleEntryObj;
    }

    /**
     * 获取定价规则
     *
     * @return DynamicObject
     */
    public DynamicObject getMatchedPriceRuleObj() {
        return this.matchedPriceRuleObj;
    }

    /**
     * 获取规则 ID
     *
     * @return ID
     */
    @Deprecated
    public long getMatchedPriceRuleId() {
        // Derives the id from the matched rule object through DynamicObjectUtil.getPkValue instead
        // of storing it.
        return DynamicObjectUtil.getPkValue(this.matchedPriceRuleObj);
    }

    /**
     * 获取规则行 ID
     *
     * @return ID
     */
    @Deprecated
    public long getMatchedPriceRuleEntryId() {
        return DynamicObjectUtil.getPkValue(this.matchedPriceRuleEntryObj);
    }

}
