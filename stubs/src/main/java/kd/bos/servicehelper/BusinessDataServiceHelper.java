// Stand-in for the host platform: loads business data objects from the in-memory store (whole objects;
// the selected properties are not narrowed).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;
import kd.bos.stub.Schema;
import kd.bos.stub.Store;

public final class BusinessDataServiceHelper {

	private BusinessDataServiceHelper() {
	}

	public static DynamicObject newDynamicObject(String entityName) {
		return Schema.type(entityName).createInstance();
	}

	public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
		List<DynamicObject> result = new ArrayList<>();
		for (Object pk : pks) {
			DynamicObject obj = Store.load(type.getName(), pk);
			if (obj != null) {
				result.add(obj);
			}
		}
		return result.toArray(new DynamicObject[0]);
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
		return load(entityName, selectProperties, filters, null);
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
		List<DynamicObject> found = Store.find(entityName, filters);
		Query.sortObjects(found, orderBy);
		return found.toArray(new DynamicObject[0]);
	}

	public static DynamicObject loadSingle(Object pk, String entityName) {
		return Store.load(entityName, pk);
	}

	public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
		List<DynamicObject> found = Store.find(entityName, filters);
		return found.isEmpty() ? null : found.get(0);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
		return Store.load(entityName, pk);
	}

	public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
		return loadSingle(entityName, null, filters);
	}

	public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
		return loadSingle(entityName, selectProperties, filters);
	}

	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
		return byPk(load(pks, Schema.type(entityName)));
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
		return byPk(load(entityName, null, filters));
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
		return byPk(load(entityName, selectProperties, filters));
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters,
			String orderBy) {
		return byPk(load(entityName, selectProperties, filters, orderBy));
	}

	/** Fills the base-data references of the given objects; here references load when they are read. */
	public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
	}

	private static Map<Object, DynamicObject> byPk(DynamicObject[] objs) {
		Map<Object, DynamicObject> map = new LinkedHashMap<>();
		for (DynamicObject obj : objs) {
			map.put(obj.getPkValue(), obj);
		}
		return map;
	}
}
