/*
 * Routes pricing log calls to one PricingTypeLogHandler per log type. The constructor creates
 * handlers for eight fixed types: four plain ones and four profit variants prefixed p_. Each log
 * call is forwarded by type to the matching handler, which keeps failure lines and success keys
 * per model id. Callers read the results back through getTypeLogHandler.
 */
package kd.scmc.ism.common.model.log;

import java.util.HashMap;
import java.util.Map;

import kd.scmc.ism.common.utils.CommonUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 
 * 定价日志处理器
 * 保存定价行的失败信息，单据的成功信息
 */
@SdkDeprecated
public class PricingLogHandler {

	public static final String TYPE_EXRATE = "exrate";
	public static final String TYPE_CURRENCY = "currency";
	public static final String TYPE_PRICE = "price";
	public static final String TYPE_TAXRATE = "taxrate";
	public static final String TYPE_PROFIT_EXRATE = "p_exrate";
	public static final String TYPE_PROFIT_CURRENCY = "p_currency";
	public static final String TYPE_PROFIT_PRICE = "p_price";
	public static final String TYPE_PROFIT_TAXRATE = "p_taxrate";
	
	//key=日志类型，如：币种
	private Map<String, PricingTypeLogHandler> pricingResult = new HashMap<>(4);
	
	public PricingLogHandler() {
		pricingResult.put(TYPE_EXRATE, new PricingTypeLogHandler(TYPE_EXRATE));
		pricingResult.put(TYPE_CURRENCY, new PricingTypeLogHandler(TYPE_CURRENCY));
		pricingResult.put(TYPE_PRICE, new PricingTypeLogHandler(TYPE_PRICE));
		pricingResult.put(TYPE_TAXRATE, new PricingTypeLogHandler(TYPE_TAXRATE));
		pricingResult.put(TYPE_PROFIT_EXRATE, new PricingTypeLogHandler(TYPE_PROFIT_EXRATE));
		pricingResult.put(TYPE_PROFIT_CURRENCY, new PricingTypeLogHandler(TYPE_PROFIT_CURRENCY));
		pricingResult.put(TYPE_PROFIT_PRICE, new PricingTypeLogHandler(TYPE_PROFIT_PRICE));
		pricingResult.put(TYPE_PROFIT_TAXRATE, new PricingTypeLogHandler(TYPE_PROFIT_TAXRATE));
	}
	
	public void logFailInfo(String type, long modelId, String pricingkey, String failReason) {
		PricingTypeLogHandler typeLogHandler = pricingResult.get(type);
		// An unknown type finds no handler, and the failure is dropped without error.
		if (CommonUtils.isNull(typeLogHandler)) {
			return;
		}
		typeLogHandler.logFailInfo(modelId, pricingkey, failReason);
	}
	
	public void logSuccessInfo(String type, long modelId, String pricingkey, Object value) {
		PricingTypeLogHandler typeLogHandler = pricingResult.get(type);
		if (CommonUtils.isNull(typeLogHandler)) {
			return;
		}
		typeLogHandler.logSuccessInfo(modelId, pricingkey, value);
	}
	
	/**
	 * Returns null for a type that is not one of the eight constants.
	 */
	public PricingTypeLogHandler getTypeLogHandler(String type) {
		return pricingResult.get(type);
	}
	
}
