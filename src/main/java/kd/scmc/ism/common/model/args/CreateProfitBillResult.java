/*
 * Carries generated profit bill models keyed by string; callers fill the map through the getter,
 * which returns the live map.
 */
package kd.scmc.ism.common.model.args;

import java.util.HashMap;
import java.util.Map;

import kd.scmc.ism.model.bill.impl.ProfitBillModel;

/**
 * 生成利润单结果
 *
 */
public class CreateProfitBillResult {

    private Map<String, ProfitBillModel> models = new HashMap<>();

    public Map<String, ProfitBillModel> getModels() {
        return models;
    }


}
