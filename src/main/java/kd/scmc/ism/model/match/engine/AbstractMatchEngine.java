package kd.scmc.ism.model.match.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.model.match.entity.MatchArgs;
import kd.scmc.ism.model.match.entity.MatchResult;
import kd.scmc.ism.model.match.groupstrategy.IMatchGroupStrategy;
import kd.scmc.ism.model.match.groupstrategy.impl.NoGroupStrategy;
import kd.scmc.ism.model.match.unit.AbstractMatchUnit;

/**
 * 匹配引擎的抽象实现类，
 * 泛型标注具体匹配数据类型
 */
public abstract class AbstractMatchEngine<T extends AbstractMatchUnit> {
	/**
	 * 所有匹配单元
	 */
	protected final Map<String, List<T>> units = new HashMap<>(16);

	/**
	 * ID与匹配单元的关系
	 */
	protected final Map<Long, T> idToObj = new HashMap<>(16);

	/**
	 * 匹配分组方法
	 */
	protected final IMatchGroupStrategy groupStrategy;

	/**
	 * 匹配单元的排序算法
	 */
	protected Comparator<AbstractMatchUnit> comparator = null;

	/**
	 * 构造引擎
	 * 
	 * @param groupStrategy
	 *            a {@link IMatchGroupStrategy} object.
	 */
	protected AbstractMatchEngine(IMatchGroupStrategy groupStrategy) {
		// A null strategy falls back to NoGroupStrategy, so groupStrategy is never null after
		// construction.
		if (null == groupStrategy) {
			groupStrategy = new NoGroupStrategy();
		}
		this.groupStrategy = groupStrategy;
	}

	/**
	 * 将需要加入匹配的数据加入引擎
	 * 
	 * @param objs
	 *            a {@link java.util.Collection} object.
	 */
	public void loadObjs(Collection<DynamicObject> objs) {

		for (DynamicObject obj : objs) {

			// An id that is already loaded is skipped, so on repeated loads the first unit built
			// for that id stays.
			Long objId = DynamicObjectUtil.getPkValue(obj);
			// 存在则不再重复构造
			if (idToObj.containsKey(objId)) {
				continue;
			}

			T unit = buildUnit(obj);
			// The unit goes into idToObj even when buildUnit returned null or isInMatchList
			// rejects it. It can still be found by id but never by group matching.
			idToObj.put(objId, unit);

			// 仅当需要加入匹配列表时，再加入分组并更新顺序信息
			if (isInMatchList(unit)) {
				String key = groupStrategy.buildGroupKey(unit);
				List<T> unitList = units.get(key);
				if (null == unitList) {
					unitList = new ArrayList<>(16);
					units.put(key, unitList);
				}
				unitList.add(unit);
			}

		}

		// 若存在比较器，则排序
		if (null != comparator) {
			// Every load re-sorts all groups, so the comparator must be set before loadObjs. Units
			// added by a later load are sorted in with the earlier ones.
			for (List<T> unitList : units.values()) {
				Collections.sort(unitList, comparator);
			}
		}

	}

	/**
	 * 是否需要加入计算队列<br/>
	 * 例如失效的对象暂不加入计算队列
	 * 
	 * @param obj
	 */
	protected boolean isInMatchList(T obj) {
		if (null == obj)
			return false;
		return true;
	}

	/**
	 * 由数据库对象构造匹配单元
	 * 
	 * @param obj
	 *            a {@link kd.bos.dataentity.entity.DynamicObject} object.
	 * @return a T object.
	 */
	protected abstract T buildUnit(DynamicObject obj);

	/**
	 * 执行匹配，若参数中存在结果数据ID，直接按ID返回结果数据；
	 * 若无结果数据，则进行数据匹配运算，匹配合适的对象
	 * 
	 * @param args
	 *            a {@link kd.scmc.ism.model.match.entity.MatchArgs}
	 * @return a {@link kd.scmc.ism.model.match.entity.MatchResult} object.
	 */
	public MatchResult<T> doMatch(MatchArgs args) {
		T unit = null;
		// A result id of 0 means none was given. Any other id skips grouping and returns the
		// loaded unit for that id, or null if it was never loaded.
		if (args.getResultId() != 0L) {
			unit = directMatch(args);
		} else {
			unit = groupMatch(args);
		}

		return new MatchResult<>(args, unit);
	}

	/**
	 * 根据结果数据ID直接获取匹配单元
	 * 
	 * @param args
	 */
	private T directMatch(MatchArgs args) {
		T result = getResultById(args.getResultId()); // 匹配到的结果
		return result;
	}

	/**
	 * 根据匹配参数，由引擎进行对象匹配
	 * 
	 * @param args
	 *            a {@link kd.scmc.ism.model.match.entity.MatchArgs} object.
	 * @return a T object.
	 */
	protected T groupMatch(MatchArgs args) {

		// The key from args must equal the key buildGroupKey gave the units, or the group is not
		// found and the result is null.
		String key = groupStrategy.parseToGroupKey(args);
		List<T> indexedUnits = units.get(key);

		if (CommonUtils.collectionIsEmpty(indexedUnits)) {
			return null;
		}

		boolean match = false;
		// The first match in list order wins, so the comparator decides which rule has precedence.
		for (T unit : indexedUnits) {
			match = unit.isMatch(args);
			if (match) {
				return unit;
			}
		}

		return null;
	}

	/**
	 * 根据ID获取结果数据
	 * 
	 * @param id
	 *            a {@link java.lang.Long} object.
	 * @return a T object.
	 */
	public T getResultById(Long id) {
		T result = idToObj.get(id);
		return result;
	}

	/**
	 * <p>
	 * setUnitsComparator.
	 * </p>
	 * 
	 * @param comparator
	 *            a {@link java.util.Comparator} object.
	 */
	protected void setUnitsComparator(Comparator<AbstractMatchUnit> comparator) {
		this.comparator = comparator;
	}

	/**
	 * <p>
	 * Getter for the field <code>units</code>.
	 * </p>
	 *
	 * @return a {@link java.util.Map} object.
	 */
	protected Map<String, List<T>> getUnits() {
		return units;
	}

	/**
	 * <p>
	 * getAllObjs.
	 * </p>
	 *
	 * @return a {@link java.util.Collection} object.
	 */
	public Collection<DynamicObject> getAllObjs() {
		List<DynamicObject> objs = new ArrayList<>(idToObj.size());
		Collection<T> values = idToObj.values();
		for (T t : values) {
			objs.add(t.getResultObject());
		}
		return objs;
	}

	/**
	 * <p>
	 * Getter for the field <code>idToObj</code>.
	 * </p>
	 *
	 * @return a {@link java.util.Map} object.
	 */
	public Map<Long, T> getIdToObj() {
		return idToObj;
	}
}
