/*
 * Drives BOTP conversion of one source bill into target bills and hooks rule-detail viewing onto
 * form fields. buildPushArgs turns the source bill's entry rows into selected rows, push sends
 * them to ConvertServiceHelper, and getTargetObject or getTargetObjectWithRefence loads the
 * targets from the ConvertOperationResult. The botpGenetateTargetBill overloads chain these three
 * steps, while the ByResult overloads stop after push so the caller loads and saves the targets.
 * The two show methods only register listeners; the work happens when the user opens a rule's
 * detail.
 */
package kd.scmc.ism.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.AttachmentInfoPackage;
import kd.bos.entity.botp.runtime.AttachmentItemInfo;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 生成目标单据（包含转换与拆分）、保存的辅助类
 */
public class BotpPushHepler {

	/**
	 * 展示转化规则界面：客制化业务对象交互
	 * 
	 * @param view    界面
	 * @param botpKey 转化规则字段标识
	 */
	public static void showConvertRuleEdit(final IFormView view, String botpKey) {
		BasedataEdit botpIdEdit = (BasedataEdit)view.getControl(botpKey);
		// When the form has no control with this key, no listener is registered and the field
		// keeps its default detail behaviour.
		if (botpIdEdit == null) {
			return;
		}

		botpIdEdit.addBeforeF7ViewDetailListener(new Consumer<BeforeF7ViewDetailEvent>() {
			@Override
			public void accept(BeforeF7ViewDetailEvent event) {
				// The default detail view is cancelled first, so when the rule is missing only the
				// tip below is shown.
				event.setCancel(true);
				Object pkId = event.getPkId();
				DynamicObject botpObj = BusinessDataServiceHelper.loadSingleFromCache(pkId, "botp_crlist");
				if (botpObj == null) {
					view.showTipNotification(
							ResManager.loadKDString("数据不存在，请刷新页面。", "ISM-W-174020", "scmc-ism-form", new Object[0]));
					return;
				}
				String srcEntity = botpObj.getString("sourceentitynumber.number");
				String tgtEntity = botpObj.getString("targetentitynumber.number");
				// Source and target entity numbers are read through the rule's reference fields
				// and passed with the rule pk to build the rule page.
				view.showForm(PageShowHelper.getBotpRuleParam(srcEntity, tgtEntity, event.getPkId()));
			}
		});

	}

	/**
	 * 跨云跨环境客制化单据转化规则设置
	 * 
	 * @param view    界面
	 * @param botpKey 转化规则字段标识
	 */
	public static void showCtConvertRuleEdit(final IFormView view, String botpKey) {
		BasedataEdit botpIdEdit = (BasedataEdit)view.getControl(botpKey);
		if (botpIdEdit == null) {
			return;
		}

		botpIdEdit.addBeforeF7ViewDetailListener(new Consumer<BeforeF7ViewDetailEvent>() {
			@Override
			public void accept(BeforeF7ViewDetailEvent event) {
				// Cancelled as in showConvertRuleEdit; this variant reads the cross-environment
				// rule list and passes its fields on as plain strings.
				event.setCancel(true);
				Object pkId = event.getPkId();
				DynamicObject ctBotpObj = BusinessDataServiceHelper.loadSingleFromCache(pkId, "ct_botp_crlist");
				if (ctBotpObj == null) {
					view.showTipNotification(
							ResManager.loadKDString("数据不存在，请刷新页面。", "ISM-W-174020", "scmc-ism-form", new Object[0]));
					return;
				}

				Map<String, String> sourceMap = new HashMap<>(6);
				sourceMap.put("SourceAppName", ctBotpObj.getString("sbizappname")); // 业务应用编码
				sourceMap.put("SourceBill", ctBotpObj.getString("sourceentitynumber")); // 源单对象标识
				sourceMap.put("SourceBillName", ctBotpObj.getString("sourceentityname")); // 源单对象名称-显示字段
				sourceMap.put("SourceTenant", ctBotpObj.getString("sourcetenant")); // 源云+租户编码
				sourceMap.put("SourceDataCenter", ctBotpObj.getString("sourcedatacenter")); // 源环境编码
				sourceMap.put("SourceAccountNumber", ctBotpObj.getString("sourceaccountnumber")); // 源账套编码


				Map<String, String> targetMap = new HashMap<>(4);
				targetMap.put("TargetAppName", ctBotpObj.getString("tbizappname")); // 业务应用编码
				targetMap.put("TargetBill", ctBotpObj.getString("targetentitynumber")); // 目标单据对象标识
				targetMap.put("TargetBillName", ctBotpObj.getString("targetentityname")); // 目标单据对象名称	
				targetMap.put("TargetTenant", ctBotpObj.getString("targettenant")); // 目标云+租户编码
				targetMap.put("TargetDataCenter", ctBotpObj.getString("targetdatacenter")); // 目标环境编码
				targetMap.put("TargetAccountNumber", ctBotpObj.getString("targetaccountnumber")); // 目标账套编码

				view.showForm(PageShowHelper.getCtBotpRuleParam(sourceMap, targetMap, pkId));
			}

		});

	}

	/***
	 * 单据转换规则生成目标单据
	 *
	 * @description 注意：通过botp的方式返回动态对象list
	 *
	 * @param obj 源单据
	 * @param targetEntityNumber 目标单据标识
	 * @return 目标单据
	 */
	public static List<DynamicObject> botpGenetateTargetBill(DynamicObject obj, String targetEntityNumber) {
		// A null rule id is passed on to PushArgs.setRuleId unchanged.
		return botpGenetateTargetBill(obj, targetEntityNumber, null);
	}

	public static List<DynamicObject> botpGenetateTargetBill(DynamicObject obj, String targetEntityNumber,
			String ruleId) {
		// 获取转换属性
		PushArgs botp = buildPushArgs(obj, targetEntityNumber, ruleId);
		// 执行转换服务
		ConvertOperationResult result = push(botp);
		// 获取目标单据
		List<DynamicObject> targetOrder = getTargetObjectWithRefence(result);
		return targetOrder;
	}

	/***
	 * 单据转换规则生成目标单据
	 *
	 * @description 注意：kd.bos.entity.botp.runtime.ConvertOperationResult，此类可通过
	 *              loadTargetDataObjects获取单据，并且可进行数据保存以及AttachmentPanel保存
	 *
	 * @param obj                单据
	 * @param targetEntityNumber 目标单据标识
	 * @return 转换操作结果
	 */
	public static ConvertOperationResult botpGenetateTargetBillByResult(DynamicObject obj,
			String targetEntityNumber) {
		return botpGenetateTargetBillByResult(obj, targetEntityNumber, null);
	}

	public static ConvertOperationResult botpGenetateTargetBillByResult(DynamicObject obj, String targetEntityNumber,
			String ruleId) {
		// 获取转换属性
		PushArgs botp = buildPushArgs(obj, targetEntityNumber, ruleId);
		// 执行转换服务
		ConvertOperationResult result = push(botp);
		return result;
	}

	public static ConvertOperationResult push(PushArgs pushArgs) {
		return ConvertServiceHelper.push(pushArgs);
	}

	public static List<DynamicObject> getTargetObject(ConvertOperationResult result) {
		// 未转换成功
		if (!result.isSuccess()) {
			// A failed conversion gives null, not an empty list, so callers must check for null.
			return null;
		}

		// 获取目标单据类型
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(result.getTargetEntityNumber());
		// 获取目标单据
		List<DynamicObject> targetOrder = result.loadTargetDataObjects(new IRefrencedataProvider() {

			@Override
			public void fillReferenceData(Object[] refData, IDataEntityType dataType) {

			}
		}, mainType);
		return targetOrder;
	}

	/**
	 * 通过转换结果生成目标单据</br>
	 * 注意：该方法存在修改部分数据，具体数据参考{@link #saveAttachmentPanelInfos(MainEntityType, ConvertOperationResult)}
	 * 
	 * @param result 转换结果
	 * @return 目标单据
	 */
	@SdkDeprecated
	public static List<DynamicObject> getTargetObjectWithRefence(ConvertOperationResult result) {
		// 未转换成功
		if (!result.isSuccess()) {
			return null;
		}

		// 获取目标单据类型
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(result.getTargetEntityNumber());
		// 获取目标单据
		List<DynamicObject> targetOrder = result.loadTargetDataObjects(new IRefrencedataProvider() {

			@Override
			public void fillReferenceData(Object[] refData, IDataEntityType dataType) {
				// Referenced data is loaded through BusinessDataServiceHelper.loadRefence as the
				// targets are built.
				BusinessDataServiceHelper.loadRefence(refData, dataType);
			}
		}, mainType);

		// Attachments are persisted after the targets are loaded, keyed by the target pks that the
		// conversion result reports.
		saveAttachmentPanelInfos(mainType, result);
		return targetOrder;
	}

	/***
	 * @description 转换参数集，传递参数用
	 *
	 * @param obj
	 * @param targetEntityNumber
	 * @return
	 */
	public static PushArgs buildPushArgs(DynamicObject obj, String targetEntityNumber, String ruleId) {
		// Defaults the entry collection key to billentry.
		return buildPushArgs(obj, "billentry", targetEntityNumber, ruleId);
	}

	/**
	 * @param filedKey 单据分录属性标识
	 */
	public static PushArgs buildPushArgs(DynamicObject obj, String filedKey, String targetEntityNumber, String ruleId) {
		
		PushArgs botp = new PushArgs();
		List<ListSelectedRow> sourceBill = new ArrayList<>();
		DynamicObjectCollection eids = obj.getDynamicObjectCollection(filedKey);
		// Adds one selected row per entry; all rows carry the same bill pk and differ only in
		// entry pk, and a bill with no entries yields no selected rows. For example, a bill with
		// entries 11 and 12 gives two rows, one for entry 11 and one for entry 12.
		for (DynamicObject eid : eids) {
			ListSelectedRow row = new ListSelectedRow(obj.getPkValue(), Boolean.TRUE);
			row.setEntryEntityKey(filedKey);
			row.setEntryPrimaryKeyValue(eid.get("id"));
			sourceBill.add(row);
		}
		// The source entity number comes from the bill's own entity type, not from a parameter.
		botp.setSourceEntityNumber(obj.getDataEntityType().getName());// 源单单据标识
		botp.setTargetEntityNumber(targetEntityNumber);// 目标单单据标识
		botp.setSelectedRows(sourceBill);// 源单行
		botp.setRuleId(ruleId);// 转换规则主键
		return botp;

	}

	/**
	 * 保存附件
	 * 
	 * @param targetEntityType 目标对象
	 * @param pushResult       转换结果
	 */
	private static void saveAttachmentPanelInfos(MainEntityType targetEntityType, ConvertOperationResult pushResult) {
		Map<Object, Map<String, List<AttachmentItemInfo>>> sourceAttachmentPanelInfos = pushResult
				.getBillAttachmentPanelInfos();
		for (Map.Entry<Object, Map<String, List<AttachmentItemInfo>>> billAttachmentIndex : sourceAttachmentPanelInfos
				.entrySet()) {
			// The result keys are target pks; they are converted with toString and then parseLong,
			// so a key that is not a whole number throws NumberFormatException.
			Long targetPk = Long.parseLong(billAttachmentIndex.getKey().toString());
			Map<String, List<AttachmentItemInfo>> billAttachmentItemInfoList = billAttachmentIndex.getValue();
			// Bills with a null or empty attachment map are skipped, so nothing is persisted for
			// them.
			if (billAttachmentItemInfoList != null && !billAttachmentItemInfoList.isEmpty()) {
				persistAttachments(targetEntityType, targetPk, billAttachmentItemInfoList);
			}
		}
	}

	/**
	 * 存储附件
	 * 
	 * @param targetEntityType
	 * @param targetPk
	 * @param billAttachItemInfos
	 */
	private static void persistAttachments(MainEntityType targetEntityType, Object targetPk,
			Map<String, List<AttachmentItemInfo>> billAttachItemInfos) {
		// 将获取到的附件信息持久化到实体上
		AttachmentInfoPackage pkg = new AttachmentInfoPackage();
		// The package is addressed by the target entity's app id, the form id and the target pk
		// before persist writes the attachment infos.
		pkg.setAppId(targetEntityType.getAppId());
		pkg.setFormId(targetEntityType.getName());
		pkg.setPkId(targetPk);
		pkg.setAttachmentInfo(billAttachItemInfos);
		pkg.persist();
	}
}
