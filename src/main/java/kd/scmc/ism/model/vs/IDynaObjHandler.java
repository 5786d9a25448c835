package kd.scmc.ism.model.vs;

import java.util.Set;

/**
 * 引用基础资料的处理器：给出引用的基础资料实体及其ID，便于预加载
 */
public interface IDynaObjHandler {

	/**
	 * @return 基础资料实体
	 */
	public String getEntityType();

	/**
	 * @return 引用的基础资料ID
	 */
	public Set<Long> getIds();
}
