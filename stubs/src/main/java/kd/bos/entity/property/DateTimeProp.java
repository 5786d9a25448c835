// Stand-in for the host platform: a date-time field.
package kd.bos.entity.property;

import java.util.Date;

public class DateTimeProp extends FieldProp {

	public DateTimeProp(String name) {
		super(name, Date.class, null);
	}
}
