// Replacement of another app's code (mpscmm/msbd common helper service, called as
// "mpscmm"/"msbd"/"CommonHelperService"): invoice issuing types by invoice category, from the
// bd_invoicebiztype records in the store (invoicecategory; app, when set, limits the type to that app).
package kd.mpscmm.msbd.mservice;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class CommonHelperService {

	/** Invoice category id -> its invoice issuing type for the app; categories without one are left out. */
	public Map<Long, DynamicObject> getInvoiceBizTypes(List<Long> invoiceCategoryIds, String appId) {
		Set<Long> categories = new HashSet<>(invoiceCategoryIds);
		Map<Long, DynamicObject> types = new HashMap<>(categories.size());
		for (DynamicObject type : Store.list("bd_invoicebiztype")) {
			long category = DynamicObject.toLong(type.get("invoicecategory"));
			String app = type.getString("app");
			if (!categories.contains(category) || types.containsKey(category)
					|| (app != null && !app.isEmpty() && !app.equals(appId))) {
				continue;
			}
			types.put(category, type);
		}
		return types;
	}
}
