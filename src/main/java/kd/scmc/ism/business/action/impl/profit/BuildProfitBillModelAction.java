/*
 * Builds price-difference settlement bill models from profit judge match results and adds them to
 * the request context. It groups the matched bill ids by each matched unit's result object id. For
 * each group it builds a factory from that unit's bill entity type and its supplier and demand
 * profit field keys. It then queries the bills by id and merges the returned models into the
 * context's shared map, which later profit settle actions read.
 */
package kd.scmc.ism.business.action.impl.profit;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.scmc.ism.business.action.AbstractSettleAction;
import kd.scmc.ism.common.model.ISMRequestContext;
import kd.scmc.ism.common.model.args.CreateProfitBillResult;
import kd.scmc.ism.common.model.pricetable.MultiProfitSettle;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.model.bill.ProfitBillModelFactory;
import kd.scmc.ism.model.bill.impl.ProfitBillModel;
import kd.scmc.ism.model.mapcfg.SettleBillMapCfg;
import kd.scmc.ism.model.match.entity.MatchResult;
import kd.scmc.ism.model.match.unit.impl.ProfitJudgeMatchUnit;
import kd.scmc.ism.model.match.unit.impl.SettleJudgeMatchUnit;

/**
 * 差价结算 构建调整模型
 * 
 */
public class BuildProfitBillModelAction extends AbstractSettleAction {
	
	/**
	 * Passed to each factory as its handle type; stays an empty string when the no-argument
	 * constructor is used.
	 */
	private String type = "";
	
	public BuildProfitBillModelAction(String type){
		this.type = type;
	}
	
	public BuildProfitBillModelAction(){
		
	}

	@Override
	protected boolean isSkipAction() {
		// Also skips when no profit judge match results exist, since there would be no bills to
		// query.
		return super.isSkipAction() || CommonUtils.mapIsEmpty(this.getReqContext().getMatchUnits(ProfitJudgeMatchUnit.class));
	}

	@Override
	protected void doAction() {
		final ISMRequestContext reqContext = this.getReqContext();
		SettleBillMapCfg mapCfg = this.getServiceContext().getMapCfg();
		
		// 当前匹配的利润单元处理
		Map<Long, MatchResult<?>> matchUnits = this.getReqContext().getMatchUnits(ProfitJudgeMatchUnit.class);
		Map<Long, ProfitJudgeMatchUnit> idToUnits = new HashMap<>(16);
		Map<Long, Set<Long>> unitIdToBillIds = new HashMap<>(16);
		for (Map.Entry<Long, MatchResult<?>> resultEntry : matchUnits.entrySet()) {
			
			// Each map key is a bill id and the value holds the unit it matched; the key is later
			// used in the "id in" filter.
			ProfitJudgeMatchUnit unit = (ProfitJudgeMatchUnit) resultEntry.getValue().getMatchedUnit();
			Long resultObjId = unit.getResultObjId();
			// Bills matched to units with the same result object id share one entry, and the last
			// unit stored is the one used to query them.
			idToUnits.put(resultObjId, unit);
			CommonUtils.mapGetSetValue(unitIdToBillIds, resultObjId).add(resultEntry.getKey());
		}
		
		// 利润管控页
		Map<Long, MultiProfitSettle> multiProfitSettles = reqContext.getMultiProfitSettles();
		
		// 结算匹配规则
		Map<Long, MatchResult<?>> judgeUnits = reqContext.getMatchUnits(SettleJudgeMatchUnit.class);
		
		// 查询单据 构建结算处理模型
		Map<String, ProfitBillModel> profitBillModels = reqContext.getProfitBillModels();
		for (Map.Entry<Long, Set<Long>> entry : unitIdToBillIds.entrySet()) {
			ProfitJudgeMatchUnit matchUnit = idToUnits.get(entry.getKey());
			
			String billEntityType = matchUnit.getBillEntityType();
			String supProfitKey = matchUnit.getSupProfitKey().getSrcBillFieldKey();
			String demProfitKey = matchUnit.getDemProfitKey().getSrcBillFieldKey();
			
			Set<Long> billIds = entry.getValue();
			QFilter filter = new QFilter("id","in",billIds);
			
			// One factory per unit group, because entity type and profit field keys can differ
			// between units.
			ProfitBillModelFactory factory = ProfitBillModelFactory.create(billEntityType, supProfitKey, demProfitKey, mapCfg);
			factory.setHandleType(type);
			factory.setSettleJudgeMatchUnits(judgeUnits);
			CreateProfitBillResult query = factory.query(filter.toArray(), multiProfitSettles);
			Map<String, ProfitBillModel> billModelMap = query.getModels();
			// Models from later groups replace earlier ones that have the same key.
			profitBillModels.putAll(billModelMap);
		}
	}
}
