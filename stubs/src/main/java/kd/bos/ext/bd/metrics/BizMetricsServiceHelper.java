// Stand-in for the host platform: business metrics. A recorded metric is written to the log.
package kd.bos.ext.bd.metrics;

import java.util.Date;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BizMetricsServiceHelper {

	private static final Log log = LogFactory.getLog(BizMetricsServiceHelper.class);

	public static void record(String appId, String entityNumber, String metricName, Date time,
			Map<String, String> tags, double value) {
		log.info(String.format("metric %s/%s/%s at %tFT%<tT: %s = %s", appId, entityNumber, metricName, time, tags,
				value));
	}
}
