/*
 * Implements every extension point as a probe that prints what it receives to standard output, one
 * "read ..." line per item, so a job's output shows what each callback was handed. Both pricing
 * calls return an empty list, so this plugin never prices an entry. It is stateless, so one
 * instance can serve all scenes.
 */
package kd.scmc.ism;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.scmc.ism.args.AfterMappingValueArgs;
import kd.sdk.scmc.ism.args.AfterMatchSettleRelationArgs;
import kd.sdk.scmc.ism.args.AfterSettleBillDeleteArgs;
import kd.sdk.scmc.ism.args.BeforeSettleBillSaveArgs;
import kd.sdk.scmc.ism.args.OrgPricingArgs;
import kd.sdk.scmc.ism.args.ProfitPricingArgs;
import kd.sdk.scmc.ism.entity.OrgBillEntryInfo;
import kd.sdk.scmc.ism.entity.OrgPricingInfo;
import kd.sdk.scmc.ism.entity.ProfitBillEntryInfo;
import kd.sdk.scmc.ism.entity.ProfitPricingInfo;
import kd.sdk.scmc.ism.entity.SettleBillInfo;
import kd.sdk.scmc.ism.entity.SettleGenInfo;
import kd.sdk.scmc.ism.extpoint.IInterOrgSettleExpand;
import kd.sdk.scmc.ism.extpoint.IInterOrgSettlePricingPlugin;
import kd.sdk.scmc.ism.extpoint.IInterProfitSettlePricingPlugin;
import kd.sdk.scmc.ism.extpoint.ISettleGenBillPlugin;

/**
 * An extension plug-in of every scene (test ism-bindings.json; pricing key "readback") that prints
 * what it is handed, as "read ..." lines of the runner's output; it prices nothing.
 */
public class ReadBackPlugin implements IInterOrgSettleExpand, ISettleGenBillPlugin, IInterOrgSettlePricingPlugin,
		IInterProfitSettlePricingPlugin {

	@Override
	public void afterMatchSettleRelation(AfterMatchSettleRelationArgs args) {
		// Prints one line per bill info, such as "read match <entity> 5 [10, 11] relation null"
		// when no relation id is set yet.
		print("match", args.getSettleBillInfos());
	}

	@Override
	public void beforeSettleBillSave(BeforeSettleBillSaveArgs args) {
		print("save", args.getSettleBillInfos());
	}

	@Override
	public void afterSettleBillDelete(AfterSettleBillDeleteArgs args) {
		// Prints the whole id list, such as "read delete [1, 2]"; an empty list prints "read
		// delete []".
		System.out.println("read delete " + args.getSrcBillIds());
	}

	/**
	 * Shared by the match and save callbacks, which differ only in the word after "read".
	 */
	private static void print(String what, List<SettleBillInfo> infos) {
		for (SettleBillInfo info : infos) {
			System.out.println("read " + what + " " + info.getBillEntityType() + " " + info.getBillId() + " "
					+ info.getEntryIds() + " relation " + info.getRelationId());
		}
	}

	@Override
	public Set<String> getApplicableEntities() {
		return null;
	}

	@Override
	public void afterMappingValue(AfterMappingValueArgs args) {
		for (SettleGenInfo info : args.getSettleGenInfoList()) {
			// The source bill is printed through its own toString.
			System.out.println("read gen src " + info.getSrcObjBill());
		}
	}

	@Override
	public String description() {
		return "read back";
	}

	@Override
	public String pricingKey() {
		return "readback";
	}

	@Override
	public List<OrgPricingInfo> getPrice(OrgPricingArgs args) {
		for (OrgBillEntryInfo info : args.getPricingInfos()) {
			System.out.println("read org " + info.getBillId() + " " + info.getEntryId() + " rule "
					+ pk(info.getEntryPriceRule()) + " supplier " + pk(info.getSupplierEntryInfo()) + " demand "
					+ pk(info.getDemandEntryInfo()));
		}
		// Returns no results, so no entry gets a price from this plugin.
		return new ArrayList<>();
	}

	@Override
	public List<ProfitPricingInfo> getPrice(ProfitPricingArgs args) {
		for (ProfitBillEntryInfo info : args.getPricingInfos()) {
			// Profit ids print as "supplier>demand", such as 3>4; both print 0 if setProfit was
			// never called.
			System.out.println("read profit " + info.getBillId() + " " + info.getEntryId() + " "
					+ info.getSupplierProfit() + ">" + info.getDemandProfit());
		}
		return new ArrayList<>();
	}

	private static Object pk(DynamicObject obj) {
		// Returns null for an unset rule, supplier or demand info, so it prints as null instead of
		// throwing.
		return obj == null ? null : obj.getPkValue();
	}
}
