// Stand-in for the host platform: the DataSet column type of a Java class.
package kd.bos.algo.util;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.DataType;

public final class DataTypeMapper {

	private DataTypeMapper() {
	}

	public static DataType get(Class<?> cls) {
		if (cls == null) {
			return DataType.AnyType;
		}
		if (cls == String.class) {
			return DataType.StringType;
		}
		if (cls == Long.class || cls == long.class) {
			return DataType.LongType;
		}
		if (cls == Integer.class || cls == int.class) {
			return DataType.IntegerType;
		}
		if (BigDecimal.class.isAssignableFrom(cls)) {
			return DataType.BigDecimalType;
		}
		if (cls == Boolean.class || cls == boolean.class) {
			return DataType.BooleanType;
		}
		if (Date.class.isAssignableFrom(cls)) {
			return DataType.TimestampType;
		}
		return DataType.AnyType;
	}
}
