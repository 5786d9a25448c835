/*
 * Adds profit-center and currency-source keys to those inherited from InterOrgSettleRule;
 * cprofitcenter here is a different key from cpprofitcenter there.
 */
package kd.scmc.ism.common.consts.config;

public class InterProfitSettleRule extends InterOrgSettleRule {
	/**
	 * 1.供应组织利润中心：pca_profitcenter
	 */
	public static final String PROFIT_CENTER = "profitcenter";
	/**
	 * 2.需求组织利润中心：pca_profitcenter
	 */
	public static final String CP_PROFIT_CENTER = "cprofitcenter";
	
	/**
	 * 币别来源
	 */
	public static final String CURRENCY_SRC = "currencysrc";
}
