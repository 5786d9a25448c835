package kd.scmc.ism.model.group.rel.collect;

import java.util.Collection;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.model.bill.impl.SettleBillModel;

/**
 * 分组数据收集器：从单据模型收集参与分组匹配的主数据ID，从匹配对象收集分组ID
 */
public interface IGroupDataCollector {

	/**
	 * 收集数据
	 * 
	 * @param models
	 *            单据模型
	 * @param dynaObjs
	 *            配置了分组条件的匹配对象
	 */
	public void collect(Collection<SettleBillModel> models, Collection<DynamicObject> dynaObjs);

	/**
	 * @return 是否收集到分组
	 */
	public boolean isContainGroup();

	/**
	 * @param entityType
	 *            基础资料实体，如 bd_material
	 * @return 收集到的主数据ID，未收集时为null
	 */
	public Set<Long> getDataIds(String entityType);

	/**
	 * @param entityType
	 *            分组实体，如 bd_materialgroup
	 * @return 收集到的分组ID，未收集时为null
	 */
	public Set<Long> getGroupIds(String entityType);
}
