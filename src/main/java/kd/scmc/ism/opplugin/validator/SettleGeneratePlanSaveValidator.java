/*
 * Rejects a settlement bill-generation plan when any row of its botpconfig entry leaves all four
 * generation sources empty, and reports each such row by its sequence number.
 */
package kd.scmc.ism.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.ism.lang.FormLang;

/**
 * <p>
 * 结算生单方案保存校验器
 */
public class SettleGeneratePlanSaveValidator extends AbstractValidator
{

    @Override
    public void validate()
    {
        ExtendedDataEntity[] entities = this.getDataEntities();
        for(ExtendedDataEntity extendedDataEntity : entities)
        {
            this.validateData(extendedDataEntity);
        }
    }

    private void validateData(ExtendedDataEntity extendedDataEntity)
    {
        // 结算生单方案
        DynamicObject generatePlan = extendedDataEntity.getDataEntity();
        // 分录
        DynamicObjectCollection configs = generatePlan.getDynamicObjectCollection("botpconfig");
        // Each row is checked on its own and the loop does not stop early, so a plan with three
        // empty rows gets three messages, while a row with any one of the four references filled
        // passes.
        for(DynamicObject config : configs)
        {
            // The row's seq value is passed into the message so the user can find the row.
            Object seq = config.get("seq");
            DynamicObject billgenerator = config.getDynamicObject("billgenerator");
            DynamicObject botpid = config.getDynamicObject("botpid");
            DynamicObject tenantBOTP = config.getDynamicObject("tenantbotpid");
            DynamicObject genrule = config.getDynamicObject("settlegenrule");
            if(billgenerator == null && botpid == null && tenantBOTP == null && genrule == null)
            {
                // 生单插件、单据转换规则、结算生成规则不能同时为空。
                this.addErrorMessage(extendedDataEntity, FormLang.settleGenConfigAndBOTPCanNotBeNull(seq));
            }
        }

    }

}
