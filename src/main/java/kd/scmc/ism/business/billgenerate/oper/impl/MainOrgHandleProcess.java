/*
 * Copies the main business org of each generated target bill into its convert args. For every
 * request that has not failed, it reads the target object's main org property when the bill type
 * has one. It stores the id whether the field holds a referenced object (its primary key) or a
 * plain Long; any other value, including null, is only logged.
 */
package kd.scmc.ism.business.billgenerate.oper.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.property.MainOrgProp;
import kd.scmc.ism.business.billgenerate.args.ConvertBillArgs;
import kd.scmc.ism.business.billgenerate.args.SettleBillConvertArgs;
import kd.scmc.ism.business.billgenerate.oper.SettleGenContext;

public class MainOrgHandleProcess extends AbstractGenProcess {
    @Override
    protected void execute(SettleGenContext context) {
        List<SettleBillConvertArgs> unFailArgs = context.getUnFailArgs();
        for (SettleBillConvertArgs unFailArg : unFailArgs) {
            // Every live request is expected to carry convert args with a target object by this
            // point.
            ConvertBillArgs convertArgs = unFailArg.getConvertArgs();
            DynamicObject destObj = convertArgs.getDestObj();
            BillEntityType dataEntityType = (BillEntityType) destObj.getDataEntityType();
            MainOrgProp mainOrgProperty = dataEntityType.getMainOrgProperty();
            if (mainOrgProperty != null) {
                Object mainOrg = mainOrgProperty.getValueFast(destObj);
                if (mainOrg instanceof DynamicObject) {
                    convertArgs.setDestMainOrgId((Long) ((DynamicObject) mainOrg).getPkValue());
                } else if (mainOrg instanceof Long) {
                    convertArgs.setDestMainOrgId((Long) mainOrg);
                } else {
                    this.log.info("目标单据没有设置主业务组织。");
                }
            }
        }
    }
}
