// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/**
 * A form view: its data model, controls, page cache and what it shows.
 */
public interface IFormView {

	String getPageId();

	FormShowParameter getFormShowParameter();

	IDataModel getModel();

	IPageCache getPageCache();

	IFormView getParentView();

	<T extends Control> T getControl(String key);

	void setVisible(Boolean visible, String... keys);

	void setEnable(Boolean enable, String... keys);

	void setEnable(Boolean enable, int rowIndex, String... keys);

	void updateView();

	void updateView(String key);

	void updateView(String key, int rowIndex);

	void showForm(FormShowParameter parameter);

	void showMessage(String msg);

	void showMessage(String msg, String detail, MessageTypes type);

	void showTipNotification(String msg);

	void showErrorNotification(String msg);

	void showSuccessNotification(String msg);

	void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

	OperationResult invokeOperation(String operateKey);

	void returnDataToParent(Object returnData);

	void close();
}
