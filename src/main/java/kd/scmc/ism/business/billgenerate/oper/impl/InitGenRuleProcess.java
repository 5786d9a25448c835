/*
 * Loads the generation rules used by the arguments, builds them into rule units, and stores them
 * in the context. This is also where the value converter is set up. Any argument whose rule is
 * missing, or has no conversion info, is marked failed. Later steps then exclude it.
 */
package kd.scmc.ism.business.billgenerate.oper.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ism.business.billgenerate.args.SettleBillConvertArgs;
import kd.scmc.ism.business.billgenerate.oper.SettleGenContext;
import kd.scmc.ism.business.billgenerate.rule.SettleGenRuleUnit;
import kd.scmc.ism.lang.ModelLang;

public class InitGenRuleProcess extends AbstractGenProcess {

    @Override
    public void execute(SettleGenContext context) {
        Set<Long> ruleIds = new HashSet<>(16);
        Map<Long, SettleBillConvertArgs> args = context.getArgs();
        // Every argument is read here, failed or not, and a duplicate rule id is queried once.
        for (SettleBillConvertArgs convertArgs : args.values()) {
            long scRuleId = convertArgs.getScRuleId();
            ruleIds.add(scRuleId);
        }
        // The query reads only the fields listed here, for the collected ids.
        DynamicObjectCollection rules = QueryServiceHelper.query("ism_billgeneraterule",
                "id, number, srcentity, tgtentity, ruletype, convertinfo_tag",
                new QFilter("id", "in", ruleIds).toArray());
        Map<Long, SettleGenRuleUnit> ruleMap = new HashMap<>();
        for (DynamicObject rule : rules) {
            Long ruleId = rule.getLong("id");
            SettleGenRuleUnit unit = SettleGenRuleUnit.build(rule);
            // A rule without conversion info has no element and counts as not found.
            if (unit.getElement() != null) {
                ruleMap.put(ruleId, unit);
            }
        }
        // 找不到规则的记为失败
        for (SettleBillConvertArgs convertArgs : args.values()) {
            long scRuleId = convertArgs.getScRuleId();
            SettleGenRuleUnit rule = ruleMap.get(scRuleId);
            if (rule == null) {
                convertArgs.setFailInfo(ModelLang.genRuleNotFound(scRuleId));
            }
        }
        // The converter is built only from the rules that were found, and it must be set up before
        // the mapping steps ask the context for it.
        context.setRuleMap(ruleMap);
        context.initConvert(ruleMap.values());
    }
}
