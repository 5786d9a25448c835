// Stand-in for the host platform: marks a property that is a field of a form (not an entry).
package kd.bos.entity.property;

public interface IFieldHandle {

	/** Whether bill conversion may write this field. */
	default boolean isConvertTote() {
		return true;
	}
}
