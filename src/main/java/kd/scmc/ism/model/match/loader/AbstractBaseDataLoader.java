/*
 * Holds the objects a subclass loaded, for an engine to read through getObjects.
 */
package kd.scmc.ism.model.match.loader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 匹配数据加载器：子类按各自的条件加载数据，引擎从 getObjects 取用
 */
public abstract class AbstractBaseDataLoader {

	private final List<DynamicObject> objs = new ArrayList<>(16);

	protected AbstractBaseDataLoader() {
	}

	protected void setObjs(Map<Object, DynamicObject> objMap) {
		// Each call replaces the previous contents. A null argument leaves the list empty, and the
		// map form keeps only the values.
		objs.clear();
		if (objMap != null) {
			objs.addAll(objMap.values());
		}
	}

	protected void setObjs(Collection<DynamicObject> objList) {
		objs.clear();
		if (objList != null) {
			objs.addAll(objList);
		}
	}

	public Collection<DynamicObject> getObjects() {
		return objs;
	}
}
