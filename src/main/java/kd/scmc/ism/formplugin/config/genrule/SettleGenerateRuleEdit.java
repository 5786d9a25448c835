/*
 * Edits a rule that says how a settlement bill is generated. The rule is defined by a target
 * entity, a source entity and a rule type. From these the form fills four grids: converters in use
 * ("ruleentry"), target fields with their converters ("colsmap"), entry link pairs ("linkmap") and
 * generation plugins ("pluginentry"). After load, copy or import, initData rebuilds the grids from
 * the serialized rule in convertinfo_tag, while an entity or rule-type change rebuilds them from
 * the converters registered in ValueConverter. The "ruleentry" grid is shared state: getConfigRule
 * reads its keys to decide which converters still assign fields whenever "colsmap" is reloaded.
 * The add-rule dialog returns its selection through the RULE_SELECT_CB close callback, which
 * appends rules and then reloads "colsmap".
 */
package kd.scmc.ism.formplugin.config.genrule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.ism.business.billgenerate.args.GetConvertsArgs;
import kd.scmc.ism.business.billgenerate.manager.IsmGenPluginManager;
import kd.scmc.ism.business.billgenerate.manager.ValueConverter;
import kd.scmc.ism.business.billgenerate.rule.EntryLinkElement;
import kd.scmc.ism.business.billgenerate.rule.FieldMappingElement;
import kd.scmc.ism.business.billgenerate.rule.FieldRuleElement;
import kd.scmc.ism.business.billgenerate.rule.GenPluginElement;
import kd.scmc.ism.business.billgenerate.rule.SettleGenRuleElement;
import kd.scmc.ism.business.billgenerate.valueconvert.IBillValueConvert;
import kd.scmc.ism.common.consts.imconst.SettleGenRuleMappingConsts;
import kd.scmc.ism.common.utils.SettleGenRuleUtils;
import kd.scmc.ism.common.utils.tuple.IsmPair;
import kd.scmc.ism.lang.ModelLang;
import kd.sdk.scmc.ism.extpoint.ISettleGenBillPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 结算单生成规则表单插件
 *
 */
public class SettleGenerateRuleEdit extends AbstractSettleGenerateRuleBaseEdit {

    /**
     * Action id of the add-rule dialog's close callback; closedCallBack compares against it to
     * route the returned selection to ruleSelectCloseCallBack.
     */
    private static final String RULE_SELECT_CB = "rule_select_cb";
    /**
     * Form id of the modal dialog opened by showAddRule; it receives the candidate rules as a JSON
     * string in the custom parameter "ruleinfo".
     */
    private static final String FORM_ID_SELECT_RULE = "ism_selectrule";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this listener itemClick is never raised for the toolbar, so the "addrule" button
        // would do nothing.
        this.addItemClickListeners("advcontoolbarap1");
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Loading, copying and importing all end in initData, so the grids are rebuilt from the
        // stored convertinfo_tag in each of the three cases.
        this.initData();
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // A copied record carries the same convertinfo_tag, so its grids are rebuilt exactly as
        // for a loaded one.
        this.initData();
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        // Imported data only fills the stored fields; the grids are derived here from
        // convertinfo_tag.
        this.initData();
    }

    /**
     * 视图初始化数据
     */
    private void initData() {
        // Once data is loaded, rule type and both entities are locked, so the propertyChanged
        // branches that rebuild the whole page from these fields cannot be set off by a user edit.
        this.getView().setEnable(false, "ruletype", "srcentity", "tgtentity");

        String tgtEntity = this.getEntityNumber("tgtentity");
        String srcentity = this.getEntityNumber("srcentity");
        // An empty convertinfo_tag skips all rebuilding; the grids stay as they are and only the
        // dirty flag is reset below.
        String values = (String) this.getModel().getValue("convertinfo_tag");//获取原有数据
        if (!StringUtils.isEmpty(values)) {
            // Keyed by target field name; each value maps "colsmap" column keys to the text to put
            // in that field's row.
            Map<String, Map<String, String>> convertMapinfo = new HashMap<>(16);

            SettleGenRuleElement settleGenRuleElement = SettleGenRuleElement.parseByStr(values);

            Map<String, FieldMappingElement> fieldMapping = settleGenRuleElement.getFieldMapping();
            if (!fieldMapping.isEmpty()) {//字段映射放入动态map中
                for (Map.Entry<String, FieldMappingElement> entry : fieldMapping.entrySet()) {
                    // Each stored field mapping supplies its own column values through toDynaMap,
                    // under the same field key that createMapCols looks up.
                    convertMapinfo.put(entry.getKey(), entry.getValue().toDynaMap());
                }
            }

            //value convert rule
            List<FieldRuleElement> fieldRules = settleGenRuleElement.getFieldRules();
            if (!fieldRules.isEmpty()) {//字段转换规则转入map中
                // If the registry returns null for the target entity, the stored field rules are
                // ignored and "ruleentry" is not rebuilt at all.
                List<IBillValueConvert> converts = ValueConverter.getInstance().getConverts(tgtEntity);
                if (converts != null) {
                    // Collectors.toMap throws IllegalStateException when two converters share a
                    // descriptionKey, so every converter of an entity needs a distinct key.
                    Map<String, IBillValueConvert> convertMap = converts
                            .stream()
                            .collect(Collectors.toMap(IBillValueConvert::descriptionKey, Function.identity()));
                    List<IBillValueConvert> enableRules = new ArrayList<>(fieldRules.size());
                    for (FieldRuleElement fieldRule : fieldRules) {
                        // Stored rule keys with no registered converter are dropped silently; for
                        // example, stored keys A and B with only A registered leave just A in
                        // "ruleentry".
                        IBillValueConvert convert = convertMap.get(fieldRule.getRuleKey());
                        if (convert != null) {
                            enableRules.add(convert);
                        }
                    }
                    // Replaces the "ruleentry" rows and also resets the "entryplugin" combo
                    // options to these converters.
                    this.createRuleEntry(enableRules,tgtEntity);//创建已有规则的分录
                    // Each field covered by an enabled converter gets entryplugin set to that
                    // converter's key; SettleGenRuleUtils.mergeColInfoMap combines this with the
                    // stored field mappings.
                    SettleGenRuleUtils.mergeColInfoMap(convertMapinfo, this.parseRuleDescriptionMap(enableRules, tgtEntity));
                }
            }
            this.translateTargetField(convertMapinfo);//targetobjcol字段翻译
            // Rebuilds "colsmap" from the target entity's metadata and overlays convertMapinfo
            // onto the matching rows.
            this.createMapCols(tgtEntity, convertMapinfo);//根据convertMapinfo创建分录

            //link map
            this.createLinkInfoEntity(tgtEntity, srcentity, settleGenRuleElement);//创建关联分录
            this.createPluginConfig(settleGenRuleElement);//创建插件信息
        }
        // The grids were filled by code, not by the user, so the dirty flag is cleared to keep
        // them from counting as unsaved changes.
        this.getModel().setDataChanged(false);
    }

    /**
     * 创建结算单插件配置
     *
     * @param settleGenRuleElement 规则解析结果
     */
    private void createPluginConfig(SettleGenRuleElement settleGenRuleElement) {
        // Clearing first keeps a repeated initData from doubling the plugin rows.
        this.getModel().deleteEntryData("pluginentry");
        List<GenPluginElement> genPlugins = settleGenRuleElement.getGenPlugins();
        if (!genPlugins.isEmpty()) {
            IsmGenPluginManager pluginManager = IsmGenPluginManager.create();
            TableValueSetter tvs = new TableValueSetter("pluginclass", "plugindescription");
            for (GenPluginElement genPlugin : genPlugins) {
                // Plugins are resolved by stored class name. An unknown class still gets a row,
                // holding its class name and a "plugin does not exist" text, so the stored
                // configuration stays visible.
                ISettleGenBillPlugin plugin = pluginManager.getPlugin(genPlugin.getPluginClass());
                if (plugin == null) {
                    tvs.addRow(new Object[] {genPlugin.getPluginClass(), ModelLang.pluginNotExist()});
                } else {
                    // For a resolved plugin, the class name is read from the live instance and the
                    // text comes from its own description.
                    tvs.addRow(new Object[] {plugin.getClass().getName(), plugin.description()});
                }
            }
            ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("pluginentry", tvs);
        }
    }

    /**
     * 创建源单和目标单分录的关联关系
     *
     * @param tgtEntity            目标单的实体编码
     * @param srcentity            源单的实体编码
     * @param settleGenRuleElement 规则解析结果
     */
    private void createLinkInfoEntity(String tgtEntity, String srcentity, SettleGenRuleElement settleGenRuleElement) {
        // Both combos are filled before the rows are written, so the stored entry keys match
        // available combo options.
        this.getModel().deleteEntryData("linkmap");
        this.setLinkEntryKeyComb(SettleGenRuleUtils.parseEntryInfo(tgtEntity), "targetentrykey");
        this.setLinkEntryKeyComb(SettleGenRuleUtils.parseEntryInfo(srcentity), "sourceentrykey");
        List<EntryLinkElement> linkInfos = settleGenRuleElement.getLinkInfos();
        TableValueSetter tvs = new TableValueSetter(
                "targetentrykey", "targetlinkentrykey", "sourceentrykey", "sourcelinkentrykey", "recordlink");
        // Rows come straight from the parsed rule with no check against the current entity
        // metadata.
        for (EntryLinkElement linkInfo : linkInfos) {
            tvs.addRow(new Object[] {
                    linkInfo.getTargetEntryKey(),
                    linkInfo.getTargetLinkEntyrkey(),
                    linkInfo.getSourceEntryKey(),
                    linkInfo.getSourceLinkEntryKey(),
                    linkInfo.isRecord()
            });
        }
        ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("linkmap", tvs);
    }


    /**
     * 属性变化监听
     *
     * @param e 事件参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String property = e.getProperty().getName();
        // Changing target, source or rule type rebuilds the whole page; the checkbox only
        // re-filters "colsmap"; the two entry-key columns update the link-entry column in the same
        // row.
        if (property.equals("tgtentity")) {//目标实体变化时
            this.showDetailInfo(e);
        } else if (property.equals("srcentity")) {//源单实体
            this.showDetailInfo(e);
        } else if (property.equals("showallfield")) {//显示全部字段（复选框）
            this.reloadMapCols(this.getEntityNumber("tgtentity"));
        } else if (property.equals("ruletype")) {//规则类型
            this.showDetailInfo(e);
        } else if (property.equals("sourceentrykey")) {//源单分录标识
            this.changeLinkEntryKey(e, "tgtentity", "sourcelinkentrykey");
        } else if (property.equals("targetentrykey")) {//目标单分录标识
            this.changeLinkEntryKey(e, "tgtentity", "targetlinkentrykey");
        }
    }

    /**
     * 源单或者目标单分录发生变化时更新关联分录
     *
     * @param e                事件参数
     * @param entityKey        控件字段
     * @param linkEntryKeyItem 关联分录控件
     */
    private void changeLinkEntryKey(PropertyChangedArgs e, String entityKey, String linkEntryKeyItem) {
        // Maps each entry key of the entity held in the entityKey field to the link entry type
        // attached to it.
        Map<String, LinkEntryType> linkEntryInfo = SettleGenRuleUtils.getLinkEntryInfo(this.getEntityNumber(entityKey));
        ChangeData[] changeSet = e.getChangeSet();
        for (ChangeData changeData : changeSet) {
            int rowIndex = changeData.getRowIndex();
            Object newValue = changeData.getNewValue();
            // The new value is the entry key just picked; an entry without a link entry clears the
            // link column and unticks recordlink, since there is nothing to record a link against.
            LinkEntryType linkEntryType = linkEntryInfo.get(newValue);
            if (linkEntryType != null) {
                this.getModel().setValue(linkEntryKeyItem, linkEntryType.getName(), rowIndex);
            } else {
                this.getModel().setValue(linkEntryKeyItem, "", rowIndex);
                this.getModel().setValue("recordlink", false, rowIndex);
            }
        }
    }

    /**
     * 当实体切换时，规则类型切换，更新页面内容
     *
     * @param e 事件参数
     */
    private void showDetailInfo(PropertyChangedArgs e) {
        // The page is only repopulated when all three of rule type, target and source are set;
        // until then earlier grid contents stay untouched.
        DynamicObject tgtEntity = (DynamicObject) this.getModel().getValue("tgtentity");
        DynamicObject srcEntity = (DynamicObject) this.getModel().getValue("srcentity");
        String ruleTypeValue = (String) this.getModel().getValue("ruletype");

        if (StringUtils.isNotEmpty(ruleTypeValue) && tgtEntity != null && srcEntity != null) {
            this.getView().setVisible(true, "flexpanelap");//面板可见

            String tgtEntityKey = tgtEntity.getString("number");//目标单的实体编码
            String srcEntityKey = srcEntity.getString("number");

            // The model changes between beginInit and endInit are made as one initialization
            // batch; updateView then pushes the result to the client once.
            this.getModel().beginInit();
            // Only converters matching this exact target, source and rule type combination are
            // used, unlike initData, which asks for all converters of the target.
            List<IBillValueConvert> instance = ValueConverter.getInstance().getConverts(
                    new GetConvertsArgs(tgtEntityKey, srcEntityKey, ruleTypeValue));//获取指定单据之间的指定规则类型的处理类
            this.createRuleEntry(instance, tgtEntityKey);

            // A fresh map with only converter field assignments, so any hand-edited "colsmap"
            // values are discarded when entity or rule type changes.
            Map<String, Map<String, String>> ruleDescriptionMap = this.parseRuleDescriptionMap(instance, tgtEntityKey);//已有字段信息
            this.createMapCols(tgtEntityKey, ruleDescriptionMap);

            // Replaces the link grid with a default pairing derived from both entities' entry
            // structure.
            this.createLinkMapInfo(tgtEntityKey, srcEntityKey);

            this.getModel().endInit();
            this.getView().updateView();
        }
    }

    /**
     * 生成关联分录信息
     *
     * @param tgtEntityKey 目标单的实体编码
     * @param srcentity    源单的实体编码
     */
    private void createLinkMapInfo(String tgtEntityKey, String srcentity) {
        // The previous link rows are removed before the defaults are generated, so rows from an
        // earlier entity choice do not survive.
        this.getModel().deleteEntryData("linkmap");
        List<IsmPair<EntityType, LinkEntryType>> targetInfos = SettleGenRuleUtils.parseEntryInfo(tgtEntityKey);//目标单实体分录信息
        List<IsmPair<EntityType, LinkEntryType>> sourceInfos = SettleGenRuleUtils.parseEntryInfo(srcentity);//源单实体分录信息
        this.setLinkEntryKeyComb(targetInfos, "targetentrykey");//实体标識下拉設值
        this.setLinkEntryKeyComb(sourceInfos, "sourceentrykey");
        TableValueSetter tvs = new TableValueSetter(
                "targetentrykey", "targetlinkentrykey", "sourceentrykey", "sourcelinkentrykey", "recordlink");
        // When each side has exactly one entity, the two are paired directly with recordlink
        // ticked, even if a side has no link entry (its link column is then empty).
        if (targetInfos.size() == 1 && sourceInfos.size() == 1) {//都是单据类单据
            IsmPair<EntityType, LinkEntryType> tgtInfo = targetInfos.get(0);
            IsmPair<EntityType, LinkEntryType> srcInfo = sourceInfos.get(0);
            LinkEntryType tgtLinkEntry = tgtInfo.getValue();
            LinkEntryType srcLinkEntry = srcInfo.getValue();
            tvs.addRow(new Object[] {
                    tgtInfo.getKey().getName(),
                    tgtLinkEntry == null ? "" : tgtLinkEntry.getName(),
                    srcInfo.getKey().getName(),
                    srcLinkEntry == null ? "" : srcLinkEntry.getName(),
                    Boolean.TRUE
            });
        } else {
            // Otherwise every target entity gets one row. A target with a link entry is paired
            // with a source that also has one. The inner loop does not break, so the last such
            // source wins; for sources [header (no link), entryA (link), entryB (link)] the
            // pairing is entryB.
            for (IsmPair<EntityType, LinkEntryType> tgtInfo : targetInfos) {
                LinkEntryType tgtLinkEntry = tgtInfo.getValue();
                if (tgtLinkEntry != null) {
                    IsmPair<EntityType, LinkEntryType> srcLinkEntryPair = null;
                    for (IsmPair<EntityType, LinkEntryType> sourceInfo : sourceInfos) {
                        if (sourceInfo.getValue() != null) {
                            srcLinkEntryPair = sourceInfo;
                        }
                    }
                    if (srcLinkEntryPair != null) {
                        tvs.addRow(new Object[] {
                                tgtInfo.getKey().getName(),
                                tgtLinkEntry.getName(),
                                srcLinkEntryPair.getKey().getName(),
                                srcLinkEntryPair.getValue().getName(),
                                Boolean.TRUE
                        });
                        // Skips the fallback row below, so each target entity yields exactly one
                        // row.
                        continue;
                    }
                }
                // Fallback for a target without a link entry, or when no source has one: source
                // columns empty and recordlink unticked.
                tvs.addRow(new Object[] {
                        tgtInfo.getKey().getName(),
                        tgtLinkEntry == null ? "" : tgtLinkEntry.getName(),
                        "",
                        "",
                        Boolean.FALSE
                });
            }
        }
        ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("linkmap", tvs);
    }

    /**
     * 实体标識下拉設值
     *
     * @param targetInfos     分录信息
     * @param targetEntryKey  控件属性
     */
    private void setLinkEntryKeyComb(List<IsmPair<EntityType, LinkEntryType>> targetInfos, String targetEntryKey) {
        // Combo values are entity names and labels are display names, in the order parseEntryInfo
        // returns them.
        List<ComboItem> tgtComboItems = new ArrayList<>(16);
        for (IsmPair<EntityType, LinkEntryType> targetEntry : targetInfos) {
            EntityType key = targetEntry.getKey();
            tgtComboItems.add(new ComboItem(key.getDisplayName(), key.getName()));
        }
        ((ComboEdit) this.getControl(targetEntryKey)).setComboItems(tgtComboItems);
    }


    /**
     * 根据实体信息，重新加载字段选项分录
     *
     * @param tgtEntityKey 目标实体的实体编码
     */
    private void reloadMapCols(String tgtEntityKey) {
        // Snapshots the current "colsmap" rows by target field before the grid is rebuilt, so
        // edits made in the grid survive a reload.
        DynamicObjectCollection entries = this.getModel().getEntryEntity("colsmap");
        Map<String, Map<String, String>> existingInfo = new HashMap<>(entries.size());
        for (DynamicObject entry : entries) {//分录中字段选项分录内容放到map中
            Map<String, String> colInfo = new HashMap<>(SettleGenRuleMappingConsts.COLS_MAP_FIELDS.length);
            for (String field : SettleGenRuleMappingConsts.COLS_MAP_FIELDS) {
                String val = entry.getString(field);
                // Null cells are left out, so they do not override the defaults that createMapCols
                // sets before applying this map with putAll.
                if (val != null) {
                    colInfo.put(field, val);
                }
            }
            String colKey = entry.getString("targetobjcol");//目标单的字段实体
            // Rows without a targetobjcol cannot be matched to a field and are not carried over.
            if (colKey != null) {
                existingInfo.put(colKey, colInfo);
            }
        }

        List<IBillValueConvert> converts = ValueConverter.getInstance().getConverts(tgtEntityKey);//指定单据间的所有规则类型处理类
        if (converts != null) {
            // Only converters still listed in "ruleentry" contribute field assignments here; a
            // converter whose rule row was removed adds nothing.
            Set<String> existingRuleKeys = this.getConfigRule();//已配置的规则类型
            List<IBillValueConvert> enableConverts = converts.stream().filter(
                    c -> existingRuleKeys.contains(c.descriptionKey())
            ).collect(Collectors.toList());
            SettleGenRuleUtils.mergeColInfoMap(existingInfo, this.parseRuleDescriptionMap(enableConverts, tgtEntityKey));
        }
        this.createMapCols(tgtEntityKey, existingInfo);
    }

    /**
     * 已配置的规则类型
     *
     * @return 已配置的规则类型
     */
    private Set<String> getConfigRule() {
        // Collects the rulekey of every "ruleentry" row; used both to filter converters on reload
        // and to hide already-added rules in the add dialog.
        DynamicObjectCollection ruleEntries = this.getModel().getEntryEntity("ruleentry");
        Set<String> existingRuleKeys = new HashSet<>(ruleEntries.size());
        for (DynamicObject ruleEntry : ruleEntries) {
            String ruleKey = ruleEntry.getString("rulekey");
            if (ruleKey != null) {
                existingRuleKeys.add(ruleKey);
            }
        }
        return existingRuleKeys;
    }


    /**
     * 字段选项分录加载单据中的可用字段，然后根据appendInfo，将插件和字段值规则配置加载到分录上
     *
     * @param tgtEntityKey 目标单的实体编码
     * @param appendInfo   已有字段信息
     */
    private void createMapCols(String tgtEntityKey, Map<String, Map<String, String>> appendInfo) {
        // The grid is always cleared, so a target with no eligible fields ends up with an empty
        // "colsmap".
        this.getModel().deleteEntryData("colsmap");//删除字段选项分录
        // Casts the target's metadata to BillEntityType.
        BillEntityType entityType = (BillEntityType) MetadataServiceHelper.getDataEntityType(tgtEntityKey);
        DataEntityPropertyCollection properties = entityType.getProperties();
        List<Map<String, String>> colInfoList = new ArrayList<>(properties.size());//分录数据
        Map<String, EntityType> allEntities = entityType.getAllEntities();
        // Walks the header and every entry of the target, except link entries, collecting
        // candidate fields.
        for (EntityType value : allEntities.values()) {
            if (value instanceof LinkEntryType) continue;//跳过关联实体

            DataEntityPropertyCollection eProperties = value.getProperties();
            for (IDataEntityProperty property : eProperties) {
                if (property instanceof IFieldHandle) {//判断为 字段实体属性
                    // A field is listed only if it allows conversion, EntityParseHelper accepts
                    // it, it has a display name and it is not itself an entry property.
                    if (((IFieldHandle) property).isConvertTote()//判断存在单据转换，才可被转换
                            && EntityParseHelper.isSupportConvField(entityType, property)) {//判断为支持解析的字段
                        LocaleString displayName = property.getDisplayName();//名称显示
                        if (displayName != null && !(property instanceof EntryProp)) {//不为 分录属性
                            Map<String, String> colInfo = new HashMap<>(properties.size());
                            String propertyKey = property.getName();
                            colInfo.put("targetobjcol", propertyKey);
                            IDataEntityType parent = property.getParent();
                            // Entry fields are qualified by their entry; for example, field qty
                            // ("Quantity") in entry billentry ("Details") gets targetobjcolno
                            // "Details.Quantity" and targetobjcolkey "billentry.qty", while
                            // targetobjcol stays "qty".
                            if (parent instanceof EntryType) {
                                EntryType entryType = (EntryType) parent;
                                colInfo.put("targetobjcolno",
                                        entryType.getDisplayName().getLocaleValue() + '.' + displayName.getLocaleValue());
                                colInfo.put("targetobjcolkey", entryType.getName() + '.' + propertyKey);
                            } else {
                                colInfo.put("targetobjcolno", displayName.getLocaleValue());
                                colInfo.put("targetobjcolkey", propertyKey);
                            }
                            // The default "none" matches the blank option that createRuleEntry
                            // puts first in the entryplugin combo.
                            colInfo.put("entryplugin", "none");
                            if (appendInfo != null) {
                                // appendInfo is keyed by plain field name, not the entry-qualified
                                // key, so same-named fields in different entries receive the same
                                // appended values.
                                Map<String, String> map = appendInfo.get(propertyKey);//appendInfo
                                if (map != null) {
                                    colInfo.putAll(map);
                                }
                            }
                            colInfoList.add(colInfo);
                        }
                    }
                }
            }
        }
        if (colInfoList.isEmpty()) {
            return;
        }

        //过滤条件
        int i = 0;
        boolean isAllFieldShow = (Boolean) this.getModel().getValue("showallfield");//是否显示全部字段
        TableValueSetter tvs = new TableValueSetter(SettleGenRuleMappingConsts.COLS_MAP_FIELDS);
        for (Map<String, String> stringStringMap : colInfoList) {
            // With showallfield off, rows with neither a converter nor a valuekeyinfo_tag are
            // hidden; for example, entryplugin "none" with an empty tag is skipped, while
            // entryplugin "k1" is kept.
            if (!isAllFieldShow) {
                String entryPlugin = stringStringMap.get("entryplugin");
                String valueKeyInfoTag = stringStringMap.get("valuekeyinfo_tag");
                boolean entryPluginEmpty = StringUtils.isEmpty(entryPlugin) || "none".equals(entryPlugin);
                boolean hasValueKey =
                        StringUtils.isNotEmpty(valueKeyInfoTag);
                if (entryPluginEmpty && !hasValueKey) {
                    continue;
                }
            }
            // The row index i only advances for kept rows, so the rows written stay contiguous.
            for (String field : SettleGenRuleMappingConsts.COLS_MAP_FIELDS) {
                String value = stringStringMap.get(field);
                if (value != null) {
                    tvs.set(field, value, i);
                } else if ("selectvalue".equals(field)) {
                    tvs.set(field, "0", i);
                }
            }
            i++;
        }
        ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("colsmap", tvs);
    }

    /**
     * 创建规则类型分录数据
     *
     * @param converts     规则处理类
     * @param tgtEntityKey 目标实体
     */
    private void createRuleEntry(List<IBillValueConvert> converts, String tgtEntityKey) {
        // The rule grid is replaced rather than appended to; only the add-rule callback appends.
        this.getModel().deleteEntryData("ruleentry");
        List<ComboItem> comboItems = new ArrayList<>(16);
        // The blank option with value "none" comes first, so fields without a converter show an
        // empty selection.
        comboItems.add(new ComboItem(new LocaleString(""), "none"));
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(tgtEntityKey);
        TableValueSetter tvs = new TableValueSetter("ruledescription", "rulekey", "rulefield");
        for (IBillValueConvert convert : converts) {
            // Converters that touch no field of this target entity are left out of both the grid
            // and the combo.
            Set<String> fields = convert.getConvertFields().get(tgtEntityKey);
            if (fields != null) {
                String propKey = convert.descriptionKey();
                LocaleString localeValue = new LocaleString(convert.description());
                tvs.addRow(new Object[] {
                        localeValue,
                        propKey,
                        SettleGenRuleUtils.buildRuleFieldName(entityType, fields)

                });
                comboItems.add(new ComboItem(localeValue, propKey));
            }
        }
        ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("ruleentry", tvs);
        ((ComboEdit) this.getControl("entryplugin")).setComboItems(comboItems);
    }

    /**
     * 转换后的字段信息
     *
     * @param converts     规则处理类
     * @param tgtEntityKey 目标实体的实体编码
     * @return 转换后的字段信息（fieldKey-{entryplugin->规则配置key}）
     */
    private Map<String, Map<String, String>> parseRuleDescriptionMap(List<IBillValueConvert> converts, String tgtEntityKey) {
        // If two converters cover the same field, the later one in the list overwrites the earlier
        // one. The singleton maps cannot be modified; consumers read them (createMapCols copies
        // them with putAll).
        Map<String, Map<String, String>> descriptionInfo = new HashMap<>();
        for (IBillValueConvert convert : converts) {
            Set<String> fields = convert.getConvertFields().get(tgtEntityKey);
            if (fields != null) {
                for (String field : fields) {
                    descriptionInfo.put(
                            field,
                            Collections.singletonMap("entryplugin", convert.descriptionKey())
                    );
                }
            }
        }
        return descriptionInfo;
    }

    /**
     * 工具栏按钮点击事件
     *
     * @param evt 事件参数
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        // Only the "addrule" item is handled here; other toolbar items are left to the base class.
        if ("addrule".equals(evt.getItemKey())) {//添加规则时
            this.showAddRule();
        }
    }

    /**
     * 显示添加规则弹框
     */
    private void showAddRule() {
        // Candidates are the converters for the current target, source and rule type, minus rules
        // already in "ruleentry" and converters covering no target field.
        String tgtEntity = this.getEntityNumber("tgtentity");
        String srcEntity = this.getEntityNumber("srcentity");
        String ruleType = (String) this.getModel().getValue("ruletype");
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(tgtEntity);
        List<IBillValueConvert> converts = ValueConverter.getInstance().getConverts(
                new GetConvertsArgs(tgtEntity, srcEntity, ruleType)
        );
        Set<String> existingKeys = this.getConfigRule();
        List<Map<String, String>> ruleInfoList = new ArrayList<>(converts.size());
        for (IBillValueConvert convert : converts) {
            String propKey = convert.descriptionKey();
            if (existingKeys.contains(propKey)) {//已存在该规则则不用添加
                continue;
            }
            Set<String> fields = convert.getConvertFields().get(tgtEntity);
            if (fields == null) {
                continue;
            }
            Map<String, String> item = new HashMap<>(4);
            item.put("rulekey", propKey);
            item.put("ruledescription", convert.description());
            item.put("rulefield", SettleGenRuleUtils.buildRuleFieldName(entityType, fields));
            ruleInfoList.add(item);
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORM_ID_SELECT_RULE);
        // The candidate list is serialized to JSON and passed to the dialog under "ruleinfo".
        showParameter.getCustomParams().put("ruleinfo", SerializationUtils.toJsonString(ruleInfoList));
        // The close callback comes back to this plugin with RULE_SELECT_CB.
        showParameter.setCloseCallBack(new CloseCallBack(this, RULE_SELECT_CB));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 弹框数据返回事件
     *
     * @param e 事件参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (RULE_SELECT_CB.equals(e.getActionId())) {//添加规则弹框取消确认事件
            this.ruleSelectCloseCallBack(e);
        }
    }

    /**
     * 添加规则弹框确认后，回调
     *
     * @param e 事件参数
     */
    private void ruleSelectCloseCallBack(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        // A null return means the dialog was closed without confirming; an empty selection is
        // likewise ignored.
        if (returnData == null) {
            return;
        }
        // Each map is expected to carry the same rulekey, ruledescription and rulefield keys that
        // showAddRule built.
        @SuppressWarnings("unchecked") List<Map<String, String>> selected = (List<Map<String, String>>) returnData;
        if (selected.isEmpty()) {
            return;
        }
        TableValueSetter tvs = new TableValueSetter("ruledescription", "rulekey", "rulefield");
        for (Map<String, String> item : selected) {
            tvs.addRow(new Object[] {
                    new LocaleString(item.get("ruledescription")),
                    item.get("rulekey"),
                    item.get("rulefield")
            });
        }

        // New rules are appended to the existing ones. "colsmap" is then reloaded so the added
        // converters assign their fields, inside one init batch followed by a single view refresh.
        this.getModel().beginInit();
        ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("ruleentry", tvs);
        this.reloadMapCols(this.getEntityNumber("tgtentity"));//根据最新规则重新加载字段分录
        this.getModel().endInit();
        this.getView().updateView();
    }

    /**
     * 页面动作执行完成监听
     *
     * @param args 事件参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // After a successful save the view runs the "refresh" operation to show the record as
        // stored.
        if ("save".equals(operateKey) && args.getOperationResult().isSuccess()) {
            // 保存后，刷新页面
            this.getView().invokeOperation("refresh");
        } else if ("deleteentry".equals(operateKey)) {
            // After any deleteentry operation, "colsmap" is recomputed from the remaining
            // "ruleentry" keys, whichever grid the row was deleted from.
            reloadMapCols(this.getEntityNumber("tgtentity"));
        }
    }
}
