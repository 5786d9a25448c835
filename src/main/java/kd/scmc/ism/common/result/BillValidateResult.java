/*
 * Collects validation failures keyed by source bill id and then by bill id. Each bill keeps its
 * reasons in first-added order, with duplicates dropped.
 */
package kd.scmc.ism.common.result;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class BillValidateResult {
    private Map<Long /* 源单ID */, Map<Long, Set<String>>> failData;

    public BillValidateResult() {
        super();
        this.failData = new HashMap<>();
    }

    /**
     * The inner map and set are created on first use, so adding the same reason twice for one bill
     * keeps one copy.
     */
    public void addFailInfo(Long srcBillId, Long billId, String failReason) {
        failData.computeIfAbsent(srcBillId, k -> new HashMap<>())
                .computeIfAbsent(billId, k -> new LinkedHashSet<>())
                .add(failReason);
    }

    public boolean hasFail(Long srcBillId) {
        return failData.containsKey(srcBillId);
    }

    public Set<Long> getFailSrcBillIds() {
        // Returns the live key set, so changes to it change this result.
        return failData.keySet();
    }

    /**
     * Reasons are joined with ";", so {"a","b"} becomes "a;b". An unknown source id gives an empty
     * map.
     */
    public Map<Long, String> getFailInfo(Long srcBillId) {
        Map<Long, Set<String>> orDefault = failData.getOrDefault(srcBillId, Collections.emptyMap());
        Map<Long, String> result = new HashMap<>(16);
        for (Map.Entry<Long, Set<String>> entry : orDefault.entrySet()) {
            result.put(entry.getKey(), String.join(";", entry.getValue()));
        }
        return result;
    }

    public boolean isEmpty() {
        return failData.isEmpty();
    }
}
