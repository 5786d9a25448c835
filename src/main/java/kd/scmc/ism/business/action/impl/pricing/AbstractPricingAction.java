/*
 * Base class for pricing actions that work on the request's supply-demand couples. It skips when
 * the request has no couples. It shares a pricing-failure flag through the request context's
 * custom params, so a later action in the same request can see a failure marked by an earlier one.
 * It also reads the value-to-name map of a combo field on the settle price rule entity.
 */
package kd.scmc.ism.business.action.impl.pricing;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulComboProp;
import kd.scmc.ism.business.action.AbstractSettleAction;
import kd.scmc.ism.common.utils.CommonUtils;

/**
 * 组织间结算定价行为基类：处理供需配对的结算单（请求上下文中的供需平衡模型）
 * <p>
 * 定价失败标识记录在请求上下文中，同一请求中的后续定价行为可以读取
 * </p>
 */
public abstract class AbstractPricingAction extends AbstractSettleAction {

	/** 请求上下文中的定价失败标识 */
	public static final String PRICING_FAIL = "pricingfail";

	/**
	 * 没有供需配对的结算单时跳过
	 */
	@Override
	protected boolean isSkipAction() {
		// Without couples there is nothing to price or write back.
		return super.isSkipAction() || CommonUtils.collectionIsEmpty(getReqContext().getSupDemBillInfos());
	}

	/**
	 * 标识本次请求定价失败（例如没有可用的取价规则）
	 */
	protected void markPricingFail() {
		// Nothing here clears the flag, so once it is set it stays for the rest of the request.
		getReqContext().putCustomParam(PRICING_FAIL, Boolean.TRUE);
	}

	/**
	 * 本次请求是否已标识定价失败
	 */
	protected boolean isPricingFail() {
		// A missing param reads as null and counts as not failed.
		return Boolean.TRUE.equals(getReqContext().getCustomParam(PRICING_FAIL));
	}

	/**
	 * 获取组织间结算取价规则上下拉字段的值与名称映射
	 */
	public Map<String, String> getPricingKeyValue(String fieldKey) {
		// The field must be a multi-select combo on the settle price rule, or the cast fails.
		MainEntityType entity = EntityMetadataCache.getDataEntityType("ism_interorgsettlerule");
		ComboProp prop = (MulComboProp) entity.findProperty(fieldKey);
		List<ValueMapItem> comboItems = prop.getComboItems();
		// Maps each combo value to its localized name. If two items share a value, the later one
		// wins.
		Map<String, String> keyValue = new HashMap<>(16);
		for (ValueMapItem valueMapItem : comboItems) {
			keyValue.put(valueMapItem.getValue(), valueMapItem.getName().getLocaleValue());
		}
		return keyValue;
	}
}
