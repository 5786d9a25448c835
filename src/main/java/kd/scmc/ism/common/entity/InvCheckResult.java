/*
 * Collects bill-level and entry-level grouped failures plus a field mapping map. All three are
 * final, start empty and are filled directly by callers.
 */
package kd.scmc.ism.common.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * description: 校验结果
 */
public class InvCheckResult {
    public final List<GroupedCheckResult> billFailList = new ArrayList<>();
    public final List<GroupedCheckResult> entryFailList = new ArrayList<>();
    /** 字段映射 */
    public final Map<String, Set<String>> fieldMappings = new HashMap<>();
}
