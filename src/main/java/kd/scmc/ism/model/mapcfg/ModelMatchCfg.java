/*
 * Reads every enabled ism_modelmatchcfg from the cache once, in build, and indexes its rows by
 * match entity as MatchFieldInfo lists. Each row's dimension field is resolved against the match
 * entity's metadata to a full path, so callers can read it from the right header or entry. Several
 * configs for the same entity append to one list in the cache's iteration order.
 */
package kd.scmc.ism.model.mapcfg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ism.model.mapcfg.fieldinfo.MatchFieldInfo;

/**
 * 模型匹配配置：按匹配对象实体（如 ism_interorgsettlerule、pca_profitsettlerule）记录参与匹配的维度字段
 * <p>
 * 配置来自已启用的 ism_modelmatchcfg：表头 matchentity 为匹配对象实体编码，分录 entryentity 中
 * modelkey 为结算模型字段，matchdimkey 为匹配对象分录上的维度字段，isgroupmatch 标记按分组匹配，
 * grouprelation 为分组标准
 */
public class ModelMatchCfg {

	private static final String CFG_ENTITY = "ism_modelmatchcfg";

	/**
	 * 默认的匹配对象分录
	 */
	private static final String DEFAULT_ENTRY = "entryentity";

	/**
	 * key 匹配对象实体 value 匹配字段信息
	 */
	private final Map<String, List<MatchFieldInfo>> matchFieldInfos = new HashMap<>(16);

	private ModelMatchCfg() {
	}

	public static ModelMatchCfg build() {
		ModelMatchCfg cfg = new ModelMatchCfg();
		Map<Object, DynamicObject> cfgObjs = BusinessDataServiceHelper.loadFromCache(CFG_ENTITY,
				new QFilter("enable", "=", Boolean.TRUE).toArray());
		// A null result leaves an empty config whose lookups return empty lists.
		if (cfgObjs != null) {
			for (DynamicObject cfgObj : cfgObjs.values()) {
				cfg.load(cfgObj);
			}
		}
		return cfg;
	}

	private void load(DynamicObject cfgObj) {
		String matchEntity = cfgObj.getString("matchentity");
		if (StringUtils.isEmpty(matchEntity)) {
			return;
		}
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(matchEntity);
		// The entity is registered before rows are checked, so a config without rows still gives
		// it an empty list.
		List<MatchFieldInfo> infos = matchFieldInfos.get(matchEntity);
		if (infos == null) {
			infos = new ArrayList<>(16);
			matchFieldInfos.put(matchEntity, infos);
		}
		DynamicObjectCollection entries = cfgObj.getDynamicObjectCollection("entryentity");
		if (entries == null) {
			return;
		}
		for (DynamicObject entry : entries) {
			String modelKey = entry.getString("modelkey");
			String dimKey = entry.getString("matchdimkey");
			// A row missing either key is skipped rather than stored half-filled.
			if (StringUtils.isEmpty(modelKey) || StringUtils.isEmpty(dimKey)) {
				continue;
			}
			infos.add(new MatchFieldInfo(modelKey, dimKey, getSrcKey(entityType, dimKey),
					entry.getBoolean("isgroupmatch"), entry.getDynamicObject("grouprelation")));
		}
	}

	/**
	 * 维度字段在匹配对象上的全路径：分录字段带分录标识
	 */
	private String getSrcKey(MainEntityType entityType, String dimKey) {
		// A missing entity type or an unknown field falls back to the default entry; for example,
		// materialgroup becomes entryentity.materialgroup.
		IDataEntityProperty property = entityType == null ? null : entityType.findProperty(dimKey);
		if (property == null) {
			return DEFAULT_ENTRY + "." + dimKey;
		}
		IDataEntityType parent = property.getParent();
		// Entry fields are prefixed with their entry name, while header fields stay bare.
		if (parent instanceof EntryType) {
			return parent.getName() + "." + dimKey;
		}
		return dimKey;
	}

	/**
	 * 获取匹配对象实体的匹配字段
	 * 
	 * @param entity
	 *            匹配对象实体
	 * @return 匹配字段信息，未配置时为空列表
	 */
	public List<MatchFieldInfo> getMatchMaps(String entity) {
		List<MatchFieldInfo> infos = matchFieldInfos.get(entity);
		if (infos == null) {
			// Returns a shared empty list here, but a configured entity gets the live internal
			// list.
			return Collections.emptyList();
		}
		return infos;
	}

	/**
	 * Exposes the internal map itself, so changes made by callers affect every later lookup.
	 */
	public Map<String, List<MatchFieldInfo>> getMatchFieldInfos() {
		return matchFieldInfos;
	}
}
