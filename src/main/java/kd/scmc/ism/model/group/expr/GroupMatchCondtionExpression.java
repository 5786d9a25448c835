/*
 * Holds a conjunction of group factors, each pairing a model field with allowed group ids and a
 * group standard, and tests a bill model against all of them. create turns condition rows into
 * factors and skips incomplete rows. isMatch reads each field's value from the bill, reduces it to
 * a data id, and asks DataGroupClassfier whether that id, through its own or a parent group, hits
 * the factor's set. An expression with no factors matches every bill.
 */
package kd.scmc.ism.model.group.expr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.scmc.ism.business.helper.CtrlInfoChecker;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.model.bill.ISettleBillModel;
import kd.scmc.ism.model.group.DataGroupClassfier;

/**
 * 分组条件表达式：每个因子要求单据模型上一个字段的值属于给定分组之一（按分组标准），全部因子满足时匹配
 * <p>
 * 由结算路径的分组匹配条件（gmatchconditions）创建：conditiondimkey 为模型字段，
 * conditionvaluestr_tag 为分组ID集合的JSON文本，grouprelation 为分组标准
 */
public class GroupMatchCondtionExpression {

	/**
	 * 分组因子
	 */
	private static class Factor {
		private final String modelKey;
		private final Set<Long> groupIds;
		/**
		 * This is 0 when the row has no standard, which the classfier treats as any standard.
		 */
		private final long relationId;

		private Factor(String modelKey, Set<Long> groupIds, long relationId) {
			this.modelKey = modelKey;
			this.groupIds = groupIds;
			this.relationId = relationId;
		}
	}

	private final List<Factor> factors = new ArrayList<>(4);

	public static GroupMatchCondtionExpression create(DynamicObjectCollection entries) {
		GroupMatchCondtionExpression expr = new GroupMatchCondtionExpression();
		// Null rows give an empty expression, which matches every bill.
		if (entries == null) {
			return expr;
		}
		for (DynamicObject entry : entries) {
			String modelKey = entry.getString("conditiondimkey");
			Set<Long> groupIds = parseGroupIds(entry.getString("conditionvaluestr_tag"));
			// A row without a field or groups adds no factor.
			if (StringUtils.isEmpty(modelKey) || groupIds.isEmpty()) {
				continue;
			}
			expr.addGroupFactor(modelKey, groupIds,
					DynamicObjectUtil.getPkValue(entry.getDynamicObject("grouprelation")));
		}
		return expr;
	}

	protected void addGroupFactor(String modelKey, Set<Long> groupIds, Long relationId) {
		// A null relation id becomes 0, meaning any group standard.
		factors.add(new Factor(modelKey, groupIds, relationId == null ? 0L : relationId.longValue()));
	}

	public boolean isEmpty() {
		return factors.isEmpty();
	}

	/**
	 * 单据模型是否满足全部分组因子
	 * 
	 * @param billModel
	 *            单据模型
	 * @param classfier
	 *            分组分类器
	 * @param checker
	 *            控制信息，用于取主数据ID，可为空
	 * @return 是否匹配
	 */
	public boolean isMatch(ISettleBillModel billModel, DataGroupClassfier classfier, CtrlInfoChecker checker) {
		if (factors.isEmpty()) {
			return true;
		}
		// Reached only with at least one factor, so a missing model or classfier fails the match
		// rather than passing it.
		if (billModel == null || classfier == null) {
			return false;
		}
		for (Factor factor : factors) {
			Long dataId = getDataId(billModel.getValue(factor.modelKey), checker);
			// A missing or zero value fails its factor, and the first failing factor ends the
			// check.
			if (dataId == null || dataId.longValue() == 0L
					|| !classfier.isInGroup(factor.modelKey, dataId, factor.groupIds, factor.relationId)) {
				return false;
			}
		}
		return true;
	}

	private Long getDataId(Object value, CtrlInfoChecker checker) {
		if (value instanceof DynamicObject) {
			DynamicObject obj = (DynamicObject) value;
			// With a checker the basedata's master id is used, so grouping follows the master
			// record; without one, the object's own primary key is used.
			return checker != null ? Long.valueOf(checker.getMasterId(obj)) : DynamicObjectUtil.getPkValue(obj);
		}
		if (value instanceof Number) {
			// Numeric values are taken directly as ids; any other type, such as a string, yields
			// null and fails the factor.
			return ((Number) value).longValue();
		}
		return null;
	}

	/**
	 * 基础资料对应的分组实体，如 bd_material 的分组为 bd_materialgroup
	 */
	public static String getGroupEntity(String dataEntity) {
		// Appends group to the basedata entity code. The classfier's parent lookup and the
		// collector's group map both rely on this same rule.
		return dataEntity + "group";
	}

	/**
	 * 解析分组ID集合的JSON文本，如 [1,2,3]
	 */
	public static Set<Long> parseGroupIds(String idsStr) {
		Set<Long> ids = new HashSet<>(16);
		if (StringUtils.isEmpty(idsStr)) {
			return ids;
		}
		// Parsed as a set, so duplicate ids collapse.
		Collection<?> values = SerializationUtils.fromJsonString(idsStr, Set.class);
		if (values == null) {
			return ids;
		}
		for (Object value : values) {
			if (value instanceof Number) {
				ids.add(((Number) value).longValue());
			} else if (value != null && String.valueOf(value).matches("-?\\d+")) {
				ids.add(Long.valueOf(String.valueOf(value)));
			}
		}
		return ids;
	}
}
