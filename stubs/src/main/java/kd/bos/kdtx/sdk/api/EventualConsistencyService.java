// Stand-in for the host platform: an eventual-consistency service, run by the host with its parameters.
package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class EventualConsistencyService {

	public abstract DtxResponse execute(Object param, Object businessParam) throws Exception;
}
