/*
 * Works on BOTP link trees. It collects the table ids of the receivable and payable bills and
 * their entry tables, prunes down-link trees to children on given tables or bills, and walks
 * up-link trees to find the nearest source rows on a target entity. The prune methods change the
 * given nodes in place and return the same list, so the ids from getArApTableDefines can be passed
 * straight to getSpecBillType.
 */
package kd.scmc.ism.business.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.botp.ConvertDataService;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.mpscmm.msbd.algorithm.business.utils.CommonUtils;

public class BotpLinkHelper {
	
	/**
	 * 获取应收应付相关的关联表定义 转换表定义 分录表定义
	 * 
	 * @return 应收单、应付单及其分录的表定义ID
	 */
	public static Set<Long> getArApTableDefines() {
		// Four ids in total: the main table and the entry table of each bill, as loaded by
		// ConvertDataService.loadTableDefine.
		Set<Long> tableIds = new HashSet<>();
		ConvertDataService reader = new ConvertDataService();
		TableDefine arToAr = reader.loadTableDefine("ar_finarbill", "ar_finarbill");
		tableIds.add(arToAr.getTableId());
		TableDefine arToE = reader.loadTableDefine("ar_finarbill", "entry");
		tableIds.add(arToE.getTableId());

		TableDefine apToAp = reader.loadTableDefine("ap_finapbill", "ap_finapbill");
		tableIds.add(apToAp.getTableId());
		TableDefine apToE = reader.loadTableDefine("ap_finapbill", "detailentry");
		tableIds.add(apToE.getTableId());

		return tableIds;
	}

	public static List<BFRowLinkDownNode> getSpecBillType(List<BFRowLinkDownNode> nodes, Set<Long> tableIds) {
		// 根据节点指定单据类型
		Iterator<BFRowLinkDownNode> iterator = nodes.iterator();
		while (iterator.hasNext()) {
			BFRowLinkDownNode node = iterator.next();
			Map<BFRowId, BFRowLinkDownNode> tNodes = node.getTNodes();
			Iterator<Map.Entry<BFRowId, BFRowLinkDownNode>> childIterator = tNodes.entrySet().iterator();
			while (childIterator.hasNext()) {
				Map.Entry<BFRowId, BFRowLinkDownNode> child = childIterator.next();
				final BFRowLinkDownNode childNode = child.getValue();
				BFRowId childRow = childNode.getRowId();
				// Only the first child level is filtered. A kept child's own children are cleared,
				// and a child on another table is removed through the iterator, which avoids
				// ConcurrentModificationException on the map.
				if (tableIds.contains(childRow.getTableId())) {
					childNode.getTNodes().clear();
				} else {
					childIterator.remove();
				}
			}
		}
		return nodes;
	}

	public static List<BFRowLinkDownNode> getSpecBillIds(Set<Long> settleBillIds, List<BFRowLinkDownNode> nodes) {
		// 根据节点指定单据ID
		Iterator<BFRowLinkDownNode> iterator = nodes.iterator();
		while (iterator.hasNext()) {
			BFRowLinkDownNode node = iterator.next();
			Map<BFRowId, BFRowLinkDownNode> tNodes = node.getTNodes();
			Iterator<Map.Entry<BFRowId, BFRowLinkDownNode>> childIterator = tNodes.entrySet().iterator();
			while (childIterator.hasNext()) {
				Map.Entry<BFRowId, BFRowLinkDownNode> child = childIterator.next();
				final BFRowLinkDownNode childNode = child.getValue();
				BFRowId childRow = childNode.getRowId();
				// Same pruning as getSpecBillType, but keyed on bill id; for example,
				// settleBillIds {5} keeps the child rows of bill 5 and drops the rows of bill 6.
				if (settleBillIds.contains(childRow.getBillId())) {
					childNode.getTNodes().clear();
	
				} else {
					childIterator.remove();
				}
			}
		}
		return nodes;
	}

	/**
	 * Maps each current bill id to the rows its entries link up to on targetEntity's main table,
	 * skipping rows of the bills in billIds. Link-up nodes of one bill add to the same list. No
	 * link-up nodes gives an empty immutable map.
	 */
	public static Map<Long, List<BFRowId>> findDrictLinkUpNodes(String curEntity, Set<Long> billIds, String targetEntity) {
		Long[] curIds = billIds.toArray(new Long[billIds.size()]);
		OperateOption option = OperateOption.create();
		option.setVariableValue("botp_track_only_dirt_link", "true");
		List<BFRowLinkUpNode> linkUpNodes = BFTrackerServiceHelper.loadLinkUpNodes(curEntity, curIds, option);

		if (linkUpNodes == null || linkUpNodes.isEmpty()) {
			return Collections.emptyMap();
		}

		TableDefine tableDefine = EntityMetadataCache.loadMainTableDefine(targetEntity);
		Long upTableId = tableDefine.getTableId();
		Map<Long, List<BFRowId>> nodes = new HashMap<>(16);
		for (BFRowLinkUpNode linkUpNode : linkUpNodes) {
			Long curBillId = linkUpNode.getRowId().getBillId();
			List<BFRowId> rowIds = new ArrayList<>(16);
			List<BFRowLinkUpNode> sourceNodes = findSourceNodes(linkUpNode, upTableId, billIds);
			for (BFRowLinkUpNode sourceNode : sourceNodes) {
				rowIds.add(sourceNode.getRowId());
			}
			CommonUtils.mapGetListValue(nodes, curBillId).addAll(rowIds);
		}
		return nodes;
	}

	private static List<BFRowLinkUpNode> findSourceNodes(BFRowLinkUpNode node, Long sMainTableId, Set<Long> ids) {
		List<BFRowLinkUpNode> nodes = new ArrayList<BFRowLinkUpNode>(10);
		// Depth-first search that stops at the first node on the target main table whose bill is
		// not in ids. A node on the target table that belongs to a current bill is passed through,
		// and its sources are searched instead. For example, bill 1 → bill 2 on the target table
		// gives [row of bill 2], and bill 2's own sources are not visited. A leaf that never
		// matches adds nothing.
		if (node.getRowId().getMainTableId().compareTo(sMainTableId) == 0
				&& !ids.contains(node.getRowId().getBillId())) {
			nodes.add(node);
		} else {
			for (BFRowLinkUpNode sNode : node.getSNodes().values()) {
				nodes.addAll(findSourceNodes(sNode, sMainTableId, ids));
			}
		}
		return nodes;
	}
}
