// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

/**
 * A grid over an entry of the form's data model: paging state, selected rows, row-click and
 * bind-data listeners, and per-row operation column items.
 */
public abstract class AbstractGrid extends Control {

	private final GridState entryState = new GridState();
	private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
	private final List<EntryGridBindDataListener> dataBindListeners = new ArrayList<>();
	private final Map<String, Set<String>> hiddenOperateItems = new LinkedHashMap<>();
	private int pageRow = 50;

	public GridState getEntryState() {
		return entryState;
	}

	public int[] getSelectRows() {
		return entryState.getSelectedRows();
	}

	public void selectRows(int row) {
		selectRows(new int[] { row }, row);
	}

	public void selectRows(int[] rows, int focusRow) {
		entryState.selectedRows = rows == null ? new int[0] : rows.clone();
		if (view != null && view.getModel() != null && focusRow >= 0) {
			view.getModel().setEntryCurrentRowIndex(key, focusRow);
		}
	}

	public void clearSelection() {
		entryState.selectedRows = new int[0];
	}

	public int getPageRow() {
		return pageRow;
	}

	public void addRowClickListener(RowClickEventListener listener) {
		rowClickListeners.add(listener);
	}

	public void addDataBindListener(EntryGridBindDataListener listener) {
		dataBindListeners.add(listener);
	}

	/** Raised by the host when the user clicks a row. */
	public void fireRowClick(int row) {
		if (view != null && view.getModel() != null) {
			view.getModel().setEntryCurrentRowIndex(key, row);
		}
		for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
			l.entryRowClick(new RowClickEvent(this, row));
		}
	}

	/** Raised by the host when the grid's rows are sent to the page. */
	public void fireBindData() {
		for (EntryGridBindDataListener l : new ArrayList<>(dataBindListeners)) {
			l.entryGridBindData(new EntryGridBindDataEvent(this));
		}
	}

	public void showOperateItems(String operateColumnKey, int pageRowIndex, List<String> operateItemIds) {
		Set<String> hidden = hiddenOperateItems.get(operateColumnKey + "#" + pageRowIndex);
		if (hidden != null) {
			hidden.removeAll(operateItemIds);
		}
	}

	public void hideOperateItems(String operateColumnKey, int pageRowIndex, List<String> operateItemIds) {
		hiddenOperateItems.computeIfAbsent(operateColumnKey + "#" + pageRowIndex, k -> new LinkedHashSet<>())
				.addAll(operateItemIds);
	}

	/** Paging and selection state of a grid. */
	public static class GridState {

		private int currentPageIndex = 1;
		private int[] selectedRows = new int[0];

		public int getCurrentPageIndex() {
			return currentPageIndex;
		}

		public void setCurrentPageIndex(int currentPageIndex) {
			this.currentPageIndex = currentPageIndex;
		}

		public int[] getSelectedRows() {
			return selectedRows.clone();
		}

		@Override
		public String toString() {
			return "page " + currentPageIndex + " selected " + Arrays.toString(selectedRows);
		}
	}
}
