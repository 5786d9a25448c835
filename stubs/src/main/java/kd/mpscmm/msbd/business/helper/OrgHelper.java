// Replacement of another app's code (mpscmm/msbd org helper): the accounting company of an org, found, when
// upward, by walking up the org relations in the store (bos_org_structure org -> parent, else bos_org.parent)
// to the first org with fisaccounting set.
package kd.mpscmm.msbd.business.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class OrgHelper {

	/**
	 * The company (id, number, name) of the org, or an empty map when none is found. upward: whether parent orgs
	 * are searched; includeSelf: whether the org itself may be the company.
	 */
	public static Map<String, Object> getCompanyByOrg(Long orgId, Boolean upward, Boolean includeSelf) {
		Map<String, Object> company = new HashMap<>(4);
		Set<Long> visited = new HashSet<>();
		Long current = Boolean.TRUE.equals(includeSelf) ? orgId : parentOf(orgId);
		while (current != null && current != 0L && visited.add(current)) {
			DynamicObject org = Store.load("bos_org", current);
			if (org == null) {
				break;
			}
			if (org.getBoolean("fisaccounting")) {
				company.put("id", DynamicObject.toLong(org.getPkValue()));
				company.put("number", org.getString("number"));
				company.put("name", org.getString("name"));
				return company;
			}
			current = Boolean.TRUE.equals(upward) ? parentOf(current) : null;
		}
		return company;
	}

	private static Long parentOf(Long orgId) {
		for (DynamicObject structure : Store.list("bos_org_structure")) {
			if (DynamicObject.toLong(structure.get("org")) != orgId.longValue()) {
				continue;
			}
			long parent = DynamicObject.toLong(structure.get("parent"));
			if (parent != 0L) {
				return parent;
			}
		}
		DynamicObject org = Store.load("bos_org", orgId);
		long parent = org == null ? 0L : DynamicObject.toLong(org.get("parent"));
		return parent == 0L ? null : parent;
	}
}
