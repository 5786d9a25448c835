// Stand-in for the host platform: what a push did with one source bill.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

public class SourceBillReport {

	private final Object billId;
	private final String billNo;
	private final List<String> failMessages = new ArrayList<>();
	private final List<SourceRowReport> linkEntityRowReports = new ArrayList<>();

	public SourceBillReport(Object billId, String billNo) {
		this.billId = billId;
		this.billNo = billNo;
	}

	public Object getBillId() {
		return billId;
	}

	public String getBillNo() {
		return billNo;
	}

	public List<String> getFailMessages() {
		return failMessages;
	}

	public List<SourceRowReport> getLinkEntityRowReports() {
		return linkEntityRowReports;
	}

	@Override
	public String toString() {
		return billNo + failMessages;
	}
}
