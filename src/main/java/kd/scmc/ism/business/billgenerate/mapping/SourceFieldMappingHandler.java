/*
 * Copies field values from the source bill (the rule unit's source entity) onto destination bill
 * headers and entry rows. Mapping units are split using the source entity metadata into header
 * fields and entry fields, the latter grouped by source entry name. applyHeader reads header
 * fields from the source bill, and entry fields from the source row of the first entry args under
 * the linked target entry. applyEntry reads header fields from the parent bill's source and only
 * the entry group linked to entryName from each entry's own source row. All writes go through
 * setPropValue, so basedata raw values are queued.
 */
package kd.scmc.ism.business.billgenerate.mapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.ism.business.billgenerate.args.AbstractConvetArgs;
import kd.scmc.ism.business.billgenerate.args.ConvertBillArgs;
import kd.scmc.ism.business.billgenerate.args.ConvertEntryArgs;
import kd.scmc.ism.business.billgenerate.rule.EntryLinkElement;
import kd.scmc.ism.business.billgenerate.rule.FieldMappingUnit;

public class SourceFieldMappingHandler extends AbstractFieldMappingHandler {


  @Override
  public void applyHeader(List<FieldMappingUnit> headerMappingUnits, List<ConvertBillArgs> billArgsList) {
    List<FieldMappingUnit> srcHeadMapping = new ArrayList<>(16);
    // Keyed by source entry name, each holding the units whose source field lives on that entry.
    Map<String, List<FieldMappingUnit>> srcEntryMapping = new HashMap<>(16);
    // 拆分头与分录字段
    splitHeadEntryField(headerMappingUnits, srcHeadMapping, srcEntryMapping);
    for (ConvertBillArgs billArgs : billArgsList) {
      DynamicObject srcHeadObj = billArgs.getSrcObj();
      // 表头赋值
      for (FieldMappingUnit fieldMappingUnit : srcHeadMapping) {
        mappingValue(fieldMappingUnit, srcHeadObj, billArgs);
      }
      // 分录赋值
      for (Map.Entry<String, List<FieldMappingUnit>> entryMappingEntry : srcEntryMapping
          .entrySet()) {
        String srcEntryKey = entryMappingEntry.getKey();
        // Example: source entry "billentry" linked to target "entryentity" reads from the first
        // ConvertEntryArgs listed under "entryentity".
        DynamicObject srcEntryObj = getSrcEntryObj(srcEntryKey, billArgs);
        if (srcEntryObj == null) {
          // No link for this source entry, or no entry args under the linked target, leaves these
          // header fields unset.
          continue;
        }
        List<FieldMappingUnit> entryFieldMappings = entryMappingEntry.getValue();
        for (FieldMappingUnit fieldMappingUnit : entryFieldMappings) {
          mappingValue(fieldMappingUnit, srcEntryObj, billArgs);
        }
      }

    }
  }

  private DynamicObject getSrcEntryObj(String srcEntryKey, ConvertBillArgs billArgs) {
    String targetEntryKey = getTargetEntryKey(srcEntryKey);
    List<ConvertEntryArgs> srcEntryObj = (List<ConvertEntryArgs>) billArgs.getEntryArgsMap().get(targetEntryKey);
    if (srcEntryObj != null) {
      // Only the first entry args is used, so header fields mapped from entry fields reflect that
      // first row.
      return srcEntryObj.get(0).getSrcObj();
    }
    return null;
  }

  @Override
  public void applyEntry(String entryName, List<FieldMappingUnit> mappingUnits,
      List<ConvertEntryArgs> entryArgs) {
    List<FieldMappingUnit> srcHeadMapping = new ArrayList<>(16);
    Map<String, List<FieldMappingUnit>> srcEntryMapping = new HashMap<>(16);
    // 拆分头与分录字段
    splitHeadEntryField(mappingUnits, srcHeadMapping, srcEntryMapping);

    for (ConvertEntryArgs entryArg : entryArgs) {
      // Header-level source fields come from the parent bill's source object, identical for every
      // row of that bill.
      DynamicObject srcBillObj = entryArg.getBillArgs().getSrcObj();
      // 表头赋值
      for (FieldMappingUnit fieldMappingUnit : srcHeadMapping) {
        mappingValue(fieldMappingUnit, srcBillObj, entryArg);
      }

      // Only units grouped under the source entry key linked to entryName are applied.
      // Other entry groups are ignored.
      String srcEntryKey = getSrcEntryKey(entryName);
      // Null when no link targets entryName or no units belong to the linked source entry, so only
      // header fields are written.
      List<FieldMappingUnit> fieldMappingUnits = srcEntryMapping.get(srcEntryKey);
      if (fieldMappingUnits != null) {
        for (FieldMappingUnit fieldMappingUnit : fieldMappingUnits) {
          mappingValue(fieldMappingUnit, entryArg.getSrcObj(), entryArg);
        }
      }

    }
  }

  private void mappingValue(FieldMappingUnit fieldMappingUnit, DynamicObject srcObj,
      AbstractConvetArgs billArgs) {
    // For entry units srcObj is a source entry row, so the valuekey is read from that row rather
    // than the bill.
    Object value = srcObj.get(fieldMappingUnit.getElement().getValuekey());
    setPropValue(billArgs, fieldMappingUnit.getTargetProperty(), value);
  }

  private void splitHeadEntryField(List<FieldMappingUnit> headMappingUnits,
      List<FieldMappingUnit> srcHeadMapping, Map<String, List<FieldMappingUnit>> srcEntryMapping) {
    // Depends on setUnit having been called; the source entity decides which metadata classifies
    // the fields.
    String sourceEntity = unit.getSourceEntity();
    MainEntityType sourceEntityType = MetadataServiceHelper.getDataEntityType(sourceEntity);
    for (FieldMappingUnit headerMappingUnit : headMappingUnits) {
      String valuekey = headerMappingUnit.getElement().getValuekey();
      IDataEntityProperty sourceProp = sourceEntityType.findProperty(valuekey);
      if (sourceProp == null) {
        // Units whose valuekey is not a property of the source entity are dropped silently.
        continue;
      }
      if (sourceProp.getParent() instanceof EntryType) {
        EntryType entryType = (EntryType) sourceProp.getParent();
        String entryName = entryType.getName();
        // Units on the same source entry share one list, so each group is matched to its target
        // entry once.
        srcEntryMapping.computeIfAbsent(entryName, k -> new ArrayList<>()).add(headerMappingUnit);
      } else {
        srcHeadMapping.add(headerMappingUnit);
      }
    }
  }


  /**
   * Returns the target entry of the first link whose source entry key matches, or null when no
   * link matches.
   */
  private String getTargetEntryKey(String srcEntryKey) {
    List<EntryLinkElement> linkInfos = unit.getElement().getLinkInfos();
    String targetEntryKey = null;
    for (EntryLinkElement linkInfo : linkInfos) {
      if (srcEntryKey.equals(linkInfo.getSourceEntryKey())) {
        targetEntryKey = linkInfo.getTargetEntryKey();
        break;
      }
    }
    return targetEntryKey;
  }

  /**
   * The first link whose target entry key matches wins, and null is returned when none match.
   */
  private String getSrcEntryKey(String targetEntryKey) {
    for (EntryLinkElement linkInfo : unit.getElement().getLinkInfos()) {
      if (targetEntryKey.equals(linkInfo.getTargetEntryKey())) {
        return linkInfo.getSourceEntryKey();
      }
    }
    return null;
  }


}
