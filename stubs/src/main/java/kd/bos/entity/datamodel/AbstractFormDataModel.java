// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;

/**
 * The data model of a form over one DynamicObject. A field key belongs to the head or to the entry
 * whose row type declares it; a key that no type declares yet belongs to the entry it was first
 * written to (or, given with a row index, to the entry last worked on). setValue raises
 * propertyChanged unless inside beginInit/endInit or the value is unchanged.
 */
public abstract class AbstractFormDataModel implements IDataModel {

	private DynamicObject dataEntity;
	private final Map<String, Integer> currentRows = new HashMap<>();
	private final Map<String, String> learnedEntries = new HashMap<>();
	private String lastEntry;
	private int initLevel;
	private boolean dataChanged;
	private Consumer<PropertyChangedArgs> changeListener;

	protected AbstractFormDataModel(DynamicObject dataEntity) {
		this.dataEntity = dataEntity;
	}

	/** Host-internal: the data entity shown by the form. */
	public void setDataEntity(DynamicObject dataEntity) {
		this.dataEntity = dataEntity;
		currentRows.clear();
		dataChanged = false;
	}

	/** Host-internal: receives the property changed events (the view passes them to its plug-ins). */
	public void setChangeListener(Consumer<PropertyChangedArgs> changeListener) {
		this.changeListener = changeListener;
	}

	@Override
	public MainEntityType getDataEntityType() {
		DynamicObjectType type = dataEntity.getDataEntityType();
		if (type instanceof MainEntityType) {
			return (MainEntityType) type;
		}
		return EntityMetadataCache.getDataEntityType(type.getName());
	}

	@Override
	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	@Override
	public DynamicObject getDataEntity(boolean includeEntry) {
		return dataEntity;
	}

	private boolean isHeadField(String key) {
		return dataEntity.getDataEntityType().getProperty(key) != null;
	}

	/** The entry holding a field, or null for a head field or an unknown key. */
	public String getEntryKey(String key) {
		if (isHeadField(key)) {
			return null;
		}
		for (IDataEntityProperty p : dataEntity.getDataEntityType().getProperties()) {
			if (p instanceof EntryProp) {
				DynamicObjectType itemType = ((EntryProp) p).getDynamicCollectionItemPropertyType();
				if (itemType != null && itemType.getProperty(key) != null) {
					return p.getName();
				}
			}
		}
		return learnedEntries.get(key);
	}

	/** True when the head declares this key as an entry. */
	public boolean isEntry(String key) {
		return dataEntity.getDataEntityType().getProperty(key) instanceof EntryProp;
	}

	private String entryFor(String key, int rowIndex, boolean learn) {
		String entry = getEntryKey(key);
		if (entry == null && rowIndex >= 0 && lastEntry != null && !isHeadField(key)) {
			entry = lastEntry;
			if (learn) {
				learnedEntries.put(key, entry);
			}
		}
		return entry;
	}

	private DynamicObjectCollection rows(String entryKey) {
		lastEntry = entryKey;
		return dataEntity.getDynamicObjectCollection(entryKey);
	}

	@Override
	public Object getValue(String key) {
		return getValue(key, -1);
	}

	@Override
	public Object getValue(String key, int rowIndex) {
		String entry = entryFor(key, rowIndex, false);
		if (entry == null) {
			return dataEntity.get(key);
		}
		DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entry);
		int row = rowIndex < 0 ? getEntryCurrentRowIndex(entry) : rowIndex;
		if (row < 0 || row >= rows.size()) {
			return null;
		}
		return rows.get(row).get(key);
	}

	@Override
	public void setValue(String key, Object value) {
		setValue(key, value, -1);
	}

	@Override
	public void setValue(String key, Object value, int rowIndex) {
		String entry = entryFor(key, rowIndex, true);
		DynamicObject target = dataEntity;
		int row = -1;
		if (entry != null) {
			DynamicObjectCollection rows = rows(entry);
			row = rowIndex < 0 ? getEntryCurrentRowIndex(entry) : rowIndex;
			if (row < 0 || row >= rows.size()) {
				throw new IndexOutOfBoundsException("entry " + entry + " has no row " + row + " (field " + key + ")");
			}
			target = rows.get(row);
		}
		Object oldValue = target.get(key);
		target.set(key, value);
		Object newValue = target.get(key);
		dataChanged = true;
		if (initLevel == 0 && changeListener != null && !same(oldValue, newValue)) {
			IDataEntityProperty prop = target.getDataEntityType().getProperty(key);
			ChangeData change = new ChangeData(target, row, newValue);
			changeListener.accept(new PropertyChangedArgs(this, prop, new ChangeData[] { change }));
		}
	}

	private static boolean same(Object a, Object b) {
		if (a instanceof DynamicObject && b instanceof DynamicObject) {
			return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
		}
		if (a instanceof java.math.BigDecimal && b instanceof java.math.BigDecimal) {
			return ((java.math.BigDecimal) a).compareTo((java.math.BigDecimal) b) == 0;
		}
		return Objects.equals(a, b);
	}

	@Override
	public void beginInit() {
		initLevel++;
	}

	@Override
	public void endInit() {
		if (initLevel > 0) {
			initLevel--;
		}
	}

	@Override
	public int createNewEntryRow(String entryKey) {
		DynamicObjectCollection rows = rows(entryKey);
		DynamicObject row = rows.addNew();
		row.set("seq", rows.size());
		int index = rows.size() - 1;
		currentRows.put(entryKey, index);
		dataChanged = true;
		return index;
	}

	@Override
	public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
		int[] indexes = new int[rowCount];
		for (int i = 0; i < rowCount; i++) {
			indexes[i] = createNewEntryRow(entryKey);
		}
		return indexes;
	}

	/** Creates one row per row of the setter and fills the given cells; raises no change events. */
	public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter valueSetter) {
		int count = valueSetter.getCount();
		int[] indexes = new int[count];
		DynamicObjectCollection rows = rows(entryKey);
		for (int i = 0; i < count; i++) {
			indexes[i] = createNewEntryRow(entryKey);
			DynamicObject row = rows.get(indexes[i]);
			for (String field : valueSetter.getFields()) {
				if (valueSetter.hasValue(field, i)) {
					if (getEntryKey(field) == null) {
						learnedEntries.put(field, entryKey);
					}
					row.set(field, valueSetter.get(field, i));
				}
			}
		}
		return indexes;
	}

	@Override
	public void deleteEntryData(String entryKey) {
		rows(entryKey).clear();
		currentRows.remove(entryKey);
		dataChanged = true;
	}

	@Override
	public DynamicObjectCollection getEntryEntity(String entryKey) {
		return rows(entryKey);
	}

	@Override
	public int getEntryRowCount(String entryKey) {
		return rows(entryKey).size();
	}

	@Override
	public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
		DynamicObjectCollection rows = rows(entryKey);
		return rowIndex < 0 || rowIndex >= rows.size() ? null : rows.get(rowIndex);
	}

	@Override
	public int getEntryCurrentRowIndex(String entryKey) {
		Integer row = currentRows.get(entryKey);
		if (row != null) {
			return row;
		}
		return dataEntity.getDynamicObjectCollection(entryKey).isEmpty() ? -1 : 0;
	}

	@Override
	public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
		lastEntry = entryKey;
		currentRows.put(entryKey, rowIndex);
	}

	@Override
	public void setDataChanged(boolean dataChanged) {
		this.dataChanged = dataChanged;
	}
}
