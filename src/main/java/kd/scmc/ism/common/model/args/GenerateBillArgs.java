/*
 * The immutable input for one bill generation. It wraps a relation model and, for supplier or
 * demand generation, one relation entry, and tags it with the generation type. Getters read the
 * source bill, its rows and the relation objects through the wrapped models.
 */
package kd.scmc.ism.common.model.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.scmc.ism.common.consts.config.SettleLogConsts;
import kd.scmc.ism.model.bill.impl.SettleBillModel;
import kd.scmc.ism.model.relation.AbstractRelationModel;
import kd.scmc.ism.model.relation.RelationEntryModel;

/**
 * 生成单据的参数：源单、关联方案及其明细行、生成类型（供应、需求、外部）
 */
public class GenerateBillArgs {

	private final AbstractRelationModel relModel;

	/**
	 * 关联方案明细，生成外部单据时为空
	 */
	private final RelationEntryModel entryModel;

	/**
	 * 生成类型：supplier / demand / toouter
	 */
	private final String genType;

	/**
	 * Private, so the generation type can only be one of the three set by the factory methods.
	 */
	private GenerateBillArgs(AbstractRelationModel relModel, RelationEntryModel entryModel, String genType) {
		this.relModel = relModel;
		this.entryModel = entryModel;
		this.genType = genType;
	}

	/**
	 * 供应方单据的生成参数
	 */
	public static GenerateBillArgs createSupArgs(AbstractRelationModel relModel, RelationEntryModel entryModel) {
		return new GenerateBillArgs(relModel, entryModel, SettleLogConsts.RELATION_TYPE_SUPPLIER);
	}

	/**
	 * 需求方单据的生成参数
	 */
	public static GenerateBillArgs createDemArgs(AbstractRelationModel relModel, RelationEntryModel entryModel) {
		return new GenerateBillArgs(relModel, entryModel, SettleLogConsts.RELATION_TYPE_DEMAND);
	}

	/**
	 * 外部单据的生成参数
	 */
	public static GenerateBillArgs createToOutArgs(AbstractRelationModel relModel) {
		// Outer-bill arguments carry no entry model. Both entry getters then return null, and
		// callers must allow for that.
		return new GenerateBillArgs(relModel, null, SettleLogConsts.RELATION_TYPE_TOOUTER);
	}

	/**
	 * 源单模型
	 */
	public SettleBillModel getModel() {
		return relModel.getBillModel();
	}

	/**
	 * 源单实体
	 */
	public String getSourceBillType() {
		// Read from the same bill model that getModel() returns, so the two always agree.
		return relModel.getBillModel().getBillEntityType();
	}

	/**
	 * 关联方案匹配的源单行（新列表，按加入顺序）
	 */
	public List<ListSelectedRow> getRows() {
		// Adding to or removing from the returned list does not touch relModel's rows. The row
		// objects themselves are still shared.
		return new ArrayList<>(relModel.getRows().values());
	}

	/**
	 * 关联方案对象
	 */
	public DynamicObject getSettleRelations() {
		return relModel.getRelationObj();
	}

	/**
	 * 关联方案明细对象，生成外部单据时为空
	 */
	public DynamicObject getEntrySettlerelation() {
		return entryModel == null ? null : entryModel.getObj();
	}

	public RelationEntryModel getEntryModel() {
		return entryModel;
	}

	public String getGenType() {
		return genType;
	}
}
