/*
 * Queries and shows the settlement price log. The user picks bill types and bill numbers, plus
 * optional materials, and the queryap or dorefresh operation runs doQuery. doQuery reads
 * ism_settlepricedetail rows, swaps order-type source bills for their downstream bills through
 * OrgSettlePriceHelper, drops rows whose source entry is not found, and batch-fills the
 * entryentity grid. When the form is opened with the fromLink parameter, the filter panel is
 * hidden and one row is filled from the caller's rowData JSON instead. Clicking a row reads that
 * row's model values, including settlerelation and settlepath written by doQuery, to find a quote
 * org and a log key, then shows the matching plat_quotelog detail in the Markdown control.
 */
package kd.scmc.ism.formplugin.dynpage;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ism.business.helper.BizConfigHelper;
import kd.scmc.ism.business.helper.OrgSettlePriceHelper;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.common.utils.control.MulComboUtils;
import kd.scmc.ism.lang.FormLang;
import kd.scmc.ism.model.mapcfg.SettlePriceFieldMapCfg;

/**
 * 组织价结价日志
 **/
public class OrgSettlePriceLogFormPlugin extends AbstractFormPlugin implements RowClickEventListener {

    /**
     * Used only by the two catch blocks in doQuery, which log the failure before rethrowing it as
     * a KDBizException.
     */
    private static final Log logger = LogFactory.getLog(OrgSettlePriceLogFormPlugin.class);

    /**
     * Hidden together with the dorefresh control in afterBindData when the form is opened from a
     * link, because a linked view shows a fixed row and offers no query.
     */
    private static final String FILTER_PANEL = "filterpanel";

    /** 报价日志实体 */
    private static final String QUOTE_LOG_ENTITY = "plat_quotelog";
    /** 报价日志-报价组织字段 */
    private static final String QUOTE_LOG_QUOTEORG = "quoteorg";
    /** 报价日志-关联键字段 */
    private static final String QUOTE_LOG_LOGKEY = "logkey";
    /** 报价日志-日志详情字段 */
    private static final String QUOTE_LOG_LOGJSON = "logjson_tag";
    /** 日志详情控件（XMD） */
    private static final String LOGDETAILS = "logdetails";
    /** 日志详情Flex面板 */
    private static final String LOGDETAILS_FLEX = "logdetails_flex";

    /** 价格来源：销售组织报价策略 */
    private static final String PRICE_SRC_SALE_POLICY = "0";
    /** 价格来源：采购组织报价策略 */
    private static final String PRICE_SRC_PUR_POLICY = "1";

    /** 分录字段：结价关系 */
    private static final String ENTRY_SETTLE_RELATION = "settlerelation";
    /** 分录字段：结价路径 */
    private static final String ENTRY_SETTLE_PATH = "settlepath";

    /** 结价明细查询字段 */
    private static final String PRICE_LOG_SELECT_FIELDS = String.join(",",
            "id", "groupnumber", "groupseq", "sourcetype", "sourcenum", "bookdate",
            "result", "failreason", "failreason_tag",
            "supply", "demand", "supplytype", "supplynum", "demandtype", "demandnum",
            "pricerule", "pricemode", "settlepricesrc", "addnratio", "addnfixedprice",
            "currency", "unit", "price", "taxandprice", "costamount",
            "settlecurrency", "exratedate", "settleunit", "settleprice", "settletaxprice",
            "taxrate", "srcid", "supplybillid", "demandbillid",
            "srcentryid", "supplierentryid", "demandentryid",
            "operator", "operatedate"
    );

    /**
     * Wires up the two user entry points: a click on billno opens the bill number dialog, and a
     * row click on entryentity drives showLogDetails.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        addClickListeners("billno");
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // The grid control may be absent from the view, so the row listener is only added when it
        // exists.
        if (entryGrid != null) {
            entryGrid.addRowClickListener(this);
        }
    }

    /**
     * Only the billno key is handled; the dialog's result comes back later through closedCallBack,
     * which is why this plugin is passed as the callback owner.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        if ("billno".equals(c.getKey())) {
            OrgSettlePriceHelper.openBillNoInputDialog(getView(), getModel(), this, "billno");
        }
    }

    /**
     * Lets the helper write the value chosen in the bill number dialog back into the billno field.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        OrgSettlePriceHelper.handleClosedCallBack(e, getModel(), "billno", getView());
    }

    /**
     * The billtypebiz multi-combo is filled with the bills that BizConfigHelper reports as enabled
     * for settlement judgement, before data is bound so the combo's option list is set first.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        MulComboEdit billType = this.getView().getControl("billtypebiz");
        MulComboUtils.fillsWithBill(BizConfigHelper.getEnableSettleJudgeBillObjs(), billType);
    }

    /**
     * Boolean.TRUE.equals treats a missing or null fromLink parameter the same as false, so a
     * normal open keeps the filter panel.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        FormShowParameter formShowParam = this.getView().getFormShowParameter();
        Boolean fromLink = (Boolean) formShowParam.getCustomParams().get("fromLink");
        if (Boolean.TRUE.equals(fromLink)) {
            // 从链接打开：隐藏筛选面板，填充数据
            this.getView().setVisible(false, FILTER_PANEL, "dorefresh");
            fillFromLinkData(formShowParam);
        }
    }

    /**
     * 从链接打开时，将调用方传入的行数据填充到分录中
     *
     * @param formShowParam 表单参数
     */
    private void fillFromLinkData(FormShowParameter formShowParam) {
        // A missing or empty rowData string returns early and leaves the entry untouched.
        String rowDataJson = (String) formShowParam.getCustomParams().get("rowData");
        if (rowDataJson == null || rowDataJson.isEmpty()) {
            return;
        }

        // Each key in the parsed map is used directly as an entry field key, so the caller must
        // send keys that match the grid's field names.
        Map<String, Object> params = (Map<String, Object>) SerializationUtils.fromJsonString(rowDataJson, Map.class);
        if (params == null || params.isEmpty()) {
            return;
        }

        // The entry is cleared first, so the linked view always shows exactly the single row built
        // from rowData.
        IDataModel model = this.getModel();
        // 清空分录后新增一行，然后设置字段值
        model.deleteEntryData("entryentity");
        int rowIndex = model.createNewEntryRow("entryentity");
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // failreason is also written into failreason_tag, the same pair of columns that
            // fillLogEntryRow fills during a normal query.
            if ("failreason".equals(entry.getKey())) {
                model.setValue(entry.getKey() + "_tag", entry.getValue(), rowIndex);
            }
            model.setValue(entry.getKey(), entry.getValue(), rowIndex);
        }
        // Refreshes the grid so that values set through the model appear in the client.
        this.getView().updateView("entryentity");
    }

    /**
     * Both queryap and dorefresh run the same query after the operation finishes; every other
     * operation key is ignored here.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String opKey = event.getOperateKey();

        switch (opKey) {
            case "queryap":
            case "dorefresh":
            	doQuery();
                break;
            default:
                break;
        }
    }

    /** 执行查询 */
    private void doQuery() {
        // Validates the filters, queries price details, rewrites order-type sources, resolves
        // source entries, attaches settle logs, and fills the grid in one batch.
        IDataModel model = this.getModel();

        // 清空日志详情
        Markdown md = getView().getControl(LOGDETAILS);
        // Clears the details pane so that the log of a previously clicked row is not left next to
        // new results.
        if (md != null) md.setText("");

        // 校验：单据类型必录
        String billTypeStr = (String) model.getValue("billtypebiz");
        // An empty bill type selection stops before the entry is cleared, so the rows from the
        // previous query stay on screen with only a tip shown.
        Set<String> billTypeNums = OrgSettlePriceHelper.parseMultiSelect(billTypeStr);
        if (CommonUtils.collectionIsEmpty(billTypeNums)) {
            getView().showTipNotification(FormLang.noInputPriceBillName());
            return;
        }

        // 校验：单据编号必录
        String billNo = (String) model.getValue("billno");
        // Like the bill type check, a missing bill number returns before any data is cleared or
        // queried.
        String[] billNos = OrgSettlePriceHelper.parseBillNos(billNo);
        if (billNos == null || billNos.length == 0) {
            getView().showTipNotification(FormLang.noInputPriceBillNo());
            return;
        }

        // 构建查询条件
        DynamicObjectCollection materialCol = (DynamicObjectCollection) model.getValue("material_q");
        // An empty material set means querySrcBillEntries adds no material filter at all.
        Set<Long> materialIds = OrgSettlePriceHelper.getMultiBaseIds(materialCol);

        // 查询结价明细表
        //一些字段直接从结价明细表取
        List<QFilter> filters = buildQueryFilters(billTypeNums, billNos, materialIds);
        // Clearing happens before the query, so a failed or empty query leaves an empty grid
        // rather than stale rows.
        model.deleteEntryData("entryentity");
        try {
            // Newest booking date first, then source type and number descending, which also fixes
            // the order in which rows are added to the grid.
            DynamicObjectCollection priceDetails = QueryServiceHelper.query("ism_settlepricedetail",PRICE_LOG_SELECT_FIELDS,
                    filters.toArray(new QFilter[0]), "bookdate desc,sourcetype desc,sourcenum desc");
            // The finally block still runs on this early return and resets the grid page.
            if (priceDetails == null || priceDetails.isEmpty()) {
                getView().showTipNotification(FormLang.noQueryData());
                return;
            }
	            //处理单据类型是订单类型，查询订单下游单据，作为结价单据
	            Set<Long> allSrcIds = new HashSet<>(priceDetails.size());
	            // Source bill ids are collected before replaceOrderWithDownstream rewrites srcid,
	            // so the settle log lookup and the downstream query use the ids as stored.
	            for (DynamicObject detail : priceDetails) {
	                allSrcIds.add(detail.getLong("srcid"));
	            }

	            // 保留 replaceOrderWithDownstream 前的原始匹配单据 ID（替换后 srcid 被改写，无法反查原始匹配方）
	            Map<Long, Long> originalMatchBillIdMap = new HashMap<>(priceDetails.size());
	            // Maps each detail id to its match bill id, preferring the supply bill and falling
	            // back to the demand bill when the supply id is 0. Example: supplybillid 0 and
	            // demandbillid 500 give 500.
	            for (DynamicObject detail : priceDetails) {
	                long id = detail.getLong("id");
	                long matchId = detail.getLong("supplybillid");
	                if (matchId == 0) {
	                    matchId = detail.getLong("demandbillid");
	                }
	                originalMatchBillIdMap.put(id, matchId);
	            }

	            // 按结价单据ID查询结价流水（不附加额外条件）
	            Map<Long, DynamicObject> settleLogByBillId = OrgSettlePriceHelper.filterBySettleLogStatusWithDetail(
	                    allSrcIds, new QFilter("1", QCP.equals, 1));

	            // Settle logs were fetched above by the collected srcids with an always-true "1 =
	            // 1" filter, so no extra condition narrows them. Downstream bills are then queried
	            // for the same ids, and afterwards srcid on the details may point at a downstream
	            // bill.
	            Map<Long, Map<String, Object>> downstreamBillMap = OrgSettlePriceHelper.queryDownstreamBills(
	                    priceDetails, allSrcIds, "srcid");

	            // 订单类结价单据替换为下游单据
	            OrgSettlePriceHelper.replaceOrderWithDownstream(priceDetails, allSrcIds, downstreamBillMap, "srcid");

	            // 按单据类型分组源单分录id
	        	// key为单据类型、value为分录id
	            Map<String, Set<Long>> srcEntryIdsByType = new HashMap<>(16);
	            // Groups source entry ids by source type so that each bill type is queried once.
	            // Details with a srcentryid of 0 are not queried, and the srcEntryMap check below
	            // drops them.
	            for (DynamicObject detail : priceDetails) {
	                long srcEntryId = detail.getLong("srcentryid");
	                if (srcEntryId != 0) {
	                    String typeNumber = detail.getString("sourcetype");
	                    CommonUtils.mapGetSetValue(srcEntryIdsByType, typeNumber).add(srcEntryId);
	                }
	            }
	            // 按分录id查询每个单据的物料、辅助属性
	            SettlePriceFieldMapCfg fieldMapCfg = SettlePriceFieldMapCfg.build(srcEntryIdsByType.keySet());
	            // The field map config is built only for the source types present. When materials
	            // were chosen, entries with other materials are not returned, and that is how the
	            // material filter removes details.
	            Map<Long, DynamicObject> srcEntryMap = querySrcBillEntries(srcEntryIdsByType, fieldMapCfg, materialIds);

	            // 只展示源单分录存在且无需下游替换的记录
	            List<DynamicObject> validDetails = new ArrayList<>();
	            for (DynamicObject detail : priceDetails) {
	                long srcEntryId = detail.getLong("srcentryid");
	                // This containsKey check is where both the material filter and any missing
	                // source entry take effect.
	                if (!srcEntryMap.containsKey(srcEntryId)) {
	                    continue;
	                }
	                // Details that the helper still flags as needing downstream replacement are
	                // left out of the display.
	                if (OrgSettlePriceHelper.needDownstreamReplace(detail)) {
	                    continue;
	                }
	                validDetails.add(detail);
	            }
	            // Every detail was filtered out, so the same no-data tip as an empty query is
	            // shown.
	            if (validDetails.isEmpty()) {
	                getView().showTipNotification(FormLang.noQueryData());
	                return;
	            }

	            // 批量填充分录
	            TableValueSetter vs = new TableValueSetter();
	            // Rows are accumulated in one TableValueSetter and created with a single
	            // batchCreateNewEntryRow call instead of one model call per row.
	            for (DynamicObject detail : validDetails) {
	                // 定位该结价明细所属结价流水：原始匹配单据 ID（supply/demand）命中 settleLogByBillId，
	                // 找到则沿用其结价关系/路径
	                Long matchBillId = originalMatchBillIdMap.get(detail.getLong("id"));
	                // The lookup uses the match bill id saved before replacement, because srcid
	                // may have been rewritten. When no settle log is found, settleLog is null and
	                // the row gets no relation or path.
	                DynamicObject settleLog = (matchBillId != null) ? settleLogByBillId.get(matchBillId) : null;
	                fillLogEntryRow(vs, detail, srcEntryMap, settleLog);
	            }
	            ((AbstractFormDataModel) model).batchCreateNewEntryRow("entryentity", vs);

        }catch (KDBizException e){
            logger.error("queryPriceLogFailed:", e);
            // Business exceptions keep their own message, while any other exception is logged and
            // replaced by the generic queryFailed message.
            throw new KDBizException(e.getMessage());
        } catch (Exception e) {
            logger.error("queryPriceLogFailed:", e);
            throw new KDBizException(FormLang.queryFailed());
        }finally {
            //将分录设置到第一页
            EntryGrid grid = (EntryGrid)this.getControl("entryentity");
            // Runs after success, early returns and exceptions alike, so every query starts the
            // grid on page 1.
            AbstractGrid.GridState state = grid.getEntryState();
            state.setCurrentPageIndex(1);
            this.getView().updateView("entryentity");
        }
    }

    /**
     * 构建查询过滤条件
     *
     * @param billTypeNums 单据类型（多选）
     * @param billNos      单据编号数组
     * @param materialIds  物料masterid集合
     * @return 过滤条件列表
     */
    private List<QFilter> buildQueryFilters(Set<String> billTypeNums, String[] billNos, Set<Long> materialIds) {
        // The filters are combined with AND: pricetype must be "0", sourcetype must be one of the
        // chosen types, and a bill number must match one of three columns.
        List<QFilter> filters = new ArrayList<>();

        filters.add(new QFilter("pricetype", QCP.equals, "0"));
        filters.add(new QFilter("sourcetype", QCP.in, billTypeNums));                           // 多选单据类型

        // 单据编号（前台已校验必录）
        QFilter billNoFilter = new QFilter("sourcenum", QCP.in, billNos)
                .or(new QFilter("supplynum", QCP.in, billNos))
                .or(new QFilter("demandnum", QCP.in, billNos));
        // A number matches if it equals the source, supply or demand number. Example: billNos
        // {"A1"} also returns a detail whose sourcenum differs but whose supplynum is A1.
        filters.add(billNoFilter);
        return filters;
    }

    /**
     * 按单据类型分批批量查询源单分录物料
     *
     * @param srcEntryIdsByType 按单据类型分组的源单分录ID
     * @param fieldMapCfg 字段映射配置
     * @param materialIds 物料masterid集合，为空时不过滤物料
     * @return 分录ID到实体行的映射
     */
    private Map<Long, DynamicObject> querySrcBillEntries(
            Map<String, Set<Long>> srcEntryIdsByType,
            SettlePriceFieldMapCfg fieldMapCfg,
            Set<Long> materialIds) {
        // Issues one query per bill type and merges every result into a single map keyed by entry
        // id.
        Map<Long, DynamicObject> result = new HashMap<>(16);
        for (Map.Entry<String, Set<Long>> entry : srcEntryIdsByType.entrySet()) {
            String billType = entry.getKey();
            Set<Long> entryIds = entry.getValue();
            // Types with no entry ids are skipped without touching the field config or querying.
            if (entryIds.isEmpty()) continue;

            fieldMapCfg.requireBill(billType);
            String entryKey = fieldMapCfg.getRequiredFieldKey(billType, "billentry");

            /*
             * 基于字段配置构建 selectFields：
             * material-物料，auxpty-辅助属性
             */
            String mappedFields = fieldMapCfg.buildSelectFields(billType, "material", "auxpty");
            // The entry id column is put in front of the mapped material and aux property fields
            // so that each returned row can be keyed by it.
            String selectFields = entryKey + ".id," + mappedFields;

            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter(entryKey + ".id", QCP.in, entryIds));
            if (CommonUtils.collectionIsNotEmpty(materialIds)) {
                String materialField = fieldMapCfg.getRequiredFieldKey(billType, "material");
                // Material filtering compares the entry's material masterid, matching the masterid
                // set built from material_q.
                filters.add(new QFilter(materialField + ".masterid", QCP.in, materialIds));
            }

            DynamicObjectCollection bills = QueryServiceHelper.query(billType,
                    selectFields, filters.toArray(new QFilter[0]));
            if (bills != null) {
                for (DynamicObject bill : bills) {
                    // Entry ids are assumed unique across bill types; a repeated id would
                    // overwrite the earlier row.
                    result.put(bill.getLong(entryKey + ".id"), bill);
                }
            }
        }
        return result;
    }

    /**
     * 从结价明细填充分录行数据（批量模式）
     *
     * @param vs 批量TableValueSetter
     * @param detail 结价明细
     * @param srcEntryMap 源单分录映射
     * @param settleProcessing 结价流水
     */
    private void fillLogEntryRow(TableValueSetter vs, DynamicObject detail,
            Map<Long, DynamicObject> srcEntryMap, DynamicObject settleProcessing) {
        // Copies one price detail into the batch setter, adding source entry material and aux
        // property and, when available, the settle log's relation and path.
        vs.addField("id", detail.getLong("id"));
        vs.addField("groupnumber", detail.getString("groupnumber"));
        vs.addField("groupseq", detail.getString("groupseq"));
        vs.addField("sourcetype", detail.get("sourcetype"));
        vs.addField("sourcenum", detail.getString("sourcenum"));
        vs.addField("bookdate", detail.getDate("bookdate"));
        vs.addField("pricemode", detail.get("pricemode"));

        // result 布尔值 → S/F 映射，为null时不填
        Boolean result = (Boolean) detail.get("result");
        // A null result leaves the column unset; otherwise true becomes "S" and false becomes "F".
        if (result != null) {
            vs.addField("result", result ? "S" : "F");
        }

        vs.addField("failreason", detail.getString("failreason"));
        vs.addField("failreason_tag", detail.getString("failreason_tag"));

        vs.addField("supply", detail.get("supply"));
        vs.addField("demand", detail.get("demand"));
        vs.addField("supplytype", detail.get("supplytype"));
        vs.addField("supplynum", detail.getString("supplynum"));
        vs.addField("demandtype", detail.get("demandtype"));
        vs.addField("demandnum", detail.getString("demandnum"));

        long srcEntryId = detail.getLong("srcentryid");
        DynamicObject srcEntry = srcEntryMap.get(srcEntryId);
        // When called from doQuery the source entry always exists, because details without one
        // were filtered out. Null material or aux property values are stored as 0L.
        if (srcEntry != null) {
            vs.addField("material", srcEntry.get("material") == null ? 0L : srcEntry.get("material"));
            vs.addField("auxpty", srcEntry.get("auxpty") == null ? 0L : srcEntry.get("auxpty"));
        } else {
            vs.addField("material", 0L);
            vs.addField("auxpty", 0L);
        }

        vs.addField("pricerule", detail.get("pricerule"));
        vs.addField("settlepricesrc", detail.getString("settlepricesrc"));
        vs.addField("addnratio", detail.getBigDecimal("addnratio"));
        vs.addField("addnfixedprice", detail.getBigDecimal("addnfixedprice"));
        vs.addField("currency", detail.get("currency"));
        vs.addField("unit", detail.get("unit"));
        vs.addField("price", detail.getBigDecimal("price"));
        vs.addField("taxandprice", detail.getBigDecimal("taxandprice"));
        vs.addField("costamount", detail.getBigDecimal("costamount"));
        vs.addField("settlecurrency", detail.get("settlecurrency"));
        vs.addField("exratedate", detail.getDate("exratedate"));
        vs.addField("settleunit", detail.get("settleunit"));
        vs.addField("settleprice", detail.getBigDecimal("settleprice"));
        vs.addField("settletaxprice", detail.getBigDecimal("settletaxprice"));
        vs.addField("taxrate", detail.get("taxrate"));
        vs.addField("srcid", detail.getLong("srcid"));
        vs.addField("srcentryid", detail.getLong("srcentryid"));
        vs.addField("supplybillid", detail.getLong("supplybillid"));
        vs.addField("supplierentryid", detail.getLong("supplierentryid"));
        vs.addField("demandbillid", detail.getLong("demandbillid"));
        vs.addField("demandentryid", detail.getLong("demandentryid"));
        vs.addField("operator", detail.get("operator"));
        vs.addField("operatedate", detail.getDate("operatedate"));

        // 结价关系/结价路径沿用该结价明细所属结价流水
        if (settleProcessing != null) {
            vs.addField("settlerelation", settleProcessing.get("settlerelation"));
            vs.addField("settlepath", settleProcessing.get("settlepath"));
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // A negative row index is ignored. showLogDetails reads the model's current row index
        // rather than this event's row.
        int row = evt.getRow();
        if (row >= 0) {
            showLogDetails();
        }
    }

    /** 显示日志详情 */
    private void showLogDetails() {
        // Resolves the provider bill id, entry id and bill type for the row, finds the quote org,
        // then shows the plat_quotelog text keyed by bill and entry. Any failed step clears the
        // pane.
        IDataModel model = this.getModel();
        Markdown md = getView().getControl(LOGDETAILS);
        if (md == null) return;

        int row = model.getEntryCurrentRowIndex("entryentity");
        Object priceSrcObj = model.getValue("settlepricesrc", row);
        // A null price source becomes an empty string, which matches neither policy and clears the
        // pane.
        String priceSrc = priceSrcObj != null ? priceSrcObj.toString() : "";

        if (!PRICE_SRC_SALE_POLICY.equals(priceSrc) && !PRICE_SRC_PUR_POLICY.equals(priceSrc)) {
            md.setText("");
            return;
        }

        // A purchase policy reads the demand side of the row, and a sale policy reads the supply
        // side.
        boolean isPurPolicy = PRICE_SRC_PUR_POLICY.equals(priceSrc);

        // 提供方字段：采购策略=demand，销售策略=supply
        String billIdField = isPurPolicy ? "demandbillid" : "supplybillid";
        String entryIdField = isPurPolicy ? "demandentryid" : "supplierentryid";
        String billTypeField = isPurPolicy ? "demandtype" : "supplytype";

        Object virIdObj = model.getValue(billIdField, row);
        Object virEntryIdObj = model.getValue(entryIdField, row);
        // Only Long values are accepted; anything else counts as 0 and triggers the paired-detail
        // fallback.
        long virId = (virIdObj instanceof Long) ? (Long) virIdObj : 0;
        long virEntryId = (virEntryIdObj instanceof Long) ? (Long) virEntryIdObj : 0;
        Object billTypeObj = model.getValue(billTypeField, row);
        String billType = "";
        // The bill type is taken from the number of a base data object; any other value leaves it
        // empty, which later blocks the bill-org fallback.
        if (billTypeObj instanceof DynamicObject) {
            billType = ((DynamicObject) billTypeObj).getString("number");
        }

        // 匹配单据id为0时，从同组另一条结价明细获取匹配单据
        if (virId == 0 || virEntryId == 0) {
        	// 查询同组结价明细的相关字段获得匹配单据字段信息
            DynamicObject paired = queryPairedDetailByGroup(model, row, isPurPolicy);
            // When the row lacks a bill or entry id, a detail from the same group supplies the
            // same side's bill id, entry id and type. If none is found, the zero values stay and
            // the check below clears the pane.
            if (paired != null) {
                String pBillIdField = isPurPolicy ? "demandbillid" : "supplybillid";
                String pEntryIdField = isPurPolicy ? "demandentryid" : "supplierentryid";
                String pTypeField = isPurPolicy ? "demandtype" : "supplytype";
                virId = paired.getLong(pBillIdField);
                virEntryId = paired.getLong(pEntryIdField);
                billType = paired.getString(pTypeField);
            }
        }

        // Both ids are needed because the log key is built from them.
        if (virId == 0 || virEntryId == 0) {
            md.setText("");
            return;
        }

        // 从结价关系 + 结价路径确定报价组织
        long quoteOrgId = getQuoteOrgFromSettleRelation(model, row, isPurPolicy);

        // 取不到时直接从业务单据上取组织
        if (quoteOrgId == 0) {
            // Reading the org straight from the bill needs a bill type to choose the entity to
            // query.
            if (!billType.isEmpty()) {
                quoteOrgId = getOrgFromBillDirect(billType, virId, isPurPolicy);
            }
        }
        if (quoteOrgId == 0) {
            md.setText("");
            return;
        }

        // 拼接logkey，查询日志
        String logKey = virId + "__" + virEntryId;
        // The log key joins bill id and entry id with a double underscore. Example: bill 1001 and
        // entry 2002 give "1001__2002".
        QFilter orgFilter = new QFilter(QUOTE_LOG_QUOTEORG, QCP.equals, quoteOrgId);
        QFilter keyFilter = new QFilter(QUOTE_LOG_LOGKEY, QCP.equals, logKey);

        // Only the log JSON column is read, and only the first matching log is shown.
        DynamicObjectCollection logCol = QueryServiceHelper.query(
                QUOTE_LOG_ENTITY, QUOTE_LOG_LOGJSON, new QFilter[]{orgFilter, keyFilter});

        if (logCol != null && !logCol.isEmpty()) {
        	//如果找到就显示xMD控件
            this.getView().setVisible(true, LOGDETAILS_FLEX);
            String xMDJson = logCol.get(0).getString(QUOTE_LOG_LOGJSON);
            if (StringUtils.isNotEmpty(xMDJson)) {
                md.setText(xMDJson);
            } else {
                md.setText("");
            }
        } else {
            md.setText("");
        }
    }

    /**
     * 从同组另一条结价明细获取匹配单据信息
     *
     * @param model  数据模型
     * @param row    当前行
     * @param isPurPolicy 是否为采购策略
     * @return 匹配的DynamicObject，不存在返回null
     */
    private DynamicObject queryPairedDetailByGroup(IDataModel model, int row, boolean isPurPolicy) {
        // Reads the row's supply, demand and group values to look up another price detail from the
        // same pairing.
        Object supplyVal = model.getValue("supply", row);
        Object demandVal = model.getValue("demand", row);
        Object groupNumVal = model.getValue("groupnumber", row);
        Object groupSeqVal = model.getValue("groupseq", row);

        long supply = (supplyVal instanceof DynamicObject) ? ((DynamicObject) supplyVal).getLong("id") : 0;
        long demand = (demandVal instanceof DynamicObject) ? ((DynamicObject) demandVal).getLong("id") : 0;
        // Both supply and demand ids are required; without them no pair can be found and null is
        // returned.
        if (supply == 0 || demand == 0) return null;

        // 按策略选择返回的匹配单据字段
        String selectFields = isPurPolicy
                ? "demandbillid,demandentryid,demandtype"
                : "supplybillid,supplierentryid,supplytype";

        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("pricetype", QCP.equals, "0"));
        filters.add(new QFilter("supply", QCP.equals, supply));
        filters.add(new QFilter("demand", QCP.equals, demand));
        // Group number and sequence narrow the match only when they are present on the row.
        if (groupNumVal != null) {
            filters.add(new QFilter("groupnumber", QCP.equals, groupNumVal.toString()));
        }
        if (groupSeqVal != null) {
            filters.add(new QFilter("groupseq", QCP.equals, groupSeqVal.toString()));
        }
        // 采购策略取 demandbillid，销售策略取 supplybillid，需非0才能用于查单据
        String targetBillIdField = isPurPolicy ? "demandbillid" : "supplybillid";
        // Rows whose target bill id is 0 are excluded, so a returned pair always carries a
        // non-zero bill id for the chosen side.
        filters.add(new QFilter(targetBillIdField, "!=", 0L));

        DynamicObjectCollection results = QueryServiceHelper.query(
                "ism_settlepricedetail", selectFields,
                filters.toArray(new QFilter[0]));

        // Only the first matching detail is used when several match.
        return (results == null || results.isEmpty()) ? null : results.get(0);
    }

    /**
     * 从业务单据上查询对应组织字段的值
     *
     * @param billType     单据类型编码
     * @param billId       单据表id
     * @param isPurPolicy  是否为采购策略
     * @return 对应组织的id，未取到返回0
     */
    private long getOrgFromBillDirect(String billType, long billId, boolean isPurPolicy) {
        // An empty type or a zero id returns 0 without building config or querying.
        if (billType.isEmpty() || billId == 0) return 0;

        // 采购策略取采购组织，销售策略取销售组织
        String modelField = isPurPolicy ? "purorg" : "saleorg";
        Set<String> entitySet = new HashSet<>(1);
        entitySet.add(billType);
        // The purorg or saleorg model field is mapped to the bill type's own field key through a
        // config built for this single type.
        SettlePriceFieldMapCfg fieldMapCfg = SettlePriceFieldMapCfg.build(entitySet);

        String orgFieldKey = fieldMapCfg.getFieldKey(billType, modelField);
        // A bill type with no mapping for the org field returns 0.
        if (orgFieldKey == null || orgFieldKey.isEmpty()) return 0;

        QFilter idFilter = new QFilter("id", QCP.equals, billId);
        DynamicObjectCollection result = QueryServiceHelper.query(
                billType, orgFieldKey, new QFilter[]{idFilter});
        if (result != null && !result.isEmpty()) {
            Object orgVal = result.get(0).get(orgFieldKey);
            // Only a Long org value is returned; anything else, or no bill row, gives 0.
            if (orgVal instanceof Long) {
                return (Long) orgVal;
            }
        }
        return 0;
    }

    /**
     * 从settlerelation + settlepath确定报价组织
     *
     * @param model       数据模型
     * @param row         当前行
     * @param isPurPolicy 是否为采购策略
     * @return 报价组织id，未找到返回0
     */
    private long getQuoteOrgFromSettleRelation(IDataModel model, int row, boolean isPurPolicy) {
        // Needs a relation object on the row plus a non-empty path; the path holds the id of one
        // settlerelationdetail entry.
        Object settleRelationObj = model.getValue(ENTRY_SETTLE_RELATION, row);
        Object settlePathObj = model.getValue(ENTRY_SETTLE_PATH, row);

        if (!(settleRelationObj instanceof DynamicObject) || settlePathObj == null) {
            return 0;
        }

        DynamicObject settleRelation = (DynamicObject) settleRelationObj;
        String settlePath = settlePathObj.toString();
        if (settlePath.isEmpty()) return 0;

        String orgField = isPurPolicy ? "purorg" : "saleorg";
        DynamicObjectCollection entries = settleRelation.getDynamicObjectCollection("settlerelationdetail");
        if (entries != null) {
            for (DynamicObject entry : entries) {
                long entryId = entry.getLong("id");
                // Matches the path text against each detail's id as text. Example: path "123"
                // selects the detail with id 123, and its purorg or saleorg primary key becomes
                // the quote org.
                if (settlePath.equals(String.valueOf(entryId))) {
                    DynamicObject orgObj = entry.getDynamicObject(orgField);
                    if (orgObj != null) {
                        return (Long) orgObj.getPkValue();
                    }
                }
            }
        }
        // A missing detail collection, no matching id or a null org all give 0, which sends
        // showLogDetails to the bill-org fallback.
        return 0;
    }
}
