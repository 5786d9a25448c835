/*
 * Adds source-link rows to the generated bills' entry rows, for rules that define an entry link.
 * For each unfailed argument, the rule's link unit gives the target entry. The source table id is
 * looked up once per source entity and entry pair and then cached on this instance. Each row of
 * the target entry gets one new link row holding that table id, the source bill id and the source
 * row id.
 */
package kd.scmc.ism.business.billgenerate.oper.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.scmc.ism.business.billgenerate.args.ConvertBillArgs;
import kd.scmc.ism.business.billgenerate.args.ConvertEntryArgs;
import kd.scmc.ism.business.billgenerate.args.SettleBillConvertArgs;
import kd.scmc.ism.business.billgenerate.oper.SettleGenContext;
import kd.scmc.ism.business.billgenerate.rule.EntryLinkElement;
import kd.scmc.ism.business.billgenerate.rule.EntryLinkPropUnit;
import kd.scmc.ism.business.billgenerate.rule.SettleGenRuleUnit;

public class LinkInfoFillProcess extends AbstractGenProcess {

    /**
     * Keyed by source entity and source entry joined with '_'. The cache lasts as long as this
     * process object does.
     */
    private final Map<String, Long> srcTableIdCache = new HashMap<>();

    @Override
    public void execute(SettleGenContext context) {
        List<SettleBillConvertArgs> args = context.getUnFailArgs();
        Map<Long, SettleGenRuleUnit> ruleMap = context.getRuleMap();

        // 填充关联信息
        for (SettleBillConvertArgs arg : args) {
            ConvertBillArgs convetBillArgs = arg.getConvertArgs();
            SettleGenRuleUnit rule = ruleMap.get(arg.getScRuleId());
            // Rules with no entry link unit produce no link rows.
            EntryLinkPropUnit linkPropUnit = rule.getEntryLinkPropUnit();
            if (linkPropUnit == null) {
                continue;
            }
            EntryLinkElement element = linkPropUnit.getElement();

            String targetEntryKey = element.getTargetEntryKey();
            Long srcTableId = getSrcTableId(rule.getSourceEntity(), element.getSourceEntryKey());

            // 单据体
            List<ConvertEntryArgs> entryArgs = convetBillArgs.getEntryArgsMap().get(targetEntryKey);
            // Every call adds a new link row, so running this step twice on the same bill would
            // add each link a second time.
            for (ConvertEntryArgs entryArg : entryArgs) {
                buildBillEntryLink(element.getTargetLinkEntyrkey(), linkPropUnit,
                        entryArg.getDestObj(), srcTableId, convetBillArgs.getSrcObjId(),
                        entryArg.getSrcObjId());
            }
        }
    }

    /**
     * 构造单据行链接Link
     *
     * @param targetEntryKey   生成单据中存放关联信息的分录标识
     * @param linkPropUnit     关联属性描述对象
     * @param targetBillEntry  生成单据分录
     * @param srcTableId       来源表ID
     * @param sourceId         来源单据ID
     * @param sourceEntryId    来源单据分录ID
     */
    private void buildBillEntryLink(String targetEntryKey,
                                    EntryLinkPropUnit linkPropUnit,
                                    DynamicObject targetBillEntry,
                                    Long srcTableId,
                                    Object sourceId,
                                    Object sourceEntryId) {
        // 获取链接信息分录
        DynamicObjectCollection linkRows = (DynamicObjectCollection) targetBillEntry.get(targetEntryKey);
        // 新增一行
        DynamicObject linkeEntryRow = linkRows.addNew();
        // The three values are written with setValueFast between beginInit/beginResetDirtyFlag and
        // their matching end calls, so they are set inside that initialization and dirty-flag
        // bracket.
        linkeEntryRow.beginInit();
        linkeEntryRow.beginResetDirtyFlag();
        // 设置值
        linkPropUnit.getStableIdProp().setValueFast(linkeEntryRow, srcTableId);
        linkPropUnit.getSBillIdProp().setValueFast(linkeEntryRow, sourceId);
        linkPropUnit.getSIdProp().setValueFast(linkeEntryRow, sourceEntryId);
        // 结束初始化
        linkeEntryRow.endInit();
        // 清除标识
        linkeEntryRow.endResetDirtyFlag();
    }

    /**
     * For example, source entity "billA" with entry "entryB" gives the key "billA_entryB". Only
     * the first request for that key calls ConvertMetaServiceHelper.loadTableDefine; later
     * requests reuse the cached id.
     */
    private Long getSrcTableId(String sourceBillType, String sourceBillEntryType) {
        // 判断缓存中是否存在
        String cacheKey = sourceBillType + '_' + sourceBillEntryType;
        Long srcTableId = srcTableIdCache.get(cacheKey);
        if (srcTableId == null) {
            // 获取源分录存储表
            srcTableId =
                    ConvertMetaServiceHelper.loadTableDefine(sourceBillType, sourceBillEntryType).getTableId();
            srcTableIdCache.put(cacheKey, srcTableId);
        }
        return srcTableId;
    }
}
