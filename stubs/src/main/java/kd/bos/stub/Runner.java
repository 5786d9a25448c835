// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.list.ListShowParameter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Host-internal: plays the host's part. main(data.json, steps.json) loads the records into the
 * store and performs the steps, printing each step, what the pages showed, the step's result and
 * the store's records created, changed and deleted.
 * <p>
 * Steps: {"open":formId,"pk":..,"params":{..}}, {"list":entity,"params":{..}},
 * {"set":field,"value":..,"row":n,"entry":entry}, {"click":key,"row":n}, {"select":[rows],"entry":entry}
 * (on a list: {"select":[pks]}), {"answer":"Yes"}, {"close":true,"returnData":..}, {"f7":field,"row":n},
 * {"f7detail":field,"row":n}, {"filterf7":field}, {"rowclick":entry,"row":n}, {"hyperlink":field,"row":n},
 * {"operation":op,"entry":entry} (on the page) or {"operation":op,"entity":entity,"pks":[..],"option":{..}},
 * {"service":name,"method":m,"args":[..]}, {"task":name,"params":{..}}, {"ec":name,"params":{..}},
 * {"context":{"user":id,"org":id}}, {"print":field} (the current page's value; an entry as its rows). Values: {"$set":[..]} is a set; integers are longs in service
 * arguments, pks and selections, plain JSON numbers elsewhere; {"$longmap":{"1":..}} is a map with long keys.
 */
public final class Runner {

	private final List<FormView> pages = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: Runner data.json steps.json");
			System.exit(2);
		}
		JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
		JSONArray steps = (JSONArray) JSON.parse(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8),
				Feature.OrderedField);
		run(data, steps);
	}

	/** Loads the data (added to what the store holds), performs the steps and returns what was printed. */
	public static String run(JSONObject data, JSONArray steps) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(new Tee(out, buffer), true, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		try {
			if (data != null) {
				Store.loadData(data);
			}
			Store.drainJournal();
			Runner runner = new Runner();
			for (int i = 0; i < steps.size(); i++) {
				runner.step(steps.getJSONObject(i));
			}
		} finally {
			System.out.flush();
			System.setOut(out);
		}
		return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
	}

	private void step(JSONObject step) {
		System.out.println("> " + step.toJSONString());
		// each step is a request of its own, with its own trace id
		RequestContext.get().setTraceId(java.util.UUID.randomUUID().toString());
		try {
			Object result = perform(step);
			if (result != null) {
				System.out.println("  result: " + format(result));
			}
			// EC services registered outside any transaction scope run once the step's work is done.
			ECGlobalSession.runRegistered();
		} catch (RuntimeException e) {
			System.out.println("  exception: " + e);
			e.printStackTrace();
		}
		for (FormView page : pages) {
			page.flush();
		}
		for (String line : Store.drainJournal()) {
			System.out.println("  " + line);
		}
	}

	private FormView current() {
		for (int i = pages.size() - 1; i >= 0; i--) {
			if (!pages.get(i).isClosed()) {
				return pages.get(i).top();
			}
		}
		throw new IllegalStateException("no page is open");
	}

	private Object perform(JSONObject s) {
		int row = s.containsKey("row") ? s.getIntValue("row") : -1;
		if (s.containsKey("open")) {
			FormShowParameter param = new FormShowParameter();
			param.setFormId(s.getString("open"));
			param.setPkId(toJava(s.get("pk"), true));
			putParams(param, s.getJSONObject("params"));
			pages.add(FormView.open(param));
			return null;
		}
		if (s.containsKey("list")) {
			ListShowParameter param = new ListShowParameter();
			param.setBillFormId(s.getString("list"));
			putParams(param, s.getJSONObject("params"));
			pages.add(FormView.open(param));
			return null;
		}
		if (s.containsKey("set")) {
			current().setValue(s.getString("set"), toJava(s.get("value")), row, s.getString("entry"));
			return null;
		}
		if (s.containsKey("click")) {
			current().click(s.getString("click"), row);
			return null;
		}
		if (s.containsKey("select")) {
			FormView page = current();
			List<Object> values = toList(s.getJSONArray("select"), true);
			if (s.containsKey("entry") || !page.isList()) {
				int[] rows = new int[values.size()];
				for (int i = 0; i < rows.length; i++) {
					rows[i] = ((Number) values.get(i)).intValue();
				}
				page.selectRows(s.getString("entry"), rows);
			} else {
				page.selectListRows(values);
			}
			return null;
		}
		if (s.containsKey("answer")) {
			String answer = s.getString("answer");
			current().answer("OK".equalsIgnoreCase(answer) ? MessageBoxResult.Yes : MessageBoxResult.valueOf(answer));
			return null;
		}
		if (s.containsKey("close")) {
			current().close(toJava(s.get("returnData")));
			return null;
		}
		if (s.containsKey("f7")) {
			current().f7(s.getString("f7"), row);
			if (s.containsKey("value")) {
				current().setValue(s.getString("f7"), toJava(s.get("value")), row, null);
			}
			return null;
		}
		if (s.containsKey("f7detail")) {
			current().f7ViewDetail(s.getString("f7detail"), row);
			return null;
		}
		if (s.containsKey("filterf7")) {
			current().filterF7(s.getString("filterf7"));
			return null;
		}
		if (s.containsKey("rowclick")) {
			current().rowClick(s.getString("rowclick"), row);
			return null;
		}
		if (s.containsKey("hyperlink")) {
			current().hyperLinkClick(s.getString("hyperlink"), row);
			return null;
		}
		if (s.containsKey("operation")) {
			String op = s.getString("operation");
			if (!s.containsKey("entity")) {
				current().doOperation(op, s.getString("entry"));
				return null;
			}
			OperateOption option = OperateOption.create();
			JSONObject vars = s.getJSONObject("option");
			if (vars != null) {
				for (String key : vars.keySet()) {
					option.setVariableValue(key, vars.getString(key));
				}
			}
			OperationResult result = OperationServiceHelper.executeOperate(op, s.getString("entity"),
					toList(s.getJSONArray("pks"), true).toArray(), option);
			return result;
		}
		if (s.containsKey("service")) {
			List<Object> args = toList(s.getJSONArray("args"), true);
			return DispatchServiceHelper.invokeBizService("scmc", "ism", s.getString("service"), s.getString("method"),
					args.toArray());
		}
		if (s.containsKey("task")) {
			String className = Bindings.task(s.getString("task"));
			if (className == null) {
				throw new IllegalArgumentException("no task bound to " + s.getString("task"));
			}
			AbstractTask task = (AbstractTask) Bindings.newInstance(className);
			task.execute(RequestContext.get(), toMap(s.getJSONObject("params")));
			return null;
		}
		if (s.containsKey("ec")) {
			CommonParam param = new CommonParam();
			param.putAll(toMap(s.getJSONObject("params")));
			return DispatchServiceHelper.invokeBizService("scmc", "ism", s.getString("ec"), "execute", param, null);
		}
		if (s.containsKey("print")) {
			Object value = current().getModel().getValue(s.getString("print"));
			if (!(value instanceof DynamicObjectCollection)) {
				return value;
			}
			List<Map<String, Object>> rows = new ArrayList<>();
			for (DynamicObject r : (DynamicObjectCollection) value) {
				Map<String, Object> m = new LinkedHashMap<>();
				for (IDataEntityProperty p : r.getDataEntityType().getProperties()) {
					Object v = r.get(p.getName());
					if (v != null && !"".equals(v) && !"id".equals(p.getName()) && !"seq".equals(p.getName())) {
						m.put(p.getName(), v);
					}
				}
				rows.add(m);
			}
			return rows;
		}
		if (s.containsKey("context")) {
			JSONObject ctx = s.getJSONObject("context");
			RequestContext rc = RequestContext.get();
			if (ctx.containsKey("user")) {
				rc.setUserId(ctx.getString("user"));
			}
			if (ctx.containsKey("org")) {
				rc.setOrgId(ctx.getLongValue("org"));
			}
			return null;
		}
		throw new IllegalArgumentException("unknown step " + s.toJSONString());
	}

	private static void putParams(FormShowParameter param, JSONObject params) {
		if (params != null) {
			param.getCustomParams().putAll(toMap(params));
		}
	}

	private static Map<String, Object> toMap(JSONObject json) {
		Map<String, Object> map = new HashMap<>();
		if (json != null) {
			for (Map.Entry<String, Object> e : json.entrySet()) {
				map.put(e.getKey(), toJava(e.getValue(), false));
			}
		}
		return map;
	}

	private static List<Object> toList(JSONArray json, boolean longs) {
		List<Object> list = new ArrayList<>();
		if (json != null) {
			for (Object v : json) {
				list.add(toJava(v, longs));
			}
		}
		return list;
	}

	private static Object toJava(Object v) {
		return toJava(v, false);
	}

	/** JSON to plain values: objects to maps, arrays to lists, {"$set":[..]} to a set; integers to longs if asked. */
	static Object toJava(Object v, boolean longs) {
		if (v instanceof JSONObject) {
			JSONObject o = (JSONObject) v;
			if (o.size() == 1 && o.containsKey("$set")) {
				return new HashSet<>(toList(o.getJSONArray("$set"), longs));
			}
			if (o.size() == 1 && o.containsKey("$longmap")) {
				Map<Object, Object> map = new LinkedHashMap<>();
				for (Map.Entry<String, Object> e : o.getJSONObject("$longmap").entrySet()) {
					map.put(Long.valueOf(e.getKey()), toJava(e.getValue(), longs));
				}
				return map;
			}
			Map<String, Object> map = new LinkedHashMap<>();
			for (Map.Entry<String, Object> e : o.entrySet()) {
				map.put(e.getKey(), toJava(e.getValue(), longs));
			}
			return map;
		}
		if (v instanceof JSONArray) {
			return toList((JSONArray) v, longs);
		}
		if (!longs) {
			return v;
		}
		if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
			return ((Number) v).longValue();
		}
		if (v instanceof java.math.BigInteger) {
			return ((java.math.BigInteger) v).longValue();
		}
		return v;
	}

	/** A short text of a result: data objects by entity and pk, collections and maps element by element. */
	static String format(Object v) {
		if (v instanceof DynamicObject) {
			DynamicObject o = (DynamicObject) v;
			return o.getDataEntityType().getName() + "#" + o.getPkValue();
		}
		if (v instanceof Map) {
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (sb.length() > 1) {
					sb.append(", ");
				}
				sb.append(e.getKey()).append('=').append(format(e.getValue()));
			}
			return sb.append('}').toString();
		}
		if (v instanceof Collection) {
			StringBuilder sb = new StringBuilder("[");
			for (Object e : (Collection<?>) v) {
				if (sb.length() > 1) {
					sb.append(", ");
				}
				sb.append(format(e));
			}
			return sb.append(']').toString();
		}
		if (v != null && v.getClass().isArray()) {
			List<Object> list = new ArrayList<>();
			for (int i = 0; i < Array.getLength(v); i++) {
				list.add(Array.get(v, i));
			}
			return format(list);
		}
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v).stripTrailingZeros().toPlainString();
		}
		return String.valueOf(v);
	}

	private static final class Tee extends OutputStream {

		private final OutputStream a;
		private final OutputStream b;

		Tee(OutputStream a, OutputStream b) {
			this.a = a;
			this.b = b;
		}

		@Override
		public void write(int c) throws IOException {
			a.write(c);
			b.write(c);
		}

		@Override
		public void write(byte[] bytes, int off, int len) throws IOException {
			a.write(bytes, off, len);
			b.write(bytes, off, len);
		}

		@Override
		public void flush() throws IOException {
			a.flush();
			b.flush();
		}
	}
}
