// Stand-in for the host platform: org views. An org belongs to a view when a bos_org_structure record
// (org, parent, view) names it in that view; the stand-in has no permission model, so every org of the view
// is permitted.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class OrgViewServiceHelper {

	/** The orgs of the view as maps with id, number and name (all text). */
	public static List<Map<String, String>> getAllPermissionOrgs(String formId, String viewNumber) {
		Set<Object> orgIds = new LinkedHashSet<>();
		for (DynamicObject structure : Store.list("bos_org_structure")) {
			if (viewNumber.equals(numberOf(structure.get("view")))) {
				Object orgId = idOf(structure.get("org"));
				if (orgId != null) {
					orgIds.add(orgId);
				}
			}
		}
		List<Map<String, String>> orgs = new ArrayList<>(orgIds.size());
		for (Object orgId : orgIds) {
			DynamicObject org = Store.load("bos_org", orgId);
			if (org == null) {
				continue;
			}
			Map<String, String> info = new HashMap<>(4);
			info.put("id", String.valueOf(org.getPkValue()));
			info.put("number", org.getString("number"));
			info.put("name", String.valueOf(org.get("name")));
			orgs.add(info);
		}
		return orgs;
	}

	private static String numberOf(Object value) {
		if (value instanceof DynamicObject) {
			return ((DynamicObject) value).getString("number");
		}
		return value == null ? null : String.valueOf(value);
	}

	private static Object idOf(Object value) {
		return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
	}
}
