// Stand-in for the host platform: push (convert) source bills to target bills by a convert rule.
// The rule is a botp_crlist record (by id or number, otherwise the enabled rule from the source entity to
// the target entity). Each source bill gives one target bill: same-named head fields are copied, and each
// source entry is copied into the target entry of the same name (or into the target's only entry when both
// sides have one, or into the rule's targetentry for its sourceentry; a target with no schema takes every
// field and entry), with only the selected rows of the selected entry. Every copied row is recorded as a
// link that BFTrackerServiceHelper reads back. push leaves the targets unsaved; pushAndSave saves them.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.stub.Schema;
import kd.bos.stub.Store;

public class ConvertServiceHelper {

	private static final String RULE_ENTITY = "botp_crlist";

	public static ConvertOperationResult push(PushArgs args) {
		return convert(args, false);
	}

	public static ConvertOperationResult pushAndSave(PushArgs args) {
		return convert(args, true);
	}

	private static ConvertOperationResult convert(PushArgs args, boolean save) {
		ConvertOperationResult result = new ConvertOperationResult();
		String source = args.getSourceEntityNumber();
		DynamicObject rule = findRule(args.getRuleId(), source, args.getTargetEntityNumber());
		String target = args.getTargetEntityNumber();
		if (rule != null && (target == null || target.isEmpty())) {
			target = entityOf(rule.get("targetentitynumber"));
		}
		result.setTargetEntityNumber(target);
		if (rule == null) {
			result.setMessage(String.format("No convert rule%s from %s to %s.",
					args.getRuleId() == null ? "" : " " + args.getRuleId(), source, target));
			return result;
		}
		if (args.getSelectedRows().isEmpty()) {
			result.setMessage(String.format("No %s rows selected to push.", source));
			return result;
		}
		Map<String, List<ListSelectedRow>> rowsByBill = new LinkedHashMap<>();
		for (ListSelectedRow row : args.getSelectedRows()) {
			rowsByBill.computeIfAbsent(String.valueOf(row.getPrimaryKeyValue()), k -> new ArrayList<>()).add(row);
		}
		boolean failed = false;
		for (List<ListSelectedRow> rows : rowsByBill.values()) {
			Object pk = rows.get(0).getPrimaryKeyValue();
			DynamicObject sourceBill = Store.load(source, pk);
			SourceBillReport report = new SourceBillReport(pk, sourceBill == null ? null : sourceBill.getString("billno"));
			result.getBillReports().add(report);
			if (sourceBill == null) {
				report.getFailMessages().add(String.format("Source bill %s of %s not found", pk, source));
				failed = true;
				continue;
			}
			DynamicObject targetBill = convertBill(rule, sourceBill, target, rows, report);
			if (report.getFailMessages().isEmpty()) {
				result.getTargets().add(targetBill);
			} else {
				failed = true;
			}
		}
		result.setSuccess(!failed && !result.getTargets().isEmpty());
		if (!result.isSuccess()) {
			result.setMessage(String.format("Push from %s to %s failed.", source, target));
			return result;
		}
		if (save) {
			// Targets go straight into the store, with no save operation, validators or operation
			// plug-ins, unlike the platform's pushAndSave, which runs the target's save operation.
			for (DynamicObject targetBill : result.getTargets()) {
				Store.save(targetBill);
			}
		}
		return result;
	}

	private static DynamicObject convertBill(DynamicObject rule, DynamicObject sourceBill, String target,
			List<ListSelectedRow> rows, SourceBillReport report) {
		String source = sourceBill.getDataEntityType().getName();
		DynamicObject targetBill = BusinessDataServiceHelper.newDynamicObject(target);
		Set<String> skip = new HashSet<>();
		skip.add("id");
		DynamicObjectType targetType = targetBill.getDataEntityType();
		if (targetType instanceof BillEntityType) {
			skip.add(((BillEntityType) targetType).getBillNo());
			skip.add(((BillEntityType) targetType).getBillStatus());
		}
		boolean lenient = !Schema.declared(target);
		// The convert rule is used here only to pick target entries; its field mappings, filter
		// conditions and plug-ins are never read, unlike the platform, where the rule decides
		// which source values fill which target fields.
		copyFields(sourceBill, targetBill, skip, lenient);
		long targetId = Store.newId();
		targetBill.set("id", targetId);
		if (targetType instanceof BillEntityType) {
			targetBill.set(((BillEntityType) targetType).getBillStatus(), "A");
			CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(target, targetBill, null);
			if (codeRule != null) {
				targetBill.set(((BillEntityType) targetType).getBillNo(), CodeRuleServiceHelper.getNumber(codeRule,
						targetBill));
			}
		}

		String selectedEntry = null;
		Set<String> selectedEntryIds = new HashSet<>();
		for (ListSelectedRow row : rows) {
			if (row.getEntryEntityKey() != null && row.getEntryPrimaryKeyValue() != null) {
				selectedEntry = row.getEntryEntityKey();
				selectedEntryIds.add(String.valueOf(row.getEntryPrimaryKeyValue()));
			}
		}
		List<String> sourceEntries = entries(sourceBill);
		List<String> targetEntries = entries(targetBill);
		Long sourceId = DynamicObject.toLong(sourceBill.getPkValue());
		List<BFRowId[]> links = new ArrayList<>();
		for (String entry : sourceEntries) {
			String targetEntry = entry.equals(rule.getString("sourceentry")) ? rule.getString("targetentry")
					: targetEntry(entry, selectedEntry, sourceEntries, targetEntries, lenient);
			if (targetEntry == null) {
				continue;
			}
			Long sourceTable = ConvertMetaServiceHelper.loadTableDefine(source, entry).getTableId();
			Long targetTable = ConvertMetaServiceHelper.loadTableDefine(target, targetEntry).getTableId();
			DynamicObjectCollection targetRows = targetBill.getDynamicObjectCollection(targetEntry);
			Set<String> found = new HashSet<>();
			for (DynamicObject sourceRow : sourceBill.getDynamicObjectCollection(entry)) {
				String rowId = String.valueOf(sourceRow.getPkValue());
				if (entry.equals(selectedEntry) && !selectedEntryIds.contains(rowId)) {
					continue;
				}
				found.add(rowId);
				DynamicObject targetRow = targetRows.addNew();
				copyRow(sourceRow, targetRow, lenient);
				targetRow.set("seq", targetRows.size());
				links.add(new BFRowId[] { new BFRowId(sourceTable, sourceId, DynamicObject.toLong(sourceRow.getPkValue())),
						new BFRowId(targetTable, targetId, DynamicObject.toLong(targetRow.getPkValue())) });
			}
			if (entry.equals(selectedEntry)) {
				for (String rowId : selectedEntryIds) {
					if (!found.contains(rowId)) {
						report.getFailMessages().add(String.format("Entry row %s of %s not found", rowId, entry));
					}
				}
			}
		}
		if (links.isEmpty()) {
			links.add(new BFRowId[] {
					new BFRowId(ConvertMetaServiceHelper.loadTableDefine(source, source).getTableId(), sourceId, sourceId),
					new BFRowId(ConvertMetaServiceHelper.loadTableDefine(target, target).getTableId(), targetId,
							targetId) });
		}
		if (report.getFailMessages().isEmpty()) {
			for (BFRowId[] link : links) {
				BFTrackerServiceHelper.addLink(link[0], link[1]);
			}
		}
		return targetBill;
	}

	/** The target entry that a source entry goes to, or null. */
	private static String targetEntry(String entry, String selectedEntry, List<String> sourceEntries,
			List<String> targetEntries, boolean lenient) {
		if (targetEntries.contains(entry) || lenient) {
			return entry;
		}
		boolean onlyOrSelected = sourceEntries.size() == 1 || entry.equals(selectedEntry);
		if (onlyOrSelected && targetEntries.size() == 1) {
			return targetEntries.get(0);
		}
		return null;
	}

	/** A row copy: same-named fields, then same-named sub-entries; new rows get new ids. */
	private static void copyRow(DynamicObject sourceRow, DynamicObject targetRow, boolean lenient) {
		Set<String> skip = new HashSet<>();
		skip.add("id");
		skip.add("seq");
		copyFields(sourceRow, targetRow, skip, lenient);
		targetRow.set("id", Store.newId());
		List<String> targetEntries = entries(targetRow);
		for (String entry : entries(sourceRow)) {
			if (!targetEntries.contains(entry) && !lenient) {
				continue;
			}
			DynamicObjectCollection targetRows = targetRow.getDynamicObjectCollection(entry);
			for (DynamicObject sourceSubRow : sourceRow.getDynamicObjectCollection(entry)) {
				DynamicObject targetSubRow = targetRows.addNew();
				copyRow(sourceSubRow, targetSubRow, lenient);
				targetSubRow.set("seq", targetRows.size());
			}
		}
	}

	/** Copies the values of the same-named fields (not entries) the target has. */
	private static void copyFields(DynamicObject source, DynamicObject target, Set<String> skip, boolean lenient) {
		DynamicObjectType targetType = target.getDataEntityType();
		for (String name : names(source)) {
			if (skip.contains(name) || source.getDataEntityType().getProperty(name) instanceof EntryProp
					|| isEntry(source, name)) {
				continue;
			}
			if (lenient || targetType.getProperty(name) != null) {
				Object value = source.get(name);
				if (value != null) {
					target.set(name, value);
				}
			}
		}
	}

	/** The entries of an object (declared, or rows set on it), link entries left out. */
	private static List<String> entries(DynamicObject obj) {
		List<String> entries = new ArrayList<>();
		for (String name : names(obj)) {
			if (isEntry(obj, name)) {
				entries.add(name);
			}
		}
		return entries;
	}

	private static boolean isEntry(DynamicObject obj, String name) {
		IDataEntityProperty prop = obj.getDataEntityType().getProperty(name);
		if (prop instanceof EntryProp) {
			return !(((EntryProp) prop).getDynamicCollectionItemPropertyType() instanceof LinkEntryType);
		}
		return prop == null && obj.get(name) instanceof DynamicObjectCollection;
	}

	/** The declared fields of the object's type and the fields set on it. */
	private static Set<String> names(DynamicObject obj) {
		Set<String> names = new LinkedHashSet<>();
		for (IDataEntityProperty prop : obj.getDataEntityType().getProperties()) {
			names.add(prop.getName());
		}
		names.addAll(obj.valueNames());
		return names;
	}

	private static DynamicObject findRule(String ruleId, String source, String target) {
		for (DynamicObject rule : Store.list(RULE_ENTITY)) {
			Object enable = rule.get("enable");
			if (Boolean.FALSE.equals(enable) || "0".equals(enable)) {
				continue;
			}
			String ruleSource = entityOf(rule.get("sourceentitynumber"));
			if (ruleSource != null && !ruleSource.equals(source)) {
				continue;
			}
			if (ruleId != null && !ruleId.isEmpty()) {
				if (ruleId.equals(String.valueOf(rule.getPkValue())) || ruleId.equals(rule.getString("number"))) {
					return rule;
				}
			} else if (target == null || target.equals(entityOf(rule.get("targetentitynumber")))) {
				return rule;
			}
		}
		return null;
	}

	/** An entity named by a rule field: a base data object (its number) or the entity number itself. */
	private static String entityOf(Object value) {
		if (value instanceof DynamicObject) {
			DynamicObject entity = (DynamicObject) value;
			String number = entity.getString("number");
			return number != null ? number : String.valueOf(entity.getPkValue());
		}
		return value == null ? null : String.valueOf(value);
	}
}
