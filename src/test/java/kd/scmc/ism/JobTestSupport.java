/*
 * Base class for job tests. Each test starts with an emptied store, then passes JSON data and
 * steps to the host runner and gets back the text it printed. runJob reads both files from the
 * classpath by job name, while run takes the text directly.
 */
package kd.scmc.ism;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.stub.Runner;
import kd.bos.stub.Store;

/**
 * Runs a job through the host runner, as the README's start does: the data and steps of a job lie in
 * src/test/resources/jobs/&lt;job&gt;/data.json and steps.json.
 */
public abstract class JobTestSupport {

	/**
	 * The store is cleared before every test so data from one job does not carry over into the
	 * next.
	 */
	@Before
	public void clearStore() {
		Store.clear();
	}

	/** Loads jobs/&lt;job&gt;/data.json, performs jobs/&lt;job&gt;/steps.json and returns what the runner printed. */
	protected static String runJob(String job) {
		return run(resource("jobs/" + job + "/data.json"), resource("jobs/" + job + "/steps.json"));
	}

	/** Loads the data (JSON text, may be null) and performs the steps (JSON text). */
	protected static String run(String data, String steps) {
		// Null data passes null to the runner, for steps that need no preloaded data.
		JSONObject dataObj = data == null ? null : JSON.parseObject(data);
		// OrderedField keeps each step's object keys in file order.
		return Runner.run(dataObj, (JSONArray) JSON.parse(steps, Feature.OrderedField));
	}

	/** A test resource as text (the job data files). */
	public static String resource(String path) {
		try (InputStream in = JobTestSupport.class.getClassLoader().getResourceAsStream(path)) {
			if (in == null) {
				throw new IllegalArgumentException("no test resource " + path);
			}
			byte[] buf = new byte[8192];
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			int n;
			// Reads until read returns -1, that is, the end of the stream.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			// Decodes as UTF-8 whatever the platform default charset is.
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
