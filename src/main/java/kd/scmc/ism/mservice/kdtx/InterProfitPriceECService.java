/*
 * Compensation handler that generates the profit price table for bills with no logistics step. It
 * reads the entity type and a JSON list of bill ids and hands them to the price-table service.
 */
package kd.scmc.ism.mservice.kdtx;

import java.util.HashSet;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.scmc.ism.mservice.api.ProfitCenterGetPriceService;
import kd.scmc.ism.mservice.settlebill.ProfitCenterGetPriceServiceImpl;

/**
 * 实时消息补偿：利润结算生产价格表
 */
public class InterProfitPriceECService extends EventualConsistencyService {

    @Override
    public DtxResponse execute(Object paramObj, Object arg1) throws Exception {
        CommonParam param = (CommonParam)paramObj;
        String entity = param.getString("entitytype");
        String ids = param.getString("ids");
        // Either parameter empty ends the call with no work.
        if (StringUtils.isEmpty(entity) || StringUtils.isEmpty(ids)) {
            return null;
        }
        RequestContext requestContext = RequestContext.get();
        // A request with no user gets curuserid, or "1" when that is empty, before the service
        // runs.
        if (requestContext.getUserId() == null) {
            String userid = param.getString("curuserid");
            if (StringUtils.isEmpty(userid)) {
                userid = "1";
            }
            requestContext.setUserId(userid);
        }
        List<Long> billIds = SerializationUtils.fromJsonString(ids, List.class);
        ProfitCenterGetPriceService service = new ProfitCenterGetPriceServiceImpl();
        // Wrapping the list in a HashSet drops duplicate ids; the service's returned map is
        // discarded.
        service.genPriceTableByNoLogistBill(entity, new HashSet<>(billIds));
        return null;
    }
}
