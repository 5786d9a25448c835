/*
 * Pairs a supply bill and a demand bill at header level and builds the entry pairs beneath them,
 * indexed by source entry id. build(sup, dem) creates and pairs entries at once; build() creates
 * an empty pair that needs init(src, sup, dem), which sets both sides, rebuilds the entries and
 * then attaches each source entry. The header also keeps supplier and demand ids, the settle
 * relation, the price rule object, exchange rate date and settle currency, and forwards exchange
 * table setup and write-to-bill calls to each side present.
 */
package kd.scmc.ism.model.bill.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.common.model.assist.OrgAssistant;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.model.relation.RelationEntryModel;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 这个主类比较特殊异于子类是单据和单据子项限定了类型
 */
public class CoupleSettleBillsModel extends AbstractCoupleSettleBillsModel<SettleBillModel> {
    /**
     * Pairs in creation order: supply entries first, then demand entries that matched no supply
     * entry.
     */
    private List<CoupleSettleBillEntriesModel> entries = new ArrayList<>(16);
    /** 子项配对，按源头子项id索引 */
    private Map<Long,CoupleSettleBillEntriesModel> entryModelMap = new HashMap<>(16);
    /** 供应商
     */
    private Long supplierId = 0L;
    /** 需求组织
     */
    private Long demandId = 0L;

    /** 结算关系模型 */
    private RelationEntryModel relEntryModel = null;
    /**
     * 对应结算关系下的ru对象
     */
    private DynamicObject priceRuleObj = null;
    /** 汇率日期 */
    private Date exRateDate = null;
    /** 结算币别 */
    private Long settleCurrencyId = 0L;

    /**
     * Has no sides and no entries until init(src, sup, dem) is called.
     */
    public static CoupleSettleBillsModel build(){
        CoupleSettleBillsModel billModel = new CoupleSettleBillsModel(null,null);
        return billModel;
    }

    public void init(SettleBillModel srcBillModel,SettleBillModel supBillModel, SettleBillModel demBillModel) {
        setSupBillModel(supBillModel);
        setDemBillModel(demBillModel);
        // Entries are paired before the source model is set because setSrcBillModel attaches
        // source entries by walking the filled map; in the reverse order the freshly built pairs
        // would get no source entry.
        init();
        setSrcBillModel(srcBillModel);
    }

    /** 初始化方法，请务必引用
     * @param supBillModel 供货单据
     * @param demBillModel 需求单据
     * @return 新实例
     */
    public static CoupleSettleBillsModel build(SettleBillModel supBillModel, SettleBillModel demBillModel){
        CoupleSettleBillsModel billModel = new CoupleSettleBillsModel(supBillModel,demBillModel);
        // Entries are paired here; without this call the model has no entry pairs.
        billModel.init();
        return billModel;
    }

    /**
     * Only stores the sides; entry pairs come from init.
     */
    protected CoupleSettleBillsModel(SettleBillModel supBillModel, SettleBillModel demBillModel) {
        super(supBillModel,demBillModel);
    }

    private void init(){
        // Cleared first so that a repeated init rebuilds pairs from the current sides instead of
        // adding to old ones.
        entryModelMap.clear();
        entries.clear();
        SettleBillModel supBillModel = getSupBillModel();
        if (supBillModel != null) {
            for (SettleBillEntryModel entryModel : supBillModel.getEntries()) {
                Long cpEntryId = (Long) entryModel.getValue("srcbillentryid");
                Long cpBillId = (Long) entryModel.getValue("srcbillid");
                String cpBillEntity = (String)entryModel.getValue("srcbillentity");
                // When CommonUtils.idIsNull holds for the source entry id, the supply entry is
                // keyed by its own id, so it still forms a pair.
                if (CommonUtils.idIsNull(cpEntryId)){
                    cpEntryId = entryModel.getId();
                }
                CoupleSettleBillEntriesModel csbemodel = entryModelMap.get(cpEntryId);
                if (csbemodel == null){
                    Long mianBillEntryId = (Long)entryModel.getValue("mainbillentryid");
                    csbemodel = new CoupleSettleBillEntriesModel(cpEntryId,this,entryModel,null);
                    csbemodel.setMainEntryId(mianBillEntryId);
                    csbemodel.setSrcBillId(cpBillId);
                    csbemodel.setSrcBillEntity(cpBillEntity);
                    entries.add(csbemodel);
                    entryModelMap.put(cpEntryId,csbemodel);
                }else {
                    // A second supply entry with the same key replaces the supply side, while the
                    // main entry id, source bill id and entity set by the first remain.
                    csbemodel.setSupBillModel(entryModel);
                }
            }
        }

        SettleBillModel demBillModel = getDemBillModel();
        if (demBillModel != null) {
            for (SettleBillEntryModel entryModel : demBillModel.getEntries()) {
                Long srcBillEntryId = (Long)entryModel.getValue("srcbillentryid");
                Long cpBillId = (Long) entryModel.getValue("srcbillid");
                String cpBillEntity = (String)entryModel.getValue("srcbillentity");
                if (CommonUtils.idIsNull(srcBillEntryId)) {
                    // Demand entries for which idIsNull holds are skipped and appear in no pair.
                    continue;
                }
                // A demand entry joins the supply pair whose key equals its source entry id; e.g.
                // supply entry 100 with no source id is keyed 100 and pairs with a demand entry
                // whose source entry id is 100.
                CoupleSettleBillEntriesModel csbemodel = entryModelMap.get(srcBillEntryId);
                if (csbemodel == null){
                    Long mianBillEntryId = (Long)entryModel.getValue("mainbillentryid");
                    csbemodel = new CoupleSettleBillEntriesModel(srcBillEntryId,this,null,entryModel);
                    csbemodel.setMainEntryId(mianBillEntryId);
                    csbemodel.setSrcBillId(cpBillId);
                    csbemodel.setSrcBillEntity(cpBillEntity);
                    entries.add(csbemodel);
                    entryModelMap.put(srcBillEntryId,csbemodel);
                }else {
                    // A later demand entry with the same key replaces the demand side.
                    csbemodel.setDemBillModel(entryModel);
                }
            }
        }
    }

    /** 初始化汇率表
     * @param orgAssistant 汇率表
     */
    public void initExrateTable(OrgAssistant orgAssistant) {
        if(getSupBillModel() != null) {
            getSupBillModel().initExrateTable(orgAssistant);
        }
        if(getDemBillModel()!= null) {
            getDemBillModel().initExrateTable(orgAssistant);
        }
    }


    @Override
    public void setSrcBillModel(SettleBillModel srcBillModel) {
        for(Map.Entry<Long, CoupleSettleBillEntriesModel> cpModel : entryModelMap.entrySet()){
            // Each pair gets the source entry whose id equals its key, so the source bill must be
            // non-null whenever pairs exist.
            SettleBillEntryModel srcEntryModel=srcBillModel.getEntryModel(cpModel.getKey().longValue());
            cpModel.getValue().setSrcBillModel(srcEntryModel);
        }
        super.setSrcBillModel(srcBillModel);
    }

    public List<CoupleSettleBillEntriesModel> getEntries() {
        // Returns the live list, so changes made to it are seen by this model.
        return entries;
    }

    /** 获取对应源头单子项id的对应子项模型配对
     * @param srcEntryId 源头单子项id
     * @return 对应源头单子项id的对应子项模型配对
     */
    public CoupleSettleBillEntriesModel getEntryBySrcEntryId(Long srcEntryId){
        // Null when no pair was built for the id.
        return entryModelMap.get(srcEntryId);
    }

    public void setExRateDate(Date exRateDate) {
        this.exRateDate = exRateDate;
    }

    public Date getExRateDate() {
        return exRateDate;
    }

    public void setSettleCurrencyId(Long settleCurrencyId) {
        this.settleCurrencyId = settleCurrencyId;
    }

    public Long getSettleCurrencyId() {
        return settleCurrencyId;
    }

    public Long getSupplierId() {
        return supplierId;
    }

    public Long getDemandId() {
        return demandId;
    }

    @SdkDeprecated
    public DynamicObject getPriceRuleObj() {
        return priceRuleObj;
    }

    public void setPriceRuleObj(DynamicObject priceRuleObj) {
        this.priceRuleObj = priceRuleObj;
    }

    public DynamicObject getEntrySettleRelation() {
        // Null until a relation is set through setEntryModel or setEntrySettleRelation.
        if(relEntryModel != null)
            return relEntryModel.getObj();
        return null;
    }

    public void writeToBill() {
        if(getSupBillModel()!=null){
            getSupBillModel().writeToBill();
        }
        if(getDemBillModel()!=null){
            getDemBillModel().writeToBill();
        }
    }

    public void writeToBillForce() {
        if(getSupBillModel()!=null){
            getSupBillModel().writeToBillForce();
        }
        if(getDemBillModel()!=null){
            getDemBillModel().writeToBillForce();
        }
    }

    public void setEntryModel(RelationEntryModel entryModel) {
        this.relEntryModel = entryModel;
        // Supplier and demand ids are overwritten from the relation; a later setSupplierId or
        // setDemandId overrides them again.
        this.supplierId = entryModel.getSupplierId();
        this.demandId = entryModel.getDemandId();
    }

    public RelationEntryModel getEntryModel() {
        return relEntryModel;
    }

    public void setSupplierId(Long supplierId) {
        this.supplierId = supplierId;
    }

    public void setDemandId(Long demandId) {
        this.demandId = demandId;
    }

    @Deprecated
    public void setEntrySettleRelation(DynamicObject entrySettleRelation) {
        // Unlike setEntryModel, this leaves supplierId and demandId unchanged.
        this.relEntryModel = RelationEntryModel.create(entrySettleRelation);
    }

    /**
     * The live index map, shared with getEntryBySrcEntryId and setSrcBillModel.
     */
    public Map<Long, CoupleSettleBillEntriesModel> getEntryModelMap() {
        return entryModelMap;
    }
}
