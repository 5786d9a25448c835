// Stand-in for the host platform: the data type of a DataSet column.
package kd.bos.algo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public final class DataType implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final DataType StringType = new DataType("String", String.class);
	public static final DataType LongType = new DataType("Long", Long.class);
	public static final DataType IntegerType = new DataType("Integer", Integer.class);
	public static final DataType BigDecimalType = new DataType("BigDecimal", BigDecimal.class);
	public static final DataType BooleanType = new DataType("Boolean", Boolean.class);
	public static final DataType DateType = new DataType("Date", Date.class);
	public static final DataType TimestampType = new DataType("Timestamp", Date.class);
	public static final DataType AnyType = new DataType("Any", Object.class);

	private final String name;
	private final Class<?> javaType;

	private DataType(String name, Class<?> javaType) {
		this.name = name;
		this.javaType = javaType;
	}

	/** A value converted to this type (null stays null). */
	public Object convert(Object v) {
		if (v == null || javaType == Object.class || javaType.isInstance(v)) {
			return v;
		}
		if (v instanceof kd.bos.dataentity.entity.DynamicObject) {
			v = ((kd.bos.dataentity.entity.DynamicObject) v).getPkValue();
		}
		return kd.bos.stub.Schema.convert(javaType, v);
	}

	@Override
	public String toString() {
		return name;
	}
}
