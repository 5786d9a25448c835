/*
 * Provides a per-key cache whose loading is delegated to handle. load batches every unseen
 * non-null key into a single handle call. get fetches one missing key on demand. A key counts as
 * loaded only if handle put it into map, even with a null value.
 */
package kd.scmc.ism.common.model.mapper;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 按键缓存数据的映射器基类
 * <p>
 * 子类在 handle 中查询数据并写入 map；已写入 map 的键（值可为 null）不再查询，
 * 子类未写入的键下次访问时会重新查询
 * </p>
 *
 * @param <K> 键类型
 * @param <V> 值类型
 */
public abstract class AbstractMapper<K, V> {

	/**
	 * 已加载的数据
	 */
	protected Map<K, V> map = new HashMap<>(16);

	/**
	 * 查询一批键对应的数据并写入 map
	 *
	 * @param objects 未加载的键（不含 null）
	 * @return 查询到的数据
	 */
	protected abstract List<V> handle(Collection<K> objects);

	/**
	 * 预加载，null 和已加载的键跳过
	 */
	@SafeVarargs
	public final void load(K... objects) {
		// The varargs overload wraps the arguments in a list and applies the same filtering as the
		// collection form.
		load(Arrays.asList(objects));
	}

	/**
	 * 预加载，null 和已加载的键跳过，其余一次查询
	 */
	public void load(Collection<K> objects) {
		Set<K> needLoad = new HashSet<>(objects.size());
		for (K obj : objects) {
			// Duplicates collapse in the set and nulls are dropped, so handle never receives null
			// or repeated keys.
			if (obj != null && !map.containsKey(obj)) {
				needLoad.add(obj);
			}
		}
		// handle is not called at all when every key is already cached or the input is empty.
		if (!needLoad.isEmpty()) {
			handle(needLoad);
		}
	}

	/**
	 * 获取键对应的数据，未加载时先按该键查询；键为 null 时返回 null
	 */
	public V get(K key) {
		if (key == null) {
			return null;
		}
		// containsKey rather than a null check lets a cached null stop requerying. If handle skips
		// the key, every get calls handle again.
		if (!map.containsKey(key)) {
			handle(Collections.singleton(key));
		}
		return map.get(key);
	}
}
