/*
 * Holds one relation plan object matched for a settle bill, along with its per-entry relation
 * models, the selected bill entry rows and the generation results. Subclasses set the supplier and
 * demand ids and add entries, and addEntry links each entry back to this model. When realDirect is
 * set, it takes the place of the plan's "bizdirect" in isDemFrist and can invert the output order
 * in isGenOutFrist.
 */
package kd.scmc.ism.model.relation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.scmc.ism.common.model.args.BillSettleGenResult;
import kd.scmc.ism.common.model.args.GenerateTuple;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.model.bill.impl.SettleBillModel;

/**
 * <h1> 关联方案模型抽象类
 */
public abstract class AbstractRelationModel {

	private String key = null;

	/**
	 * 关联方案对象
	 */
	private final DynamicObject relationObj;

	/**
	 * 关联方案明细
	 */
	private List<RelationEntryModel> relationEntries = new ArrayList<>(16);

	/**
	 * 当前单据对象
	 */
	private final SettleBillModel billModel;

	/**
	 * Keyed by bill entry id in insertion order; adding an id again replaces its row but keeps its
	 * place.
	 */
	private Map<Long, ListSelectedRow> rows = new LinkedHashMap<>(16);

	private Long supplierId;
	private Long demandId;

	private BillSettleGenResult bsResult;

	private String realDirect;

	private GenerateTuple toOutGenInfo;

	protected AbstractRelationModel(DynamicObject relationObj, SettleBillModel billModel) {
		this.billModel = billModel;
		this.relationObj = relationObj;
	}

	/**
	 * 出库单优先
	 */
	public boolean isGenOutFrist() {
		// Example: with gensequence "A", bizdirect "G" and realDirect "R" the result is false;
		// with realDirect unset it is true. Only the "G" plan with a real direction of "R" flips
		// the order.
		boolean outIsFirst = "A".equals(getRelationObj().getString("gensequence"));
		String settleRelationDirect = getRelationObj().getString("bizdirect");
		if ("G".equals(settleRelationDirect)&&"R".equals(realDirect)) {
			return !outIsFirst;
		}
		return outIsFirst;
	}

	/**
	 * 需求优先
	 */
	public boolean isDemFrist() {
		// A null or empty realDirect falls back to the plan's own direction.
		if(StringUtils.isNotEmpty(this.realDirect)) {
			return "R".equals(this.realDirect);
		}
		return "R".equals(getRelationObj().getString("bizdirect"));
	}

	/**
	 * 获取关联清单明细
	 */
	public List<DynamicObject> getRelationDetails() {
		return relationObj.getDynamicObjectCollection("settlerelationdetail");
	}

	public DynamicObject getToOutGenPlan() {
		return relationObj.getDynamicObject("tooutgenerateplan");
	}

	/**
	 * 添加行
	 */
	public void addRow(Long entryId) {
		ListSelectedRow row = new ListSelectedRow();
		// Each row points to this bill, its entry collection key and the given entry id.
		row.setPrimaryKeyValue(billModel.getId());
		row.setEntryEntityKey(billModel.getEntryKeyField());
		row.setEntryPrimaryKeyValue(entryId);
		rows.put(entryId, row);
	}

	protected void setSupplierId(Long supplierId) {
		this.supplierId = supplierId;
	}

	protected void setDemandId(Long demandId) {
		this.demandId = demandId;
	}

	protected void addEntry(RelationEntryModel entryModel) {
		entryModel.setHeadModel(this);
		relationEntries.add(entryModel);
	}

	public Long getDemandId() {
		return demandId;
	}

	public Long getSupplierId() {
		return supplierId;
	}

	public List<RelationEntryModel> getRelationEntries() {
		return relationEntries;
	}

	public DynamicObject getRelationObj() {
		return relationObj;
	}

	public SettleBillModel getBillModel() {
		return billModel;
	}

	public Map<Long, ListSelectedRow> getRows() {
		return rows;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getKey() {
		// The key is derived lazily from the plan's primary key; a value set through setKey is
		// kept instead.
		if (key == null) {
			key = String.valueOf(DynamicObjectUtil.getPkValue(relationObj));
		}
		return key;
	}

	public void setResult(BillSettleGenResult bsResult) {
		this.bsResult = bsResult;
	}

	public BillSettleGenResult getBsResult() {
		return bsResult;
	}


	public String getRealDirect() {
		return realDirect;
	}

	public void setRealDirect(String realDirect) {
		this.realDirect = realDirect;
	}

	public GenerateTuple getToOutGenInfo() {
		return toOutGenInfo;
	}

	public void setToOutGenInfo(GenerateTuple toOutGenInfo) {
		this.toOutGenInfo = toOutGenInfo;
	}



}
