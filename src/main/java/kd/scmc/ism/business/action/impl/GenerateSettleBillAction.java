/*
 * Generates settle bills for each source bill's settle relations and records the outcome in the
 * shared ISMRequestContext. doGenratePlanMatch runs first: it resolves each relation's business
 * direction and matches supplier, demand and to-out generate plans into GenerateTuples stored on
 * the relation models. It then converts every tuple whose plan has an enabled generate rule in a
 * single batch. doExcuteGenerate then reads those tuples back to create and log the bills and to
 * aggregate multi-profit settle entries. It registers pairs and to-out bills only for source bills
 * whose generation fully succeeded. doBillValueSync runs last, over those registered pairs.
 */
package kd.scmc.ism.business.action.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.scmc.ism.business.action.AbstractSettleAction;
import kd.scmc.ism.business.billgenerate.SettleRuleBillGenProcessor;
import kd.scmc.ism.business.billgenerate.args.SettleBillConvertArgs;
import kd.scmc.ism.business.helper.ISMReqContextHelper;
import kd.scmc.ism.business.helper.MatchArgsHelper;
import kd.scmc.ism.common.model.ISMRequestContext;
import kd.scmc.ism.common.model.args.BillSettleGenResult;
import kd.scmc.ism.common.model.args.GenerateBillArgs;
import kd.scmc.ism.common.model.args.GenerateResult;
import kd.scmc.ism.common.model.args.GenerateTuple;
import kd.scmc.ism.common.model.log.SettleLogHandler;
import kd.scmc.ism.common.model.pricetable.MultiProfitSettle;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.lang.ModelLang;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillEntriesModel;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillsModel;
import kd.scmc.ism.model.bill.impl.PlainDynaObjBillModel;
import kd.scmc.ism.model.bill.impl.SettleBillModel;
import kd.scmc.ism.model.mapcfg.SettleBillMapCfg;
import kd.scmc.ism.model.match.engine.impl.GeneratePlanEntryMatchEngine;
import kd.scmc.ism.model.match.entity.MatchArgs;
import kd.scmc.ism.model.match.entity.MatchResult;
import kd.scmc.ism.model.match.unit.impl.GeneratePlanMatchUnit;
import kd.scmc.ism.model.relation.AbstractRelationModel;
import kd.scmc.ism.model.relation.RelationEntryModel;

/**
 * 生成结算单据
 */
public class GenerateSettleBillAction extends AbstractSettleAction {

	@Override
	protected boolean isSkipAction() {
		// Skipped when the context holds no relations, since both phases iterate only over that
		// map.
		return super.isSkipAction() || CommonUtils.mapIsEmpty(getReqContext().getRelations());
	}

	@Override
	protected void doAction() {
		// 生成方案匹配
		doGenratePlanMatch();
		// 单据生成
		doExcuteGenerate();
		// Must follow doExcuteGenerate, because supDemBillInfos is filled there, and only for
		// source bills whose bills all generated successfully.
		doBillValueSync();
	}

	/**
	 * Makes each generated demand bill carry the supplier bill's istax flag. Pairs missing either
	 * side are skipped, and a missing istax counts as false. For example, supplier true and demand
	 * absent means the demand is set to true and written back.
	 */
	private void doBillValueSync() {
		List<CoupleSettleBillsModel> supDemBillInfos = getReqContext().getSupDemBillInfos();
		for (CoupleSettleBillsModel coupleSettleBillsModel : supDemBillInfos) {
			SettleBillModel supBillModel = coupleSettleBillsModel.getSupBillModel();
			if (supBillModel == null) {
				continue;
			}
			SettleBillModel demBillModel = coupleSettleBillsModel.getDemBillModel();
			if (demBillModel == null) {
				continue;
			}
			Boolean supIsTax = supBillModel.getValueWithDef("istax", false);
			Boolean demIsTax = demBillModel.getValueWithDef("istax", false);
			// Writes back only on a real difference, so pairs that already agree cause no write.
			if (!supIsTax.equals(demIsTax)) {
				demBillModel.setValue("istax", supIsTax);
				demBillModel.valueWriteBack();
			}
		}
	}

	/**
	 * 生成方案匹配
	 */
	private void doGenratePlanMatch() {
		ISMRequestContext reqContext = getReqContext();
		// Keyed by source bill id; each value holds that bill's relations, whose tuples are
		// attached here for doExcuteGenerate to read.
		Map<Long, List<AbstractRelationModel>> billToRelations = reqContext.getRelations();
		List<GenerateTuple> preGenTuples = new ArrayList<>(16);

		// 1. 预匹配
		GeneratePlanEntryMatchEngine matchEngine = getServiceContext()
				.getService(GeneratePlanEntryMatchEngine.class);
		// 关联方案
		for (Map.Entry<Long, List<AbstractRelationModel>> entrySets : billToRelations.entrySet()) {
			Long billId = entrySets.getKey();
			List<AbstractRelationModel> relations = entrySets.getValue();
			String bizDirect = null;
			for (AbstractRelationModel relModel : relations) {
				// A relation without a resolvable direction gets no tuples, so none of its bills
				// can be generated later.
				bizDirect = getSettleRelationBizDirect(relModel);
				if (StringUtils.isEmpty(bizDirect)) {
					reqContext.getOperResult().addFailInfo(billId, ModelLang.noMatchedBizDirect());
					continue;
				}

				// 1. 寻找匹配方案 分录
				List<RelationEntryModel> relationDetails = relModel.getRelationEntries();
				for (RelationEntryModel relationEntry : relationDetails) {
					// 供应关联方案
					DynamicObject genPlan = relationEntry.getObj().getDynamicObject("suppliergenerateplan");
					if (genPlan != null) {
						MatchResult<GeneratePlanMatchUnit> matchResult = matchGenPlanEntry(matchEngine, relModel,
								relationEntry, genPlan);
						// The generated tuple id is reused as the conversion args id, which is how
						// batch results are mapped back through tupleMap.
						GenerateTuple tuple = new GenerateTuple(DB.genLongId("gentuple"), matchResult,
								GenerateBillArgs.createSupArgs(relModel, relationEntry));
						preGenTuples.add(tuple);
						relationEntry.setSupplierGenInfo(tuple);
					}
					// 需求关联方案
					DynamicObject demandPlan = relationEntry.getObj().getDynamicObject("demandgenerateplan");
					if (demandPlan != null) {
						MatchResult<GeneratePlanMatchUnit> matchResult = matchGenPlanEntry(matchEngine, relModel,
								relationEntry, demandPlan);
						GenerateTuple tuple = new GenerateTuple(DB.genLongId("gentuple"), matchResult,
								GenerateBillArgs.createDemArgs(relModel, relationEntry));
						preGenTuples.add(tuple);
						relationEntry.setDemandGenInfo(tuple);
					}
				}
				// The to-out plan belongs to the relation rather than to an entry, so it is
				// matched with a null entry and carries no supplier or demand info.
				DynamicObject toOutGenPlan = relModel.getToOutGenPlan();
				if (toOutGenPlan != null) {
					MatchResult<GeneratePlanMatchUnit> matchResult = matchGenPlanEntry(matchEngine, relModel,
							null, toOutGenPlan);
					GenerateTuple tuple = new GenerateTuple(DB.genLongId("gentuple"), matchResult,
							GenerateBillArgs.createToOutArgs(relModel));
					preGenTuples.add(tuple);
					relModel.setToOutGenInfo(tuple);
				}
			}
		}
		SettleBillMapCfg mapCfg = getServiceContext().getMapCfg();
		// 2. 单据生成规则 生成 规则指定的 结果
		List<SettleBillConvertArgs> convertArgsList = new ArrayList<>(preGenTuples.size());
		Map<Long, GenerateTuple> tupleMap = new HashMap<>(preGenTuples.size());
		MatchResult<GeneratePlanMatchUnit> matchUnit;
		DynamicObject genrule;
		GenerateBillArgs genArgs;
		String sourceBillType;
		String entryKey;
		SettleBillConvertArgs convertArgs;
		// Only tuples whose match found a unit with a generate rule go to the batch conversion.
		// Tuples skipped here keep no result and are later generated by the unit's doGenerate.
		for (GenerateTuple tuple : preGenTuples) {
			matchUnit = tuple.getMatchUnit();
			if ( matchUnit == null || matchUnit.getMatchedUnit() == null) {
				continue;
			}
			genrule = matchUnit.getMatchedUnit().getGenrule();
			if ( genrule == null ) {
				continue;
			}
			// The enable check applies only when the rule's entity defines an "enable" property;
			// in that case its string value must be "1".
			if (genrule.getDataEntityType().getProperties().containsKey("enable") &&
					!genrule.getString("enable").equals("1")) {
				continue;
			}
			genArgs = tuple.getGenerateBillArgs();
			sourceBillType = genArgs.getSourceBillType();
			// The entry key comes from the mapping config for the source bill type's "billentry"
			// field.
			entryKey = mapCfg.getFieldKey(sourceBillType, "billentry");
			convertArgs = new SettleBillConvertArgs(tuple.getTupleId(), genArgs, entryKey,
					genrule.getLong("id"));
			convertArgsList.add(convertArgs);
			tupleMap.put(tuple.getTupleId(), tuple);
		}
		// One processor call converts all eligible tuples. Each result is then attached to its
		// tuple and later passed to handleResult when the tuple reports isGen.
		if (!convertArgsList.isEmpty()) {
			SettleRuleBillGenProcessor.getInstance().process(convertArgsList);
			for (SettleBillConvertArgs args : convertArgsList) {
				GenerateTuple tuple = tupleMap.get(args.getArgsId());
				tuple.setResult(args.getConvertResult(mapCfg));
			}
		}
	}

	/**
	 * 为引用的方案分录，寻找匹配方案
	 *
	 * @param matchEngine
	 * @param relModel
	 * @param relationEntry
	 * @param genPlan
	 * @return
	 */
	private static MatchResult<GeneratePlanMatchUnit> matchGenPlanEntry(
			GeneratePlanEntryMatchEngine matchEngine, AbstractRelationModel relModel,
			RelationEntryModel relationEntry, DynamicObject genPlan) {
		// Builds entry-id match args from the source bill object and the plan's primary key. When
		// a relation entry is given, its supplier and demand ids are added as extra match info.
		PlainDynaObjBillModel billModel = new PlainDynaObjBillModel(relModel.getBillModel().getObj());
		MatchArgs matchArgs = MatchArgsHelper.buildEntryIdMatchArgs(billModel,
				DynamicObjectUtil.getPkValue(genPlan));
		if ( relationEntry != null) {
			// 方案分录上，记录关联的供需关系的内容，可以借用下
			matchArgs.putAddtionInfo("supplier", relationEntry.getSupplierId());
			matchArgs.putAddtionInfo("demand", relationEntry.getDemandId());
		}
		MatchResult<GeneratePlanMatchUnit> matchResult = matchEngine.doMatch(matchArgs);
		return matchResult;
	}

	/**
	 * 执行生单操作
	 */
	protected void doExcuteGenerate() {
		ISMRequestContext reqContext = getReqContext();
		Map<Long, List<AbstractRelationModel>> billToRelations = reqContext.getRelations();
		for (Map.Entry<Long, List<AbstractRelationModel>> entrySets : billToRelations.entrySet()) {
			Long billId = entrySets.getKey();
			// Accumulates results across all relations of one source bill. relationNums collects
			// relation names for the failure reason.
			BillSettleGenResult allResult = new BillSettleGenResult();
			List<AbstractRelationModel> relations = entrySets.getValue();
			Set<String> relationNums = new HashSet<>(16);
			boolean directIsNull = false;
			// Keeps the last relation's direction, and that is the value logged as "direction".
			String bizDirect = null;
			for (AbstractRelationModel relModel : relations) {
				// 1. 实际的业务流向
				bizDirect = getSettleRelationBizDirect(relModel);
				if (StringUtils.isEmpty(bizDirect)) {
					reqContext.getOperResult().addFailInfo(billId, ModelLang.noMatchedBizDirect());
					directIsNull = true;
					continue;
				}
				// 2. 单据生成结果
				BillSettleGenResult result = doRelationBillGenerate(relModel);
				// 3. 结算成本、金额记录
				multiSettleRecord(result, bizDirect);
				relationNums.add(relModel.getRelationObj().getString("name"));// 用于记录失败日志

				// 4. 合并多次关联的结果
				allResult.combine(result);
			}
			// 未匹配到业务流向，或者 供需关系的方案匹配失败
			SettleLogHandler billSettleLog = getReqContext().getLog(entrySets.getKey());
			billSettleLog.getDataLog().set("direction",bizDirect);
			if ( billSettleLog.getDataLogInfo().isEmpty()) {
				SettleLogHandler logHandler = getReqContext().getLog(billId);
				String failReson = directIsNull ? ModelLang.noMatchedBizDirect()
						: ModelLang.noSettleBillGenerate(relationNums.toString());
				String createStatus = directIsNull ? "C" : "N";
				logHandler.setSettleReason(failReson);
				logHandler.logNoGenInfo(relations, createStatus);
			} else if ( !billSettleLog.isSuccessGenerateAllBills() ) {
				// 生成的结算单据，后续校验 失败
				String failReson = ModelLang.partBillGenerateFail();
				getReqContext().getLog(billId).setSettleReason(failReson);
				reqContext.getOperResult().addFailInfo(billId,failReson);
			} else {
				for (CoupleSettleBillsModel cpModel : allResult.getCpModels()) {
					reqContext.addSupDemBillInfo(cpModel);
				}
				for (SettleBillModel toOutBill : allResult.getToOutBillModel()) {
					reqContext.addToOutBill(toOutBill);
				}
			}
		}
	}

	/**
	 * 针对某一关联，执行单据生成
	 *
	 * @param relModel
	 * @return
	 */
	private BillSettleGenResult doRelationBillGenerate(AbstractRelationModel relModel) {
		// Order depends on two flags. genOutFrist puts the to-out bill before the entry bills
		// instead of after them. isDemFrist walks the entries backwards and generates demand
		// before supplier for each one. For example, entries [E1, E2] with demand first give E2
		// demand, E2 supplier, E1 demand, E1 supplier. The result is also stored on the relation
		// model.
		BillSettleGenResult bsResult = new BillSettleGenResult();
		boolean genOutFrist = relModel.isGenOutFrist();// 是否先生成外部单据
		if (genOutFrist) {
			SettleBillModel toOutBill = doGenToOutBill(relModel);
			bsResult.addToOutModel(toOutBill);
		}
		List<RelationEntryModel> relationDetails = relModel.getRelationEntries();
		// 处理明细信息
		SettleBillModel demandBill;
		SettleBillModel supplierBill;
		CoupleSettleBillsModel cpModel;
		if (relModel.isDemFrist()) {
			for (int i = relationDetails.size(); i > 0; i--) {
				RelationEntryModel relationEntry = relationDetails.get(i - 1);
				demandBill = doGenDemandBill(relModel, relationEntry);
				supplierBill = doGenSupplierBill(relModel, relationEntry);
				cpModel = createCoupleBillModel(relModel, relationEntry, supplierBill, demandBill);
				bsResult.addCpModel(cpModel);
			}
		} else {
			for (RelationEntryModel relationEntry : relationDetails) {
				supplierBill = doGenSupplierBill(relModel, relationEntry);
				demandBill = doGenDemandBill(relModel, relationEntry);
				cpModel = createCoupleBillModel(relModel, relationEntry, supplierBill, demandBill);
				bsResult.addCpModel(cpModel);
			}
		}
		if (!genOutFrist) {
			SettleBillModel toOutBill = doGenToOutBill(relModel);
			bsResult.addToOutModel(toOutBill);
		}
		relModel.setResult(bsResult);
		return bsResult;
	}

	/**
	 * 封装需求，供应配对
	 *
	 * @param supplierBill
	 * @param demandBill
	 * @return
	 */
	private CoupleSettleBillsModel createCoupleBillModel(AbstractRelationModel relModel,
			RelationEntryModel relationEntry, SettleBillModel supplierBill, SettleBillModel demandBill) {
		// Returns null when neither side produced a bill, so no pair model exists for that entry.
		if (supplierBill == null && demandBill == null) {
			return null;
		}
		CoupleSettleBillsModel cpModel = CoupleSettleBillsModel.build(supplierBill, demandBill);
		cpModel.setSrcBillModel(relModel.getBillModel());
		cpModel.setEntryModel(relationEntry);
		return cpModel;
	}

	/**
	 * 生成销供单据，同时记录相关日志
	 * <p>
	 * 如果不满足生成条件，则忽略
	 *
	 * @param relModel
	 * @param entrySettleRelation
	 * @return
	 */
	private SettleBillModel doGenSupplierBill(AbstractRelationModel relModel,
			RelationEntryModel entrySettleRelation) {
		return doBillGenerateAndLog(relModel, entrySettleRelation.getSupplierGenInfo());
	}

	/**
	 * 生成采需单据，同时记录相关日志
	 * <p>
	 * 如果不满足生成条件，则忽略
	 *
	 * @param relModel
	 * @param entrySettleRelation
	 * @return
	 */
	private SettleBillModel doGenDemandBill(AbstractRelationModel relModel,
			RelationEntryModel entrySettleRelation) {
		return doBillGenerateAndLog(relModel, entrySettleRelation.getDemandGenInfo());
	}

	/**
	 * 生成外部单据，同时记录相关日志
	 * <p>
	 * 如果不满足生成条件，则忽略
	 *
	 * @param relModel
	 * @return
	 */
	private SettleBillModel doGenToOutBill(AbstractRelationModel relModel) {
		return doBillGenerateAndLog(relModel, relModel.getToOutGenInfo());
	}

	/**
	 * 执行 单据生成，同时记录 日志
	 *
	 * @param relModel
	 * @param tuple
	 * @return
	 */
	private SettleBillModel doBillGenerateAndLog(AbstractRelationModel relModel, GenerateTuple tuple) {
		// Returns null when there is no tuple, no match result or no match. A tuple that went
		// through rule conversion has its result handled by the matched unit; otherwise the unit
		// generates directly from the args. Every non-null result is logged against the source
		// bill id, whatever number of bills succeeded.
		if (tuple == null) {
			return null;
		}
		MatchResult<GeneratePlanMatchUnit> matchResult = tuple.getMatchUnit();
		if (matchResult != null && !matchResult.isMatch()) {
			return null;
		}
		if (matchResult == null) {
			return null;
		}
		// 1. 分录ID、分录编码
		GenerateBillArgs genArgs = tuple.getGenerateBillArgs();
		// 2. 匹配的 生单方案、结算单 的生单生成方案
		GenerateResult result = null;
		if ( tuple.isGen()) {
			result = matchResult.getMatchedUnit().handleResult(tuple.getResult()
					,getServiceContext());
		} else {
			result = matchResult.getMatchedUnit().doGenerate(genArgs,
					getServiceContext());
		}
		if (result == null) {
			return null;
		}
		// 只要 根据 生单方案内容执行的生单操作，产生的结果，必须记录到 记录单中：不论生成成功记录多少，均生成记录单
		SettleLogHandler log = getReqContext().getLog(relModel.getBillModel().getId());
		log.logInfo(relModel,genArgs, result);
		return result.getBill();
	}

	/**
	 * 根据 关联的业务流向信息，解析得到 实际的计算业务流向信息
	 *
	 * @param relModel
	 * @return
	 */
	private String getSettleRelationBizDirect(AbstractRelationModel relModel) {
		// Direction "G" is replaced by the direction that ISMReqContextHelper resolves for the
		// source bill. The resolved value is stored on the relation as its real direction.
		String bizDirect = (String) relModel.getRelationObj().getString("bizdirect");
		if ("G".equals(bizDirect)) {
			bizDirect = ISMReqContextHelper.getBizDirect(getReqContext(), relModel.getBillModel().getId());
		}
		relModel.setRealDirect(bizDirect);
		return bizDirect;
	}

	/**
	 * Feeds pair entries into the shared multi-profit map. Direction "B" walks the pairs forward;
	 * any other direction walks them backwards, which changes the order in which entries reach
	 * each MultiProfitSettle.
	 */
	private void multiSettleRecord(BillSettleGenResult result, String bizDirect) {
		List<CoupleSettleBillsModel> cpModels = result.getCpModels();
		if (cpModels.isEmpty()) {
			return;
		}
		// 记录他所对应的原始采需、销供分录单据信息
		if ("B".equals(bizDirect)) {
			// 均衡的，含义是供需的cpModel是一一对应的，因此，可以统一处理
			for (CoupleSettleBillsModel cpModel : cpModels) {
				parseCpModel(cpModel);
			}
		} else {
			// 从后向前 遍历
			for (int i = cpModels.size() - 1; i >= 0; i--) {
				CoupleSettleBillsModel cpModel = cpModels.get(i);
				parseCpModel(cpModel);
			}
		}
	}

	/**
	 * 按源分录汇总配对分录的多次结算信息
	 *
	 * @param cpModel
	 */
	private void parseCpModel(CoupleSettleBillsModel cpModel) {
		// Groups pair entries by source entry id in the context's shared map, creating a
		// MultiProfitSettle the first time an id appears. Later relations on the same source entry
		// therefore add to the same record.
		Map<Long, MultiProfitSettle> multiProfitSettleMap = getReqContext().getMultiProfitSettles();
		List<CoupleSettleBillEntriesModel> entries = cpModel.getEntries();
		for (CoupleSettleBillEntriesModel cpEntryModel : entries) {
			Long srcEntryId = cpEntryModel.getSrcEntryId();
			MultiProfitSettle multiProfitSettle = multiProfitSettleMap.get(srcEntryId);
			if ( multiProfitSettle == null) {
				multiProfitSettle = new MultiProfitSettle(srcEntryId);
				multiProfitSettleMap.put(srcEntryId, multiProfitSettle);
			}
			multiProfitSettle.addEntryInfo(cpEntryModel);
		}
	}

}
