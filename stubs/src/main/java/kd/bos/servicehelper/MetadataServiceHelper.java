// Stand-in for the host platform: entity types by name, from the schema files.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.stub.Schema;

public final class MetadataServiceHelper {

	private MetadataServiceHelper() {
	}

	public static MainEntityType getDataEntityType(String entityName) {
		return Schema.type(entityName);
	}
}
