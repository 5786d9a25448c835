/*
 * Adds a shared copy loop over resolved field pairs to the base converter, plus flags that always
 * return fixed values.
 */
package kd.scmc.ism.business.billgenerate.valueconvert;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.ism.business.billgenerate.args.AbstractConvetArgs;
import kd.scmc.ism.business.billgenerate.entity.FieldPropertyResult;

public class PreinValueConvert extends AbstractValueConvert {

    public static final Log log = LogFactory.getLog(PreinValueConvert.class);

    protected static final String SUPPLY = "0";

    protected static final String DEMAND = "1";

    protected static final String OUT = "2";


    /**
     * Accepts every type string.
     */
    public boolean isOnType(String type) {

        return true;
    }

    /**
     * 设置默认值
     * @return Boolean
     */
    public Boolean defaultSet() {
        return true;
    }

    /**
     * For each pair, reads the source value by source property name and falls back to the pair's
     * default only when that value is null. It writes through setPropValue, so base-data targets
     * follow the mapping rules. Example: istax null with default true writes true; istax false
     * writes false.
     */
    protected void setValuesByKeys(
        DynamicObject srcObj,
        List<FieldPropertyResult> fields,
        AbstractConvetArgs convertArgs) {

        for (FieldPropertyResult field : fields) {

            Object value = srcObj.get(field.getSrcProperty());
            if (value == null) {
                value = field.getDefaultValue();
            }
            IDataEntityProperty destProp = field.getDestProperty();
            setPropValue(convertArgs, destProp, value);
        }
    }
}
