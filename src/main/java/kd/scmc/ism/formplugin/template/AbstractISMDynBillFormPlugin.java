/*
 * Base for query workbench forms whose results sit in the paged entryentity grid.
 * getCurrentPageIndex reads the page from the grid state, and setCurrentPageIndex writes a page
 * back after clamping it to the page count of the reloaded rows. It then refreshes the grid view
 * and logs the page. doQuery is left to subclasses.
 */
package kd.scmc.ism.formplugin.template;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 组织间结算动态单据（查询工作台）表单插件基类：结果分录 entryentity 分页显示，
 * 重新加载结果后恢复原来的页码
 */
public abstract class AbstractISMDynBillFormPlugin extends AbstractISMBaseFormPlugin {

	private static final Log log = LogFactory.getLog(AbstractISMDynBillFormPlugin.class);

	/** 结果分录标识 */
	protected static final String ENTRY_KEY = "entryentity";

	/**
	 * 获取结果分录当前页码（从1开始）
	 */
	protected int getCurrentPageIndex() {
		EntryGrid entryGrid = this.getView().getControl(ENTRY_KEY);
		return entryGrid.getEntryState().getCurrentPageIndex();
	}

	/**
	 * 操作执行后恢复结果分录的页码；数据减少时不超过最后一页
	 *
	 * @param operateKey 执行的操作
	 * @param pageIndex 操作前的页码
	 */
	protected void setCurrentPageIndex(String operateKey, int pageIndex) {
		EntryGrid entryGrid = this.getView().getControl(ENTRY_KEY);
		int pageRow = entryGrid.getPageRow();
		int rowCount = this.getModel().getEntryRowCount(ENTRY_KEY);
		// Page count is rounded up: 45 rows at 20 per page gives (45 + 19) / 20 = 3 pages, 0 rows
		// still gives 1, and a page size of zero or less counts as one page.
		int pageCount = pageRow <= 0 ? 1 : Math.max(1, (rowCount + pageRow - 1) / pageRow);
		// The saved page is clamped into 1..pageCount: page 5 with 3 pages left becomes 3, and 0
		// or a negative index becomes 1.
		int targetIndex = Math.min(Math.max(pageIndex, 1), pageCount);
		entryGrid.getEntryState().setCurrentPageIndex(targetIndex);
		this.getView().updateView(ENTRY_KEY);
		log.debug(String.format("操作【%s】后结果分录页码：%s", operateKey, targetIndex));
	}

	/**
	 * 执行查询，由子类实现
	 *
	 * @param event 操作后事件参数
	 */
	protected abstract void doQuery(AfterDoOperationEventArgs event);
}
