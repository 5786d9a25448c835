/*
 * Holds the state that every generation step reads and changes: the conversion arguments keyed by
 * argument id, the rules keyed by rule id, the value converter and one mapping value manager. The
 * rule step fills the rule map and must call initConvert before any step asks getConverter for the
 * converter. Later steps call getUnFailArgs so that they only touch arguments no earlier step has
 * marked as failed. Both getters hand out the live argument map, so a failure set through it is
 * seen by every later step.
 */
package kd.scmc.ism.business.billgenerate.oper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.scmc.ism.business.billgenerate.args.SettleBillConvertArgs;
import kd.scmc.ism.business.billgenerate.manager.MappingValueManager;
import kd.scmc.ism.business.billgenerate.manager.ValueConverter;
import kd.scmc.ism.business.billgenerate.rule.FieldRuleElement;
import kd.scmc.ism.business.billgenerate.rule.SettleGenRuleUnit;

public class SettleGenContext {

    /**
     * 待转换列表
     */
    private Map<Long, SettleBillConvertArgs> settleBillConvArgs = new HashMap<>();

    /**
     * 转换规则
     */
    private Map<Long, SettleGenRuleUnit> ruleMap = new HashMap<>();

    private ValueConverter converter;

    private MappingValueManager mappingValueManager = new MappingValueManager();

    public MappingValueManager getMappingValueManager() {
        return mappingValueManager;
    }

    public Map<Long, SettleBillConvertArgs> getArgs() {
        return settleBillConvArgs;
    }

    /**
     * Builds a new list on each call, in HashMap order. It holds only the arguments that are not
     * failed at the time of the call, so a step that fails an argument afterwards does not change
     * a list it already has.
     */
    public List<SettleBillConvertArgs> getUnFailArgs() {
        List<SettleBillConvertArgs> args = new ArrayList<>(16);
        for (SettleBillConvertArgs arg : settleBillConvArgs.values()) {
            if (!arg.isFail()) {
                args.add(arg);
            }
        }
        return args;
    }

    /**
     * Keys each argument by getArgsId, so a second argument with the same id replaces the first
     * one.
     */
    public void addArgs(Collection<SettleBillConvertArgs> args) {
        for (SettleBillConvertArgs arg : args) {
            settleBillConvArgs.put(arg.getArgsId(), arg);
        }
    }

    public void setRuleMap(Map<Long, SettleGenRuleUnit> ruleMap) {
        this.ruleMap = ruleMap;
    }

    public Map<Long, SettleGenRuleUnit> getRuleMap() {
        return ruleMap;
    }


    /**
     * Collects the distinct rule keys of all field rules across the given units, then builds the
     * converter from them and gives it this context's mapping value manager. With no units, the
     * key set is empty.
     */
    public void initConvert(Collection<SettleGenRuleUnit> units) {
        Set<String> converts = new HashSet<>(16);
        for (SettleGenRuleUnit unit : units) {
            List<FieldRuleElement> fieldRules = unit.getElement().getFieldRules();
            for (FieldRuleElement fieldRule : fieldRules) {
                converts.add(fieldRule.getRuleKey());
            }
        }
        converter = ValueConverter.getInstance(converts);
        converter.setMappingValueManager(mappingValueManager);
    }

    /**
     * Throws until initConvert has run at least once.
     */
    public ValueConverter getConverter() {
        if (converter == null) {
            throw new KDBizException("ValueConverter is not initialized");
        }
        return converter;
    }

    public Map<Long, SettleBillConvertArgs> getSettleBillConvArgs() {
        return settleBillConvArgs;
    }
}
