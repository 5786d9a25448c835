/*
 * Builds and holds the registry of field value converters used in bill generation, keyed by each
 * converter's description key. A factory method registers the preset converters, optionally
 * limited to a set of enabled keys. setMappingValueManager then hands the shared
 * MappingValueManager to each AbstractValueConvert in the registry. Lookup methods select
 * converters by destination entity, source entity and type, or map source fields to the converter
 * that reads them.
 */
package kd.scmc.ism.business.billgenerate.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.scmc.ism.business.billgenerate.args.GetConvertsArgs;
import kd.scmc.ism.business.billgenerate.valueconvert.AbstractValueConvert;
import kd.scmc.ism.business.billgenerate.valueconvert.IBillValueConvert;
import kd.scmc.ism.business.billgenerate.valueconvert.PreinValueConvert;
import kd.scmc.ism.business.billgenerate.valueconvert.im.common.DirectValueConvert;
import kd.scmc.ism.business.billgenerate.valueconvert.im.common.EmptyValueConvert;
import kd.scmc.ism.business.billgenerate.valueconvert.im.common.FixValueConvert;
import kd.scmc.ism.business.billgenerate.valueconvert.im.common.GroupNumValueConvert;
import kd.scmc.ism.business.billgenerate.valueconvert.im.common.InvschemeValueConvert;
import kd.scmc.ism.business.billgenerate.valueconvert.im.common.JoinQtyValueConvert;
import kd.scmc.ism.business.billgenerate.valueconvert.im.common.RelFiledValueConvert;
import kd.scmc.ism.business.billgenerate.valueconvert.im.inner.AmountRecalValueConvert;
import kd.scmc.ism.business.billgenerate.valueconvert.im.inner.InnerEmptyValueConvert;
import kd.scmc.ism.business.billgenerate.valueconvert.im.inner.InnerSupCustValueConvert;
import kd.scmc.ism.business.billgenerate.valueconvert.im.inner.RelationOrgValueConvert;
import kd.scmc.ism.business.billgenerate.valueconvert.im.out.AmountDirectValueConvert;
import kd.scmc.ism.business.billgenerate.valueconvert.im.out.MatReqOutValueConvert;
import kd.scmc.ism.business.billgenerate.valueconvert.im.out.OutDirectValueConvert;
import kd.scmc.ism.business.billgenerate.valueconvert.im.out.OutOrgValueConvert;
import kd.scmc.ism.business.billgenerate.valueconvert.im.out.SupCustDirectValueConvert;

public class ValueConverter {

  /**
   * An empty set, or a null passed to the factory, means every converter key is enabled.
   */
  private Set<String> enableConverts = new HashSet<String>(16);

  /** 基础资料字段赋值管理器 **/
  private MappingValueManager mappingValueManager;

  private Map<String, IBillValueConvert> converts = new HashMap<String, IBillValueConvert>(16);

  public void setMappingValueManager(MappingValueManager mappingValueManager) {
    // Only converters already registered receive the manager, so this must run after getInstance;
    // converters that are not AbstractValueConvert never get it.
    this.mappingValueManager = mappingValueManager;

    for (IBillValueConvert convert : converts.values()) {
      if (convert instanceof AbstractValueConvert) {
        ((AbstractValueConvert) convert).setMappingValueManager(mappingValueManager);
      }
    }
  }

  public MappingValueManager getMappingValueManager() {
    return this.mappingValueManager;
  }

  /**
   * No filter is set here, so the empty enabled set lets every preset converter register.
   */
  public static ValueConverter getInstance() {
    ValueConverter converter = new ValueConverter();
    converter.initPreinConverts();
    converter.initExtConverts();
    return converter;
  }

  public static ValueConverter getInstance(Set<String> enableConverts) {
    ValueConverter converter = new ValueConverter();
    // Assigned before registration because addCovnert reads it; the caller's set is kept by
    // reference.
    converter.enableConverts = enableConverts;
    converter.initPreinConverts();
    converter.initExtConverts();
    return converter;
  }

  /**
   * 预置转换规则
   */
  private void initPreinConverts() {
    // Each converter is stored under its description key, so if two converters share a key only
    // the later one remains.
    this.addCovnert(new JoinQtyValueConvert());
    this.addCovnert(new RelFiledValueConvert());
    this.addCovnert(new FixValueConvert());
    this.addCovnert(new DirectValueConvert());
    this.addCovnert(new EmptyValueConvert());
    this.addCovnert(new GroupNumValueConvert());
    this.addCovnert(new InvschemeValueConvert());

    this.addCovnert(new AmountRecalValueConvert());
    this.addCovnert(new AmountDirectValueConvert());
    this.addCovnert(new InnerSupCustValueConvert());
    this.addCovnert(new SupCustDirectValueConvert());
    this.addCovnert(new InnerEmptyValueConvert());
    this.addCovnert(new OutDirectValueConvert());
    this.addCovnert(new RelationOrgValueConvert());
    this.addCovnert(new OutOrgValueConvert());
    this.addCovnert(new MatReqOutValueConvert());
  }

  /**
   * 扩展转换规则获取
   */
  private void initExtConverts() {
  }

  private void addCovnert(IBillValueConvert convert) {
    String key = convert.descriptionKey();
    // With an enabled set of {"A"}, a converter keyed "A" is added and one keyed "B" is skipped.
    if (enableConverts == null || enableConverts.isEmpty() || enableConverts.contains(key)) {
      converts.put(key, convert);
    }
  }

  /**
   * Maps each source field that the converters read for the entity to its converter. When two
   * converters read the same field, whichever is iterated last wins, and the HashMap contract does
   * not define that order.
   */
  public Map<String, IBillValueConvert> getFieldsConverts(String entity) {
    Map<String, IBillValueConvert> map = new HashMap<>(16);
    for (IBillValueConvert convert : this.converts.values()) {
      Set<String> fields = convert.prepareSrcFields().get(entity);
      if (fields == null) {
        continue;
      }

      for (String field : fields) {
        map.put(field, convert);
      }
    }

    return map;
  }

  public IBillValueConvert getConvert(String ruleKey) {
    return this.converts.get(ruleKey);
  }

  public List<IBillValueConvert> getConverts(String entity) {
    // Only the destination entity is set, so the source-entity and type checks below are skipped.
    return getConverts(new GetConvertsArgs(entity, null, null));
  }

  public List<IBillValueConvert> getConverts(GetConvertsArgs args) {
    List<IBillValueConvert> fitConverts = new ArrayList<>(16);
    for (IBillValueConvert convert : this.converts.values()) {
      // A converter qualifies only if its convert fields include the destination entity.
      if (!convert.getConvertFields().containsKey(args.getDestEntity())) {
        continue;
      }

      if (args.getSrcEntity() != null) {
        Map<String, Set<String>> srcFields = convert.prepareSrcFields();
        // A converter that declares no source fields matches any source entity.
        if (!srcFields.isEmpty() && !srcFields.containsKey(args.getSrcEntity())) {
          continue;
        }
      }

      if (convert instanceof PreinValueConvert) {
        PreinValueConvert preinConvert = (PreinValueConvert) convert;
        // Non-preset converters skip the type check, and a null type lets any preset converter
        // through.
        if (args.getType() != null && !preinConvert.isOnType(args.getType())) {
          continue;
        }
      }

      fitConverts.add(convert);
    }

    return fitConverts;
  }

  /**
   * 获取所有来源字段
   */
  public Set<String> getSrcFields(String entity) {
    // Unions the source fields that every registered converter declares for the entity; an entity
    // that no converter lists yields an empty set.
    Set<String> fields = new HashSet<>(16);
    for (IBillValueConvert convert : this.converts.values()) {
      Map<String, Set<String>> convertFields = convert.prepareSrcFields();
      Set<String> srcfields = convertFields.get(entity);
      if (srcfields != null) {
        fields.addAll(srcfields);
      }
    }

    return fields;
  }


}
