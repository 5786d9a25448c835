/*
 * Applies actual-cost settlement pricing to the given bills. A spliter sorts them into couple
 * infos where both sides, only the supplier side, or only the demand side are handled.
 * handlePricing prices the couples, drops failed ones while recording their fail reasons, and
 * recalculates the affected purchase-in and sales-out bills. It then builds updates for the
 * settlement price table details and heads. All bill saves and SQL updates run in one new
 * transaction, and the CheckResult from the split is returned with the fail reasons added.
 */
package kd.scmc.ism.business.actprice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.ism.business.actprice.filter.AcpCoupleInfoSpliter;
import kd.scmc.ism.business.actprice.recal.BillRecalHandler;
import kd.scmc.ism.business.actprice.recal.EntryAlgoritmCaculator;
import kd.scmc.ism.common.model.entity.actualprice.ActualPriceEntryInfo;
import kd.scmc.ism.common.model.entity.actualprice.AcutalPriceCoupleInfo;
import kd.scmc.ism.common.model.entity.actualprice.CheckResult;

/**
 * 实际成本结算价格
 */
public class ActualCostPriceHelper {

    /**
     * 环节实际成本结算核心算法
     */
    public static CheckResult executePricing(String entity, Collection<Long> vbillIds) {
        // Splitting fills the spliter's three couple lists and returns the CheckResult that later
        // collects fail reasons.
        AcpCoupleInfoSpliter spliter = new AcpCoupleInfoSpliter();
        CheckResult result = spliter.doSplit(entity, vbillIds);

        return handlePricing(entity, spliter, result);
    }

    /**
     * 处理对冲单信息
     */
    private static CheckResult handlePricing(String entity, AcpCoupleInfoSpliter spliter, CheckResult result) {
        List<AcutalPriceCoupleInfo> bothCoupleInfos = spliter.getBothCoupleInfos();
        List<AcutalPriceCoupleInfo> supplierCoupleInfos = spliter.getSupplierCoupleInfos();
        List<AcutalPriceCoupleInfo> demandCoupleInfos =spliter.getDemandCoupleInfos();

        // When all three lists are empty, nothing is loaded, recalculated or written, and the
        // split result is returned unchanged.
        if (!(bothCoupleInfos.isEmpty() && supplierCoupleInfos.isEmpty() && demandCoupleInfos.isEmpty())) {
            //Step1 : 处理基准单据，出库单/入库单
            List<AcutalPriceCoupleInfo> purBillPricingInfos = new ArrayList<AcutalPriceCoupleInfo>(demandCoupleInfos);
            // Demand-only and both-side couples are priced on the purchase-in side, and
            // supplier-only couples on the sales-out side. These are copies, so removals from the
            // source lists below do not reach them.
            purBillPricingInfos.addAll(bothCoupleInfos);
            //销售出库计价信息
            List<AcutalPriceCoupleInfo> salBillPricingInfos = new ArrayList<AcutalPriceCoupleInfo>(supplierCoupleInfos);
            //价格换算
            CalPricingHelper.handleActualPricing(purBillPricingInfos, salBillPricingInfos);
            // removePricingFail fills these sets with bill and entry ids taken only from couples
            // that priced successfully.
            Set<Long> purInBillIds = new HashSet<Long>(16);
            Set<Long> salOutBillIds = new HashSet<Long>(16);
            Set<Long> purInEntryIds = new HashSet<Long>(16);
            Set<Long> salOutEntryIds = new HashSet<Long>(16);

            // Each call removes failed couples from its list in place, so Steps 3 and 4 see only
            // successful couples. Type 0 records both sides, type 1 only the supplier side, and
            // type 2 only the demand side.
            removePricingFail(bothCoupleInfos, result, purInBillIds, purInEntryIds, salOutBillIds, salOutEntryIds, 0);
            removePricingFail(supplierCoupleInfos, result, purInBillIds, purInEntryIds, salOutBillIds, salOutEntryIds, 1);
            removePricingFail(demandCoupleInfos, result, purInBillIds, purInEntryIds, salOutBillIds, salOutEntryIds, 2);
            // Only the couples priced successfully are recalculated.
            purBillPricingInfos.removeIf(info -> !info.isPricingSuccess());
            // This is needed because these lists are copies and were not filtered by
            // removePricingFail.
            salBillPricingInfos.removeIf(info -> !info.isPricingSuccess());

            DynamicObject[] purinBills = null;
            DynamicObject[] salOutBills = null;
            // Bills are loaded only when a successful couple refers to them; otherwise the arrays
            // stay null and are not saved.
            if (!purInBillIds.isEmpty()) {
                purinBills = BusinessDataServiceHelper.load("im_purinbill", EntryAlgoritmCaculator.getPurinBillSelectFields(), new QFilter("id", "in", purInBillIds).toArray());
            }

            if (!salOutBillIds.isEmpty()) {
                salOutBills = BusinessDataServiceHelper.load("im_saloutbill", EntryAlgoritmCaculator.getSalOutBillSelectFields(), new QFilter("id", "in", salOutBillIds).toArray());
            }

            //Step2 : 进行基准订单的重算
            BillRecalHandler handler = new BillRecalHandler(purinBills, salOutBills);
            // The handler works on the loaded bill arrays, and those arrays are saved in Step 5.
            handler.handleDemandBaseGenRecal(purBillPricingInfos);
            handler.handleSupplierBaseGenRecal(salBillPricingInfos);

            //Step3 :处理结算价格表行的更新
            Map<Long, Object[]> priceTableUpdParam = handlePriceTableUpdate(bothCoupleInfos, supplierCoupleInfos, demandCoupleInfos);

            //Step4 :处理结算价格表头的更新
            SqlBuilder sqlBuilder = handlePriceTableHeadUpdate(bothCoupleInfos, supplierCoupleInfos, demandCoupleInfos);

            //Step5 : 更新数据库
            try(TXHandle tx = TX.requiresNew("actualPriceTable_updateBill")){
                // Bills, detail rows and head rows are written in one new transaction; any error
                // marks rollback and is rethrown, so no partial write is committed.
                try {
                    if (purinBills != null) {
                        SaveServiceHelper.save(purinBills);
                    }
                    if (salOutBills != null) {
                        SaveServiceHelper.save(salOutBills);
                    }
                    if (priceTableUpdParam != null && !priceTableUpdParam.isEmpty()) {
                        // Each parameter array must supply, in order, currency, unit, price,
                        // tax-inclusive price, cost amount, create date and the detail fid; the
                        // map keys are not used by the statement.
                        DB.executeBatch(new DBRoute("scm"), "update t_ism_settlepricedetail set fcurrency = ?, funit = ?, fprice = ?, ftaxandprice = ?, fcostamount = ?, fcreatedate = ? where fid = ?;"
                                , new ArrayList<Object[]>(priceTableUpdParam.values()));
                    }
                    if (sqlBuilder != null) {
                        DB.execute(new DBRoute("scm"), sqlBuilder);
                    }
                } catch (Throwable e) {
                    tx.markRollback();
                    throw e;
                }
            }
            
        }
        return result;
    }

    /**
     * 处理价格表的更新Sql拼装
     */
    private static Map<Long, Object[]> handlePriceTableUpdate(List<AcutalPriceCoupleInfo> bothCoupleInfos, List<AcutalPriceCoupleInfo> supplierCoupleInfos, List<AcutalPriceCoupleInfo> demandCoupleInfos) {
        // Keyed by id, so when two couples produce parameters for the same key the later one wins;
        // both-side couples are added first, then supplier, then demand.
        Map<Long, Object[]> updParams = new HashMap<Long, Object[]>(16);
        for (AcutalPriceCoupleInfo coupleInfo : bothCoupleInfos) {
            updParams.putAll(coupleInfo.buildUpdateSql());
        }

        for (AcutalPriceCoupleInfo coupleInfo : supplierCoupleInfos) {
            updParams.putAll(coupleInfo.buildUpdateSql());
        }

        for (AcutalPriceCoupleInfo coupleInfo : demandCoupleInfos) {
            updParams.putAll(coupleInfo.buildUpdateSql());
        }
        return updParams;
    }

    /**
     * 处理价格表的头更新
     */
    private static SqlBuilder handlePriceTableHeadUpdate(List<AcutalPriceCoupleInfo> bothCoupleInfos, List<AcutalPriceCoupleInfo> supplierCoupleInfos, List<AcutalPriceCoupleInfo> demandCoupleInfos) {
        // Source ids from all three lists are merged into a set, so each id appears once in the IN
        // clause.
        Set<Long> srcIds = new HashSet<Long>(16);
        for (AcutalPriceCoupleInfo coupleInfo : bothCoupleInfos) {
            srcIds.addAll(coupleInfo.buildHeadUpdateSql());
        }
        for (AcutalPriceCoupleInfo coupleInfo : supplierCoupleInfos) {
            srcIds.addAll(coupleInfo.buildHeadUpdateSql());
        }
        for (AcutalPriceCoupleInfo coupleInfo : demandCoupleInfos) {
            srcIds.addAll(coupleInfo.buildHeadUpdateSql());
        }

        // Returns null when there are no source ids, and the caller then skips the head update.
        if (srcIds.isEmpty()) {
            return null;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Every head row whose source id is in the set gets the current time as modify date and
        // the current user as modifier.
        sqlBuilder.append("update t_ism_settleprice set fmodifydate = ? ", new Object[] { new Date() });
        sqlBuilder.append(",fmodifier = ? ", new Object[] { RequestContext.get().getCurrUserId() });
        sqlBuilder.append(" where ");
        sqlBuilder.appendIn(" fsourceid ", new ArrayList<Long>(srcIds));
        return sqlBuilder;

    }

    /**
     * Removes couples whose pricing failed and records their reasons in the result. For couples
     * that succeeded, it adds bill and entry ids to the sets. Type 0 means both sides, type 1 the
     * supplier side into the sales-out sets, and type 2 the demand side into the purchase-in sets.
     * A failed type 0 couple adds its reason twice, once against the supplier info and once
     * against the demand info.
     */
    private static void removePricingFail(List<AcutalPriceCoupleInfo> coupleInfos, CheckResult result,
            Set<Long> purInBillIds, Set<Long> purInEntryIds, Set<Long> salOutBillIds, Set<Long> salOutEntryIds, int type) {
        Iterator<AcutalPriceCoupleInfo> iterator = coupleInfos.iterator();
        while (iterator.hasNext()) {
            AcutalPriceCoupleInfo next = iterator.next();
            if (!next.isPricingSuccess()) {
                // Removing through the iterator keeps the loop valid while the list shrinks.
                iterator.remove();
                //记录错误信息
                if (1 == type || 0 == type) {
                    result.addEntryFailReson(next.getFailReason(), next.getSupInfo());
                }
                if (2 == type || 0 == type) {
                    result.addEntryFailReson(next.getFailReason(), next.getDemInfo());
                }
            } else {
                if (1 == type || 0 == type) {
                    ActualPriceEntryInfo supInfo = next.getSupInfo();
                    salOutBillIds.add(supInfo.getBillId());
                    salOutEntryIds.add(supInfo.getEntryId());
                }
                if (2 == type || 0 == type) {
                    ActualPriceEntryInfo demInfo = next.getDemInfo();
                    purInBillIds.add(demInfo.getBillId());
                    purInEntryIds.add(demInfo.getEntryId());
                }
            }
        }
    }

}
