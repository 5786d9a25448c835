/*
 * Registers shared helper objects for settlement processing, each keyed by its runtime class. The
 * three static builders register the same base services and differ only in their match engines:
 * build adds the settle-judge, direct and plan-entry engines, buildCheck adds the settle-judge
 * engine from buildIgnoreStatus plus the direct engine, and buildOnlyService adds none.
 * Configurations, the classifier, assistants, the dynamic relation engine and the plugin manager
 * are created on first getter call and then cached. The two configuration setters replace the
 * cached config, but assistants already built keep the config they were given.
 */
package kd.scmc.ism.common.model;

import java.util.HashMap;
import java.util.Map;

import kd.scmc.ism.business.helper.CtrlInfoChecker;
import kd.scmc.ism.common.model.assist.MainBillAssistant;
import kd.scmc.ism.common.model.assist.OrgAssistant;
import kd.scmc.ism.common.model.assist.PurPolicyAssistant;
import kd.scmc.ism.common.model.assist.SalPolicyAssistant;
import kd.scmc.ism.common.model.assist.SettleCostAsisstant;
import kd.scmc.ism.common.model.assist.ext.ISMPluginManager;
import kd.scmc.ism.common.model.mapper.DynamicObjectCacheMapper;
import kd.scmc.ism.common.model.mapper.ExRateCacheMapper;
import kd.scmc.ism.common.model.mapper.MaterialUnitConvertMapper;
import kd.scmc.ism.model.group.DataGroupClassfier;
import kd.scmc.ism.model.mapcfg.ModelMatchCfg;
import kd.scmc.ism.model.mapcfg.SettleBillMapCfg;
import kd.scmc.ism.model.match.engine.impl.BizDirectMatchEngine;
import kd.scmc.ism.model.match.engine.impl.DynaRelationMatchEngine;
import kd.scmc.ism.model.match.engine.impl.GeneratePlanEntryMatchEngine;
import kd.scmc.ism.model.match.engine.impl.SettleJudgeMatchEngine;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ISMServiceContext {

    // 服务表
    private Map<Class<?>, Object> services = new HashMap<>(16);

    // 映射配置 - 延迟初始化
    private SettleBillMapCfg mapCfg = null;

    // 匹配配置 - 延迟初始化
    private ModelMatchCfg matchCfg = null;

    // 分类器 - 延迟初始化
    private DataGroupClassfier    classfier         = null;

    // 动态关系匹配引擎 - 延迟初始化
    private DynaRelationMatchEngine dynaRelationEngine = null;

    // 结算单辅助
    private MainBillAssistant  billAssistant  = null;
    // 成本辅助
    private SettleCostAsisstant      scAssistant = null;

    // ISM插件管理器
    private ISMPluginManager pluginManager;

    /**
     * run模式
     * @return
     */
    public static ISMServiceContext build() {
        ISMServiceContext settleBizContext = new ISMServiceContext();

        // service
        settleBizContext.initService();

        // matchengine
        settleBizContext.initMatchEngine();

        return settleBizContext;
    }

    /**
     * 仅服务模式
     * @return
     */
    public static ISMServiceContext buildOnlyService() {
        ISMServiceContext settleBizContext = new ISMServiceContext();

        // service
        settleBizContext.initService();

        return settleBizContext;
    }

    /**
     * check模式
     * @return
     */
    public static ISMServiceContext buildCheck() {
        ISMServiceContext settleBizContext = new ISMServiceContext();

        // service
        settleBizContext.initService();

        // matchengine
        settleBizContext.initCheckMatchEngine();

        return settleBizContext;
    }

    /**
     * With a private constructor, instances come only from the builders, which perform the service
     * registration.
     */
    private ISMServiceContext() {
    }

    // 初始化服务
    private void initService() {
        // Each service is stored under its own class, so getService must be called with that exact
        // class; registering two instances of one class keeps the last.
        this.addService(new DynamicObjectCacheMapper());
        this.addService(new ExRateCacheMapper());
        this.addService(new OrgAssistant());
        this.addService(new PurPolicyAssistant());
        this.addService(new SalPolicyAssistant());
        this.addService(new CtrlInfoChecker());
        this.addService(new MaterialUnitConvertMapper());
    }

    // 初始化匹配Engine
    private void initCheckMatchEngine() {
        // In check mode GeneratePlanEntryMatchEngine is not registered, so getService for that
        // class returns null.
        this.addService(SettleJudgeMatchEngine.buildIgnoreStatus());
        this.addService(BizDirectMatchEngine.build());
    }

    // 初始化匹配Engine
    private void initMatchEngine() {
        this.addService(SettleJudgeMatchEngine.build());
        this.addService(BizDirectMatchEngine.build());
        this.addService(GeneratePlanEntryMatchEngine.build());
    }

    /*
     * 用于服务接口/模块的管理
     */
    public <T> T getService(Class<T> clazz) {
        // The cast is unchecked; a class that was never registered yields null, for example any
        // match engine in buildOnlyService mode.
        return (T) this.services.get(clazz);
    }

    protected void addService(Object service) {
        services.put(service.getClass(), service);
    }

    public OrgAssistant getOrgAssistant() {
        return getService(OrgAssistant.class);
    }

    public CtrlInfoChecker getCtrlInfos() {
        return getService(CtrlInfoChecker.class);
    }

    /*
     * 获取单据映射配置
     */
    public SettleBillMapCfg getMapCfg() {
        // Built from all mappings on first call; calling setMapCfg beforehand injects a config
        // instead.
        if (mapCfg == null) {
            this.mapCfg = SettleBillMapCfg.buildAll();
        }
        return mapCfg;
    }

    /*
     * 获取单据匹配配置
     */
    public ModelMatchCfg getMatchCfg() {
        if (matchCfg == null) {
            this.matchCfg = ModelMatchCfg.build();
        }
        return matchCfg;
    }

    /**
     * 获取单据分类器
     * @return
     */
    public DataGroupClassfier getClassfier() {
        if (classfier == null) {
            this.classfier = DataGroupClassfier.create();
        }
        return classfier;
    }

    public void setMapCfg(SettleBillMapCfg mapCfg) {
        this.mapCfg = mapCfg;
    }

    public void setMatchCfg(ModelMatchCfg matchCfg) {
        this.matchCfg = matchCfg;
    }

    /*
     * 获取单据辅助工作类
     */
    public MainBillAssistant getBillAssistant() {
        if (billAssistant == null) {
            // Captures the map config current at first call; a later setMapCfg does not rebuild
            // this assistant.
            billAssistant = new MainBillAssistant(this.getMapCfg());
        }
        return billAssistant;
    }

    /**
     * 获取成本辅助工作类
     * @return
     */
    public SettleCostAsisstant getSettleCostAssistant() {
        if (scAssistant == null) {
            // Like the bill assistant, this keeps the map config seen at first call.
            scAssistant = SettleCostAsisstant.build(this.getMapCfg());
        }
        return scAssistant;
    }

    /**
     * 获取动态匹配类
     * @return
     */
    public DynaRelationMatchEngine getDynaRelationEngine() {
        if (dynaRelationEngine == null) {
            // getCtrlInfos is registered by initService, which all three builders call, so the
            // engine always receives the checker instance.
            dynaRelationEngine =
                    DynaRelationMatchEngine.build(this.getClassfier(), this.getCtrlInfos());
        }
        return dynaRelationEngine;
    }

    /********************************** 结算框架扩展 *****************************/

    /**
     * 获取插件管理器
     *
     * @return
     */
    public ISMPluginManager getPluginManager() {
        // Created on first request and reused for the life of this context.
        if(pluginManager == null) {
            pluginManager = ISMPluginManager.create();
        }
        return this.pluginManager;
    }
}
