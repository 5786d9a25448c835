// Stand-in for the host platform: the extension plug-ins registered for an extension point (bindings
// "extensions"), created once per proxy.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.stub.Bindings;

public class PluginProxy<T> {

	private final List<T> plugins;

	private PluginProxy(List<T> plugins) {
		this.plugins = plugins;
	}

	/** defaultPlugin, when given, comes first; then the plug-ins registered for the point. */
	public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointName) {
		List<T> plugins = new ArrayList<>();
		if (defaultPlugin != null) {
			plugins.add(defaultPlugin);
		}
		for (String className : Bindings.extensions(extPointName)) {
			try {
				plugins.add(type.cast(Class.forName(className).getDeclaredConstructor().newInstance()));
			} catch (ReflectiveOperationException | ClassCastException e) {
				throw new KDBizException("extension plug-in " + className + " of " + extPointName
						+ " cannot be created: " + e);
			}
		}
		return new PluginProxy<>(plugins);
	}

	public List<T> getPlugins() {
		return plugins;
	}
}
