/*
 * Builds the source-to-target conversion arguments for each settlement request that has not
 * failed. execute first calls loadBillInfo, which gathers the source fields needed by the rules
 * and the value converter. loadBillInfo splits those fields by level (header, entry, sub-entry)
 * and queries each level per source entity into BillInfo and EntryInfo maps keyed by id. It also
 * fills entityToMainOrgKey, which execute reads afterwards, so that call must come first. execute
 * then creates one empty target bill per request and one target entry row per selected source
 * entry row, and pairs them in ConvertBillArgs and ConvertEntryArgs.
 */
package kd.scmc.ism.business.billgenerate.oper.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ism.business.billgenerate.args.ConvertBillArgs;
import kd.scmc.ism.business.billgenerate.args.ConvertEntryArgs;
import kd.scmc.ism.business.billgenerate.args.SettleBillConvertArgs;
import kd.scmc.ism.business.billgenerate.entity.BillInfo;
import kd.scmc.ism.business.billgenerate.entity.EntryInfo;
import kd.scmc.ism.business.billgenerate.manager.ValueConverter;
import kd.scmc.ism.business.billgenerate.oper.SettleGenContext;
import kd.scmc.ism.business.billgenerate.rule.EntryLinkElement;
import kd.scmc.ism.business.billgenerate.rule.SettleGenRuleElement;
import kd.scmc.ism.business.billgenerate.rule.SettleGenRuleUnit;
import kd.scmc.ism.lang.ModelLang;

/**
 * 载入源单信息，为每一个参数设置转换单据参数
 */
public class LoadSourceBillInfoProcess extends AbstractGenProcess {

    /*记录源单的组织字段，如果存在，则记录；否则使用的字段为空*/
    private Map<String, String> entityToMainOrgKey = new HashMap<>(16);

    /**
     * A request fails here only when its source bill was not loaded. Every other request ends with
     * convert args set, even when none of its links had selected rows.
     */
    @Override
    public void execute(SettleGenContext context) {
        Map<Long, BillInfo> billInfoMap = this.loadBillInfo(context);
        List<SettleBillConvertArgs> results = context.getUnFailArgs();
        Map<Long, SettleGenRuleUnit> ruleMap = context.getRuleMap();

        for (SettleBillConvertArgs args : results) {
            BillInfo sourceBillObj = billInfoMap.get(args.getSrcBillId());
            if (sourceBillObj == null) {
                args.setFailInfo(ModelLang.sourceBillNotExist());
                continue;
            }
            DynamicObject sourceObj = sourceBillObj.getBillObj();
            // The rule found by the request's rule id decides the target entity and the entry
            // links.
            SettleGenRuleUnit ruleUnit = ruleMap.get(args.getScRuleId());
            String targetEntity = ruleUnit.getTargetEntity();
            DynamicObject targetObj = BusinessDataServiceHelper.newDynamicObject(targetEntity);
            long tgtBillId = args.getArgsId();
            // The target bill id is the request's own args id, so the generated bill and its
            // request share one id.
            targetObj.set("id", tgtBillId);

            ConvertBillArgs billArgs = new ConvertBillArgs(sourceObj, targetObj, args.getSrcBillId(), tgtBillId);


            // Filled by loadBillInfo. Entities without a main org property have no key here, and
            // their source main org id is left unset.
            String mainOrgKey = this.entityToMainOrgKey.get(args.getSourceEntity());
            if (mainOrgKey != null) {
                billArgs.setSrcMainOrgId(sourceObj.getLong(mainOrgKey));
            }
            billArgs.setSrcEntity(args.getSourceEntity());
            billArgs.setDestEntity(targetEntity);
            billArgs.setSettleRelation(args.getSettleRelation());
            billArgs.setSettleRelationDetail(args.getSettleRelationDetail());

            SettleGenRuleElement rule = ruleUnit.getElement();
            List<EntryLinkElement> linkInfos = rule.getLinkInfos();
            // Each link pairs one source entry with one target entry. A link with no selected
            // source rows adds no target rows and no entry args.
            for (EntryLinkElement linkInfo : linkInfos) {
                String targetEntryKey = linkInfo.getTargetEntryKey();
                String sourceEntryKey = linkInfo.getSourceEntryKey();
                List<ConvertEntryArgs> argsList = new ArrayList<>(16);
                DynamicObjectCollection targetEntries = targetObj.getDynamicObjectCollection(targetEntryKey);
                // An entry type may lack a seq property. When it has one, new rows are numbered
                // from 1 in selection order.
                IDataEntityProperty seqProperty = ((EntryType) targetEntries.getDynamicObjectType()).getSeqProperty();


                List<ListSelectedRow> selectedRows = args.getSrcSelectedRows(sourceEntryKey);
                if (selectedRows.isEmpty()) {
                    continue;
                }
                Map<Long, EntryInfo> entryMap = sourceBillObj.getEntryMap(sourceEntryKey);
                // Target entry ids are fetched in one batch of exactly selectedRows.size() ids and
                // consumed in order through entryIdIndex. For example, three selected rows get
                // entryIds[0], [1] and [2] and seq 1, 2 and 3.
                long[] entryIds = DB.genLongIds("settlebillentry", selectedRows.size());
                int entryIdIndex = 0;
                //目标单据分录生成
                for (ListSelectedRow row : selectedRows) {
                    // The selected row's entry key looks up the EntryInfo that was loaded under
                    // the same source entry key.
                    Long srcEntryId = (Long) row.getEntryPrimaryKeyValue();
                    EntryInfo sourceEntry = entryMap.get(srcEntryId);
                    //新增分录行
                    DynamicObject targetEntryRow = targetEntries.addNew();

                    if (seqProperty != null) {
                        seqProperty.setValueFast(targetEntryRow, entryIdIndex + 1);
                    }
                    long tgtEntryId = entryIds[entryIdIndex++];
                    targetEntryRow.set("id", tgtEntryId);

                    ConvertEntryArgs convertEntryArgs = new ConvertEntryArgs(sourceEntry.getEntryObj(),
                            targetEntryRow, srcEntryId, tgtEntryId);

                    // Each entry args keeps a link to its bill args, so later steps can reach
                    // bill-level data from an entry.
                    convertEntryArgs.setBillArgs(billArgs);
                    argsList.add(convertEntryArgs);
                }
                billArgs.addEntryArgs(targetEntryKey, argsList);
            }
            args.setConvertArgs(billArgs);
        }
    }

    /**
     * 按字段所在层级（单据头、分录、子分录）分组，分别查询源单数据
     *
     * @param context 请求参数
     * @return 源单对象
     */
    private Map<Long, BillInfo> loadBillInfo(SettleGenContext context) {
        /*单据对应单据ID信息*/
        Map<String, Set<Long>> billInfos = new HashMap<>(16);
        /*单据头字段信息*/
        Map<String, Set<String>> billFields = new HashMap<>(16);
        /*单据分录字段信息分布在[源单，[分录，字段]]*/
        Map<String, Map<String, Set<String>>> billEntryFields = new HashMap<>(16);
        /*单据子分录字段信息分布在[源单,主分录，[子分录，字段]]*/
        Map<String, Map<String, Map<String, Set<String>>>> subBillEntryFields = new HashMap<>(16);

        // Union of all fields needed per source entity: rule field mappings, converter fields and
        // the main org key.
        Map<String, Set<String>> allSrcFields = new HashMap<>(16);
        List<SettleBillConvertArgs> unFailArgs = context.getUnFailArgs();
        // Only entities with at least one request that has not failed are considered, and bill ids
        // are deduplicated per entity.
        for (SettleBillConvertArgs args : unFailArgs) {
            billInfos.computeIfAbsent(args.getSourceEntity(), k -> new HashSet<>(16)).add(args.getSrcBillId());
        }

        Map<Long, SettleGenRuleUnit> ruleMap = context.getRuleMap();

        for (SettleGenRuleUnit ruleUnit : ruleMap.values()) {
            String srcEntity = ruleUnit.getSourceEntity();

            // Rules whose source entity has no live request contribute no fields.
            if (billInfos.containsKey(srcEntity)) {
                allSrcFields.computeIfAbsent(srcEntity, k -> new HashSet<>(16))
                        .addAll(ruleUnit.getFieldMapSrcFields());
            }

        }

        ValueConverter converter = context.getConverter();
        for (String srcEntity : billInfos.keySet()) {
            // computeIfAbsent also creates the set for entities that no rule matched, so the get
            // on the main org line below always finds a set.
            allSrcFields.computeIfAbsent(srcEntity, k -> new HashSet<>(16)).addAll(converter.getSrcFields(srcEntity));

            // Its main org property name is remembered for execute and added to the header fields,
            // so the header query returns the value that execute reads.
            BillEntityType dataEntityType = (BillEntityType) MetadataServiceHelper.getDataEntityType(srcEntity);
            MainOrgProp mainOrgProperty = dataEntityType.getMainOrgProperty();
            if (mainOrgProperty != null) {
                String mainOrgKey = mainOrgProperty.getName();
                this.entityToMainOrgKey.put(srcEntity, mainOrgKey);
                allSrcFields.get(srcEntity).add(mainOrgKey);
            }
        }

            /*循环处理规则收到的单据字段*/
        for (Map.Entry<String, Set<String>> entry : allSrcFields.entrySet()) {
            String srcEntity = entry.getKey();
            MainEntityType srcEntityType = MetadataServiceHelper.getDataEntityType(srcEntity);
            for (String srcField : entry.getValue()) {
                // Fields that the entity type cannot resolve are dropped.
                IDataEntityProperty srcProp = srcEntityType.findProperty(srcField);
                if (srcProp == null) {
                    continue;
                }
                // The property's parent decides the level. A parent that is the bill gives a
                // header field; an entry under the bill gives an entry field grouped by entry key;
                // a sub-entry under an entry gives a sub-entry field grouped by entry key, then
                // sub-entry key. Any other shape is ignored. For example, field qty in entry entA
                // ends in billEntryFields[src][entA].
                IDataEntityType parent = srcProp.getParent();

                if (parent instanceof MainEntityType) {
                    billFields.computeIfAbsent(srcEntity, k -> new HashSet<>(16)).add(srcField);
                    continue;
                }

                IDataEntityType grandparent = parent.getParent();
                if (parent instanceof EntryType && grandparent instanceof MainEntityType) {
                    String entryKey = parent.getName();
                    billEntryFields.computeIfAbsent(srcEntity, k -> new HashMap<>(16))
                            .computeIfAbsent(entryKey, k -> new HashSet<>(16)).add(srcField);
                    continue;
                }
                if (parent instanceof SubEntryType && grandparent instanceof EntryType) {
                    String subEntryKey = parent.getName();
                    subBillEntryFields.computeIfAbsent(srcEntity, k -> new HashMap<>(16))
                            .computeIfAbsent(grandparent.getName(), k -> new HashMap<>(16))
                            .computeIfAbsent(subEntryKey, k -> new HashSet<>(16)).add(srcField);

                }
            }
        }

        // Loading is driven by billFields, so entries and sub-entries are read only for entities
        // with at least one header field. A bill not returned here is reported as missing in
        // execute.
        Map<Long, BillInfo> billObjects = new HashMap<>(16);
        for (Map.Entry<String, Set<String>> billFieldInfo : billFields.entrySet()) {
            String srcEntity = billFieldInfo.getKey();
            Set<String> srcFields = billFieldInfo.getValue();
            Set<Long> srcBillIds = billInfos.get(srcEntity);
            // One id filter per entity is reused for the header, entry and sub-entry queries, so
            // every query is scoped to the same bills.
            QFilter filter = new QFilter("id", "in", srcBillIds.toArray(new Long[0]));
            // id and billno are always appended. For example, fields {a, b} give the select list
            // a,b,id,billno, with a and b in set order.
            String headSelectFields = String.join(",", srcFields) + ",id,billno";

            DynamicObjectCollection headResults = QueryServiceHelper.query(srcEntity,
                    headSelectFields, filter.toArray());
            for (DynamicObject headResult : headResults) {
                long billId = headResult.getLong("id");
                billObjects.put(billId, new BillInfo(billId, headResult));
            }

            Map<String, Set<String>> srcEntryFields = billEntryFields.get(srcEntity);

            if (srcEntryFields != null) {
                for (Map.Entry<String, Set<String>> entry : srcEntryFields.entrySet()) {
                    String billEntryKey = entry.getKey();
                    Set<String> entryFields = entry.getValue();
                    String entryIdField = billEntryKey + ".id";
                    // Entry rows carry the bill id in id and the entry id under the full key
                    // billEntryKey.id, which is why two id columns are read below.
                    DynamicObjectCollection entryResults = handleEntryQuery(srcEntity,
                            billEntryKey, entryIdField, entryFields, filter);

                    /*主分录对象*/
                    Map<Long, EntryInfo> entryObj = new HashMap<>(entryResults.size());

                    for (DynamicObject entryResult : entryResults) {
                        Long billId = entryResult.getLong("id");
                        Long entryId = entryResult.getLong(entryIdField);

                        // Rows without a real entry id are skipped. A value of 0 counts as no
                        // entry.
                        if (entryId == null || entryId == 0) {
                            continue;
                        }
                        EntryInfo entryInfo = new EntryInfo(entryId, entryResult);
                        BillInfo billInfo = billObjects.get(billId);
                        // Entry rows whose bill did not come back from the header query are
                        // dropped and are not indexed in entryObj.
                        if (billInfo != null) {
                            entryObj.put(entryId, entryInfo);
                            billInfo.put(billEntryKey, entryId, entryInfo);
                        }
                    }

                    Map<String, Map<String, Set<String>>> srcSubEntryFields = subBillEntryFields.get(srcEntity);
                    if (srcSubEntryFields != null) {
                        Map<String, Set<String>> entryToSubEntryKey = srcSubEntryFields.get(billEntryKey);
                        if (entryToSubEntryKey == null) {
                            // No sub-entry fields exist under this entry key, so processing moves
                            // on to the next entry key.
                            continue;
                        }

                        for (Map.Entry<String, Set<String>> subEntry : entryToSubEntryKey.entrySet()) {
                            String subEntryKey = subEntry.getKey();
                            Set<String> subEntryFields = subEntry.getValue();
                            DynamicObjectCollection subEntryObj = handleSubEntryQuery(srcEntity,
                                    billEntryKey, subEntryKey, subEntryFields, filter);
                            // The sub-entry id is read by its full path. The parent entry id is
                            // read through the entryid alias set in handleSubEntryQuery, which
                            // links each row to the EntryInfo loaded just above.
                            String fullSubEntryIdKey = billEntryKey + "." + subEntryKey + ".id";
                            for (DynamicObject subEntryResult : subEntryObj) {
                                Long subEntryId = subEntryResult.getLong(fullSubEntryIdKey);
                                Long entryId = subEntryResult.getLong("entryid");
                                EntryInfo entryInfo = entryObj.get(entryId);
                                if (subEntryId == null || subEntryId == 0) {
                                    continue;
                                }
                                entryInfo.put(subEntryKey, subEntryId, subEntryResult);
                            }
                        }
                    }
                }
            }
        }
        return billObjects;
    }


    /**
     * Aliases each entry field to its bare name; for example, field qty in entry e becomes e.qty
     * as qty. It then adds the entry id by its full path, the entry seq as seq, and the bill id,
     * and returns all rows that match the bill filter.
     */
    private DynamicObjectCollection handleEntryQuery(String srcEntity, String billEntryKey,
                                                     String entryIdField, Set<String> entryFields, QFilter filter) {
        String entrySeqField = billEntryKey + ".seq as seq";
        StringBuilder entrySelectFields = new StringBuilder();
        for (String field : entryFields) {
            entrySelectFields.append(billEntryKey).append(".").append(field).append(" as ").append(field).append(",");
        }
        entrySelectFields.append(entryIdField).append(",").append(entrySeqField).append(",id");


        return QueryServiceHelper.query(srcEntity, entrySelectFields.toString(), filter.toArray());

    }

    /**
     * Same shape as the entry query, one level down. Sub-entry fields are aliased to bare names,
     * the sub-entry seq becomes seq, the sub-entry id keeps its full path and the parent entry id
     * is aliased to entryid. An extra filter keeps only rows that have a sub-entry id.
     */
    private DynamicObjectCollection handleSubEntryQuery(String srcEntity, String billEntryKey,
                                                        String billSubEntryKey, Set<String> entryFields, QFilter filter) {
        String fullSubEntryKey = billEntryKey + "." + billSubEntryKey;
        String subEntryIdField = fullSubEntryKey + ".id";
        String entryIdField = billEntryKey + ".id as entryid";
        String subEntrySeqField = fullSubEntryKey + ".seq as seq";
        StringBuilder entrySelectFields = new StringBuilder();
        for (String field : entryFields) {
            entrySelectFields.append(fullSubEntryKey).append(".").append(field).append(" as ").append(field).append(",");
        }
        entrySelectFields.append(subEntrySeqField).append(",").append(subEntryIdField).append(",")
                .append(entryIdField);
        List<QFilter> filters = new ArrayList<>(16);
        filters.add(filter);
        filters.add(new QFilter(subEntryIdField, "is not null", ""));
        return QueryServiceHelper.query(srcEntity, entrySelectFields.toString(), filters.toArray(new QFilter[0]));
    }


}
