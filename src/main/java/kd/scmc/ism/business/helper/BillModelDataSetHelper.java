/*
 * Builds one Algo DataSet that pulls rows from several bill entities, each mapped onto the field
 * layout of the ism_billmapcfg model. The public overloads turn per-entity id sets into "id in"
 * filters, or pass none, and then call the private overload. That overload builds one RowMeta from
 * the model's field types. For each entity it also builds a select list from the field mapping and
 * QFilters translated from the model filters. Each entity becomes an OrmInput named from a shared
 * key plus the entity name, and all inputs go to Algo.createDataSet together. Every row holds
 * billid, billno and billentitytype followed by the requested fields in order, so the select list
 * and RowMeta must keep the same field order.
 */
package kd.scmc.ism.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.util.DataTypeMapper;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.scmc.ism.business.helper.filter.CommonFilterHelper;
import kd.scmc.ism.common.model.entity.ModelFilter;
import kd.scmc.ism.common.model.handler.BillFieldMapCfg;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.lang.ModelLang;
import kd.scmc.ism.lang.ReportLang;

import org.apache.commons.lang3.StringUtils;

/**
 * <strong> <pre>
 *  业务模型ALGO SQL 数据工厂。
 * </pre> </strong>
 */
public class BillModelDataSetHelper {

	/**
	 * Entities in this list get an extra billentity equality filter in buildQFilters.
	 */
	private static final String[] IM_MDC_BILL_NUMBER = { "im_mdc_omfeedbill",
			"im_mdc_omoutbill", "im_mdc_omreturnbill",
			"im_mdc_mftproorder", "im_mdc_mftreturnorder",
			"im_mdc_mftfeedorder", "im_mdc_mftmanuinbill",
			"im_mdc_mftreturnbill", "im_mdc_omproorder",
			"im_mdc_omreturnorder", "im_mdc_omfeedorder" };

	/**
	 * <pre>
	 * 	单据并发ALGO SQL 取数 ；由于过滤存在一些单据的特例性质，需要业务单据自己传入。
	 * 	不得在循环内动态查询单据模型。
	 * </pre>
	 * @param billIdsMap
	 * @param fieldMapCfg
	 * @param queryfields
	 * @return ALGO DataSet
	 */
	public static DataSet parallelGetData(Map<String, Set<Long>> billIdsMap, BillFieldMapCfg fieldMapCfg,
			String[] queryfields) {
		// The model filter list is empty, so only the per-entity id filters restrict the rows.
		return parallelGetDataWithModelFilter(billIdsMap, fieldMapCfg, queryfields, new ArrayList<>(0));
	}

	/**
	 * <pre>
	 *  指定业务模型过滤条件进行并行取数。
	 * </pre>
	 * @param billIdsMap
	 * @param fieldMapCfg
	 * @param queryfields
	 * @param modelfilters
	 * @return
	 */
	public static DataSet parallelGetDataWithModelFilter(Map<String, Set<Long>> billIdsMap, BillFieldMapCfg fieldMapCfg,
			String[] queryfields, List<ModelFilter> modelfilters) {

		// Bill Filters
		Map<String, QFilter> billFilters = new HashMap<>(billIdsMap.size());
		for (Map.Entry<String, Set<Long>> billEntity : billIdsMap.entrySet()) {
			// Each entity gets its own id filter, and billIdsMap's key set becomes the entity
			// list, so every entity has a matching filter.
			billFilters.put(billEntity.getKey(), new QFilter("id", "in", billEntity.getValue()));
		}
		return parallelGetDataWithModelFilter(billIdsMap.keySet(), fieldMapCfg, queryfields, modelfilters, billFilters);
	}

	public static DataSet parallelGetDataWithModelFilter(Set<String> billTypes, BillFieldMapCfg fieldMapCfg,
			String[] queryfields, List<ModelFilter> modelFilter) {
		// The per-entity filter map is empty, so there is no id restriction and only the model
		// filters apply.
		return parallelGetDataWithModelFilter(billTypes, fieldMapCfg, queryfields, modelFilter, new HashMap<>(0));
	}
	
	/**
	 * <pre>
	 * 底层并行API
	 * 	ALGO算子的算子名字根据该算子过滤的单据类型+并行取数标识，唯一命名。
	 * </pre>
	 * 
	 * @param billTypes
	 * @param fieldMapCfg
	 * @param queryfields
	 * @param modelFilter
	 * @param specBillFilter 指定单据的过滤条件。
	 * @return
	 */
	private static DataSet parallelGetDataWithModelFilter(Set<String> billTypes, BillFieldMapCfg fieldMapCfg,
			String[] queryfields, List<ModelFilter> modelFilter, Map<String, QFilter> specBillFilter) {
		// 每个单据类型对应一个ALGO子算子。
		String algoKey = "ismParallelGetData";

		// RowMeta
		RowMeta buildRowMeta = buildRowMeta(queryfields, fieldMapCfg);
		// One OrmInput is built per entity, with all entities sharing the RowMeta built above.
		List<OrmInput> billsIO = new ArrayList<>(billTypes.size());
		for (String billtype : billTypes) {
			List<QFilter> qFilters = buildQFilters(billtype, modelFilter, fieldMapCfg);
			// An entity with no entry in the filter map keeps only its model filters.
			if (CommonUtils.mapIsNotEmpty(specBillFilter)) {
				QFilter specQFilter = specBillFilter.get(billtype);
				if (specQFilter != null) {
					qFilters.add(specQFilter);
				}
			}
			// Select Field
			String selectFieldsStr = buildSelectFieldsStr(billtype, queryfields, fieldMapCfg);
			// Each input is named algoKey plus the entity, such as
			// "ismParallelGetData-im_purinbill". Because billTypes is a Set, each name is
			// distinct.
			OrmInput billIO = new OrmInput(algoKey + "-" + billtype, billtype, selectFieldsStr,
					qFilters.toArray(new QFilter[qFilters.size()]), buildRowMeta);
			billsIO.add(billIO);
		}

		// An empty entity set yields null rather than an empty DataSet, so callers must check for
		// null.
		if (billsIO.isEmpty()) {
			return null;
		}
		Algo algo = Algo.create(algoKey);
		DataSet billsData = algo.createDataSet(billsIO.toArray(new OrmInput[billsIO.size()]));
		return billsData;
	}

	private static RowMeta buildRowMeta(String[] queryfields, BillFieldMapCfg fieldMapCfg) {
		// Column types come from the model entity, not from the source bills, which lets one
		// RowMeta describe rows from every entity.
		BasedataEntityType dataEntityType = (BasedataEntityType) EntityMetadataCache
				.getDataEntityType("ism_billmapcfg");
		List<Field> fields = new ArrayList<>();
		// ID
		fields.add(new Field("billid", DataType.LongType));
		// BillNo
		fields.add(new Field("billno", DataType.StringType));
		// EntityType - BillType
		fields.add(new Field("billentitytype", DataType.StringType));
		for (String string : queryfields) {
			// DataType
			IDataEntityProperty findProperty = dataEntityType.findProperty(string);
			// Basedata fields are typed as longs, matching the numeric id or the "0" placeholder
			// that the select list gives them.
			if (findProperty instanceof BasedataProp) {
				fields.add(new Field(string, DataType.LongType));
			} else if (findProperty instanceof TextProp || findProperty instanceof ComboProp) {
				fields.add(new Field(string, DataType.StringType));
			} else if (findProperty instanceof TimeProp) {
				fields.add(new Field(string, DataType.TimestampType));
			} else if (findProperty instanceof DateProp) {
				fields.add(new Field(string, DataType.DateType));
			} else if (findProperty instanceof BooleanProp) {
				fields.add(new Field(string, DataType.BooleanType));
			} else {
				// Normal Default
				fields.add(new Field(string, DataTypeMapper.get(findProperty.getPropertyType())));
			}
		}
		RowMeta rowMeta = new RowMeta(fields.toArray(new Field[fields.size()]));
		return rowMeta;
	}

	/**
	 * 业务模型单据字段映射配置
	 * 
	 * @param entity
	 * @param queryfields
	 * @param fieldMapCfg
	 * @return
	 */
	private static String buildSelectFieldsStr(String entity, String[] queryfields, BillFieldMapCfg fieldMapCfg) {
		BasedataEntityType dataEntityType = (BasedataEntityType) EntityMetadataCache
				.getDataEntityType("ism_billmapcfg");
		return buildSelectFieldsStr(entity, queryfields, fieldMapCfg, dataEntityType);
	}

	/**
	 * <pre>
	 * 	Select Field 
	 * </pre>
	 * @param entity
	 * @param queryfields
	 * @param fieldMapCfg
	 * @param billModelEntity
	 * @return
	 */
	private static String buildSelectFieldsStr(String entity, String[] queryfields, BillFieldMapCfg fieldMapCfg,
			BasedataEntityType billModelEntity) {
		BillEntityType billEntityType = (BillEntityType) EntityMetadataCache.getDataEntityType(entity);
		Map<String, String> srcBillDataMap = fieldMapCfg.getSrcBillDataMap(entity);
		// An entity with no mapping configuration fails with KDBizException, and the message
		// carries the entity's display name.
		if (srcBillDataMap == null) {
			throw new KDBizException(ModelLang.notConfigMapping(
					billEntityType.getDisplayName().getLocaleValue()));
		}

		List<String> selectFields = new ArrayList<>();
		selectFields.add(billEntityType.getPrimaryKey().getName() + " as billid");
		selectFields.add(billEntityType.getBillNo() + " as billno");
		// The entity name is embedded as a string constant, such as "'im_purinbill' as
		// billentitytype", so each row records its source entity.
		selectFields.add("'" + entity + "' as billentitytype");
		
		List<IDataEntityProperty> notConfigProp = new ArrayList<>(16);
		for (String queryField : queryfields) {
			// 源单据的字段值
			String billField = srcBillDataMap.get(queryField);
			// A mapped material field gets ".masterid" appended. For example, a mapping
			// "xmaterial" becomes "xmaterial.masterid" and selects the master id.
			if ("material".equals(queryField) && StringUtils.isNotEmpty(billField)) {
				billField = billField.concat(".").concat("masterid");
			}
			
			IDataEntityProperty modelProp = billModelEntity.findProperty(queryField);
			// 模型字段有效。
			if (modelProp != null) {
				// When a model field has no mapping, a constant fills the column: 0 for basedata
				// and decimal fields, an empty string for text and time, and null for date. Other
				// types are collected for one error.
				if (StringUtils.isEmpty(billField)) {
					// Sql - IDataEntityProperty
					if (modelProp instanceof BasedataProp||modelProp instanceof DecimalProp) {
						selectFields.add("0 as " + queryField);
					} else if (modelProp instanceof TextProp) {
						selectFields.add("'' as " + queryField);
					} else if (modelProp instanceof TimeProp) {
						selectFields.add("'' as " + queryField);
					} else if (modelProp instanceof DateProp) {
						selectFields.add("null as " + queryField);
					} else {
						notConfigProp.add(modelProp);
					}
				} else {
					selectFields.add(billField + " as " + queryField);
				}
			}
		}
		// All unmapped fields of unsupported types are reported together in a single exception.
		if (!notConfigProp.isEmpty()) {
			throw new KDBizException(ReportLang.noConfigBillFieldMapping(billEntityType, notConfigProp));
		}
		// A list's toString gives "[a as x, b as y]", and cutting the first and last characters
		// leaves the comma-separated select list.
		String fields = selectFields.toString();
		return fields.substring(1, fields.length() - 1);
	}

	/**
	 * <pre>
	 * 	构造Bill 上的SQL ,单据上如果匹配失败。
	 * 	<strong>各种补丁</strong>
	 * </pre>
	 * 
	 * @param entity
	 * @param modelFilters
	 * @param fieldMapCfg
	 */
	private static List<QFilter> buildQFilters(String entity, List<ModelFilter> modelFilters,
			BillFieldMapCfg fieldMapCfg) {
		List<QFilter> billFilter = new ArrayList<>(16);
		
		for (ModelFilter modelfilter : modelFilters) {

			String propValue = modelfilter.getProperty();
			// A bookdate filter falls back to biztime when the entity has no bookdate mapping.
			if ("bookdate".equals(propValue)) {
				// 需要筛选入账日期 empty
				if (StringUtils.isEmpty(fieldMapCfg.getSrcFieldNum(entity, "bookdate"))) {
					// 取得交易日期
					propValue = "biztime";
				}
			}
			String srcFieldNum = fieldMapCfg.getSrcFieldNum(entity, propValue);

			
			// 如果模型是否虚拟业务单据；源单字段获取的是空，查询条件又是需要查询true ；源单没有这个字段。
			if ("isvirtualbill".equals(propValue) && Boolean.TRUE.equals(modelfilter.getValue())) {
				// 默认不存在这个字段；不查询。
				if (StringUtils.isEmpty(fieldMapCfg.getSrcFieldNum(entity, propValue))) {
					return new ArrayList<>(Collections.singletonList(CommonFilterHelper.getEmptyFilter()));
				}
			}

			// On ap_finapbill, srcbillid and srcbillentryid may map to a text property. In that
			// case collection values become strings, for example [1001, 1002] becomes {"1001",
			// "1002"}, and "is not null" turns into an inequality with an empty string.
			if ("ap_finapbill".equals(entity)) {
				//Only Text Entry
				if (("srcbillid".equals(propValue) || "srcbillentryid".equals(propValue)) && srcFieldNum != null) {
					// Only the last segment of a dotted path is looked up, so "entry.srcid" is
					// checked as "srcid".
					String[] split = srcFieldNum.split("\\.");
					String field = srcFieldNum;
					if (split.length > 1) {
						field = split[split.length - 1];
					}
					IDataEntityProperty property = EntityMetadataCache.getDataEntityType(entity)
							.findProperty(field);
					if (property instanceof TextProp) {
						Object srcValue = modelfilter.getValue();
						if (srcValue instanceof Collection<?>) {
							Collection<Object> values = (Collection<Object>) modelfilter.getValue();
							Set<String> newIds = new HashSet<>(16);
							for (Object value : values) {
								newIds.add(String.valueOf(value));
							}
							// The rebuilt filter keeps the original comparison operator.
							modelfilter = new ModelFilter(propValue, modelfilter.getCp(), newIds);
						} else {
							if ("is not null".equals(modelfilter.getCp())) {
								// 查询非空的时候，必须屏蔽.
								modelfilter = new ModelFilter(srcFieldNum, "!=", "");
							}
						}
					}
				}
			}

			QFilter filter;
			// A condition on a field the entity does not map becomes the empty filter instead of
			// being skipped.
			if (StringUtils.isNotEmpty(srcFieldNum)) {
				filter = new QFilter(srcFieldNum, modelfilter.getCp(), modelfilter.getValue());
			} else {
				// 最后一个补丁，任何情况差不到。
				filter = CommonFilterHelper.getEmptyFilter();
			}

			billFilter.add(filter);
		}
		// 库存中间单据需按单据实体过滤
		if (Arrays.asList(IM_MDC_BILL_NUMBER).contains(entity)) {
			billFilter.add(new QFilter("billentity", "=", entity));
		}
		return billFilter;
	}

}
