/*
 * Validates inter-org settlement configs in two passes. The first pass checks each record's
 * clearing org, owner org and settlement relation, and groups any record that passes under its
 * bill number. The second pass runs one query for enabled field mappings from those bills to the
 * bill-mapping config and marks every record whose bill has none.
 */
package kd.scmc.ism.opplugin.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ism.lang.ValidateLang;

import org.apache.commons.lang3.StringUtils;

public class InterSettleSaveValidator extends AbstractValidator {

    @Override
    public void validate()
    {
        Map<String,List<ExtendedDataEntity>> fieldMappingValidateMap=new HashMap<String,List<ExtendedDataEntity>>(dataEntities.length);
        for(ExtendedDataEntity dataEntity : dataEntities)
        {
            DynamicObject entity=dataEntity.getDataEntity();

            String balanceOrg=entity.getString("balanceorg");
            boolean balanceOrgIsEpt= StringUtils.isEmpty(balanceOrg);

            String ownerOrg=entity.getString("ownerorg");
            boolean ownerOrgIsEpt=StringUtils.isEmpty(ownerOrg);

            String settleRelation=entity.getString("settlerelation");
            boolean settleRelationIsEpt=StringUtils.isEmpty(settleRelation);

            // 清结算、所属业务双方组织必须全部留空或者都不能为空
            if(balanceOrgIsEpt!=ownerOrgIsEpt)
            {
                this.addErrorMessage(dataEntity,ValidateLang.etherPartyCanNotBeNull());
            }
                // 请至少设置一方信息
            else if(settleRelationIsEpt&&balanceOrgIsEpt)
            {
                this.addErrorMessage(dataEntity,ValidateLang.plsConfigEtherOne());
            }
                // 设置了组织信息，请将清结算、所属业务两方设置为不同的组织
            else if(!balanceOrgIsEpt&&StringUtils.equals(balanceOrg,ownerOrg))
            {
                this.addErrorMessage(dataEntity,ValidateLang.plsConfigDifferentField());
            }
            else
            {
                // Only records that passed every org rule are grouped, so the mapping query covers
                // just those bills and no record gets both an org error and a mapping error.
                String entityNumber=entity.getDynamicObject("bill").getString("number");
                fieldMappingValidateMap.computeIfAbsent(entityNumber,
                        k -> new ArrayList<>())
                        .add(dataEntity);
            }

        }
        if(!fieldMappingValidateMap.isEmpty())
        {
            QFilter qFilter=new QFilter("targetobj.number","=","ism_billmapcfg").and("sourcebill.number","in",fieldMappingValidateMap.keySet())
                    .and("isenable","=",Boolean.valueOf(true));

            DynamicObjectCollection cols=QueryServiceHelper.query("sbs_billfieldmapping", "sourcebill.number as number", qFilter.toArray());

            // Bills returned by the query have an enabled mapping; any grouped bill number missing
            // from this set fails.
            Set<String> existFieldMapping=(Set<String>) cols.stream().map(obj -> obj.getString("number")).collect(Collectors.toSet());
            for(Map.Entry<String,List<ExtendedDataEntity>> entry : fieldMappingValidateMap.entrySet())
            {
                if(!existFieldMapping.contains(entry.getKey()))
                {
                    // The message is built once per bill from the display name of the entity type
                    // looked up by the bill number, then attached to each record in that group.
                    String msg=ValidateLang.notExistEnableFieldMapping(MetadataServiceHelper.getDataEntityType(entry.getKey()).getDisplayName().getLocaleValue());
                    for(ExtendedDataEntity dataEntity : entry.getValue())
                    {
                        this.addErrorMessage(dataEntity, msg);
                    }
                }
            }
        }
    }

}
