/*
 * Holds the mutable state of one settlement request: the requested bill ids grouped by bill
 * entity, the source and generated settlement bill models, relation models, match results, logs,
 * price tables and custom parameters. Static factories seed a new context with the requested ids,
 * and createRedo also preloads earlier logs and generated bills. Callers then fill the collections
 * through the add and put methods, while the getters hand out the live maps and lists, so changes
 * made through them show up in the context. getLog and both price-table methods build their
 * entries on demand from bill models that must already be registered here.
 */
package kd.scmc.ism.common.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.scmc.ism.common.model.assist.IsmParamManager;
import kd.scmc.ism.common.model.entity.PathPricingTree;
import kd.scmc.ism.common.model.log.PricingLogHandler;
import kd.scmc.ism.common.model.log.SettleLogHandler;
import kd.scmc.ism.common.model.pricetable.MultiProfitSettle;
import kd.scmc.ism.common.model.pricetable.SettlePriceTable;
import kd.scmc.ism.common.model.pricetable.SettlePriceTableEntry;
import kd.scmc.ism.common.result.SettleOperResult;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.lang.FormLang;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillsModel;
import kd.scmc.ism.model.bill.impl.PlainObjBillModel;
import kd.scmc.ism.model.bill.impl.ProfitBillModel;
import kd.scmc.ism.model.bill.impl.SettleBillModel;
import kd.scmc.ism.model.match.entity.MatchResult;
import kd.scmc.ism.model.match.unit.AbstractMatchUnit;
import kd.scmc.ism.model.relation.AbstractRelationModel;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Every map and list is created when the object is built, so most collection getters never return
 * null; getMatchUnits is the exception. startTime is likewise fixed at construction.
 */
public class ISMRequestContext {

    // 业务请求时间
    private long                                                startTime              = System.currentTimeMillis();

    // 原始单据id对象 key: bill_entity, value: Set<billId> ，在请求时就创建好了
    private Map<String, Set<Long>>                              reqBillIds             = new HashMap<>(32);

    // 原始虚拟单据对象 key: 原单id
    private Map<Long, PlainObjBillModel>                        srcPlainObjModels      = new HashMap<>(16);

    // 相关结算单据对象 key: 结算单id
    private Map<Long, SettleBillModel>                          srcBillModels          = new HashMap<>(32);

    // 关系 key: 单据id
    private Map<Long, List<AbstractRelationModel>>              relations              = new HashMap<>(16);

    /** 匹配得到的关系单元，key1: 匹配单元类型,key2: 单据id*/
    private Map<Class<?>, Map<Long, MatchResult<?>>>            matchedUnits           = new HashMap<>(32);

    // 生成的结算单据
    private Map<Long, SettleBillModel>                          generateBillModels     = new HashMap<>(16);

    // 生成供需平衡表的结算单
    private List<CoupleSettleBillsModel>                        supDemBillInfos        = new ArrayList<>(64);

    // 生成的结算单，待输出的结算单据
    private List<SettleBillModel>                               toOutBills             = new ArrayList<>(32);

    // 路径服务返回中的价格信息
    private PathPricingTree                                     pathPrirce             = new PathPricingTree();

    // 利润单据模型
    private Map<String, ProfitBillModel>                       	profitBillModels   		  = new HashMap<>(16);

    // 按单据id存储结算日志记录
    private Map<Long, SettleLogHandler>                         settleLogs             = new HashMap<>(32);

    // 定价日志记录对象
    private PricingLogHandler                                   pricingLogHandler      = new PricingLogHandler();

    // 自定义参数
    private Map<String, Object>                                 customParams           = new HashMap<>();

    // 记录结算相关的返回值等
    private SettleOperResult                                    operResult             = new SettleOperResult();

    // 参数管理器
    private IsmParamManager                                     paramManager           = IsmParamManager.getInstance();

    // 准备生成多供多需的结算初始数据
    private Map<Long, MultiProfitSettle>                        multiProfitSettles     = new HashMap<>(
        16);

    /**
     * @param billtype 单据类型
     * @param billIds 单据id
     * @param logHandlers 历史结算日志
     * @param gbillModels 历史结算结果
     * @return
     */
    public static ISMRequestContext createRedo(String billtype, Collection<Long> billIds, Map<Long, SettleLogHandler> logHandlers,
        Map<Long, SettleBillModel> gbillModels) {
        // The ids are registered first; the historical logs and generated bills are then copied
        // in, so getLog returns the earlier handler for these bills instead of building a new one
        // from a source bill.
        ISMRequestContext reqContext = create(billtype, billIds);
        reqContext.settleLogs.putAll(logHandlers);
        reqContext.generateBillModels.putAll(gbillModels);
        return reqContext;
    }

    /**
     * 创建执行上下文
     * @param billtype
     * @param billIds
     * @return
     */
    public static ISMRequestContext create(String billtype, Collection<Long> billIds) {
        ISMRequestContext reqContext = create();
        // The ids are copied into a fresh HashSet, so duplicate ids collapse to one and later
        // changes to the caller's collection do not reach the context.
        reqContext.reqBillIds.put(billtype, new HashSet<>(billIds));
        return reqContext;
    }

    /**
     * 按结算单模型创建执行上下文
     * @param billObjs
     * @return
     */
    public static ISMRequestContext create(List<SettleBillModel> billObjs) {
        // Groups the given bills by entity type; for example, three bills of entity A and one of
        // entity B give {A: {id1, id2, id3}, B: {id4}}.
        ISMRequestContext reqContext = create();
        for (SettleBillModel billObj : billObjs) {

            String billEntity = billObj.getBillEntityType();

            Set<Long> billIds = reqContext.reqBillIds.get(billEntity);
            if (billIds == null) {
                billIds = new HashSet<>(16);
                reqContext.reqBillIds.put(billEntity, billIds);
            }

            billIds.add(billObj.getId());
            // Registering each bill as a source model is what lets getLog and
            // addPriceTableInfoBySettle find it later by id; a second model with the same id
            // replaces the first.
            reqContext.addSrcBillModel(billObj);
        }
        return reqContext;
    }

    /**
     * 创建执行上下文
     * @return
     */
    public static ISMRequestContext create() {
        ISMRequestContext reqContext = new ISMRequestContext();
        return reqContext;
    }

    public Map<String, Set<Long>> getReqBillIds() {
        return this.reqBillIds;
    }

    /**
     * 添加关系模型
     */
    public void addRelationModel(AbstractRelationModel model) {
        // Relations are keyed by the id of the bill model inside the relation, so several
        // relations of one bill are collected in that bill's list.
        long billId = model.getBillModel().getId();
        CommonUtils.mapGetListValue(relations, billId).add(model);
    }

    /**
     * 获取关系模型
     */
    public Map<Long, List<AbstractRelationModel>> getRelations() {
        return this.relations;
    }

    /**
     * 添加源单模型
     */
    public void addSrcPlainObj(PlainObjBillModel billModel) {
        // Keyed by the model's own id; adding a model with an id already present replaces the
        // earlier one.
        srcPlainObjModels.put(billModel.getId(), billModel);
    }

    /**
     * 获取源虚拟单据模型
     */
    public PlainObjBillModel getSrcPlainObjModels(Long billId) {
        return srcPlainObjModels.get(billId);
    }

    /**
     * 添加结算单模型
     */
    public void addSrcBillModel(SettleBillModel models) {
        srcBillModels.put(models.getId(), models);
    }

    /**
     * 获取源结算单模型
     */
    public SettleBillModel getSrcBillModel(Long billId) {
        return srcBillModels.get(billId);
    }

    /**
     * 获取结算单模型列表
     */
    public Collection<SettleBillModel> getSrcBillModels() {
        // Returns the map's values view rather than a copy, so it reflects bills added after the
        // call.
        return srcBillModels.values();
    }

    /**
     * 添加供需平衡的双结算单后台模型
     */
    public void addSupDemBillInfo(CoupleSettleBillsModel cpBillModel) {
        // The pair is always recorded, while only its non-null supply and demand bills go into
        // generateBillModels; a pair with just one side contributes just that side.
        supDemBillInfos.add(cpBillModel);

        // 同时记入生成的结算单据
        SettleBillModel supBillModel = cpBillModel.getSupBillModel();
        if (supBillModel != null) {
            generateBillModels.put(supBillModel.getId(), supBillModel);
        }

        SettleBillModel demBillModel = cpBillModel.getDemBillModel();
        if (demBillModel != null) {
            generateBillModels.put(demBillModel.getId(), demBillModel);
        }
    }

    /**
     * 获取供需平衡的双结算单后台模型
     */
    public List<CoupleSettleBillsModel> getSupDemBillInfos() {
        return supDemBillInfos;
    }

    /**
     * 添加输出结算单信息
     */
    public void addToOutBill(SettleBillModel billModel) {
        // The bill is also indexed in generateBillModels by id; adding the same bill twice lists
        // it twice in toOutBills but keeps a single map entry.
        toOutBills.add(billModel);
        generateBillModels.put(billModel.getId(), billModel);
    }

    /**
     * 获取输出结算单列表
     */
    public List<SettleBillModel> getToOutBills() {
        return toOutBills;
    }

    /**
     * 获取结算单模型
     */
    public Map<Long, SettleBillModel> getGenerateBillModels() {
        return generateBillModels;
    }

    /**
     * 获取利润单据模型
     */
    public Map<String, ProfitBillModel> getProfitBillModels() {
        return profitBillModels;
    }

    /**
     * 获取源单的结算日志
     *
     * @param billId
     * @return
     */
    public SettleLogHandler getLog(Long billId) {
        // A missing handler is built from the source settlement bill and cached. If the id is
        // neither logged nor a registered source bill, null is returned and nothing is cached, so
        // callers must handle null.
        SettleLogHandler logHandler = settleLogs.get(billId);
        if (logHandler == null) {
            // 日志不存在时按源结算单创建
            SettleBillModel srcBillModel = this.getSrcBillModel(billId);
            if(srcBillModel != null) {
                logHandler = SettleLogHandler.build(srcBillModel);
                settleLogs.put(billId, logHandler);
            }
        }
        return logHandler;
    }

    /**
     * 获取全部的结算日志对象
     */
    public Map<Long, SettleLogHandler> getAllLogs() {
        return this.settleLogs;
    }

    /**
     * 获取定价日志记录对象
     *
     * @return
     */
    @SdkDeprecated
    public PricingLogHandler getPricingLogHandler() {
        return pricingLogHandler;
    }

    /**
     * 添加自定义参数
     *
     * @param key
     * @param value
     */
    public void putCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    /**
     * 获取自定义参数
     *
     * @param key
     * @return
     */
    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    /**
     * 获取全部自定义参数
     *
     * @return
     */
    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    /**
     * 放入匹配关系
     * @param resultUnits
     */
    public <T extends AbstractMatchUnit> void putMatchResult(Map<Long, MatchResult<T>> resultUnits) {
        // Each entry is delegated so that every result is filed under the runtime class of its own
        // matched unit.
        for (Map.Entry<Long, MatchResult<T>> entryEntity : resultUnits.entrySet()) {
            putMatchResult(entryEntity.getKey(), entryEntity.getValue());
        }
    }

    /**
     * 放入匹配关系
     * @param id
     * @param unit
     */
    public <T extends AbstractMatchUnit> void putMatchResult(Long id, MatchResult<T> unit) {
        // The key is the concrete runtime class of the matched unit, not the type parameter T, so
        // getMatchUnits must be called with that exact class; a superclass key finds nothing.
        Class<? extends AbstractMatchUnit> clazz =
            (Class<? extends AbstractMatchUnit>)unit.getMatchedUnit().getClass();
        CommonUtils.mapGetMapValue(matchedUnits, clazz).put(id, unit);
    }

    /**
     * 获取匹配关系
     * @param clazz
     */
    public Map<Long, MatchResult<?>> getMatchUnits(Class<?> clazz) {
        // Returns null when no result of that class has been put.
        return this.matchedUnits.get(clazz);
    }

    /**
     * 批处理返回值
     * @return
     */
    public SettleOperResult getOperResult() {
        return operResult;
    }

    /**
     * 路径服务返回中的价格信息
     * @return
     */
    public PathPricingTree getPathPrirce() {
        return pathPrirce;
    }

    /**
     * 准备生成多供多需的结算初始数据
     * @return
     */
    public Map<Long, MultiProfitSettle> getMultiProfitSettles() {
        return multiProfitSettles;
    }

    /**
     * 获取后台配置
     * @return
     */
    public String getBackGroundParamValue(String key) {
        // Delegates to the shared parameter manager obtained at construction.
        return this.getParamManager().getBackGroundParamValue(key);
    }

    /**
     * 获取参数管理器
     * @return
     */
    public IsmParamManager getParamManager() {
        return paramManager;
    }

    /** 结算价表相关 **/
    // 结算给价表
    private Map<Long, SettlePriceTable> priceTables = new HashMap<>();

    /**
     * 记录结算价表的相关信息
     */
    public void addPriceTableInfoBySettle(long srcBillId, SettlePriceTableEntry priceEntry) {
        // The table for a source bill is created on its first entry and seeded from the registered
        // source settlement bill. A KDBizException is thrown when that bill was never added
        // through addSrcBillModel or create(List).
        SettlePriceTable settlePriceTable = priceTables.get(srcBillId);
        if (settlePriceTable == null) {
            // 价表不存在，则按源结算单模型创建
            SettleBillModel srcBillModel = this.getSrcBillModel(srcBillId);
            if (srcBillModel == null) {
                throw new KDBizException(FormLang.curBillNotExist());
            }

            settlePriceTable = SettlePriceTable.create(srcBillModel);
            priceTables.put(srcBillId, settlePriceTable);
        }

        settlePriceTable.add(priceEntry);
    }

    /**
     * 记录结算价表的相关信息
     */
    public void addPriceTableInfoByProfit(long srcBillId, SettlePriceTableEntry priceEntry) {
        // Uses the same priceTables map as addPriceTableInfoBySettle, so if the id already has a
        // table from either method, the entry is appended to it. Only a new table is seeded from a
        // profit bill model, and a missing model throws.
        SettlePriceTable settlePriceTable = priceTables.get(srcBillId);
        if (settlePriceTable == null) {

            ProfitBillModel profitBillModel = getProfitBillModel(srcBillId);
            if (profitBillModel == null) {
                throw new KDBizException(FormLang.curBillNotExist());
            }

            settlePriceTable = SettlePriceTable.create(profitBillModel);
            priceTables.put(srcBillId, settlePriceTable);
        }

        settlePriceTable.add(priceEntry);
    }

    /**
     * 返回全部价格表信息
     */
    public Map<Long, SettlePriceTable> getPriceTables() {
        return priceTables;
    }

    /**
     * 通过头Id返回对应的ProfitBill
     */
    private ProfitBillModel getProfitBillModel(long billId) {
        // profitBillModels is keyed by a string rather than by bill id, so this scans all values;
        // the first model whose id equals billId is returned, or null if there is none.
        for (ProfitBillModel profitBillModel : profitBillModels.values()) {
            if (Long.compare(billId, profitBillModel.getId()) == 0) {
                return profitBillModel;
            }
        }
        return null;

    }

    /**
     * Milliseconds since the epoch, captured when the context was constructed.
     */
    public long getStartTime() {
        return startTime;
    }
}
