/*
 * Before the operation's own transaction runs, the source id of each log being deleted is
 * collected and handed to SettleBillDeleter.executeDeleteBySourceBills in a single call.
 */
package kd.scmc.ism.opplugin.config;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scmc.ism.common.model.settlebill.SettleBillDeleter;

/**
 * 生单日志删除操作
 */
public class SettleLogDelete extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// These fields are loaded onto the entities; of them, only sourceid is read by this
		// plugin.
		e.getFieldKeys().add("sourceid");
		e.getFieldKeys().add("createstatus");
		e.getFieldKeys().add("entryentity.settlebillid");
		e.getFieldKeys().add("entryentity.settlebilltype");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		DynamicObject[] datas = e.getDataEntities();
		// An empty operation returns before any deleter is built.
		if (datas.length == 0) {
			return;
		}
		List<Long> sourceBillIds = new ArrayList<>(datas.length);
		// Two logs with the same source id add that id twice.
		for (DynamicObject data : datas)
			sourceBillIds.add(data.getLong("sourceid"));
		SettleBillDeleter deleter = new SettleBillDeleter();
		deleter.executeDeleteBySourceBills(sourceBillIds);
	}

}
