/*
 * Pairs a source property name with the destination property it maps to, plus an optional default
 * value that stays null until setDefaultValue is called.
 */
package kd.scmc.ism.business.billgenerate.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldPropertyResult {

  private final String srcProperty;

  private final IDataEntityProperty destProperty;

  private Object defaultValue = null;

  public FieldPropertyResult(String srcProperty, IDataEntityProperty destProperty) {
    this.srcProperty = srcProperty;
    this.destProperty = destProperty;
  }

  public String getSrcProperty() {
    return srcProperty;
  }

  public IDataEntityProperty getDestProperty() {
    return destProperty;
  }


  public void setDefaultValue(Object defaultValue) {
    this.defaultValue = defaultValue;
  }

  public Object getDefaultValue() {
    return defaultValue;
  }
}
