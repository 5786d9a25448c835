/*
 * Gathers from the settle relations' group conditions which model fields are matched by group and
 * which group ids each group entity needs, then collects the bills' data ids for those fields. The
 * bookkeeping lives in AbstractDataCollector through addModelField, getGroupIdsMap and
 * collectData, so fields and groups must be registered before collectData reads the models.
 */
package kd.scmc.ism.model.group.rel.collect;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.scmc.ism.business.helper.CtrlInfoChecker;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.model.bill.impl.SettleBillModel;
import kd.scmc.ism.model.group.expr.GroupMatchCondtionExpression;

/**
 * 结算路径分组条件收集：按结算路径的分组匹配条件（gmatchconditions）收集单据上的主数据和条件中的分组
 */
public class GroupConditionCollector extends AbstractDataCollector {

	public static GroupConditionCollector create(CtrlInfoChecker ctrlInfoChecker) {
		GroupConditionCollector collector = new GroupConditionCollector();
		collector.setChecker(ctrlInfoChecker);
		return collector;
	}

	private GroupConditionCollector() {
	}

	@Override
	public void collect(Collection<SettleBillModel> models, Collection<DynamicObject> dynaObjs) {
		// Both bills and relations are needed; if either is empty, nothing is registered.
		if (CommonUtils.collectionIsEmpty(models) || CommonUtils.collectionIsEmpty(dynaObjs)) {
			return;
		}
		MainEntityType modelEntity = EntityMetadataCache.getDataEntityType("ism_billmapcfg");
		for (DynamicObject relation : dynaObjs) {
			DynamicObjectCollection conditions = relation.getDynamicObjectCollection("gmatchconditions");
			if (conditions == null) {
				continue;
			}
			for (DynamicObject condition : conditions) {
				String modelKey = condition.getString("conditiondimkey");
				IDataEntityProperty property = modelEntity.findProperty(modelKey);
				// Only basedata fields of the model can be matched by group.
				if (!(property instanceof BasedataProp)) {
					continue;
				}
				addModelField(modelKey);
				String groupEntity = GroupMatchCondtionExpression
						.getGroupEntity(((BasedataProp) property).getBaseEntityId());
				// Group ids from all conditions on the same group entity accumulate in one set;
				// for example, two conditions on a bd_material field with [1,2] and [2,3] give
				// bd_materialgroup {1,2,3}.
				CommonUtils.mapGetSetValue(getGroupIdsMap(), groupEntity)
						.addAll(GroupMatchCondtionExpression.parseGroupIds(condition.getString("conditionvaluestr_tag")));
			}
		}
		// Runs once, after every relation has been scanned, so data ids are collected for the full
		// set of registered fields.
		collectData(models);
	}
}
