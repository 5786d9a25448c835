/*
 * Reads the callbackData JSON string from the compensation parameters, logs it whole at info level
 * and passes it unchanged to the callback handler. Any exception from the handler propagates out
 * of doExecute, and a normal run returns null.
 */
package kd.scmc.ism.mservice.kdtx;

import kd.bos.ext.tx.ec.provider.BaseEcService;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.ism.business.helper.CostUpdateCallbackHandler;

/**
 * 结算定价服务端确认实时消息补偿
 * 将回调数据交给CostUpdateCallbackHandler处理。
 *
 * @see CostUpdateCallbackHandler
 */
public class SettlePriceConfirmECService extends BaseEcService {
    private static final Log logger = LogFactory.getLog(SettlePriceConfirmECService.class);

    @Override
    public DtxResponse doExecute(Object paramObj, Object o) throws Exception {
        CommonParam param = (CommonParam) paramObj;
        String callbackDataJson = param.getString("callbackData");
        logger.info("SettlePriceConfirmECService: callbackData=" + callbackDataJson);
        CostUpdateCallbackHandler.handleCallback(callbackDataJson);
        return null;
    }
}
