/*
 * Gives static lookups around inventory schemes and stock bill types. Four public getters pick the
 * default inventory type or status, for the outbound or inbound side, from an inventory scheme's
 * entry collections; each passes its own entry, flag and value field names to one shared picker.
 * Other methods classify bill entity types as outbound or inbound, test a string against a list,
 * and return fixed code-to-ID maps.
 */
package kd.scmc.ism.business.helper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class InvSchemeHelper {

	public static final String INVSTATUS = "invstatus";

	public static final String INVTYPEENTRY = "invtypeentry";
	public static final String INVTYPE = "invtype";
	public static final String INVTYPEISDEFAULT = "invtypeisdefault";

	public static final String INVSTATUSENTRY = "invstatusentry";
	public static final String OUTINVSTATUS = "outinvstatus";

	public static final String OUTINVTYPEENTRY = "outinvtypeentry";
	public static final String OUTINVTYPE = "outinvtype";
	public static final String OUTINVTYPEISDEFAULT = "outinvtypeisdefault";

	public static final String OUTINVSTATUSENTRY = "outinvstatusentry";
	public static final String INVSTATUSISDEFAULT = "invstatusisdefault";
	public static final String OUTINVSTATUSISDEFAULT = "outinvstatusisdefault";

	/**
	 * 返回存货类型
	 */
	public static DynamicObject getDefaltInvtype(DynamicObject invScheme) {
		// 默认取第一个默认值为是的
		return getDefaultInvTypeOrStatus(invScheme, INVTYPEENTRY, INVTYPEISDEFAULT, INVTYPE);
	}

	/**
	 * 返回出库存货类型
	 */
	public static DynamicObject getDefaltOutInvtype(DynamicObject invScheme) {
		// 默认取第一个默认值为是的
		return getDefaultInvTypeOrStatus(invScheme, OUTINVTYPEENTRY, OUTINVTYPEISDEFAULT, OUTINVTYPE);
	}

	/**
	 * 返回默认存货类型或存货状态
	 */
	private static DynamicObject getDefaultInvTypeOrStatus(DynamicObject invScheme, String invTypeOrStatusEntry,
			String invTypeOrStatusIsDefault, String invTypeOrStatus) {
		// Returns the value from the first entry flagged as default. If no entry is flagged, or
		// the flagged entry holds no value, it falls back to the first row. A null or empty
		// collection gives null.
		DynamicObjectCollection entries = invScheme.getDynamicObjectCollection(invTypeOrStatusEntry);
		DynamicObject defaultInvTypeOrStatus = null;
		if (entries != null && entries.size() > 0) {
			// 默认取第一个默认值为是的
			for (DynamicObject entry : entries) {
				if (entry.getBoolean(invTypeOrStatusIsDefault)) {
					defaultInvTypeOrStatus = entry.getDynamicObject(invTypeOrStatus);
					break;
				}
			}
			// 如果没有默认值为是的，就取第一行
			if (defaultInvTypeOrStatus == null) {
				defaultInvTypeOrStatus = entries.get(0).getDynamicObject(invTypeOrStatus);
			}
			return defaultInvTypeOrStatus;
		}
		return defaultInvTypeOrStatus;
	}

	/**
	 * 返回存货状态
	 */
	public static DynamicObject getDefaultInvStatus(DynamicObject invScheme) {
		// 默认取第一个默认值为是的
		return getDefaultInvTypeOrStatus(invScheme, INVSTATUSENTRY, INVSTATUSISDEFAULT, INVSTATUS);
	}

	/**
	 * 返回出库存货状态
	 */
	public static DynamicObject getDefaultOutInvStatus(DynamicObject invScheme) {
		// 默认取第一个默认值为是的
		return getDefaultInvTypeOrStatus(invScheme, OUTINVSTATUSENTRY, OUTINVSTATUSISDEFAULT, OUTINVSTATUS);
	}

    /**
     * A bill type in neither set is neither outbound nor inbound, so both checks return false for
     * it, including for null.
     */
    private static final Set<String> OUTBOUND_BILL_TYPES =
            new HashSet<>(Arrays.asList("im_saloutbill", "im_transoutbill", "im_materialreqoutbill"));

    private static final Set<String> INBOUND_BILL_TYPES = new HashSet<>(Arrays.asList("im_purinbill", "im_transinbill"));


    public static boolean isOutboundBill(String billEntityType) {
        return OUTBOUND_BILL_TYPES.contains(billEntityType);
    }

    /**
     * 判断是否为入库单据
     *
     * @param billEntityType 单据标识
     * @return 如果是入库单据返回true，否则返回false
     */
    public static boolean isInboundBill(String billEntityType) {
        return INBOUND_BILL_TYPES.contains(billEntityType);
    }

    /**
     * Returns false when no targets are given or number is null, since each target is compared
     * with equals against number.
     */
    public static boolean in(String number, String... targets) {
        for (String t : targets) {
            if (t.equals(number)) {
                return true;
            }
        }
        return false;
    }

    // 库存事务编码与内码的映射
    public static Map<String, Long> getInvSchemeNumberIdMap() {
        // Each call builds a new insertion-ordered map, so callers may change the result without
        // affecting other callers.
        Map<String, Long> map = new LinkedHashMap<>(16);
        map.put("117", 702778437391416320L);
        map.put("118", 1128913762368325632L);
        map.put("1171", 902769374648201216L);
        map.put("1181", 1128915412021651456L);
        map.put("217", 702781046131063808L);
        map.put("218", 1128917249235855360L);
        map.put("2171", 902769991596667904L);
        map.put("2181", 1128918524111325184L);
        map.put("313", 702781688496965632L);
        map.put("314", 702782367278103552L);
        map.put("325", 1160867554722685952L);
        map.put("3251", 1160868913316471808L);
        return map;
    }

    // 业务类型编码与内码的映射
    public static Map<String, Long> getBizTypeNumberIdMap() {
        // Same per-call, insertion-ordered construction as the inventory scheme map, keyed by
        // business type code.
        Map<String, Long> map = new LinkedHashMap<>(16);
        map.put("110", 422857170485263360L);
        map.put("1101", 688847172015446016L);
        map.put("1102", 688850502762584064L);
        map.put("1103", 688851487090338816L);
        map.put("310", 688861476924119040L);
        map.put("210", 422876630176775168L);
        map.put("2101", 688855385217756160L);
        map.put("2102", 688858434904479744L);
        map.put("2103", 688859484302666752L);
        return map;
    }

}
