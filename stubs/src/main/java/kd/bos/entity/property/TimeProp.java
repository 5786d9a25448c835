// Stand-in for the host platform: a time-of-day field (seconds of the day).
package kd.bos.entity.property;

public class TimeProp extends FieldProp {

	public TimeProp(String name) {
		super(name, Integer.class, 0);
	}
}
