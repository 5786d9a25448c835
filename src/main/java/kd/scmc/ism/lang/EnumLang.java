/*
 * Maps stored combo values of the exchange-rate date source and the tax rate source to localized
 * names. Each case loads its text by a key ending in the value; for example, "2" in getTaxLang
 * loads getTaxLang_2.
 */
package kd.scmc.ism.lang;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举名称
 * <p>
 * Each method maps a stored combo value of one source enum to its name. An unknown value is
 * returned unchanged.
 */
public class EnumLang {

	/**
	 * ExrateSrcEnum
	 */
	public static String getExrateDateLang(String value) {
		String name;
		// A null value throws NullPointerException here, because a switch on a String dereferences
		// it.
		switch (value) {
			case "0":
				name = ResManager.loadKDString("业务日期", "getExrateDateLang_0", "scmc-ism-form");
				break;
			case "1":
				name = ResManager.loadKDString("单据创建日期", "getExrateDateLang_1", "scmc-ism-form");
				break;
			case "2":
				name = ResManager.loadKDString("系统日期", "getExrateDateLang_2", "scmc-ism-form");
				break;
			case "3":
				name = ResManager.loadKDString("汇率日期", "getExrateDateLang_3", "scmc-ism-form");
				break;
			default:
				name = value;
				break;
		}
		return name;
	}

	/**
	 * TaxSrcEnum
	 */
	public static String getTaxLang(String value) {
		String name;
		// A new enum value needs its own case and resource key here; without them its raw code is
		// what gets shown.
		switch (value) {
			case "0":
				name = ResManager.loadKDString("内部客户", "getTaxLang_0", "scmc-ism-form");
				break;
			case "1":
				name = ResManager.loadKDString("内部供应商", "getTaxLang_1", "scmc-ism-form");
				break;
			case "2":
				name = ResManager.loadKDString("销售价格政策", "getTaxLang_2", "scmc-ism-form");
				break;
			case "3":
				name = ResManager.loadKDString("采购价格政策", "getTaxLang_3", "scmc-ism-form");
				break;
			case "4":
				name = ResManager.loadKDString("源业务单据", "getTaxLang_4", "scmc-ism-form");
				break;
			case "5":
				name = ResManager.loadKDString("来源订单", "getTaxLang_5", "scmc-ism-form");
				break;
			case "6":
				name = ResManager.loadKDString("指定税率", "getTaxLang_6", "scmc-ism-form");
				break;
			case "7":
				name = ResManager.loadKDString("物料", "getTaxLang_7", "scmc-ism-form");
				break;
			case "8":
				name = ResManager.loadKDString("自定义插件", "getTaxLang_8", "scmc-ism-form");
				break;
			default:
				name = value;
				break;
		}
		return name;
	}
}
