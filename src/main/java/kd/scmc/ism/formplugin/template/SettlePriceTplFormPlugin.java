/*
 * Form plugin for the settlement price template bill, covering its query header and shared query
 * helpers. It registers F7 listeners on the two query org fields, sends clicks on billno to a
 * bill-number input dialog, and writes the dialog result back through the close callback. Before
 * binding it defaults the date range to thirty days, and whenever either date changes it warns if
 * the span reaches 31 days. The "dorefresh" operation calls doQuery, which is empty here for
 * subclasses to override. Subclasses use the protected helpers to build price-detail filters, drop
 * charged-off or out-of-range source bills, and copy fields into result rows. A thread-local flag
 * in DataChangeHelper can turn off this plugin's propertyChanged handling.
 */
package kd.scmc.ism.formplugin.template;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ism.business.helper.ControlResultHelper;
import kd.scmc.ism.business.helper.DataChangeHelper;
import kd.scmc.ism.business.helper.OrgSettlePriceHelper;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.common.utils.control.DataRangeUtils;
import kd.scmc.ism.common.utils.control.FormUtils;
import kd.scmc.ism.lang.FormLang;
import kd.scmc.ism.model.mapcfg.SettlePriceFieldMapCfg;

/**
 * <p>结算价模版单据表单插件</p>
 * 该类是结算价模版单据表单插件，继承自 {@link AbstractISMDynBillFormPlugin}
 */
public class SettlePriceTplFormPlugin extends AbstractISMDynBillFormPlugin implements BeforeF7SelectListener {

    /** 日期范围最大天数限制 */
    private static final int MAX_DATE_RANGE_DAYS = 31;

    /**
     * Fields read from each internal trade price detail row. This array drives both
     * PRICE_DETAIL_SELECT_FIELDS and loadInternalTradePriceFields, so adding a field here both
     * selects it and copies it.
     */
    protected static final String[] INTERNAL_TRADE_PRICE_FIELDS = {
            "id", "sourcenum", "sourcetype", "srcid", "srcentryid",
            "supply", "demand", "supplytype", "demandtype", "supplynum", "demandnum",
            "supplybillid", "supplierentryid", "demandbillid", "demandentryid",
            "pricerule", "settlepricesrc", "taxrate",
            "groupnumber", "groupseq"
    };
    /**
     * Keys copied from a pricing result map into a result row. taxrate is also in
     * INTERNAL_TRADE_PRICE_FIELDS, where it is written to taxrate_old instead, so the two values
     * do not collide.
     */
    protected static final String[] PRICING_RESULT_FIELDS = {
            "settlecurrency", "exratedate", "taxrate",
            "settleprice", "settletaxprice", "result"
    };
    // ========== 源单字段常量 ==========
    protected static final String IS_CHARGE_OFF = "ischargeoff";
    /**
     * Charge-off flags are only filtered on when the source bill type declares them; see
     * filterNonChargeOffSrcIds.
     */
    protected static final String IS_CHARGE_OFFED = "ischargeoffed";
    protected static final String[] SOURCE_BILL_FIELDS = {
            IS_CHARGE_OFF, IS_CHARGE_OFFED,
            "biztime"
    };

    /** 价格明细查询用 select 字符串，由 {@link #INTERNAL_TRADE_PRICE_FIELDS} 展开 */
    protected static final String PRICE_DETAIL_SELECT_FIELDS =
            buildPriceDetailSelectFields();

    /**
     * Runs during static initialization after INTERNAL_TRADE_PRICE_FIELDS is assigned, because
     * that array is declared above it. The result is "id,sourcenum,sourcetype,...,groupseq" in
     * array order.
     */
    private static String buildPriceDetailSelectFields() {
        return Arrays.stream(INTERNAL_TRADE_PRICE_FIELDS)
                .collect(Collectors.joining(","));
    }

    /**
     * <p>注册事件监听器。</p>
     *
     * @param e 事件对象
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // F7 selection on the two query org fields is routed to beforeF7Select, which here only
        // delegates to the parent.
        FormUtils.addF7Listener(this, "balanceorg_q", "oppositeorg_q");
        // Clicks on billno reach click(), which opens the bill-number input dialog.
        this.addClickListeners("billno");
    }

    /**
     * <p>在值加载到模型之前触发。</p>
     *
     * @param e 事件对象
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Sets the default thirty-day range before data is bound, so the form opens with a range
        // below the 31-day warning limit.
        DataRangeUtils.setThirtyDays(this.getModel(), "daterange_startdate", "daterange_enddate");
    }

    /**
     * <p>监听组件点击事件。</p>
     *
     * @param evt 事件对象
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control)evt.getSource();
        // Only the billno control opens the dialog; other clicks are left to the parent.
        if ("billno".equals(c.getKey())) {
            OrgSettlePriceHelper.openBillNoInputDialog(getView(), this.getModel(), this, "billno");
        }
    }

    /**
     * It is called after the dialog or page is closed and returns a value. <br>
     * 当有弹出框或者弹出页面关闭之后并返回一个值时进行调用
     *
     * @param e the event class <br> 事件类
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Every close callback goes to the helper, which handles the bill-number dialog's returned
        // value for the billno field.
        OrgSettlePriceHelper.handleClosedCallBack(e, this.getModel(), "billno",
                getView());
    }

    /**
     * <p>该事件在操作执行之后触发。</p>
     *
     * @param event 要处理的事件对象。以下属性不可用。<br>
     *   <li><p>ShowConfirm: String</p></li>
     *   <li><p>ConfirmInfo: ConfirmInfo</p></li>
     *   <li><p>MobileWeChatFormOpanApp: String</p></li>
     *   <li><p>ShowParameter: FormShowParameter</p></li>
     *   <li><p>ReturnData: Object</p></li>
     *   <li><p>CancelMsg: String</p></li>
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String opKey = event.getOperateKey();

        // Only "dorefresh" triggers a query; other operations are handled entirely by the parent.
        switch (opKey) {
            case "dorefresh":
                doQuery(event);
                break;
            default:
                break;
        }
    }

    /**
     * <p>在属性更改时发生此事件。</p>
     *
     * @param e 事件对象
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // A null flag means no one has turned events off, so handling continues. Only an explicit
        // false skips the event, and it skips the parent's handling as well.
        Boolean trigger = DataChangeHelper.triggerChangeEventLocal.get();
        if (trigger != null && !trigger.booleanValue()) {
            // 已关闭值变更事件触发时不处理
            return;
        }
        super.propertyChanged(e);
        String propName = e.getProperty().getName();

        // Only edits to the start or end date trigger the span check; other fields go to the
        // parent alone.
        switch (propName) {
            case "daterange_startdate":
            case "daterange_enddate":
                adjustDateRangeIfExceed();
                break;
            default:
                break;
        }
    }

    /**
     * 格式化单据编码字符串
     *
     * @param billNoText 单据编码输入文本
     * @return 格式化后的编码字符串
     */
    protected String formatBillNos(String billNoText) {
        // Formatting is done by the helper, which also gets the view.
        return OrgSettlePriceHelper.formatBillNos(billNoText, this.getView());
    }

    /**
     * 解析编码文本为编码列表
     *
     * @return 编码数组
     */
    protected String[] parseBillNos() {
        // Reads the raw billno text from the model, which is the value the dialog callback writes.
        String billNo = (String)this.getModel().getValue("billno");
        return OrgSettlePriceHelper.parseBillNos(billNo);
    }

    /**
     * <p>开始/结束日期跨度达到 31 天及以上时给出提示，不修改日期值。</p>
     * 开始或结束日期为空时静默忽略。
     */
    private void adjustDateRangeIfExceed() {
        Date startDate = (Date)this.getModel().getValue("daterange_startdate");
        Date endDate = (Date)this.getModel().getValue("daterange_enddate");

        // 任一日期为空时静默忽略
        if (startDate == null || endDate == null) {
            return;
        }

        // Whole days come from integer division of the millisecond gap. For example, Jan 1 00:00
        // to Feb 1 00:00 is 31 days and shows the tip, while Jan 1 to Jan 31 is 30 and does not.
        // An end date before the start gives a negative count, and no tip is shown.
        long diffDays = (endDate.getTime() - startDate.getTime()) / (24 * 60 * 60 * 1000);
        if (diffDays >= MAX_DATE_RANGE_DAYS) {
            this.getView().showTipNotification(FormLang.dateRangeExceed());
        }
    }

    /**
     * 执行查询
     *
     * @param event 事件参数
     */
    @Override
    protected void doQuery(AfterDoOperationEventArgs event) {
        // 由子类覆盖实现具体查询
    }

    // ================================================================
    //  供子类复用的 protected helpers
    // ================================================================

    /**
     * 通用价格详情 QFilter 构建。
     *
     * @param balanceOrgs      结算组织集合（可空 = 不限）
     * @param oppositeOrgs     对方组织集合（可空 = 不限）
     * @param billTypeNums     源单类型编码集合（可空 = 不限）
     * @param priceSrc         结算价来源字符串（可多选，可空）
     * @param billNos          编码数组（可空 = 不限）
     * @param onlyEmptyPrice   true 时仅返回结算含税价/不含税价均为 0 或 null，
     *                         或没成功的记录
     * @return 可直接传给 QueryServiceHelper.query 的 QFilter 列表
     */
    protected List<QFilter> buildCommonQueryFilters(
            Set<Long> balanceOrgs,
            Set<Long> oppositeOrgs,
            Set<String> billTypeNums,
            String priceSrc,
            String[] billNos,
            boolean onlyEmptyPrice) {

        // Each added QFilter is one condition. Null or empty inputs add no condition, so they
        // leave that dimension unrestricted.
        List<QFilter> filters = new ArrayList<>();

        // 定价类型固定为 0
        filters.add(new QFilter("pricetype", "=", "0"));

        // Balance orgs match the supply side and opposite orgs match the demand side of the price
        // detail.
        if (CommonUtils.collectionIsNotEmpty(balanceOrgs)) {
            filters.add(new QFilter("supply", "in", balanceOrgs));
        }
        if (CommonUtils.collectionIsNotEmpty(oppositeOrgs)) {
            filters.add(new QFilter("demand", "in", oppositeOrgs));
        }

        //结算价来源可能多选
        Set<String> priceSrcSet = ControlResultHelper.getMultiSelectSet(priceSrc);
        // With no price source chosen, every combo value of pricesrc_q plus "" is used, so rows
        // with an empty source are still returned.
        if (CommonUtils.collectionIsEmpty(priceSrcSet)) {
            // 默认回退：查询所有枚举项及空值
            priceSrcSet = getAllPriceSrcComboValues();
            priceSrcSet.add("");
        }
        // After that fallback the set holds at least "", so the settlepricesrc condition is added
        // in that case too.
        if (CommonUtils.collectionIsNotEmpty(priceSrcSet)) {
            filters.add(new QFilter("settlepricesrc", "in", priceSrcSet));
        }

        if (billNos != null && billNos.length > 0) {
            filters.add(new QFilter("sourcenum", "in", billNos));
        }
        if (CommonUtils.collectionIsNotEmpty(billTypeNums)) {
            filters.add(new QFilter("sourcetype", "in", billTypeNums));
        }

        // 仅限采购入库/销售出库/调拨入库/调拨出库单据或为空
        Set<String> allowedBillObjects = new HashSet<>(Arrays.asList("im_purinbill", "im_saloutbill", "im_transinbill", "im_transoutbill"));
        // Each side's type must be one of the four inventory bill types or empty. The supply side
        // and the demand side are checked as separate conditions.
        filters.add(new QFilter("supplytype", "in", allowedBillObjects).or(new QFilter("supplytype", "=", "")));
        filters.add(new QFilter("demandtype", "in", allowedBillObjects).or(new QFilter("demandtype", "=", "")));
        // Rows with no supply bill id (0) are excluded.
        filters.add(new QFilter("supplybillid", "!=", 0L));

        if (onlyEmptyPrice) {
            QFilter priceEmpty = new QFilter("settleprice", "=", BigDecimal.ZERO)
                    .or(new QFilter("settleprice", "=", null));
            QFilter taxPriceEmpty = new QFilter("settletaxprice", "=", BigDecimal.ZERO)
                    .or(new QFilter("settletaxprice", "=", null));
            QFilter resultFail = new QFilter("result", "=", false);
            // This gives (price empty AND tax price empty) OR result false. For example, a row
            // with settleprice 0, settletaxprice 5 and result true is excluded, while a row with
            // result false is kept whatever its prices are.
            filters.add(priceEmpty.and(taxPriceEmpty).or(resultFail));
        }

        return filters;
    }

    /**
     * 从当前表单模型的 pricesrc_q 下拉字段获取所有非空枚举值。
     *
     * @return 所有有效的结算价来源编码集合
     */
    private Set<String> getAllPriceSrcComboValues() {
        Set<String> allValues = new HashSet<>(8);
        try {
            // If pricesrc_q is missing or not a ComboProp, or reading it throws, the exception is
            // swallowed and an empty set is returned. The query fallback then holds only "".
            ComboProp prop = (ComboProp) this.getModel().getDataEntityType()
                    .findProperty("pricesrc_q");
            if (prop != null) {
                List<ValueMapItem> comboItems = prop.getComboItems();
                if (comboItems != null) {
                    for (ValueMapItem item : comboItems) {
                        String value = item.getValue();
                        // Null and empty combo values are left out; the caller adds "" itself.
                        if (value != null && !value.isEmpty()) {
                            allValues.add(value);
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return allValues;
    }

    /**
     * 日期范围校验辅助。校验结果仅用于提示，不修改起止日期值。
     *
     * @param startDate 起始日期
     * @param endDate   结束日期
     * @return true 表示范围合法，false 表示超出范围（同时已弹 Tip）
     */
    protected boolean validateDateRange(Date startDate, Date endDate) {
        // Applies the same 31-day rule as adjustDateRangeIfExceed, but returns the result so
        // callers can stop before querying. The dates are never changed.
        if (startDate == null || endDate == null) {
            return true; // 留空即合法
        }
        long diffDays = (endDate.getTime() - startDate.getTime()) / (24 * 60 * 60 * 1000);
        if (diffDays >= MAX_DATE_RANGE_DAYS) {
            this.getView().showTipNotification(FormLang.dateRangeExceed());
            return false;
        }
        return true;
    }

    /**
     * 源单过滤：
     * 1. 过滤掉 ischargeoff 或 ischargeoffed 为 true 的源单（源单有该字段时）。
     * 2. 按日期范围过滤源单业务日期。
     *
     * @param senSrcIdMap 按单据类型分组的源单 ID 映射
     * @param startDate   起始日期
     * @param endDate     结束日期
     * @param cfg         字段映射配置
     * @return 有效源单 ID 与其业务日期的映射
     */
    protected Map<Long, Date> filterNonChargeOffSrcIds(Map<String, Set<Long>> senSrcIdMap,
                                                                       Date startDate, Date endDate, SettlePriceFieldMapCfg cfg) {
        Map<Long, Date> validSrcMap = new HashMap<>(16);
        for (Map.Entry<String, Set<Long>> entry : senSrcIdMap.entrySet()) {
            String billType = entry.getKey();
            Set<Long> srcIds = entry.getValue();
            if (srcIds.isEmpty()) {
                continue;
            }

            // requireBill and getRequiredFieldKey come from the mapping config. They resolve the
            // business date field key for this bill type.
            cfg.requireBill(billType);
            String biztimeField = cfg.getRequiredFieldKey(billType, "biztime");

            List<QFilter> filters = new ArrayList<>();
            // One query is run per bill type, limited to the ids collected for that type.
            filters.add(new QFilter("id", "in", srcIds));
            // 源单存在冲销字段时过滤已冲销单据
            if (EntityMetadataCache.getDataEntityType(billType).getProperties().containsKey(IS_CHARGE_OFF)) {
                // The charge-off conditions are added only when the bill type's metadata declares
                // the property, so bill types without the field are not filtered on it.
                filters.add(new QFilter(IS_CHARGE_OFF, "=", false));
            }
            if (EntityMetadataCache.getDataEntityType(billType).getProperties().containsKey(IS_CHARGE_OFFED)) {
                filters.add(new QFilter(IS_CHARGE_OFFED, "=", false));
            }
            // Both date bounds are inclusive, and a null bound leaves that side open.
            if (startDate != null) {
                filters.add(new QFilter(biztimeField, ">=", startDate));
            }
            if (endDate != null) {
                filters.add(new QFilter(biztimeField, "<=", endDate));
            }

            // Aliasing the per-type date field to "biztime" lets each row be read the same way
            // whatever the bill type names its field.
            DynamicObjectCollection bills = QueryServiceHelper.query(billType,
                    "id," + biztimeField + " as biztime",
                    filters.toArray(new QFilter[0]));
            if (bills != null) {
                for (DynamicObject bill : bills) {
                    // Ids from all bill types go into one map; an id returned for more than one
                    // type keeps the date from the last type queried.
                    validSrcMap.put(bill.getLong("id"),
                            bill.getDate("biztime"));
                }
            }
        }
        return validSrcMap;
    }

    /**
     * 加载内部交易价格单字段到目标行（settlepricesrc/pricerule/taxrate 写入 _old 后缀字段）。
     * 空值字段不加载。
     *
     * @param vs          目标行 TableValueSetter
     * @param priceDetail 内部交易价格单数据行
     */
    protected void loadInternalTradePriceFields(TableValueSetter vs, DynamicObject priceDetail) {
        // Null values are skipped, so the row keeps its existing value for that field.
        // settlepricesrc, pricerule and taxrate go to their _old fields, leaving the current
        // fields for the new pricing result.
        for (String field : INTERNAL_TRADE_PRICE_FIELDS) {
            Object value = priceDetail.get(field);
            if (value != null) {
                if ("settlepricesrc".equals(field)) {
                    vs.addField("settlepricesrc_old", value);
                } else if ("pricerule".equals(field)) {
                    vs.addField("pricerule_old", value);
                } else if ("taxrate".equals(field)) {
                    vs.addField("taxrate_old", value);
                } else {
                    vs.addField(field, value);
                }
            }
        }
    }

    /**
     * 加载结算价定价结果字段到目标行（6 个字段直接从定价结果 Map 读取）。
     *
     * @param vs        目标行 TableValueSetter
     * @param rowData   定价结果 Map，含 PRICING_RESULT_FIELDS 中的 6 个键
     */
    protected void loadPricingResultFields(TableValueSetter vs, Map<String, Object> rowData) {
        // Unlike loadInternalTradePriceFields, every key is written even when its value is null or
        // missing from the map.
        for (String field : PRICING_RESULT_FIELDS) {
            vs.addField(field, rowData.get(field));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Only delegates to the parent; the two query org F7 fields registered above get no extra
        // filtering here.
        super.beforeF7Select(event);
    }

    public void hyperLinkClick(HyperLinkClickEvent evt) {
    }
}
