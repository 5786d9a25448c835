/*
 * Collects the pricing outcomes of one log type, keyed by model id. Failures accumulate as
 * formatted lines, while a success keeps only the latest pricing key and value per model.
 * getLogInfos merges both into a fresh map, appending each model's success line after its failure
 * lines. markSucceededFail turns a recorded success back into a failure.
 */
package kd.scmc.ism.common.model.log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.scmc.ism.common.utils.CommonUtils;

/**
 * 定价日志类型处理器
 */
public class PricingTypeLogHandler {
	//日志类型，如币种
	private final String logtype;
	/**
	 * A later success for the same model overwrites the earlier one in both this map and result.
	 */
	private Map<Long, String> successInfo = new HashMap<>();
	private Map<Long, Object> result = new HashMap<>();
	//key=modelId, value=该单据上的所有日志信息
	private Map<Long, List<String>> logInfos = new HashMap<>();
	
	PricingTypeLogHandler(String logtype){
		this.logtype = logtype;
	}
	
	public String getLogtype() {
		return logtype;
	}

	public void logFailInfo(long modelId, String pricingkey, String failReason) {
		StringBuilder info = new StringBuilder();
		// For key A and reason R, the line reads A, a space, the localized fail mark, a colon, and
		// then R.
		info.append(pricingkey)
		.append(' ').append(ResManager.loadKDString("【失败】", "FailMark", "scmc-ism-form"))
		.append(':').append(failReason);
		logInfo(modelId, info.toString());
	}
	
	public void logSuccessInfo(long modelId, String pricingkey, Object value) {
		successInfo.put(modelId, pricingkey);
		result.put(modelId, value);
	}
	
	private void logInfo(long modelId, String info) {
		List<String> infos = logInfos.get(modelId);
		if (infos == null) {
			infos = new ArrayList<>();
			logInfos.put(modelId, infos);
		}
		infos.add(info);
	}
	
	public Map<Long, Object> getResult() {
		return result;
	}
	
	/** 
	 * 获取定价行的日志信息。
	 */
	public Map<Long, List<String>> getLogInfos() {
		Map<Long, List<String>> maps = new HashMap<>();
		
		for (Map.Entry<Long, List<String>> entryInfo : logInfos.entrySet()) {
			CommonUtils.mapGetListValue(maps, entryInfo.getKey()).addAll(entryInfo.getValue());
		}

		String successMark = ResManager.loadKDString("【成功】", "SuccessMark", "scmc-ism-form");
		for (Map.Entry<Long, String> entryInfo : successInfo.entrySet()) {
			Long entryId = entryInfo.getKey();
			String successKey = entryInfo.getValue();
			StringBuilder info = new StringBuilder();
			info.append(successKey).append(' ').append(successMark);
			CommonUtils.mapGetListValue(maps, entryId).add(info.toString());
		}
		
		return maps;
	}

	public void markSucceededFail(long modelId, String failReason) {
		// With no prior success the key is null, and StringBuilder writes it as the text null.
		String pricingkey = successInfo.remove(modelId);
		logFailInfo(modelId, pricingkey, failReason);
	}
	
	public String getLogInfo() {
		// Shows failure lines only; successes appear only in getLogInfos.
		return logInfos.toString();
	}
	
}
