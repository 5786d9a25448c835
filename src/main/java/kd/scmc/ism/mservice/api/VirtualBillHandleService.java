/*
 * Contract for operating on virtual bills from entity-grouped ids, template and type maps, and an
 * update flag.
 */
package kd.scmc.ism.mservice.api;

import java.util.Map;
import java.util.Set;

public interface VirtualBillHandleService {
    Map<Long, String> virtualBillExecuteOp(Map<String, Set<Long>> billIdSet, Map<Long, Long> virtualTemplateMap,
        Map<Long, Integer> virtualTypeMap, boolean isUpdate);
}
