/*
 * Base of every matchable item: it wraps the data object that is returned when the unit matches,
 * and subclasses decide in isMatch whether a request's args fit.
 */
package kd.scmc.ism.model.match.unit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.model.match.entity.MatchArgs;

/**
 * 匹配单元：包装一条参与匹配的结果数据
 */
public abstract class AbstractMatchUnit {

	/**
	 * 匹配结果数据
	 */
	private final DynamicObject resultObject;

	protected AbstractMatchUnit(DynamicObject resultObject) {
		this.resultObject = resultObject;
	}

	/**
	 * 是否与匹配参数匹配
	 * 
	 * @param args
	 *            匹配参数
	 * @return 是否匹配
	 */
	public abstract boolean isMatch(MatchArgs args);

	public DynamicObject getResultObject() {
		return resultObject;
	}

	public Long getResultObjId() {
		return DynamicObjectUtil.getPkValue(resultObject);
	}
}
