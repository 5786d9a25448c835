/*
 * Finds, for each bill in a batch of one bill type, the first enabled settlement rule it
 * satisfies. create loads the enabled config rows in ascending priority order and builds one
 * handler per row. getBillHandler queries every field any rule needs. With one rule, that rule's
 * filter goes into the query itself; otherwise each row is matched against the rule formulas in
 * memory. A bill counts as settleable when it has a nonzero settlement relation, or distinct
 * nonzero owner and settle orgs of type "bos_org". Rules with the corporation flag also require
 * that those two orgs belong to different corporations, which initOrgPresentInfo loads beforehand.
 */
package kd.scmc.ism.model.core.judge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.formula.FormulaEngine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ism.common.model.mapper.OrgInfoMapper;
import kd.scmc.ism.common.utils.CommonUtils;

public class SettleNeoJudgement {

	/**
	 * Holds corporation data for org ids; it is filled by initOrgPresentInfo and read by
	 * checkOrgPresentCanSettle.
	 */
	private OrgInfoMapper infoMapper = OrgInfoMapper.create();
	/**
	 * Collects the owner and settle org ids that checkCanSettle sees.
	 */
	private Set<Long> orgIds = new HashSet<>();
	private final String billType;
	private List<SettleNeoJudgeHandler> handlers = new ArrayList<>();

	private SettleNeoJudgement(String billType) {
		this.billType = billType;
	}

	public static SettleNeoJudgement create(String billtype) {
		SettleNeoJudgement sbJudgement = new SettleNeoJudgement(billtype);
		sbJudgement.init();
		return sbJudgement;
	}

	public void init() {
		QFilter filter = new QFilter("bill", "=", billType).and("enable", "=", Boolean.TRUE);
		DynamicObjectCollection settleJudgements = QueryServiceHelper.query("ism_interorgsettlecfg",
				"id, bill, number, balanceorg, ownerorg, settlerelation, billfilterstr, billfilterstr_tag, priority, judgetype", filter.toArray(), "priority asc");
		// No enabled config leaves handlers empty, so getBillHandler returns an empty map after
		// its query.
		if (settleJudgements == null || settleJudgements.isEmpty()) {			
			return;
		}

		for (DynamicObject settleJudgement : settleJudgements) {
			SettleNeoJudgeHandler handler = SettleNeoJudgeHandler.build(settleJudgement);
			handlers.add(handler);
		}

	}

	/**
	 * 输入单据ID集合，返回单据ID与可结算处理器的映射，未包含的单据表示无需结算
	 */
	public Map<Long, SettleNeoJudgeHandler> getBillHandler(Collection<Long> billIds) {
		if (handlers == null) {
			return new HashMap<>(128);
		}
		Set<String> allNeedQueryKeys = getAllNeedQueryKeys();
		allNeedQueryKeys.add("id");

		// Unset handler keys arrive as null or empty, and the field list sent to the query must
		// not contain them.
		allNeedQueryKeys.remove("");
		allNeedQueryKeys.remove(null);
		// With zero rules this falls through to the formula path, whose handler loop then adds
		// nothing.
		if (handlers.size() == 1) {
			return judgeByDBQuery(handlers.get(0), billIds, allNeedQueryKeys);
		}
		return judgeByFormulaEngine(billIds, allNeedQueryKeys);
	}

	private Map<Long, SettleNeoJudgeHandler> judgeByDBQuery(SettleNeoJudgeHandler handler, Collection<Long> billIds, Set<String> allNeedQueryKeys) {
		DynamicObjectCollection billInfos = QueryServiceHelper.query("SettleNeoJudgement.getBillHandler", billType, CommonUtils.transToStr(allNeedQueryKeys), new QFilter("id", "in", billIds).and(handler.getFilter()).toArray(), "id asc");
		List<DynamicObject> objs = new LinkedList<>(billInfos);
		// Must run before checkOrgPresentCanSettle, so that infoMapper already holds the
		// corporations of these orgs.
		initOrgPresentInfo(Collections.singletonList(handler), billInfos);
		Map<Long, SettleNeoJudgeHandler> idToHandler = new HashMap<>(billIds.size());
		boolean isConfigSR = handler.isConfigSettleRelation();
		boolean isConfigSD = handler.isConfigSupAndDem();
		for (Iterator<DynamicObject> iterator = objs.iterator(); iterator.hasNext();) {
			DynamicObject billRowInfo = iterator.next();
			Long billId = billRowInfo.getLong("id");
			// A bill can return several rows; once one row qualifies, the bill's later rows are
			// skipped.
			if (idToHandler.containsKey(billId)) {
				continue;
			}
			if (checkCanSettle(handler, isConfigSR, isConfigSD, billRowInfo) && checkOrgPresentCanSettle(handler, billRowInfo)) {
				idToHandler.put(billId, handler);
			}
		}
		return idToHandler;
	}
	
	private Map<Long, SettleNeoJudgeHandler> judgeByFormulaEngine(Collection<Long> billIds, Set<String> allNeedQueryKeys) {
		// No rule filter is applied here, so every row of the requested bills is fetched and
		// filtered in memory.
		DynamicObjectCollection billInfos = QueryServiceHelper.query("SettleNeoJudgement.getBillHandler", billType, CommonUtils.transToStr(allNeedQueryKeys), new QFilter("id", "in", billIds).toArray(), "id asc");
		List<DynamicObject> objs = new LinkedList<>(billInfos);
		initOrgPresentInfo(handlers, billInfos);
		Map<Long, SettleNeoJudgeHandler> idToHandler = new HashMap<>(billIds.size());
		// Handlers are iterated in the query's ascending priority order, so a row goes to the
		// first rule whose formula it matches.
		for (SettleNeoJudgeHandler handler : handlers) {
			boolean isConfigSR = handler.isConfigSettleRelation();
			boolean isConfigSD = handler.isConfigSupAndDem();
			for (Iterator<DynamicObject> iterator = objs.iterator(); iterator.hasNext();) {
				DynamicObject billRowInfo = iterator.next();
				Long billId = billRowInfo.getLong("id");
				if (idToHandler.containsKey(billId)) {
					// Rows of bills that are already decided are dropped, so later rules skip
					// them.
					iterator.remove();
					continue;
				}

				if (isMatchFilter(handler, billRowInfo)) {
					// A matched row is consumed even when it fails the checks, so later rules
					// never see it; other rows of the same bill stay available.
					iterator.remove();
					if (checkCanSettle(handler, isConfigSR, isConfigSD, billRowInfo) && checkOrgPresentCanSettle(handler, billRowInfo)) {
						idToHandler.put(billId, handler);
					}
				}
			}
		}
		return idToHandler;
	}

	// 校验是否可结算，要求存在关系
	private boolean checkCanSettle(SettleNeoJudgeHandler handler, boolean isConfigSR, boolean isConfigSD, DynamicObject billRowInfo) {
		// A nonzero settlement relation is enough on its own, and the org checks are skipped.
		if (isConfigSR && billRowInfo.getLong(handler.getSettleRelationKey()) != 0) {
			return true;
		}
		if (isConfigSD) {
			long onwerId = billRowInfo.getLong(handler.getOwnerOrgKey());
			// A type key is set only when the org path has a type field; that field must then read
			// "bos_org".
			if (handler.getOwnerOrgTypeKey() != null && !"bos_org".equals(billRowInfo.getString(handler.getOwnerOrgTypeKey()))) {
				return false;
			}
			long settleOrgId = billRowInfo.getLong(handler.getSettleOrgKey());
			if (handler.getSettleOrgTypeKey() != null && !"bos_org".equals(billRowInfo.getString(handler.getSettleOrgTypeKey()))) {
				return false;
			}
			orgIds.add(onwerId);
			orgIds.add(settleOrgId);
			// Owner 100 and settle 200 give true; owner 100 and settle 100 give false; a zero on
			// either side gives false.
			return onwerId != 0 && settleOrgId != 0 && onwerId != settleOrgId;
		}
		return false;
	}

	private void initOrgPresentInfo(Collection<SettleNeoJudgeHandler> handlers, DynamicObjectCollection billInfos) {
		Set<Long> orgIds = new HashSet<>(16);
		for (SettleNeoJudgeHandler handler : handlers) {
			// Ids are collected only for rules that need the corporation check and have both org
			// keys.
			if (handler.isOrgPresent() && handler.isConfigSupAndDem()) {
				for (DynamicObject billInfo : billInfos) {
					long settleOrg = billInfo.getLong(handler.getSettleOrgKey());
					long ownerOrg = billInfo.getLong(handler.getOwnerOrgKey());
					orgIds.add(settleOrg);
					orgIds.add(ownerOrg);
				}
			}
		}
		// With no such ids, the mapper load is skipped.
		if(orgIds.size() > 0) {
			infoMapper.load(orgIds.toArray(new Long[orgIds.size()]));
		}
	}

	// 按法人判断是否可结算：同一法人下的组织之间无需结算
	private boolean checkOrgPresentCanSettle(SettleNeoJudgeHandler handler, DynamicObject billRowInfo) {
		// Rules without the corporation flag pass this step.
		if (!handler.isOrgPresent()) {
			return true;
		}
		// As in checkCanSettle, a nonzero relation bypasses the corporation comparison.
		if(handler.isConfigSettleRelation() && billRowInfo.getLong(handler.getSettleRelationKey()) != 0) {
			return true;
		}
		if (handler.isConfigSupAndDem()) {
			long onwerId = billRowInfo.getLong(handler.getOwnerOrgKey());
			long settleOrgId = billRowInfo.getLong(handler.getSettleOrgKey());
			// Orgs under the same corporation need no settlement, so a match here returns false.
			return !infoMapper.isSameCorporation(onwerId, settleOrgId);
		}
		// A rule with neither relation nor org keys also fails checkCanSettle, so this value is
		// never the one that decides.
		return false;

	}

	private boolean isMatchFilter(SettleNeoJudgeHandler handler, DynamicObject billRowInfo) {
		BOSExpression expr = handler.getExpr();
		// 未配置过滤条件时视为匹配
		if (expr == null) {
			return true;
		}
		// Each formula variable is read from the row under its own name, which works because
		// getNeedQueryKeys added every variable to the queried fields.
		Map<String, Object> ctx = new HashMap<>(16);
		Set<String> vars = expr.getVars();
		if (vars.isEmpty()) {
			return true;
		}
		for (String var : vars) {
			ctx.put(var, billRowInfo.get(var));
		}
		// The formula must yield a Boolean, because its result is cast and unboxed directly.
		return (boolean) FormulaEngine.execExcelFormula(expr.getExpr(), ctx, null);
	}

	/**
	 * Returns the union of the fields every rule needs; the set can contain null and empty keys,
	 * and getBillHandler removes them.
	 */
	public Set<String> getAllNeedQueryKeys() {
		Set<String> keys = new HashSet<>(handlers.size());

		for (SettleNeoJudgeHandler handler : handlers) {
			keys.addAll(handler.getNeedQueryKeys());
		}

		return keys;
	}

}
