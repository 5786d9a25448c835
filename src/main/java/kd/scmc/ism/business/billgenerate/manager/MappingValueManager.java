/*
 * Gathers base-data assignments to be resolved later, keyed by convert args ID and destination
 * property name. For each base-data entity it also keeps the union of the fields that the
 * referenced type declares. addMappingValue skips values with no usable ID and flexible or
 * multi-select properties, so only plain BasedataProp values are stored.
 */
package kd.scmc.ism.business.billgenerate.manager;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.util.StringUtils;
import kd.scmc.ism.business.billgenerate.args.AbstractConvetArgs;
import kd.scmc.ism.business.billgenerate.entity.MappingValue;

public class MappingValueManager {

  private Map<String, Set<String>> baseDataProps =
      new HashMap<String, Set<String>>(16);

  /**
   * key=入参ID_属性名
   */
  private Map<String, MappingValue> mappingValues =
      new HashMap<String, MappingValue>(16);

  public void addMappingValue(MappingValue mappingValue) {
    Object entityId = mappingValue.getEntityId();
    IDataEntityProperty prop = mappingValue.getProp();
    // Null IDs, empty-string IDs and Long zero mean there is nothing to resolve, so nothing is
    // recorded.
    if (entityId == null) {
      return;
    }
    if (entityId instanceof String && StringUtils.isEmpty((String) entityId)) {
      return;
    }
    if (entityId instanceof Long && 0 == (Long) entityId) {
      return;
    }
    if (prop instanceof FlexProp || prop instanceof MulBasedataProp) {
      return;
    }

    BasedataProp basedataProp = ((BasedataProp) prop);
    RefEntityType refEntityType = (RefEntityType) basedataProp.getComplexType();

    // Field names from every property that refers to the same base entity are merged into one set
    // that keeps insertion order.
    baseDataProps
        .computeIfAbsent(basedataProp.getBaseEntityId(), k -> new LinkedHashSet<String>())
        .addAll(refEntityType.getAllFields().keySet());

    // For args ID 5 and property "material" the key is "5_material"; a second value for the same
    // pair replaces the first.
    String key = mappingValue.getConvertArgs().getId() + "_" + prop.getName();
    mappingValues.put(key, mappingValue);
  }

  public void removeMappingValue(AbstractConvetArgs args, IDataEntityProperty propName) {
    String key = args.getId() + "_" + propName.getName();
    mappingValues.remove(key);
  }

  public void clearMappingValues() {
    if (mappingValues != null) {
      mappingValues.clear();
    }
  }

  public Map<String, MappingValue> getMappingValues() {
    return this.mappingValues;
  }

  public Map<String, Set<String>> getBaseDataProps() {
    return baseDataProps;
  }

}
