/*
 * Carries the header inventory transaction (invscheme) and business type (biztype) from a source
 * bill to a generated inventory bill, and fills each target entry's inventory status and type.
 * prepareBillArgs must run before convertHeads, because it fills the two instance caches that
 * every later lookup reads; until then they are empty, so every bill would be skipped. For each
 * bill, convertHeads either copies the source header values or maps the source numbers through
 * fixed number tables in getTargetInvScheme and getTargetBizType. It then sets the status and type
 * of every "billentry" row, from the source row or from the invscheme defaults, and finally hands
 * over to the parent convertHeads.
 */
package kd.scmc.ism.business.billgenerate.valueconvert.im.common;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.ism.business.billgenerate.args.ConvertBillArgs;
import kd.scmc.ism.business.billgenerate.args.ConvertEntryArgs;
import kd.scmc.ism.business.billgenerate.args.ValueConvertHeadsArgs;
import kd.scmc.ism.business.billgenerate.valueconvert.im.ImPreinValueConvert;
import kd.scmc.ism.business.helper.InvSchemeHelper;
import kd.scmc.ism.lang.ModelLang;
import kd.scmc.ism.model.relation.RelationEntryModel;

/**
 * 业务目的：
 * <p>
 * 此类处理单据生单时，源单表头的库存事务、业务类型及分录的库存状态、库存类型到目标单的转换逻辑
 */
public class InvschemeValueConvert extends ImPreinValueConvert {
	
	/**
	 * 业务类型实体
	 */
	private static final String ENTITY_BIZTYPE="bd_biztype";
	/**
	 * 库存事务实体
	 */
	private static final String ENTITY_INVSCHEME="im_invscheme";
	/**
	 * 业务类型缓存
	 */
	private  Map<Object, DynamicObject> bizTypeMap = new HashMap<>(16);
	/**
	 * 库存事务缓存
	 */
	private  Map<Object, DynamicObject> invSchemeMap = new HashMap<>(16);
	 /**
	  * 需要转换的字段
	  */
	 private static final String[] INVTYPE_STATUS_FIELDS = {
	   "biztype"
	   ,"invscheme"
	   ,"invstatus"
	   ,"invtype"
	   ,"outinvstatus"
	   ,"outinvtype"
	 };
	/**
	 * 需要转换的字段
	 */
	@Override
	public Map<String, Set<String>> getConvertFields() {
		// The same Set instance is stored under all five entity keys, so changing the set for one
		// entity changes it for all of them.
		Map<String, Set<String>> fixFieldMap = new HashMap<String, Set<String>>();
		Set<String> invfields = new HashSet<String>();
		invfields.addAll(Arrays.asList(INVTYPE_STATUS_FIELDS));
		fixFieldMap.put("im_purinbill", invfields);
        fixFieldMap.put("im_saloutbill", invfields);
        fixFieldMap.put("im_transoutbill", invfields);
        fixFieldMap.put("im_transdirbill", invfields);
        fixFieldMap.put("im_materialreqoutbill", invfields);
		return fixFieldMap;
	}
	
	/**
	 * 需要加载的业务类型及库存事务 字段
	 */
	@Override
	public Map<String, Set<String>> prepareSrcFields() {
		// The source fields to load are the same six fields as the converted ones, for the same
		// five entities.
		return  getConvertFields();
	}
	
	/**
	 * 预加载业务类型及库存事务
	 */
	@Override
	public void prepareBillArgs(List<ConvertBillArgs> args) {
		// The parent preparation always runs first; for a null or empty list the method then
		// returns and leaves both caches as they were.
		super.prepareBillArgs(args);
        if (args == null || args.isEmpty()) {
            return;
        }
		Set<Long> bizTypeIds = new HashSet<>(16);
	    Set<Long> invSchemeIds = new HashSet<>(16);
        for (ConvertBillArgs billArgs : args) {
            DynamicObject srcObj = billArgs.getSrcObj();
            if (srcObj == null) {
                continue;
            }
            // Ids of zero are not collected, so a header with no biztype or invscheme adds nothing
            // to the load.
            long bizTypeId = srcObj.getLong("biztype");
            if (bizTypeId != 0) {
            	bizTypeIds.add(bizTypeId);
			}
            long invSchemeId = srcObj.getLong("invscheme");
            if (invSchemeId != 0) {
            	invSchemeIds.add(invSchemeId);
			}
        }
        //添加全部的业务类型及库存事务
        bizTypeIds.addAll(InvSchemeHelper.getBizTypeNumberIdMap().values());
        invSchemeIds.addAll(InvSchemeHelper.getInvSchemeNumberIdMap().values());
        // Every biztype and invscheme id known to InvSchemeHelper is added because the mapping
        // methods look up target ids that need not appear on any source bill. Each call replaces
        // both cache maps outright rather than merging into them.
        bizTypeMap=BusinessDataServiceHelper.loadFromCache(bizTypeIds.toArray(new Object[0]), ENTITY_BIZTYPE);
        invSchemeMap=BusinessDataServiceHelper.loadFromCache(invSchemeIds.toArray(new Object[0]), ENTITY_INVSCHEME);

	}
	
	/**
	 * 处理源单保存的业务类型，库存事务的表头字段值到目标单的处理逻辑
	 */
	@Override
    public void convertHeads(ValueConvertHeadsArgs args) {
    	// Direction flags and destination properties are resolved once per call. A property is
    	// null when the destination entity lacks that field, and setInvStatusAndTypeValue then
    	// skips it.
    	String destEntity = args.getDestEntity();
		boolean isOutbound = InvSchemeHelper.isOutboundBill(destEntity);
		boolean isInbound = InvSchemeHelper.isInboundBill(destEntity);
		MainEntityType destEntityType = MetadataServiceHelper.getDataEntityType(destEntity);
		IDataEntityProperty invstatus = destEntityType.findProperty("invstatus");
		IDataEntityProperty invtype = destEntityType.findProperty("invtype");
		IDataEntityProperty outinvstatus = destEntityType.findProperty("outinvstatus");
		IDataEntityProperty outinvtype = destEntityType.findProperty("outinvtype");
		
    	String srcEntity = args.getSrcEntity();
    	boolean srcIsOutbound = InvSchemeHelper.isOutboundBill(srcEntity);
		boolean srcIsInbound = InvSchemeHelper.isInboundBill(srcEntity);
		//源单的表头数据
        List<ConvertBillArgs> billArgsList = args.getBillArgsList();
        for (ConvertBillArgs convertBillArgs : billArgsList) {
        	// Unlike prepareBillArgs, this loop does not guard against a null source object.
        	long srcBizTypeId = convertBillArgs.getSrcObj().getLong("biztype");
    		long srcInvSchemeId = convertBillArgs.getSrcObj().getLong("invscheme");
    		DynamicObject srcBizTypeObj = bizTypeMap.get(srcBizTypeId);
    		DynamicObject srcInvSchemeObj = invSchemeMap.get(srcInvSchemeId);
    		// A bill whose source biztype or invscheme is not in the cache, for example an id of
    		// zero, is left untouched by this converter and is only logged.
    		if (srcBizTypeObj == null || srcInvSchemeObj == null) {
    			log.info("源单业务类型 或 库存事务不存在");
    			continue;
    		}
    		String srcBizTypeNumber = srcBizTypeObj.getString("number");
    		String srcInvSchemeNumber = srcInvSchemeObj.getString("number");
    		
        	RelationEntryModel settleRelationDetail = convertBillArgs.getSettleRelationDetail();
        	DynamicObject invScheme = null;
        	DynamicObject bizType = null;
			// There are three cases. With no settlement relation and a target other than material
			// requisition, both source objects are copied as they are. A material requisition
			// target gets only a mapped invscheme, and bizType stays null. Any other bill, one
			// with a settlement relation, gets both values mapped. An unmatched mapping yields
			// null, and that header field is then not set.
			if (settleRelationDetail == null && !"im_materialreqoutbill".equals(destEntity)) {
				 invScheme = srcInvSchemeObj;
				 bizType = srcBizTypeObj;
			}else if("im_materialreqoutbill".equals(destEntity)){
				//领料出库单-特殊处理
				invScheme= getTargetInvScheme(srcInvSchemeNumber, srcBizTypeNumber, destEntity);

			}else {
				invScheme= getTargetInvScheme(srcInvSchemeNumber, srcBizTypeNumber, destEntity);
            	bizType = getTargetBizType(srcBizTypeNumber, destEntity);
            }
        	
        	DynamicObject destObj = convertBillArgs.getDestObj();
        	//库存事务
        	if (invScheme != null) {
            	// Entry fields are filled only when an invscheme was resolved; otherwise neither
            	// the header invscheme nor any entry status or type is written here.
            	destObj.set("invscheme", invScheme);
            	
            	// 库存事务是否入库更新
        		boolean isInUpdate = invScheme.getBoolean("isinupdate");
        		// 库存事务是否出库更新
        		boolean isOutUpdate = invScheme.getBoolean("isoutupdate");
            	//库存事务的分录数据
        		List<ConvertEntryArgs> entryArgs = convertBillArgs.getEntryArgsMap().get("billentry");
        		// Only the "billentry" rows are handled; a bill without that key gets the header
        		// invscheme but no entry changes.
        		if (entryArgs != null) {
        			  // The four defaults come from the resolved target invscheme and are computed
        			  // once per bill, not once per row.
        			  DynamicObject defaltInvtype = InvSchemeHelper.getDefaltInvtype(invScheme);
              		  DynamicObject defaultInvStatus = InvSchemeHelper.getDefaultInvStatus(invScheme);
                      DynamicObject defaultOutInvStatus = InvSchemeHelper.getDefaultOutInvStatus(invScheme);
                      DynamicObject defaultOutInvtype = InvSchemeHelper.getDefaltOutInvtype(invScheme);
                      
                      for (ConvertEntryArgs entryArg : entryArgs) {
                    	  DynamicObject srcEntry = entryArg.getSrcObj();
                    	  //源单是出库
                    	  if (srcIsOutbound) {
                    		  Object srcOutInvStatus = srcEntry.get("outinvstatus");
                    		  Object srcOutInvType = srcEntry.get("outinvtype");
                    		  //目标单是出库
                    		  if (isOutbound) {
                    			  setInvStatusAndTypeValue(entryArg, outinvstatus, srcOutInvStatus, outinvtype, srcOutInvType);
							   }
                    		  //目标单是入库
                    		  else if (isInbound) {
                    			  setInvStatusAndTypeValue(entryArg, invstatus, srcOutInvStatus, invtype, srcOutInvType);
                    		  }else {
                    			  //其他直接默认值处理
                    			 defaultValueSet(entryArg, isInUpdate, invtype, defaltInvtype, invstatus, defaultInvStatus,
                    					 isOutUpdate, outinvstatus, defaultOutInvStatus, outinvtype, defaultOutInvtype);
                    		  }
						  }else if (srcIsInbound) {
							  Object srcInvStatus = srcEntry.get("invstatus");
                    		  Object srcInvType = srcEntry.get("invtype");
                    		  //目标单是入库
                    		  if (isInbound) {
                    			  setInvStatusAndTypeValue(entryArg, invstatus, srcInvStatus, invtype, srcInvType);
							   }
                    		  //目标单是出库
                    		  else if (isOutbound) {
                    			  setInvStatusAndTypeValue(entryArg, outinvstatus, srcInvStatus, outinvtype, srcInvType);
                    		  }else {
                    			 defaultValueSet(entryArg, isInUpdate, invtype, defaltInvtype, invstatus, defaultInvStatus,
                    					 isOutUpdate, outinvstatus, defaultOutInvStatus, outinvtype, defaultOutInvtype);
                    		  }
						  }else {
							  //两者均不是
							  defaultValueSet(entryArg, isInUpdate, invtype, defaltInvtype, invstatus, defaultInvStatus,
			                			isOutUpdate, outinvstatus, defaultOutInvStatus, outinvtype, defaultOutInvtype);
						  }
                    	 
					}
        		}
        		
			}
        	//业务类型
        	if (bizType != null) {
        		destObj.set("biztype", bizType);
        	}
		}
        // The parent convertHeads runs after this class has set the header and entry values.
        super.convertHeads(args);
    }
	
	
	
	/**
	 * Each property is written with its paired value. A null property is skipped, but a null value
	 * is still passed to setPropValue.
	 */
	private void setInvStatusAndTypeValue(ConvertEntryArgs entryArg, 
			IDataEntityProperty invstatusProp, Object statusValue, 
			IDataEntityProperty invtypeProp, Object typeValue) {
		if (invstatusProp != null) {
			setPropValue(entryArg, invstatusProp, statusValue);
		}
		if (invtypeProp != null) {
			setPropValue(entryArg, invtypeProp, typeValue);
		}
		
	}
	
	
	/**
	 * 默认值处理
	 */
	private void defaultValueSet(ConvertEntryArgs entryArg, boolean isInUpdate, 
			IDataEntityProperty invtype, DynamicObject defaltInvtype, 
			IDataEntityProperty invstatus, DynamicObject defaultInvStatus,
			boolean isOutUpdate, IDataEntityProperty outinvstatus, 
			DynamicObject defaultOutInvStatus, IDataEntityProperty outinvtype,
			DynamicObject defaultOutInvtype) {
		//入库默认值
		if (isInUpdate) {
			  // The pairs are invtype with defaltInvtype and invstatus with defaultInvStatus; slot
			  // order does not matter because each property takes its own value. When both flags
			  // are true, both the inbound and the outbound fields are set.
			  setInvStatusAndTypeValue(entryArg, invtype, defaltInvtype, invstatus, defaultInvStatus);
		}
		//出库默认值
		if (isOutUpdate) {
			 setInvStatusAndTypeValue(entryArg, outinvstatus, defaultOutInvStatus, outinvtype, defaultOutInvtype);
		}
	}
	
	
	
	/**
	 * 根据源单库存事务编码、业务类型编码及目标单实体，按下列规则获取目标单库存事务
	 * @param srcInvSchemeNumber
	 * @param srcBizTypeNumber
	 * @param destEntity
	 */
	private  DynamicObject getTargetInvScheme(String srcInvSchemeNumber, String srcBizTypeNumber, String destEntity) {
		// This local map, from number to id, shadows the cache field of the same name, and the
		// return line reads the id-to-object cache through this.invSchemeMap. Example: target
		// im_purinbill with source invscheme "231" gives the id for number "118", then that cached
		// object.
		Map<String, Long> invSchemeMap = InvSchemeHelper.getInvSchemeNumberIdMap();
		Long targetId = null;
		//采购入库单
		if (destEntity.equals("im_purinbill")) {
			if (InvSchemeHelper.in(srcInvSchemeNumber, "110","112","210","240","310","311","312","320","324")){
				targetId = invSchemeMap.get("117");
			}else if (InvSchemeHelper.in(srcInvSchemeNumber, "231")){
				targetId = invSchemeMap.get("118");
			}else if (InvSchemeHelper.in(srcInvSchemeNumber, "1101","2101","2401","3101","3111","3121","3201","3241")){
				targetId = invSchemeMap.get("1171");
			}else if (InvSchemeHelper.in(srcInvSchemeNumber, "2311")){
				targetId = invSchemeMap.get("1181");
			}
		}else if (destEntity.equals("im_saloutbill")) {
			if (InvSchemeHelper.in(srcInvSchemeNumber, "110","112","210","240","310","311","312","320","324")){
				targetId = invSchemeMap.get("217");
			}else if (InvSchemeHelper.in(srcInvSchemeNumber, "231")){
				targetId = invSchemeMap.get("218");
			}else if (InvSchemeHelper.in(srcInvSchemeNumber, "1101","2101","2401","3101","3111","3121","3201","3241")){
				targetId = invSchemeMap.get("2171");
			}else if (InvSchemeHelper.in(srcInvSchemeNumber, "2311")){
				targetId = invSchemeMap.get("2181");
			}
		}else if (destEntity.equals("im_transinbill")) {
			targetId = invSchemeMap.get("314");			
		}else if (destEntity.equals("im_transoutbill")) {
			targetId = invSchemeMap.get("313");
		}else if(destEntity.equals("im_materialreqoutbill")){
			//如果源单：业务类型=‘320’、‘323’、‘360’，目标单：库存事务=‘325’
			if (InvSchemeHelper.in(srcBizTypeNumber, "320","323","360")){
			targetId = invSchemeMap.get("325");
			//如果源单：业务类型=‘3201’、‘3231’、‘3601’，目标单：库存事务=‘3251’
			}else if (InvSchemeHelper.in(srcBizTypeNumber, "3201","3231","3601")){
			targetId = invSchemeMap.get("3251");
			}
		}
		// The result is null when no rule matches, when the target number has no id in the helper
		// map, or when that id was not loaded into the cache.
		return targetId != null ? this.invSchemeMap.get(targetId) : null;
	}
	
	
	/**
	 * Like getTargetInvScheme, this maps number to id and then id to the cached object. Example:
	 * target im_saloutbill with source biztype "1102" gives "2102"; both transfer targets always
	 * give "310". Any other target, material requisition included, gives null.
	 */
	private  DynamicObject getTargetBizType(String srcBizTypeNumber, String destEntity) {
		Map<String, Long> bizTypeMap = InvSchemeHelper.getBizTypeNumberIdMap();
		Long targetId = null;
		//采购入库单
		if (destEntity.equals("im_purinbill")) {
			if (InvSchemeHelper.in(srcBizTypeNumber, "110","210","230","240","310","311","320")){				
				targetId = bizTypeMap.get("110");
			}else if (InvSchemeHelper.in(srcBizTypeNumber, "1101","2101","2301","2401","3101","3111","3201")){			
				targetId = bizTypeMap.get("1101");
			}else if (InvSchemeHelper.in(srcBizTypeNumber,"2102")){			
				targetId = bizTypeMap.get("1102");
			}else if(InvSchemeHelper.in(srcBizTypeNumber,"2103")){
				targetId = bizTypeMap.get("1103");				
			}
		}else if (destEntity.equals("im_saloutbill")) {
			if (InvSchemeHelper.in(srcBizTypeNumber, "110","210","230","240","310","311","320")){				
				targetId = bizTypeMap.get("210");
			}else if (InvSchemeHelper.in(srcBizTypeNumber, "1101","2101","2301","2401","3101","3111","3201")){			
				targetId = bizTypeMap.get("2101");
			}else if (InvSchemeHelper.in(srcBizTypeNumber,"1102","2102")){			
				targetId = bizTypeMap.get("2102");
			}else if(InvSchemeHelper.in(srcBizTypeNumber,"1103","2103")){
				targetId = bizTypeMap.get("2103");				
			}
		}else if (destEntity.equals("im_transinbill")) {			
			targetId = bizTypeMap.get("310");
		}else if (destEntity.equals("im_transoutbill")) {
			targetId = bizTypeMap.get("310");
		} 
		return targetId != null ? this.bizTypeMap.get(targetId) : null;
	}

	@Override
	public String description() {
		// The display description comes from ModelLang.
		return ModelLang.vcInvschemeDesc();
	}

}
