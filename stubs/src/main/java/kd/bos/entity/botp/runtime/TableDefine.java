// Stand-in for the host platform: the storage table of an entity or of one of its entries, known by a table id
// that link rows name (see ConvertMetaServiceHelper.loadTableDefine).
package kd.bos.entity.botp.runtime;

public class TableDefine {

	private final Long tableId;
	private final String entityNumber;
	private final String entityKey;

	public TableDefine(Long tableId, String entityNumber, String entityKey) {
		this.tableId = tableId;
		this.entityNumber = entityNumber;
		this.entityKey = entityKey;
	}

	public Long getTableId() {
		return tableId;
	}

	/** The bill entity the table belongs to. */
	public String getEntityNumber() {
		return entityNumber;
	}

	/** The entity itself for the main table, otherwise the entry key. */
	public String getEntityKey() {
		return entityKey;
	}

	@Override
	public String toString() {
		return tableId + ":" + entityNumber + "." + entityKey;
	}
}
