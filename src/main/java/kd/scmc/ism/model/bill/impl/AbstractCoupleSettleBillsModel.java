/*
 * Pairs a supply-side bill model with a demand-side one of the same type and presents them as a
 * single ISettleBillModel. Reads such as value, id and object come from the supply side when it
 * exists and otherwise from the demand side, while writes and write-back go to every side present.
 * The pair also records a pricing status with a failure reason, a reprice flag and a source model
 * that only subclasses can set.
 */
package kd.scmc.ism.model.bill.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.model.bill.ISettleBillModel;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 这个类是ISettleBillModel的组合：供货单据与需求单据
 * @param <T> 子项模型类型
 */
public abstract class AbstractCoupleSettleBillsModel<T extends AbstractSettleBillModel> implements ISettleBillModel {
    /**
     * 是否正在核价中，默认是true
     */
    private boolean pricing = true;
    /** 核价失败的信息原因
     */
    private String pricedReason = "";
    /** 源头单据
     */
    private T srcBillModel = null;

    /**
     * 供货单据
     */
    private T supBillModel = null;
    /** 需求单据
     * 需求单据可以是空的
     */
    private T demBillModel = null;

    /** 是否需要重新计算价格.
     */
    private boolean needReprice = false;

    /**
     * Either side may be null; the source model is not set here and stays null until a subclass
     * sets it.
     */
    public AbstractCoupleSettleBillsModel(T supBillModel, T demBillModel) {
        this.supBillModel = supBillModel;
        this.demBillModel = demBillModel;
    }

    public Object getValue(String key) {
        // A present supply side wins even when its value is null; the demand side is asked only
        // when there is no supply model.
        if(supBillModel != null) {
            return supBillModel.getValue(key);
        }
        if(demBillModel != null) {
            return demBillModel.getValue(key);
        }
        return null;
    }

    /**
     * The same key and value go to both sides so that they stay in step.
     */
    public void setValue(String key, Object value) {
        if(supBillModel != null) {
            supBillModel.setValue(key, value);
        }
        if(demBillModel != null) {
            demBillModel.setValue(key, value);
        }
    }

    public T getSrcBillModel() {
        return srcBillModel;
    }

    @SdkDeprecated
    public T getSupBillModel() {
        return supBillModel;
    }

    public T getDemBillModel() {
        return demBillModel;
    }

    protected void setSrcBillModel(T srcBillModel) {
        this.srcBillModel = srcBillModel;
    }

    protected void setDemBillModel(T demBillModel) {
        this.demBillModel = demBillModel;
    }

    protected void setSupBillModel(T supBillModel) {
        this.supBillModel = supBillModel;
    }

    @Override
    @SdkDeprecated
    public long getId() {
        if(supBillModel != null) {
            return  supBillModel.getId();
        }

        if(demBillModel != null) {
            return demBillModel.getId();
        }
        // 0 means neither side exists.
        return 0;
    }

    @Override
    public String getBillEntityType() {
        StringBuilder cpBillEntityType = new StringBuilder();
        if(supBillModel != null) {
            cpBillEntityType.append(supBillModel.getBillEntityType());
        }
        // The colon is always written, so a pair with only a demand of type X yields ":X" and an
        // empty pair yields ":".
        cpBillEntityType.append(':');
        if(demBillModel != null) {
            cpBillEntityType.append(demBillModel.getBillEntityType());
        }
        return cpBillEntityType.toString();
    }

    protected void valueWriteBack() {
        if(supBillModel != null) {
            supBillModel.valueWriteBack();
        }
        if(demBillModel != null) {
            demBillModel.valueWriteBack();
        }
    }

    @Override
    public DynamicObject getObj() {
        if(supBillModel != null) {
            return  supBillModel.getObj();
        }

        if(demBillModel != null) {
            return demBillModel.getObj();
        }
        return null;
    }

    public boolean isPricing() {
        return pricing;
    }

    public String getPricedReason() {
        return pricedReason;
    }

    /** 标识为核价失败
     * @param pricedReason 失败原因
     */
    public void markPriced(String pricedReason) {
        // Pricing is true from construction until this call, and nothing in this class sets it
        // back to true.
        this.pricing = false;
        this.pricedReason = pricedReason;
    }

    /**
     * 是否包含了id
     * @param id 单据id
     * @return true包括，false不包括
     */
    public boolean isContain(long id){
        // True when the id matches either present side, so a pair whose sides carry ids 10 and 20
        // contains both 10 and 20.
        if ((supBillModel != null && supBillModel.getId() == id) ||
                (demBillModel != null && demBillModel.getId() == id)){
            return true;
        }

        return false;
    }

    public List<T> getModels() {
        // Supply comes first, then demand; the list holds zero to two models and is a new list on
        // each call.
        List<T> bills = new ArrayList<>(2);
        if(getSupBillModel() != null)
            bills.add(getSupBillModel());
        if(getDemBillModel() != null)
            bills.add(getDemBillModel());
        return bills;
    }

    /**
     * 按业务方向获取单据列表，默认供货在前，需求在后<br/>
     * 方向为"R"时需求排在前，供货排在后<br/>
     * @param bizDirect notEmpty
     * @return 单据列表
     */
    public List<T> getModelsByDirect(String bizDirect) {
        // 按需求，供货的顺序获取单据，这会影响到订单金额的累加
        if("R".equals(bizDirect)) {
            // Only the exact string "R" reverses the order; any other value, null included, falls
            // back to getModels.
            List<T> bills = new ArrayList<>(2);
            T demModel = getDemBillModel();
            if(demModel != null)
                bills.add(demModel);
            T supModel = getSupBillModel();
            if(supModel != null)
                bills.add(supModel);
            return bills;
        }else {
            return getModels();
        }
    }

    public boolean isNeedReprice() {
        return needReprice;
    }

    public void setNeedReprice(boolean needReprice) {
        this.needReprice = needReprice;
    }
}
