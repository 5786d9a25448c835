/*
 * Loads, in one cache query, the settlement-relation records one settlement plan needs. These are
 * the records named by id, plus those linking the given supplier settle orgs to the given demand
 * owners on a non-dynamic path, keeping only enabled, non-tenant records. The private constructor
 * means instances come from build, which loads at once.
 */
package kd.scmc.ism.model.match.loader.impl;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ism.model.match.loader.AbstractBaseDataLoader;

/**
 * 结算关系加载器
 * 一次读取一个结算方案所需要的数据
 *
 */
public class SettleRelationLoader extends AbstractBaseDataLoader {

	
	/**
	 * 根据对应的需求方和供应方以及单据结算关系构建数据加载器
	 * @param supplierIds
	 * @param demandIds
	 * @param relationIds
	 */
	public static SettleRelationLoader build(final Collection<Object> supplierIds,
			final Collection<Object> demandIds,
			final Collection<Object> relationIds) {
		SettleRelationLoader loader = new SettleRelationLoader();
		// Loading happens at build time, so the returned loader already holds its records.
		loader.load(supplierIds,demandIds,relationIds);
		return loader;
	}
	
	private SettleRelationLoader() {
		super();
	}
	
	public void load(final Collection<Object> supplierIds,final Collection<Object> demandIds,final Collection<Object> relationIds) {
	  			
		QFilter idQFilter = new QFilter("id","in",relationIds);
		QFilter supDmdFilter = new QFilter("settleorg","in",supplierIds)
									.and("owner","in",demandIds)
									.and("isdynapath","=",Boolean.FALSE);
		
		QFilter commonQFilter = new QFilter("enable","=",Boolean.TRUE);
		QFilter isCtFilter = new QFilter("istenant","=",Boolean.FALSE);
		// The id-or-pair filter is one element, and the array's other elements add the enabled and
		// non-tenant conditions to it.
		QFilter[] filters = new QFilter[]{idQFilter.or(supDmdFilter),commonQFilter,isCtFilter};
		Map<Object, DynamicObject> settleRelationObjs =BusinessDataServiceHelper.loadFromCache("ism_settlerelations",filters);
		setObjs(settleRelationObjs);
	}
}
