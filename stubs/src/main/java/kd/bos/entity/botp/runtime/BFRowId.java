// Stand-in for the host platform: one row of a bill in the link tracker: the table, the bill and the entry
// row (for a whole bill the entry id is the bill id).
package kd.bos.entity.botp.runtime;

import java.util.Objects;

import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

public class BFRowId {

	private final Long tableId;
	private final Long billId;
	private final Long entryId;

	public BFRowId(Long tableId, Long billId, Long entryId) {
		this.tableId = tableId;
		this.billId = billId;
		this.entryId = entryId;
	}

	public Long getTableId() {
		return tableId;
	}

	/** The main table of the bill the row belongs to. */
	public Long getMainTableId() {
		TableDefine table = ConvertMetaServiceHelper.loadTableDefine(tableId);
		return table == null ? tableId
				: ConvertMetaServiceHelper.loadTableDefine(table.getEntityNumber(), table.getEntityNumber()).getTableId();
	}

	public Long getBillId() {
		return billId;
	}

	public Long getEntryId() {
		return entryId;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof BFRowId)) {
			return false;
		}
		BFRowId other = (BFRowId) o;
		return Objects.equals(tableId, other.tableId) && Objects.equals(billId, other.billId)
				&& Objects.equals(entryId, other.entryId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(tableId, billId, entryId);
	}

	@Override
	public String toString() {
		return tableId + "/" + billId + "/" + entryId;
	}
}
