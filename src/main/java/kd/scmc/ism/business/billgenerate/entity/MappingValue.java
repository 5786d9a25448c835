/*
 * Records a base-data assignment to be resolved later: the convert args whose destination object
 * receives the value, the entity ID to look up, and the destination property. Once the base-data
 * object is loaded, setValue writes it into that destination object. On failure, addFailReason
 * sends the args a message prefixed with the field's display name and marks this value failed.
 */
package kd.scmc.ism.business.billgenerate.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.BasedataProp;
import kd.scmc.ism.business.billgenerate.args.AbstractConvetArgs;
import kd.scmc.ism.lang.ModelLang;

public class MappingValue {

  private AbstractConvetArgs convertArgs;

  private Object entityId;

  private String entityName;

  private BasedataProp prop;

  private boolean isFail = false;

  public MappingValue(AbstractConvetArgs convertArgs, Object entityId, String entityName,
      BasedataProp prop) {
    this.convertArgs = convertArgs;
    this.entityId = entityId;
    this.entityName = entityName;
    this.prop = prop;
  }

  public AbstractConvetArgs getConvertArgs() {
    return convertArgs;
  }

  public Object getEntityId() {
    return entityId;
  }

  public String getEntityName() {
    return entityName;
  }

  public BasedataProp getProp() {
    return prop;
  }

  public void setValue(DynamicObject baseDataObj) {
    prop.setValueFast(convertArgs.getDestObj(), baseDataObj);
  }

  public void setEntityId(Object targetId) {
    this.entityId = targetId;
  }

  public void addFailReason(String failReason) {
    String localeValue = prop.getDisplayName().getLocaleValue();
    String fullFailReason = ModelLang.fieldAssignFail(localeValue, failReason);
    convertArgs.addFailReason(fullFailReason);
    this.isFail = true;
  }

  /**
   * Marks the value failed without adding any reason to the convert args.
   */
  public void markFail() {
    this.isFail = true;
  }

  public boolean isFail() {
    return isFail;
  }
}
