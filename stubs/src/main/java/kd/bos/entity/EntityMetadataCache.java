// Stand-in for the host platform: entity types by name, from the schema files.
package kd.bos.entity;

import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.stub.Schema;

public final class EntityMetadataCache {

	private EntityMetadataCache() {
	}

	public static MainEntityType getDataEntityType(String entityName) {
		return Schema.type(entityName);
	}

	/** The table of an entity (entityKey = the entity) or of one of its entries. */
	public static TableDefine loadTableDefine(String entityNumber, String entityKey) {
		return ConvertMetaServiceHelper.loadTableDefine(entityNumber, entityKey);
	}

	public static TableDefine loadTableDefine(Long tableId) {
		return ConvertMetaServiceHelper.loadTableDefine(tableId);
	}

	public static TableDefine loadMainTableDefine(String entityNumber) {
		return ConvertMetaServiceHelper.loadTableDefine(entityNumber, entityNumber);
	}
}
