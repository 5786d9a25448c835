/*
 * Base for handlers that write mapped values onto destination bill headers or entry rows while
 * settlement bills are generated. A caller injects the rule unit and the context through the
 * setters, then calls applyHeader with bill-level args and applyEntry with entry-level args.
 * Subclasses write through setPropValue. For a basedata target given a non-object value,
 * setPropValue queues the value on the context's mapping value manager instead of writing it, so
 * setContext must be called before any such write.
 */
package kd.scmc.ism.business.billgenerate.mapping;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.ism.business.billgenerate.args.AbstractConvetArgs;
import kd.scmc.ism.business.billgenerate.args.ConvertBillArgs;
import kd.scmc.ism.business.billgenerate.args.ConvertEntryArgs;
import kd.scmc.ism.business.billgenerate.entity.MappingValue;
import kd.scmc.ism.business.billgenerate.oper.SettleGenContext;
import kd.scmc.ism.business.billgenerate.rule.FieldMappingUnit;
import kd.scmc.ism.business.billgenerate.rule.SettleGenRuleUnit;

public abstract class AbstractFieldMappingHandler {

  /**
   * Rule unit whose mapping units are being applied; subclasses read the source entity and the
   * entry links from it.
   */
  protected SettleGenRuleUnit unit;

  /**
   * Shared generation context; setPropValue reaches its mapping value manager, so it must be set
   * before any basedata write.
   */
  protected SettleGenContext context;

  protected static final Log log = LogFactory.getLog(AbstractFieldMappingHandler.class);

  public void setUnit(SettleGenRuleUnit unit) {
    this.unit = unit;
  }

  public void setContext(SettleGenContext context) {
    this.context = context;
  }

  public abstract void applyHeader(List<FieldMappingUnit> headerMappingUnits,
      List<ConvertBillArgs> billArgsList);

  public abstract void applyEntry(String entryName, List<FieldMappingUnit> mappingUnits,
      List<ConvertEntryArgs> entryArgs);

  /**
   * Writes the value to the destination object of the args. The one exception is a basedata target
   * with a raw value, such as a Long id, which is queued as a MappingValue and not written.
   */
  protected final void setPropValue(AbstractConvetArgs convertArgs, IDataEntityProperty destProp,
      Object value) {
    DynamicObject destObj = convertArgs.getDestObj();
    // 基础资料特殊处理
    if ((destProp instanceof BasedataProp)) {
      // A null value on a basedata property skips the queue and is written directly as null.
      if (value != null) {
        if (!(value instanceof DynamicObject)) {
          String entityName = ((BasedataProp) destProp).getBaseEntityId();
          MappingValue mappingValue = new MappingValue(convertArgs, value, entityName,
              (BasedataProp) destProp);
          context.getMappingValueManager().addMappingValue(mappingValue);
          return;
        } else {
          // A ready DynamicObject drops any MappingValue queued earlier for the same args and
          // property, then falls through to the direct write.
          context.getMappingValueManager().removeMappingValue(convertArgs, destProp);
        }
      }
    }
    destProp.setValueFast(destObj, value);
  }
}
