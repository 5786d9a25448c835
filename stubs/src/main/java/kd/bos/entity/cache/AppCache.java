// Stand-in for the host platform: application cache regions, each a map in memory.
package kd.bos.entity.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache {

	private static final Map<String, IAppCache> REGIONS = new HashMap<>();

	public static IAppCache get(String region) {
		synchronized (REGIONS) {
			return REGIONS.computeIfAbsent(region, r -> new MapCache());
		}
	}

	private static class MapCache implements IAppCache {

		private final Map<String, Object> values = new ConcurrentHashMap<>();

		@Override
		public <T> T get(String key, Class<T> type) {
			return type.cast(values.get(key));
		}

		@Override
		public void put(String key, Object value) {
			if (value == null) {
				values.remove(key);
			} else {
				values.put(key, value);
			}
		}

		@Override
		public void remove(String key) {
			values.remove(key);
		}
	}
}
