// Stand-in for the host platform: triggers a business event. The event goes to each event plug-in bound to
// its number (bindings "events"). The host hands plug-ins the triggered messages as a JSON array, so a
// single JSON message is delivered as a one-element array.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.stub.Bindings;

public class EventServiceHelper {

	private static final Log log = LogFactory.getLog(EventServiceHelper.class);

	/** Delivers the event; returns what each bound plug-in returned, in binding order. */
	public static List<Object> triggerEventSubscribe(String eventNumber, String source) {
		String messages = source;
		if (source != null && !source.trim().startsWith("[")) {
			messages = "[" + source + "]";
		}
		KDBizEvent event = new KDBizEvent(messages);
		List<Object> results = new ArrayList<>();
		for (String pluginClass : Bindings.events(eventNumber)) {
			log.info("event " + eventNumber + " -> " + pluginClass);
			results.add(create(pluginClass).handleEvent(event));
		}
		return results;
	}

	private static IEventServicePlugin create(String pluginClass) {
		try {
			return (IEventServicePlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new KDBizException("event plug-in " + pluginClass + " cannot be created: " + e);
		}
	}
}
