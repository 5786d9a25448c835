// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.designer.botp;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.IFieldHandle;

public class EntityParseHelper {

	/** Whether a bill conversion can write this property: any field (not an entry). */
	public static boolean isSupportConvField(MainEntityType entityType, IDataEntityProperty property) {
		return property instanceof IFieldHandle;
	}
}
