/*
 * Runs the settle step of inter-org settlement. It checks the requested bills for zero prices and
 * consistency, and turns the result into settlement logs. It deletes earlier unsuccessful logs and
 * saves the new ones in their own transaction, together with any price tables in the request
 * context. It then drops settlement bills tied to failed sources and generates the rest in
 * sequence through BillBatchFlowExecutor. Finally it updates logs and results and records a
 * metrics point. When the action is skipped, price tables held in the context are still saved.
 */
package kd.scmc.ism.business.action.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.ext.bd.metrics.BizMetricsServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.scmc.ism.business.helper.BizFlowServiceHelper;
import kd.scmc.ism.business.helper.FeatureOpDataHelper;
import kd.scmc.ism.business.helper.ISMBizValidateHelper;
import kd.scmc.ism.common.consts.config.SettleLogConsts;
import kd.scmc.ism.common.model.assist.ext.ISMPluginManager;
import kd.scmc.ism.common.model.log.SettleLogHandler;
import kd.scmc.ism.common.model.pricetable.SettlePriceTable;
import kd.scmc.ism.common.result.BatchBillOpResult;
import kd.scmc.ism.common.result.BillValidateResult;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.lang.ModelLang;
import kd.scmc.ism.model.bill.impl.SettleBillModel;
import kd.scmc.ism.model.flow.BillBatchFlowExecutor;
import kd.scmc.ism.model.relation.AbstractRelationModel;
import kd.sdk.scmc.ism.args.BeforeSettleBillSaveArgs;
import kd.sdk.scmc.ism.entity.SettleBillInfo;

public class BillOperExecuteAction extends AbstractUpdLogAction {

	@Override
	protected boolean isSkipAction() {
		boolean skipAction = super.isSkipAction();
		// Price tables are saved here even though doAction will not run, and in their own
		// transaction. Any error therefore propagates out of this check.
		if (skipAction && !this.getReqContext().getPriceTables().isEmpty()) {
			// 跳过操作时，仍需保存内部交易价格表
			this.genProfitPriceTable();
		}
		return skipAction;
	}

	@Override
	protected void doAction() {
		//记录该操作名称
		doOperLogRecord(ModelLang.settleOp());
		// 生成结算单之前，进行单据校验，并保存日志
		BillValidateResult validateResult = this.validateBills();
		// saveLog must run before the bill models are filtered. It returns every settlement bill
		// id under a log whose source failed validation, and those bills are removed below so they
		// are never generated.
		Set<Long> noSaveBillIds = this.saveLog(validateResult);
		Set<Long> failSrcBillIds = validateResult.getFailSrcBillIds();
		List<List<Long>> genSequences = this.getBillGenSequence(failSrcBillIds);
		BillBatchFlowExecutor executor = new BillBatchFlowExecutor();
		Map<Long, SettleBillModel> gbillModels = this.getReqContext().getGenerateBillModels();
		for (Long generateBillId : noSaveBillIds) {
			gbillModels.remove(generateBillId);
		}
		// If no bill models remain, the method returns before execution, result updates and the
		// metrics point.
		if (CommonUtils.mapIsEmpty(gbillModels)) {
			return;
		}
		for (SettleBillModel billModel : gbillModels.values()) {
			executor.addNoSavedBill(billModel.getObj());
		}
		BatchBillOpResult positiveExecute = executor.positiveExecute(genSequences);
		// The execution result and the failed source ids are passed on so the saved logs and the
		// response reflect the real outcome.
		this.updateLogAndResult(positiveExecute, failSrcBillIds);

		String desc = ResManager.loadKDString("组织间结算服务", "BilloperExcuterAction_0", "scmc-ism-form",
				new Object[0]);
		FeatureOpDataHelper.addReserveServiceDataCollector(desc);
		//可观测性
		try {
			Map<String, String> values = new HashMap<>();
			values.put("op", "settle");
			Map<String, Set<Long>> reqBillIds = getReqContext().getReqBillIds();
			List<String> entities = new ArrayList<>(reqBillIds.keySet());
			// dataCount sums the ids of all entities. For example, two entities with 3 and 2 ids
			// give 5, and reqentity is the list's text form such as "[a, b]".
			int counts = 0;
			for (Map.Entry<String, Set<Long>> stringSetEntry : reqBillIds.entrySet()) {
				counts += stringSetEntry.getValue().size();
			}
			values.put("reqentity", String.valueOf(entities));
			values.put("dataCount", String.valueOf(counts));
			getReqContext().getStartTime();
			// cost is the milliseconds elapsed since the request context's start time.
			values.put("cost", String.valueOf(System.currentTimeMillis() - getReqContext().getStartTime()));
			BizMetricsServiceHelper.record("ism", "ism_settlelog", "scmc_ism_settle", new Date(), values, 1.0);
		} catch (Exception e) {
			log.error("可观测性埋点报错：", e);
		}
	}

	private BillValidateResult validateBills() {
		BillValidateResult result = new BillValidateResult();
		// 检查价格和金额都为0的情况
		ISMBizValidateHelper.collectZeroPriceFail(this.getReqContext(), result);
		// 检查组织间结算明细和库存事务明细一致性
		ISMBizValidateHelper.collectConsistencyFail(this.getReqContext(), result);
		return result;
	}

	/**
	 * 依据验证结果，保存结算日志
	 * @param validateResult 单据验证结果
	 * @return 验证失败日志中不需保存的结算单id集合
	 */
	private Set<Long> saveLog(BillValidateResult validateResult) {
		// 记录验证失败的单据
		Set<Long> noSaveBillId = new HashSet<>();
		Map<Long, SettleLogHandler> allLogs = this.getReqContext().getAllLogs();
		// Trace numbers are looked up in one batch for all source ids, which are the keys of the
		// log map.
		Map<Long, String> bizTraceNos = BizFlowServiceHelper.getBizTraceNos(allLogs.keySet());
		List<DynamicObject> logObjs = new ArrayList<>(allLogs.size());
		List<Long> deleteSourceBillIds = new ArrayList<>(allLogs.size());
		for (Map.Entry<Long, SettleLogHandler> entry : allLogs.entrySet()) {
			Long srcbillId = entry.getKey();
			SettleLogHandler loggerhander = entry.getValue();
			String biztraceNo = bizTraceNos.get(srcbillId);
			// A source with no trace number gets a generated one. For example, source id 1001
			// becomes "ism_traceno_1001".
			if (StringUtils.isEmpty(biztraceNo)) {
				biztraceNo = "ism_traceno_" + srcbillId;
			}
			loggerhander.setBizTraceNo(biztraceNo);
			DynamicObject saveLog = loggerhander.preSaveLog(this.getServiceContext());
			Long sourceBillIds = saveLog.getLong("sourceid");
			// A failed source still has its log saved, but the log is marked failed and all its
			// settlement bill ids are collected as not to be saved.
			if (validateResult.hasFail(sourceBillIds)) {
				noSaveBillId.addAll(this.dealFailLog(saveLog, validateResult.getFailInfo(sourceBillIds)));
			}
			logObjs.add(saveLog);
			deleteSourceBillIds.add(sourceBillIds);
		}
		// With no logs, the plugin, the duplicate check and the delete/save transaction are all
		// skipped.
		if (CommonUtils.collectionIsEmpty(logObjs)) {
			return noSaveBillId;
		}
		
		// execute plugin
		this.executeBeforeSettleBilllSave(logObjs);
		// 组织间结算日志重复校验
		this.checkLogIsDuplicate(deleteSourceBillIds);
		
		/*
		 * 在单独的事务中删除之前未成功的日志，然后保存新的日志
		 */
		QFilter deleteFilter = new QFilter("createstatus", "in",
				SettleLogConsts.getNoSuccessStatus());
		// Only old logs in a no-success status for these sources are removed before the new logs
		// are written.
		deleteFilter.and("sourceid", "in", deleteSourceBillIds);

		// 批量删除并保存结算日志
		try (TXHandle h = TX.requiresNew("saveSettlelog")) {
			try {
				DeleteServiceHelper.delete("ism_settlelog", deleteFilter.toArray());
				SaveServiceHelper.save(logObjs.toArray(new DynamicObject[logObjs.size()]));
				this.genProfitPriceTable(deleteSourceBillIds);
			} catch (Exception e) {
				// 结算日志保存出现异常，回滚并拒绝组织间结算操作
				log.info("组织间结算日志记录失败..." + e.getMessage());
				log.info(ExceptionUtils.getExceptionStackTraceMessage(e));
				// The handle is marked for rollback and the error rethrown, so a failed log save
				// aborts the whole settle operation.
				h.markRollback();
				throw e;
			}
		}
		return noSaveBillId;
	}

	/**
	 * Finds logs for these sources that are already in a generated status and joins their source
	 * numbers with "、". For example, hits "A" and "B" give "A、B". A KDBizException naming them is
	 * thrown if there is any hit.
	 */
	private void checkLogIsDuplicate(List<Long> deleteSourceBillIds) {
		QFilter successFilter = new QFilter("sourceid", "in", deleteSourceBillIds)
				.and("createstatus", "in", SettleLogConsts.ALREADY_GENERATE_STATUS);
		StringBuilder msg = new StringBuilder();
		try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ism_settlelog",
				"sourcenum", successFilter.toArray(), null)) {
			while (ds.hasNext()) {
				Row row = ds.next();
				if (msg.length() > 0) {
					msg.append("、");
				}
				msg.append(row.getString("sourcenum"));
			}
		}
		if (msg.length() > 0) {
			throw new KDBizException(ResManager.loadKDString("单据：{0}已经结算过，存在结算记录，不允许重复结算。", "ISM-E-342302",
					"scmc-ism-form", new Object[] { msg.toString() }));
		}
	}

	/**
	 * 处理验证失败的日志
	 * @param settleLog 结算日志
	 * @param failInfo 验证失败的原因，键为单据id，值为验证失败的原因
	 * @return 该日志分录中的结算单id集合
	 */
	private Set<Long> dealFailLog(DynamicObject settleLog, Map<Long, String> failInfo) {
		settleLog.set("createstatus", "C");
		DynamicObjectCollection logEntry = settleLog.getDynamicObjectCollection("entryentity");
		Set<Long> noSaveBillId = new HashSet<>();
		for (DynamicObject entry : logEntry) {
			Long billId = entry.getLong("settlebillid");
			noSaveBillId.add(billId);
			if (failInfo.containsKey(billId)) {
				entry.set("billstatus", "1");
				entry.set("failcause", CommonUtils.cutStr(failInfo.get(billId), 500));
			}
		}
		return noSaveBillId;
	}

	private void executeBeforeSettleBilllSave(List<DynamicObject> logObjs) {
		
		ISMPluginManager pluginManager = this.getServiceContext().getPluginManager();
		// This does not return; the plugin manager is still called below whenever infos is
		// non-empty.
		if (!pluginManager.isOnPlugin()) {
			this.log.info("未启用插件：beforeSettleBillSave");
		}
		List<SettleBillInfo> infos = new ArrayList<>(16);
		Map<Long, List<AbstractRelationModel>> relations = this.getReqContext().getRelations();
		for (DynamicObject logObj : logObjs) {
			// Only logs still in status "W" are reported. Logs just marked "C" by dealFailLog are
			// left out.
			boolean hasCreate = "W".equals(logObj.getString("createstatus"));
			if (hasCreate) {
				long sourceBillId = logObj.getLong("sourceid");
				List<AbstractRelationModel> relationModels = relations.get(sourceBillId);
				if (relationModels != null) {
					for (AbstractRelationModel relationModel : relationModels) {
						SettleBillModel billModel = relationModel.getBillModel();
						Map<Long, ListSelectedRow> rows = relationModel.getRows();
						// One info per relation model, carrying the bill id, the keys of its
						// selected rows, the entity type and the relation object's primary key.
						SettleBillInfo settleBillInfo = new SettleBillInfo(billModel.getId(), rows.keySet(),
								billModel.getBillEntityType());
						settleBillInfo.setRelationId(DynamicObjectUtil.getPkValue(relationModel.getRelationObj()));
						infos.add(settleBillInfo);
					}
				} else {
					this.log.error("源单id未找到对应匹配信息：" + sourceBillId);
				}
			}
		}
		// The plugin is not invoked when no bill qualifies.
		if (infos.isEmpty()) {
			return;
		}
		BeforeSettleBillSaveArgs args = new BeforeSettleBillSaveArgs();
		args.setSettleBillInfos(infos);
		pluginManager.beforeSettleBillSave(args);
	}

	/**
	 * Covers every requested source id across all entities, in a new transaction. Errors roll the
	 * transaction back and are logged and rethrown.
	 */
	private void genProfitPriceTable() {
		List<Long> srcBillIds = new ArrayList<>();
		this.getReqContext().getReqBillIds().values().forEach(srcBillIds::addAll);
		try (TXHandle tx = TX.requiresNew("genProfitPriceTable")) {
			try {
				this.genProfitPriceTable(srcBillIds);
			} catch (Exception e) {
				tx.markRollback();
				throw e;
			}
		} catch (Exception e) {
			log.error("内部交易价格表生成失败：" + e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * 保存内部交易价格表
	 * @param deleteSourceBillIds 源单id集合
	 */
	private void genProfitPriceTable(List<Long> deleteSourceBillIds) {
		Map<Long, SettlePriceTable> priceTables = this.getReqContext().getPriceTables();
		List<DynamicObject> headObjs = new ArrayList<>(16);
		List<DynamicObject> detailObjs = new ArrayList<>(16);
		// Source ids with no price table in the context add nothing.
		for (Long id : deleteSourceBillIds) {
			SettlePriceTable settlePriceTable = priceTables.get(id);
			if (settlePriceTable == null) {
				continue;
			}
			headObjs.add(settlePriceTable.createMainDynamicObject());
			detailObjs.addAll(settlePriceTable.createDetailDynamicObjects());
		}

		// Nothing is deleted unless at least one head and one detail were built. Then the delete
		// uses every given id, so stored rows for ids without a price table in the context are
		// removed as well.
		if (headObjs.isEmpty() || detailObjs.isEmpty()) {
			return;
		}

		// 先删除再保存
		DeleteServiceHelper.delete("ism_settleprice",
				new QFilter("sourceid", "in", deleteSourceBillIds).toArray());
		SaveServiceHelper.save(headObjs.toArray(new DynamicObject[headObjs.size()]));

		// Detail rows are matched by srcid, not sourceid.
		DeleteServiceHelper.delete("ism_settlepricedetail",
				new QFilter("srcid", "in", deleteSourceBillIds).toArray());
		SaveServiceHelper.save(detailObjs.toArray(new DynamicObject[detailObjs.size()]));
	}

}
