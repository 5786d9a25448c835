/*
 * Checks a batch of inter-org settlement configs so that each bill and priority pair is held by at
 * most one enabled config. Enabled configs are loaded first as "bill-priority" keys with their
 * ids. A key seen twice in the batch then aborts with an exception, and a key already owned by a
 * different enabled config marks that record.
 */
package kd.scmc.ism.opplugin.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ism.lang.ValidateLang;

public class SettleJudgementUniqueValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 第一步：判断是否已经存在启用的配置；第二步，判断是否有保存的配置中存在启用数据
        Set<String> enableKeys = new HashSet<>(16);
        // Id of the enabled config holding each key. A record that is already enabled matches its own
        // stored key, and this map lets it pass.
        Map<String, Long> enableKeyIds = new HashMap<>(16);
        // Disabled configs are not loaded, so they never cause a clash.
        DynamicObjectCollection enableConfigs = QueryServiceHelper.query("ism_interorgsettlecfg", "id,bill,priority",
                new QFilter("enable", "=", Boolean.TRUE).toArray());
        for (DynamicObject enableConfig : enableConfigs) {
            enableKeys.add(this.buildKey(enableConfig.getString("bill"), enableConfig.getInt("priority")));
            enableKeyIds.put(this.buildKey(enableConfig.getString("bill"), enableConfig.getInt("priority")),
                    enableConfig.getLong("id"));
        }

        ExtendedDataEntity[] entities = this.getDataEntities();
        Set<String> uniqueKeys = new HashSet<>(16);
        for (ExtendedDataEntity entity : entities) {
            DynamicObject obj = entity.getDataEntity();
            String entityNumber = obj.getDynamicObject("bill").getString("number");
            Integer priority = obj.getInt("priority");

            String buildKey = this.buildKey(entityNumber, priority);
            // Throwing rather than adding an error ends validation of the whole batch at the first
            // repeated key.
            if (uniqueKeys.contains(buildKey)) {
                throw new KDBizException(ValidateLang.canNotEnableMulSettleJudgement());
            } else {
                uniqueKeys.add(buildKey);
            }

            if (enableKeys.contains(buildKey) && !enableKeyIds.get(buildKey).equals(obj.getPkValue())) {
                this.addErrorMessage(entity, ValidateLang.alreadyEnableSettleJudgement());
            }
        }
    }

    /**
     * Priority is appended as text, so bill number PO01 with priority 2 gives "PO01-2", the same
     * format used for the stored configs above.
     */
    private String buildKey(String number, Integer priority) {
        return number + "-" + priority;
    }

}
