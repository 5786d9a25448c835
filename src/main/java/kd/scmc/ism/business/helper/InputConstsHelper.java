/*
 * Opens the pages used to enter a constant or pick a condition field for a property, and decodes
 * their close callbacks into an InputConstsResult. Basedata properties get an F7 list of the base
 * entity. Other properties get the constant form with a field type and, for combos, the option
 * list. Conditions get a field picker built from the condition model's field tree, limited to
 * fields matching the property. The action ID of each page's close callback encodes the type, the
 * caller's callback ID and, for basedata, the base entity, so getInputConstsResult can route the
 * return data without other state.
 */
package kd.scmc.ism.business.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ism.common.model.args.InputConstsResult;

/**
 * 常量、条件取值的录入助手类
 * <p>
 * 录入页面关闭时的回调标识为 ism_inputconsts#类型#调用方回调标识[#基础资料实体]，由
 * {@link #getInputConstsResult(ClosedCallBackEvent)} 解析出录入结果与调用方回调标识
 * </p>
 */
public class InputConstsHelper {

	/**
	 * 常量录入页面：返回录入的值（字符串），或 {value, text}
	 */
	public static final String INPUT_CONSTS_FORM = "ism_inputconsts";

	/**
	 * 字段选择页面：返回选中字段的标识
	 */
	public static final String SELECT_FIELD_FORM = "botp_selectfield";

	/**
	 * 条件取值的条件模型
	 */
	public static final String CONDITION_ENTITY = "ism_billmapcfg";

	/**
	 * Holds the same text as INPUT_CONSTS_FORM but serves only as the action ID prefix; the F7
	 * list callback carries it too, although that page is a different form.
	 */
	private static final String ACTION_PREFIX = "ism_inputconsts";

	private static final String SEPARATOR = "#";

	/**
	 * 常量
	 */
	private static final String TYPE_CONSTS = "e";

	/**
	 * 条件取值
	 */
	private static final String TYPE_CONDITION = "c";

	private InputConstsHelper() {
	}

	/**
	 * 打开常量录入页面：基础资料打开F7列表选择，其余字段打开常量录入页面
	 * 
	 * @param plugin     回调插件
	 * @param view       当前视图
	 * @param prop       常量对应的字段
	 * @param callBackId 调用方回调标识
	 * @param srcValue   当前常量值
	 */
	public static void showInputConsts(AbstractFormPlugin plugin, IFormView view, IDataEntityProperty prop,
			String callBackId, String srcValue) {
		if (prop instanceof BasedataProp) {
			String baseEntity = ((BasedataProp) prop).getBaseEntityId();
			ListShowParameter param = ShowFormHelper.createShowListForm(baseEntity, false);
			// Carrying the base entity in the action ID is what later makes the return data be
			// read as a selected primary key and named from that entity.
			param.setCloseCallBack(new CloseCallBack(plugin, buildActionId(TYPE_CONSTS, callBackId, baseEntity)));
			view.showForm(param);
			return;
		}
		FormShowParameter param = new FormShowParameter();
		param.setFormId(INPUT_CONSTS_FORM);
		param.setCaption(ResManager.loadKDString("常量设置", "InputConstsHelper_0", "scmc-ism-business"));
		// fieldtype tells the constant form which kind of value to edit; getFieldType gives the
		// mapping.
		param.setCustomParam("fieldtype", getFieldType(prop));
		param.setCustomParam("value", srcValue);
		if (prop instanceof ComboProp) {
			param.setCustomParam("comboitems", getComboItems((ComboProp) prop));
		}
		param.setCloseCallBack(new CloseCallBack(plugin, buildActionId(TYPE_CONSTS, callBackId, null)));
		param.getOpenStyle().setShowType(ShowType.Modal);
		view.showForm(param);
	}

	/**
	 * 打开条件取值页面：在条件模型上选择与字段类型相同的字段
	 * 
	 * @param plugin     回调插件
	 * @param prop       取值对应的字段
	 * @param callBackId 调用方回调标识
	 * @param formula    当前取值的字段标识
	 */
	public static void showConditionVal(AbstractFormPlugin plugin, IDataEntityProperty prop, String callBackId,
			String formula) {
		MainEntityType conditionType = EntityMetadataCache.getDataEntityType(CONDITION_ENTITY);
		PropTreeBuildOption ops = new PropTreeBuildOption();
		// Only condition-model fields matching the given property are listed, leaving out the
		// primary key, non-physical fields, child entries and basedata reference properties.
		ops.setMatchedProperty(prop);
		ops.setIncludePKField(false);
		ops.setOnlyPhysicsField(true);
		ops.setIncludeChildEntity(false);
		ops.setIncludeBDRefProp(false);
		TreeNode root = FormTreeBuilder.buildDynamicPropertyTree(conditionType, ops);

		FormShowParameter param = new FormShowParameter();
		param.setFormId(SELECT_FIELD_FORM);
		param.setCaption(ResManager.loadKDString("条件取值", "InputConstsHelper_1", "scmc-ism-business"));
		param.setCustomParam("treenodes", SerializationUtils.toJsonString(root));
		param.setCustomParam("value", formula);
		param.setCloseCallBack(new CloseCallBack(plugin, buildActionId(TYPE_CONDITION, callBackId, null)));
		param.getOpenStyle().setShowType(ShowType.Modal);
		// Shown on the plugin's own view, whereas showInputConsts takes the view as a parameter.
		plugin.getView().showForm(param);
	}

	/**
	 * 解析常量、条件取值页面的录入结果
	 * 
	 * @param e 关闭回调事件
	 * @return 录入结果；不是本助手打开的页面，或未录入时返回null
	 */
	public static InputConstsResult getInputConstsResult(ClosedCallBackEvent e) {
		String actionId = e.getActionId();
		Object returnData = e.getReturnData();
		// Events from other pages, and pages closed without return data, give null, so a caller
		// can hand every closed event here and test the result.
		if (actionId == null || !actionId.startsWith(ACTION_PREFIX + SEPARATOR) || returnData == null) {
			return null;
		}
		// A limit of 4 keeps any '#' inside the base entity part intact. The callback ID must
		// contain no '#', since the third part ends at the next one. E.g.
		// ism_inputconsts#e#cb1#bd_material gives type e, callback cb1 and entity bd_material,
		// while ism_inputconsts#c#cb2 gives no entity.
		String[] parts = actionId.split(SEPARATOR, 4);
		if (parts.length < 3) {
			return null;
		}
		String type = parts[1];
		String callBackId = parts[2];
		String baseEntity = parts.length > 3 ? parts[3] : null;

		String consts = null;
		String constsDes = null;
		// The checks run in this order: condition type first, then a base entity in the action ID,
		// then a map from the constant form, and finally any other value, taken as plain text.
		if (TYPE_CONDITION.equals(type)) {
			consts = returnData.toString();
			constsDes = getConditionFieldName(consts);
		} else if (baseEntity != null) {
			Object pkValue = getSelectedPk(returnData);
			if (pkValue == null) {
				return null;
			}
			consts = String.valueOf(pkValue);
			constsDes = getBaseDataName(baseEntity, pkValue);
		} else if (returnData instanceof Map) {
			Map<?, ?> data = (Map<?, ?>) returnData;
			// For a {value, text} return, a missing text falls back to the value as description,
			// and a missing value makes the method return null below.
			consts = data.get("value") == null ? null : data.get("value").toString();
			constsDes = data.get("text") == null ? consts : data.get("text").toString();
		} else {
			consts = returnData.toString();
			constsDes = consts;
		}
		if (consts == null) {
			return null;
		}
		return new InputConstsResult(callBackId, consts, constsDes);
	}

	/**
	 * Builds the prefix#type#callBackId[#baseEntity] form that getInputConstsResult splits; e.g.
	 * type e, callback cb1 and no entity give ism_inputconsts#e#cb1.
	 */
	private static String buildActionId(String type, String callBackId, String baseEntity) {
		StringBuilder actionId = new StringBuilder(ACTION_PREFIX).append(SEPARATOR).append(type).append(SEPARATOR)
				.append(callBackId);
		if (baseEntity != null) {
			actionId.append(SEPARATOR).append(baseEntity);
		}
		return actionId.toString();
	}

	/**
	 * 常量录入页面的字段类型：与常量值的解析方式一致
	 */
	private static String getFieldType(IDataEntityProperty prop) {
		// The first matching check decides the type, DateProp and DateTimeProp both map to
		// datetime, and any unmatched property falls back to text.
		if (prop instanceof DecimalProp) {
			return "decimal";
		} else if (prop instanceof DateTimeProp || prop instanceof DateProp) {
			return "datetime";
		} else if (prop instanceof BooleanProp) {
			return "boolean";
		} else if (prop instanceof ComboProp) {
			return "combo";
		}
		return "text";
	}

	private static List<Map<String, String>> getComboItems(ComboProp prop) {
		List<Map<String, String>> items = new ArrayList<>(16);
		if (prop.getComboItems() == null) {
			return items;
		}
		for (ValueMapItem item : prop.getComboItems()) {
			Map<String, String> comboItem = new HashMap<>(4);
			comboItem.put("value", item.getValue());
			// Items without a name show their value as text.
			comboItem.put("text", item.getName() == null ? item.getValue() : item.getName().getLocaleValue());
			items.add(comboItem);
		}
		return items;
	}

	/**
	 * Accepts a collection, using its first row and giving null when empty, or a list selected
	 * row, a dynamic object, or a raw key returned as is.
	 */
	private static Object getSelectedPk(Object returnData) {
		Object selected = returnData;
		if (returnData instanceof Collection) {
			Collection<?> rows = (Collection<?>) returnData;
			if (rows.isEmpty()) {
				return null;
			}
			selected = rows.iterator().next();
		}
		if (selected instanceof ListSelectedRow) {
			return ((ListSelectedRow) selected).getPrimaryKeyValue();
		}
		if (selected instanceof DynamicObject) {
			return ((DynamicObject) selected).getPkValue();
		}
		return selected;
	}

	private static String getBaseDataName(String baseEntity, Object pkValue) {
		// When the record cannot be loaded, the key itself is the description; otherwise the name
		// is used, falling back to the number when the name is null.
		DynamicObject baseData = BusinessDataServiceHelper.loadSingleFromCache(pkValue, baseEntity);
		if (baseData == null) {
			return String.valueOf(pkValue);
		}
		String name = baseData.getString("name");
		return name == null ? baseData.getString("number") : name;
	}

	private static String getConditionFieldName(String fieldKey) {
		// Unknown keys, and fields without a display name, show the key itself.
		IDataEntityProperty prop = EntityMetadataCache.getDataEntityType(CONDITION_ENTITY).findProperty(fieldKey);
		if (prop == null || prop.getDisplayName() == null) {
			return fieldKey;
		}
		return prop.getDisplayName().getLocaleValue();
	}
}
