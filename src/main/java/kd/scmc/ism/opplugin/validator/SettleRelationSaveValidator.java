/*
 * Validates settlement relations record by record with three independent checks. For relations not
 * flagged as a dynamic path, the head clearing org must match the supplier of the first entry row
 * and the head owner must match the demand of the last row. Every relation is also checked for
 * direction "G" on tenant relations and for required locations on warehouses that use locations.
 * Each check adds its own errors, so one record can collect several messages.
 */
package kd.scmc.ism.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.lang.FormLang;
import kd.scmc.ism.lang.ValidateLang;

/**
 * <p>
 * 清结算关系的保存校验器
 */
public class SettleRelationSaveValidator extends AbstractValidator
{

    @Override
    public void validate()
    {
        for(ExtendedDataEntity entity : dataEntities)
        {
            // 动态清结算的关系，不需要校验头部组织与分录的一致性
            Boolean isDynaPath = entity.getDataEntity().getBoolean("isdynapath");
            // Dynamic-path relations skip only the head-to-entry match; the direction and location
            // checks below still run.
            if(!isDynaPath)
            {
                this.checkSettleOrg(entity);
            }

            this.bizDirectValidate(entity);
            this.locationValidate(entity);
        }
    }

    /**
     * 校验头部清结算组织、所属业务方与分录首行供应方、末行需求方一致
     * 
     * @param entity 清结算关系
     */
    private void checkSettleOrg(ExtendedDataEntity entity)
    {
        // 清结算关系
        DynamicObject settleRelation = entity.getDataEntity();
        // 头部清结算组织
        DynamicObject headSettleOrg = settleRelation.getDynamicObject("settleorg");
        // 头部业务所属方
        DynamicObject headOwnerOrg = settleRelation.getDynamicObject("owner");

        // 判断头部清结算组织及头部业务所属方不可为空
        if(headSettleOrg == null || headOwnerOrg == null)
        {
            // 清结算关系的清结算组织或所属业务方不可为空。
            this.addErrorMessage(entity, ValidateLang.headSupAndDemNotAllowEmpty());
            // Returning here keeps the later getPkValue calls on the head orgs from running on
            // null.
            return;
        }

        // 清结算关系分录
        DynamicObjectCollection settleRelationDetails = settleRelation.getDynamicObjectCollection("settlerelationdetail");
        // 分录为空时不校验
        if(CommonUtils.collectionIsEmpty(settleRelationDetails))
        {
            return;
        }

        // 判断分录中的供应方和需求方不可为空
        for(DynamicObject detailRow : settleRelationDetails)
        {
            // Every row needs both sides before the first and last rows are compared; the first
            // row that lacks one reports its seq and ends the check.
            if(detailRow.getDynamicObject("supplier") == null || detailRow.getDynamicObject("demand") == null)
            {
                // 第{0}行分录的供应方和需求方不可为空。
                this.addErrorMessage(entity, ValidateLang.entrySupAndDemNotAllowEmpty(detailRow.getInt("seq")));
                return;
            }
        }

        // 第一行分录
        DynamicObject firstRow = settleRelationDetails.get(0);
        // 最后一行分录
        DynamicObject lastRow = settleRelationDetails.get(settleRelationDetails.size() - 1);

        // 分录第一行的供应方
        DynamicObject entrySettleOrg = firstRow.getDynamicObject("supplier");
        // 分录最后一行的需求方
        DynamicObject entryOwner = lastRow.getDynamicObject("demand");

        // 判断头部清结算组织与分录第一行的供应方是否不一致
        if(!headSettleOrg.getPkValue().equals(DynamicObjectUtil.getPkValue(entrySettleOrg)))
        {

            // 清结算关系第一行分录的供应方与头部清结算组织不一致。
            this.addErrorMessage(entity, ValidateLang.FristRowSupIsDifFromHead());
            return;
        }

        // 判断头部业务方与分录最后一行的需求方是否不一致
        if(!headOwnerOrg.getPkValue().equals(DynamicObjectUtil.getPkValue(entryOwner)))
        {
            // 清结算关系最后一行分录的需求方与头部所属业务方不一致。
            this.addErrorMessage(entity, ValidateLang.lastRowDemIsDifFromHead());
            return;
        }
    }

    /**
     * 如果供应方或者需求方任意仓库开启货位管理，则供应方或者需求方货位为必录项
     */
    private void locationValidate(ExtendedDataEntity entity)
    {
        DynamicObject settleRelation = entity.getDataEntity();
        // 清结算关系分录
        DynamicObjectCollection settleRelationDetails = settleRelation.getDynamicObjectCollection("settlerelationdetail");

        // Supplier and demand sides are checked separately with no early exit, so one row may give
        // two messages and every row is reported.
        for(DynamicObject entry : settleRelationDetails)
        {
            DynamicObject demandWarehouse = entry.getDynamicObject("demandwarehouse");
            DynamicObject supplierWarehouse = entry.getDynamicObject("supplierwarehouse");
            DynamicObject demandLocation = entry.getDynamicObject("demandlocation");
            DynamicObject supplierLocation = entry.getDynamicObject("supplierlocation");

            // 供方仓库管理开启货位
            if(supplierWarehouse != null && supplierWarehouse.getBoolean("isopenlocation"))
            {
                // 供应方货位必录。
                if(supplierLocation == null)
                {
                    this.addErrorMessage(entity, FormLang.supplierWareHouseOrgEnableLocation(entry.getInt("seq")));
                }
            }

            // 需方仓库管理开启货位
            if(demandWarehouse != null && demandWarehouse.getBoolean("isopenlocation"))
            {
                // 需求方货位必录。
                if(demandLocation == null)
                {
                    this.addErrorMessage(entity, FormLang.demandWareHouseOrgEnableLocation(entry.getInt("seq")));
                }
            }
        }
    }

    private void bizDirectValidate(ExtendedDataEntity entity)
    {
        // 清结算关系
        DynamicObject settleRelation = entity.getDataEntity();
        // Only the combination of a tenant relation and business direction "G" is rejected; either
        // condition alone passes.
        if(settleRelation.getBoolean("istenant") && "G".equals(settleRelation.getString("bizdirect")))
        {
            addErrorMessage(entity, FormLang.bizDirectNotAllowGeneral());
        }
    }

}
