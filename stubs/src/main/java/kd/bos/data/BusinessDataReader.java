// Stand-in for the host platform: reads business data objects from the in-memory store.
package kd.bos.data;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class BusinessDataReader {

	private BusinessDataReader() {
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
		return BusinessDataServiceHelper.loadFromCache(entityName, filters);
	}
}
