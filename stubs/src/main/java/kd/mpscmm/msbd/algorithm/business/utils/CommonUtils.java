// Replacement of another app's code (mpscmm/msbd algorithm utilities): the map helper the project calls.
package kd.mpscmm.msbd.algorithm.business.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CommonUtils {

	/** The list under key, put there (empty) when absent. */
	public static <K, V> List<V> mapGetListValue(Map<K, List<V>> map, K key) {
		return map.computeIfAbsent(key, k -> new ArrayList<>());
	}
}
