/*
 * Turns one settlement-judgement config row into a rule for a single bill type. It keeps the field
 * paths for the settle org, the owner org and the settlement relation, plus the priority, a filter
 * and a judge-type flag. For each org path, it looks up in the bill's metadata the field that
 * stores that org's type. getNeedQueryKeys tells the caller which bill fields to query so the rule
 * can be checked in memory. Instances are made only through build.
 */
package kd.scmc.ism.model.core.judge;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.orm.query.QFilter;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.common.utils.control.FilterGridUtils;

import org.apache.commons.lang.StringUtils;

//处理器
public class SettleNeoJudgeHandler implements Comparable<SettleNeoJudgeHandler> {
	private Long id;
	private String billtype;
	private int priority = 0;
	private String settleOrgKey;
	private String settleOrgTypeKey;
	private String ownerOrgKey;
	private String ownerOrgTypeKey;
	private String settleRelationKey;
	private BOSExpression expr;
	private QFilter filter;
	private boolean isOrgPresent = false;

	/**
	 * Builds a handler from a config row; a null row yields a handler whose keys, expression and
	 * filter are all null.
	 */
	public static SettleNeoJudgeHandler build(DynamicObject settleJudgecfg) {
		SettleNeoJudgeHandler handler = new SettleNeoJudgeHandler();
		handler.init(settleJudgecfg);
		return handler;
	}

	private SettleNeoJudgeHandler() {

	}

	private void init(DynamicObject o) {
		if (o == null)
			return;
		this.id = o.getLong("id");
		this.billtype = o.getString("bill");

		// The bill entity metadata is loaded once and reused to resolve both org paths.
		MainEntityType e = EntityMetadataCache.getDataEntityType(billtype);
		settleOrgKey = o.getString("balanceorg");
		if (settleOrgKey != null) {
			// The type field comes from the property found under the path's last key; if none is
			// returned, the type key stays null and the type test in checkCanSettle is skipped.
			String lastKey = DynamicObjectUtil.getLastKey(settleOrgKey);
			IDataEntityProperty findProperty = e.findProperty(lastKey);
			String itemClasstype = DynamicObjectUtil.getItemClasstype(findProperty);
			if (itemClasstype != null) {
				this.settleOrgTypeKey = itemClasstype;
			}
		}

		ownerOrgKey = o.getString("ownerorg");
		if (ownerOrgKey != null) {
			String lastKey = DynamicObjectUtil.getLastKey(ownerOrgKey);
			IDataEntityProperty findProperty = e.findProperty(lastKey);
			String itemClasstype = DynamicObjectUtil.getItemClasstype(findProperty);
			if (itemClasstype != null) {
				this.ownerOrgTypeKey = itemClasstype;
			}

		}
		settleRelationKey = o.getString("settlerelation");
		priority = o.getInt("priority");
		// The same filter text feeds two forms: a formula for in-memory matching and a QFilter
		// that is pushed into the query when only one rule exists.
		String filterStr = o.getString("billfilterstr_tag");
		if (StringUtils.isNotEmpty(filterStr)) {
			expr = FilterGridUtils.filterTextToExpression(billtype, filterStr);
			this.filter = FilterGridUtils.filterTextToQfilter(billtype, filterStr);
		}
		// Judge type "1" turns on the check that the two orgs belong to different corporations.
		isOrgPresent = "1".equals(o.getString("judgetype"));

	}

	/**
	 * Unset keys add null to the set; getBillHandler removes null and empty keys before querying.
	 * The expression's variables are included so that every formula input is present on the
	 * queried row.
	 */
	public Set<String> getNeedQueryKeys() {
		Set<String> fields = new HashSet<>(32);
		fields.add(this.settleOrgKey);
		fields.add(this.settleOrgTypeKey);
		fields.add(this.ownerOrgKey);
		fields.add(this.ownerOrgTypeKey);
		fields.add(this.settleRelationKey);
		if (expr != null) {
			fields.addAll(expr.getVars());
		}
		return fields;
	}

	public boolean isConfigSettleRelation() {
		return StringUtils.isNotEmpty(getSettleRelationKey());
	}

	/**
	 * Both org keys are required, because a missing one would make checkCanSettle read an empty
	 * path.
	 */
	public boolean isConfigSupAndDem() {
		return StringUtils.isNotEmpty(getOwnerOrgKey()) && StringUtils.isNotEmpty(getSettleOrgKey());
	}

	/**
	 * The subtraction puts higher priority first: with priorities 2 and 5, comparing the 2 against
	 * the 5 gives 5 - 2 = 3 > 0, so the 2 sorts after the 5.
	 */
	@Override
	public int compareTo(SettleNeoJudgeHandler o) {
		return o.priority - this.priority;
	}

	public String getOwnerOrgKey() {
		return ownerOrgKey;
	}

	public String getSettleOrgKey() {
		return settleOrgKey;
	}

	public String getSettleRelationKey() {
		return settleRelationKey;
	}

	public Long getId() {
		return id;
	}

	public BOSExpression getExpr() {
		return expr;
	}

	public String getOwnerOrgTypeKey() {
		return ownerOrgTypeKey;
	}

	public String getSettleOrgTypeKey() {
		return settleOrgTypeKey;
	}

	public QFilter getFilter() {
		return filter;
	}

	public boolean isOrgPresent() {
		return isOrgPresent;
	}
}
