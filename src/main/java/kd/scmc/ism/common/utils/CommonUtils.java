/*
 * Static, stateless helpers. They check collections, maps, arrays and ids for null or empty, and
 * pull id and number fields out of platform dynamic objects. They also provide get-or-create
 * lookups for maps whose values are lists, sets or maps. The string helpers join, truncate and
 * split comma lists, and compress sequence numbers into ranges. IsmMutexLock uses mapGetSetValue
 * to group bill ids by bill type, and the private constructor keeps the class from being
 * instantiated.
 */
package kd.scmc.ism.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public class CommonUtils {

    private CommonUtils() {}

    @SdkDeprecated
    public static boolean isNull(Object o) {
        return o == null ? true : false;
    }

    /**
     *
     * @Description 根据bill获取id
     * @param bills
     * @return
     */
    public static Long[] getIds(Collection<DynamicObject> bills) {
        int i = 0;
        Long[] ids = new Long[bills.size()];
        // The array has one slot per element and is filled in iteration order, so each id sits at
        // its bill's position in the collection.
        for (DynamicObject bill : bills) {
            ids[i++] = bill.getLong("id");
        }
        return ids;
    }

    /**
     * Keeps row order and duplicate ids, unlike getNumberList, which returns a set.
     */
    public static List<Long> getIdList(DynamicObjectCollection colls) {
        List<Long> idList = new ArrayList<Long>(colls.size());
        for (DynamicObject obj : colls) {
            idList.add(obj.getLong("id"));
        }
        return idList;
    }

    public static Set<String> getNumberList(DynamicObjectCollection colls) {
        Set<String> numberList = new HashSet<String>(colls.size());
        for (DynamicObject obj : colls) {
            // This collects each row's "number" field as a string. Duplicates collapse because the
            // result is a set.
            numberList.add(obj.getString("number"));
        }
        return numberList;
    }

    public static boolean collectionIsEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean mapIsEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean mapIsNotEmpty(Map<?, ?> map) {
        return !mapIsEmpty(map);
    }

    public static boolean collectionIsNotEmpty(Collection<?> collection) {
        return !collectionIsEmpty(collection);
    }

    public static boolean arrayIsEmpty(Object[] collection) {
        return collection == null || collection.length == 0;
    }

    public static boolean arrayIsNotEmpty(Object[] collection) {
        return !arrayIsEmpty(collection);
    }

    public static <T> List<T> arrayToList(T[] array) {
        List<T> list = new ArrayList<T>(array.length);
        for (T t : array) {
            list.add(t);
        }
        return list;
    }

    /**
     * A zero id counts as unset as well as null, which matches the 0 that
     * DynamicObjectUtil.getPkValue returns for a null object.
     */
    public static boolean idIsNull(Long id) {
        return id == null || id.compareTo(0L) == 0;
    }

    public static boolean idIsNotNull(Long id) {
        return !idIsNull(id);
    }

    public static boolean objectIsNull(Object object) {
        return object == null;
    }

    /**
     *
     * @Description 获取map中key对应的list，不存在时新建并放入map
     * @param map
     * @param key
     * @return
     */
    public static <T, A> List<T> mapGetListValue(Map<A, List<T>> map, A key) {
        List<T> value = map.get(key);
        // The new list is stored in the map before it is returned, so anything the caller adds to
        // the result is visible through the map; an existing list is returned untouched.
        if (value == null) {
            value = new ArrayList<T>(16);
            map.put(key, value);
        }
        return value;
    }

    /**
     * Same get-or-create pattern as mapGetListValue, with a HashMap as the inner value.
     */
    public static <A, K, V> Map<K, V> mapGetMapValue(Map<A, Map<K, V>> map,
        A key) {
        Map<K, V> value = map.get(key);
        if (value == null) {
            value = new HashMap<K, V>(16);
            map.put(key, value);
        }
        return value;
    }

    /**
     * Same get-or-create pattern, but the inner LinkedHashMap keeps its entries in insertion
     * order.
     */
    public static <A, K, V> Map<K, V> mapGetLinkedMapValue(
        Map<A, Map<K, V>> map, A key) {
        Map<K, V> value = map.get(key);
        if (value == null) {
            value = new LinkedHashMap<K, V>(16);
            map.put(key, value);
        }
        return value;
    }

    /**
     * Same get-or-create pattern with a HashSet value; lockBills relies on it to collect bill ids
     * under each bill type.
     */
    public static <K, V> Set<V> mapGetSetValue(Map<K, Set<V>> map, K key) {
        Set<V> value = map.get(key);
        if (value == null) {
            value = new HashSet<V>(16);
            map.put(key, value);
        }
        return value;
    }

    public static String transToStr(String[] fields) {
        return transToStr(Arrays.asList(fields));
    }

    public static String transToStr(Collection<String> fields) {
        // Joins with a comma, so [a, b, c] gives "a,b,c" and an empty collection gives an empty
        // string.
        return transToStr(fields, String.valueOf(','));
    }

    /**
     * The separator is written before every element except the first, so none trails; a null
     * element is appended as the text null by StringBuilder.
     */
    public static String transToStr(Collection<String> fields, String splitStr) {
        StringBuilder strs = new StringBuilder();
        boolean isFrist = true;
        for (String field : fields) {
            if (!isFrist) {
                strs.append(splitStr);
            }
            strs.append(field);
            isFrist = false;
        }
        return strs.toString();
    }

    public static String cutStr(String message, int size) {
        // A string at least size long is cut to size-4 characters plus "...", so the result is
        // size-1 long. For example, size 10 and a 12-character message give 6 characters then
        // "...", 9 in all. Shorter strings and null come back unchanged.
        if (message != null && message.length() >= size) {
            message = message.substring(0, size - 4) + "...";
        }
        return message;
    }

    /**
     * 将序号列表格式化为 1-3,6 这种形式
     *
     * @param seqs 序号列表，如 1,2,3,6
     * @return 1-3,6
     */
    public static String formatSeqsToRange(List<Integer> seqs) {

        // Null or empty input returns an empty string before get(0) is reached.
        if (CommonUtils.collectionIsEmpty(seqs)) {
            return "";
        }

        // Sorting a copy leaves the caller's list unchanged and brings each run together; for
        // example, 6,1,3,2 sorts to 1,2,3,6.
        List<Integer> sorted = new ArrayList<>(seqs);
        Collections.sort(sorted);

        StringBuilder sb = new StringBuilder();
        int start = sorted.get(0);
        int prev = start;

        // start and prev bound the current run, and a gap closes it and opens a new one. Tracing
        // 1,2,3,6: prev advances to 3, then 6 breaks the run and writes "1-3,".
        for (int i = 1; i < sorted.size(); i++) {
            int cur = sorted.get(i);
            if (cur == prev + 1) {
                prev = cur;
            } else {
                appendRange(sb, start, prev);
                sb.append(",");
                start = cur;
                prev = cur;
            }
        }
        // The last run is never closed inside the loop, so it is written here; in the 1,2,3,6
        // trace this adds "6", giving "1-3,6".
        appendRange(sb, start, prev);

        return sb.toString();
    }

    private static void appendRange(StringBuilder sb, int start, int end) {
        // A run of one number prints just that number; a longer run prints start-end.
        if (start == end) {
            sb.append(start);
        } else {
            sb.append(start).append("-").append(end);
        }
    }

    /**
     * 拆分用逗号分隔的组合列
     * 
     * @param combColVal
     * @return
     */
    public final static Set<String> splitCombColToSet(String combColVal) {
        Set<String> tempSet = new HashSet<>(1 << 4);
        // Null input gives an empty set. Blank pieces are dropped, but kept pieces are not
        // trimmed, so "a, b" yields "a" and " b".
        if (combColVal != null) {
            String[] keys = combColVal.split(",");
            for (String key : keys) {
                if (StringUtils.isNotBlank(key)) {
                    tempSet.add(key);
                }
            }
        }
        return tempSet;
    }

}
