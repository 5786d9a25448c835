/*
 * Removes from the filter input any bill entry that already has rows pushed downstream. process
 * groups the entry ids of every bill info under its bill id and asks the BOTP tracker for
 * downstream link nodes of those entries. The resulting map of bill id to linked entry ids goes to
 * the inherited doFilter with the push-bill message. findLinkDownNodes is public and takes the
 * entity and entry key as arguments, so it is not tied to this filter.
 */
package kd.scmc.ism.business.actprice.filter.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scmc.ism.common.model.entity.actualprice.ActualPriceBillInfo;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.lang.ModelLang;

/**
 * 
 * TrackDownFilterProcessor：已推下游过滤
 *
 */
public class TrackDownFilterProcessor extends AbstractFilterProcessor {

	@Override
	public void process(String entity, Map<Long, ActualPriceBillInfo> billInfos) {
		
		// Keyed by bill id. mapGetSetValue creates the set on first use, so two infos for the same
		// bill merge into one entry set.
		Map<Long, Set<Long>> vbillIds = new HashMap<Long, Set<Long>>(16);
		for(ActualPriceBillInfo billInfo : billInfos.values()){
			CommonUtils.mapGetSetValue(vbillIds, billInfo.getBillId()).addAll(billInfo.getEntries().keySet());
		}
		
		// The result holds only entries that the tracker reports as having a downstream link.
		Map<Long, Set<Long>> hasDownBillEntryIds = findLinkDownNodes(entity, "billentry", vbillIds);
		
		doFilter(ModelLang.billExistPushBill(), billInfos, hasDownBillEntryIds);
	}
	

	public Map<Long, Set<Long>> findLinkDownNodes(String curEntity, String curEntryKey, Map<Long, Set<Long>> billToFieldIds) {
		// All bill ids and all entry ids go to the tracker as two flat arrays, so the query is not
		// scoped to each bill's own entries.
		Long[] curIds = billToFieldIds.keySet().toArray(new Long[0]);

		Set<Long> entryIdSets = new HashSet<Long>(16);
		for(Set<Long> entrys : billToFieldIds.values()){
			entryIdSets.addAll(entrys);
		}
		Long[] curEntryIds = entryIdSets.toArray(new Long[entryIdSets.size()]);
		
		OperateOption option = OperateOption.create();
		option.setVariableValue("botp_track_only_dirt_link", "true");

		List<BFRowLinkDownNode> linkDownNodes = BFTrackerServiceHelper.loadLinkDownNodes(curEntity, curEntryKey, curIds, curEntryIds, option);
		
		// Collections.emptyMap is immutable, so callers must only read the result.
		if (linkDownNodes == null || linkDownNodes.isEmpty()) {
			return Collections.emptyMap();
		}
		
		Map<Long, Set<Long>> nodes = new HashMap<Long, Set<Long>>(16);
		for (BFRowLinkDownNode linkDwonNode : linkDownNodes) {
			BFRowId rowId = linkDwonNode.getRowId();
			//srcEntryId对应的billEntryId
			Long srcEntryId = rowId.getEntryId();
			//srcBillId对应的billId
			Long billId = rowId.getBillId();
			// Groups the nodes by the source row's bill; for example, nodes for entries 11 and 12
			// of bill 1 give {1=[11,12]}.
			CommonUtils.mapGetSetValue(nodes,billId).add(srcEntryId);
		}
		return nodes;
	}
	
}
