// Stand-in for the host platform: saves objects to the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public final class SaveServiceHelper {

	private SaveServiceHelper() {
	}

	public static Object[] save(DynamicObject[] dataEntities) {
		for (DynamicObject obj : dataEntities) {
			Store.save(obj);
		}
		return dataEntities;
	}
}
