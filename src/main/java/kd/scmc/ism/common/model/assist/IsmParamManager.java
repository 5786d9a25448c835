/*
 * Reads background parameters from the im_invdbparam key/value entity and turns them into typed
 * settings with defaults. A fixed list of keys is loaded on the first lookup into a map that later
 * lookups reuse. getInstance builds a new manager on each call, so each manager loads and holds
 * its own copy. The batch size is read separately, statically, on every call.
 */
package kd.scmc.ism.common.model.assist;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 *  ism 参数管理器
 *
 */
public class IsmParamManager {
    public static final Log log = LogFactory.getLog(IsmParamManager.class);

    /**
     * Null until the first lookup; null is the marker that triggers loading.
     */
    private Map<String, String> backGroundParams = null;

    private IsmParamManager() {

    }

    public static IsmParamManager getInstance() {
        return new IsmParamManager();
    }

    private void initParams() {
        backGroundParams = new HashMap<>(8);
        List<String> list = Arrays.asList("ism_maxhandlesize"
                , "ism_maxquerycount"
                , "ism_priceredbill"
                , "ism_price_allow_zero"
                , "ism_recaloutbill"
                , "ism_skip_pricetable"
                , "ism_consistvalidate"
                , "ism_profit_settle"
        );
        // 加载后台参数
        Map<Object, DynamicObject> dynamicObjects = BusinessDataServiceHelper.loadFromCache("im_invdbparam", "key,value", new QFilter[]{
                new QFilter("key", "in", list)
        });

        for (DynamicObject dynamicObject : dynamicObjects.values()) {
            String key = dynamicObject.getString("key");
            String value = dynamicObject.getString("value");
            // ism_profit_settle is kept only when its value is exactly "true", so any other stored
            // value reads back as absent and isProfitSettle yields false.
            if ("ism_profit_settle".equals(key)) {
                if ("true".equals(value)) {
                    backGroundParams.put(key, value);
                }
            } else {
                backGroundParams.put(key, value);
            }

        }

    }


    /**
     * Keys outside the loaded list always return null, because only those keys are fetched.
     */
    public String getBackGroundParamValue(String key) {
        if (this.backGroundParams == null) {
            initParams();
        }
        return this.backGroundParams.get(key);
    }

    /**
     * 根据参数： 出库单输出是否需要重算
     */
    public boolean isRecalOutBill() {
        String value = getBackGroundParamValue("ism_recaloutbill");
        // Absent means recalculate; a present value other than "true" (ignoring case) turns it
        // off.
        if (value == null) {
            return true;
        }

        return Boolean.parseBoolean(value);
    }

    public boolean isProfitSettle() {
        String value = getBackGroundParamValue("ism_profit_settle");
        if (value == null) {
            return false;
        }

        return Boolean.parseBoolean(value);
    }

    /**
     * 根据参数：是否跳过价目表
     */
    public boolean isSkipPriceTable() {
        String value = getBackGroundParamValue("ism_skip_pricetable");
        if (value == null) {
            return false;
        }

        return Boolean.parseBoolean(value);
    }

    /**
     * Reads ism_reprice_size, which is not in the cached list, and clamps it to 1..1000 with 100
     * as the fallback: "0" gives 100, "500" gives 500, "5000" gives 1000.
     */
    public static final int getBatchSize() {
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache("im_invdbparam",
                new QFilter("key", "=", "ism_reprice_size").toArray());
        if (obj == null) {
            return 100;
        } else {
            String value = obj.getString("value");
            try {
                int size = Integer.parseInt(value);
                if (size <= 0) {
                    return 100;
                }
                if (size <= 1000) {
                    return size;
                }
                return 1000;
            }catch (Exception e){
                log.error("参数解析异常",e);
                return 100;
            }
        }
    }



}
