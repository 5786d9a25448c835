// Stand-in for the host platform: the columns of a DataSet.
package kd.bos.algo;

import java.io.Serializable;

public class RowMeta implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Field[] fields;

	public RowMeta(Field[] fields) {
		this.fields = fields;
	}

	public Field[] getFields() {
		return fields;
	}

	public int getFieldCount() {
		return fields.length;
	}

	/** The index of a column (names compare ignoring case), or -1. */
	public int getFieldIndex(String name) {
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getName().equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}
}
