// Stand-in for the host platform: an ORM query as input of Algo.createDataSet.
package kd.bos.algo.input;

import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;

public class OrmInput {

	private final String entityName;
	private final String selectFields;
	private final QFilter[] filters;
	private final RowMeta rowMeta;

	public OrmInput(String name, String entityName, String selectFields, QFilter[] filters, RowMeta rowMeta) {
		this.entityName = entityName;
		this.selectFields = selectFields;
		this.filters = filters;
		this.rowMeta = rowMeta;
	}

	public String getEntityName() {
		return entityName;
	}

	public String getSelectFields() {
		return selectFields;
	}

	public QFilter[] getFilters() {
		return filters;
	}

	public RowMeta getRowMeta() {
		return rowMeta;
	}
}
