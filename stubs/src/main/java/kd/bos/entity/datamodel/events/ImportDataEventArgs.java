// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class ImportDataEventArgs extends EventObject {

	private static final long serialVersionUID = 1L;

	public ImportDataEventArgs(Object source) {
		super(source);
	}
}
