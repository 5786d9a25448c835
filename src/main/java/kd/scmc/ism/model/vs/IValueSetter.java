package kd.scmc.ism.model.vs;

import java.util.Map;
import java.util.Set;

/**
 * 值设置器：按取值参数计算要设置的值
 */
public interface IValueSetter {

	/**
	 * 计算值
	 * 
	 * @param paramValues
	 *            取值参数，key 为 getParamKey 中的字段，可为空
	 * @return 值
	 */
	public Object getValue(Map<String, Object> paramValues);

	/**
	 * 计算值所需的字段
	 * 
	 * @return 字段集合，常量为空集合
	 */
	public Set<String> getParamKey();
}
