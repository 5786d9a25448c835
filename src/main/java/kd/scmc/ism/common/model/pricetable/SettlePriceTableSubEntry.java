/*
 * Price result for one source logistics entry: the rule used, the pricing result, the settlement
 * pricing and any failure reason. initDynamicObject writes all of this into a detail row and also
 * settles the final result flag and automatic failure reason. The setters for pricing info, rule
 * entry, settlement info and failure flags must therefore be called before the row is built.
 */
package kd.scmc.ism.common.model.pricetable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.lang.PricingLang;

/**
 * 结算价格表分录->明细<br>
 * <p>
 * 代表物流明细所使用的价格策略，以及对应的结算价<br>
 * 
 * 
 */
public class SettlePriceTableSubEntry {

    /**
     * Source entry id, which is also the key in SettlePriceTableEntry's sub-entry map.
     */
    private long srcEntruId;
    // 供应组织和需求组织的分录id
    private long supplierEntryId, demandEntryId;

    private String groupNo, groupseq;

    /** 结算价格来源 */
    private String settlePriceSource;

    /** 价格规则 */
    private long priceRuleId;

    private DynamicObject priceRuleEntry;

    /** 定价结果 */
    private PricingInfo pricingInfo;

    private SettlePricingInfo settlePricingInfo;

    /** 定价结果 */
    private boolean pricingResult = true;

    /** 定价失败原因 */
    private String failReason;

    /**
     * When set, missing pricing info no longer marks the entry failed or fills a reason
     * automatically.
     */
    private boolean noAutoSetFailReason = false;

    // region [create]
    public SettlePriceTableSubEntry(long srcEntruId, PricingInfo pricingInfo, long ruleId) {
        super();
        this.srcEntruId = srcEntruId;
        this.pricingInfo = pricingInfo;
        this.priceRuleId = ruleId;
    }

    // endregion

    public void setSettlePricingInfo(SettlePricingInfo settlePricingInfo) {
        this.settlePricingInfo = settlePricingInfo;
    }

    public void setGroupInfo(String groupNo, String groupseq) {
        this.groupNo = groupNo;
        this.groupseq = groupseq;
    }

    public void setSupAndDemEntryId(long supplierEntryId, long demandEntryId) {
        this.supplierEntryId = supplierEntryId;
        this.demandEntryId = demandEntryId;
    }

    public long getSrcEntruId() {
        return srcEntruId;
    }

    /**
     * 设置定价结果的价格规则分录
     */
    public void setPriceRuleEntry(DynamicObject priceRuleEntry) {
        this.priceRuleEntry = priceRuleEntry;
        // The rule id comes from the entry's parent, the rule header; a null entry keeps the
        // previous id.
        if (priceRuleEntry != null) {
            setPriceRuleId(((DynamicObject) priceRuleEntry.getParent()).getLong("id"));
        }
    }

    public void setPriceRuleId(long priceRuleId) {
        this.priceRuleId = priceRuleId;
    }

    /**
     * 初始化结算价动态对象
     */
    void initDynamicObject(DynamicObject subEntryObj) {
        subEntryObj.set("srcentryid", srcEntruId);
        subEntryObj.set("supplierentryid", supplierEntryId);
        subEntryObj.set("demandentryid", demandEntryId);
        // 定价方式-价格来源
        subEntryObj.set("settlepricesrc", settlePriceSource);
        subEntryObj.set("groupnumber", groupNo);
        // Without a group sequence, the source entry id is used instead.
        subEntryObj.set("groupseq", StringUtils.isEmpty(groupseq) ? srcEntruId : groupseq);
        subEntryObj.set("pricemode", "0");

        // Rule fields come from the price table row when pricing came from a price table, and
        // otherwise from the rule entry. With neither, they stay unset here.
        if (this.pricingInfo instanceof CouplePricingInfo) {
            CouplePricingInfo acpPricingInfo = (CouplePricingInfo) this.pricingInfo;
            DynamicObject priceTableInfo = acpPricingInfo.getPriceTableInfo();
            subEntryObj.set("pricerule", priceTableInfo.get("pricerule"));
            subEntryObj.set("ruleentryid", priceTableInfo.get("ruleentryid"));
            subEntryObj.set("addnratio", priceTableInfo.get("addnratio"));
            subEntryObj.set("addnfixedprice", priceTableInfo.get("addnfixedprice"));
        } else if (this.priceRuleEntry != null) {
            // 价格规则
            subEntryObj.set("pricerule", (DynamicObject) this.priceRuleEntry.getParent());
            // 规则分录
            subEntryObj.set("ruleentryid", this.priceRuleEntry.get("id"));
            subEntryObj.set("addnratio", this.priceRuleEntry.get("addnratio"));
            subEntryObj.set("addnfixedprice", this.priceRuleEntry.get("addnfixedprice"));
        }

        if (this.pricingInfo != null) {
            subEntryObj.set("settlepricesrc", pricingInfo.getSettleSource());
            // 定价币种
            subEntryObj.set("currency", pricingInfo.getPricingCurrency());
            // 定价单位
            subEntryObj.set("unit", pricingInfo.getPricingUnit());
            // 定价不含税单价
            subEntryObj.set("price", pricingInfo.getPrice());
            // 定价含税单价
            subEntryObj.set("taxandprice", pricingInfo.getTaxPrice());
        } else if (!noAutoSetFailReason) {
            // Without pricing info the entry fails. Rule id 0 gives the unExecutePriceRule
            // message, and a nonzero id with no rule entry gives unExecutePriceRuleEntry.
            // Otherwise any reason set earlier through setFailReason is kept.
            if (Long.compare(0L, this.priceRuleId) == 0) {
                this.failReason = PricingLang.unExecutePriceRule();
            } else if (this.priceRuleEntry == null) {
                this.failReason = PricingLang.unExecutePriceRuleEntry();
            }
            // This changes the object's own state, so the result flag and getFailReason reflect
            // the automatic failure after the row is built.
            this.pricingResult = false;
        }

        if (StringUtils.isNotEmpty(failReason)) {
            // The column keeps at most 200 characters; the full text goes to failreason_tag.
            subEntryObj.set("failreason", CommonUtils.cutStr(failReason, 200));
            subEntryObj.set("failreason_tag", failReason);
        }

        // The settlement info's own success flag and failure reason are not copied into the row.
        if (this.settlePricingInfo != null) {
            // A rule already set from the price table or the rule entry wins; otherwise the bare
            // rule id is stored.
            if (subEntryObj.get("pricerule") == null) {
                subEntryObj.set("pricerule", this.priceRuleId);
            }
            // 结算币种
            subEntryObj.set("settlecurrency", this.settlePricingInfo.getSettlecurrency());
            // 结算单位
            subEntryObj.set("settleunit", this.settlePricingInfo.getSettleUnitId());
            // 结算汇率日期
            subEntryObj.set("exratedate", this.settlePricingInfo.getExrateDate());
            // 税率
            subEntryObj.set("taxrate", this.settlePricingInfo.getTaxrateId());
            // 结算不含税单价
            subEntryObj.set("settleprice", this.settlePricingInfo.getSettlePrice());
            // 结算含税单价
            subEntryObj.set("settletaxprice", this.settlePricingInfo.getSettleTaxPrice());
        }
        // Written last, so it includes any failure marked above. It stays true unless
        // setPricingFail or the missing-pricing branch ran.
        subEntryObj.set("result", this.pricingResult);
    }

    public PricingInfo getPricingInfo() {
        return pricingInfo;
    }

    public SettlePricingInfo getSettlePricingInfo() {
        return settlePricingInfo;
    }

    public void setSettlePriceSource(String settlePriceSource) {
        this.settlePriceSource = settlePriceSource;
    }

    public String getFailReason() {
        return failReason;
    }

    public void setFailReason(String failReason) {
        this.failReason = failReason;
    }

    public void setPricingFail() {
        this.pricingResult = false;
    }

    public void setPricingInfo(PricingInfo pricingInfo) {
        this.pricingInfo = pricingInfo;
    }

    public void setNoAutoSetFailReason() {
        this.noAutoSetFailReason = true;
    }
}
