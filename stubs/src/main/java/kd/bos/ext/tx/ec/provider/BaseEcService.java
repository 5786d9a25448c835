// Stand-in for the host platform: base of eventual-consistency services that do their work in doExecute.
package kd.bos.ext.tx.ec.provider;

import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;

public abstract class BaseEcService extends EventualConsistencyService {

	@Override
	public DtxResponse execute(Object param, Object businessParam) throws Exception {
		return doExecute(param, businessParam);
	}

	public abstract DtxResponse doExecute(Object param, Object businessParam) throws Exception;
}
