// Stand-in for the host platform: the request context (user, organisation, ...), set by the runner.
package kd.bos.context;

import java.io.Serializable;
import java.util.UUID;

public class RequestContext implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * One instance is shared by all threads here, while the host's get() returns the current
	 * thread's context.
	 */
	private static final RequestContext current = new RequestContext();

	private String userId = "0";
	private long orgId;
	private String traceId = UUID.randomUUID().toString();

	public static RequestContext get() {
		return current;
	}

	public long getCurrUserId() {
		try {
			return Long.parseLong(userId);
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	public String getTraceId() {
		return traceId;
	}

	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}
}
