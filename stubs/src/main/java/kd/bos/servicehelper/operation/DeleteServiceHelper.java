// Stand-in for the host platform: deletes objects from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public final class DeleteServiceHelper {

	private DeleteServiceHelper() {
	}

	public static int delete(String entityName, QFilter[] filters) {
		int count = 0;
		for (DynamicObject obj : Store.find(entityName, filters)) {
			if (Store.delete(entityName, obj.getPkValue())) {
				count++;
			}
		}
		return count;
	}

	/**
	 * batchSize is ignored, and every match is deleted in one pass.
	 */
	public static int delete(String entityName, QFilter[] filters, int batchSize) {
		return delete(entityName, filters);
	}
}
