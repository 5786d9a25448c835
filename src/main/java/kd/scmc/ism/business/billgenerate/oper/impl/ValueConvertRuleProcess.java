/*
 * Runs field value conversion for the settlement bill arguments that have not yet failed. execute
 * groups rule unit IDs by the converter key of each field rule and groups the arguments by rule
 * ID. prepareArgs then lets each converter preload data once for every bill its key touches, and
 * convertArgs applies each unit's field rules in order, converting heads first and then entries
 * batched by entry field key. Errors are written onto the arguments with setFailInfo instead of
 * being thrown, so prepareArgs must run before convertArgs, which skips bills already marked as
 * failed.
 */
package kd.scmc.ism.business.billgenerate.oper.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.ism.business.billgenerate.args.ConvertBillArgs;
import kd.scmc.ism.business.billgenerate.args.ConvertEntryArgs;
import kd.scmc.ism.business.billgenerate.args.SettleBillConvertArgs;
import kd.scmc.ism.business.billgenerate.args.ValueConvertEntriesArgs;
import kd.scmc.ism.business.billgenerate.args.ValueConvertHeadsArgs;
import kd.scmc.ism.business.billgenerate.manager.ValueConverter;
import kd.scmc.ism.business.billgenerate.oper.SettleGenContext;
import kd.scmc.ism.business.billgenerate.rule.FieldRuleElement;
import kd.scmc.ism.business.billgenerate.rule.SettleGenRuleUnit;
import kd.scmc.ism.business.billgenerate.valueconvert.IBillValueConvert;
import kd.scmc.ism.lang.ModelLang;

/**
 * 值转换处理
 *
 */
public class ValueConvertRuleProcess extends AbstractGenProcess {
    public static final Log log = LogFactory.getLog(ValueConvertRuleProcess.class);

    @Override
    public void execute(SettleGenContext context) {
        // Only arguments that have not failed enter this step; later failures are recorded on
        // these same objects.
        List<SettleBillConvertArgs> unFailArgs = context.getUnFailArgs();
        Map<Long,SettleGenRuleUnit> ruleMap = context.getRuleMap();
        // 按转换器分组单元ID
        Map<String, Set<Long>> ruleUnitsByRuleKey = new HashMap<>(16);
        // A unit ID goes into the set of every rule key its field rules use. For example, unit 5
        // with keys A and B is listed under both A and B, so converter A prepares unit 5's bills
        // in one batch together with any other unit that uses A.
        for (Map.Entry<Long, SettleGenRuleUnit> ruleUnitEntry : ruleMap.entrySet()) {
            List<FieldRuleElement> fieldRules = ruleUnitEntry.getValue().getElement().getFieldRules();
            for (FieldRuleElement fieldRule : fieldRules) {
                ruleUnitsByRuleKey.computeIfAbsent(fieldRule.getRuleKey(), k -> new HashSet<>(16))
                        .add(ruleUnitEntry.getKey());
            }
        }
        // 按规则ID分组
        Map<Long, List<SettleBillConvertArgs>> argsByRuleId = unFailArgs.stream().collect(Collectors.groupingBy(
                SettleBillConvertArgs::getScRuleId));

        ValueConverter valueConverter = context.getConverter();
        // 预准备数据
        prepareArgs(valueConverter,ruleUnitsByRuleKey, argsByRuleId);
        // 转换
        convertArgs(valueConverter,ruleMap,argsByRuleId);
    }

    /**
     * 预准备加载数据
     */
    private void prepareArgs(ValueConverter valueConverter,Map<String, Set<Long>> ruleUnitsByRuleKey,Map<Long, List<SettleBillConvertArgs>> argsByRuleId) {
        for (Map.Entry<String, Set<Long>> entry : ruleUnitsByRuleKey.entrySet()) {
            String ruleKey = entry.getKey();
            IBillValueConvert convert = valueConverter.getConvert(ruleKey);
            List<SettleBillConvertArgs> ruleKeyBillArgs = new ArrayList<>(16);
            for (Long ruleId : entry.getValue()) {
                // A unit that has no pending arguments yields null and adds nothing to the batch.
                List<SettleBillConvertArgs> settleArgsList = argsByRuleId.get(ruleId);
                if (settleArgsList != null) {
                    ruleKeyBillArgs.addAll(settleArgsList);
                }
            }
            // With no converter for a key, every bill of every unit using that key fails, even if
            // its other keys resolve.
            if (convert == null) {
                // 找不到转换器，单据处理失败
                for (SettleBillConvertArgs settleArgs : ruleKeyBillArgs) {
                    settleArgs.setFailInfo(ModelLang.convertImplNotFound(ruleKey));
                }
                continue;
            }
            // 预备加载数据
            try {
                // One prepareBillArgs call covers all bills for this key, so lookups can be
                // batched across rule units.
                List<ConvertBillArgs> allBillArgs = new ArrayList<>(16);
                ruleKeyBillArgs.forEach(args -> allBillArgs.add(args.getConvertArgs()));
                convert.prepareBillArgs(allBillArgs);
            } catch (Exception e) {
                // A preload failure fails only this key's batch; the loop goes on to the next key.
                log.error("预加载数据失败：", e);
                for (SettleBillConvertArgs settleArgs : ruleKeyBillArgs) {
                    settleArgs.setFailInfo(ModelLang.prepareBillArgsFail(e.getMessage()));
                }
            }
        }
    }

    /**
     * 按规则依次执行字段转换器，批量转换单头字段与分录字段，并记录各转换器耗时。
     */
    private void convertArgs(ValueConverter valueConverter, Map<Long,SettleGenRuleUnit> ruleMap,Map<Long, List<SettleBillConvertArgs>> argsByRuleId) {
        List<String> costCount = new ArrayList<>(16);
        // 执行转换
        for (Map.Entry<Long, List<SettleBillConvertArgs>> entry : argsByRuleId.entrySet()) {
            // Each group is converted with its own unit's source and target entities and field
            // rule list.
            SettleGenRuleUnit ruleUnit = ruleMap.get(entry.getKey());
            String sourceEntity = ruleUnit.getSourceEntity();
            String targetEntity = ruleUnit.getTargetEntity();

            // Drops bills that failed in prepareArgs, including those whose converter key could
            // not be resolved.
            List<SettleBillConvertArgs> unFailSettleArgsList = entry.getValue().stream()
                    .filter(settleArgs -> !settleArgs.isFail()).collect(Collectors.toList());

            List<ConvertBillArgs> billArgsList = unFailSettleArgsList.stream().map(
                    SettleBillConvertArgs::getConvertArgs).collect(Collectors.toList());

            // If every bill of the unit already failed, no converter is called for it.
            if (billArgsList.isEmpty()) {
                continue;
            }
            // Declared outside the try so the catch block can name the converter that threw.
            IBillValueConvert convert = null;
            try {
                // Field rules run in the order the unit lists them, and each one covers all
                // remaining bills of the unit.
                for (FieldRuleElement fieldRule : ruleUnit.getElement().getFieldRules()) {
                    convert = valueConverter.getConvert(fieldRule.getRuleKey());
                    long startTime = System.currentTimeMillis();
                    // convertHeads分组转换，一次传入同一转换器的一组单据
                    convert.convertHeads(new ValueConvertHeadsArgs(sourceEntity, targetEntity, billArgsList));
                    // convertEntries分组转换，按分录字段编码分组传入
                    Map<String, List<ConvertEntryArgs>> entryArgsByKey = new HashMap<>(16);
                    // Entry arguments from all bills are merged per entry field key. Two bills
                    // with 3 and 2 rows under the same key give one convertEntries call with 5
                    // rows.
                    for (ConvertBillArgs billArgs : billArgsList) {
                        for (Map.Entry<String, List<ConvertEntryArgs>> entryEntry : billArgs.getEntryArgsMap()
                                .entrySet()) {
                            entryArgsByKey.computeIfAbsent(entryEntry.getKey(), k -> new ArrayList<>(16))
                                    .addAll(entryEntry.getValue());
                        }
                    }
                    for (Map.Entry<String, List<ConvertEntryArgs>> entryEntry : entryArgsByKey.entrySet()) {
                        // 按照同一个分录字段编码，批量转换分录字段
                        convert.convertEntries(new ValueConvertEntriesArgs(sourceEntity, targetEntity, entryEntry.getKey(), entryEntry.getValue()));
                    }
                    // The measured time spans both the head and entry conversion of one field rule
                    // for the whole group.
                    long costTime = System.currentTimeMillis() - startTime;
                    costCount.add(String.format("%s:%d ms。",convert.description(),costTime));
                }
            } catch (Exception e) {
                String convertName = convert != null ? convert.description() : "";
                log.error(convertName + "规则转换失败：", e);
                for (SettleBillConvertArgs billArgs : unFailSettleArgsList) {
                    billArgs.setFailInfo(ModelLang.convertRuleFail(convertName, e.getMessage()));
                }
            }
        }
        // One log line lists the per-converter timings for every unit processed in this run.
        log.info("转换器耗时明细：" + String.join(" ",costCount));
    }

}
