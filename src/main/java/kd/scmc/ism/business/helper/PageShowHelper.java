/*
 * Builds show parameters for the conversion-rule editors, the condition editor and filtered lists,
 * and opens pages directly for selecting fields, reporting an operation result or viewing a
 * record. The field selector gets a tree built from the entity's metadata: header fields under the
 * root and each entry's fields under an entry node, with every inclusion decision left to the
 * supplied IColsSelectStrategy. The parameter builders return without showing anything, so callers
 * can add custom parameters before calling showForm. Record views always open read-only in a new
 * main tab.
 */
package kd.scmc.ism.business.helper;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.scmc.ism.common.selectstrategy.IColsSelectStrategy;

/**
 * 页面展示助手类：构建打开页面的参数，或直接在视图上打开页面
 */
public class PageShowHelper {

	/**
	 * 转换规则设置页面
	 */
	public static final String BOTP_RULE_FORM = "botp_convertruleedit";

	/**
	 * 跨云跨环境转换规则设置页面
	 */
	public static final String CT_BOTP_RULE_FORM = "ct_botp_convertruleedit";

	/**
	 * 条件（表达式）设置页面
	 */
	public static final String CONDITION_FORM = "botp_crcondition";

	/**
	 * 字段选择页面：返回选中字段的JSON数组 [{id, text}]
	 */
	public static final String SELECT_COLS_FORM = "ism_selectcols";

	private PageShowHelper() {
	}

	/**
	 * 转换规则设置页面参数
	 * 
	 * @param srcEntity 源单实体标识
	 * @param tgtEntity 目标单实体标识
	 * @param ruleId    转换规则ID
	 * @return 页面参数
	 */
	public static FormShowParameter getBotpRuleParam(String srcEntity, String tgtEntity, Object ruleId) {
		FormShowParameter param = new FormShowParameter();
		param.setFormId(BOTP_RULE_FORM);
		// The rule ID is set both as the page primary key and as the ruleid parameter.
		param.setPkId(ruleId);
		param.setStatus(OperationStatus.EDIT);
		param.setCustomParam("SourceBill", srcEntity);
		param.setCustomParam("TargetBill", tgtEntity);
		param.setCustomParam("ruleid", ruleId);
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		return param;
	}

	/**
	 * 跨云跨环境转换规则设置页面参数
	 * 
	 * @param sourceMap 源单信息
	 * @param targetMap 目标单信息
	 * @param ruleId    转换规则ID
	 * @return 页面参数
	 */
	public static FormShowParameter getCtBotpRuleParam(Map<String, String> sourceMap, Map<String, String> targetMap,
			Object ruleId) {
		FormShowParameter param = new FormShowParameter();
		param.setFormId(CT_BOTP_RULE_FORM);
		param.setPkId(ruleId);
		param.setStatus(OperationStatus.EDIT);
		// Source entries are applied before target entries, so a key present in both takes the
		// target's value; ruleid is set last and overrides either.
		for (Map.Entry<String, String> entry : sourceMap.entrySet()) {
			param.setCustomParam(entry.getKey(), entry.getValue());
		}
		for (Map.Entry<String, String> entry : targetMap.entrySet()) {
			param.setCustomParam(entry.getKey(), entry.getValue());
		}
		param.setCustomParam("ruleid", ruleId);
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		return param;
	}

	/**
	 * 条件设置页面参数，由调用方补充条件相关的自定义参数
	 * 
	 * @param closeCallBack 关闭回调
	 * @return 页面参数
	 */
	public static FormShowParameter getConditionParam(CloseCallBack closeCallBack) {
		FormShowParameter param = new FormShowParameter();
		param.setFormId(CONDITION_FORM);
		param.setCaption(ResManager.loadKDString("条件设置", "PageShowHelper_0", "scmc-ism-business"));
		param.setCloseCallBack(closeCallBack);
		param.getOpenStyle().setShowType(ShowType.Modal);
		return param;
	}

	/**
	 * 列表页面参数
	 * 
	 * @param entity 列表实体标识
	 * @param filter 列表过滤条件
	 * @return 页面参数
	 */
	public static ListShowParameter getBaseDataListParam(String entity, QFilter filter) {
		ListShowParameter param = new ListShowParameter();
		// The generic list form bos_list shows the given entity; a null filter leaves the list
		// filter parameter untouched.
		param.setFormId("bos_list");
		param.setBillFormId(entity);
		if (filter != null) {
			param.getListFilterParameter().setFilter(filter);
		}
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		return param;
	}

	/**
	 * 打开字段选择页面：按选择策略列出实体的字段
	 * 
	 * @param view          当前视图
	 * @param entity        实体标识
	 * @param strategy      字段选择策略
	 * @param caption       页面标题
	 * @param closeCallBack 关闭回调，返回选中字段的JSON数组 [{id, text}]
	 */
	public static void showSelectColsPage(IFormView view, String entity, IColsSelectStrategy strategy, String caption,
			CloseCallBack closeCallBack) {
		// The tree is serialized to JSON and passed as treenodes together with the entity number.
		TreeNode root = buildColsTree(entity, strategy);

		FormShowParameter param = new FormShowParameter();
		param.setFormId(SELECT_COLS_FORM);
		param.setCaption(caption);
		param.setCustomParam("entitynumber", entity);
		param.setCustomParam("treenodes", SerializationUtils.toJsonString(root));
		param.setCloseCallBack(closeCallBack);
		param.getOpenStyle().setShowType(ShowType.Modal);
		view.showForm(param);
	}

	/**
	 * 按选择策略构建实体的字段树：单据头字段挂在根节点下，分录字段挂在分录节点下
	 */
	private static TreeNode buildColsTree(String entity, IColsSelectStrategy strategy) {
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
		// The root node has an empty parent ID and shows the entity's display name, or the entity
		// key when it has none.
		String rootText = entityType.getDisplayName() == null ? entity : entityType.getDisplayName().getLocaleValue();
		TreeNode root = strategy.getTreeNode("", entity, rootText);
		for (IDataEntityProperty pro : entityType.getProperties()) {
			// Entry properties skip the header checks here; buildEntryNode applies the strategy to
			// the entry and to its fields separately.
			if (pro instanceof EntryProp) {
				buildEntryNode(root, (EntryProp) pro, strategy);
			} else if (strategy.fixedFilter(pro) && strategy.filterPro(pro)) {
				if (pro instanceof BasedataProp) {
					if (strategy.filterBaseDataPro((BasedataProp) pro)) {
						strategy.buildNode4BaseData(root, (BasedataProp) pro, true);
					}
				} else {
					strategy.buildNode4Head(root, pro);
				}
			}
		}
		return root;
	}

	private static void buildEntryNode(TreeNode root, EntryProp entryProp, IColsSelectStrategy strategy) {
		// Only collections whose item type is an entry type are listed; any other collection
		// returns without a node.
		if (!(entryProp.getDynamicCollectionItemPropertyType() instanceof EntryType)) {
			return;
		}
		EntryType entryType = (EntryType) entryProp.getDynamicCollectionItemPropertyType();
		if (!strategy.filterEntryPro(entryType)) {
			return;
		}
		String entryText = entryType.getDisplayName() == null ? entryType.getName()
				: entryType.getDisplayName().getLocaleValue();
		TreeNode entryNode = strategy.getTreeNode(root.getId(), entryType.getName(), entryText);
		for (IDataEntityProperty pro : entryType.getProperties()) {
			// Nested entries are skipped, so only one entry level appears, and the remaining
			// fields face the same checks as header fields.
			if (pro instanceof EntryProp || !strategy.fixedFilter(pro) || !strategy.filterPro(pro)) {
				continue;
			}
			if (pro instanceof BasedataProp) {
				if (strategy.filterBaseDataPro((BasedataProp) pro)) {
					// Both the root and the entry node are passed to the strategy for basedata
					// fields, as for the plain entry fields below.
					strategy.buildNode4BaseData(root, entryNode, (BasedataProp) pro, true);
				}
			} else {
				strategy.buildNode4Entry(root, entryNode, pro);
			}
		}
		// The entry node is attached only after its fields are built, and only when it has
		// children, so an entry whose fields are all filtered out does not appear.
		if (entryNode.getChildren() != null && !entryNode.getChildren().isEmpty()) {
			root.addChild(entryNode);
		}
	}

	/**
	 * 展示操作结果：逐单据列出失败原因
	 * 
	 * @param view        当前视图
	 * @param failReasons 单据编号 - 失败原因
	 */
	public static void showOperResult(IFormView view, Map<String, Object> failReasons) {
		// Null or empty reasons count as full success and show a notification instead of a message
		// dialog.
		if (failReasons == null || failReasons.isEmpty()) {
			view.showSuccessNotification(ResManager.loadKDString("操作成功。", "PageShowHelper_1", "scmc-ism-business"));
			return;
		}
		StringBuilder detail = new StringBuilder();
		// One line per bill in the map's iteration order, each ending with a newline; the count in
		// the title is the map size, so two entries report 2 failed bills.
		for (Map.Entry<String, Object> failReason : failReasons.entrySet()) {
			detail.append(String.format(ResManager.loadKDString("单据%1$s：%2$s", "PageShowHelper_2", "scmc-ism-business"),
					failReason.getKey(), failReason.getValue()));
			detail.append('\n');
		}
		String msg = String.format(ResManager.loadKDString("共%s张单据操作失败。", "PageShowHelper_3", "scmc-ism-business"),
				failReasons.size());
		view.showMessage(msg, detail.toString(), MessageTypes.Default);
	}

	/**
	 * 打开基础资料（或任意单据）的编辑页面
	 * 
	 * @param view   当前视图
	 * @param entity 实体标识
	 * @param pkId   数据ID
	 */
	public static void showBaseEdit(IFormView view, String entity, Object pkId) {
		FormShowParameter param = new FormShowParameter();
		param.setFormId(entity);
		param.setPkId(pkId);
		// The page opens in view status, so the record is shown read-only.
		param.setStatus(OperationStatus.VIEW);
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		view.showForm(param);
	}

	/**
	 * 打开单据的编辑页面
	 * 
	 * @param view 当前视图
	 * @param bill 单据
	 */
	public static void showBillEdit(IFormView view, DynamicObject bill) {
		// Uses the bill's entity name as the form ID and its primary key, so the same view-mode
		// page as showBaseEdit opens.
		showBaseEdit(view, bill.getDataEntityType().getName(), bill.getPkValue());
	}
}
