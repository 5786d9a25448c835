// Stand-in for the host platform: a DataSet over rows held in memory.
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.util.DataTypeMapper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class MemDataSet implements DataSet {

	private final RowMeta meta;
	private final List<Object[]> rows;
	private int cursor;

	public MemDataSet(RowMeta meta, List<Object[]> rows) {
		this.meta = meta;
		this.rows = rows;
	}

	/** The flat rows of an entity query; columns from the given row meta, or from the selected fields. */
	public static MemDataSet query(String entity, String selectFields, QFilter[] filters, String orderBys, RowMeta meta) {
		List<Query.Column> cols = Query.columns(selectFields);
		if (meta == null) {
			DynamicObjectType main = Schema.type(entity);
			Field[] fields = new Field[cols.size()];
			for (int i = 0; i < fields.length; i++) {
				Query.Column c = cols.get(i);
				fields[i] = new Field(c.alias, DataTypeMapper.get(Query.valueClass(main, c.path)));
			}
			meta = new RowMeta(fields);
		}
		List<Object[]> rows = new ArrayList<>();
		Field[] fields = meta.getFields();
		for (DynamicObject r : Query.rows(entity, selectFields, filters, orderBys, -1)) {
			Object[] row = new Object[fields.length];
			for (Query.Column c : cols) {
				int i = meta.getFieldIndex(c.alias);
				if (i >= 0) {
					row[i] = fields[i].getDataType().convert(r.get(c.alias));
				}
			}
			rows.add(row);
		}
		return new MemDataSet(meta, rows);
	}

	/** The rows not read yet. */
	public List<Object[]> rows() {
		return new ArrayList<>(rows.subList(cursor, rows.size()));
	}

	@Override
	public boolean hasNext() {
		return cursor < rows.size();
	}

	@Override
	public Row next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return new MemRow(meta, rows.get(cursor++));
	}

	@Override
	public Iterator<Row> iterator() {
		return this;
	}

	@Override
	public DataSet union(DataSet other) {
		List<Object[]> all = rows();
		while (other.hasNext()) {
			Row r = other.next();
			Object[] values = new Object[meta.getFieldCount()];
			for (int i = 0; i < values.length; i++) {
				values[i] = r.get(i);
			}
			all.add(values);
		}
		cursor = rows.size();
		return new MemDataSet(meta, all);
	}

	@Override
	public void close() {
		cursor = rows.size();
	}

	/** One row of a MemDataSet. */
	public static class MemRow implements Row {

		private final RowMeta meta;
		private final Object[] values;

		public MemRow(RowMeta meta, Object[] values) {
			this.meta = meta;
			this.values = values;
		}

		private Object value(String field, DataType type) {
			int i = meta.getFieldIndex(field);
			if (i < 0) {
				throw new IllegalArgumentException("no field " + field + " in the DataSet");
			}
			return type == null ? values[i] : type.convert(values[i]);
		}

		public Object get(int index) {
			return values[index];
		}

		public Object get(String field) {
			return value(field, null);
		}

		public String getString(String field) {
			return (String) value(field, DataType.StringType);
		}

		public Long getLong(String field) {
			return (Long) value(field, DataType.LongType);
		}

		public BigDecimal getBigDecimal(String field) {
			return (BigDecimal) value(field, DataType.BigDecimalType);
		}
	}
}
