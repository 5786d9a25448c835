/*
 * Reprices entries along the path pricing tree: each node's entries take the price, currency and
 * unit of the node above them. handlePrcie then converts that price to the node bill's own
 * settlement currency and rate date. doAction walks each root through the recursive doNodePrice,
 * then writes each affected paired bill. The whole action is skipped when the tree is empty.
 */
package kd.scmc.ism.business.action.impl.pricing.re;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.business.action.impl.pricing.AbstractPriceAdditionAction;
import kd.scmc.ism.common.model.entity.PathPricingTree;
import kd.scmc.ism.common.model.log.PricingTypeLogHandler;
import kd.scmc.ism.common.model.mapper.ExRateCacheMapper;
import kd.scmc.ism.common.model.pricetable.PricingInfo;
import kd.scmc.ism.common.model.tree.InfoTreeNode;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.lang.PricingLang;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillEntriesModel;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillsModel;

public class PathRePricingAction extends AbstractPriceAdditionAction {

	@Override
	protected boolean isSkipAction() {
		// 是否跳过此环节
		return getReqContext().getPathPrirce().isEmpty();
	}

	@Override
	protected void doAction() {
		PathPricingTree pathPrirce = getReqContext().getPathPrirce();

		List<InfoTreeNode<CoupleSettleBillEntriesModel>> roots = pathPrirce.getRoot();
		for (InfoTreeNode<CoupleSettleBillEntriesModel> root : roots) {
			doNodePrice(root);
		}

		// Several sub-nodes can belong to the same paired bill, so keying by bill id gives one
		// writeToBill per bill. For example, three entries of bill 42 lead to a single write. Only
		// sub-node bills are collected, so root bills are not written here.
		Map<Long, CoupleSettleBillsModel> nedWriteToBill = new HashMap<>(16);
		for (InfoTreeNode<CoupleSettleBillEntriesModel> infoTreeNode : pathPrirce.getSubNodes()) {
			CoupleSettleBillsModel billModel = infoTreeNode.getValue().getBillModel();
			nedWriteToBill.put(billModel.getId(), billModel);
		}
		for (CoupleSettleBillsModel infoTreeNode : nedWriteToBill.values()) {
			infoTreeNode.writeToBill();
		}
	}

	/**
	 * The parent's settlement currency and unit are read once, before the loop. Every node from
	 * getAllSubNodes gets them as its price currency and price unit.
	 */
	private void doNodePrice(InfoTreeNode<CoupleSettleBillEntriesModel> node) {
		ExRateCacheMapper exRateCacheMapper = getServiceContext().getService(ExRateCacheMapper.class);

		CoupleSettleBillEntriesModel preEntryModel = node.getValue();
		long preSettleCurrencyId = preEntryModel.getBillModel().getSettleCurrencyId();
		long preUnitId = DynamicObjectUtil.getPkValue((DynamicObject) preEntryModel.getValue("unit"));

		for (InfoTreeNode<CoupleSettleBillEntriesModel> infoTreeNode : node.getAllSubNodes()) {
			CoupleSettleBillEntriesModel curPriceNode = infoTreeNode.getValue();

			CoupleSettleBillsModel billModel = curPriceNode.getBillModel();
			Long settleCurrencyId = billModel.getSettleCurrencyId();
			// The computed currency id and rate date are preferred. When either is null, the value
			// stored on the node's bill is used instead.
			if (settleCurrencyId == null) {
				settleCurrencyId = DynamicObjectUtil.getPkValue((DynamicObject) billModel.getValue("settlecy"));
			}
			Date exrateDate = billModel.getExRateDate();
			if (exrateDate == null) {
				exrateDate = (Date) billModel.getValue("exratedate");
			}

			// The parent's calculated price is preferred, with the stored price and priceandtax
			// fields as fallbacks.
			BigDecimal preCalPrice = preEntryModel.getCalPrice();
			if (preCalPrice == null) {
				preCalPrice = (BigDecimal) preEntryModel.getValue("price");
			}
			BigDecimal preCalTaxPrice = preEntryModel.getCalPriceWithTax();
			if (preCalTaxPrice == null) {
				preCalTaxPrice = (BigDecimal) preEntryModel.getValue("priceandtax");
			}

			// If either price is still null, the child is logged as a pricing failure. Its own
			// subtree is not visited, so its descendants are not repriced.
			if ((preCalPrice == null) || (preCalTaxPrice == null)) {
				PricingTypeLogHandler pricingLogHandler = getReqContext().getPricingLogHandler()
						.getTypeLogHandler("price");
				pricingLogHandler.markSucceededFail(curPriceNode.getId(),
						PricingLang.priceFail());
				continue;
			}

			// The reprice values are set on the entry, and mirrored into its PricingInfo when it
			// has one, before handlePrcie runs.
			curPriceNode.setPriceCurrencyId(preSettleCurrencyId);
			curPriceNode.setPriceUnit(preUnitId);
			curPriceNode.setRePrice(preCalPrice);
			curPriceNode.setRePriceWithTax(preCalTaxPrice);

			PricingInfo pricingInfo = curPriceNode.getPricingInfo();
			if (pricingInfo != null) {
				pricingInfo.setPricingInfo(preSettleCurrencyId, preUnitId, preCalPrice, preCalTaxPrice);
			}

			handlePrcie(exRateCacheMapper, settleCurrencyId, exrateDate, curPriceNode);

			// Recursion makes this child the parent of its own sub-nodes, so prices pass down the
			// path one level at a time.
			if (!infoTreeNode.getAllSubNodes().isEmpty()) {
				doNodePrice(infoTreeNode);
			}
		}
	}

}
