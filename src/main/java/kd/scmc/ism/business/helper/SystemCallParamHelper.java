/*
 * Reads switch parameters. isEnable loads one record by number from the given entity through the
 * cached loader and reports its enable flag. isPurInPrice applies this to INV0002 in
 * sbs_scmcapplevelparam.
 */
package kd.scmc.ism.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public class SystemCallParamHelper {

	private static final String ENABLE = "enable";
	private static final String NUMBER ="number";

	private static final String ENTITY_SCMC_PARAM = "sbs_scmcapplevelparam";

	public static final String PARAM_PUR_IN_PRICE = "INV0002";

	/**
	 * 是否启用参数
	 * @param paramNumber 关联sbs_scmcapplevelparam（通用参数）
	 * @return
	 */
	@SdkDeprecated
	public static boolean isEnable(String entityNumber, String paramNumber){
		// Only the enable field is loaded, from the cache-backed loader rather than a direct
		// query.
		DynamicObject systemCallParam = BusinessDataServiceHelper.loadSingleFromCache(entityNumber, ENABLE, new QFilter(NUMBER, "=", paramNumber).toArray());
		// No matching record counts as disabled, so the result is false instead of an error.
		return systemCallParam != null && systemCallParam.getBoolean(ENABLE);
	}

	public static boolean isPurInPrice(){
		return SystemCallParamHelper.isEnable(ENTITY_SCMC_PARAM, PARAM_PUR_IN_PRICE);
	}

}
