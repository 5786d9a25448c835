// Replacement of another app's code (mpscmm/msbd): the field mappings of pre-in (virtual) bills, from the
// msbd_preinbillmapping records in the store (billentity, entrykey, property, field).
package kd.mpscmm.msbd.algorithm.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class PreinBillMappingHelper {

	/** Bill entity -> entry key -> property -> bill field. */
	public static Map<String, Map<String, Map<String, String>>> getPreinMappingInfo() {
		Map<String, Map<String, Map<String, String>>> mappings = new HashMap<>(8);
		for (DynamicObject mapping : Store.list("msbd_preinbillmapping")) {
			String billEntity = mapping.getString("billentity");
			String entryKey = mapping.getString("entrykey");
			String property = mapping.getString("property");
			String field = mapping.getString("field");
			if (billEntity == null || property == null || field == null) {
				continue;
			}
			mappings.computeIfAbsent(billEntity, k -> new HashMap<>(4))
					.computeIfAbsent(entryKey, k -> new HashMap<>(16)).put(property, field);
		}
		return mappings;
	}
}
