/*
 * Holds one key and one value; either may be null, and the pair keeps the references it was given
 * without copying them.
 */
package kd.scmc.ism.common.utils.tuple;

/**
 * 二元组：一个键和一个值，创建后不可修改
 *
 * @param <K> 键类型
 * @param <V> 值类型
 */
public class IsmPair<K, V> {

	private final K key;

	private final V value;

	public IsmPair(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}
}
