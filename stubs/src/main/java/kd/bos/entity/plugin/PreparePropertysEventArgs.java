// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets operation plug-ins name the fields they need loaded.
 */
public class PreparePropertysEventArgs {

	private final List<String> fieldKeys = new ArrayList<>();

	public List<String> getFieldKeys() {
		return fieldKeys;
	}
}
