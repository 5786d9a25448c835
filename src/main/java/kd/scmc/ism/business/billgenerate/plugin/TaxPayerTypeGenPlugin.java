/*
 * Fills an empty taxpayer type on purchase inbound entries whose owner type is an organization,
 * using that organization's taxpayertype. Property handles are resolved once from the first bill's
 * entity type. Entries are paired with owner IDs, the organizations are loaded in one cached
 * batch, and only non-null values are written back.
 */
package kd.scmc.ism.business.billgenerate.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ism.common.utils.tuple.IsmPair;
import kd.scmc.ism.lang.ModelLang;
import kd.sdk.scmc.ism.args.AfterMappingValueArgs;
import kd.sdk.scmc.ism.entity.SettleGenInfo;
import kd.sdk.scmc.ism.extpoint.ISettleGenBillPlugin;

/**
 * 纳税人类型赋值扩展点
 * <p>
 * 业务说明：分录纳税人类型为空且货主类型为组织时，按货主组织的纳税人类型填充。<br>
 */
public class TaxPayerTypeGenPlugin implements ISettleGenBillPlugin {

    private static final String OWNERTYPE_ORG = "bos_org";
    private static final String OWNERTYPE = "ownertype";
    private static final String OWNER = "owner";
    private static final String DT = "billentry";
    @Override
    public Set<String> getApplicableEntities() {
        return Collections.singleton("im_purinbill");
    }

    @Override
    public void afterMappingValue(AfterMappingValueArgs args) {
        List<SettleGenInfo> billArgsList = args.getSettleGenInfoList();
        if (billArgsList.isEmpty()) {
            return;
        }
        // The property handles come from the first bill and are then used for the entries of every
        // bill in the list.
        BillEntityType dataEntityType = (BillEntityType)billArgsList.get(0).getTargetObjBill().getDataEntityType();
        IDataEntityProperty taxPayerTypeProp = dataEntityType.findProperty("taxpayertype");
        IDataEntityProperty onwerTypeProp = dataEntityType.findProperty(OWNERTYPE);
        IDataEntityProperty onwerProp = dataEntityType.findProperty(OWNER);
        // If any of the three fields is missing from the entity, the plugin does nothing.
        if (taxPayerTypeProp == null || onwerTypeProp == null || onwerProp == null) {
            return;
        }
        List<IsmPair<DynamicObject, Object>> entriesToOwner = new ArrayList<>(16);
        Set<Object> ownerIds = new HashSet<>(16);
        for (SettleGenInfo billArg : billArgsList) {
            DynamicObjectCollection entries = billArg.getTargetObjBill().getDynamicObjectCollection(DT);
            for (DynamicObject entry : entries) {
                // Entries that already have a taxpayer type, or whose owner is not of type
                // bos_org, are left unchanged.
                if (taxPayerTypeProp.getValueFast(entry) == null && OWNERTYPE_ORG.equals(onwerTypeProp.getValueFast(entry))) {
                    Object owner = onwerProp.getValueFast(entry);
                    Object ownerId = null;
                    // The owner value can be a loaded reference object or a bare ID; either way it
                    // is reduced to the ID.
                    if (owner instanceof DynamicObject) {
                        ownerId = ((DynamicObject)owner).get("id");
                    } else {
                        ownerId = owner;
                    }
                    if (ownerId != null) {
                        // Keeping each entry with its owner ID lets the write-back skip reading
                        // the owner again.
                        entriesToOwner.add(new IsmPair<>(entry,ownerId));
                        ownerIds.add(ownerId);
                    }
                }
            }
        }
        if (ownerIds.isEmpty()) {
            return;
        }
        // One cached load covers all distinct owner organizations collected above.
        Map<Object, DynamicObject> ownerCache = BusinessDataServiceHelper.loadFromCache("bos_org",
                "id,taxpayertype", new QFilter("id", "in", ownerIds).toArray());
        Map<Object, Object> ownerTaxPayerMap = new HashMap<>(ownerCache.size());
        for (DynamicObject ownerObj : ownerCache.values()) {
            ownerTaxPayerMap.put(ownerObj.getPkValue(),ownerObj.get("taxpayertype"));
        }
        for (IsmPair<DynamicObject, Object> pair : entriesToOwner) {
            DynamicObject entry = pair.getKey();
            Object ownerId = pair.getValue();
            Object taxPayerType = ownerTaxPayerMap.get(ownerId);
            // Owners that are not found, or that have no taxpayer type, leave the entry's value
            // empty.
            if (taxPayerType != null) {
                taxPayerTypeProp.setValueFast(entry,taxPayerType);
            }
        }
    }

    @Override
    public String description() {
        return ModelLang.vcTaxPayerDesc();
    }

}
