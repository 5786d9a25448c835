/*
 * Pushes prices down the request's path pricing tree: each node's calculated price, with and
 * without tax, together with its settle currency and unit, is set on the nodes below it.
 * handlePrcie then recomputes each child, and the recursion makes that child the source for its
 * own sub nodes. After all roots are processed, the bill view behind every sub node is written
 * back once per bill id.
 */
package kd.scmc.ism.business.action.impl.pricing;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.common.model.entity.PathPricingTree;
import kd.scmc.ism.common.model.log.PricingTypeLogHandler;
import kd.scmc.ism.common.model.mapper.ExRateCacheMapper;
import kd.scmc.ism.common.model.pricetable.PricingInfo;
import kd.scmc.ism.common.model.tree.InfoTreeNode;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.lang.PricingLang;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillEntriesModel;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillsModel;

public class PathPricingAction extends AbstractPriceAdditionAction {


    @Override
    protected boolean isSkipAction() {
        // With an empty path tree there is nothing to propagate.
        return getReqContext().getPathPrirce().isEmpty();
    }

    @Override
    protected void doAction() {
        PathPricingTree pathPrirce = getReqContext().getPathPrirce();
        List<InfoTreeNode<CoupleSettleBillEntriesModel>> roots = pathPrirce.getRoot();
        for (InfoTreeNode<CoupleSettleBillEntriesModel> root : roots) {
            doNodePrice(root);
        }
        // 父子分录在同关联单据中的情况，只保存一次
        Map<Long, CoupleSettleBillsModel> needWriteToBill = new HashMap<>(16);
        for (InfoTreeNode<CoupleSettleBillEntriesModel> infoTreeNode : pathPrirce.getSubNodes()) {
            CoupleSettleBillsModel billModel = infoTreeNode.getValue().getBillModel();
            needWriteToBill.put(billModel.getId(), billModel);
        }
        for (CoupleSettleBillsModel infoTreeNode : needWriteToBill.values()) {
            infoTreeNode.writeToBill();
        }
    }

    /**
     * The parent entry's settle currency and unit are read once and applied to every node returned
     * by getAllSubNodes.
     */
    private void doNodePrice(InfoTreeNode<CoupleSettleBillEntriesModel> node) {
        ExRateCacheMapper exRateCacheMapper = this.getServiceContext().getService(ExRateCacheMapper.class);
        CoupleSettleBillEntriesModel preEntryModel = node.getValue();
        long preSettleCurrencyId = preEntryModel.getBillModel().getSettleCurrencyId();
        long preUnitId = DynamicObjectUtil.getPkValue((DynamicObject) preEntryModel.getValue("unit"));
        for (InfoTreeNode<CoupleSettleBillEntriesModel> infoTreeNode : node.getAllSubNodes()) {
            CoupleSettleBillEntriesModel curPriceNode = infoTreeNode.getValue();
            CoupleSettleBillsModel billModel = curPriceNode.getBillModel();
            Long settleCurrencyId = billModel.getSettleCurrencyId();
            // Falls back to the bill's own settle currency field when the view has no settle
            // currency set.
            if (settleCurrencyId == null) {
                settleCurrencyId = DynamicObjectUtil.getPkValue((DynamicObject) billModel.getValue("settlecy"));
            }
            Date exrateDate = billModel.getExRateDate();
            if (exrateDate == null) {
                exrateDate = (Date) billModel.getValue("exratedate");
            }
            // When the parent lacks either calculated price, the child is logged as a failed price
            // and its own sub nodes are not visited from here.
            if (preEntryModel.getCalPrice() == null || preEntryModel.getCalPriceWithTax() == null) {
                PricingTypeLogHandler pricingLogHandler = this.getReqContext().getPricingLogHandler()
                        .getTypeLogHandler("price");
                pricingLogHandler.markSucceededFail(curPriceNode.getId(), PricingLang.priceFail());
                continue;
            }
            curPriceNode.setPriceCurrencyId(preSettleCurrencyId);
            curPriceNode.setPriceUnit(preUnitId);
            curPriceNode.setRePrice(preEntryModel.getCalPrice());
            curPriceNode.setRePriceWithTax(preEntryModel.getCalPriceWithTax());
            PricingInfo pricingInfo = curPriceNode.getPricingInfo();
            // The pricing detail, when present, records the same source currency, unit and prices
            // as the entry.
            if (pricingInfo != null) {
                pricingInfo.setPricingInfo(preSettleCurrencyId, preUnitId, preEntryModel.getCalPrice(),
                        preEntryModel.getCalPriceWithTax());
            }
            // The child's own settle currency and exchange-rate date are handed to handlePrcie,
            // which recomputes the child's price from the values set above.
            this.handlePrcie(exRateCacheMapper, settleCurrencyId, exrateDate, curPriceNode);
            // Recursing makes this child the parent, so its calculated price feeds the next level.
            if (!infoTreeNode.getAllSubNodes().isEmpty()) {
                doNodePrice(infoTreeNode);
            }
        }
    }
}
