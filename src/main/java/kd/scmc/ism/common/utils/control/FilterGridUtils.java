/*
 * Turns the JSON saved by a condition editor into either a BOSExpression or a QFilter for a given
 * entity. Every public method first deserializes the text into a CRCondition. Expression
 * conversion then takes the script generated by FilterBuilder. Query conversion runs buildFilter
 * and returns the resulting QFilter. The audit variant first removes rows on the bill status
 * field, so a bill can be tested against the condition before its status changes.
 */
package kd.scmc.ism.common.utils.control;

import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.orm.query.QFilter;

/**
 * 过滤条件文本（条件编辑器保存的 JSON）转换工具
 */
public class FilterGridUtils {

	private FilterGridUtils() {
	}

	/**
	 * 过滤条件文本转为表达式
	 *
	 * @param entity 单据实体
	 * @param filterStr 过滤条件文本
	 * @return 表达式
	 */
	public static BOSExpression filterTextToExpression(String entity, String filterStr) {
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
		CRCondition condition = parseCondition(filterStr);
		return buildExpression(entityType, condition);
	}

	/**
	 * 过滤条件文本转为表达式，按审核依据转换：去掉单据状态字段上的条件，
	 * 用于判断单据在审核前是否满足条件
	 *
	 * @param entity 单据实体
	 * @param filterStr 过滤条件文本
	 * @return 表达式
	 */
	public static BOSExpression filterTextToExpressionByAudit(String entity, String filterStr) {
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
		CRCondition condition = parseCondition(filterStr);
		// Only a bill entity type has a bill status field; any other entity type, or a condition
		// without a filter part, is converted unchanged.
		if (entityType instanceof BillEntityType && condition.getFilterCondition() != null) {
			String billStatusKey = ((BillEntityType) entityType).getBillStatus();
			if (StringUtils.isNotEmpty(billStatusKey)) {
				// removeIf edits the condition in place; the condition was parsed inside this
				// call, so nothing outside it sees the change.
				condition.getFilterCondition().getFilterRow()
						.removeIf(row -> billStatusKey.equals(row.getFieldName()));
			}
		}
		return buildExpression(entityType, condition);
	}

	/**
	 * 过滤条件文本转为查询条件；条件行按先后顺序以各行的逻辑（与/或）连接
	 *
	 * @param entity 单据实体
	 * @param filterStr 过滤条件文本
	 * @return 查询条件，无条件行时返回 null
	 */
	public static QFilter filterTextToQfilter(String entity, String filterStr) {
		CRCondition condition = parseCondition(filterStr);
		// An absent or empty condition yields null rather than a match-all filter, so callers must
		// treat null as no restriction.
		if (condition.getFilterCondition() == null) {
			return null;
		}
		List<SimpleFilterRow> rows = condition.getFilterCondition().getFilterRow();
		if (rows == null || rows.isEmpty()) {
			return null;
		}
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
		FilterBuilder builder = new FilterBuilder(entityType, condition.getFilterCondition());
		builder.buildFilter();
		return builder.getQFilter();
	}

	private static CRCondition parseCondition(String filterStr) {
		return SerializationUtils.fromJsonString(filterStr, CRCondition.class);
	}

	private static BOSExpression buildExpression(MainEntityType entityType, CRCondition condition) {
		FilterBuilder builder = new FilterBuilder(entityType, condition.getFilterCondition());
		String[] script = builder.buildFilterScript();
		// Only the first element of the generated script array is used as the expression text.
		return new BOSExpression(script[0]);
	}
}
