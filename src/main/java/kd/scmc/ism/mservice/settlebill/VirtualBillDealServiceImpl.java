/*
 * Drives the bills that sit one and two links downstream of a set of settlement bills either
 * forward through submit and audit or backward through unaudit, unsubmit and delete, and returns
 * one message per trigger bill. virtualBillExecuteOp walks the BOTP link tree into one
 * VirtualBillInfo group per trigger id and fills imBill2Root, the map from each collected bill id
 * to its trigger. It then loads each bill's status and mapped flag field, and either sorts the
 * bill into status buckets or drops it. Operations run batch by batch through
 * RandomSequenceBatchExecutor on a group map keyed by trigger id that all steps share, and a
 * failed operation removes that trigger's whole group so later batches skip its remaining bills.
 * Failure messages are keyed by bill id, get the bill number prefixed, and are finally folded into
 * the trigger's entry of the result.
 */
package kd.scmc.ism.mservice.settlebill;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.scmc.ism.business.helper.BillBusinessHelper;
import kd.scmc.ism.common.model.entity.VirtualBillInfo;
import kd.scmc.ism.common.result.BatchOpExecuteResult;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.lang.MServiceLang;
import kd.scmc.ism.model.flow.sequence.AbstractSequenceExecutor;
import kd.scmc.ism.model.flow.sequence.RandomSequenceBatchExecutor;
import kd.scmc.ism.mservice.api.VirtualBillHandleService;

/**
 * Keeps a table-id cache in an instance field, so one instance reuses entity numbers across calls.
 */
public class VirtualBillDealServiceImpl implements VirtualBillHandleService {
    
    private static final Log log = LogFactory.getLog(VirtualBillDealServiceImpl.class);
    
    /**
     * Mapping key passed to getSrcBillFieldByMapping to find, per entity, the field that is read
     * as a boolean flag on each loaded bill.
     */
    private static String IS_VIRTUAL_BILL = "isvirtualbill";
    
    /**
     * Caches entity numbers by main table id for getEntityNumber; the shown code has no removal,
     * so entries stay for the lifetime of the instance.
     */
    private Map<Long, String> tableId2EntityNumberCache = new HashMap<>(16);
    
    //采购入库单
    private final static String PUR_IN_STOCK = "pur_instock";
    //可处理的下游单据
    private static final Set<String> VALIDATE_BILL = new HashSet<>(Arrays.asList("im_purinbill", "im_saloutbill", "im_materialreqoutbill"));

    /**
     * Paired by index with BILL_NEGATIVE_OP: A with delete, B with unsubmit and C with unaudit;
     * the negative pass walks the index from 2 down to 0.
     */
    private final static String[] BILL_STATUS = {"A", "B", "C"};
    
    private final static String[] BILL_NEGATIVE_OP = {"delete", "unsubmit", "unaudit"};
    
    
    /**
     * Returns a message per trigger id, and a trigger absent from the map had no recorded problem.
     * billInfo maps entity number to settlement bill ids, settleBillId2Src maps each settlement
     * bill to its trigger, and settleBillPriority gives its audit priority. A null or empty
     * billInfo returns an empty map before any lookup.
     */
    @Override
    public Map<Long, String> virtualBillExecuteOp(Map<String, Set<Long>> billInfo, Map<Long, Long> settleBillId2Src,
            Map<Long, Integer> settleBillPriority,
            final boolean positive) {
        
        Map<Long, String> result = new HashMap<>(16);
        if (billInfo == null || billInfo.isEmpty()) {
            return result;
        }
        
        log.info("传入的单据信息：" + billInfo);
        log.info("传入的实单id为：" + settleBillId2Src.values().stream().collect(Collectors.toSet()));

        // Filled by buildBillInfoFromLinkedNodes and read by every later step to find the group a
        // bill belongs to, including when routing failure messages.
        Map<Long, Long> imBill2Root = new HashMap<>(32);
        
        Map<Long, VirtualBillInfo> billInfoMap = buildBillInfoFromLinkedNodes(billInfo, settleBillId2Src,
                result, imBill2Root,
                settleBillPriority, positive);
        
        if (!billInfoMap.isEmpty()) {
            // 查询单据状态和虚单标识，按状态分组
            fillVirtualBillInfo(billInfoMap, imBill2Root, result, settleBillPriority, positive);
            
            Map<Long, String> errorMsg;
            if (positive) {
                // Takes the distinct priority values so executePositiveOp can audit level by
                // level.
                errorMsg = executePositiveOp(billInfoMap, imBill2Root, settleBillPriority.values().stream().collect(Collectors.toSet()));
            } else {
                errorMsg = executeNegativeOp(billInfoMap, imBill2Root);
            }
            
            // Failures come back keyed by bill id and are merged into the trigger's message
            // through imBill2Root.
            handleErrorMsg(errorMsg, result, imBill2Root);
        }
        
        log.info("返回结果：" + result);
        return result;
    }
    
    /**
     * 根据单据下游关联关系，构建虚拟单据分组信息
     * @param billInfo 传入单据信息
     * @param settleBillId2Src 实单ID-> 触发单ID 映射
     * @param result 操作结果集合
     * @param imBill2Root 可处理单据ID-> 触发单ID
     * @param settleBillPriority 实单ID-> 优先级
     * @return 触发单ID-> 操作单据
     */
    private Map<Long, VirtualBillInfo> buildBillInfoFromLinkedNodes(Map<String, Set<Long>> billInfo,
            Map<Long, Long> settleBillId2Src,
            Map<Long, String> result,
            Map<Long, Long> imBill2Root, Map<Long, Integer> settleBillPriority,
            boolean positive) {
        
        Map<Long, VirtualBillInfo> billInfoMap = new HashMap<>(16);

        // One option object is shared by every loadLinkDownNodes call in the loop below.
        OperateOption option = createLinkOperation();
        //存在可处理下游单据的触发单ID
        Set<Long> existDownBillRootId = new HashSet<>(settleBillId2Src.size());

        for (Entry<String, Set<Long>> entry : billInfo.entrySet()) {
            Set<Long> sourceIds = entry.getValue();
            // Each returned node is one settlement bill; its children are its direct downstream
            // bills and their children the next level down.
            List<BFRowLinkDownNode> downNodes = BFTrackerServiceHelper.loadLinkDownNodes(entry.getKey(),
                    sourceIds.toArray(new Long[0]),
                    option);
            
            if (downNodes == null || downNodes.isEmpty()) {
                continue;
            }
            for (BFRowLinkDownNode node : downNodes) {
                Long settleBillId = node.getRowId().getBillId();
                Long rootId = settleBillId2Src.get(settleBillId);
                
                Map<BFRowId, BFRowLinkDownNode> childRow = node.getTNodes();
                // Returns null for a trigger that already has a message in result, so a trigger
                // flagged once is not rebuilt by a later settlement bill with the same trigger.
                VirtualBillInfo virtualBillInfo = getVirtualBillByRootId(rootId, billInfoMap, result.keySet());
                if (virtualBillInfo == null) {
                    continue;
                }
                
                // A settlement bill with no child in VALIDATE_BILL leaves its trigger out of
                // existDownBillRootId, unless another settlement bill of the same trigger has such
                // a child.
                if (!parseLinkedBillInfo(childRow, virtualBillInfo, settleBillPriority.get(settleBillId), positive)) {
                    continue;
                }

                existDownBillRootId.add(rootId);
                // Set by parseLinkedBillInfo when a negative run meets a grandchild that is
                // neither in VALIDATE_BILL nor pur_instock.
                if (virtualBillInfo.existOtherBill()) {
                    // 下游存在其他单据，记录错误信息并移除该分组
                    result.put(rootId, MServiceLang.existLinkedBill());
                    billInfoMap.remove(rootId);
                } else {
                    //记录单据ID到触发单ID的映射
                    virtualBillInfo.getAllBillIds().forEach(id -> imBill2Root.put(id, rootId));
                }
            }
        }
        
        // 没有关联可处理下游单据的触发单记录错误信息
        for (Long rootId : settleBillId2Src.values().stream().collect(Collectors.toSet())) {
            if (!existDownBillRootId.contains(rootId)) {
                result.put(rootId, MServiceLang.noLinkedBill(positive));
            }
        }
        return billInfoMap;
    }
    
    /**
     * 创建关联查询API操作参数
     * @return OperateOption
     */
    private OperateOption createLinkOperation() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("botp_track_only_bill_link", "true");
        return option;
    }
    
    
    /**
     * Creates and registers an empty group the first time a trigger is seen, unless errorIds
     * already contains it, in which case null is returned and the caller skips the node.
     */
    private VirtualBillInfo getVirtualBillByRootId(Long rootId, Map<Long, VirtualBillInfo> billInfoMap,
            Set<Long> errorIds) {
        
        VirtualBillInfo billInfo = billInfoMap.get(rootId);
        if (billInfo == null && !errorIds.contains(rootId)) {
            billInfo = new VirtualBillInfo(false);
            billInfoMap.put(rootId, billInfo);
        }
        
        return billInfo;
    }
    
    /**
     * 构建虚拟单据分组信息
     * @param nodes 下游节点
     * @param billInfo 触发单的虚拟单据分组
     * @param priority 优先级
     * @param positive 是否正向操作
     * @return 是否存在可处理的下游单据
     */
    private boolean parseLinkedBillInfo(Map<BFRowId, BFRowLinkDownNode> nodes, VirtualBillInfo billInfo, int priority,
            boolean positive) {
        
        //上游单据的下游是否有待处理的单据
        boolean existLinkedTgtBill = false;

        // Each child in VALIDATE_BILL is recorded as a source bill at the settlement bill's
        // priority even if it has no children of its own.
        for (Entry<BFRowId, BFRowLinkDownNode> entry : nodes.entrySet()) {
            String entityNumber = getEntityNumber(entry.getKey().getMainTableId());
            //只处理指定单据
            if (!VALIDATE_BILL.contains(entityNumber)) {
                continue;
            }
            
            existLinkedTgtBill = true;
            
            BFRowLinkDownNode childNode = entry.getValue();
            Map<BFRowId, BFRowLinkDownNode> grandSonNodes = childNode.getTNodes();
            //记录源单据信息
            billInfo.addSrcBillInfo(entityNumber, entry.getKey().getBillId(), priority);
            if (grandSonNodes == null || grandSonNodes.isEmpty()) {
                continue;
            }
            
            for (Entry<BFRowId, BFRowLinkDownNode> entrySon : grandSonNodes.entrySet()) {
                String entityNumberSon = getEntityNumber(entrySon.getKey().getMainTableId());
                if (PUR_IN_STOCK.equals(entityNumberSon)) {
                    // 跳过采购入库单
                    continue;
                }
                if (VALIDATE_BILL.contains(entityNumberSon)) {
                    //可处理的目标单据
                    Long tgtId = entrySon.getKey().getBillId();
                    billInfo.addTarBillInfo(entityNumberSon, tgtId, priority);
                } else if (!positive) {
                    // 逆向操作时下游存在其他单据，标记并中止
                    billInfo.setExistOtherBill(true);
                    // break leaves only this child's grandchild loop; the remaining children of
                    // the settlement bill are still recorded.
                    break;
                }
            }
        }
        
        // True once any child is in VALIDATE_BILL, whatever happened with the grandchildren.
        return existLinkedTgtBill;
    }
    
    /**
     * 根据表ID获取单据实体编码
     * @param tableId 表ID
     * @return 实体编码
     */
    private String getEntityNumber(Long tableId) {
        
        String entityNumber = tableId2EntityNumberCache.get(tableId);
        // A missing or empty cached value triggers a metadata load, so an empty entity number is
        // reloaded on every call.
        if (StringUtils.isEmpty(entityNumber)) {
            entityNumber = EntityMetadataCache.loadTableDefine(tableId).getEntityNumber();
            tableId2EntityNumberCache.put(tableId, entityNumber);
        }
        
        return entityNumber;        
    }
    
    /**
     * Loads status and the mapped flag for the bills of all groups, then sorts each loaded bill
     * into its group's status buckets or drops it; a group left with no bill ids is removed with
     * noLinkedBill.
     */
    private void fillVirtualBillInfo(Map<Long, VirtualBillInfo> billInfoMap, Map<Long, Long> imBill2Root,
            Map<Long, String> result, Map<Long, Integer> settleBillPriority, boolean positive) {
        
        // Ids of all groups are merged per entity so each entity is queried once.
        Map<String, Set<Long>> billInfo = getEntityNumberAndIdFromVirtualBill(billInfoMap);
        
        // 不同单据是否虚拟单据的字段key映射
        Map<String, String> fieldKeyMap = getVirtualBillFieldKey(billInfo.keySet());
        
        for (Entry<String, Set<Long>> entry : billInfo.entrySet()) {
            String fieldKey = fieldKeyMap.get(entry.getKey());
            String entityNumber = entry.getKey();
            BillEntityType entityType = 
                    (BillEntityType)EntityMetadataCache.getDataEntityType(entityNumber);
            Map<Long, DynamicObject> queryBills = 
                    getSimpleBillInfo(entityType, entityNumber, entry.getValue(), fieldKey);
            
            // Name of the entity's status field, taken from metadata and used to read the status
            // of each loaded bill.
            String status = entityType.getBillStatus();
            
            for (Entry<Long, DynamicObject> data : queryBills.entrySet()) {
                DynamicObject bill = data.getValue();
                Long id = data.getKey();
                
                // Bills of a group removed earlier in this loop resolve to a root no longer in
                // billInfoMap and are skipped.
                Long rootId = imBill2Root.get(id);
                
                VirtualBillInfo virtualBillInfo = billInfoMap.get(rootId);
                if (virtualBillInfo == null) {
                    continue;
                }
                
                if (positive) {
                    // 正向操作，放入到可处理单据分组缓存
                    positiveBillHandle(virtualBillInfo, bill, bill.getString(status), entityNumber, bill.getBoolean(fieldKey));
                } else {
                    // 逆向操作，检查是否可处理单据，不可处理直接抛弃  
                    boolean canDelete = canDelete(virtualBillInfo, bill, bill.getString(status), entityNumber,
                            bill.getBoolean(fieldKey));
                    
                    if (canDelete) {
                        // 下游存在非虚单，移除该分组并记录错误信息
                        billInfoMap.remove(rootId);
                        result.put(rootId, MServiceLang.existLinkedBill());
                    }
                }
                
                // Checked after each bill, so a group gives up its slot as soon as its last bill
                // has been dropped.
                if (virtualBillInfo.getAllBillIds().isEmpty()) {
                    //触发单下已没有可操作的单据，移除该触发单并记录结果
                    billInfoMap.remove(rootId);
                    result.put(rootId, MServiceLang.noLinkedBill(positive));
                }
                    
            }
        }
    }
    
    /**
     * Merges getAllBillInfo of every group into entity number to id set; an id present in two
     * groups appears once.
     */
    private Map<String, Set<Long>> getEntityNumberAndIdFromVirtualBill(Map<Long, VirtualBillInfo> billInfoMap) {
        Map<String, Set<Long>> billInfo = new HashMap<>(64);
        
        for (VirtualBillInfo virtualBill : billInfoMap.values()) {
            for (Entry<String, Set<Long>> entry : virtualBill.getAllBillInfo().entrySet()) {
                billInfo.computeIfAbsent(entry.getKey(), k -> new HashSet<>()).addAll(entry.getValue());
            }
        }
        
        return billInfo;
    }
    
    /**
     * 查询不同单据是否虚拟单据的字段key
     * @param entityNumbers 单据编码
     * @return key-单据编码 value-字段key
     */
    private Map<String, String> getVirtualBillFieldKey(Set<String> entityNumbers) {
        Map<String, String> map = new HashMap<>(entityNumbers.size());
        
        for (String entityNumber : entityNumbers) {
            String fieldKey = BillBusinessHelper.getSrcBillFieldByMapping(entityNumber, IS_VIRTUAL_BILL);
            // Any entity without a configured field aborts the whole call with KDBizException
            // before any bill is queried or operated on.
            if (StringUtils.isEmpty(fieldKey)) {
                throw new KDBizException(
                        ResManager.loadKDString("结算单据映射配置的“是否虚单”字段未配置，请检查对应的配置是否正确。",
                                "ISM-W-746865",
                                "scmc-ism-form"));
            }
            map.put(entityNumber, fieldKey);
        }
        
        return map;
    }
    
    /**
     * Bills in status C or with the flag false are dropped from the group; other bills go into the
     * status bucket of the side they were recorded on, true for source and false for target, and a
     * bill recorded on neither side is left as it is.
     */
    private void positiveBillHandle(VirtualBillInfo virtualBill, DynamicObject bill, String status,
            String entityNumber,
            boolean isVirtualBill) {
        
        Long id = (Long)bill.getLong("id");
        
        if ("C".equals(status) || !isVirtualBill) {
            virtualBill.deleteBill(id);
        } else {
            if (virtualBill.containsSrcBill(id)) {
                virtualBill.addBillGroup(entityNumber, bill, status, true);
            } else if (virtualBill.containsTgtBill(id)) {
                virtualBill.addBillGroup(entityNumber, bill, status, false);
            }
        }
    }

    /**
     * 给单据分组：虚单按状态分组，非虚单的源单移除
     * @param virtualBill 一个触发单下的全部单据
     * @param bill 单据对象
     * @param status 状态
     * @param entityNumber 单据编码
     * @param isVirtualBill 是否虚单
     * @return 目标单据不是虚单时返回true
     */
    private boolean canDelete(VirtualBillInfo virtualBill, DynamicObject bill, String status,
            String entityNumber,
            boolean isVirtualBill) {
        
        boolean del = false;
        Long id = (Long)bill.getLong("id");
        // Only a non-virtual target bill sets del; a non-virtual source bill is just removed from
        // the group, so the group's other bills still run.
        if (virtualBill.containsSrcBill(id)) {
            if (isVirtualBill) {
                virtualBill.addBillGroup(entityNumber, bill, status, true);
            } else {
                virtualBill.removeSrcBill(id);
            }
        } else if (virtualBill.containsTgtBill(id)) {
            if (isVirtualBill) {
                virtualBill.addBillGroup(entityNumber, bill, status, false);
            } else {
                del = true;
            }
        }
        
        return del;
    }
    
    /**
     * 查询单据简单信息（id,billno,是否虚单,单据状态）
     * @param entityType 实体元数据
     * @param entityNumber 单据编码
     * @param billIds 单据ID
     * @param isVirtualBill 是否虚单字段
     * @return key-单据id value-DynamicObject
     */
    private Map<Long, DynamicObject> getSimpleBillInfo(BillEntityType entityType, String entityNumber, Set<Long> billIds,
            String isVirtualBill) {
        
        // One query covers all ids of an entity; ids with no stored bill are absent from the
        // returned map and so are never sorted.
        QFilter filter = new QFilter("id", "in", billIds);
        String selectProps =
                "id," + entityType.getBillStatus() + "," + entityType.getBillNo() + "," + isVirtualBill;
        // Loads only id, status, bill number and flag fields.
        DynamicObject[] data = BusinessDataServiceHelper.load(entityNumber, selectProps, filter.toArray());
        
        Map<Long, DynamicObject> res = new HashMap<>(data.length);
        
        for (DynamicObject obj : data) {
            // Keyed by primary key so callers can match rows to ids from imBill2Root.
            res.put(DynamicObjectUtil.getPkValue(obj), obj);
        }
        
        return res;
    }
    
    /**
     * 逆向操作处理
     */
    private Map<Long, String> executeNegativeOp(Map<Long, VirtualBillInfo> billInfoMap, Map<Long, Long> imBill2Root) {
        
        // Runs the side passed false first, then the side passed true; for example, a target bill
        // added with false is unaudited and deleted before its source bill is touched.
        Map<Long, String> errorMsg = executeNegativeOp(billInfoMap, imBill2Root, false);
        errorMsg.putAll(executeNegativeOp(billInfoMap, imBill2Root, true));
        
        return errorMsg;
    }
    
    /**
     * Submits every bill in status A from both sides in one batch, then audits by ascending
     * priority, finishing the true side for all priorities before starting the false side.
     */
    private Map<Long, String> executePositiveOp(Map<Long, VirtualBillInfo> billInfoMap, Map<Long, Long> imBill2Root,
            Set<Integer> priorities) {
        
        Map<Long, String> errorMsg = new HashMap<>();
        if (billInfoMap == null || billInfoMap.isEmpty()) {
            return errorMsg;
        }
        
        RandomSequenceBatchExecutor executor = RandomSequenceBatchExecutor.getInstance();
        //第一组参与提交的单据ID
        Set<Long> firstExecId = new HashSet<>(32);
        //第二组参与提交的单据ID
        Set<Long> secondExecId = new HashSet<>(32);
        // 提交两组中暂存状态的单据
        Map<String, Map<Long, DynamicObject>> toSubmitBills =
                getExecuteBillIdFromVirtualByStatus(billInfoMap, firstExecId, secondExecId, "A");

        // One submit call covers all entities; an empty map returns success without touching the
        // executor.
        BatchOpExecuteResult submitResult = executeOp(executor, "submit", toSubmitBills);
        Map<Long, String> submitFailMsg = submitResult.getFailedBillMessage();
        if (!submitFailMsg.isEmpty()) {
            // Prefixes bill numbers on the failures, whose key set also serves as the failure id
            // set for parseExecuteResult.
            recordBillNoForMsg(submitFailMsg, toSubmitBills.values());
            errorMsg.putAll(submitFailMsg);
        }
        
        // 提交失败的分组移除，成功的单据移到已提交分组
        parseExecuteResult(billInfoMap, firstExecId, secondExecId, submitFailMsg.keySet(), imBill2Root); 
        // 优先级升序
        List<Integer> sortedPriority = priorities.stream().sorted().collect(Collectors.toList());
        
        // 先按优先级审核第一组单据
        errorMsg.putAll(executeAuditOp(billInfoMap, imBill2Root, sortedPriority, executor, true));
        
        // 再审核第二组单据
        errorMsg.putAll(executeAuditOp(billInfoMap, imBill2Root, sortedPriority, executor, false));
        
        return errorMsg;
    }
    
    /**
     * Audits one side level by level; for example, priorities [1, 3] audit every priority-1 bill
     * before any priority-3 bill, and a priority-1 failure removes its trigger group so that
     * trigger's priority-3 bills are never audited.
     */
    private Map<Long, String> executeAuditOp(Map<Long, VirtualBillInfo> billInfoMap, Map<Long, Long> imBill2Root,
            List<Integer> priorities,
            RandomSequenceBatchExecutor executor, boolean first) {
        
        Map<Long, String> executeResult = new HashMap<>();
        
        for (int priority : priorities) {
            Map<String, Map<Long, DynamicObject>> toAuditBills = getPositiveToAuditBillsByPriority(billInfoMap, priority, first);
            if (!toAuditBills.isEmpty()) {
                BatchOpExecuteResult auditResult = executeOp(executor, "audit", toAuditBills);
                Map<Long, String> auditFailMsg = auditResult.getFailedBillMessage();
                // Returns at once when there are no failures, leaving the map unchanged.
                recordBillNoForMsg(auditFailMsg, toAuditBills.values());
                executeResult.putAll(auditFailMsg);
                if (!auditFailMsg.isEmpty()) {
                    //审核失败的单据所属触发单分组全部移除
                    auditFailMsg.keySet().forEach(k -> billInfoMap.remove(imBill2Root.get(k)));
                }
            }
        }
        
        return executeResult;
    }
    
    /**
     * 按优先级获取待审核的单据
     * @param billInfoMap 触发单ID-> 单据分组
     * @param priority 优先级
     * @param first 是否第一组
     * @return key-单据编码 value-单据
     */
    private Map<String, Map<Long, DynamicObject>> getPositiveToAuditBillsByPriority(Map<Long, VirtualBillInfo> billInfoMap,
            int priority, boolean first) {
        
        // Collects bills of one priority and one side from every remaining group, merged per
        // entity number so each priority needs one audit call.
        Map<String, Map<Long, DynamicObject>> toAuditBills = new HashMap<>(4);
        
        for (VirtualBillInfo virtualBillInfo : billInfoMap.values()) {
            Map<String, Map<Long, DynamicObject>> billMap =
                    virtualBillInfo.getToAuditBillsByPriority(priority, first);
            if (billMap.isEmpty()) {
                continue;
            }
            
            billMap.entrySet().forEach(entry -> CommonUtils.mapGetMapValue(
                    toAuditBills, entry.getKey()).putAll(entry.getValue()));
        }
        
        return toAuditBills;
    }
    
    /**
     * Undoes one side of every group: bills in C are unaudited, bills in B unsubmitted, then bills
     * in A deleted. Unaudited and unsubmitted bills move to bucket A, so a bill in C is unaudited
     * and then deleted in the same call without an unsubmit.
     */
    private Map<Long, String> executeNegativeOp(Map<Long, VirtualBillInfo> billInfoMap, Map<Long, Long> imBill2Root,
            boolean first) {
        
        Map<Long, String> executeResult = new HashMap<>();

        // 没有待处理的单据分组，直接返回
        if (billInfoMap.isEmpty()) {
            return executeResult;
        }
        
        RandomSequenceBatchExecutor executor = RandomSequenceBatchExecutor.getInstance();
        
        // 按单据状态倒序依次反审核、撤销提交、删除
        for (int i = BILL_STATUS.length - 1; i >= 0; i--) {
            String billStatus = BILL_STATUS[i];
            String opKey = BILL_NEGATIVE_OP[i];
            // A fresh set per status, so parseExecuteResult moves only the bills of this step.
            Set<Long> executeIds = new HashSet<>();
            Map<String, Map<Long, DynamicObject>> entityNumber2Bill =
                    getExecuteBillIdFromVirtualByStatus(billInfoMap, executeIds, billStatus, first);
            
            if (entityNumber2Bill.isEmpty()) {
                continue;
            }
            
            BatchOpExecuteResult opResult = executeOp(executor, opKey, entityNumber2Bill);
            Map<Long, String> failMsg = opResult.getFailedBillMessage();
            recordBillNoForMsg(failMsg, entityNumber2Bill.values());
            executeResult.putAll(failMsg);
            // delete has no next bucket, so for it only failures are handled; a failure in unaudit
            // or unsubmit removes the group inside parseExecuteResult.
            if (!"delete".equals(opKey)) {
                // 记录执行结果
                parseExecuteResult(billInfoMap, executeIds, failMsg.keySet(), imBill2Root, billStatus, "A", first);
            } else if (!failMsg.isEmpty()) {
                //删除失败的单据所属触发单分组全部移除
                failMsg.keySet().forEach(k -> billInfoMap.remove(imBill2Root.get(k)));
            }
        }

        return executeResult;
    }
    
    /**
     * 获取两组中指定单据状态的单据信息
     * @param billInfoMap 原始数据
     * @param firstExecIds 收集第一组待执行的单据ID
     * @param secondExecIds 收集第二组待执行的单据ID
     * @param status 单据状态
     * @return 按单据编码分组的单据
     */
    private Map<String, Map<Long, DynamicObject>> getExecuteBillIdFromVirtualByStatus(
            Map<Long, VirtualBillInfo> billInfoMap,
            Set<Long> firstExecIds,
            Set<Long> secondExecIds,
            String status) {
        
        Map<String, Map<Long, DynamicObject>> bills =
                getExecuteBillIdFromVirtualByStatus(billInfoMap, firstExecIds, status, true);
        Map<String, Map<Long, DynamicObject>> secondMap =
                getExecuteBillIdFromVirtualByStatus(billInfoMap, secondExecIds, status, false);
        if (!secondMap.isEmpty()) {
            //合并两组单据
            secondMap.entrySet().forEach(entry -> bills.computeIfAbsent(
                    entry.getKey(), k -> new HashMap<>()).putAll(entry.getValue()));
        }
        
        return bills;
    }
    
    /**
     * 获取指定状态的单据信息
     * @param billInfoMap 原始单据分组
     * @param executeIds 收集待执行的单据ID
     * @param status 状态
     * @param first 是否第一组
     * @return 按单据编码分组的单据
     */
    private Map<String, Map<Long, DynamicObject>> getExecuteBillIdFromVirtualByStatus(
            Map<Long, VirtualBillInfo> billInfoMap,
            Set<Long> executeIds,
            String status,
            boolean first) {
        
        // Reads one status bucket of one side from every group; executeIds receives every bill id
        // returned.
        Map<String, Map<Long, DynamicObject>> bills = new HashMap<>(4);
        for (VirtualBillInfo virtualBillInfo : billInfoMap.values()) {
            Map<String, Map<Long, DynamicObject>> entityNumberBills = virtualBillInfo.getBillStatusMap(status, first);
            if (entityNumberBills.isEmpty()) {
                continue;
            }
            entityNumberBills.entrySet().forEach(entry -> {
                Map<Long, DynamicObject> values = entry.getValue();
                executeIds.addAll(values.keySet());
                bills.computeIfAbsent(entry.getKey(),
                        k -> new HashMap<>()).putAll(values);
            });
        }
        
        return bills;
    }
    
    /**
     * A null executor or empty bill map yields a success result without calling execute; otherwise
     * the call runs inside a trace span named after opKey, closed by try-with-resources even if
     * execute throws.
     */
    private BatchOpExecuteResult executeOp(AbstractSequenceExecutor executor, String opKey,
            Map<String, Map<Long, DynamicObject>> entityNumber2Bill) {
        
        if (executor == null || entityNumber2Bill.isEmpty()) {
            return BatchOpExecuteResult.success(opKey);
        }
        
        try (TraceSpan oTraceSpan = Tracer.create(
                "VirtualBillDealServiceImpl-executeOp-" + opKey,
                "executeOp()")) {
            return executor.execute(opKey, entityNumber2Bill);
        }
        
    }
    
    private void parseExecuteResult(Map<Long, VirtualBillInfo> billInfoMap, Set<Long> firstExecIds,
            Set<Long> secondExecIds,
            Set<Long> failIds,
            Map<Long, Long> imBill2Root) {
        
        // Moves successfully submitted bills from A to B on both sides, each with its own id set
        // and flag.
        parseExecuteResult(billInfoMap, firstExecIds, failIds, imBill2Root, "A", "B", true);
        parseExecuteResult(billInfoMap, secondExecIds, failIds, imBill2Root, "A", "B", false);
    }
    
    private void parseExecuteResult(
            Map<Long, VirtualBillInfo> billInfoMap, Set<Long> executeIds,
            Set<Long> failIds, Map<Long, Long> imBill2Root, String curStatus,
            String nextStatus, boolean first) {
        
        // For each executed bill whose group still exists, a failure removes the whole group and
        // any other outcome moves the bill from curStatus to nextStatus on the given side; once a
        // group is removed, its remaining ids fail the containsKey check and are skipped.
        for (Long billId : executeIds) {
            Long rootId = imBill2Root.get(billId);
            if (!billInfoMap.containsKey(rootId)) {
                continue;
            }
            if (failIds.contains(billId)) {
                //当操作失败时，将这个分组去除
                billInfoMap.remove(rootId);
            } else {
                billInfoMap.get(rootId).moveBillToNextGroup(billId, curStatus, nextStatus, first);
            }
        }
    }
    
    /**
     * 把单据的错误信息合并到对应触发单的结果中
     * @param failMsg 失败信息
     * @param result 结果
     * @param imBill2Root 单据id-》触发单id
     */
    private void handleErrorMsg(Map<Long, String> failMsg, Map<Long, String> result, Map<Long, Long> imBill2Root) {
        
        if (failMsg == null || failMsg.isEmpty()) {
            return;
        }
        
        for (Entry<Long, String> entry : failMsg.entrySet()) {
            // Failures for ids without a trigger mapping are dropped.
            Long rootId = imBill2Root.get(entry.getKey());
            if (rootId == null) {
                continue;
            }
            
            String msg = result.get(rootId);
            if (StringUtils.isEmpty(msg)) {
                msg = entry.getValue();
            } else {
                // Appends with a full-width semicolon; for example, trigger 9 holding "P1：x" plus
                // a new failure "P2：y" becomes "P1：x；P2：y".
                msg += "；" + entry.getValue();
            }
            result.put(rootId, msg);
        }
    }
    
    /**
     * 在单据错误信息前加上单据号
     * @param failMsg 失败结果
     * @param billInfo 参与操作的单据信息
     */
    private void recordBillNoForMsg(Map<Long, String> failMsg,
            Collection<Map<Long, DynamicObject>> billInfo) {
        
        if (billInfo == null || billInfo.isEmpty() || failMsg == null || failMsg.isEmpty()) {
            return;
        }
        
        // Built from every participating bill across all entities, reading the billno property of
        // each.
        Map<Long, String> id2Billno = new HashMap<>(16);
        
        for (Map<Long, DynamicObject> collection : billInfo) {
            collection.entrySet().forEach(entry -> {
                id2Billno.put(entry.getKey(), entry.getValue().getString("billno"));
            });
        }
        
        for (Entry<Long, String> entry : failMsg.entrySet()) {
            Long id = entry.getKey();
            String billNo = id2Billno.get(id);
            if (StringUtils.isNotEmpty(billNo)) {
                // Replacing the value of an existing key is not a structural change to a HashMap,
                // so updating failMsg while iterating its entry set is allowed; failures whose
                // bill has no number keep their message as it is.
                failMsg.put(id, String.format("%s：%s", billNo, entry.getValue()));
            }
        }
    }
    
}
