/*
 * Refreshes generation logs from the live status of their bills. The source and settle bill ids of
 * each log are grouped by bill type number, and their status is read in one parallel query.
 * doLogUpdate then compares those statuses with what the logs hold. Changed head create statuses
 * and entry bill statuses are written by batch SQL in a new transaction, not through an entity
 * save.
 */
package kd.scmc.ism.opplugin.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scmc.ism.business.helper.BillModelDataSetHelper;
import kd.scmc.ism.common.model.handler.BillFieldMapCfg;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.common.utils.SettleLogUtils;
import kd.scmc.ism.model.log.SettleLogStatusCalculator;

/**
 * 单据状态刷新
 *
 */
public class SettleLogRefresh extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("sourceid");
		e.getFieldKeys().add("sourcetype");
		e.getFieldKeys().add("createstatus");
		e.getFieldKeys().add("entryentity.settlebillid");
		e.getFieldKeys().add("entryentity.settlebilltype");
		e.getFieldKeys().add("entryentity.billstatus");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		DynamicObject[] datas = e.getDataEntities();
		Map<String, Set<Long>> sbillIds = new HashMap<>(16);
		for (DynamicObject data : datas) {
			// Logs whose createstatus is N add no ids to the query.
			if ("N".equals(data.getString("createstatus"))) {
				continue;
			}
			String billtype = data.getDynamicObject("sourcetype").getString("number");
			Long billId = data.getLong("sourceid");
			// Source and settle bill ids share one map keyed by bill type number, which is the
			// form the parallel query takes.
			CommonUtils.mapGetSetValue(sbillIds, billtype).add(billId);
			DynamicObjectCollection entries = data.getDynamicObjectCollection("entryentity");
			if (entries != null) {
				for (DynamicObject entry : entries) {
					DynamicObject settleEntity = entry.getDynamicObject("settlebilltype");
					// Entries with no settle bill type are left out of the query.
					if (settleEntity != null) {
						String settlebillType = settleEntity.getString("number");
						Long settleBillId = entry.getLong("settlebillid");
						CommonUtils.mapGetSetValue(sbillIds, settlebillType).add(settleBillId);
					}
				}
			}
		}

		// With no ids at all, nothing is queried or updated.
		if (sbillIds.isEmpty()) {
			return;
		}

		DataSet queryMultiBill = BillModelDataSetHelper.parallelGetData(sbillIds, BillFieldMapCfg.buildAll(),
				new String[] { "status" });

		Map<Long, String> billstatus = new LinkedHashMap<>(128);
		while (queryMultiBill.hasNext()) {
			Row row = queryMultiBill.next();
			// Results are keyed by bill id alone, so a later row with the same id replaces an
			// earlier one.
			billstatus.put(row.getLong("billid"), row.getString("status"));
		}
		
		queryMultiBill.close();
		doLogUpdate(datas, billstatus);
	}

	/**
	 * For each log, a SettleLogStatusCalculator built from the source id is fed every entry's
	 * settle bill and status, and its result becomes the new head status. Entry rows are collected
	 * separately, and only when their status changed.
	 */
	private void doLogUpdate(DynamicObject[] datas, Map<Long, String> billstatus) {

		List<Object[]> updateLogHeadInfo = new ArrayList<>(128);
		List<Object[]> updateLogEntryInfo = new ArrayList<>(128);

		for (DynamicObject data : datas) {
			Long billId = data.getLong("sourceid");
			SettleLogStatusCalculator caler = new SettleLogStatusCalculator(billId);
			DynamicObjectCollection entries = data.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entries) {
				Long settleBillId = entry.getLong("settlebillid");
				String settleBillStatus = billstatus.get(settleBillId);
				// A settle bill missing from the query result is treated as DELETE, both for the
				// calculator and for the comparison below.
				if (StringUtils.isEmpty(settleBillStatus)) {
					settleBillStatus = "DELETE";
				}
				caler.addSettleBillAndStatus(settleBillId, settleBillStatus);
				String oSettlebillStatus = SettleLogUtils.tansferToBillStatus(entry.getString("billstatus"));
				// The stored entry status is converted to bill-status form for the comparison, and
				// a changed status is converted back to log-status form before it is written.
				if (!settleBillStatus.equals(oSettlebillStatus)) {
					updateLogEntryInfo.add(new Object[] { SettleLogUtils.tansferToLogStatus(settleBillStatus), settleBillId });
				}
			}

			String calStatus = caler.calStatus();
			String oCreateStatus = data.getString("createstatus");
			// A null result from the calculator leaves the head row unchanged.
			if (calStatus != null && !calStatus.equals(oCreateStatus)) {
				updateLogHeadInfo.add(new Object[] { calStatus, DynamicObjectUtil.getPkValue(data) });
			}
		}

		DBRoute dbRoute = new DBRoute(EntityMetadataCache.getDataEntityType("ism_settlelog").getDBRouteKey());
		// Both batches run in a new transaction of their own, on the route of the ism_settlelog
		// entity. The entry update matches on fsettlebillid, so every detail row with that settle
		// bill id is set.
		try (TXHandle txHandle = TX.requiresNew(getClass().getName())) {
			if (!updateLogHeadInfo.isEmpty()) {
				DB.executeBatch(dbRoute, "update t_ism_settlelog set fcreatestatus = ? where fid = ?", updateLogHeadInfo);
			}
			if (!updateLogEntryInfo.isEmpty()) {
				DB.executeBatch(dbRoute, "update t_ism_settlelog_detail set fbillstatus = ? where fsettlebillid = ?", updateLogEntryInfo);
			}
		}
	}

}
