/*
 * Copies fields from a settlement relation and its chosen detail row onto destination bill headers
 * or entry rows. On each call, the mapping units are sorted by looking up their valuekey in the
 * "ism_settlerelations" metadata. Fields on the "settlerelationdetail" entry are read from the
 * detail row; all other non-entry fields are read from the relation header. Units whose key is not
 * in that metadata, or that sit on any other entry, are dropped. Values are written with
 * setValueFast directly, bypassing setPropValue, so basedata values are never queued for
 * resolution.
 */
package kd.scmc.ism.business.billgenerate.mapping;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.ism.business.billgenerate.args.ConvertBillArgs;
import kd.scmc.ism.business.billgenerate.args.ConvertEntryArgs;
import kd.scmc.ism.business.billgenerate.rule.FieldMappingUnit;

/**
 * 功能描述：交易路径赋值
 */
public class SettlePathMappingHandler extends AbstractFieldMappingHandler {

  @Override
  public void applyHeader(List<FieldMappingUnit> headerMappingUnits,
      List<ConvertBillArgs> billArgsList) {
    // Filled by splitHeadEntryField below; the split is done once and reused for every bill args.
    List<FieldMappingUnit> srcHeadMapping = new ArrayList<>(16);
    List<FieldMappingUnit> srcEntryMapping = new ArrayList<>(16);
    // 拆分头与分录字段
    splitHeadEntryField(headerMappingUnits, srcHeadMapping, srcEntryMapping);
    for (ConvertBillArgs billArgs : billArgsList) {
      DynamicObject settleRelation = billArgs.getSettleRelation();
      // getSettleRelationDetail() must be non-null here, though the object it wraps may be null
      // and is handled in mappingSettlePath.
      DynamicObject settleRelationDetail = billArgs.getSettleRelationDetail().getObj();
      DynamicObject destObj = billArgs.getDestObj();
      mappingSettlePath(destObj, settleRelation, settleRelationDetail, srcHeadMapping,
          srcEntryMapping);
    }
  }

  @Override
  public void applyEntry(String entryName, List<FieldMappingUnit> mappingUnits,
      List<ConvertEntryArgs> entryArgs) {
    List<FieldMappingUnit> srcHeadMapping = new ArrayList<>(16);
    List<FieldMappingUnit> srcEntryMapping = new ArrayList<>(16);
    // 拆分头与分录字段
    splitHeadEntryField(mappingUnits, srcHeadMapping, srcEntryMapping);
    for (ConvertEntryArgs entryArg : entryArgs) {
      // Entry rows take their relation and detail from the parent bill args, so every row of one
      // bill receives the same path values.
      ConvertBillArgs billArgs = entryArg.getBillArgs();
      DynamicObject settleRelation = billArgs.getSettleRelation();
      DynamicObject settleRelationDetail = billArgs.getSettleRelationDetail().getObj();
      DynamicObject destObj = entryArg.getDestObj();
      mappingSettlePath(destObj, settleRelation, settleRelationDetail, srcHeadMapping,
          srcEntryMapping);
    }
  }

  /**
   * @Description 交易路径赋值
   */
  private void mappingSettlePath(DynamicObject destObj, DynamicObject settleRelation,
      DynamicObject settleRelationDetail, List<FieldMappingUnit> headMapping,
      List<FieldMappingUnit> entryMapping) {
    // Header units need a non-null settleRelation, because get is called on it for each unit.
    for (FieldMappingUnit fieldMappingUnit : headMapping) {
      String valuekey = fieldMappingUnit.getElement().getValuekey();
      fieldMappingUnit.getTargetProperty().setValueFast(destObj, settleRelation.get(valuekey));
    }
    // Without a detail row, header fields are still written but detail fields leave the
    // destination unchanged.
    if (settleRelationDetail == null) {
      return;
    }

    for (FieldMappingUnit fieldMappingUnit : entryMapping) {
      String valuekey = fieldMappingUnit.getElement().getValuekey();
      fieldMappingUnit.getTargetProperty().setValueFast(destObj, settleRelationDetail.get(valuekey));
    }
  }

  private void splitHeadEntryField(List<FieldMappingUnit> mappingUnits,
      List<FieldMappingUnit> relationHeadMapping, List<FieldMappingUnit> relationEntryMapping) {
    // Classification always uses the settlement relation metadata, regardless of the rule unit's
    // source entity.
    MainEntityType sourceEntityType = MetadataServiceHelper.getDataEntityType("ism_settlerelations");
    for (FieldMappingUnit headerMappingUnit : mappingUnits) {
      String valuekey = headerMappingUnit.getElement().getValuekey();
      IDataEntityProperty sourceProp = sourceEntityType.findProperty(valuekey);
      if (sourceProp == null) {
        continue;
      }
      IDataEntityType parent = sourceProp.getParent();
      // Fields on an entry other than "settlerelationdetail" fall into neither list and are
      // ignored.
      if (parent instanceof EntryType) {
        if (((EntryType) parent).getName().equals("settlerelationdetail")) {
          relationEntryMapping.add(headerMappingUnit);
        }
      } else {
        relationHeadMapping.add(headerMappingUnit);
      }

    }

  }

}
