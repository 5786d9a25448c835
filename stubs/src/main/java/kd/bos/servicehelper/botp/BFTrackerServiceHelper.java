// Stand-in for the host platform: the link tracker. Links come from the pushes made through
// ConvertServiceHelper (kept in memory) and from the link entries ("link" entries of the schema, fields
// *_stableid, *_sbillid, *_sid) of stored bills. A link counts only while both of its bills are stored.
// Option "botp_track_only_bill_link" gives whole-bill rows; "botp_track_only_dirt_link" gives direct links only.
package kd.bos.servicehelper.botp;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.property.EntryProp;
import kd.bos.stub.Schema;
import kd.bos.stub.Store;

public class BFTrackerServiceHelper {

	private static final String ONLY_BILL_LINK = "botp_track_only_bill_link";
	private static final String ONLY_DIRT_LINK = "botp_track_only_dirt_link";

	/** source row, target row (entry level) */
	private static final List<BFRowId[]> PUSH_LINKS = new ArrayList<>();

	private static List<String> linkedEntities;

	static void addLink(BFRowId source, BFRowId target) {
		synchronized (PUSH_LINKS) {
			PUSH_LINKS.add(new BFRowId[] { source, target });
		}
	}

	/** The rows of the bills that have targets, each with its target tree. */
	public static List<BFRowLinkDownNode> loadLinkDownNodes(String entityNumber, Long[] billIds, OperateOption option) {
		List<BFRowId[]> links = links(isTrue(option, ONLY_BILL_LINK));
		Long mainTableId = mainTableId(entityNumber);
		Set<Long> bills = new HashSet<>(Arrays.asList(billIds));
		Set<BFRowId> roots = new LinkedHashSet<>();
		for (BFRowId[] link : links) {
			if (mainTableId.equals(link[0].getMainTableId()) && bills.contains(link[0].getBillId())) {
				roots.add(link[0]);
			}
		}
		return downNodes(roots, links, isTrue(option, ONLY_DIRT_LINK));
	}

	/** The given entry rows (of entry entryKey) that have targets, each with its target tree. */
	public static List<BFRowLinkDownNode> loadLinkDownNodes(String entityNumber, String entryKey, Long[] billIds,
			Long[] entryIds, OperateOption option) {
		List<BFRowId[]> links = links(false);
		Long tableId = ConvertMetaServiceHelper.loadTableDefine(entityNumber, entryKey).getTableId();
		Set<Long> bills = new HashSet<>(Arrays.asList(billIds));
		Set<Long> entries = new HashSet<>(Arrays.asList(entryIds));
		Set<BFRowId> roots = new LinkedHashSet<>();
		for (BFRowId[] link : links) {
			BFRowId row = link[0];
			if (tableId.equals(row.getTableId()) && bills.contains(row.getBillId()) && entries.contains(row.getEntryId())) {
				roots.add(row);
			}
		}
		return downNodes(roots, links, isTrue(option, ONLY_DIRT_LINK));
	}

	/** The rows of the bills that have sources, each with its source tree. */
	public static List<BFRowLinkUpNode> loadLinkUpNodes(String entityNumber, Long[] billIds, OperateOption option) {
		List<BFRowId[]> links = links(isTrue(option, ONLY_BILL_LINK));
		boolean direct = isTrue(option, ONLY_DIRT_LINK);
		Long mainTableId = mainTableId(entityNumber);
		Set<Long> bills = new HashSet<>(Arrays.asList(billIds));
		Set<BFRowId> roots = new LinkedHashSet<>();
		for (BFRowId[] link : links) {
			if (mainTableId.equals(link[1].getMainTableId()) && bills.contains(link[1].getBillId())) {
				roots.add(link[1]);
			}
		}
		List<BFRowLinkUpNode> nodes = new ArrayList<>(roots.size());
		for (BFRowId root : roots) {
			BFRowLinkUpNode node = new BFRowLinkUpNode(root);
			fillSources(node, links, direct, new HashSet<>());
			nodes.add(node);
		}
		return nodes;
	}

	private static List<BFRowLinkDownNode> downNodes(Set<BFRowId> roots, List<BFRowId[]> links, boolean direct) {
		List<BFRowLinkDownNode> nodes = new ArrayList<>(roots.size());
		for (BFRowId root : roots) {
			BFRowLinkDownNode node = new BFRowLinkDownNode(root);
			fillTargets(node, links, direct, new HashSet<>());
			nodes.add(node);
		}
		return nodes;
	}

	private static void fillTargets(BFRowLinkDownNode node, List<BFRowId[]> links, boolean direct, Set<BFRowId> path) {
		path.add(node.getRowId());
		for (BFRowId[] link : links) {
			if (link[0].equals(node.getRowId()) && !node.getTNodes().containsKey(link[1])) {
				BFRowLinkDownNode child = new BFRowLinkDownNode(link[1]);
				node.getTNodes().put(link[1], child);
				if (!direct && !path.contains(link[1])) {
					fillTargets(child, links, false, path);
				}
			}
		}
		path.remove(node.getRowId());
	}

	private static void fillSources(BFRowLinkUpNode node, List<BFRowId[]> links, boolean direct, Set<BFRowId> path) {
		path.add(node.getRowId());
		for (BFRowId[] link : links) {
			if (link[1].equals(node.getRowId()) && !node.getSNodes().containsKey(link[0])) {
				BFRowLinkUpNode parent = new BFRowLinkUpNode(link[0]);
				node.getSNodes().put(link[0], parent);
				if (!direct && !path.contains(link[0])) {
					fillSources(parent, links, false, path);
				}
			}
		}
		path.remove(node.getRowId());
	}

	/** All live links, as entry rows or (billLevel) as whole-bill rows. */
	private static List<BFRowId[]> links(boolean billLevel) {
		List<BFRowId[]> all = new ArrayList<>();
		synchronized (PUSH_LINKS) {
			all.addAll(PUSH_LINKS);
		}
		for (String entity : linkedEntities()) {
			for (DynamicObject bill : Store.list(entity)) {
				readLinkEntries(entity, bill, all);
			}
		}
		Map<String, Boolean> stored = new HashMap<>();
		Set<List<BFRowId>> seen = new HashSet<>();
		List<BFRowId[]> live = new ArrayList<>(all.size());
		for (BFRowId[] link : all) {
			if (!isStored(link[0], stored) || !isStored(link[1], stored)) {
				continue;
			}
			BFRowId[] view = billLevel ? new BFRowId[] { billRow(link[0]), billRow(link[1]) } : link;
			if (seen.add(Arrays.asList(view))) {
				live.add(view);
			}
		}
		return live;
	}

	private static void readLinkEntries(String entity, DynamicObject bill, List<BFRowId[]> links) {
		Long billId = DynamicObject.toLong(bill.getPkValue());
		for (IDataEntityProperty prop : bill.getDataEntityType().getProperties()) {
			if (!(prop instanceof EntryProp)) {
				continue;
			}
			DynamicObjectType itemType = ((EntryProp) prop).getDynamicCollectionItemPropertyType();
			DynamicObjectCollection rows = bill.getDynamicObjectCollection(prop.getName());
			if (itemType instanceof LinkEntryType) {
				readLinkRows(rows, new BFRowId(mainTableId(entity), billId, billId), links);
				continue;
			}
			Long tableId = ConvertMetaServiceHelper.loadTableDefine(entity, prop.getName()).getTableId();
			for (DynamicObject row : rows) {
				for (IDataEntityProperty rowProp : row.getDataEntityType().getProperties()) {
					if (rowProp instanceof EntryProp
							&& ((EntryProp) rowProp).getDynamicCollectionItemPropertyType() instanceof LinkEntryType) {
						readLinkRows(row.getDynamicObjectCollection(rowProp.getName()),
								new BFRowId(tableId, billId, DynamicObject.toLong(row.getPkValue())), links);
					}
				}
			}
		}
	}

	private static void readLinkRows(DynamicObjectCollection linkRows, BFRowId target, List<BFRowId[]> links) {
		for (DynamicObject linkRow : linkRows) {
			long tableId = 0L;
			long billId = 0L;
			long entryId = 0L;
			for (IDataEntityProperty p : linkRow.getDataEntityType().getProperties()) {
				String name = p.getName();
				if (name.endsWith("_stableid")) {
					tableId = DynamicObject.toLong(linkRow.get(name));
				} else if (name.endsWith("_sbillid")) {
					billId = DynamicObject.toLong(linkRow.get(name));
				} else if (name.endsWith("_sid")) {
					entryId = DynamicObject.toLong(linkRow.get(name));
				}
			}
			if (ConvertMetaServiceHelper.loadTableDefine(tableId) != null && billId != 0L) {
				links.add(new BFRowId[] { new BFRowId(tableId, billId, entryId == 0L ? billId : entryId), target });
			}
		}
	}

	private static boolean isStored(BFRowId row, Map<String, Boolean> stored) {
		TableDefine table = ConvertMetaServiceHelper.loadTableDefine(row.getTableId());
		if (table == null) {
			return false;
		}
		String key = table.getEntityNumber() + "/" + row.getBillId();
		Boolean exists = stored.get(key);
		if (exists == null) {
			exists = Store.load(table.getEntityNumber(), row.getBillId()) != null;
			stored.put(key, exists);
		}
		return exists;
	}

	private static BFRowId billRow(BFRowId row) {
		return new BFRowId(row.getMainTableId(), row.getBillId(), row.getBillId());
	}

	private static Long mainTableId(String entityNumber) {
		return ConvertMetaServiceHelper.loadTableDefine(entityNumber, entityNumber).getTableId();
	}

	private static boolean isTrue(OperateOption option, String name) {
		return option != null && "true".equals(option.getVariableValue(name));
	}

	/** The schema's entities that have link entries (on the head or in an entry). */
	private static synchronized List<String> linkedEntities() {
		if (linkedEntities == null) {
			List<String> entities = new ArrayList<>();
			for (String entity : schemaEntities()) {
				if (hasLinkEntry(Schema.type(entity))) {
					entities.add(entity);
				}
			}
			linkedEntities = entities;
		}
		return linkedEntities;
	}

	private static boolean hasLinkEntry(DynamicObjectType type) {
		for (IDataEntityProperty prop : type.getProperties()) {
			if (prop instanceof EntryProp) {
				DynamicObjectType itemType = ((EntryProp) prop).getDynamicCollectionItemPropertyType();
				if (itemType instanceof LinkEntryType || hasLinkEntry(itemType)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The entity names of the schema files (the same files Schema reads). */
	private static Set<String> schemaEntities() {
		Set<String> names = new LinkedHashSet<>();
		for (String file : new String[] { "ism-schema.json", "host-schema.json" }) {
			try {
				String text = null;
				InputStream in = BFTrackerServiceHelper.class.getClassLoader().getResourceAsStream(file);
				if (in != null) {
					try (Scanner scanner = new Scanner(in, "UTF-8")) {
						text = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
					}
				} else {
					for (String dir : new String[] { "src/main/resources/", "stubs/src/main/resources/" }) {
						File f = new File(dir + file);
						if (f.isFile()) {
							text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
						}
					}
				}
				if (text != null) {
					JSONObject spec = JSON.parseObject(text);
					names.addAll(spec.keySet());
				}
			} catch (java.io.IOException e) {
				throw new IllegalStateException("schema file " + file + ": " + e.getMessage(), e);
			}
		}
		return names;
	}
}
