/*
 * Declares target fields treated as empty. Each listed key is claimed per target entity through
 * getConvertFields. No conversion hook is overridden, so the inherited head and billentry steps
 * write nothing. im_saloutbill and im_materialreqoutbill share one set holding two cost fields
 * plus the common list, im_purinbill gets the common list only, and other entities have no entry.
 */
package kd.scmc.ism.business.billgenerate.valueconvert.im.common;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.scmc.ism.business.billgenerate.valueconvert.im.ImPreinValueConvert;
import kd.scmc.ism.lang.ModelLang;

/**
 * 默认为空.
 *
 */
public class EmptyValueConvert extends ImPreinValueConvert {

    @Override
    public Map<String, Set<String>> getConvertFields() {

        Map<String, Set<String>> fixFieldMap = new HashMap<>();

        Set<String> fixedFields =
            new HashSet<>(
                Arrays.asList(
                    new String[] {
                        "unitsrctype",
                        "hasapbusbill",
                        "transactepath",
                        "supplytrans",
                        "bizfingerprint",
                        "serialnumber",
                        "noupdateinvfields",
                        "bizcoopentryid",
                        "profitcenter",
                        "bizcoopno",
                        "cprofitcenter",
                        "kitproducttype",
                        "kitproduct",
                        "pricemodel",
                        "kittransfermodel",
                        "kitpid",
                        "paydimension",
                        "receivedate",
                        "sntext",
                        "sntext_tag"
                    }));
        // Built from the two extra keys and then merged with the common list. One instance is
        // shared by both keys it is put under.
        Set<String> salOutfixedFields = new HashSet<>(
            Arrays.asList(
                new String[]{
                    "materialcost",
                    "unitmaterialcost"
                }
            )
        );
        salOutfixedFields.addAll(fixedFields);
        fixFieldMap.put("im_saloutbill", salOutfixedFields);
        fixFieldMap.put("im_materialreqoutbill", salOutfixedFields);
        fixFieldMap.put("im_purinbill", fixedFields);

        return fixFieldMap;
    }

    @Override
    public String description() {

        return ModelLang.vcEmptyDesc();
    }
}
