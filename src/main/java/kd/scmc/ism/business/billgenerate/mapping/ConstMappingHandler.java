/*
 * Writes fixed constants taken from each mapping unit's element onto every bill or entry args it
 * is given. A basedata target gets its constant parsed as a long id. Because that Long is not a
 * DynamicObject, setPropValue queues it for later resolution. Other targets get the value from a
 * value setter built by ValueSetterFactory, or the raw string when no setter exists. A failure on
 * one unit is recorded as a fail reason on that args, and the remaining units still run.
 */
package kd.scmc.ism.business.billgenerate.mapping;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.scmc.ism.business.billgenerate.args.AbstractConvetArgs;
import kd.scmc.ism.business.billgenerate.args.ConvertBillArgs;
import kd.scmc.ism.business.billgenerate.args.ConvertEntryArgs;
import kd.scmc.ism.business.billgenerate.rule.FieldMappingElement;
import kd.scmc.ism.business.billgenerate.rule.FieldMappingUnit;
import kd.scmc.ism.lang.ModelLang;
import kd.scmc.ism.model.vs.IValueSetter;
import kd.scmc.ism.model.vs.ValueSetterFactory;

public class ConstMappingHandler extends AbstractFieldMappingHandler {

  @Override
  public void applyHeader(List<FieldMappingUnit> headerMappingUnits,
      List<ConvertBillArgs> billArgsList) {
    for (ConvertBillArgs billArgs : billArgsList) {
      handleConstsValue(headerMappingUnits, billArgs);
    }
  }

  @Override
  public void applyEntry(String entryName, List<FieldMappingUnit> mappingUnits,
      List<ConvertEntryArgs> entryArgs) {
    for (ConvertEntryArgs entryArgsItem : entryArgs) {
      handleConstsValue(mappingUnits, entryArgsItem);
    }
  }

  /**
   * Shared by header and entry paths; the args may be a bill or an entry args, and setPropValue
   * writes to its own destination object.
   */
  private void handleConstsValue(List<FieldMappingUnit> headerMappingUnits,
      AbstractConvetArgs billArgs) {

    billArgs.getDestObj();
    for (FieldMappingUnit mappingUnit : headerMappingUnits) {

      IDataEntityProperty targetProperty = mappingUnit.getTargetProperty();
      FieldMappingElement element = mappingUnit.getElement();
      String targetField = element.getValuekey();
      // The constant text is kept in the element's valuekey info tag, while the valuekey only
      // names the field in failure messages.
      String constantValue = element.getValuekeyinfoTag();
      try {
        Object value = null;
        if (targetProperty instanceof BasedataProp) {
          // A non-numeric constant such as "abc" makes parseLong throw NumberFormatException,
          // which the catch below turns into a fail reason.
          value = Long.parseLong(constantValue);
          // 基础资料特殊处理
          setPropValue(billArgs, targetProperty, value);
        } else {
          IValueSetter valueSetter = ValueSetterFactory.createConsts(targetProperty, constantValue);
          if (valueSetter != null) {
            value = valueSetter.getValue(null);
          } else {
            value = constantValue;
          }
          setPropValue(billArgs, targetProperty, value);
        }
      } catch (Exception e) {
        String failReason = ModelLang.constSetValueFail(targetField, e.getMessage());
        billArgs.addFailReason(failReason);
      }

    }
  }

}
