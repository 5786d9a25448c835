/*
 * Matches each entry of the source settlement bills to a settlement relation and groups matched
 * entries into relation models per bill. doAction first builds per-entry match args from each
 * bill's judge match result; as a side effect this loads candidate relations into the lazily built
 * static engine and, for org-present settlement, loads org info and drops entries that fail the
 * org checks. Grouping data is then collected from the static and dynamic engines' relations, and
 * each entry is matched, static engine first, then the dynamic one. Results, relation models and
 * failure reasons all go into the shared request context, and an after-match plugin hook runs
 * last.
 */
package kd.scmc.ism.business.action.impl.match;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.scmc.ism.business.action.AbstractSettleAction;
import kd.scmc.ism.business.helper.ISMReqContextHelper;
import kd.scmc.ism.common.model.ISMRequestContext;
import kd.scmc.ism.common.model.assist.ext.ISMPluginManager;
import kd.scmc.ism.common.model.mapper.OrgInfoMapper;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.common.utils.OrgPresentInfoUtils;
import kd.scmc.ism.lang.ModelLang;
import kd.scmc.ism.model.bill.impl.SettleBillEntryModel;
import kd.scmc.ism.model.bill.impl.SettleBillModel;
import kd.scmc.ism.model.group.rel.collect.GroupConditionCollector;
import kd.scmc.ism.model.match.engine.impl.SettleRelationMatchEngine;
import kd.scmc.ism.model.match.entity.MatchArgs;
import kd.scmc.ism.model.match.entity.MatchResult;
import kd.scmc.ism.model.match.entity.impl.RelationMatchArgs;
import kd.scmc.ism.model.match.loader.impl.SettleRelationLoader;
import kd.scmc.ism.model.match.unit.impl.SettleJudgeMatchUnit;
import kd.scmc.ism.model.match.unit.impl.SettleRelationMatchUnit;
import kd.scmc.ism.model.relation.AbstractRelationModel;
import kd.scmc.ism.model.relation.RelationModelFactory;
import kd.sdk.scmc.ism.args.AfterMatchSettleRelationArgs;
import kd.sdk.scmc.ism.entity.SettleBillInfo;

public class RelationMatchAction extends AbstractSettleAction {

	/**
	 * Built on first use by getSettleRelationEngine; buildMatchArgs loads relation objects into it
	 * before initGroup and doRelationMatch read from it.
	 */
	private SettleRelationMatchEngine engine;
	/**
	 * Built on first use; loaded in initOrgPresentMapper, queried by removeNotOrgPresentSettle,
	 * and handed to the engine and to RelationModelFactory.
	 */
	private OrgInfoMapper orgMapper;

	@Override
	protected boolean isSkipAction() {
		// Args are only built for bills that have a judge match result, so with no judge units
		// there is nothing to match.
		return super.isSkipAction() || CommonUtils.collectionIsEmpty(getReqContext().getSrcBillModels())
				|| CommonUtils.mapIsEmpty(getReqContext().getMatchUnits(SettleJudgeMatchUnit.class));
	}

	@Override
	protected void doAction() {
		// Besides returning the args, this call loads the engine and org mapper, so it must run
		// before grouping and matching.
		Map<Long, RelationMatchArgs> matchArgs = buildMatchArgs();

		// With no match args, grouping and the after-match plugin are skipped; matching still gives each bill its outcome.
		if (!matchArgs.isEmpty()) {
			initGroup(matchArgs);
		}
		executeMatch(matchArgs);
		if (!matchArgs.isEmpty()) {
			executeAfterMatchPlugin();
		}
	}

	/** 构建关系匹配参数 */
	private Map<Long, RelationMatchArgs> buildMatchArgs() {

		boolean isContainOrgPresentSettle = false;
		ISMRequestContext reqContext = getReqContext();
		Collection<SettleBillModel> srcBillModels = reqContext.getSrcBillModels();
		Map<Long, RelationMatchArgs> matchArgs = new HashMap<>(srcBillModels.size());
		Set<Object> relationIds = new HashSet<>(16);
		Set<Object> supplierIds = new HashSet<>(16);
		Set<Object> demandIds = new HashSet<>(16);
		Map<Long, MatchResult<?>> judgeUnits = reqContext.getMatchUnits(SettleJudgeMatchUnit.class);
		for (SettleBillModel billModel : srcBillModels) {
			Long billId = billModel.getId();
			DynamicObject billObj = billModel.getObj();

			// A bill without a judge result gets no args for any entry, so executeMatch skips all
			// its entries and reports it as not needing settlement.
			MatchResult<?> matchResult = judgeUnits.get(billId);
			if (matchResult == null) {
				continue;
			}
			SettleJudgeMatchUnit settleJudgeUnit = (SettleJudgeMatchUnit) judgeUnits.get(billId).getMatchedUnit();

			boolean orgPresent = settleJudgeUnit.isOrgPresent();
			// Stays true once any bill is org-present, which later triggers org loading and
			// filtering for the whole batch.
			isContainOrgPresentSettle = isContainOrgPresentSettle || orgPresent;
			// The business direction is read once per bill and shared by all its entries.
			String direct = ISMReqContextHelper.getBizDirect(getReqContext(), billId);
			List<SettleBillEntryModel> entries = billModel.getEntries();
			for (SettleBillEntryModel entryModel : entries) {
				DynamicObject entryObj = entryModel.getObj();

				RelationMatchArgs args = new RelationMatchArgs(entryModel);
				args.setOrgPresentSettle(orgPresent);
				if (settleJudgeUnit.isConfigSettleRelation()) {
					DynamicObject relationObj = DynamicObjectUtil.getObject(billObj, entryObj,
							settleJudgeUnit.getSettleRelationKey());
					if (relationObj != null) {
						// Relation keys are collected so the loader fetches all referenced
						// relations in one query.
						relationIds.add(DynamicObjectUtil.getPkValue(relationObj));
						args.setSettleRelation(relationObj);
					}
				}

				if (settleJudgeUnit.isConfigSupAndDem()) {
					DynamicObject supplier = DynamicObjectUtil.getObject(billObj, entryObj,
							settleJudgeUnit.getSettleOrgKey());
					DynamicObject demand = DynamicObjectUtil.getObject(billObj, entryObj,
							settleJudgeUnit.getOwnerOrgKey());
					if (DynamicObjectUtil.checkIsNotOrg(supplier, demand)) {
						// This continue also skips the canDoMatch check below, so the entry gets
						// no args even if a relation was set above.
						continue;
					}
					Long supplierId = DynamicObjectUtil.getPkValue(supplier);
					Long demandId = DynamicObjectUtil.getPkValue(demand);
					// 供需双方必填、且不能相同
					if (CommonUtils.idIsNotNull(supplierId) && CommonUtils.idIsNotNull(demandId)
							&& !supplierId.equals(demandId)) {
						// Supplier and demand ids go to the loader so relations between these orgs
						// are fetched together with the referenced ones.
						supplierIds.add(supplierId);
						demandIds.add(demandId);
						args.setSupAndDem(supplier, demand, direct);
					}
				}

				if (args.canDoMatch()) {
					matchArgs.put(args.getMatchId(), args);
				}
			}
		}
		if (!matchArgs.isEmpty()) {
			// Loading happens once for the whole batch, and only when at least one entry can be
			// matched.
			Collection<DynamicObject> relations = SettleRelationLoader.build(supplierIds, demandIds, relationIds)
					.getObjects();
			SettleRelationMatchEngine settleRelationEngine = getSettleRelationEngine();
			settleRelationEngine.loadObjs(relations);
			if (isContainOrgPresentSettle) {
				// The mapper must be loaded before the engine takes it and before the filtering
				// pass queries it.
				initOrgPresentMapper(matchArgs, relations);
				settleRelationEngine.initOrgPresent(getOrgMapper());
				removeNotOrgPresentSettle(matchArgs);
			}
		}
		return matchArgs;

	}

	/**
	 * Gathers org ids from every relation detail row plus the supplier and demand of org-present
	 * args without a relation, then loads them all with a single mapper call.
	 */
	private void initOrgPresentMapper(Map<Long, RelationMatchArgs> matchArgs,
			Collection<DynamicObject> relations) {
		Set<Long> allOrgs = new HashSet<>(16);
		for (DynamicObject relation : relations) {
			DynamicObjectCollection entries = relation.getDynamicObjectCollection("settlerelationdetail");
			for (DynamicObject entry : entries) {
				DynamicObject supOrg = entry.getDynamicObject("supplier");
				allOrgs.add(DynamicObjectUtil.getPkValue(supOrg));
				DynamicObject demOrg = entry.getDynamicObject("demand");
				allOrgs.add(DynamicObjectUtil.getPkValue(demOrg));
			}
		}
		for (Entry<Long, RelationMatchArgs> entry : matchArgs.entrySet()) {
			RelationMatchArgs args = entry.getValue();
			if (args.isOrgPresentSettle() && args.getSettleRelation() == null) {
				DynamicObject supOrg = args.getSupplierOrg();
				allOrgs.add(DynamicObjectUtil.getPkValue(supOrg));
				DynamicObject demOrg = args.getDemandOrg();
				allOrgs.add(DynamicObjectUtil.getPkValue(demOrg));
			}
		}
		OrgInfoMapper mapper = getOrgMapper();
		mapper.load(allOrgs);
	}

	/**
	 * Only org-present args without a relation are checked; an arg is dropped on the first failing
	 * check (supplier not configured, demand not configured, or both in the same corporation),
	 * with one reason recorded. A dropped entry has no args, so executeMatch skips it.
	 */
	private void removeNotOrgPresentSettle(Map<Long, RelationMatchArgs> matchArgs) {
		OrgInfoMapper mapper = getOrgMapper();
		Iterator<Entry<Long, RelationMatchArgs>> iterator = matchArgs.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<Long, RelationMatchArgs> next = iterator.next();
			RelationMatchArgs args = next.getValue();
			if (args.isOrgPresentSettle() && args.getSettleRelation() == null) {
				// Failure info is keyed by the parent bill's id, not the entry's.
				long billId = ((SettleBillEntryModel) args.getBillModel()).getBillModel().getId();
				Long supplierOrgId = DynamicObjectUtil.getPkValue(args.getSupplierOrg());
				String supOrgName = DynamicObjectUtil.getName(args.getSupplierOrg());
				Long demandOrgId = DynamicObjectUtil.getPkValue(args.getDemandOrg());
				String demandOrgName = DynamicObjectUtil.getName(args.getDemandOrg());

				if (!mapper.configOrgPresent(supplierOrgId)) {
					String failInfo = OrgPresentInfoUtils.erroInfo(mapper, supplierOrgId, supOrgName,
							ModelLang.supplierOrg());
					addIsmFuncValiInfo(billId, ModelLang.orgPresentSettle(failInfo));
					iterator.remove();
					continue;
				}
				if (!mapper.configOrgPresent(demandOrgId)) {
					String failInfo = OrgPresentInfoUtils.erroInfo(mapper, demandOrgId, demandOrgName,
							ModelLang.demandOrg());
					addIsmFuncValiInfo(billId, ModelLang.orgPresentSettle(failInfo));
					iterator.remove();
					continue;
				}
				if (mapper.isSameCorporation(supplierOrgId, demandOrgId)) {
					addIsmFuncValiInfo(billId,
							ModelLang.orgPresentSettle(ModelLang.samePresentOrg(supOrgName, demandOrgName)));
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Static and dynamic relations are combined so the classifier's collected group data covers
	 * both engines before any matching runs.
	 */
	private void initGroup(Map<Long, RelationMatchArgs> matchArgs) {
		List<DynamicObject> relations = new ArrayList<>(16);
		relations.addAll(getSettleRelationEngine().getAllObjs());
		relations.addAll(getServiceContext().getDynaRelationEngine().getAllObjs());

		GroupConditionCollector collector = GroupConditionCollector.create(getServiceContext().getCtrlInfos());
		collector.collect(getReqContext().getSrcBillModels(), relations);

		getServiceContext().getClassfier().loadCollectData(collector);
	}

	private void executeMatch(Map<Long, RelationMatchArgs> matchArgs) {
		ISMRequestContext reqContext = getReqContext();
		for (SettleBillModel billModel : reqContext.getSrcBillModels()) {
			long billId = billModel.getId();
			Map<String, AbstractRelationModel> relIdMap = new HashMap<>(16);
			List<SettleBillEntryModel> failedMatchEntries = new ArrayList<>(16);
			for (SettleBillEntryModel entryModel : billModel.getEntries()) {
				long entryId = entryModel.getId();
				// Entries without args, whether never built or removed by the org-present filter,
				// are not matched and do not count as failures.
				MatchArgs relationMatchArgs = matchArgs.get(entryId);
				if (relationMatchArgs == null) {
					continue;
				}
				MatchResult<SettleRelationMatchUnit> matchResult = doRelationMatch(relationMatchArgs);
				if (!matchResult.isMatch()) {
					failedMatchEntries.add(entryModel);
					continue;
				}
				// After the first failed entry, later matched entries are no longer recorded. For
				// entries A matched, B failed, C matched: A is put into the context and relIdMap,
				// C is not, and the bill then takes the failure branch, so relIdMap is dropped.
				if (failedMatchEntries.isEmpty()) {
					reqContext.putMatchResult(entryId, matchResult);
					// Entries whose results produce the same key share one relation model, and
					// each adds its row to it.
					String key = RelationModelFactory.buildKey(matchResult);
					AbstractRelationModel relationModel = relIdMap.get(key);
					if (relationModel == null) {
						relationModel = RelationModelFactory.create(matchResult, billModel, getOrgMapper());
						relationModel.setKey(key);
						relIdMap.put(key, relationModel);
					}
					relationModel.addRow(entryId);
				}
			}
			// A bill has three outcomes: any failed entry fails it with a reason, otherwise its
			// relation models are added, and with no matched entries it is reported as not needing
			// settlement.
			if (!failedMatchEntries.isEmpty()) {
				String failReason = parseFailInfos(billId, failedMatchEntries, matchArgs);
				reqContext.getLog(billId).setMatchFail(failReason);
				reqContext.getOperResult().addFailInfo(billId, failReason);
			} else if (!relIdMap.isEmpty()) {
				for (AbstractRelationModel rel : relIdMap.values()) {
					reqContext.addRelationModel(rel);
				}
			} else { // 该单据不需要进行结算
				log.info("组织间结算：单据不需要进行结算【" + billId + "】");
				reqContext.getOperResult().addFailInfo(billId, ModelLang.notNeedSettle());
			}
		}
	}

	private MatchResult<SettleRelationMatchUnit> doRelationMatch(MatchArgs relationMatchArgs) {
		MatchResult<SettleRelationMatchUnit> staticResult = getSettleRelationEngine().doMatch(relationMatchArgs);
		// The dynamic engine is tried only when the static one finds nothing, and its result is
		// returned even when it also fails to match.
		if (!staticResult.isMatch()) {
			MatchResult<SettleRelationMatchUnit> dynaResult = getServiceContext().getDynaRelationEngine()
					.doMatch(relationMatchArgs);
			return dynaResult;
		} else {
			return staticResult;
		}
	}

	private String parseFailInfos(long billId, List<SettleBillEntryModel> failedMatchEntries,
			Map<Long, RelationMatchArgs> matchArgs) {
		Set<String> relationNumbs = new HashSet<>(16);
		Set<String> supAndDems = new HashSet<>(16);
		Set<String> presentSupAndDems = new HashSet<>(16);
		boolean supDemMatch = false;

		for (SettleBillEntryModel entryModel : failedMatchEntries) {
			RelationMatchArgs args = matchArgs.get(entryModel.getId());
			// Entries carrying a relation are reported by relation name only; all others count
			// toward the supplier/demand messages.
			if (args.getSettleRelation() != null) {
				relationNumbs.add(args.getSettleRelation().getString("name"));
				continue;
			}
			supDemMatch = true;
			DynamicObject supplierOrg = args.getSupplierOrg();
			DynamicObject demandOrg = args.getDemandOrg();
			// Without both orgs there is no pair to report, though supDemMatch is already set so
			// the direction check below still runs.
			if (supplierOrg == null || demandOrg == null) {
				continue;
			}
			String supplierNum = supplierOrg.getString("name");
			String demandNum = demandOrg.getString("name");
			if (args.getAdditonInfo().containsKey("multiOrgNotPresent")) {
				presentSupAndDems.add(ModelLang.supAndDem(supplierNum, demandNum));
				continue;
			}
			supAndDems.add(ModelLang.supAndDem(supplierNum, demandNum));

		}
		StringBuilder failResons = new StringBuilder();
		if (!relationNumbs.isEmpty()) {
			failResons.append(ModelLang.relationIsUnenable());
			// The set is appended through its toString, so names appear bracketed, e.g. [R1, R2].
			failResons.append(relationNumbs);
			failResons.append('\n');
		}
		// Only one supplier/demand message is added, by precedence: missing business direction
		// first, then missing org-present config, then the list of unmatched pairs.
		if (supDemMatch) {
			if (StringUtils.isEmpty(ISMReqContextHelper.getBizDirect(getReqContext(), billId))) {
				failResons.append(ModelLang.noMatcedDirect());
			} else if (!presentSupAndDems.isEmpty()) {
				failResons.append(ModelLang.orgPresentSettle(ModelLang.multiOrgPresentNotExist()));
			} else if (!supAndDems.isEmpty()) {
				failResons.append(ModelLang.matchRelationFail());
				failResons.append(supAndDems);
			}
		}
		return failResons.toString();
	}

	/**
	 * Built with the service context's classifier and given its control infos as the control
	 * checker.
	 */
	public SettleRelationMatchEngine getSettleRelationEngine() {
		if (engine == null) {
			engine = SettleRelationMatchEngine.build(getServiceContext().getClassfier());
			engine.setCtrlChecker(getServiceContext().getCtrlInfos());
		}
		return engine;
	}

	private OrgInfoMapper getOrgMapper() {
		if (orgMapper == null) {
			orgMapper = OrgInfoMapper.create();
		}
		return orgMapper;
	}

	/** 执行单据结算关系匹配后置处理插件 */
	private void executeAfterMatchPlugin() {
		ISMPluginManager pluginManager = getServiceContext().getPluginManager();
		if (!pluginManager.isOnPlugin()) {
			log.info("未启用插件：executeAfterMatchPlugin");
			return;
		}
		// These are the relation models added across all bills by executeMatch.
		Map<Long, List<AbstractRelationModel>> relations = getReqContext().getRelations();
		AfterMatchSettleRelationArgs args = new AfterMatchSettleRelationArgs();
		for (List<AbstractRelationModel> relationModels : relations.values()) {
			for (AbstractRelationModel relationModel : relationModels) {
				SettleBillModel billModel = relationModel.getBillModel();
				Map<Long, ListSelectedRow> rows = relationModel.getRows();
				// The row map's keys are passed as the entry ids of this relation model.
				SettleBillInfo settleBillInfo = new SettleBillInfo(billModel.getId(), rows.keySet(),
						billModel.getBillEntityType());
				settleBillInfo.setRelationId(DynamicObjectUtil.getPkValue(relationModel.getRelationObj()));
				args.addSettleBillInfo(settleBillInfo);
			}
		}
		pluginManager.afterMatchSettleRelation(args);
	}

	/**
	 * 单据无效.
	 *
	 * @param billId     the bill id
	 * @param failReason the fail reason
	 */
	public void addIsmFuncValiInfo(long billId, String failReason) {
		// Reasons are kept per bill id in a map stored as a custom parameter of the request
		// context, created on first use. Each bill's reasons form a set, so repeated identical
		// reasons are kept once.
		@SuppressWarnings("unchecked")
		Map<Long, Set<String>> ismfuncfailinfo = (Map<Long, Set<String>>) getReqContext()
				.getCustomParam("ismfuncfailinfo");
		if (ismfuncfailinfo == null) {
			ismfuncfailinfo = new HashMap<>(16);
			getReqContext().putCustomParam("ismfuncfailinfo", ismfuncfailinfo);
		}
		CommonUtils.mapGetSetValue(ismfuncfailinfo, billId).add(failReason);
	}
}
