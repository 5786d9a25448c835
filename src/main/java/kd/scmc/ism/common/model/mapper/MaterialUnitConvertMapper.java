/*
 * Converts quantities between the units of a material through MaterialUnitEntity objects cached
 * per material id in the inherited map. handle reads the multi-unit rows of the requested
 * materials from bd_multimeasureunit and each material's base unit from bd_material. It creates
 * one entity per material, adds every unit row to it, and puts the entities straight into map
 * instead of returning them. getUnitConvert and getStrictUnitConvert read those entities through
 * the inherited get and differ in their fallback when a material has none.
 */
package kd.scmc.ism.common.model.mapper;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ism.common.model.entity.MaterialUnitEntity;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.common.utils.DynamicObjectUtil;

public class MaterialUnitConvertMapper extends AbstractMapper<Long, MaterialUnitEntity> {

    @Override
    protected List<MaterialUnitEntity> handle(Collection<Long> objects) {

        Map<Object, DynamicObject> materialUnits = BusinessDataServiceHelper.loadFromCache("bd_multimeasureunit",
            new QFilter[] {new QFilter("materialid", "in", objects)});
        // With no unit rows at all, no entity is created here for any requested material.
        if (CommonUtils.mapIsEmpty(materialUnits)) {
            return null;
        }
        Map<Object, DynamicObject> materialInfo = BusinessDataServiceHelper.loadFromCache("bd_material", "id, baseunit",
            new QFilter[] {new QFilter("id", "in", objects)});

        for (DynamicObject materialUnit : materialUnits.values()) {
            long materialId = DynamicObjectUtil.getPkValue(materialUnit.getDynamicObject("materialid"));
            MaterialUnitEntity materialUnitEntity = map.get(materialId);
            // The base unit is read only once per material, when its first unit row creates the
            // entity; later rows just add unit data.
            if (materialUnitEntity == null) {
                DynamicObject materialObj = materialInfo.get(materialId);
                long baseUnitId = DynamicObjectUtil.getPkValue(materialObj.getDynamicObject("baseunit"));

                materialUnitEntity = new MaterialUnitEntity(materialId, baseUnitId);
                map.put(materialId, materialUnitEntity);
            }

            materialUnitEntity.addMaterialUnitInfo(materialUnit);
        }

        return null;
    }

    /**
     * A material with no entity returns srcQty unchanged, as if no conversion were needed.
     */
    public BigDecimal getUnitConvert(long materialid, BigDecimal srcQty, long sourceUnit, long targetUnitId) {
        MaterialUnitEntity materialUnitEntity = get(materialid);
        if (materialUnitEntity != null) {
            return materialUnitEntity.getConvertQty(srcQty, sourceUnit, targetUnitId);
        } else {
            return srcQty;
        }
    }

    /**
     * The same unit or a zero quantity returns srcQty without a lookup. Example: units 10 and 10
     * with quantity 5 return 5. A material with no entity returns null, so the caller can tell a
     * failed conversion from a result.
     */
    public BigDecimal getStrictUnitConvert(long materialid, BigDecimal srcQty, long sourceUnit, long targetUnitId) {
        if (sourceUnit == targetUnitId || BigDecimal.ZERO.compareTo(srcQty) == 0) {
            return srcQty;
        }
        MaterialUnitEntity materialUnitEntity = get(materialid);
        if (materialUnitEntity != null) {
            return materialUnitEntity.getStrictConvertQty(srcQty, sourceUnit, targetUnitId);
        } else {
            return null;
        }
    }
}
