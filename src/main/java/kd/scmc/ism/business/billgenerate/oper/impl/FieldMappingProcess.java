/*
 * Applies each rule's field mappings to the bills and entry rows already converted. Unfailed
 * arguments are grouped by rule id, and rules with no mapping units are skipped. Within a rule,
 * the units are grouped by their select value, and each group gets its own newly created handler.
 * Each group is split into header units and entry units keyed by entry name; sub-entry units are
 * left out. The handler applies the header units to all of the rule's bills first, then the entry
 * units to the rows of each bill's matching entries.
 */
package kd.scmc.ism.business.billgenerate.oper.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.scmc.ism.business.billgenerate.args.ConvertBillArgs;
import kd.scmc.ism.business.billgenerate.args.ConvertEntryArgs;
import kd.scmc.ism.business.billgenerate.args.SettleBillConvertArgs;
import kd.scmc.ism.business.billgenerate.mapping.AbstractFieldMappingHandler;
import kd.scmc.ism.business.billgenerate.mapping.ConstMappingHandler;
import kd.scmc.ism.business.billgenerate.mapping.SettlePathMappingHandler;
import kd.scmc.ism.business.billgenerate.mapping.SourceFieldMappingHandler;
import kd.scmc.ism.business.billgenerate.oper.SettleGenContext;
import kd.scmc.ism.business.billgenerate.rule.FieldMappingUnit;
import kd.scmc.ism.business.billgenerate.rule.SettleGenRuleUnit;

public class FieldMappingProcess extends AbstractGenProcess {


    @Override
    protected void execute(SettleGenContext context) {
        List<SettleBillConvertArgs> unFailArgs = context.getUnFailArgs();
        Map<Long, SettleGenRuleUnit> ruleMap = context.getRuleMap();

        Map<Long, List<SettleBillConvertArgs>> argsByRuleId = unFailArgs.stream().collect(Collectors.groupingBy(SettleBillConvertArgs::getScRuleId));
        for (Map.Entry<Long, List<SettleBillConvertArgs>> argsByRuleIdEntry : argsByRuleId.entrySet()) {
            // 获取规则
            SettleGenRuleUnit ruleUnit = ruleMap.get(argsByRuleIdEntry.getKey());
            // The rule can be missing only if the rule step did not fail this argument. A rule
            // with no mapping units has nothing to apply.
            if (ruleUnit == null || ruleUnit.getFieldMappingUnits().isEmpty()) {
                continue;
            }
            // 获取已转换的单据参数
            List<ConvertBillArgs> billArgsList = argsByRuleIdEntry.getValue().stream().filter(args -> !args.isFail()).map(SettleBillConvertArgs::getConvertArgs).collect(Collectors.toList());
            if (billArgsList.isEmpty()) {
                continue;
            }
            applyFieldMappings(ruleUnit, billArgsList, context);
        }
    }

    private void applyFieldMappings(SettleGenRuleUnit ruleUnit,
                                    List<ConvertBillArgs> billArgsList,
                                    SettleGenContext context) {
        // Collectors.groupingBy throws a NullPointerException if any unit's select value is null.
        Map<String, List<FieldMappingUnit>> mappingUnitsBySelectValue = ruleUnit.getFieldMappingUnits().stream().collect(Collectors.groupingBy(unit -> unit.getElement().getSelectValue()));
        for (Map.Entry<String, List<FieldMappingUnit>> entry : mappingUnitsBySelectValue.entrySet()) {
            String selectValue = entry.getKey();
            List<FieldMappingUnit> headerMappingUnits = new ArrayList<>();
            Map<String, List<FieldMappingUnit>> entryMappingUnits = new HashMap<>();
            for (FieldMappingUnit mappingUnit : entry.getValue()) {
                // Sub-entry fields are never applied by this step.
                if (mappingUnit.isSubEntryField()) {
                    continue;
                }
                if (mappingUnit.isEntryField()) {
                    // Entry units are keyed by the name of the target property's parent entry.
                    // applyByHandler later matches these names against the keys of each bill's
                    // entry map.
                    String entryName = mappingUnit.getTargetProperty().getParent().getName();
                    entryMappingUnits.computeIfAbsent(entryName, k -> new ArrayList<>()).add(mappingUnit);
                } else {
                    headerMappingUnits.add(mappingUnit);
                }
            }
            AbstractFieldMappingHandler handler = getHandler(selectValue);
            handler.setContext(context);
            handler.setUnit(ruleUnit);
            if (handler != null) {
                applyByHandler(handler, headerMappingUnits, entryMappingUnits, billArgsList);
            }
        }
    }

    /**
     * Only "0", "1" and "2" are accepted. Any other value throws KDBizException, which ends the
     * whole step rather than just failing the affected bills.
     */
    private AbstractFieldMappingHandler getHandler(String selectValue) {
        AbstractFieldMappingHandler handler = null;
        if ("0".equals(selectValue)) {
            // 基于源单字段映射
            handler = new SourceFieldMappingHandler();
        } else if ("1".equals(selectValue)) {
            // 基于结算路径
            handler = new SettlePathMappingHandler();
        } else if ("2".equals(selectValue)) {
            // 常量映射
            handler = new ConstMappingHandler();
        } else {
            throw new KDBizException("NOT SUPPORT MAPPING TYPE: " + selectValue);
        }
        return handler;
    }

    /**
     * The handler applies the header units first, even when that list is empty, then goes through
     * the bills. For example, with header unit A and entry unit B on entry "billentry",
     * applyHeader([A], bills) runs once. Then applyEntry("billentry", [B], rows) runs for each
     * bill whose entry map has "billentry". Entries that have no units are skipped.
     */
    private void applyByHandler(AbstractFieldMappingHandler handler,
                                List<FieldMappingUnit> headerMappingUnits,
                                Map<String, List<FieldMappingUnit>> entryMappingUnits,
                                List<ConvertBillArgs> billArgsList) {
        // 基于FieldMapping字段映射
        handler.applyHeader(headerMappingUnits, billArgsList);
        for (ConvertBillArgs billArgs : billArgsList) {
            for (Map.Entry<String, List<ConvertEntryArgs>> entryArgsEntry : billArgs.getEntryArgsMap().entrySet()) {
                String entryName = entryArgsEntry.getKey();
                List<FieldMappingUnit> mappingUnits = entryMappingUnits.get(entryName);
                if (mappingUnits == null || mappingUnits.isEmpty()) {
                    continue;
                }
                // 处理明细字段
                handler.applyEntry(entryName, mappingUnits, entryArgsEntry.getValue());
            }
        }
    }
}
