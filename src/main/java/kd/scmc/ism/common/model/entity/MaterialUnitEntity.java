/*
 * Converts quantities of one material from one measurement unit to another. Conversion rows are
 * registered with addMaterialUnitInfo and keyed by unit id. doConvert builds a ratio from those
 * rows, giving the base unit a numerator and denominator of one. When a non-base unit has no row,
 * getStrictConvertQty asks the base data service and caches the answer per unit pair.
 * getConvertQty goes one step further and returns the unchanged quantity when nothing converts.
 * Rows should be registered before conversions are requested, because both caches live on the
 * instance.
 */
package kd.scmc.ism.common.model.entity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 物料计量单位实体
 *
 */
public class MaterialUnitEntity {

    private long materialId = 0L;

    private long baseUnit = 0L;

    /**
     * Maps a unit id to the material unit row holding its numerator and denominator; registering a
     * second row for the same unit replaces the first.
     */
    private Map<Long, DynamicObject> unitConvertMap = new HashMap<>(16);
    /**
     * Caches service results under "sourceUnit_targetUnit", null results included, so a pair with
     * no conversion is not queried twice.
     */
    private Map<String, DynamicObject> muConvMap = new HashMap<>(16);

    public MaterialUnitEntity(long materialId, long baseUnit) {
        this.materialId = materialId;
        this.baseUnit = baseUnit;
    }

    public long getMaterialId() {
        return materialId;
    }

    public void addMaterialUnitInfo(DynamicObject materialUnitObj) {
        // The key is the referenced unit's id, not the row's own id, so doConvert can look rows up
        // by the unit ids callers pass in.
        DynamicObject unit = materialUnitObj.getDynamicObject("measureunitid");
        unitConvertMap.put(unit.getLong("id"), materialUnitObj);
    }

    /**
     * 计量单位换算，没有对应换算关系时返回原数量
     *
     * @param sourceQty    源数量
     * @param sourceUnit   源单位
     * @param targetUnitId 目标单位
     * @return 换算后的数量，没有对应换算关系时返回原数量
     */
    public BigDecimal getConvertQty(BigDecimal sourceQty, long sourceUnit, long targetUnitId) {
        BigDecimal strictConvertQty = getStrictConvertQty(sourceQty, sourceUnit, targetUnitId);
        if (strictConvertQty != null) {
            return strictConvertQty;
        } else {
            // 没有对应换算关系时返回原数量
            return sourceQty;
        }
    }

    /**
     * 计量单位换算，没有对应换算关系时返回null
     *
     * @param sourceQty    源数量
     * @param sourceUnit   源单位
     * @param targetUnitId 目标单位
     * @return 换算后的数量，转化失败返回null
     */
    public BigDecimal getStrictConvertQty(BigDecimal sourceQty, long sourceUnit, long targetUnitId) {
        // The material's own rows take precedence. The service is consulted only when doConvert
        // returns null, which happens when a non-base unit has no registered row.
        BigDecimal convertResult = doConvert(sourceQty, sourceUnit, targetUnitId);
        if (convertResult == null) {
            // 当未查询到物料的指定换算率时，调用基础服务查询单位换算
            DynamicObject muConv = getMuConv(sourceUnit, targetUnitId);
            // A zero numerator from the service yields null. Example: numerator 12, denominator 1
            // and quantity 2 give 24.0000000000, because the division keeps 10 decimals.
            if (sourceQty != null && muConv != null && muConv.getInt("numerator") != 0) {
                return sourceQty.multiply(new BigDecimal(muConv.getInt("numerator")))
                        .divide(new BigDecimal(muConv.getInt("denominator")), 10, RoundingMode.HALF_UP);
            }
        }
        return convertResult;
    }

    /**
     * 基础服务找单位换算
     *
     * @param sourceUnit   原单位id
     * @param targetUnitId 目标单位id
     * @return muConv
     */
    private DynamicObject getMuConv(long sourceUnit, long targetUnitId) {
        // The key is directional, so "A_B" and "B_A" are cached and fetched separately.
        String key = sourceUnit + "_" + targetUnitId;
        if (muConvMap.containsKey(key)) {
            return muConvMap.get(key);
        } else {
            DynamicObject muConv = BaseDataServiceHelper.getMUConv(this.materialId, sourceUnit, targetUnitId);
            muConvMap.put(key, muConv);
            return muConv;
        }
    }

    /**
     * 执行单位换算
     *
     * @param sourceQty    源数量
     * @param sourceUnit   源单位
     * @param targetUnitId 目标单位
     * @return 换算后的数量，转化失败返回null
     */
    private BigDecimal doConvert(BigDecimal sourceQty, long sourceUnit, long targetUnitId) {
        // 源单位和目标单位相同时
        if (sourceUnit == targetUnitId) {
            // Identical units return the quantity as is, even for units that were never
            // registered.
            return sourceQty;
        }
        // 换算基准是源单位
        BigDecimal srcNumerator = null;
        BigDecimal srcDenominator = null;
        // The base unit needs no row; it counts as numerator 1 over denominator 1.
        if (baseUnit == sourceUnit) {
            // 换算基准是基本单位
            srcNumerator = BigDecimal.ONE;
            srcDenominator = BigDecimal.ONE;
        } else {
            // 查换算表
            DynamicObject tgtUnitObj = unitConvertMap.get(sourceUnit);
            if (tgtUnitObj == null) {
                return null;
            }
            srcNumerator = tgtUnitObj.getBigDecimal("numerator");
            srcDenominator = tgtUnitObj.getBigDecimal("denominator");
        }
        // 换算基准是目标单位
        BigDecimal tgtNumerator = null;
        BigDecimal tgtDenominator = null;
        if (baseUnit == targetUnitId) {
            // 换算基准是基本单位
            tgtNumerator = BigDecimal.ONE;
            tgtDenominator = BigDecimal.ONE;
        } else {
            // 查换算表
            DynamicObject tgtUnitObj = unitConvertMap.get(targetUnitId);
            if (tgtUnitObj == null) {
                return null;
            }
            tgtNumerator = tgtUnitObj.getBigDecimal("numerator");
            tgtDenominator = tgtUnitObj.getBigDecimal("denominator");
        }
        // 对应单位下的换算关系
        BigDecimal ratio = srcDenominator.multiply(tgtNumerator).divide(
                srcNumerator.multiply(tgtDenominator), 10, RoundingMode.HALF_UP);
        // The ratio is srcDenominator*tgtNumerator/(srcNumerator*tgtDenominator), rounded to 10
        // places. Example: source row 1/12 and a base target give 12/1, so 3 becomes 36. The
        // product is not rescaled, and a zero divisor makes divide throw ArithmeticException.
        return sourceQty.multiply(ratio);
    }
}
