/*
 * Exposes the inter-organization settlement service: generating, deleting, querying and validating
 * settle bills for source bills, plus pushing an out bill from a settle log. Most methods hand
 * work to helper and model classes (SettleBillGenerator, SettleBillDeleter, SettleBillChecker,
 * SettleLogHelper, ActualCostPriceHelper) and reshape their results into maps for callers. The
 * deprecated single-bill methods forward to the batch methods with a one-element list.
 * validateSettle splits large id sets into batches sized from a background parameter and passes
 * each batch to getUnSettleBillInfo, which sorts ids by their settle log status. The class holds
 * no mutable state; only constants and the logger are shared.
 */
package kd.scmc.ism.mservice.settlebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.scmc.ism.business.actprice.ActualCostPriceHelper;
import kd.scmc.ism.business.helper.BillBusinessHelper;
import kd.scmc.ism.business.helper.BotpPushHepler;
import kd.scmc.ism.business.helper.ResultInfoHelper;
import kd.scmc.ism.business.helper.SettleBillQueryHelper;
import kd.scmc.ism.business.helper.SettleLogHelper;
import kd.scmc.ism.business.helper.filter.CommonFilterHelper;
import kd.scmc.ism.common.model.IsmBizContext;
import kd.scmc.ism.common.model.entity.actualprice.CheckResult;
import kd.scmc.ism.common.model.settlebill.SettleBillChecker;
import kd.scmc.ism.common.model.settlebill.SettleBillDeleter;
import kd.scmc.ism.common.model.settlebill.SettleBillGenerator;
import kd.scmc.ism.common.result.SettleOperResult;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.common.utils.OperationUtil;
import kd.scmc.ism.lang.MServiceLang;
import kd.scmc.ism.lang.ModelLang;
import kd.scmc.ism.model.core.judge.SettleNeoJudgeHandler;
import kd.scmc.ism.model.core.judge.SettleNeoJudgement;
import kd.scmc.ism.mservice.api.SettleBillService;
import kd.sdk.annotation.SdkDeprecated;

/**
 * <p>SettleBillService接口实现：{@link SettleBillService}</p>
 * <p>该接口供外部调用</p>
 */
public class SettleBillServiceImpl implements SettleBillService {

    /**
     * Default batch size for validateSettle, used when no ism_settle_validate parameter is found
     * or its value fails to parse.
     */
    private static final Integer BATCH_SIZE = 1000;

    private static final Log log = LogFactory.getLog(SettleBillServiceImpl.class);

    /**
     * 校验结果键：未结算的单据
     */
    public static final String NOSETTLE = "nosettle";

    /**
     * 校验结果键：结算失败的单据
     */
    public static final String SETTLEFAIL = "settlefail";

    /**
     * 组织间结算：判断节点单据是否可以生成结算单
     * <p>
     * 单据实体名称为空时返回null，否则返回空集合
     * </p>
     * @param billIds 单据ID
     * @param billType 单据实体名称
     * @return 生成结算单的ID集合
     */
    @Override
    public Set<Object> batchCanGenerateSettleBill(List<Long> billIds, String billType) {
        // Whatever the type, a non-blank type always yields an empty set sized to the input; no id
        // is ever added.
        log.info("组织间结算：batchCanGenerateSettleBill:【"+billType+"】 ids:【"+ billIds +"】");

        // A blank type returns null rather than an empty set, so callers must tell the two apart.
        if(StringUtils.isBlank(billType)){
            return null;
        }

        Set<Object> entryIds = new HashSet<>(billIds.size());

        return entryIds;
    }

    /**
     * 组织间结算：批量转结算单
     *
     * @param billIds 单据ID
     * @return 结果信息
     */
    @SdkDeprecated
    @Override
    public Map<String, Object> batchGenerateSettleBill(List<Long> billIds, String billType) {
        // Generation runs through SettleBillGenerator, constructed with the flag set to true; the
        // operation result is flattened with toMapInfo.
        SettleBillGenerator generator = new SettleBillGenerator(true);
        SettleOperResult result = generator.generate(billType, billIds);
        return result.toMapInfo();
    }

    /**
     * 组织间结算：批量删除源单生成的结算单
     *
     * @param billIds 单据ID
     * @return 结果信息
     */
    @Override
    public Map<String, Object> batchDeleteSettleBill(List<Long> billIds, String billType) {
        // billType is not passed on; deletion is keyed only on the source bill ids.
        SettleBillDeleter deleter = new SettleBillDeleter();
        SettleOperResult result = deleter.executeDeleteBySourceBills(billIds);
        return result.toMapInfo();
    }

    /**
     * 组织间结算：获取单据生成结算单 - 根据实体类型、单据ID返回该单据生成的结算单
     *
     * @param billid  单据ID
     * @param billType 单据实体名称
     * @return {
     *  ism_directallotbill:[id1, id2],
     *  ism_directsalebill:[id3, id4],
     *  ism_backpricebill:[id5, id6]
     * }
     */
    @Override
    public Map<String, Set<Object>> getGenerateSettleBill(Object billid, String billType) {
        // The id is cast to Long, so a non-Long argument throws ClassCastException; a bill with no
        // success log yields null from the map lookup.
        return getGenerateSettleBills(Collections.singletonList((Long)billid), billType).get(billid);
    }

    /**
     * 组织间结算：获取单据生成结算单 - 根据实体类型、单据ID返回该单据生成的结算单
     *
     * @param billids  单据ID集合
     * @param billType 单据实体Number
     * @return 单据ID对应的结果，格式同{@link #getGenerateSettleBill(java.lang.Object, java.lang.String)}
     */
    @Override
    public Map<Long, Map<String, Set<Object>>> getGenerateSettleBills(List<Long> billids, String billType) {
        // Only success logs are read, so bills whose settlement did not succeed are absent from
        // the returned map instead of mapping to an empty entry.
        Map<Long, DynamicObject> logs = SettleLogHelper.getSuccessLogByBillIds(billids);

        Map<Long, Map<String, Set<Object>>> settleBills = new HashMap<>(logs.size());

        if (CommonUtils.mapIsEmpty(logs)) {
            return settleBills;
        }

        for (DynamicObject log : logs.values()) {
            Map<String, Set<Object>> settleBill = SettleLogHelper.getGenerateBillsFromLog(log);
            // Results are keyed by the log's sourceid; billType is not used to filter the logs.
            settleBills.put(log.getLong("sourceid"), settleBill);
        }
        return settleBills;
    }


    /**
     * 组织间结算：查询单据生成的所有结算单
     *
     * @param id 单据ID
     */
    @Override
    public List<Map<String, Object>> getAllSettleBillBySingle(Object id) {
        return SettleBillQueryHelper.getAllSettleBillBySingle(id);
    }

    /**
     * 组织间结算：查询单据指定分录生成的所有结算单
     *
     * @param id 单据ID
     * @param entryids 分录ID集合
     */
    @Override
    public List<Map<String, Object>> getAllSettleBillBySingle(Object id, Set<Object> entryids) {
        return SettleBillQueryHelper.getAllSettleBillBySingle(id, entryids);
    }

    /**
     * <p>
     * 根据单据id获取对应的结算日志
     * 根据转换规则编码查询目标单据
     * 再根据单据id、转换规则id下推单据
     * </p>
     *
     * @param billIds 单据源ID
     * @param botpId 转换规则编码
     */
    @Override
    public Map<String, Object> generateOutBill(Long billIds, String botpId) {
        // Needs a log for this source bill with createstatus A and at least one entry flagged as
        // created; the entry's settle relation is read as relationId.
        QFilter logfilter = new QFilter("sourceid", "=",billIds).and("createstatus", "=","A").and("entryentity.iscreat","=",Boolean.TRUE);
        // queryOne takes a single row, so when several entries match only one relationId is
        // carried into the push.
        DynamicObject log = QueryServiceHelper.queryOne("ism_settlelog", "sourcetype,sourceid, entryentity.settlerelation as relationId", logfilter.toArray());
        if(log == null){
            return ResultInfoHelper.buildFailResult(MServiceLang.noSettleBillLogToGenOutBill());
        }
        // The rule is looked up by its number to find the target entity; the same number is then
        // passed to setRuleId.
        DynamicObject botpRule  = QueryServiceHelper.queryOne("botp_crlist", "targetentitynumber", new QFilter("number","=",botpId).toArray());
        if(botpRule == null){
            return ResultInfoHelper.buildFailResult(MServiceLang.noConvertRuleToGenOutBill());
        }
        PushArgs botp = new PushArgs();
        botp.setSourceEntityNumber(log.getString("sourcetype"));
        botp.setTargetEntityNumber(botpRule.getString("targetentitynumber"));
        botp.setSelectedRows(Collections.singletonList(new ListSelectedRow(log.getLong("sourceid"),Boolean.TRUE)));
        botp.setRuleId(botpId);
        // The settle relation travels to the conversion as the custom parameter settleRelation.
        botp.addCustomParam("settleRelation",log.getString("relationId"));
        ConvertOperationResult convertResult = BotpPushHepler.push(botp);
        if(!convertResult.isSuccess()){
            return ResultInfoHelper.buildFailResult(ModelLang.botpPushFail(convertResult, botpId));
        }
        // Only the first target bill is kept; an empty or null list is reported as a configuration
        // failure rather than a push failure.
        List<DynamicObject> outBills = BotpPushHepler.getTargetObjectWithRefence(convertResult);
        if(outBills == null || outBills.size() == 0){
            return ResultInfoHelper.buildFailResult(ModelLang.botpConfigFail(convertResult, botpId));
        }
        DynamicObject outBill = outBills.get(0);
        // A fresh global id is assigned before the submit and audit, since the audit call looks
        // the bill up by this id.
        outBill.set("id",DB.genGlobalLongId());
        //单据编号前加*
        outBill.set("billno","*"+ DynamicObjectUtil.getCodeNumber(outBill));

        //设置币别、精度、汇率
        BillBusinessHelper.handleBillCurInfo(outBill, IsmBizContext.create());
        //将转出单提交、审核
        callBillSerice(outBill);

        return ResultInfoHelper.buildSuccessResult();
    }
    private void  callBillSerice(DynamicObject toOutBill)
    {
        // Submit and audit share one option object; submit takes the in-memory object, audit
        // reloads by entity name and id, so submit must come first.
        OperateOption option = OperationUtil.getBackCallsOption();
        OperationUtil.invokeOperation(new DynamicObject[]{toOutBill}, "submit", option);
        OperationUtil.invokeOperationById(toOutBill.getDataEntityType().getName(), new Object[]{(Long)toOutBill.getLong("id")}, "audit", option);
    }




    /**
     * <p>
     * {@inheritDoc}
     * </p>
     *
     * @param supplierId  供应组织ID
     * @param demandId    需求组织ID
     * @param matchConditons 匹配条件
     */
    @Override
    public Set<Long> getMatchedSettleRelation(Long supplierId, Long demandId, Map<String, Object> matchConditons) {
        // Starts from the common base filter; a null or non-set org id leaves that side
        // unconstrained.
        QFilter filter = CommonFilterHelper.getAllFilter();
        if(CommonUtils.idIsNotNull(supplierId)) {
            filter.and("settleorg", "=", supplierId);
        }
        if(CommonUtils.idIsNotNull(demandId)) {
            filter.and("owner", "=", demandId);
        }
        // Selecting match-condition entry fields returns one row per entry, so a relation id can
        // appear on several rows.
        DynamicObjectCollection results = QueryServiceHelper.query("ism_settlerelations", "id, matchconditions.conditiondimkey, matchconditions.conditionvaluestr_tag", filter.toArray());
        Set<Long> queryedIds = new HashSet<>(results.size());
        Set<Long> noMatchIds = new HashSet<>(results.size());

        for (DynamicObject result : results) {
            long pkid = result.getLong("id");
            queryedIds.add(pkid);
            String dimkey = result.getString("matchconditions.conditiondimkey");
            // A row is checked only when it has a dimension key and conditions were given;
            // relations without condition entries always pass.
            if(StringUtils.isNotEmpty(dimkey) && CommonUtils.mapIsNotEmpty(matchConditons)) {
                Long value = (Long)matchConditons.get(dimkey);
                HashSet<Long> keys = (HashSet)SerializationUtils.fromJsonString(result.getString("matchconditions.conditionvaluestr_tag"), Set.class);
                // Example: relation 10 with a row keyed material holding {1, 2} and conditions
                // {material: 3} is dropped; with {material: 1}, or with no material key, it stays.
                if(value !=null && !keys.contains(value)) {
                    noMatchIds.add(pkid);
                }
            }
        }

        // A relation is excluded when any one of its rows fails, even if other rows matched.
        if(!noMatchIds.isEmpty()) {
            queryedIds.removeAll(noMatchIds);
        }
        return queryedIds;

    }

    /**
     * 结算动作校验
     *
     * @param entity   校验的实体
     * @param billInfos 需要校验的单据ID
     * @return {
     * 实体: [单据ID1，单据ID2...]
     * }
     */
    @Override
    public Map<String,Set<Long>> validateSettle(String entity, Set<Long> billInfos) {
        // No checking takes place: the input set comes back under the entity key as a single-entry
        // map, which cannot be modified.
        return Collections.singletonMap(entity, billInfos);
    }


    /**
     * 结算动作校验
     *
     * @param billInfos 需要校验的单据ID
     * @return {
     * "nosettle": [单据ID1，单据ID2...]，
     * "settlefail": [单据ID1，单据ID2...]
     * }
     */
    @Override
    public Map<String,Set<Long>> validateSettle(Map<String,Set<Long>> billInfos) {
        // Both result keys are always present, even when empty, so callers can read them without
        // null checks.
        Map<String, Set<Long>> results = new HashMap<>(2);
        Set<Long> noSettle = new HashSet<>(16);
        Set<Long> settleFail = new HashSet<>(16);
        results.put(NOSETTLE, noSettle);
        results.put(SETTLEFAIL, settleFail);
        // The threshold is read once per call and applies to every bill type in the map.
        int batchSize = getMaxDealSize();
        for (Map.Entry<String, Set<Long>> entrySet : billInfos.entrySet()) {
            String billType = entrySet.getKey();
            Set<Long> billIds = entrySet.getValue();
            // Ids are fed to getUnSettleBillInfo in chunks of batchSize; with size 2500 and batch
            // 1000 the calls take 1000, 1000 and 500 ids.
            if(billIds.size()>batchSize){
                Set<Long> temp = new HashSet<>(1024);
                for (Long id : billIds) {
                    temp.add(id);
                    if (temp.size() >= batchSize) {
                        getUnSettleBillInfo(billType, temp, noSettle, settleFail);
                        temp.clear();
                    }
                }
                // Flushes the last partial chunk that never reached batchSize.
                if(!temp.isEmpty()){
                    getUnSettleBillInfo(billType, temp, noSettle, settleFail);
                    temp.clear();
                }
            }else {
                // Small sets go through in one call; getUnSettleBillInfo removes ids from the set
                // it is given.
                getUnSettleBillInfo(billType, billIds, noSettle, settleFail);
            }
        }

        return results;
    }

    /**
     * 根据单据ID校验转结算时的单据是否满足转结算要求
     *
     * @param entity  单据标识
     * @param billIds 单据ID集合
     * @return {
     * ID：不满足条件的原因
     * }
     */
    @Override
    public Map<Long, String> checkCanSettleByIds(String entity, Set<Long> billIds) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entity);
        // Ids are loaded as full data packages of the entity's main type and then checked as
        // objects.
        DynamicObject[] bills = BusinessDataServiceHelper.load(billIds.toArray(new Object[billIds.size()]), entityType);
        return checkCanSettleByDynamicObjects(Arrays.asList(bills));
    }


    /**
     * 根据单据数据包校验转结算时的单据是否满足转结算要求
     *
         * @param bills  单据
     * @return {
     * ID：不满足条件的原因
     * }
     */
    @Override
    public Map<Long, String> checkCanSettleByDynamicObjects(List<DynamicObject> bills) {
        SettleBillChecker checker = new SettleBillChecker();
        SettleOperResult operResult = checker.check(bills);
        // A successful check returns a new empty map, so callers get a non-null map either way.
        if(operResult.isSuccess()){
            return new HashMap<>();
        }else {
            return operResult.getFailReasons();
        }
    }

    /**
     * 实际成本价格计算
     *
     * @param entity  待处理实体
     * @param billIds 待处理单据ID
     * @return 处理失败的单据分录及失败原因
     */
    @Override
    public Map<Long, Set<String>> handleBillActualPrcing(String entity, Set<Long> billIds) {
        // Pricing runs through ActualCostPriceHelper; only the per-bill failure details of the
        // CheckResult are returned.
        CheckResult result = ActualCostPriceHelper.executePricing(entity, billIds);
        return result.getBillFailInfos();
    }



    /**
     * 组织间结算：判断指定单据是否可以生成结算单
     *
     * @param bill 单据数据包
     * @return 空集合
     */
    @Override
    @Deprecated
    public List<DynamicObject> canGenerateSettleBill(DynamicObject bill) {
        // Always an empty list, whatever bill is passed.
        return new ArrayList<>();
    }

    /**
     * 组织间结算：转结算单
     *
     * @param bill 数据包
     * @return 结果信息
     */
    @Deprecated
    @Override
    public Map<String, Object> generateSettleBill(DynamicObject bill) {
        // A null bill yields a failure result instead of reaching the batch generator.
        if (bill == null) {
            return ResultInfoHelper.buildFailResult(MServiceLang.curBillIsNotAllowNull());
        }
        String billType = bill.getDataEntityType().getName();
        // The bill's entity name and id become a one-element batch for batchGenerateSettleBill.
        List<Long> billIds = Collections.singletonList((Long)bill.getLong("id"));
        return batchGenerateSettleBill(billIds, billType);
    }

    /**
     * 组织间结算：删除结算单
     *
     * @param bill 数据包
     */
    @Deprecated
    @Override
    public void deleteSettleBill(DynamicObject bill) {
        // A null bill is ignored silently, without an error.
        if (bill == null) {
            return;
        }
        String billType = bill.getDataEntityType().getName();
        List<Long> billIds = Collections.singletonList((Long)bill.getLong("id"));
        batchDeleteSettleBill(billIds, billType);
    }

    /**
     * 结算前判断
     *
     * @param billType 单据类型
     * @param billIds  单据ID
     * @param noSettle 不能进行结算的单据
     * @param settleFail 结算失败的单据
     */
    private void getUnSettleBillInfo(String billType, Set<Long> billIds, Set<Long> noSettle, Set<Long> settleFail) {



        //如果日志有成功记录，则从billIds中去掉
        DataSet logDataSet = QueryServiceHelper.queryDataSet("SettleBillServiceImpl.getUnSettleBillInfo","ism_settlelog", "sourceid, createstatus",
                new QFilter("sourcetype", "=", billType).and("sourceid", "in", billIds).toArray(),null);



        // Collects ids whose log status is B or W, so that bills still pending settlement can be
        // reported as failures instead of as never settled.
        Set<Long> settleFailIds = new HashSet<>(128);
        try {
            // Statuses A, E and N remove the id from billIds so it is not judged; other statuses
            // leave it in place.
            for (Row row : logDataSet) {
                String createStatus = row.getString("createstatus");
                Long id = row.getLong("sourceid");
                //已经生成结算单的单据
                if("A".equals(createStatus) || "E".equals(createStatus)||
                        "N".equals(createStatus)) {
                    billIds.remove(id);
                }else if("B".equals(createStatus) || "W".equals(createStatus)){
                    settleFailIds.add(id);
                }
            }
        } finally {
            // Closed in finally so the dataset is released even if reading a row throws.
            logDataSet.close();
        }

        SettleNeoJudgement judgement = SettleNeoJudgement.create(billType);

        // Only ids the judgement returns a handler for are reported; ids it does not return appear
        // in neither output set.
        Map<Long, SettleNeoJudgeHandler> billHandler = judgement.getBillHandler(billIds);

        // Each handled id goes to exactly one set: settleFail when a B or W log was seen,
        // otherwise noSettle.
        for (Long id : billHandler.keySet()) {
            if(settleFailIds.contains(id)){
                settleFail.add(id);
            }else {
                noSettle.add(id);
            }
        }
    }

    /**
     * <p>
     *     执行验证处理时，查询后台参数，判断最大处理条数
     * </p>
     */
    private int getMaxDealSize(){
        int batchSize = BATCH_SIZE;
        // The parameter row is read from cache under key ism_settle_validate; its value field
        // holds the batch size as text.
        DynamicObject maxDealSize = BusinessDataServiceHelper.loadSingleFromCache("im_invdbparam",new QFilter("key", "=", "ism_settle_validate").toArray());
        if(maxDealSize!=null){
            try{
                // A non-numeric value leaves batchSize at the default of 1000 and only logs the
                // exception.
                batchSize = Integer.parseInt(maxDealSize.getString("value"));
            }catch (Exception e){
                log.info("后台参数ism_settle_validate查询发生异常："+ ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }

        // Caps the size at 20000, so a parameter of 50000 gives batches of 20000.
        return batchSize > 20000 ? 20000 : batchSize;
    }
}
