/*
 * Shared state that every repricing step reads and updates during one run: the input args, the
 * bill field mapping, per-group results, settle logs, coupled bill models and an exchange-rate
 * cache. One instance is created per executor run, so the cache and collections live only for that
 * run. Results are added one by one and can be filtered by pricing type.
 */
package kd.scmc.ism.business.repricing.pipeline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.scmc.ism.business.repricing.args.PricingArgs;
import kd.scmc.ism.business.repricing.entity.RePricingResult;
import kd.scmc.ism.business.repricing.enums.PricingType;
import kd.scmc.ism.common.model.log.SettleLogHandler;
import kd.scmc.ism.common.model.mapper.ExRateCacheMapper;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillsModel;
import kd.scmc.ism.model.mapcfg.SettleBillMapCfg;

public class RePricingContext {

  /**
   * 汇率缓存工具，每个上下文实例化一次
   */
  private ExRateCacheMapper exRateMapper = new ExRateCacheMapper();

  /**
   * 结算单据字段映射关系
   */
  private SettleBillMapCfg mapCfg;
  /**
   * 重取价的源头参数：单据行组信息
   */
  private PricingArgs args;

  /**
   * 重取价结果信息
   */
  private final List<RePricingResult> results = new ArrayList<>(16);

  /**
   * 结算日志
   */
  private Map<Long, SettleLogHandler> settleLogEntries = new HashMap<>(16);

  /**
   * 关联结算单据对
   */
  private Map<String, CoupleSettleBillsModel> coupleBillModels = new HashMap<>(16);

  /**
   * Only args is set here; the executor sets mapCfg before any step runs.
   */
  public RePricingContext(PricingArgs args) {
    this.args = args;
  }

  public PricingArgs getArgs() {
    return args;
  }

  public SettleBillMapCfg getMapCfg() {
    return mapCfg;
  }

  public void setMapCfg(SettleBillMapCfg mapCfg) {
    this.mapCfg = mapCfg;
  }

  /**
   * Returns the live list, so callers changing it change the context's results.
   */
  public List<RePricingResult> getResults() {
    return this.results;
  }

  public void addResult(RePricingResult result) {
    this.results.add(result);
  }

  public List<RePricingResult> getResultsByType(PricingType type) {
    // Builds a new list on each call by matching each result's group pricing type, keeping the
    // order in which results were added.
    return results.stream().filter(r -> r.getPricingType() == type).collect(Collectors.toList());
  }

  public List<RePricingResult> getManualResults() {
    return getResultsByType(PricingType.MANUAL);
  }

  public List<RePricingResult> getSettlePriceResults() {
    return getResultsByType(PricingType.SETTLE_PRICE);
  }

  public List<RePricingResult> getActCostResults() {
    return getResultsByType(PricingType.ACT_COST);
  }

  public ExRateCacheMapper getExRateMapper() {
    return exRateMapper;
  }

  public void setSettleLogEntries(Map<Long, SettleLogHandler> settleLogEntries) {
    // Replaces the whole map instead of merging into the current one.
    this.settleLogEntries = settleLogEntries;
  }

  public Map<Long, SettleLogHandler> getSettleLogEntries() {
    return settleLogEntries;
  }

  public void setCoupleBillModels(Map<String, CoupleSettleBillsModel> cpModels) {
    // Replaces the whole map; the map starts empty until a step sets or fills it.
    this.coupleBillModels = cpModels;
  }

  public Map<String, CoupleSettleBillsModel> getCoupleBillModels() {
    return coupleBillModels;
  }
}
