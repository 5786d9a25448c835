/*
 * Claims bookkeeping fields of target heads and fills several of them with fixed or
 * request-derived values. convertHeads runs the inherited head step first. Then, for each bill in
 * the group, it sets status, creator, creation time, the virtual and creation-type flags and async
 * status, plus the bill type when one is found. Bill types are loaded from cache once per call and
 * picked by target entity number. Listed fields not set here, such as billno or auditor, are left
 * untouched by this class.
 */
package kd.scmc.ism.business.billgenerate.valueconvert.im.common;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ism.business.billgenerate.args.ConvertBillArgs;
import kd.scmc.ism.business.billgenerate.args.ValueConvertHeadsArgs;
import kd.scmc.ism.business.billgenerate.valueconvert.im.ImPreinValueConvert;
import kd.scmc.ism.lang.ModelLang;

public class FixValueConvert extends ImPreinValueConvert {

    @Override
    public Map<String, Set<String>> getConvertFields() {

        Map<String, Set<String>> fixFieldMap = new HashMap<>();

        // 直接赋值字段
        Set<String> fixedFields = new HashSet<>(Arrays.asList(
            new String[]{
                "billno",
                "seq",
                "billstatus",
                "creator",
                "modifier",
                "auditor",
                "auditdate",
                "modifytime",
                "createtime",
                "lastupdateuser",
                "lastupdatetime",
                "isvirtualbill",
                "logisticsbill",
                "billcretype",
                "ischargeoffed",
                "ischargeoff",
                "asyncstatus",
                "billtype",
                "isinitbill"
            }));

        fixFieldMap.put("im_saloutbill", fixedFields);
        fixFieldMap.put("im_purinbill", fixedFields);
        fixFieldMap.put("im_transinbill", fixedFields);
        fixFieldMap.put("im_transoutbill", fixedFields);
        fixFieldMap.put("im_materialreqoutbill", fixedFields);

        return fixFieldMap;
    }

    @Override
    public void convertHeads(ValueConvertHeadsArgs args) {

        // In the shown hierarchy this reaches the interface's empty default.
        super.convertHeads(args);

        // User and time are read once, so every bill in one group gets the same creator and the
        // same createtime.
        RequestContext requestContext = RequestContext.get();
        long currUserId = requestContext.getCurrUserId();

        Date curDate = new Date();

        Map<String, DynamicObject> billTypeMap = loadBillTypeMap();
        for (ConvertBillArgs arg : args.getBillArgsList()) {

            DynamicObject destObj = arg.getDestObj();

            // Fixed codes are written to every target head regardless of the source values.
            destObj.set("billstatus", "A");

            destObj.set("creator", currUserId);
            destObj.set("createtime", curDate);

            destObj.set("isvirtualbill", true);
            destObj.set("billcretype", "2");

            destObj.set("asyncstatus", "B");

            // im_transdirbill, and any entity whose type was not loaded, gets null here and keeps
            // whatever billtype it already has.
            DynamicObject billType = billTypeMap.get(arg.getDestEntity());
            if (billType != null) {
                destObj.set("billtype", billType);
            }
        }
    }

    // bill types of the target entities, keyed by target entity
    private Map<String, DynamicObject> loadBillTypeMap() {
        // Five ids are loaded from the bos_billtype entity; each one is mapped below to one target
        // entity number.
        Object[] ids = new Object[]{
            366348248593474560L,
            452682831861140480L,
            474446067409107968L,
            508390081774497792L,
            698250135813088256L
        };
        Map<Object, DynamicObject> cacheResult = BusinessDataServiceHelper
            .loadFromCache(
                ids,
                "bos_billtype"
            );
        Map<String, DynamicObject> map = new HashMap<>(4);
        // A null cache result gives an empty map, and convertHeads then sets no bill type.
        if (cacheResult == null) {
            return map;
        }
        // An id missing from the result stores null under its key, which convertHeads treats as
        // not found.
        map.put("im_purinbill", cacheResult.get(366348248593474560L));
        map.put("im_saloutbill", cacheResult.get(452682831861140480L));
        map.put("im_transinbill", cacheResult.get(474446067409107968L));
        map.put("im_transoutbill", cacheResult.get(508390081774497792L));
        map.put(
            "im_materialreqoutbill",
            cacheResult.get(698250135813088256L)
        );

        return map;
    }

    @Override
    public String description() {

        return ModelLang.vcFixDesc();
    }
}
