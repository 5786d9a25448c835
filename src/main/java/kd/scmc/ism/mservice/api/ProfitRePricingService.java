/*
 * Batch re-pricing contract whose results are keyed by each input request's sequence number,
 * holding computed and intermediate field values.
 */
package kd.scmc.ism.mservice.api;

import java.util.List;
import java.util.Map;

public interface ProfitRePricingService {

	/**
	 * @param pricingInfoList
	 * @return collector字段中放的计算的中间值集合，包括了最终的计算值也在其中
	 *               key为同@pricingInfoList保持一致的唯一值的序号
	 *               value中的map里的key为collector字段,follower map中的key为前端页面上字段名
	 */
	Map<Long, Map<String, Object>> batchRePrice(List<Map<String, Object>> pricingInfoList);
}
