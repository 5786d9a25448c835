/*
 * Builds the settlement price table for one source bill: a header of type ism_settleprice and
 * detail rows of type ism_settlepricedetail. The factories copy the bill's entity type, number, id
 * and book date. Callers then add entries, and the two create methods turn the header and all
 * entries into new dynamic objects. Each detail row is stamped with the source bill fields, the
 * current user and a shared timestamp.
 */
package kd.scmc.ism.common.model.pricetable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ism.model.bill.impl.ProfitBillModel;
import kd.scmc.ism.model.bill.impl.SettleBillModel;

/**
 * 结算价格表<br>
 * <p>
 * 表头-结算单<br>
 * 分录-明细<br>
 * 
 */
public class SettlePriceTable {

	/** 源单实体 entityName */
	private String srcEntityName;

	/** 源单单据编号 */
	private String srcBillNo;

	/** 源单ID */
	private long srcBillId;

	/** 记账日期 */
	private Date bookDate;

	private List<SettlePriceTableEntry> entries = new ArrayList<>();

	// region [create]
	/* *************************************工厂方法************************************* */
	private SettlePriceTable() {

	}

	/**
	 * 工厂方法，通过结算单模型创建
	 */
	public static SettlePriceTable create(SettleBillModel billModel) {
		SettlePriceTable table = new SettlePriceTable();
		table.srcEntityName = billModel.getBillEntityType();
		// A null number becomes the text "null" through String.valueOf.
		table.srcBillNo = String.valueOf(billModel.getValue("number"));
		table.srcBillId = billModel.getId();
		// A book date value that is not a Date is stored as null.
		table.bookDate = parseToDate(billModel.getValue("bookdate"));
		return table;
	}

	/**
	 * 工厂方法，通过利润结算单模型创建
	 */
	public static SettlePriceTable create(ProfitBillModel billModel) {
		SettlePriceTable table = new SettlePriceTable();
		table.srcEntityName = billModel.getBillEntityType();
		table.srcBillNo = String.valueOf(billModel.getValue("number"));
		table.srcBillId = billModel.getId();
		table.bookDate = parseToDate(billModel.getValue("bookdate"));
		return table;
	}
	// endregion

	/**
	 * 添加价格
	 */
	public void add(SettlePriceTableEntry priceEntry) {
		entries.add(priceEntry);
	}

	/**
	 * 创建动态对象，代表表头
	 */
	public DynamicObject createMainDynamicObject() {
		DynamicObject table = BusinessDataServiceHelper.newDynamicObject("ism_settleprice");
		// The header takes the source bill id both as its own id and as its source id.
		table.set("id", srcBillId);
		table.set("sourceid", srcBillId);
		table.set("sourcenum", srcBillNo);
		table.set("sourcetype", srcEntityName);
		long currUserId = RequestContext.get().getCurrUserId();
		table.set("creator", currUserId);
		table.set("modifier", currUserId);
		// Creation and modification share one timestamp.
		Date date = new Date();
		table.set("createdate", date);
		table.set("modifydate", date);
		table.set("bookdate", bookDate);
		return table;
	}

	/**
	 * 创建动态对象，代表分录
	 */
	public List<DynamicObject> createDetailDynamicObjects() {
		List<DynamicObject> table = new ArrayList<>();
		// A single timestamp taken before the loop is used for every detail row of this call.
		Date date = new Date();
		for (SettlePriceTableEntry entry : entries) {
			// Rows arrive with entry-level and sub-entry-level fields already filled; this loop
			// adds the bill-level fields on top.
			List<DynamicObject> objects = entry.createDynamicObjects();
			for (DynamicObject object : objects) {
				object.set("srcid", srcBillId);
				object.set("sourcenum", srcBillNo);
				object.set("sourcetype", srcEntityName);
				object.set("bookdate", bookDate);
				object.set("createdate", date);
				object.set("operatedate", date);
				object.set("operator", RequestContext.get().getCurrUserId());
				String groupnumber = object.getString("groupnumber");
				// Details without a group number fall back to the source bill id, so ungrouped
				// details of one bill share one group.
				if (StringUtils.isEmpty(groupnumber)) {
					object.set("groupnumber", srcBillId);
				}
			}
			table.addAll(objects);
		}
		return table;
	}

	public List<SettlePriceTableEntry> getEntries() {
		return entries;
	}

	public long getSrcBillId() {
		return srcBillId;
	}

	public Date getBookDate() {
		return bookDate;
	}

	// region [private method]
	/* ***********************************私有方法************************************ */

	private static Date parseToDate(Object value) {
		// Any non-Date value, including null, gives null; no string parsing is attempted.
		if (value instanceof Date) {
			return (Date) value;
		}
		return null;
	}

	// endregion

}
