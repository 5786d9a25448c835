/*
 * Collects bills on a source side and a target side; first set to true selects the source side.
 * Bill ids are indexed by priority and then by entity number, with flat id sets kept in step for
 * quick membership checks. Bill objects are grouped separately by status code A, B or C for each
 * side, and only addBillGroup and moveBillToNextGroup fill those groups. getToAuditBillsByPriority
 * returns the ids of a priority that currently sit in the B group, so bills must be grouped before
 * they can be found or moved.
 */
package kd.scmc.ism.common.model.entity;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.common.utils.CommonUtils;

public class VirtualBillInfo {

    /**
     * Priority to entity number to bill ids; tgtBillEntity2Id has the same shape for the target
     * side.
     */
    private Map<Integer, Map<String, Set<Long>>> srcBillEntity2Id = new HashMap<>(16);
    private Map<Integer, Map<String, Set<Long>>> tgtBillEntity2Id = new HashMap<>(16);
    /**
     * Flat mirrors of every id across priorities and entities, read by containsSrcBill,
     * containsTgtBill, deleteBill and getAllBillIds.
     */
    private Set<Long> srcBillIds = new HashSet<>(32);
    private Set<Long> tgtBillIds = new HashSet<>(32);
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private boolean existOtherBill;
    private Map<String, Map<Long, DynamicObject>> srcAuditBillGroup = new HashMap<>(16);
    private Map<String, Map<Long, DynamicObject>> srcSubmitBillGroup = new HashMap<>(16);
    private Map<String, Map<Long, DynamicObject>> srcSaveBillGroup = new HashMap<>(16);
    private Map<String, Map<Long, DynamicObject>> tgtAuditBillGroup = new HashMap<>(16);
    private Map<String, Map<Long, DynamicObject>> tgtSubmitBillGroup = new HashMap<>(16);
    private Map<String, Map<Long, DynamicObject>> tgtSaveBillGroup = new HashMap<>(16);

    public VirtualBillInfo(boolean existOtherBill) {
        this.existOtherBill = existOtherBill;
    }

    public Map<Integer, Map<String, Set<Long>>> getSrcBillInfo() {
        return this.srcBillEntity2Id;
    }

    /**
     * Repeating an id is harmless. The same id under two priorities sits in both nested sets but
     * only once in srcBillIds.
     */
    public void addSrcBillInfo(String entityNumber, Long billId, int priority) {
        Map<String, Set<Long>> entityNumber2Id = srcBillEntity2Id.get(priority);

        if (entityNumber2Id == null) {
            entityNumber2Id = new HashMap<>();
            srcBillEntity2Id.put(priority, entityNumber2Id);
        }

        Set<Long> ids = entityNumber2Id.get(entityNumber);

        if (ids == null) {
            ids = new HashSet<>();
            entityNumber2Id.put(entityNumber, ids);
        }

        ids.add(billId);
        srcBillIds.add(billId);
    }

    public Map<Integer, Map<String, Set<Long>>> getTarBillInfo() {
        return this.tgtBillEntity2Id;
    }

    public void addTarBillInfo(String entityNumber, Long billId, int priority) {
        Map<String, Set<Long>> entityNumber2Id = tgtBillEntity2Id.get(priority);

        if (entityNumber2Id == null) {
            entityNumber2Id = new HashMap<>();
            tgtBillEntity2Id.put(priority, entityNumber2Id);
        }

        Set<Long> ids = entityNumber2Id.get(entityNumber);

        if (ids == null) {
            ids = new HashSet<>();
            entityNumber2Id.put(entityNumber, ids);
        }

        ids.add(billId);
        tgtBillIds.add(billId);
    }

    public boolean existOtherBill() {
        return this.existOtherBill;
    }

    public void setExistOtherBill(boolean existOtherBill) {
        this.existOtherBill = existOtherBill;
    }

    /**
     * Merges both sides across all priorities by entity number into new sets. Example: entity X
     * with id 1 on the source side and id 2 on the target side yields X={1,2}.
     */
    public Map<String, Set<Long>> getAllBillInfo() {
        Map<String, Set<Long>> res = new HashMap<>(64);
        for (Map<String, Set<Long>> entityNumber2Id : srcBillEntity2Id.values()) {
            for (Map.Entry<String, Set<Long>> entry : entityNumber2Id.entrySet()) {
                res.computeIfAbsent(entry.getKey(), k -> new HashSet<>()).addAll(entry.getValue());
            }
        }
        for (Map<String, Set<Long>> entityNumber2Id : tgtBillEntity2Id.values()) {
            for (Map.Entry<String, Set<Long>> entry : entityNumber2Id.entrySet()) {
                res.computeIfAbsent(entry.getKey(), k -> new HashSet<>()).addAll(entry.getValue());
            }
        }
        return res;
    }

    public Set<Long> getAllBillIds() {
        Set<Long> ids = new HashSet<>(64);
        ids.addAll(srcBillIds);
        ids.addAll(tgtBillIds);
        return ids;
    }

    public boolean containsSrcBill(Long billId) {
        return srcBillIds.contains(billId);
    }

    public void deleteBill(Long billId) {
        // The source side is checked first, so an id present on both sides is removed only from
        // the source side.
        if (srcBillIds.contains(billId)) {
            removeSrcBill(billId);
        } else if (tgtBillIds.contains(billId)) {
            removeTgtBill(billId);
        }
    }

    /**
     * Removes the id from every priority and entity set. Emptied sets and maps stay in place, and
     * the status groups are not touched.
     */
    public void removeSrcBill(Long billId) {
        for (Map.Entry<Integer, Map<String, Set<Long>>> entityNumber2Id : srcBillEntity2Id.entrySet()) {
            entityNumber2Id.getValue().entrySet().forEach(entry -> {
                if (entry.getValue().remove(billId)) {
                    srcBillIds.remove(billId);
                }
            });
        }
    }

    public void removeTgtBill(Long billId) {
        for (Map.Entry<Integer, Map<String, Set<Long>>> entityNumber2Id : tgtBillEntity2Id.entrySet()) {
            entityNumber2Id.getValue().entrySet().forEach(entry -> {
                if (entry.getValue().remove(billId)) {
                    tgtBillIds.remove(billId);
                }
            });
        }
    }

    public boolean containsTgtBill(Long billId) {
        return tgtBillIds.contains(billId);
    }

    public Map<String, Map<Long, DynamicObject>> getToAuditBillsByPriority(int priority, boolean first) {
        // first chooses the source index, otherwise the target index.
        Map<String, Set<Long>> entityNumber2Id = first ? srcBillEntity2Id.get(priority) : tgtBillEntity2Id.get(priority);
        // An unknown or empty priority gives an immutable empty map.
        if (entityNumber2Id == null || entityNumber2Id.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, Map<Long, DynamicObject>> toAuditMap = new HashMap<>(32);
        // Only the submit group (B) counts. Ids of this priority with no B object for their entity
        // are left out. Example: ids {1,2} with only 2 grouped as B return {2}.
        Map<String, Map<Long, DynamicObject>> submitBillMap = getBillStatusMap("B", first);
        for (Map.Entry<String, Set<Long>> entry : entityNumber2Id.entrySet()) {
            String entityNumber = entry.getKey();
            Set<Long> billIds = entry.getValue();
            Map<Long, DynamicObject> submitStatusMap = submitBillMap.get(entityNumber);
            billIds.forEach(billId -> {
                if (submitStatusMap != null && submitStatusMap.containsKey(billId)) {
                    CommonUtils.mapGetMapValue(toAuditMap, entityNumber).put(billId, submitStatusMap.get(billId));
                }
            });
        }
        return toAuditMap;
    }

    public void addBillGroup(String entityNumber, DynamicObject bill, String billStatus, boolean first) {
        // The bill is keyed by its id field. A status other than A, B or C goes into a fresh map
        // that is not kept.
        Map<String, Map<Long, DynamicObject>> map = getBillStatusMap(billStatus, first);
        CommonUtils.mapGetMapValue(map, entityNumber).put(bill.getLong("id"), bill);
    }

    /**
     * 根据单据状态返回相应map
     */
    public Map<String, Map<Long, DynamicObject>> getBillStatusMap(String billStatus, boolean first) {
        // A null status throws NullPointerException from the string switch.
        switch (billStatus) {
            case "A":
                return first ? srcSaveBillGroup : tgtSaveBillGroup;
            case"B":
                return first ? srcSubmitBillGroup : tgtSubmitBillGroup;
            case "C":
                return first ? srcAuditBillGroup : tgtAuditBillGroup;
            default:
                return new HashMap<>();
        }
    }

    public void moveBillToNextGroup(Long billId, String srcStatus, String nextStatus, boolean first) {
        Map<String, Map<Long, DynamicObject>> curBillGroup = getBillStatusMap(srcStatus, first);
        Map<String, Map<Long, DynamicObject>> nextBillGroup = getBillStatusMap(nextStatus, first);
        // Only the first entity group holding the id is moved, thanks to the break. The object is
        // put into the next group before it is removed from the current one.
        for (Map.Entry<String, Map<Long, DynamicObject>> entry : curBillGroup.entrySet()) {
            DynamicObject object = entry.getValue().get(billId);
            if (object != null) {
                CommonUtils.mapGetMapValue(nextBillGroup, entry.getKey()).put(billId, object);
                entry.getValue().remove(billId);
                break;
            }
        }
    }

}
