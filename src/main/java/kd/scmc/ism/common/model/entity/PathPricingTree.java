/*
 * Builds a forest of couple entries where each child takes its price from its parent along the
 * settlement path. Nodes are unique per entry id and kept in insertion order, and add() links a
 * parent and a child after finding or creating both. Callers ask for the roots, the sub nodes, or
 * whether an entry is priced along the path.
 */
package kd.scmc.ism.common.model.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.scmc.ism.common.model.tree.InfoTreeNode;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillEntriesModel;

/**
 * 路径取价树：按结算路径上游/下游取价的配对分录，取价来源分录为父节点，取价分录为子节点
 * <pre>
 * 根节点是自身按其他方式取价的分录；子节点的价格在根节点取价后沿路径逐级传递
 * 节点以配对分录ID区分
 * </pre>
 */
public class PathPricingTree {

	/** 配对分录ID -> 节点 */
	private Map<Long, InfoTreeNode<CoupleSettleBillEntriesModel>> nodes = new LinkedHashMap<>(16);

	/**
	 * 添加取价关系
	 *
	 * @param priceFrom 取价来源分录（父）
	 * @param pricing 沿路径取价的分录（子）
	 */
	public void add(CoupleSettleBillEntriesModel priceFrom, CoupleSettleBillEntriesModel pricing) {
		// Both ends are looked up by id, so an entry added first as a child and later as a parent
		// becomes one node that joins the two links.
		InfoTreeNode<CoupleSettleBillEntriesModel> parentNode = getOrCreateNode(priceFrom);
		InfoTreeNode<CoupleSettleBillEntriesModel> subNode = getOrCreateNode(pricing);
		parentNode.addSubNode(subNode);
	}

	private InfoTreeNode<CoupleSettleBillEntriesModel> getOrCreateNode(CoupleSettleBillEntriesModel model) {
		// The key is getId(), so a second model object with the same id reuses the first node and
		// that node's model.
		InfoTreeNode<CoupleSettleBillEntriesModel> node = nodes.get(model.getId());
		if (node == null) {
			node = new InfoTreeNode<>(model);
			nodes.put(model.getId(), node);
		}
		return node;
	}

	public boolean isEmpty() {
		return nodes.isEmpty();
	}

	/**
	 * 根节点（没有父节点的节点），按加入顺序
	 */
	public List<InfoTreeNode<CoupleSettleBillEntriesModel>> getRoot() {
		// Scans every node on each call. The order follows insertion into the LinkedHashMap.
		List<InfoTreeNode<CoupleSettleBillEntriesModel>> roots = new ArrayList<>(16);
		for (InfoTreeNode<CoupleSettleBillEntriesModel> node : nodes.values()) {
			if (node.isRoot()) {
				roots.add(node);
			}
		}
		return roots;
	}

	/**
	 * 全部子节点（沿路径取价的分录），按加入顺序
	 */
	public List<InfoTreeNode<CoupleSettleBillEntriesModel>> getSubNodes() {
		List<InfoTreeNode<CoupleSettleBillEntriesModel>> subNodes = new ArrayList<>(16);
		for (InfoTreeNode<CoupleSettleBillEntriesModel> node : nodes.values()) {
			if (!node.isRoot()) {
				subNodes.add(node);
			}
		}
		return subNodes;
	}

	/**
	 * 分录是否沿路径取价（是树中的子节点）
	 */
	public boolean isContain(CoupleSettleBillEntriesModel model) {
		InfoTreeNode<CoupleSettleBillEntriesModel> node = nodes.get(model.getId());
		// Both a root and an entry that is not in the tree give false, so only entries that take
		// their price from another entry count.
		return node != null && !node.isRoot();
	}
}
