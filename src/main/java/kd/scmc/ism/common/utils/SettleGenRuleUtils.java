/*
 * Reads entity metadata for settlement generation rules. It pairs each entry of an entity with its
 * link entry, maps link entries by parent entry name, and builds display names for fields.
 * mergeColInfoMap combines nested entry-to-field-name maps by changing and returning the first
 * map.
 */
package kd.scmc.ism.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.ism.common.utils.tuple.IsmPair;

/**
 * @Description 结算生成规则工具类
 */
public class SettleGenRuleUtils {

    private SettleGenRuleUtils() {
    }

    /**
     * 解析目标实体的分录信息
     * @param entityKey 目标实体标识
     * @return 分录实体列表（二元组形式）
     */
    public static List<IsmPair<EntityType, LinkEntryType>> parseEntryInfo(String entityKey) {
        // 获取动态实体的 DataEntityType
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityKey);

        // 存储普通分录
        List<EntityType> entries = new ArrayList<>(2);
        // 存储关联分录（按父分录名）
        Map<String, LinkEntryType> linkEntries = new HashMap<>(2);
        // 获取主实体及其所有引用子实体
        Map<String, EntityType> allEntities = entityType.getAllEntities();
        // Link entries are tested first and skipped with continue, so a link entry is never also
        // listed as an ordinary entry. Each is keyed by its parent's name; if two share a parent,
        // the last one seen wins.
        for (EntityType type : allEntities.values()) {
            if (type instanceof LinkEntryType) {
                linkEntries.put(type.getParent().getName(), (LinkEntryType)type);
                continue;
            }
            if (type instanceof EntryType) {
                entries.add((EntryType)type);
            }
        }
        // 分录与其关联分录配对，无关联分录时为 null
        List<IsmPair<EntityType, LinkEntryType>> entryInfos = new ArrayList<>(entries.size());
        // Each ordinary entry is paired with the link entry whose parent it is, or with null when
        // it has none; the order follows the values of getAllEntities.
        for (EntityType entry : entries) {
            LinkEntryType linkEntryType = linkEntries.get(entry.getName());
            entryInfos.add(new IsmPair<>(entry, linkEntryType));
        }
        return entryInfos;
    }

    /**
     * 获取目标实体各分录对应的关联分录
     * @param entityKey 目标实体标识
     * @return 父分录名 -> 关联分录
     */
    public static Map<String, LinkEntryType> getLinkEntryInfo(String entityKey) {
        // 获取动态实体的 DataEntityType
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityKey);
        // 存储关联分录（按父分录名）
        Map<String, LinkEntryType> linkEntries = new HashMap<>(2);
        // 获取主实体及其所有引用子实体
        Map<String, EntityType> allEntities = entityType.getAllEntities();
        // Uses the same keying by parent entry name as parseEntryInfo, without collecting ordinary
        // entries.
        for (EntityType type : allEntities.values()) {
            if (type instanceof LinkEntryType) {
                linkEntries.put(type.getParent().getName(), (LinkEntryType)type);
            }
        }
        return linkEntries;
    }

    /**
     * 获取逗号分隔的字段显示名称
     * @param entityType 动态实体的 DataEntityType
     * @param fields 字段名集合
     * @return 逗号分隔的字段显示名称
     */
    public static String buildRuleFieldName(MainEntityType entityType, Set<String> fields) {
        // 存储返回结果，显示名称使用逗号分隔
        Set<String> nameFields = new HashSet<>(fields.size());
        // Fields the entity cannot find are skipped. Because a HashSet holds the names, duplicates
        // collapse and the joined order is not defined; no matches give an empty string.
        for (String field : fields) {
            IDataEntityProperty property = entityType.findProperty(field);
            if (property != null) {
                nameFields.add(property.getDisplayName().getLocaleValue());
            }
        }
        return String.join(",", nameFields);
    }

    /**
     * 解析目标实体或分录实体的字段名称
     * @param property 字段属性
     * @return 字段名称
     */
    public static String resolveFieldDesc(IDataEntityProperty property) {
        IDataEntityType parent = property.getParent();
        // Entry fields are prefixed with the entry's display name, e.g. entry Details and field
        // Qty give Details.Qty; header fields return just their own name.
        if (parent instanceof EntryType) {
            // 分录实体，合成为“分录名.字段名”
            return parent.getDisplayName().getLocaleValue() + "." + property.getDisplayName().getLocaleValue();
        }
        // 非分录字段
        return property.getDisplayName().getLocaleValue();
    }

    /**
     * 合并两个 Map
     * @param baseMap Map（存储分录-Map<字段，字段显示名称> 的数据结构）
     * @param appendMap Map（存储分录-Map<字段，字段显示名称> 的数据结构）
     * @return 增量后的 Map
     */
    public static Map<String, Map<String, String>> mergeColInfoMap(Map<String, Map<String, String>> baseMap,
        Map<String, Map<String, String>> appendMap) {
        // Map 增量数据合并
        for (Map.Entry<String, Map<String, String>> entry : appendMap.entrySet()) {
            // baseMap is changed in place. A new entry key takes appendMap's inner map itself,
            // while an existing key gets the appended fields copied in, overwriting same-named
            // fields; e.g. {e:{a:A}} plus {e:{a:A2,b:B}} gives {e:{a:A2,b:B}}.
            baseMap.merge(entry.getKey(), entry.getValue(), (base, append) -> {
                base.putAll(append);
                return base;
            });
        }
        return baseMap;
    }
}
