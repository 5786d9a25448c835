/*
 * Checks each settlement rule's entryentity rows: when a row's price source or tax-rate source
 * includes the custom plugin option, the matching plugin field must be filled.
 */
package kd.scmc.ism.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.ism.common.consts.enums.SettlePriceSrcEnum;
import kd.scmc.ism.common.consts.enums.TaxSrcEnum;

public class SettleRuleSaveValidator  extends AbstractValidator{

    @Override
    public void validate() {
        for(ExtendedDataEntity entity : dataEntities)
        {
            DynamicObject obj = entity.getDataEntity();
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("entryentity");
            for(int i = 0;i<entryCol.size();i++){
                DynamicObject entry = entryCol.get(i);
                String priceSrc = entry.getString("settlesource");
                String customPricePlugin = entry.getString("custompriceplugin");


                String taxRateSrc = entry.getString("taxsource");
                String customTaxPlugin = entry.getString("customtaxplugin");
                if(StringUtils.isNotEmpty(priceSrc)){
                    // The source is tested with contains rather than equals, so any source string
                    // that includes the plugin option's value triggers the check.
                    if(priceSrc.contains(SettlePriceSrcEnum.PLUGIN_CUSTOM.getValue())){
                        if(StringUtils.isEmpty(customPricePlugin)){
                            // The row number is the loop index plus one, so the third row (i = 2)
                            // is reported as row 3.
                            this.addErrorMessage(entity, ResManager.loadKDString("请填写取价信息第{0}行的“自定义取价插件”。", "ISM-E-342646", "scmc-ism-form", i+1));
                        }
                    }
                }
                // The tax check is separate from the price check, so one row can report both
                // missing plugins.
                if(StringUtils.isNotEmpty(taxRateSrc)){
                    if(taxRateSrc.contains(TaxSrcEnum.CUSTOM_PLUGIN.getValue())){
                        if(StringUtils.isEmpty(customTaxPlugin)){
                            this.addErrorMessage(entity, ResManager.loadKDString("请填写取价信息第{0}行的“自定义取税率插件”。", "ISM-E-507126", "scmc-ism-form", i+1));
                        }
                    }
                }
            }

        }
    }



}
