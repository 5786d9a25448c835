/*
 * Loads inter-organization settlement price detail rows into one entry grid and lets the user
 * price, confirm, or price-and-confirm them in batches. doQuery checks the filter fields and
 * queries ism_settlepricedetail. It keeps details whose source bills pass the date, charge-off and
 * settle-log checks, joins virtual-bill and source-entry data, sorts the rows and writes them all
 * in one call. The pricing paths group rows by srcid, order the bills by price source and run them
 * through BizBatchProcessor, then write results back to the rows. A non-empty priceinfo_tag marks
 * a row as priced, and the page-cache key "confirmed" decides whether closing the page asks the
 * user first.
 */
package kd.scmc.ism.formplugin.dynpage;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ism.business.helper.BizConfigHelper;
import kd.scmc.ism.business.helper.ControlResultHelper;
import kd.scmc.ism.business.helper.DataChangeHelper;
import kd.scmc.ism.business.helper.OrgSettlePriceHelper;
import kd.scmc.ism.common.entity.CoupleInfo;
import kd.scmc.ism.common.entity.RePriceInfo;
import kd.scmc.ism.common.entity.SettlePriceValidateResult;
import kd.scmc.ism.common.model.assist.IsmParamManager;
import kd.scmc.ism.common.model.entity.SettlePriceRowInfo;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.common.utils.control.MulComboUtils;
import kd.scmc.ism.formplugin.template.SettlePriceTplFormPlugin;
import kd.scmc.ism.lang.FormLang;
import kd.scmc.ism.model.batexec.BizBatchProcessor;
import kd.scmc.ism.model.batexec.handle.impl.SettlePriceBatchExecutor;
import kd.scmc.ism.model.batexec.handle.impl.SettlePriceConfirmAndPriceExecutor;
import kd.scmc.ism.model.batexec.handle.impl.SettlePriceConfirmExecutor;
import kd.scmc.ism.model.mapcfg.SettlePriceFieldMapCfg;

/**
 * 组织间结算取价单 表单插件
 */
public class OrgSettlePriceFormPlugin extends SettlePriceTplFormPlugin implements BeforeF7SelectListener, EntryGridBindDataListener {

    private static final Log logger = LogFactory.getLog(OrgSettlePriceFormPlugin.class);
    /**
     * Form number passed to BizConfigHelper.getPermissionOrg when limiting the organization F7
     * lists to permitted organizations.
     */
    private static final String FORM_ID = "ism_orgsettleprice";

    /**
     * 价格日志分录操作列标识
     */
    private static final String PRICELOG_OP_COLUMN = "pricelog";
    /**
     * 价格日志查看操作标识
     */
    private static final String PRICELOG_VIEW_OP = "querylog";

    /**
     * Operation key that afterDoOperation routes to batch pricing of the selected rows.
     */
    private static final String BATCHPRICE_OP_COLUMN = "batchprice";
    /**
     * 确认操作列标识
     */
    private static final String CONFIRM_OP_COLUMN = "confirm";


    private static final String BATCHPRICECONFIRM_OP_COLUMN = "batchpriceconfirm";

    /**
     * 取价并确认操作列标识
     */
    private static final String PRICECONFIRM_OP_COLUMN = "priceconfirm";

    /**
     * Cap on rows per query. Each query asks for MAX_SIZE + 1 rows, so getting more than MAX_SIZE
     * back proves the cap was passed, and a KDBizException is thrown instead of silently cutting
     * the result.
     */
    private static final int MAX_SIZE = 100000;

    /**
     * truncateList keeps at most this many failure entries per list before they are serialized
     * into popup parameters.
     */
    private static final int MAX_DISPLAY_LIST_SIZE = 100;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering as the grid's data-bind listener makes entryGridBindData run on every bind,
        // which re-applies the price-log operation visibility for the page being shown.
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addDataBindListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        MulComboEdit billType = this.getView().getControl("billtypebiz");
        // The bill-type multi-select is filled before data binding, so its options already exist
        // when saved or default values are bound to it.
        MulComboUtils.fillsWithBill(BizConfigHelper.getEnableSettleJudgeBill(), billType);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String confirmed = (String) this.getView().getPageCache().get("confirmed");
        // Closing is held back only when nothing has been confirmed since the last query or
        // pricing and at least one row still carries a priceinfo_tag. Cancelling here and asking
        // through the closeConfirm callback lets the user decide.
        if (!"true".equals(confirmed) && hasPricedRows()) {
            e.setCancel(true);
            this.getView().showConfirm(FormLang.unconfirmedPriceDataExit(), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("closeConfirm", this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        switch (evt.getCallBackId()) {
        case "closeConfirm":
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                // The flag must be set before close() runs again, or beforeClosed would see the
                // same unconfirmed priced rows, cancel once more and show the prompt in a loop.
                this.getView().getPageCache().put("confirmed", "true");
                this.getView().close();
            }
            break;
        // This callback comes from doPriceAndConfirm when no row is selected. Only Yes runs
        // pricing-and-confirm over every entry row; Cancel does nothing.
        case "priceConfirmAll":
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                this.doBatchPriceAndConfirm();
            }
            break;
        }
    }

    /**
     * 检查当前页面是否存在已取价记录
     * <p> 逻辑说明：<p/>
     * 1.整个表单使用一个分录用于承载单据信息，操作执行都是针对该分录列表执行
     * 2.已取价记录的判断：根据【取价信息】是否存在值来判断是否存在已取价记录。如果存在值则表明是已取价
     */
    private boolean hasPricedRows() {
        IDataModel model = this.getModel();
        // Same test as loadPricedRows, but it returns at the first priced row. An empty entry
        // gives false, so closing an empty page never prompts.
        int rowCount = model.getEntryRowCount("entryentity");
        for (int i = 0; i < rowCount; i++) {
            String priceInfoTag = (String) model.getValue("priceinfo_tag", i);
            if (StringUtils.isNotEmpty(priceInfoTag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 将 passedRows 中标记为通过的行的取价信息和日志清空。
     */
    private void clearPriceInfoForPassedRows(List<SettlePriceValidateResult> validateResults) {
        // Clearing both fields means the row no longer counts as priced: the price-log operation
        // is hidden for it and it no longer makes the page ask before closing. Row positions come
        // from each CoupleInfo's row info, so they must still match the current grid rows.
        IDataModel model = this.getModel();
        for (SettlePriceValidateResult vr : validateResults) {
            for (CoupleInfo couple : vr.getPassedRows()) {
                int rowIndex = couple.getRowInfo().getIndex();
                model.setValue("priceinfo", null, rowIndex);
                model.setValue("priceinfo_tag", null, rowIndex);
            }
        }
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // Grid binding can change the visible page, and operation items are set per row within a
        // page, so visibility is recomputed on every bind.
        this.hidePriceLogOp();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String opKey = event.getOperateKey();
        // Dispatch runs after the framework operation has finished. The query operation is handled
        // by the inherited flow, which calls the overridden doQuery below.
        switch (opKey) {
        case BATCHPRICE_OP_COLUMN:
            this.doBatchPrice();
            break;
        case PRICELOG_VIEW_OP:
            this.doQueryLog(event);
            break;
        case CONFIRM_OP_COLUMN:
            this.doConfirm();
            break;
        case PRICECONFIRM_OP_COLUMN:
            this.doPriceAndConfirm();
            break;
        case BATCHPRICECONFIRM_OP_COLUMN:
            break;
        default:
            break;
        }
    }


    /**
     * 查询按钮点击事件
     * <p> 数值结构说明：<p/>
     * 1. 待取价单据通过组织间结算取价明细来记录
     * 2. 分录的取价结果存放于分录的【priceinfo_tag】字段；非空则表示已取价
     */
    @Override
    protected void doQuery(AfterDoOperationEventArgs event) {
        IDataModel model = this.getModel();
        // The page index is taken before the entry is rebuilt so that the finally block can
        // restore the grid to the same page.
        int pageIndex = this.getCurrentPageIndex();
        // A balance organization is required. The opposite organizations may be empty and are
        // still passed on to the filter builder.
        Set<Long> balanceOrgs = ControlResultHelper.getMultiBaseIds((DynamicObjectCollection) model.getValue("balanceorg_q"));
        Set<Long> oppositeOrgs = ControlResultHelper.getMultiBaseIds((DynamicObjectCollection) model.getValue("oppositeorg_q"));
        if (CommonUtils.collectionIsEmpty(balanceOrgs)) {
            this.getView().showTipNotification(FormLang.noInputSupOrgInfo());
            return;
        }
        // The business bill type multi-select value is split into bill numbers, and at least one
        // is required.
        Set<String> billTypeNums = ControlResultHelper.getMultiSelectSet((String) model.getValue("billtypebiz"));
        if (CommonUtils.collectionIsEmpty(billTypeNums)) {
            this.getView().showTipNotification(FormLang.noInputBusinessBillInfo());
            return;
        }
        Date startDate = (Date) model.getValue("daterange_startdate");
        Date endDate = (Date) model.getValue("daterange_enddate");
        // When the inherited date-range check fails, the query stops before any existing entry
        // rows are removed.
        if (!validateDateRange(startDate, endDate)) {
            return;
        }
        String priceSrc = (String) model.getValue("pricesrc_q");
        String[] billNos = this.parseBillNos();
        // Cast to a primitive boolean, so this relies on the checkbox always holding a value.
        boolean onlyEmptyPrice = (boolean) model.getValue("onlyemptysettleprice");
        // 构建查询组织间结算取价明细所需的过滤条件
        List<QFilter> filters = buildCommonQueryFilters(balanceOrgs, oppositeOrgs, billTypeNums, priceSrc, billNos, onlyEmptyPrice);

        // Old rows are removed before the query runs. A query that finds nothing therefore leaves
        // the grid empty rather than showing stale data.
        model.deleteEntryData("entryentity");
        // 查询操作时清空确认标志
        this.getView().getPageCache().put("confirmed", null);
        try {
            // 一次性查询所有必要字段，避免后续多次查询
            DynamicObjectCollection priceDetails = QueryServiceHelper.query("ism_settlepricedetail", PRICE_DETAIL_SELECT_FIELDS,
                    filters.toArray(new QFilter[0]), null, MAX_SIZE + 1);
            // finally still runs on this early return, so the page index is restored and the
            // now-empty grid is refreshed.
            if (priceDetails == null || priceDetails.isEmpty()) {
                this.getView().showTipNotification(FormLang.noQueryData());
                return;
            }
            // The detail query asked for one more row than the cap, so a larger size means the
            // real result was bigger than MAX_SIZE.
            if (priceDetails.size() > MAX_SIZE) {
                throw new KDBizException(FormLang.exceedMaxCount());
            }
            // 按关联单据类型分组关联单据ID，后续按类型批量查询
            Map<String, Set<Long>> srcBillIdsByType = new HashMap<>(16);
            for (DynamicObject detail : priceDetails) {
                long srcId = detail.getLong("srcid");
                // Details without a source bill id have no source bill to look up. They also never
                // reach validSrcIds, so they are dropped later.
                if (srcId == 0) {
                    continue;
                }
                String typeNumber = detail.getString("sourcetype");
                // Ids are grouped by source bill type, so each type's bills are fetched with a
                // single query in filterAndQuerySrcBills.
                CommonUtils.mapGetSetValue(srcBillIdsByType, typeNumber).add(srcId);
            }
            // 构建字段映射配置，后续根据此配置查询并过滤关联单据，收集业务日期与分录字段
            SettlePriceFieldMapCfg fieldMapCfg = SettlePriceFieldMapCfg.build(srcBillIdsByType.keySet());
            Map<Long, Date> validSrcMap = new HashMap<>(16);
            Map<Long, DynamicObject> srcEntryMap = new HashMap<>(16);
            // After this call validSrcMap holds only source bills that passed the id, charge-off
            // and date filters, mapped to a business date that may be null. srcEntryMap is keyed
            // by source entry id.
            filterAndQuerySrcBills(srcBillIdsByType, startDate, endDate, fieldMapCfg, validSrcMap, srcEntryMap);
            // 根据关联单据id按结算日志状态过滤
            Set<Long> validSrcIds = OrgSettlePriceHelper.filterBySettleLogStatus(validSrcMap.keySet());
            // 取生成状态为 A 的结算日志，按单据id索引
            Map<Long, DynamicObject> settleLogByBillId = OrgSettlePriceHelper.filterBySettleLogStatusWithDetail(validSrcIds,
                    new QFilter("createstatus", "=", "A"));
            // 收集虚拟单据id 并根据单据类型分组
            Map<String, Set<Long>> virtualEntryIdsByType = collectVirtualBillEntryIds(priceDetails, validSrcIds);
            // The config is extended with the virtual bill types before queryVirtualBills asks for
            // their field keys.
            fieldMapCfg.loadMore(virtualEntryIdsByType.keySet());
            // The result is keyed by virtual bill entry id, which is why rows look it up through
            // getVirtualBillEntryId rather than by bill id.
            Map<Long, DynamicObject> virtualBillMap = queryVirtualBills(virtualEntryIdsByType, fieldMapCfg);
            // 构建单据，按日期+单据编号排序
            List<DynamicObject> validDetails = new ArrayList<>();
            for (DynamicObject detail : priceDetails) {
                long srcId = detail.getLong("srcid");
                // Only details whose source bill survived both the bill filters and the settle-log
                // status filter go into the grid.
                if (validSrcIds.contains(srcId)) {
                    validDetails.add(detail);
                }
            }
            // All details can be filtered away even after the first query returned rows, so
            // emptiness is checked again.
            if (validDetails.isEmpty()) {
                this.getView().showTipNotification(FormLang.noQueryData());
                return;
            }
            // Rows are ordered by business day, newest first, then by source bill number in
            // descending order. A row with no date goes after every dated row. When neither row
            // has a date, the bill number decides.
            validDetails.sort((a, b) -> {
                Date biztimeA = validSrcMap.get(a.getLong("srcid"));
                Date biztimeB = validSrcMap.get(b.getLong("srcid"));
                // 按天比较业务日期（降序），无日期的排在后面
                if (biztimeA == null && biztimeB == null) {
                    // 双方都无日期，跳过
                } else if (biztimeA == null) {
                    return 1;
                } else if (biztimeB == null) {
                    return -1;
                } else {
                    // Integer division of epoch milliseconds by 86,400,000 gives a day count on
                    // UTC boundaries. For example, dayA 19000 and dayB 19001 give compare(19001,
                    // 19000) = 1, so a sorts after b. Two times on the same UTC day tie and fall
                    // through to the bill number.
                    long dayA = biztimeA.getTime() / (1000L * 60 * 60 * 24);
                    long dayB = biztimeB.getTime() / (1000L * 60 * 60 * 24);
                    if (dayB != dayA) {
                        return Long.compare(dayB, dayA);
                    }
                }
                String billNoA = a.getString("sourcenum");
                String billNoB = b.getString("sourcenum");
                // A null bill number is compared as an empty string, so it sorts after every
                // non-empty number in this descending order.
                if (billNoA == null) {
                    billNoA = "";
                }
                if (billNoB == null) {
                    billNoB = "";
                }
                return billNoB.compareTo(billNoA);
            });

            // ---- 一次性收集所有字段写入 ----
            TableValueSetter vs = new TableValueSetter();
            for (DynamicObject detail : validDetails) {
                long srcId = detail.getLong("srcid");
                // 内部交易取价字段赋值
                loadInternalTradePriceFields(vs, detail);
                // 赋值业务日期字段
                vs.addField("biztime", new Object[]{validSrcMap.get(srcId)});
                // 赋值虚拟单据字段
                long entryId = this.getVirtualBillEntryId(detail);
                loadVirtualBillFields(vs, virtualBillMap.get(entryId));
                // 赋值关联单据分录字段
                DynamicObject srcEntry = srcEntryMap.get(detail.getLong("srcentryid"));
                loadSrcBillEntryFields(vs, srcEntry);
                // 赋值结算路径信息
                long matchBillId = detail.getLong("supplybillid");
                if (matchBillId == 0L) {
                    matchBillId = detail.getLong("demandbillid");
                }
                DynamicObject settleLog = matchBillId != 0L ? settleLogByBillId.get(matchBillId) : null;
                if (settleLog != null) {
                    vs.addField("settlerelation", new Object[]{settleLog.get("settlerelation")});
                    vs.addField("settlepath", new Object[]{settleLog.get("settlepath")});
                } else {
                    addEmptyFields(vs, "settlerelation", "settlepath");
                }
            }
            // 一次性批量写入分录
            ((kd.bos.entity.datamodel.AbstractFormDataModel) model).batchCreateNewEntryRow("entryentity", vs);
        } catch (KDBizException e) {
            logger.error("queryFailed:", e);
            throw new KDBizException(e.getMessage());
        } catch (Exception e) {
            logger.error("queryFailed:", e);
            throw new KDBizException(FormLang.queryFailed());
        } finally {
            // finally also runs on the early returns inside try, so every outcome restores the
            // page index and refreshes the grid.
            this.setCurrentPageIndex(event.getOperateKey(), pageIndex);
            this.getView().updateView("entryentity");
        }
    }

    /**
     * 收集内部交易明细表中关联的虚拟单据的id，并根据其类型进行分组
     */
    private Map<String, Set<Long>> collectVirtualBillEntryIds(DynamicObjectCollection priceDetails, Set<Long> validSrcIds) {
        // Collects virtual bill ids, not entry ids, for details whose source bill is valid. The
        // supply bill and its type come first; otherwise the demand bill and type are used. For
        // example, supplybillid 0 and demandbillid 88 with a demand type put 88 under that demand
        // type. A zero id or an empty type adds nothing.
        Map<String, Set<Long>> billIdsByType = new HashMap<>(16);
        for (DynamicObject detail : priceDetails) {
            long srcId = detail.getLong("srcid");
            if (!validSrcIds.contains(srcId)) {
                continue;
            }
            // 供应方优先，否则取需求方虚拟单据ID
            long billId;
            String typeNumber;
            long supplyBillId = detail.getLong("supplybillid");
            if(supplyBillId != 0) {
                billId = supplyBillId;
                typeNumber = detail.getString("supplytype");
            } else {
                billId = detail.getLong("demandbillid");
                typeNumber = detail.getString("demandtype");
            }
            if(billId != 0 && StringUtils.isNotEmpty(typeNumber)) {
                CommonUtils.mapGetSetValue(billIdsByType, typeNumber).add(billId);
            }
        }
        return billIdsByType;
    }

    /**
     * 获取当前内部交易明细所关联虚拟单据中分录的id
     * @param detail 内部交易明细单据体
     */
    private long getVirtualBillEntryId(DynamicObject detail) {
        long supplyEntryId = detail.getLong("supplierentryid");
        // Supply entry id first, demand entry id when the supply one is 0. The result is the key
        // into queryVirtualBills' map.
        return supplyEntryId != 0 ? supplyEntryId : detail.getLong("demandentryid");
    }

    /**
     * 要查询的虚拟单据模型字段，字段取自 SettlePriceFieldMapCfg
     */
    private static final String[] VIRTUAL_BILL_MODEL_FIELDS = {
            "istax", "price", "priceandtax", "settlecy", "exratedate"
    };

    /**
     * 批量查询虚拟单据及其分录数据
     * @param billIdsByType 要查询的虚拟单据分组id
     * @param fieldMapCfg 字段映射配置
     */
    private Map<Long, DynamicObject> queryVirtualBills(Map<String, Set<Long>> billIdsByType, SettlePriceFieldMapCfg fieldMapCfg) {
        // Runs one query per virtual bill type and filters by bill id. Each returned row stands
        // for one bill entry, with its entry id and its sequence aliased as entryseq, so a bill
        // with several entries fills several map keys.
        Map<Long, DynamicObject> result = new HashMap<>(16);
        for (Map.Entry<String, Set<Long>> entry : billIdsByType.entrySet()) {
            String billType = entry.getKey();
            Set<Long> billIds = entry.getValue();
            if (billIds.isEmpty()) {
                continue;
            }
            // Each type is registered before its entry and field keys are read from the config.
            fieldMapCfg.requireBill(billType);
            String entryKey = fieldMapCfg.getRequiredFieldKey(billType, "billentry");
            String mappedFields = fieldMapCfg.buildSelectFields(billType, VIRTUAL_BILL_MODEL_FIELDS);
            String selectFields = entryKey + ".id," + entryKey + ".seq as entryseq";
            // When no model field maps for the type, only the entry id and sequence are selected,
            // and the later reads fall back to their null defaults.
            if (StringUtils.isNotEmpty(mappedFields)) {
                selectFields += "," + mappedFields;
            }
            DynamicObjectCollection bills = QueryServiceHelper.query(billType, selectFields,
                    new QFilter[]{new QFilter("id", "in", billIds)}, null, MAX_SIZE + 1);
            if (bills != null) {
                // The per-type query also asked for MAX_SIZE + 1 rows, so a larger result stops
                // the whole query with the row-cap error.
                if (bills.size() > MAX_SIZE) {
                    throw new KDBizException(FormLang.exceedMaxCount());
                }
                for (DynamicObject bill : bills) {
                    result.put(bill.getLong(entryKey + ".id"), bill);
                }
            }
        }
        return result;
    }

    /**
     * 加载虚拟单据字段值
     * @param vs TableValueSetter 累加器
     * @param virtualBill 虚拟单据
     */
    private void loadVirtualBillFields(TableValueSetter vs, DynamicObject virtualBill) {
        // Without a matching virtual bill the tax flag, old prices, sequence, currency and rate
        // date get empty cells for this detail.
        if (virtualBill == null) {
            addEmptyFields(vs, "istax", "settleprice_old", "settletaxprice_old", "entryseq", "settlecurrency", "exratedate");
            return;
        }
        // 赋值 是否含税、结算原币不含税单价、结算原币含税单价、分录序号、结算币别、汇率日期字段值
        vs.addField("istax", new Object[]{virtualBill.get("istax") == null ? Boolean.FALSE : virtualBill.get("istax")});
        vs.addField("settleprice_old", new Object[]{getDecimalValue(virtualBill, "price")});
        vs.addField("settletaxprice_old", new Object[]{getDecimalValue(virtualBill, "priceandtax")});
        vs.addField("entryseq", new Object[]{virtualBill.getInt("entryseq")});
        vs.addField("settlecurrency", new Object[]{getBaseDataValue(virtualBill, "settlecy")});
        vs.addField("exratedate", new Object[]{virtualBill.get("exratedate")});
    }

    /**
     * 获取基础资料值，为空时返回 0L
     * @param obj 取值对象
     * @param key 要获取值的属性所属标识
     */
    private Object getBaseDataValue(DynamicObject obj, String key) {
        // Base-data cells get 0L rather than null when the value is absent. This differs from
        // addEmptyFields, which writes null when the whole record is missing.
        Object value = obj.get(key);
        return value == null ? 0L : value;
    }

    /**
     * 过滤策略：日期（业务日期）、是否冲销、是否被冲销字段
     * @param srcBillIdsByType 关联单据分类id集合
     * @param startDate 业务日期起
     * @param endDate 业务日期止
     * @param fieldMapCfg 单据字段映射配置
     * @param validSrcMap 收集有效的关联单据 id 和单据日期；
     * @param srcEntryMap 收集有效的关联单据分录，分录id-分录数据
     */
    private void filterAndQuerySrcBills(Map<String, Set<Long>> srcBillIdsByType, Date startDate, Date endDate,
                                        SettlePriceFieldMapCfg fieldMapCfg, Map<Long, Date> validSrcMap, Map<Long, DynamicObject> srcEntryMap) {
        // For each source bill type, queries bills by id together with the entry id aliased as
        // entryid, the business date aliased as biztime when mapped, and the mapped material
        // fields. One row comes back per bill entry.
        for (Map.Entry<String, Set<Long>> entry : srcBillIdsByType.entrySet()) {
            String billType = entry.getKey();
            Set<Long> billIds = entry.getValue();
            if (billIds.isEmpty()) {
                continue;
            }
            fieldMapCfg.requireBill(billType);
            // 构建基础select + 模型层公共字段
            String entryKey = fieldMapCfg.getRequiredFieldKey(billType, "billentry");
            // The business-date key may be empty for a type. In that case the date range is not
            // applied to that type and its rows carry no date.
            String biztimeField = fieldMapCfg.getFieldKey(billType, "biztime");
            String mappedFields = fieldMapCfg.buildSelectFields(billType, SRC_BILL_MODEL_FIELDS);
            StringBuilder selectBuilder = new StringBuilder();
            selectBuilder.append("id,").append(entryKey).append(".id as entryid");
            if (StringUtils.isNotEmpty(biztimeField)) {
                selectBuilder.append(",").append(biztimeField).append(" as biztime");
            }
            if (StringUtils.isNotEmpty(mappedFields)) {
                selectBuilder.append(",").append(mappedFields);
            }
            // 构建查询过滤条件
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("id", "in", billIds));
            // Charge-off filters are added only when the entity's metadata declares these
            // properties, so bill types without charge-off fields are not filtered on them.
            if (EntityMetadataCache.getDataEntityType(billType).getProperties().containsKey("ischargeoff")) {
                filters.add(new QFilter("ischargeoff", "=", false));
            }
            if (EntityMetadataCache.getDataEntityType(billType).getProperties().containsKey("ischargeoffed")) {
                filters.add(new QFilter("ischargeoffed", "=", false));
            }
            // Both bounds are inclusive and each applies on its own, so a range with only a start
            // or only an end still filters.
            if (startDate != null && StringUtils.isNotEmpty(biztimeField)) {
                filters.add(new QFilter(biztimeField, ">=", startDate));
            }
            if (endDate != null && StringUtils.isNotEmpty(biztimeField)) {
                filters.add(new QFilter(biztimeField, "<=", endDate));
            }
            DynamicObjectCollection bills = QueryServiceHelper.query(billType,
                    selectBuilder.toString(), filters.toArray(new QFilter[0]), null, MAX_SIZE + 1);
            if (bills != null) {
                if (bills.size() > MAX_SIZE) {
                    throw new KDBizException(FormLang.exceedMaxCount());
                }
                for (DynamicObject bill : bills) {
                    long srcId = bill.getLong("id");
                    // Read through safeGetValue with a null default because the biztime column
                    // exists only when the type maps a business date. A bill with several entries
                    // writes the same date several times.
                    Date biztime = (Date) OrgSettlePriceHelper.safeGetValue(bill, "biztime", null);
                    validSrcMap.put(srcId, biztime);
                    // 按分录id保存关联单据分录数据
                    long entryId = bill.getLong("entryid");
                    // A row with entry id 0 carries no entry data to store. Its bill still counts
                    // as valid through validSrcMap.
                    if (entryId != 0) {
                        srcEntryMap.put(entryId, bill);
                    }
                }
            }
        }
    }

    /**
     * 加载关联单据分录字段值
     * @param vs TableValueSetter 累加器
     * @param srcEntry 关联单据分录数据
     */
    private void loadSrcBillEntryFields(TableValueSetter vs, DynamicObject srcEntry) {
        // With no source entry, material, aux property, unit and quantity get empty cells. A null
        // quantity becomes ZERO.
        if (srcEntry == null) {
            addEmptyFields(vs, "material", "auxpty", "unit", "qty");
            return;
        }
        vs.addField("material", new Object[]{getBaseDataValue(srcEntry, "material")});
        vs.addField("auxpty", new Object[]{getBaseDataValue(srcEntry, "auxpty")});
        vs.addField("unit", new Object[]{getBaseDataValue(srcEntry, "unit")});
        java.math.BigDecimal qty = srcEntry.getBigDecimal("qty");
        vs.addField("qty", new Object[]{qty == null ? java.math.BigDecimal.ZERO : qty});
    }

    /**
     * 为跳过的字段添加空值，保持后续行的列对齐
     * @param vs TableValueSetter 累加器
     * @param fields 字段标识
     */
    private void addEmptyFields(TableValueSetter vs, String... fields) {
        // Writes exactly one null per named field, keeping this row's column counts equal to those
        // of rows that had data.
        for (String field : fields) {
            vs.addField(field, new Object[]{null});
        }
    }

    /**
     * 获取BigDecimal值，为空时返回0
     * @param obj 取值对象
     * @param key 要获取值的属性所属标识
     */
    private BigDecimal getDecimalValue(DynamicObject obj, String key) {
        BigDecimal value = obj.getBigDecimal(key);
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * 要查询的关联单据模型字段，字段取自 SettlePriceFieldMapCfg
     */
    private static final String[] SRC_BILL_MODEL_FIELDS = {
            "material", "unit", "qty", "auxpty"
    };

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // A thread-local flag set explicitly to false skips handling, while null or true lets it
        // run. This guard keeps the price write-backs that go through DataChangeHelper.setValue
        // with false from starting manual pricing again for the same row.
        Boolean trigger = DataChangeHelper.triggerChangeEventLocal.get();
        if (trigger != null && !trigger) {
            return;
        }
        String propName = e.getProperty().getName();
        switch (propName) {
        // Editing either the tax-exclusive or the tax-inclusive settle price re-prices just that
        // row as a manual price.
        case "settleprice":
        case "settletaxprice":
            this.onSettlePriceChanged(e);
            break;
        default:
            break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();
        switch (key) {
        // Each organization F7 excludes what is already chosen in the other organization field, so
        // one organization cannot be both the balance side and the opposite side.
        case "balanceorg_q":
            this.beforeSelectOrg(event, "oppositeorg_q");
            break;
        case "oppositeorg_q":
            this.beforeSelectOrg(event, "balanceorg_q");
            break;
        default:
            super.beforeF7Select(event);
            break;
        }
    }

    private void beforeSelectOrg(BeforeF7SelectEvent event, String excludeOrgKey) {
        ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
        List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
        // 去掉 id = -1 的过滤条件
        List<QFilter> filters = qFilters.stream().filter(f -> !"id = -1".equals(f.toString())).collect(Collectors.toList());
        // 按当前表单的组织权限过滤
        List<Long> permissionOrgIds = BizConfigHelper.getPermissionOrg(FORM_ID);
        // 排除另一组织字段中已选的组织
        Set<Long> excludeOrgIds = ControlResultHelper.getMultiBaseIds((DynamicObjectCollection) this.getModel().getValue(excludeOrgKey));
        if (CommonUtils.collectionIsNotEmpty(excludeOrgIds)) {
            // For example, permitted organizations {1, 2, 3} with {2} chosen in the other field
            // leave the list filtered to id in {1, 3}.
            permissionOrgIds.removeAll(excludeOrgIds);
        }
        filters.add(new QFilter("id", "in", permissionOrgIds));
        param.getListFilterParameter().setQFilters(filters);
    }

    // 批量取价
    private void doBatchPrice() {
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        int[] selectedRows = entryGrid.getSelectRows();
        // Batch pricing works only on selected rows. With no selection it shows a tip and changes
        // nothing.
        if (selectedRows == null || selectedRows.length == 0) {
            this.getView().showTipNotification(FormLang.plsSelectExecuteRows());
            return;
        }
        this.doPrice(selectedRows, false);
    }

    /**
     * 对单行执行手工取价
     * @param rowIndex 操作的分录行
     */
    private void executeManualPrice(int rowIndex) {
        // Manual pricing runs the same pipeline as batch pricing for a single row, with isManual
        // passed to the executor and chosen for the success message.
        this.doPrice(new int[]{rowIndex}, true);
    }

    /**
     * Clearing the flag makes closing ask again, because fresh prices are not yet confirmed.
     */
    private void doPrice(int[] rowIndices, boolean isManual) {
        // 执行手工取价和批量取价操作时清空确认标志
        this.getView().getPageCache().put("confirmed", null);
        IDataModel model = this.getModel();
        // 按单据分组分录，每行携带 DynamicObject 引用
        Map<Long, List<SettlePriceRowInfo>> pricedDataMap = new HashMap<>(16);
        // 收集所有单据编号，用于统计单据总数
        Set<String> allSourceNums = new HashSet<>(rowIndices.length);
        // Rows are grouped by source bill id, keeping each row's grid index. Distinct bill numbers
        // are counted for the popup total: rows 0, 1 and 2 where rows 0 and 1 share a sourcenum
        // give a totalCount of 2.
        for (int rowIndex : rowIndices) {
            DynamicObject rowEntry = model.getEntryRowEntity("entryentity", rowIndex);
            long srcId = rowEntry.getLong("srcid");
            pricedDataMap.computeIfAbsent(srcId, k -> new ArrayList<>(16))
                    .add(new SettlePriceRowInfo(rowIndex, rowEntry));
            allSourceNums.add(rowEntry.getString("sourcenum"));
        }
        // The executor prices and validates each batch. The batch size comes from the ISM
        // parameter via getBatchSize.
        BizBatchProcessor<List<SettlePriceRowInfo>, SettlePriceValidateResult> batchProcessor = new BizBatchProcessor<>(
                new SettlePriceBatchExecutor(isManual), this.getBatchSize());
        // 按取价来源分组：先仅实际成本取价的单据，再仅其它取价的单据，最后两者兼有的单据
        List<Set<Long>> splitByPriceSource = sortByPriceSource(pricedDataMap);
        // 按批量执行
        for (Set<Long> srcIds : splitByPriceSource) {
            // Each bill's rows are added together in one addAndExec call, in the fixed order
            // actual-cost-only, other-source-only, then mixed.
            for (Long srcId : srcIds) {
                List<SettlePriceRowInfo> priceRowInfos = pricedDataMap.get(srcId);
                batchProcessor.addAndExec(priceRowInfos);
            }
        }
        List<SettlePriceValidateResult> validateResults = batchProcessor.doProcess();
        // 合并所有批次结果，统一弹窗
        SettlePriceValidateResult mergedValidateResult = mergeValidateResults(validateResults);
        // Failures are shown in a modal with counts and at most 100 entries per list. Processing
        // then goes on, so the rows that passed are still written.
        if (mergedValidateResult.hasErrors()) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("ism_settlevalidate");
            showParameter.getCustomParams().put("totalCount", allSourceNums.size());
            showParameter.getCustomParams().put("failCount", mergedValidateResult.getFailCount());
            showParameter.getCustomParams().put("billFailList",
                    SerializationUtils.toJsonString(truncateList(mergedValidateResult.getBillFailList())));
            showParameter.getCustomParams().put("entryFailList",
                    SerializationUtils.toJsonString(truncateList(mergedValidateResult.getEntryFailList())));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption(FormLang.batchPriceValidateCaption());
            this.getView().showForm(showParameter);
        }
        // With no passed rows the grid is not refreshed and no success message appears.
        if (mergedValidateResult.getPassedRows().isEmpty()) {
            return;
        }
        // 合并完成后一次性赋值
        this.applyPriceResultToModel(mergedValidateResult);
        // 收集已取价行
        Set<Integer> priced = this.loadPricedRows();
        for (CoupleInfo couple : mergedValidateResult.getPassedRows()) {
            RePriceInfo info = couple.getRePriceInfo();
            if(info != null) {
                priced.add(couple.getRowInfo().getIndex());
            }
        }
        // Visibility is recomputed from the model, where applyPriceResultToModel has just set
        // priceinfo_tag on the passed rows.
        this.hidePriceLogOp();
        this.getView().updateView("entryentity");
        // The success notification appears only when no batch reported errors. Otherwise the
        // validation popup is the only feedback.
        if (!mergedValidateResult.hasErrors()) {
            if (isManual) {
                this.getView().showSuccessNotification(FormLang.manualPriceComplete());
            } else {
                this.getView().showSuccessNotification(FormLang.batchPriceComplete());
            }
        }
    }

    /**
     * 将批量取价校验并计算的结果赋值到对应的分录
     * @param validateResult 取价校验结果
     */
    private void applyPriceResultToModel(SettlePriceValidateResult validateResult) {
        // Rows without a RePriceInfo are skipped. Zero ids for tax rate and price rule are written
        // as null so the base-data fields stay empty.
        IDataModel model = this.getModel();
        for (CoupleInfo coupleInfo : validateResult.getPassedRows()) {
            RePriceInfo tag = coupleInfo.getRePriceInfo();
            if (tag == null) {
                continue;
            }
            int rowIndex = coupleInfo.getRowInfo().getIndex();
            // 赋值字段的值
            model.setValue("taxrate", tag.getTaxrateId() != 0 ? tag.getTaxrateId() : null, rowIndex);
            // Prices are written through DataChangeHelper with false, which together with the
            // propertyChanged guard keeps the write from setting off manual pricing again.
            DataChangeHelper.setValue(model, "settleprice", tag.getSettlePrice(), rowIndex, false);
            DataChangeHelper.setValue(model, "settletaxprice", tag.getSettleTaxPrice(), rowIndex, false);
            model.setValue("settlepricesrc", tag.getSettleSource(), rowIndex);
            model.setValue("pricerule", tag.getPriceRuleId() != 0 ? tag.getPriceRuleId() : null, rowIndex);
            // A result that failed pricing is still written, with "F", and still gets a
            // priceinfo_tag. It therefore counts as priced for the log and the close prompt, but
            // doConfirm skips it because it needs "S".
            if (tag.isResult()) {
                model.setValue("result", "S", rowIndex);
            } else {
                model.setValue("result", "F", rowIndex);
            }
            model.setValue("pricemode", tag.getPriceMode(), rowIndex);
            // 保存取价完整信息到取价信息字段(供查看价格日志和确认时使用)
            String priceInfoJson = JSONObject.toJSONString(tag);
            model.setValue("priceinfo", priceInfoJson, rowIndex);
            model.setValue("priceinfo_tag", priceInfoJson, rowIndex);
        }
    }

    /**
     * 合并多个批次的验证结果为一个统一的 SettlePriceValidateResult
     */
    private static SettlePriceValidateResult mergeValidateResults(List<SettlePriceValidateResult> validateResults) {
        // Concatenates the rows and failure lists of all batches and unions the field-mapping sets
        // per key. For failedRows, a key present in several batches keeps the value from the last
        // one.
        SettlePriceValidateResult merged = new SettlePriceValidateResult();
        for (SettlePriceValidateResult vr : validateResults) {
            merged.getRowCoupleMap().addAll(vr.getRowCoupleMap());
            merged.getPassedRows().addAll(vr.getPassedRows());
            merged.getFailedRows().putAll(vr.getFailedRows());
            merged.getBillFailList().addAll(vr.getBillFailList());
            merged.getEntryFailList().addAll(vr.getEntryFailList());
            if (vr.getFieldMappings() != null) {
                for (Map.Entry<String, Set<String>> entry : vr.getFieldMappings().entrySet()) {
                    merged.getFieldMappings().computeIfAbsent(entry.getKey(), k -> new HashSet<>()).addAll(entry.getValue());
                }
            }
        }
        return merged;
    }

    private static <T> List<T> truncateList(List<T> list) {
        // Lists of 100 or fewer are returned as they are. Longer ones are copied to their first
        // 100 items, so 250 entries become 100.
        if (list.size() <= MAX_DISPLAY_LIST_SIZE) {
            return list;
        }
        return new ArrayList<>(list.subList(0, MAX_DISPLAY_LIST_SIZE));
    }

    /**
     * 【结算价格】字段变更时触发手工取价动作
     * @param e 变更事件参数对象
     */
    private void onSettlePriceChanged(PropertyChangedArgs e) {
        // Only the first change-set entry's row is re-priced. A change that carries several rows
        // prices only that first one.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        this.executeManualPrice(rowIndex);
    }

    /**
     * 控制分录中查看价格日志操作项的显隐
     * <p> 逻辑步骤：<p/>
     * 1. 遍历当前页的分录行，已取价的行显示查看价格日志操作项，其余行隐藏
     * 2. 操作项按当前页内的行号控制
     * 注：初次加载数据或者点击分页组件时，会触发entryGridBindData事件
     */
    private void hidePriceLogOp() {
        // Operation items are addressed by row index within the current page, so global indexes
        // are mapped onto the page. For example, page size 20, page 3 and 45 rows give start 40
        // and end 45, so global rows 40 to 44 map to page rows 0 to 4.
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        List<String> opIds = Collections.singletonList(PRICELOG_VIEW_OP);
        Set<Integer> priced = this.loadPricedRows();
        int totalRowCount = this.getModel().getEntryRowCount("entryentity");
        int pageSize = entryGrid.getPageRow();
        // The page index is treated as 1-based, hence the minus one when computing the first
        // global row.
        int currentPage = entryGrid.getEntryState().getCurrentPageIndex();
        int startIndex = (currentPage - 1) * pageSize;
        int endIndex = Math.min(startIndex + pageSize, totalRowCount);
        for (int globalIndex = startIndex; globalIndex < endIndex; globalIndex++) {
            int pageRowIndex = globalIndex - startIndex;
            if (priced.contains(globalIndex)) {
                entryGrid.showOperateItems(PRICELOG_OP_COLUMN, pageRowIndex, opIds);
            } else {
                entryGrid.hideOperateItems(PRICELOG_OP_COLUMN, pageRowIndex, opIds);
            }
        }
    }

    /**
     * 获取模型中已取价的分录行索引
     */
    private Set<Integer> loadPricedRows() {
        // A row counts as priced exactly when its priceinfo_tag is non-empty. The returned indexes
        // are global positions in the entry, not positions within a page.
        Set<Integer> result = new HashSet<>();
        IDataModel model = this.getModel();
        int rowCount = model.getEntryRowCount("entryentity");
        for (int i = 0; i < rowCount; i++) {
            String priceInfoTag = (String) model.getValue("priceinfo_tag", i);
            if (StringUtils.isNotEmpty(priceInfoTag)) {
                result.add(i);
            }
        }
        return result;
    }

    /**
     * 查看价格日志时从分录直接携带的字段列表
     */
    private static final String[] LOG_CARRY_FIELDS = {
            "sourcetype", "sourcenum", "srcid", "srcentryid", "supply", "demand",
            "supplytype", "supplynum", "demandtype", "demandnum", "material", "auxpty",
            "supplybillid", "supplierentryid", "demandbillid", "demandentryid",
            "settlepath", "settlerelation", "groupnumber", "groupseq"
    };

    /**
     * 查看价格日志执行方法
     * @param event 操作数据集合
     */
    private void doQueryLog(AfterDoOperationEventArgs event) {
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // Only the first selected row is shown. With nothing selected the method returns without a
        // message.
        int[] selectedRows = entryGrid.getSelectRows();
        if (selectedRows == null || selectedRows.length == 0) {
            return;
        }
        int rowIndex = selectedRows[0];
        IDataModel model = this.getModel();
        // 构建跳转参数：从分录数据直接读取字段值，避免额外 DB 查询
        Map<String, Object> rowMap = new HashMap<>(32);
        for (String field : LOG_CARRY_FIELDS) {
            Object value = model.getValue(field, rowIndex);
            // Base-data values are replaced by their primary keys so the map serializes to plain
            // values.
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            rowMap.put(field, value);
        }
        // 读取 priceinfo_tag 取价结果字段
        String priceInfoTag = (String) model.getValue("priceinfo_tag", rowIndex);
        // The price details come from the stored JSON and are added on top of the copied row
        // fields. The operation date is the moment the log is opened.
        if (StringUtils.isNotEmpty(priceInfoTag)) {
            try {
                RePriceInfo tag = JSONObject.parseObject(priceInfoTag, RePriceInfo.class);
                rowMap.put("pricerule", tag.getPriceRuleId());
                rowMap.put("settlepricesrc", tag.getSettleSource());
                rowMap.put("currency", tag.getPricingCurrency());
                rowMap.put("unit", tag.getPricingUnit());
                rowMap.put("price", tag.getPrice());
                rowMap.put("taxandprice", tag.getTaxPrice());
                rowMap.put("costamount", tag.getCostPricing());
                rowMap.put("settlecurrency", tag.getSettleCurrency());
                rowMap.put("exratedate", tag.getExrateDate());
                rowMap.put("settleunit", tag.getSettleUnit());
                rowMap.put("settleprice", tag.getSettlePrice());
                rowMap.put("settletaxprice", tag.getSettleTaxPrice());
                rowMap.put("taxrate", tag.getTaxrateId());
                rowMap.put("addnratio", tag.getAddnRatio());
                rowMap.put("addnfixedprice", tag.getAddnFixedPrice());
                rowMap.put("pricemode", tag.getPriceMode());
                rowMap.put("result", tag.isResult() ? "S" : "F");
                rowMap.put("failreason", tag.getFailReason());
                rowMap.put("operator", tag.getOperatorId());
                rowMap.put("operatedate", new java.util.Date());
            } catch (Exception e) {
                // 解析失败不影响跳转，日志单缺少部分信息即可
                logger.info("解析priceinfo_tag失败", e);
            }
        }
        // The log form opens in a new main tab and gets the row map as a JSON string with the
        // fromLink flag.
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId("ism_orgpricelog");
        showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParam.getCustomParams().put("fromLink", true);
        showParam.getCustomParams().put("rowData", SerializationUtils.toJsonString(rowMap));
        this.getView().showForm(showParam);
    }
    /**
     * 确认执行方法
     * <p> 分录数据结构展示说明：<p/>
     * 1. 取价完成的数据为分录中的【价格信息】字段有值
     * 2. 剔除取价失败的，仅对取价成功的数据进行确认
     * 3. 通过分录封装SettlePriceRowInfo对象，便于后续取用
     */
    private void doConfirm() {
        IDataModel model = this.getModel();
        int rowCount = model.getEntryRowCount("entryentity");
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        int[] selectedRows = entryGrid.getSelectRows();
        // 确定待操作行：有选中行取选中行，否则取已取价行
        Set<Integer> targetRows;
        if (selectedRows != null && selectedRows.length > 0) {
            targetRows = new HashSet<>(selectedRows.length);
            for (int row : selectedRows) {
                targetRows.add(row);

            }
        } else {
            targetRows = this.loadPricedRows();
        }
        if (targetRows.isEmpty()) {
            this.getView().showTipNotification(FormLang.noDataToConfirm());
            return;
        }
        // 收集待确认的已取价分录，按单据分组
        Map<Long, List<SettlePriceRowInfo>> pricedDataMap = new HashMap<>(16);
        // Indexes at or beyond the current row count are dropped, so stale selections past the end
        // of the entry are ignored.
        int[] pricedIndexes = targetRows.stream().mapToInt(Integer::intValue).filter(i -> i < rowCount).toArray();
        for (int rowIndex : pricedIndexes) {
            DynamicObject rowEntry = model.getEntryRowEntity("entryentity", rowIndex);
            // 只允许取价成功的行执行确认
            if (!"S".equals(rowEntry.getString("result")) || StringUtils.isEmpty(rowEntry.getString("priceinfo_tag"))) {
                continue;
            }
            long srcId = rowEntry.getLong("srcid");
            List<SettlePriceRowInfo> srcPricedData = pricedDataMap.computeIfAbsent(srcId, k -> new ArrayList<>(16));
            srcPricedData.add(new SettlePriceRowInfo(rowIndex, rowEntry));
        }
        if (pricedDataMap.isEmpty()) {
            this.getView().showTipNotification(FormLang.noDataToConfirm());
            return;
        }
        try {
            // 批次ID
            long batchId = DB.genLongId("ism_orgsettleprice");
            this.getView().getPageCache().put("batchid", String.valueOf(batchId));
            // 分批执行确认
            BizBatchProcessor<List<SettlePriceRowInfo>, SettlePriceValidateResult> batchProcessor =
                    new BizBatchProcessor<>(new SettlePriceConfirmExecutor(batchId), this.getBatchSize());
            // 按取价来源分组后依次执行
            List<Set<Long>> splitByPriceSource = this.sortByPriceSource(pricedDataMap);
            for (Set<Long> srcIds : splitByPriceSource) {
                for (Long srcId : srcIds) {
                    List<SettlePriceRowInfo> priceRowInfos = pricedDataMap.get(srcId);
                    batchProcessor.addAndExec(priceRowInfos);
                }
            }
            List<SettlePriceValidateResult> validateResults = batchProcessor.doProcess();
            // The progress form is opened first. The flag and clearing then mark the rows as done,
            // so they are not confirmed twice and closing no longer asks.
            this.showMergedConfirmResult(validateResults, batchId);
            // 设置确认标志，关闭表单时不再提示未确认数据
            this.getView().getPageCache().put("confirmed", "true");
            // 清空已确认行的取价信息，避免重复确认
            this.clearPriceInfoForPassedRows(validateResults);
            this.getView().updateView("entryentity");
        } catch (Exception e) {
            logger.error("组织间结算取价确认失败:", e);
            this.getView().showErrorNotification(FormLang.confirmFailed());
        }
    }


    /**
     * 按取价来源分组
     * <p> 分为三组：仅实际成本取价（来源为 acp）、仅其它来源取价、两者兼有；按此顺序返回<p/>
     */
    private List<Set<Long>> sortByPriceSource(Map<Long, List<SettlePriceRowInfo>> pricedDataMap) {
        // 实际成本取价
        Set<Long> onlyActPrice = new HashSet<>(16);
        // 其它来源取价
        Set<Long> onlyMatchPrice = new HashSet<>(16);
        // 同时包含实际成本和其它来源取价的
        Set<Long> bothPrice = new HashSet<>(16);
        // Each bill is placed by its rows' original price source. "acp" counts as actual cost, and
        // any other value, null included, counts as another source. A bill with one "acp" row and
        // one null row goes into the mixed set.
        for (Map.Entry<Long, List<SettlePriceRowInfo>> entry : pricedDataMap.entrySet()) {
            long srcId = entry.getKey();
            // 一个单据的全部关联行
            List<SettlePriceRowInfo> pricedData = entry.getValue();
            boolean hasActualCost = false;
            boolean hasMatchPrice = false;
            for (SettlePriceRowInfo pricedDatum : pricedData) {
                String source = pricedDatum.getRow().getString("settlepricesrc_old");// 获取行原取价来源
                if ("acp".equals(source)) {
                    hasActualCost = true;
                } else {
                    hasMatchPrice = true;
                }
            }
            if (hasActualCost && hasMatchPrice) {
                bothPrice.add(srcId);
            } else if (hasActualCost) {
                onlyActPrice.add(srcId);
            } else {
                onlyMatchPrice.add(srcId);
            }
        }
        // Always three sets in the fixed order actual-cost, other-source, mixed, and any of them
        // may be empty. The order within a set follows HashSet iteration and is not defined.
        List<Set<Long>> result = new ArrayList<>(3);
        result.add(onlyActPrice);
        result.add(onlyMatchPrice);
        result.add(bothPrice);
        return result;
    }

    /**
     * 取价并确认方法
     * <p> 逻辑说明：<p/>
     * 1. 有选择行时则仅对选中的进行执行，未选中则提示是否对全部行执行
     */
    private void doPriceAndConfirm() {
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        int[] selectedRows = entryGrid.getSelectRows();
        // With no selection the user is asked first. Only a Yes in the priceConfirmAll callback
        // runs the all-rows path.
        if (selectedRows == null || selectedRows.length == 0) {
            this.getView().showConfirm(FormLang.priceConfirmAllTip(), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("priceConfirmAll", this));
            return;
        }
        IDataModel model = this.getModel();
        Map<Long, List<SettlePriceRowInfo>> pricedDataMap = new HashMap<>(16);
        for (int rowIndex : selectedRows) {
            DynamicObject rowEntry = model.getEntryRowEntity("entryentity", rowIndex);
            long srcId = rowEntry.getLong("srcid");
            pricedDataMap.computeIfAbsent(srcId, k -> new ArrayList<>(16))
                    .add(new SettlePriceRowInfo(rowIndex, rowEntry));
        }
        this.doPriceAndConfirm(pricedDataMap);
    }

    /**
     * 对全部分录执行取价并确认
     */
    private void doBatchPriceAndConfirm() {
        // Clearing the flag means that if the run fails before finishing, closing the page still
        // asks the user.
        this.getView().getPageCache().put("confirmed", null);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (entryEntity == null || entryEntity.isEmpty()) {
            return;
        }
        Map<Long, List<SettlePriceRowInfo>> pricedDataMap = new HashMap<>(16);
        int rowIndex = 0;
        // Row indexes are counted by position in the entry collection, which matches the grid row
        // index used when the results are written back.
        for (DynamicObject rowEntry : entryEntity) {
            long srcId = rowEntry.getLong("srcid");
            pricedDataMap.computeIfAbsent(srcId, k -> new ArrayList<>(16))
                    .add(new SettlePriceRowInfo(rowIndex, rowEntry));
            rowIndex++;
        }
        this.doPriceAndConfirm(pricedDataMap);
    }

    /**
     * Shared by the selected-rows and all-rows entry points. It prices and confirms in one
     * executor with a new batch id, again ordered by price source.
     */
    private void doPriceAndConfirm(Map<Long, List<SettlePriceRowInfo>> pricedDataMap) {
        try {
            // 批次ID
            long batchId = DB.genLongId("ism_orgsettleprice");
            this.getView().getPageCache().put("batchid", String.valueOf(batchId));
            BizBatchProcessor<List<SettlePriceRowInfo>, SettlePriceValidateResult> batchProcessor =
                    new BizBatchProcessor<>(new SettlePriceConfirmAndPriceExecutor(batchId), this.getBatchSize());
            List<Set<Long>> splitByPriceSource = this.sortByPriceSource(pricedDataMap);
            for (Set<Long> srcIds : splitByPriceSource) {
                for (Long srcId : srcIds) {
                    List<SettlePriceRowInfo> priceRowInfos = pricedDataMap.get(srcId);
                    batchProcessor.addAndExec(priceRowInfos);
                }
            }
            List<SettlePriceValidateResult> validateResults = batchProcessor.doProcess();
            // The results are written inside the model's beginInit/endInit pair, and the grid is
            // refreshed explicitly once afterwards.
            this.getModel().beginInit();
            this.applyPriceComfirmResultToModel(validateResults);
            this.getModel().endInit();
            this.getView().updateView("entryentity");
            // The flag is set even when some rows failed. Those rows keep their priceinfo_tag and
            // can still show the price log.
            this.getView().getPageCache().put("confirmed", "true");
            this.hidePriceLogOp();
            this.showMergedConfirmResult(validateResults, batchId);
        } catch (Exception e) {
            logger.error("组织间结算取价并确认失败:", e);
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    /**
     * 取价并确认执行后赋值方法
     * @param validateResult 取价校验结果
     */
    private void applyPriceComfirmResultToModel(List<SettlePriceValidateResult> validateResult) {
        IDataModel model = this.getModel();
        for (SettlePriceValidateResult result : validateResult) {
            // Walks every row in each batch's row couples, not only the passed rows. Rows without
            // a RePriceInfo stay untouched.
            for (CoupleInfo coupleInfo : result.getRowCoupleMap()) {
                RePriceInfo tag = coupleInfo.getRePriceInfo();
                if (tag == null) {
                    continue;
                }
                int rowIndex = coupleInfo.getRowInfo().getIndex();
                // 赋值取价结果字段的值
                model.setValue("taxrate", tag.getTaxrateId() != 0 ? tag.getTaxrateId() : null, rowIndex);
                DataChangeHelper.setValue(model, "settleprice", tag.getSettlePrice(), rowIndex, false);
                DataChangeHelper.setValue(model, "settletaxprice", tag.getSettleTaxPrice(), rowIndex, false);
                model.setValue("settlepricesrc", tag.getSettleSource(), rowIndex);
                model.setValue("pricerule", tag.getPriceRuleId() != 0 ? tag.getPriceRuleId() : null, rowIndex);
                model.setValue("pricemode", tag.getPriceMode(), rowIndex);
                // Failed rows keep their JSON so the price log can still be opened for them.
                // Successful rows are cleared because they are already confirmed, which also
                // removes them from the priced set.
                if (!tag.isResult()) {
                    String priceInfoJson = JSONObject.toJSONString(tag);
                    model.setValue("result", "F", rowIndex);
                    model.setValue("priceinfo", priceInfoJson, rowIndex);
                    model.setValue("priceinfo_tag", priceInfoJson, rowIndex);
                } else {
                    model.setValue("result", "S", rowIndex);
                    model.setValue("priceinfo", null, rowIndex);
                    model.setValue("priceinfo_tag", null, rowIndex);
                }
            }
        }
    }

    /**
     * 汇总所有批次的确认失败数据，打开确认进度界面展示
     * @param validateResults 所有批次的校验结果
     * @param batchId 当前操作的批次ID
     */
    private void showMergedConfirmResult(List<SettlePriceValidateResult> validateResults, long batchId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ism_confirmprogress");
        // 仅传确认失败的数据给进度界面
        if (!validateResults.isEmpty()) {
            // 收集所有批次的确认失败数据供弹窗展示
            List<Map<String, String>> allBillFailList = new ArrayList<>();
            List<Map<String, String>> allEntryFailList = new ArrayList<>();
            for (SettlePriceValidateResult vr : validateResults) {
                allBillFailList.addAll(vr.getConfirmBillFailList());
                allEntryFailList.addAll(vr.getConfirmEntryFailList());
            }
            showParameter.getCustomParams().put("confirmBillFailList",
                    SerializationUtils.toJsonString(truncateList(allBillFailList)));
            showParameter.getCustomParams().put("confirmEntryFailList",
                    SerializationUtils.toJsonString(truncateList(allEntryFailList)));
        }
        showParameter.getCustomParams().put("batchid", String.valueOf(batchId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    private int getBatchSize() {
        // Batch size for every BizBatchProcessor on this page, read from the ISM parameters each
        // time it is needed.
        return IsmParamManager.getBatchSize();
    }

}
