/*
 * Replaces the detail view of a business-flow basedata field with the flow designer. A listener
 * added to the field's control cancels the normal F7 detail and opens the designer for the clicked
 * record in a new main tab, in view mode.
 */
package kd.scmc.ism.business.helper;

import java.util.function.Consumer;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;

/**
 * 业务流程展示助手类
 */
public class BizFlowShowHelper {

	/**
	 * 业务流程设计器页面
	 */
	public static final String BIZ_FLOW_DESIGNER = "wf_bizflowdesigner";

	private BizFlowShowHelper() {
	}

	/**
	 * 查看业务流程字段的数据时，打开业务流程设计器，而不是基础资料详情
	 * 
	 * @param view       界面
	 * @param bizFlowKey 业务流程字段标识
	 */
	public static void showBizFlowDesigner(final IFormView view, String bizFlowKey) {
		BasedataEdit bizFlowEdit = (BasedataEdit) view.getControl(bizFlowKey);
		// Does nothing when the form has no control with that key; if a control exists but is not
		// a BasedataEdit, the cast above throws.
		if (bizFlowEdit == null) {
			return;
		}
		bizFlowEdit.addBeforeF7ViewDetailListener(new Consumer<BeforeF7ViewDetailEvent>() {
			@Override
			public void accept(BeforeF7ViewDetailEvent event) {
				// Cancelling first keeps the platform from also opening the basedata detail page.
				event.setCancel(true);
				FormShowParameter param = new FormShowParameter();
				param.setFormId(BIZ_FLOW_DESIGNER);
				param.setPkId(event.getPkId());
				param.setStatus(OperationStatus.VIEW);
				// The clicked record's primary key is passed both as the page pkId and as the
				// procdefid custom parameter.
				param.setCustomParam("procdefid", event.getPkId());
				param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				view.showForm(param);
			}
		});
	}
}
