// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

/**
 * The data of a form: one data entity with its entries. Field keys name head fields or fields of an
 * entry; an entry field without a row index means the entry's current row.
 */
public interface IDataModel {

	MainEntityType getDataEntityType();

	DynamicObject getDataEntity();

	DynamicObject getDataEntity(boolean includeEntry);

	Object getValue(String key);

	Object getValue(String key, int rowIndex);

	void setValue(String key, Object value);

	void setValue(String key, Object value, int rowIndex);

	void beginInit();

	void endInit();

	int createNewEntryRow(String entryKey);

	int[] batchCreateNewEntryRow(String entryKey, int rowCount);

	void deleteEntryData(String entryKey);

	DynamicObjectCollection getEntryEntity(String entryKey);

	int getEntryRowCount(String entryKey);

	DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

	int getEntryCurrentRowIndex(String entryKey);

	void setEntryCurrentRowIndex(String entryKey, int rowIndex);

	void setDataChanged(boolean dataChanged);
}
