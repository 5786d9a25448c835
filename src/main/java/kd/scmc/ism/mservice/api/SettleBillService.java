package kd.scmc.ism.mservice.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The two validateSettle overloads differ: one takes an entity plus bill ids, the other a map of
 * entry ids.
 */
public interface SettleBillService {

    /**
     * 批量判断单据是否能生成成功
     * 
     * @param billIds
     * @param billEntity
     * @return 可以生成成功的单据id
     */
    public Set<Object> batchCanGenerateSettleBill(List<Long> billIds, String billEntity);

    /**
     * 批量生成单据
     * 
     * @param billIds
     * @param billEntity
     * @return {success:boolean,messages:String}
     */
    public Map<String, Object> batchGenerateSettleBill(List<Long> billIds, String billEntity);

    /**
     * 对于一个单据，根据业务场景，生成一个流程中的下游单据。
     * 流程中只有一个下游单据的单据，使用该方法。
     * 
     * @param id
     * @param billEntity    要生成单据类型对应的实体
     * @return
     */
    public Map<String, Object> generateOutBill(Long id, String billEntity);

    /**
     * 批量删除单据
     * 
     * @param pkId
     * @param billEntity
     * @return {success:boolean,messages:String}
     */
    public Map<String, Object> batchDeleteSettleBill(List<Long> pkId, String billEntity);

    /**
     * 获取匹配的结算关系
     *
     * @param paramMap
     * @param settleIfo
     * @param extParams
     */
    public Set<Long> getMatchedSettleRelation(Long paramMap, Long settleIfo, Map<String, Object> extParams);

    /**
     * 用于单据生成单据，对于业务中存在真实环节的场景。
     * 
     * @param billEntity
     * @param set        单据id集合
     * @return 允许操作和条件不允许操作的集合
     */
    public Map<String, Set<Long>> validateSettle(String billEntity, Set<Long> set);

    /**
     * 用于单据生成单据，对于业务中存在真实环节的场景。
     * 
     * @param set 单据分录id集合
     * @return 允许操作和条件不允许操作的集合
     */
    public Map<String, Set<Long>> validateSettle(Map<String, Set<Long>> set);

    /**
     * Each checked id maps to a String result.
     */
    Map<Long, String> checkCanSettleByIds(String billEntity, Set<Long> set);

    /**
     * Gives the same result shape as checkCanSettleByIds, but works from already loaded bill
     * objects.
     */
    Map<Long, String> checkCanSettleByDynamicObjects(List<DynamicObject> billObjs);

    public Map<Long, Set<String>> handleBillActualPrcing(String billEntity, Set<Long> billIds);

    /**
     * 判断单据是否可以生成单据
     * 
     * @param sourceBill
     * @return
     */
    @Deprecated
    public List<DynamicObject> canGenerateSettleBill(DynamicObject sourceBill);

    /**
     * This is deprecated along with the other single-DynamicObject methods. The batch methods
     * above take id lists.
     */
    @Deprecated
    public Map<String, Object> generateSettleBill(DynamicObject sourceBill);

    /**
     * 删除结算登记引入到凭证中的单据
     * 
     * @param sourceBill
     */
    @Deprecated
    public void deleteSettleBill(DynamicObject sourceBill);

    public Map<String, Set<Object>> getGenerateSettleBill(Object billId, String billEntity);

    /**
     * Batch form of getGenerateSettleBill, holding one inner map per bill id.
     */
    public Map<Long, Map<String, Set<Object>>> getGenerateSettleBills(List<Long> billIds, String billEntity);

    /**
     * 单选一个外部单据 获得一个 今后可能生产 或已经生产的的 内部单 返回的是List<map> map里面的object是DynamicObject
     * 
     * @param sBill
     * @return
     */
    public List<Map<String, Object>> getAllSettleBillBySingle(Object sBill);

    /**
     * 若extraIdStr+none(全部不参与) 就当 入kongset处理
     * 
     * @param sBill
     * @param extraIds里面放入要额外被踢进内部单点 char c +"-"+ 单号的名称
     * @return
     */

    public List<Map<String, Object>> getAllSettleBillBySingle(Object sBill, Set<Object> extraIds);

}
