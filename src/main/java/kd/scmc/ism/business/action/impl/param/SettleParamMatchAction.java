/*
 * Matches enabled settlement-parameter records to every supplier/demand pair found in the
 * request's relation entries. initMatchEngine gathers all supplier and demand ids, plus 0, and
 * loads the matching records once into a SettleParamMatchEngine configured from the service
 * context. doAction then queries that engine once per relation entry. An exact pair match is
 * stored with setSettleParamMU; otherwise the entry gets two separate results, one for the
 * supplier alone and one for the demand alone.
 */
package kd.scmc.ism.business.action.impl.param;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ism.business.action.AbstractSettleAction;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.model.bill.impl.SettleBillModel;
import kd.scmc.ism.model.match.engine.impl.SettleParamMatchEngine;
import kd.scmc.ism.model.match.entity.MatchArgs;
import kd.scmc.ism.model.match.entity.MatchResult;
import kd.scmc.ism.model.match.unit.impl.SettleParamMatchUnit;
import kd.scmc.ism.model.relation.AbstractRelationModel;
import kd.scmc.ism.model.relation.RelationEntryModel;

public class SettleParamMatchAction extends AbstractSettleAction {

    @Override
    protected boolean isSkipAction() {
        // The action is skipped when the parent says so or when CommonUtils.mapIsEmpty reports the
        // relation map empty, so both loops below only run with relations present.
        return super.isSkipAction() || CommonUtils.mapIsEmpty(this.getReqContext().getRelations());
    }

    @Override
    protected void doAction() {
        // The engine is built before the loop, so the cached parameter records are loaded once for
        // all entries rather than once per entry.
        SettleParamMatchEngine settleParamMatchEngine = this.initMatchEngine();
        Map<Long, List<AbstractRelationModel>> relationModels = this.getReqContext().getRelations();
        for (Map.Entry<Long, List<AbstractRelationModel>> relationsEntry : relationModels.entrySet()) {
            Long billId = relationsEntry.getKey();
            SettleBillModel srcBillModel = this.getReqContext().getSrcBillModel(billId);
            List<AbstractRelationModel> relations = relationsEntry.getValue();
            for (AbstractRelationModel relaiton : relations) {
                for (RelationEntryModel entryModel : relaiton.getRelationEntries()) {
                    // The keys use the same names as the ism_settleparam fields filtered in
                    // initMatchEngine, and each entry gets a fresh map.
                    HashMap<String, Object> groupInf = new HashMap<>(16);
                    groupInf.put("supplier", entryModel.getSupplierId());
                    groupInf.put("demand", entryModel.getDemandId());
                    MatchArgs matchArgs = MatchArgs.buildMatch(srcBillModel, groupInf);
                    MatchResult<SettleParamMatchUnit> doMatch = settleParamMatchEngine.doMatch(matchArgs);
                    // When the pair match succeeds, the supplier-only and demand-only results are
                    // not set on the entry.
                    if (doMatch.isMatch()) {
                        entryModel.setSettleParamMU(doMatch);
                    } else {
                        Map<String, Object> supGroupInf = new HashMap<>(16);
                        supGroupInf.put("supplier", entryModel.getSupplierId());
                        // A 0 on the other side queries records keyed by this side alone. For
                        // example, supplier 5 and demand 9 with no (5, 9) record leads to two
                        // queries: (5, 0) and (0, 9).
                        supGroupInf.put("demand", 0L);

                        MatchResult<SettleParamMatchUnit> supplierMatch = settleParamMatchEngine
                                .doMatch(MatchArgs.buildMatch(srcBillModel, supGroupInf));
                        entryModel.setSupplierParamMU(supplierMatch);

                        Map<String, Object> demGroupInf = new HashMap<>(16);
                        demGroupInf.put("supplier", 0L);
                        demGroupInf.put("demand", entryModel.getDemandId());
                        MatchResult<SettleParamMatchUnit> demandMatch = settleParamMatchEngine
                                .doMatch(MatchArgs.buildMatch(srcBillModel, demGroupInf));
                        entryModel.setDemandParamMU(demandMatch);
                    }
                }
            }
        }
    }

    private SettleParamMatchEngine initMatchEngine() {
        // 取出记录匹配的供方取和需方信息
        Set<Long> supIds = new HashSet<>(16);
        // 0 is seeded into both id sets so the records needed by the fallback queries in doAction
        // are loaded even when no entry carries a 0 id.
        supIds.add(0L);
        Set<Long> demIds = new HashSet<>(16);
        demIds.add(0L);

        Map<Long, List<AbstractRelationModel>> relationModels = this.getReqContext().getRelations();
        for (Map.Entry<Long, List<AbstractRelationModel>> relationsEntry : relationModels.entrySet()) {
            List<AbstractRelationModel> relations = relationsEntry.getValue();
            for (AbstractRelationModel relaiton : relations) {
                // Duplicate ids across entries and bills collapse in the sets, which keeps the
                // in-clauses below small.
                for (RelationEntryModel entryModel : relaiton.getRelationEntries()) {
                    supIds.add(entryModel.getSupplierId());
                    demIds.add(entryModel.getDemandId());
                }
            }
        }
        // 拼装结算参数匹配条件
        Map<Object, DynamicObject> objs = BusinessDataServiceHelper
                .loadFromCache("ism_settleparam",
                        new QFilter("demand", "in", demIds)
                                .and("supplier", "in", supIds)
                                .and("enable", "=", true)
                                .toArray());
        // The engine takes its field mapping and control checker from the service context before
        // receiving the records.
        SettleParamMatchEngine engine = SettleParamMatchEngine
                .build(this.getServiceContext().getMapCfg());
        engine.setCtrlChecker(this.getServiceContext().getCtrlInfos());
        // Only records that passed the demand, supplier and enable filter reach the engine, so
        // doMatch in doAction never sees disabled parameters.
        engine.loadObjs(objs.values());
        return engine;
    }
}
