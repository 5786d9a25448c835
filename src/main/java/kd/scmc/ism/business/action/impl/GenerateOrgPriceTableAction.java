/*
 * Builds org-level settlement price table entries from the supplier/demand bill couples in the
 * request context and stores one per source bill via addPriceTableInfoBySettle. For each couple,
 * the entries that pass checkWritePriceTable become sub-entries. Each sub-entry carries source,
 * supplier and demand entry ids, group info, the price rule and settle pricing info. Entries
 * without pricing info also get failure reasons from the "price" log handler.
 */
package kd.scmc.ism.business.action.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.scmc.ism.business.action.AbstractSettleAction;
import kd.scmc.ism.common.model.pricetable.PricingInfo;
import kd.scmc.ism.common.model.pricetable.SettlePriceTableEntry;
import kd.scmc.ism.common.model.pricetable.SettlePriceTableSubEntry;
import kd.scmc.ism.common.model.pricetable.SimpleBillInfo;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillEntriesModel;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillsModel;
import kd.scmc.ism.model.bill.impl.SettleBillEntryModel;
import kd.scmc.ism.model.bill.impl.SettleBillModel;

public class GenerateOrgPriceTableAction extends AbstractSettleAction {

	@Override
	protected boolean isSkipAction() {
		// The action runs only when there is at least one supplier/demand couple.
		return this.getReqContext().getSupDemBillInfos().isEmpty();
	}

	@Override
	protected void doAction() {
		boolean skipPriceTable = this.getReqContext().getParamManager().isSkipPriceTable();
		// 生成失败日志提取，针对结算失败的定价上下文信息添加对应的价格表失败原因
		Map<Long, List<String>> failInfo = this.getReqContext().getPricingLogHandler().getTypeLogHandler("price")
				.getLogInfos();
		List<CoupleSettleBillsModel> supDemBillInfos = this.getReqContext().getSupDemBillInfos();
		for (CoupleSettleBillsModel supDemBillInfo : supDemBillInfos) {
			List<SettlePriceTableSubEntry> priceSubEntires = new ArrayList<>(16);
			List<CoupleSettleBillEntriesModel> entries = supDemBillInfo.getEntries();
			for (CoupleSettleBillEntriesModel entry : entries) {
				PricingInfo pricingInfo = entry.getPricingInfo();
				// 决议是否要保存此单据的定价信息
				if (!this.checkWritePriceTable(skipPriceTable, pricingInfo)) {
					continue;
				}
				SettleBillEntryModel srcEntryModel = entry.getSrcBillModel();
				SettlePriceTableSubEntry priceSubEntry = new SettlePriceTableSubEntry(srcEntryModel.getId(),
						pricingInfo, 0L);
				long supId = 0;
				long demId = 0;
				String groupNumber = "";
				String groupSeq = "";
				SettleBillEntryModel supBillModel = entry.getSupBillModel();
				if (supBillModel != null) {
					supId = supBillModel.getId();
					groupNumber = (String) supBillModel.getValue("groupnumber");
					groupSeq = (String) supBillModel.getValue("groupseq");
				}
				SettleBillEntryModel demBillModel = entry.getDemBillModel();
				// When both supplier and demand entries exist, the demand entry's group number and
				// sequence replace the supplier's.
				if (demBillModel != null) {
					demId = demBillModel.getId();
					groupNumber = (String) demBillModel.getValue("groupnumber");
					groupSeq = (String) demBillModel.getValue("groupseq");
				}
				priceSubEntry.setSupAndDemEntryId(supId, demId);
				priceSubEntry.setGroupInfo(groupNumber, groupSeq);
				priceSubEntry.setPriceRuleEntry(entry.getPriceRuleEntryObj());
				priceSubEntry.setSettlePricingInfo(entry.getSettlePricingInfo());
				
				// Failure messages are joined with ";". For example, ["x", "y"] becomes "x;y".
				if (pricingInfo == null) {
					List<String> failInofs = failInfo.get(entry.getId());
					if (failInofs != null) {
						priceSubEntry.setFailReason(String.join(";", failInofs));
					}
				}
				priceSubEntires.add(priceSubEntry);
			}
			// A couple with no kept entries produces no price table entry.
			if (priceSubEntires.isEmpty()) {
				continue;
			}
			SettleBillModel srcBillModel = supDemBillInfo.getSrcBillModel();
			long srcBillId = srcBillModel.getId();
			SettlePriceTableEntry priceEntry = SettlePriceTableEntry.createOrg(supDemBillInfo.getSupplierId(),
					supDemBillInfo.getDemandId());
			// A missing supplier or demand bill model is passed on as null.
			priceEntry.setSupplierAndDemand(this.buildSimpleBillInfo(supDemBillInfo.getSupBillModel()),
					this.buildSimpleBillInfo(supDemBillInfo.getDemBillModel()));
			priceEntry.addAll(priceSubEntires);
			this.getReqContext().addPriceTableInfoBySettle(srcBillId, priceEntry);
		}
	}

	/**
	 * An "acp" settle source always writes. Otherwise, including when pricingInfo is null, the
	 * result is the inverse of the skip flag: skip true with source "x" gives false, and skip
	 * false gives true.
	 */
	private boolean checkWritePriceTable(boolean isSkipPricingInfo, PricingInfo pricingInfo) {
		if (pricingInfo != null) {
			String settleSource = pricingInfo.getSettleSource();
			// 结算单价来源为acp时，统一需要保存定价信息
			if ("acp".equals(settleSource)) {
				return true;
			}
		}
		// 结算单价来源不是acp，或者定价结果为空时，
		// 通过isSkipPricingInfo来决定是否该保存定价信息
		return !isSkipPricingInfo;
	}

	/**
	 * 传入为空，将返回空引用
	 * @param billModel 结算单模型
	 * @return 单据简要信息
	 */
	private SimpleBillInfo buildSimpleBillInfo(SettleBillModel billModel) {
		SimpleBillInfo billInfo = null;
		if (billModel != null) {
			billInfo = new SimpleBillInfo(billModel.getBillEntityType(), (String) billModel.getValue("number"),
					billModel.getId(), 0L);
		}
		return billInfo;
	}

}
