/*
 * Sorts the entries of purchase-in or sales-out bills into three lists of pricing couples. doSplit
 * loads whole bills and runs the source check chain. It then walks the entries that remain:
 * single-generated ones become supplier or demand couples. Both-generated ones have their couple
 * entries on the opposite bill type gathered and run through the couple check chain, and any other
 * entry is recorded as not grouped. Failures go into the returned CheckResult. The three lists
 * grow across calls on the same instance and are read through the getters after doSplit.
 */
package kd.scmc.ism.business.actprice.filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.scmc.ism.common.model.entity.actualprice.ActualPriceBillInfo;
import kd.scmc.ism.common.model.entity.actualprice.ActualPriceEntryInfo;
import kd.scmc.ism.common.model.entity.actualprice.AcutalPriceCoupleInfo;
import kd.scmc.ism.common.model.entity.actualprice.CheckResult;
import kd.scmc.ism.lang.ModelLang;

public class AcpCoupleInfoSpliter{

    private List<AcutalPriceCoupleInfo> demandCoupleInfos  = new ArrayList<>(16);
    private List<AcutalPriceCoupleInfo> supplierCoupleInfos = new ArrayList<>(16);
    private List<AcutalPriceCoupleInfo> bothCoupleInfos     = new ArrayList<>(16);

    public CheckResult doSplit(String entity, Collection<Long> vbillIds){
        // This is resolved first, so an unsupported entity throws before any bill is loaded.
        String coupleEnity = getCoupleEnity(entity);

        Map<Long, ActualPriceBillInfo> billInfos = new HashMap<>(vbillIds.size());
        for (Long billId : vbillIds) {
            billInfos.put(billId, ActualPriceBillInfo.createWholeBill(entity, billId));
        }

        CheckResult srcInfos = AcpProcessExcutor.doSrcCheckResult(entity, billInfos);
        // The source chain removes failing bills from the map. If none survive, no couples are
        // built and only the failures are returned.
        if (billInfos.isEmpty()) {
            return srcInfos;
        }

        getCoupleInfo(coupleEnity, billInfos, srcInfos);
        return srcInfos;

    }

    private void getCoupleInfo(String coupleEnity, Map<Long, ActualPriceBillInfo> settleSuccessInfos,
        CheckResult srcInfos){

        Map<Long, ActualPriceBillInfo> coupleBillInfos = new HashMap<>(16);
        Map<Long, ActualPriceEntryInfo> sourceCoupleEntryInfos = new HashMap<>(16);
        for (ActualPriceBillInfo billInfo : settleSuccessInfos.values()) {
            Map<Long, ActualPriceEntryInfo> entries = billInfo.getEntries();
            for (ActualPriceEntryInfo entryInfo : entries.values()) {
                // For a both-generated entry, only couple entries whose bill entity is the
                // opposite type are gathered. They are grouped by bill id, so each couple bill is
                // checked once with all its relevant entries. An entry whose couple list is null
                // is skipped with no fail reason.
                if (entryInfo.isBothGen()) {
                    List<ActualPriceEntryInfo> coupleInfos = entryInfo.getCoupleInfos();
                    if (coupleInfos == null) {
                        continue;
                    }
                    for (ActualPriceEntryInfo coupleInfo : coupleInfos) {
                        String billEntity = coupleInfo.getBillentity();
                        if (!coupleEnity.equals(billEntity)) {
                            continue;
                        }
                        long cpbillId = coupleInfo.getBillId();
                        ActualPriceBillInfo cpBillInfo = coupleBillInfos.get(cpbillId);
                        if (cpBillInfo == null) {
                            cpBillInfo = ActualPriceBillInfo.create(billEntity, cpbillId);
                            coupleBillInfos.put(cpbillId, cpBillInfo);
                        }
                        cpBillInfo.addEntry(coupleInfo);
                    }

                    // The source entry is kept by entry id so that it can be matched once the
                    // couple bills have been checked.
                    sourceCoupleEntryInfos.put(entryInfo.getEntryId(), entryInfo);
                    continue;
                }
                // A single-generated entry that is neither supplier nor demand is dropped without
                // a fail reason.
                if (entryInfo.isSingleGen()) {
                    if (entryInfo.isSupplier()) {
                        supplierCoupleInfos.add(AcutalPriceCoupleInfo.buildSupplier(entryInfo));
                        continue;
                    }
                    if (entryInfo.isDemand()) {
                        demandCoupleInfos.add(AcutalPriceCoupleInfo.buildDemand(entryInfo));
                    }
                    continue;
                }

                // Reached only by entries that are neither both-generated nor single-generated.
                srcInfos.addEntryFailReson(ModelLang.entryNotBeGroup(), entryInfo);
            }
        }

        // When no couple entry belongs to the opposite entity, the both-generated entries
        // collected above get neither couples nor fail reasons.
        if (coupleBillInfos.isEmpty()) {
            return;
        }

        CheckResult cpInfos = AcpProcessExcutor.doCpCheckInfos(coupleEnity, coupleBillInfos);
        // initFailInfo runs before the lookups of fail reasons by entry id and bill id below.
        cpInfos.initFailInfo();

        // Entries still present on the couple bills that survived the chain count as passed,
        // indexed by entry id.
        Map<Long, ActualPriceEntryInfo> successEntries = new HashMap<>(16);
        for (ActualPriceBillInfo bill : coupleBillInfos.values()) {
            for (ActualPriceEntryInfo entryInfo : bill.getEntries().values()) {
                successEntries.put(entryInfo.getEntryId(), entryInfo);
            }
        }

        for (Map.Entry<Long, ActualPriceEntryInfo> entryCpInfo : sourceCoupleEntryInfos.entrySet()) {
            ActualPriceEntryInfo entryInfo = entryCpInfo.getValue();
            List<ActualPriceEntryInfo> coupleInfos = entryInfo.getCoupleInfos();
            boolean isMulti = coupleInfos.size() > 1;
            boolean isAllSucces = true;
            List<AcutalPriceCoupleInfo> infos = new ArrayList<>(coupleInfos.size());
            // Each passed couple entry takes the source entry's price table and is paired with the
            // supplier first: a supplier source builds (source, couple), and a demand source
            // builds (couple, source).
            for (ActualPriceEntryInfo coupleInfo : coupleInfos) {
                long cpEntryId = coupleInfo.getEntryId();
                ActualPriceEntryInfo cpEntryInfo = successEntries.get(cpEntryId);
                if (cpEntryInfo != null) {
                    cpEntryInfo.syncPriceTable(entryInfo);
                    if (entryInfo.isSupplier()) {
                        AcutalPriceCoupleInfo acpCoupleInfo = AcutalPriceCoupleInfo.build(entryInfo, cpEntryInfo);
                        infos.add(acpCoupleInfo);
                        continue;
                    }
                    if (entryInfo.isDemand()) {
                        AcutalPriceCoupleInfo acpCoupleInfo = AcutalPriceCoupleInfo.build(cpEntryInfo, entryInfo);
                        infos.add(acpCoupleInfo);
                    }

                    continue;
                }

                // 对于cp不成功的，需要把原有的拉下来的信息，加入到失败原因中去

                isAllSucces = false;
                // A failed couple entry adds a reason to the source entry. The entry-level reason
                // is used when one was recorded, otherwise the reason recorded for its couple
                // bill. Each failing couple entry adds its own reason, so two failures give two
                // reasons.
                String failReason = cpInfos.getFailByEntryId(coupleInfo.getEntryId());
                if (failReason == null) {
                    failReason = cpInfos.getFailByBillId(coupleInfo.getBillId());
                    srcInfos.addEntryFailReson(ModelLang.groupBillNotMatch(failReason), entryInfo);
                } else {
                    srcInfos.addEntryFailReson(ModelLang.groupEntryNotMatch(failReason), entryInfo);
                }
            }
            // Pairs are kept only when every couple entry passed. If one of two couple entries
            // fails, neither pair is added.
            if (isAllSucces) {
                bothCoupleInfos.addAll(infos);
            }
        }

    }

    /**
     * Maps each of the two supported bill entities to the other one; any other entity throws
     * KDBizException.
     */
    private String getCoupleEnity(String entity){
        if ("im_purinbill".equals(entity)) {
            return "im_saloutbill";
        } else if ("im_saloutbill".equals(entity)) {
            return "im_purinbill";
        } else {
            throw new KDBizException(ModelLang.onlyPurSalVbillSupportAcp());
        }
    }

    public List<AcutalPriceCoupleInfo> getDemandCoupleInfos(){
        return demandCoupleInfos;
    }

    public List<AcutalPriceCoupleInfo> getSupplierCoupleInfos(){
        return supplierCoupleInfos;
    }

    public List<AcutalPriceCoupleInfo> getBothCoupleInfos(){
        return bothCoupleInfos;
    }

}
