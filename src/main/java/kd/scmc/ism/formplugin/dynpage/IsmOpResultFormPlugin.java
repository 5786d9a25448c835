/*
 * Lists the linked-bill operation log for one trace: it reads traceId from the form's custom
 * parameters and queries ism_linked_bill_oplog for the billno and msg_tag of matching records.
 * Each record then becomes one row of entryentity.
 */
package kd.scmc.ism.formplugin.dynpage;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class IsmOpResultFormPlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		String traceId = (String) customParams.get("traceId");
		DynamicObjectCollection cols = QueryServiceHelper.query("ism_linked_bill_oplog", "billno, msg_tag", new QFilter("trace", "=", traceId).toArray());
		// With no matching records, the entry stays empty.
		if (cols == null || cols.isEmpty()) {
			return;
		}
		IDataModel model = this.getModel();
		model.batchCreateNewEntryRow("entryentity", cols.size());
		int i = 0;
		// msg_tag fills both failcause and failcause_tag.
		for(DynamicObject col:cols) {
			model.setValue("sourcenum", col.getString("billno"), i);
			model.setValue("failcause", col.getString("msg_tag"), i);
			model.setValue("failcause_tag", col.getString("msg_tag"), i);
			i++;
		}
	}
}
