// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.stub;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.ext.form.control.Markdown;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Host-internal: a form (or list) page in memory. Opening it creates the plug-ins bound to its form
 * id and raises the host's events; its methods below play what the user does on the page. What the
 * page shows (messages, forms, confirms, label texts) is printed to stdout.
 */
public class FormView implements IFormView {

	private static final Set<String> STORE_OPERATIONS = new LinkedHashSet<>(
			Arrays.asList("save", "submit", "unsubmit", "audit", "unaudit", "delete", "enable", "disable"));
	private static int pageSeq;

	private final FormShowParameter param;
	private final FormView parent;
	private final String pageId;
	private final boolean list;
	private final String entity;
	private final Model model;
	private final List<AbstractFormPlugin> plugins = new ArrayList<>();
	private final Map<String, Control> controls = new LinkedHashMap<>();
	private final PageCache pageCache = new PageCache();
	private final Map<String, Boolean> visible = new HashMap<>();
	private final Map<String, Boolean> enable = new HashMap<>();
	private final List<FormShowParameter> pendingShows = new ArrayList<>();
	private final List<FormView> children = new ArrayList<>();
	private final ListSelectedRowCollection listSelection = new ListSelectedRowCollection();
	private final List<QFilter> listFilters = new ArrayList<>();
	private ConfirmCallBackListener pendingConfirm;
	private Object returnData;
	private boolean closed;
	private final boolean loaded;

	/** Opens a form or list as the user would; the view is returned after its open events ran. */
	public static FormView open(FormShowParameter param) {
		FormView view = new FormView(param, null);
		view.start();
		return view;
	}

	private FormView(FormShowParameter param, FormView parent) {
		this.param = param;
		this.parent = parent;
		this.pageId = "page" + (++pageSeq);
		param.setPageId(pageId);
		this.list = param instanceof ListShowParameter;
		this.entity = list ? ((ListShowParameter) param).getBillFormId() : param.getFormId();
		DynamicObject data = null;
		if (!list && param.getPkId() != null) {
			data = Store.load(entity, param.getPkId());
			if (data == null) {
				System.out.println("  [" + entity + "] no record " + param.getPkId() + ", a new one is shown");
			}
		}
		this.loaded = data != null;
		this.model = new Model(data != null ? data : new DynamicObject(Schema.type(entity)));
		model.setChangeListener(new Consumer<PropertyChangedArgs>() {
			@Override
			public void accept(PropertyChangedArgs e) {
				for (AbstractFormPlugin p : plugins) {
					p.propertyChanged(e);
				}
			}
		});
	}

	private void start() {
		List<String> classes = list ? Bindings.listPlugins(entity) : Bindings.formPlugins(entity);
		for (String className : classes) {
			AbstractFormPlugin plugin = (AbstractFormPlugin) Bindings.newInstance(className);
			plugin.setView(this);
			plugins.add(plugin);
		}
		EventObject e = new EventObject(this);
		for (AbstractFormPlugin p : plugins) {
			p.initialize();
		}
		for (AbstractFormPlugin p : plugins) {
			p.registerListener(e);
		}
		PreOpenFormEventArgs pre = new PreOpenFormEventArgs(param);
		for (AbstractFormPlugin p : plugins) {
			p.preOpenForm(pre);
		}
		if (pre.isCancel()) {
			closed = true;
			print("open cancelled");
			return;
		}
		if (list) {
			initFilterContainer();
		}
		for (AbstractFormPlugin p : plugins) {
			p.beforeBindData(e);
		}
		if (!list) {
			for (AbstractFormPlugin p : plugins) {
				if (loaded) {
					p.afterLoadData(e);
				} else {
					p.afterCreateNewData(e);
				}
			}
		}
		for (AbstractFormPlugin p : plugins) {
			p.afterBindData(e);
		}
		if (list) {
			loadList();
		}
		model.setDataChanged(false);
		updateView();
	}

	// ---------------------------------------------------------------- lists

	private void initFilterContainer() {
		FilterContainerInitEvent init = new FilterContainerInitEvent();
		for (IDataEntityProperty p : Schema.type(entity).getProperties()) {
			String name = p instanceof BasedataProp ? p.getName() + ".name" : p.getName();
			init.getCommonFilterColumns().add(new CommonFilterColumn(name));
		}
		FilterContainerInitArgs args = new FilterContainerInitArgs(this, init);
		for (AbstractFormPlugin p : plugins) {
			if (p instanceof AbstractListPlugin) {
				((AbstractListPlugin) p).filterContainerInit(args);
			}
		}
	}

	private void loadList() {
		SetFilterEvent setFilter = new SetFilterEvent(this);
		for (AbstractFormPlugin p : plugins) {
			if (p instanceof AbstractListPlugin) {
				((AbstractListPlugin) p).setFilter(setFilter);
			}
		}
		listFilters.clear();
		listFilters.addAll(((ListShowParameter) param).getListFilterParameter().getQFilters());
		listFilters.addAll(setFilter.getQFilters());
		List<Object> pks = new ArrayList<>();
		for (DynamicObject row : Store.find(entity, listFilters.toArray(new QFilter[0]))) {
			pks.add(row.getPkValue());
		}
		print("list rows " + pks);
	}

	/** Selects records of a list by pk. */
	public void selectListRows(List<Object> pks) {
		listSelection.clear();
		for (Object pk : pks) {
			DynamicObject obj = Store.load(entity, pk);
			ListSelectedRow row = new ListSelectedRow(obj == null ? pk : obj.getPkValue());
			row.setFormID(entity);
			if (obj != null) {
				row.setBillNo(obj.getString("billno") != null ? obj.getString("billno") : obj.getString("number"));
			}
			listSelection.add(row);
		}
		for (AbstractFormPlugin p : plugins) {
			if (p instanceof AbstractListPlugin) {
				((AbstractListPlugin) p).setSelectedRows(listSelection);
			}
		}
	}

	/** F7 of a field in the list's filter panel: the plug-ins' extra filters. */
	public List<QFilter> filterF7(String fieldName) {
		BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(this, fieldName);
		for (AbstractFormPlugin p : plugins) {
			if (p instanceof AbstractListPlugin) {
				((AbstractListPlugin) p).filterContainerBeforeF7Select(e);
			}
		}
		print("filter F7 " + fieldName + " filter " + e.getCustomQFilters());
		return e.getCustomQFilters();
	}

	// ---------------------------------------------------------------- what the user does

	/** Sets a field; with an entry, rows are added up to the row and the row gets the focus. */
	public void setValue(String key, Object value, int row, String entryKey) {
		if (entryKey != null) {
			while (model.getEntryRowCount(entryKey) <= row) {
				model.createNewEntryRow(entryKey);
			}
			model.setEntryCurrentRowIndex(entryKey, row);
		}
		String entry = entryKey != null ? entryKey : model.getEntryKey(key);
		DynamicObject target = model.getDataEntity();
		if (entry != null && row >= 0 && row < model.getEntryRowCount(entry)) {
			target = model.getEntryRowEntity(entry, row);
		}
		IDataEntityProperty prop = target.getDataEntityType().getProperty(key);
		if (prop instanceof MulBasedataProp && value instanceof java.util.Collection) {
			// multi base data given by ids: one row per id referring to the base data
			MulBasedataProp mul = (MulBasedataProp) prop;
			kd.bos.dataentity.entity.DynamicObjectCollection rows = new kd.bos.dataentity.entity.DynamicObjectCollection(
					mul.getDynamicCollectionItemPropertyType(), target);
			for (Object id : (java.util.Collection<?>) value) {
				rows.addNew().set("fbasedataid", new Ref(mul.getBaseEntityId(), id));
			}
			value = rows;
		} else if (prop instanceof DynamicProperty && !(prop instanceof BasedataProp)) {
			value = Schema.convert((DynamicProperty) prop, value);
		}
		model.setValue(key, value, row);
	}

	/** Clicks a button or field (its click listeners), else a toolbar item (item click). */
	public void click(String key, int row) {
		String entry = model.getEntryKey(key);
		if (entry != null && row >= 0) {
			model.setEntryCurrentRowIndex(entry, row);
		}
		Control c = controls.get(key);
		if (c != null && !c.getClickListeners().isEmpty()) {
			EventObject e = new EventObject(c);
			for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
				l.click(e);
			}
			return;
		}
		itemClick(key);
	}

	/** Clicks a toolbar item: beforeItemClick then itemClick, to the plug-ins and item click listeners. */
	public void itemClick(String itemKey) {
		Set<ItemClickListener> listeners = new LinkedHashSet<>(plugins);
		Object toolbar = this;
		for (Control c : controls.values()) {
			listeners.addAll(c.getItemClickListeners());
			if (!c.getItemClickListeners().isEmpty()) {
				toolbar = c;
			}
		}
		BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, itemKey, itemKey);
		for (ItemClickListener l : listeners) {
			l.beforeItemClick(before);
			if (before.isCancel()) {
				return;
			}
		}
		ItemClickEvent e = new ItemClickEvent(toolbar, itemKey, itemKey);
		for (ItemClickListener l : listeners) {
			l.itemClick(e);
		}
	}

	/** Selects rows of an entry grid; the first row gets the focus. */
	public void selectRows(String entryKey, int[] rows) {
		AbstractGrid grid = getControl(entryKey);
		grid.selectRows(rows, rows.length == 0 ? -1 : rows[0]);
	}

	public void rowClick(String entryKey, int row) {
		AbstractGrid grid = getControl(entryKey);
		grid.fireRowClick(row);
	}

	/** Clicks a hyperlink cell; plug-ins that have hyperLinkClick(HyperLinkClickEvent) get it. */
	public void hyperLinkClick(String fieldName, int row) {
		HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldName, row);
		for (AbstractFormPlugin p : plugins) {
			try {
				Method m = p.getClass().getMethod("hyperLinkClick", HyperLinkClickEvent.class);
				m.invoke(p, e);
			} catch (NoSuchMethodException ex) {
				// not a listener
			} catch (ReflectiveOperationException ex) {
				throw new IllegalStateException(ex.getCause() == null ? ex : ex.getCause());
			}
		}
	}

	/** Opens the F7 list of a base data field: its listeners' filters, printed with the matching ids. */
	public List<QFilter> f7(String key, int row) {
		String entry = model.getEntryKey(key);
		if (entry != null && row >= 0) {
			model.setEntryCurrentRowIndex(entry, row);
		}
		IDataEntityProperty prop = model.getDataEntityType().findProperty(key);
		String baseEntity = prop instanceof BasedataProp ? ((BasedataProp) prop).getBaseEntityId()
				: prop instanceof MulBasedataProp ? ((MulBasedataProp) prop).getBaseEntityId() : null;
		ListShowParameter lsp = new ListShowParameter();
		lsp.setBillFormId(baseEntity);
		lsp.setLookUp(true);
		Control c = getControl(key);
		BeforeF7SelectEvent e = new BeforeF7SelectEvent(c, prop, row, lsp);
		if (c instanceof BasedataEdit) {
			for (BeforeF7SelectListener l : new ArrayList<>(((BasedataEdit) c).getBeforeF7SelectListeners())) {
				l.beforeF7Select(e);
			}
		}
		List<QFilter> filters = new ArrayList<>(lsp.getListFilterParameter().getQFilters());
		filters.addAll(e.getCustomQFilters());
		if (e.isCancel()) {
			print("F7 " + key + " cancelled");
			return filters;
		}
		List<Object> pks = new ArrayList<>();
		if (baseEntity != null) {
			for (DynamicObject obj : Store.find(baseEntity, filters.toArray(new QFilter[0]))) {
				pks.add(obj.getPkValue());
			}
		}
		print("F7 " + key + " -> " + baseEntity + " filter " + filters + " ids " + pks);
		return filters;
	}

	/** Opens the record selected in a base data field: its view-detail listeners, else its edit page. */
	public void f7ViewDetail(String key, int row) {
		Object value = model.getValue(key, row);
		Object pk = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
		Control c = getControl(key);
		BeforeF7ViewDetailEvent e = new BeforeF7ViewDetailEvent(c, pk);
		if (c instanceof BasedataEdit) {
			for (Consumer<BeforeF7ViewDetailEvent> l : new ArrayList<>(((BasedataEdit) c).getBeforeF7ViewDetailListeners())) {
				l.accept(e);
			}
		}
		if (!e.isCancel() && value instanceof DynamicObject) {
			FormShowParameter detail = new FormShowParameter();
			detail.setFormId(((DynamicObject) value).getDataEntityType().getName());
			detail.setPkId(pk);
			showForm(detail);
		}
	}

	/** Answers the open confirm box. */
	public void answer(MessageBoxResult result) {
		ConfirmCallBackListener listener = pendingConfirm;
		if (listener == null) {
			throw new IllegalStateException("no confirm box is open");
		}
		pendingConfirm = null;
		MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
		for (AbstractFormPlugin p : plugins) {
			if (listener.getPlugin() == null || listener.getPlugin() == p) {
				p.confirmCallBack(e);
			}
		}
	}

	/** Runs a form (or list) operation: beforeDoOperation, the operation, afterDoOperation. */
	public OperationResult doOperation(String operateKey, String entryKey) {
		AbstractOperate operate = new AbstractOperate(operateKey) {
		};
		BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
		for (AbstractFormPlugin p : plugins) {
			p.beforeDoOperation(before);
		}
		if (before.isCancel()) {
			print("operation " + operateKey + " cancelled");
			return null;
		}
		OperationResult result;
		if (list && !"refresh".equals(operateKey)) {
			result = OperationServiceHelper.executeOperate(operateKey, entity, listSelection.getPrimaryKeyValues(),
					OperateOption.create());
		} else if ("refresh".equals(operateKey)) {
			refresh();
			result = success();
		} else if ("deleteentry".equals(operateKey)) {
			deleteEntryRows(entryKey);
			result = success();
		} else if (STORE_OPERATIONS.contains(operateKey) || Bindings.hasOperation(entity, operateKey)) {
			result = OperationServiceHelper.executeOperate(operateKey, entity, new DynamicObject[] { model.getDataEntity() },
					OperateOption.create());
		} else {
			result = success();
		}
		print("operation " + operateKey + ": " + result);
		AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
		for (AbstractFormPlugin p : plugins) {
			p.afterDoOperation(after);
		}
		return result;
	}

	private static OperationResult success() {
		OperationResult result = new OperationResult();
		result.setSuccess(true);
		return result;
	}

	private void refresh() {
		if (list) {
			loadList();
			return;
		}
		Object pk = model.getDataEntity().getPkValue();
		DynamicObject data = pk == null ? null : Store.load(entity, pk);
		if (data != null) {
			model.setDataEntity(data);
			EventObject e = new EventObject(this);
			for (AbstractFormPlugin p : plugins) {
				p.afterLoadData(e);
			}
			for (AbstractFormPlugin p : plugins) {
				p.afterBindData(e);
			}
		}
	}

	private void deleteEntryRows(String entryKey) {
		if (entryKey == null) {
			return;
		}
		AbstractGrid grid = getControl(entryKey);
		int[] rows = grid.getSelectRows();
		if (rows.length == 0) {
			int current = model.getEntryCurrentRowIndex(entryKey);
			rows = current < 0 ? new int[0] : new int[] { current };
		}
		Arrays.sort(rows);
		for (int i = rows.length - 1; i >= 0; i--) {
			if (rows[i] < model.getEntryRowCount(entryKey)) {
				model.getEntryEntity(entryKey).remove(rows[i]);
			}
		}
		grid.clearSelection();
	}

	/** Closes the page with data for the parent (a look-up list returns its selected rows). */
	public void close(Object data) {
		if (data != null) {
			returnData = data;
		}
		close();
	}

	// ---------------------------------------------------------------- the pages shown from this one

	/** Opens the forms shown during the last user action (the host opens them after the request). */
	public void flush() {
		List<FormShowParameter> shows = new ArrayList<>(pendingShows);
		pendingShows.clear();
		for (FormShowParameter p : shows) {
			FormView child = new FormView(p, this);
			children.add(child);
			child.start();
		}
		for (FormView child : new ArrayList<>(children)) {
			if (!child.closed) {
				child.flush();
			}
		}
	}

	/** The page on top: the last open page shown from this one, or this one. */
	public FormView top() {
		for (int i = children.size() - 1; i >= 0; i--) {
			if (!children.get(i).closed) {
				return children.get(i).top();
			}
		}
		return this;
	}

	public boolean isClosed() {
		return closed;
	}

	public boolean isList() {
		return list;
	}

	// ---------------------------------------------------------------- IFormView

	@Override
	public String getPageId() {
		return pageId;
	}

	@Override
	public FormShowParameter getFormShowParameter() {
		return param;
	}

	@Override
	public Model getModel() {
		return model;
	}

	@Override
	public IPageCache getPageCache() {
		return pageCache;
	}

	@Override
	public IFormView getParentView() {
		return parent;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends Control> T getControl(String key) {
		Control c = controls.get(key);
		// Any key gets a control, made on first use, while the host returns null for a key the
		// form does not have.
		if (c == null) {
			c = newControl(key);
			c.setKey(key);
			c.setView(this);
			controls.put(key, c);
		}
		return (T) c;
	}

	private Control newControl(String key) {
		String kind = Bindings.controlKind(list ? "list:" + entity : entity, key);
		if (kind == null) {
			IDataEntityProperty prop = model.getDataEntityType().findProperty(key);
			if (model.isEntry(key) || model.getDataEntity().rawValue(key) instanceof java.util.Collection) {
				kind = "entrygrid";
			} else if (prop instanceof BasedataProp || prop instanceof MulBasedataProp) {
				kind = "basedata";
			} else if (prop instanceof MulComboProp) {
				kind = "mulcombo";
			} else if (prop instanceof ComboProp) {
				kind = "combo";
			}
		}
		if (kind == null) {
			return new Control();
		}
		switch (kind) {
		case "entrygrid":
			return new EntryGrid();
		case "basedata":
			return new BasedataEdit();
		case "combo":
			return new ComboEdit();
		case "mulcombo":
			return new MulComboEdit();
		case "tab":
			return new Tab();
		case "label":
			return new Label();
		case "markdown":
			return new Markdown();
		default:
			return new Control();
		}
	}

	@Override
	public void setVisible(Boolean visible, String... keys) {
		// The flag is only recorded and nothing on this page reads it, while the host actually
		// hides or shows the control.
		for (String key : keys) {
			this.visible.put(key, visible);
		}
	}

	@Override
	public void setEnable(Boolean enable, String... keys) {
		// The flag is only recorded here too, so setValue still changes a field marked as
		// disabled.
		for (String key : keys) {
			this.enable.put(key, enable);
		}
	}

	@Override
	public void setEnable(Boolean enable, int rowIndex, String... keys) {
		for (String key : keys) {
			this.enable.put(key + "#" + rowIndex, enable);
		}
	}

	@Override
	public void updateView() {
		for (Control c : new ArrayList<>(controls.values())) {
			if (c instanceof AbstractGrid) {
				((AbstractGrid) c).fireBindData();
			}
		}
	}

	@Override
	public void updateView(String key) {
		Control c = controls.get(key);
		if (c instanceof AbstractGrid) {
			((AbstractGrid) c).fireBindData();
		}
	}

	@Override
	public void updateView(String key, int rowIndex) {
		// The row index is ignored, and the whole grid is bound again.
		updateView(key);
	}

	@Override
	public void showForm(FormShowParameter parameter) {
		if (parameter.getParentPageId() == null) {
			parameter.setParentPageId(pageId);
		}
		print("show form " + parameter);
		pendingShows.add(parameter);
	}

	@Override
	public void showMessage(String msg) {
		print("message: " + msg);
	}

	@Override
	public void showMessage(String msg, String detail, MessageTypes type) {
		print("message: " + msg + (detail == null || detail.isEmpty() ? "" : "\n    " + detail.trim().replace("\n", "\n    ")));
	}

	@Override
	public void showTipNotification(String msg) {
		print("tip: " + msg);
	}

	@Override
	public void showErrorNotification(String msg) {
		print("error: " + msg);
	}

	@Override
	public void showSuccessNotification(String msg) {
		print("success: " + msg);
	}

	@Override
	public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
		print("confirm (" + options + ", " + listener.getCallBackId() + "): " + msg);
		pendingConfirm = listener;
	}

	@Override
	public OperationResult invokeOperation(String operateKey) {
		return doOperation(operateKey, null);
	}

	@Override
	public void returnDataToParent(Object returnData) {
		this.returnData = returnData;
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		BeforeClosedEvent before = new BeforeClosedEvent(this);
		for (AbstractFormPlugin p : plugins) {
			p.beforeClosed(before);
		}
		if (before.isCancel()) {
			return;
		}
		closed = true;
		print("closed");
		if (returnData == null && list && !listSelection.isEmpty()) {
			returnData = listSelection;
		}
		if (parent != null && param.getCloseCallBack() != null) {
			String className = param.getCloseCallBack().getClassName();
			ClosedCallBackEvent e = new ClosedCallBackEvent(parent, param.getCloseCallBack().getActionId(), returnData);
			for (AbstractFormPlugin p : parent.plugins) {
				if (p == param.getCloseCallBack().getPlugin() || p.getClass().getName().equals(className)) {
					p.closedCallBack(e);
					break;
				}
			}
		}
	}

	private void print(String what) {
		System.out.println("  [" + (list ? "list " : "") + entity + "] " + what);
	}

	/** The data model of a page. */
	public static class Model extends AbstractFormDataModel {

		Model(DynamicObject dataEntity) {
			super(dataEntity);
		}
	}

	private static class PageCache implements IPageCache {

		private final Map<String, String> values = new HashMap<>();

		@Override
		public String get(String key) {
			return values.get(key);
		}

		@Override
		public void put(String key, String value) {
			if (value == null) {
				values.remove(key);
			} else {
				values.put(key, value);
			}
		}

		@Override
		public void remove(String key) {
			values.remove(key);
		}
	}
}
