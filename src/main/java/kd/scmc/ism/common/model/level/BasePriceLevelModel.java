/*
 * Runs tiered pricing over a batch of settlement models. Each model supplies an ordered array of
 * source codes. In round n, the models still pending are grouped by their n-th code, and each
 * group goes to the IPricing registered under that code. A component reports success by returning
 * the IDs it priced, which are matched against getUniqueId. Matched models drop out and the rest
 * move to round n+1. Subclasses fill getPricings() in their constructors and implement getLevels
 * and isPricing. initPricingKeyMap only supplies the display names passed to the components.
 */
package kd.scmc.ism.common.model.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.ism.common.model.ISMRequestContext;
import kd.scmc.ism.common.model.pricing.IPricing;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.model.bill.ISettleBillModel;

/**
 * 分级取价模型：按模型上配置的取价来源顺序逐级取价
 * <pre>
 * 第 n 级按各模型第 n 个取价来源分组，每组交给该来源注册的取价组件；
 * 取价成功（组件返回其唯一ID）的模型不再进入下一级，来源用完仍未成功的模型保持未取价
 * </pre>
 *
 * @param <T> 取价模型
 */
public abstract class BasePriceLevelModel<T extends ISettleBillModel> {

	protected static final Log log = LogFactory.getLog(BasePriceLevelModel.class);

	/**
	 * 取价来源编码 -> 取价组件
	 */
	private Map<String, IPricing<T>> pricings = new LinkedHashMap<>(16);

	/**
	 * 取价来源编码 -> 名称（写入取价日志）
	 */
	private Map<String, String> pricingKeyMap = new HashMap<>(16);

	/**
	 * 模型按顺序配置的取价来源编码
	 */
	protected abstract String[] getLevels(T model);

	/**
	 * 模型是否参与取价
	 */
	protected abstract boolean isPricing(T model);

	public Map<String, IPricing<T>> getPricings() {
		return pricings;
	}

	/**
	 * 设置取价来源编码与名称的对应
	 */
	public void initPricingKeyMap(Map<String, String> pricingKeyMap) {
		if (pricingKeyMap != null) {
			this.pricingKeyMap.putAll(pricingKeyMap);
		}
	}

	/**
	 * 批量分级取价
	 *
	 * @param context 请求上下文
	 * @param models 待取价模型
	 */
	public void bacthProcessing(ISMRequestContext context, Collection<T> models) {
		// Models rejected by isPricing never enter any round and are left untouched. Their source
		// arrays are read once here, keyed by unique ID, so later rounds do not call getLevels
		// again.
		List<T> pending = new ArrayList<>(models.size());
		Map<Long, String[]> modelLevels = new HashMap<>(models.size());
		for (T model : models) {
			if (!isPricing(model)) {
				continue;
			}
			pending.add(model);
			modelLevels.put(model.getUniqueId(), getLevels(model));
		}
		int level = 0;
		while (!pending.isEmpty()) {
			Map<String, List<T>> levelGroups = new LinkedHashMap<>(16);
			for (T model : pending) {
				String[] levels = modelLevels.get(model.getUniqueId());
				// A model whose array is null or shorter than the current level sits out this
				// round but stays pending. For example, with sources {A, B}, it is skipped at
				// level 2 while others with three sources are still tried.
				if (levels != null && level < levels.length) {
					CommonUtils.mapGetListValue(levelGroups, levels[level]).add(model);
				}
			}
			// The loop ends once no pending model has a source at this level. Models that never
			// succeed therefore end unpriced instead of looping forever.
			if (levelGroups.isEmpty()) {
				break;
			}
			// Union of the IDs priced by every group in this round. Groups are disjoint, because
			// each model has exactly one code per level.
			Set<Long> pricedIds = new HashSet<>(pending.size());
			for (Map.Entry<String, List<T>> levelGroup : levelGroups.entrySet()) {
				pricedIds.addAll(doPricing(levelGroup.getKey(), levelGroup.getValue(), context));
			}
			// Example: pending {1, 2, 3} and priced {2} give next round {1, 3}, so a priced model
			// is never priced again by a later source.
			List<T> nextPending = new ArrayList<>(pending.size());
			for (T model : pending) {
				if (!pricedIds.contains(model.getUniqueId())) {
					nextPending.add(model);
				}
			}
			pending = nextPending;
			level++;
		}
	}

	/**
	 * An unregistered source code yields an empty set, so its whole group simply falls through to
	 * its next source.
	 */
	private Set<Long> doPricing(String pricingKey, List<T> models, ISMRequestContext context) {
		IPricing<T> pricing = pricings.get(pricingKey);
		if (pricing == null) {
			log.info("组织间结算取价：取价来源【" + pricingKey + "】没有对应的取价方式。");
			return new HashSet<>(0);
		}
		// The same component instance is reused across rounds and groups, so its key is set again
		// just before each call.
		pricing.setPricingKey(pricingKey);
		String pricingName = pricingKeyMap.get(pricingKey);
		if (pricingName == null) {
			pricingName = pricingKey;
		}
		Set<Long> pricedIds = pricing.handlePricing(pricingName, models, context);
		// A null result is treated as nothing priced.
		return pricedIds == null ? new HashSet<>(0) : pricedIds;
	}
}
