// Stand-in for the host platform: the application operation log. Each log line is printed to stderr.
package kd.bos.servicehelper.log;

import java.util.List;

import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class LogServiceHelper {

	private static final Log log = LogFactory.getLog(LogServiceHelper.class);

	public static void addBatchLog(List<AppLogInfo> appLogs) {
		for (AppLogInfo info : appLogs) {
			log.info("app log: " + info);
		}
	}
}
