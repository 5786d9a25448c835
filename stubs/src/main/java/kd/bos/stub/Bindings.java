// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.stub;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Host-internal: the project's bindings (every ism-bindings.json on the classpath): which plug-ins serve
 * a form or an entity's list, which op plug-ins and validators serve an entity operation, tasks, events, extensions,
 * and the kind of a form's controls that are not fields.
 */
public final class Bindings {

	private static final String FILE = "ism-bindings.json";
	private static volatile JSONObject bindings;

	private Bindings() {
	}

	private static JSONObject all() {
		if (bindings == null) {
			synchronized (Bindings.class) {
				if (bindings == null) {
					JSONObject read = new JSONObject();
					try {
						// every bindings file on the class path: a test's own registrations join the project's
						for (URL url : Collections.list(Bindings.class.getClassLoader().getResources(FILE))) {
							try (InputStream in = url.openStream()) {
								merge(read, JSON.parseObject(in, StandardCharsets.UTF_8, JSONObject.class));
							}
						}
					} catch (java.io.IOException e) {
						throw new IllegalStateException("cannot read " + FILE, e);
					}
					bindings = read;
				}
			}
		}
		return bindings;
	}

	/** Adds one bindings file to another: objects key by key, lists joined. */
	private static void merge(JSONObject into, JSONObject add) {
		for (Map.Entry<String, Object> e : add.entrySet()) {
			Object old = into.get(e.getKey());
			if (old instanceof JSONObject && e.getValue() instanceof JSONObject) {
				merge((JSONObject) old, (JSONObject) e.getValue());
			} else if (old instanceof JSONArray && e.getValue() instanceof JSONArray) {
				((JSONArray) old).addAll((JSONArray) e.getValue());
			} else {
				into.put(e.getKey(), e.getValue());
			}
		}
	}

	private static JSONObject section(String name) {
		JSONObject s = all().getJSONObject(name);
		return s == null ? new JSONObject() : s;
	}

	private static List<String> list(JSONArray array) {
		if (array == null) {
			return Collections.emptyList();
		}
		List<String> names = new ArrayList<>(array.size());
		for (int i = 0; i < array.size(); i++) {
			names.add(array.getString(i));
		}
		return names;
	}

	public static List<String> formPlugins(String formId) {
		return list(section("forms").getJSONArray(formId));
	}

	/** Plug-ins of the list page of an entity. */
	public static List<String> listPlugins(String entity) {
		return list(section("lists").getJSONArray(entity));
	}

	private static JSONObject operation(String entity, String op) {
		JSONObject ops = section("operations").getJSONObject(entity);
		JSONObject one = ops == null ? null : ops.getJSONObject(op);
		return one == null ? new JSONObject() : one;
	}

	/** True when the project binds plug-ins or validators to this entity operation. */
	public static boolean hasOperation(String entity, String op) {
		JSONObject ops = section("operations").getJSONObject(entity);
		return ops != null && ops.containsKey(op);
	}

	public static List<String> opPlugins(String entity, String op) {
		return list(operation(entity, op).getJSONArray("plugins"));
	}

	public static List<String> validators(String entity, String op) {
		return list(operation(entity, op).getJSONArray("validators"));
	}

	public static String task(String name) {
		return section("tasks").getString(name);
	}

	public static List<String> events(String number) {
		return list(section("events").getJSONArray(number));
	}

	public static List<String> extensions(String point) {
		return list(section("extensions").getJSONArray(point));
	}

	/** The kind of a control of a form (entrygrid, basedata, combo, mulcombo, tab, label, markdown), or null. */
	public static String controlKind(String formId, String key) {
		JSONObject form = section("controls").getJSONObject(formId);
		return form == null ? null : form.getString(key);
	}

	/** Creates an instance of a class named in the bindings. */
	public static Object newInstance(String className) {
		try {
			return Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot create " + className, e);
		}
	}
}
