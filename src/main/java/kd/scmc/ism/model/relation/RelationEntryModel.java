/*
 * Represents one row of a relation plan's detail. It carries the row's supplier and demand ids,
 * the parameter match result and generation info for each side, and a link to the owning plan
 * model. The head link is package-private and is set when AbstractRelationModel.addEntry adds the
 * entry.
 */
package kd.scmc.ism.model.relation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.common.model.args.GenerateTuple;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.model.match.entity.MatchResult;
import kd.scmc.ism.model.match.unit.impl.SettleParamMatchUnit;

public class RelationEntryModel {

	private AbstractRelationModel headModel;

	private Long supplierId;
	private Long demandId;
	private DynamicObject relationEntryObj;

	private GenerateTuple supplierGenInfo;
	private GenerateTuple demandGenInfo;
	private MatchResult<SettleParamMatchUnit> supplierParamMU;
	private MatchResult<SettleParamMatchUnit> demandParamMU;

	public static RelationEntryModel create(DynamicObject relationEntryObj) {
		// The ids come from the primary keys of the row's "supplier" and "demand" objects.
		Long supplierId = DynamicObjectUtil.getPkValue(relationEntryObj.getDynamicObject("supplier"));
		Long demandId = DynamicObjectUtil.getPkValue(relationEntryObj.getDynamicObject("demand"));
		return new RelationEntryModel(supplierId, demandId, relationEntryObj);
	}

	public RelationEntryModel(Long supplierId, Long demandId, DynamicObject relationEntryObj) {
		this.supplierId = supplierId;
		this.demandId = demandId;
		this.relationEntryObj = relationEntryObj;
	}

	public MatchResult<SettleParamMatchUnit> getSettleParamMU() {
		// Returns the supplier-side result, which equals the demand side only until one side is
		// replaced on its own.
		return supplierParamMU;
	}

	public void setSettleParamMU(MatchResult<SettleParamMatchUnit> settleParamMU) {
		// Sets both sides to the same result. A later call to setSupplierParamMU or
		// setDemandParamMU overrides one side, while calling this afterward overwrites both.
		this.supplierParamMU = settleParamMU;
		this.demandParamMU = settleParamMU;
	}

	public void setDemandParamMU(MatchResult<SettleParamMatchUnit> demandParamMU) {
		this.demandParamMU = demandParamMU;
	}

	public void setSupplierParamMU(MatchResult<SettleParamMatchUnit> supplierParamMU) {
		this.supplierParamMU = supplierParamMU;
	}

	public MatchResult<SettleParamMatchUnit> getDemandParamMU() {
		return demandParamMU;
	}

	public MatchResult<SettleParamMatchUnit> getSupplierParamMU() {
		return supplierParamMU;
	}

	public Long getSupplierId() {
		return supplierId;
	}

	public Long getDemandId() {
		return demandId;
	}

	public DynamicObject getObj() {
		return relationEntryObj;
	}

	public AbstractRelationModel getHeadModel() {
		return headModel;
	}

	/**
	 * 内部才能设置关联的信息
	 */
	void setHeadModel(AbstractRelationModel headModel) {
		this.headModel = headModel;
	}

	public GenerateTuple getSupplierGenInfo() {
		return supplierGenInfo;
	}

	public void setSupplierGenInfo(GenerateTuple supplierGenInfo) {
		this.supplierGenInfo = supplierGenInfo;
	}

	public GenerateTuple getDemandGenInfo() {
		return demandGenInfo;
	}

	public void setDemandGenInfo(GenerateTuple demandGenInfo) {
		this.demandGenInfo = demandGenInfo;
	}

}
