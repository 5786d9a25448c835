// Stand-in for the host platform: table ids of entities and their entries, handed out on first use and kept
// for the process (link rows name their tables by these ids); a main table whose schema declares "tableid" has that id.
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.stub.Schema;

public class ConvertMetaServiceHelper {

	private static final Map<String, TableDefine> BY_KEY = new HashMap<>();
	private static final Map<Long, TableDefine> BY_ID = new HashMap<>();
	/**
	 * Ids not fixed by the schema are counted up from 1000 in the order tables are first asked
	 * for, so an entry table's id can change between runs, unlike the platform, where table
	 * defines are stored metadata.
	 */
	private static long nextId = 1000L;

	/** The table of the entity's entry entityKey; entityKey equal to the entity gives its main table. */
	public static synchronized TableDefine loadTableDefine(String entityNumber, String entityKey) {
		String key = entityNumber + "." + entityKey;
		TableDefine table = BY_KEY.get(key);
		if (table == null) {
			Long fixed = entityNumber.equals(entityKey) ? Schema.tableId(entityNumber) : null;
			table = new TableDefine(fixed != null ? fixed : nextId++, entityNumber, entityKey);
			BY_KEY.put(key, table);
			BY_ID.put(table.getTableId(), table);
		}
		return table;
	}

	/** The table with the given id, or null when no table has it. */
	public static synchronized TableDefine loadTableDefine(Long tableId) {
		TableDefine table = BY_ID.get(tableId);
		String entity = table == null ? Schema.entityOfTableId(tableId) : null;
		return entity == null ? table : loadTableDefine(entity, entity);
	}
}
