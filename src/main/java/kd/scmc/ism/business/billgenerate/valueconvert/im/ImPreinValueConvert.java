/*
 * Limits entry conversion to the entry collection keyed billentry. Subclasses get two ways to fill
 * those rows: copying listed fields from each source entry, or writing a fixed name-to-value map
 * into every target entry.
 */
package kd.scmc.ism.business.billgenerate.valueconvert.im;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.scmc.ism.business.billgenerate.args.ConvertBillArgs;
import kd.scmc.ism.business.billgenerate.args.ConvertEntryArgs;
import kd.scmc.ism.business.billgenerate.args.ValueConvertEntriesArgs;
import kd.scmc.ism.business.billgenerate.entity.FieldPropertyResult;
import kd.scmc.ism.business.billgenerate.valueconvert.PreinValueConvert;

public class ImPreinValueConvert extends PreinValueConvert {


    protected static final String BILLENTRY = "billentry";

    /**
     * Hook for subclasses; it is empty here, so billentry rows are untouched unless a subclass
     * overrides it.
     */
    protected void convertBillEntryEntries(ValueConvertEntriesArgs args) {

    }

    @Override
    public void convertEntries(ValueConvertEntriesArgs args) {

        // Any other entry key is ignored.
        if (BILLENTRY.equals(args.getEntryKey())) {

            convertBillEntryEntries(args);
        }
    }

    protected final void convertEntriesWithGroup(ValueConvertEntriesArgs args,
                                                 String[] fieldKeys) {

        String srcEntity = args.getSrcEntity();
        String destEntity = args.getDestEntity();

        // Fields are resolved once per group from the group's entity pair, then reused for every
        // entry in it.
        List<FieldPropertyResult> validFields = filterValidFields(
            srcEntity,
            destEntity,
            fieldKeys
        );

        List<ConvertEntryArgs> groupArgs = args.getEntryArgsList();

        for (ConvertEntryArgs arg : groupArgs) {
            DynamicObject srcObjEntry = arg.getSrcObj();
            setValuesByKeys(srcObjEntry, validFields, arg);
        }
    }

    /**
     * Writes each value in fieldValueMap to the property under the same key in propertyMap, on
     * every target billentry row. A key with a null or absent value leaves the target field as it
     * was. A missing or empty billentry list means nothing is written.
     */
    protected void setEntryFieldValues(ConvertBillArgs billArgs,
                                       Map<String, Object> fieldValueMap,
                                       Map<String, IDataEntityProperty> propertyMap) {

        List<ConvertEntryArgs> entryArgsList = (List) billArgs.getEntryArgsMap().get("billentry");
        if (entryArgsList == null || entryArgsList.isEmpty()) {

            return;
        }

        for (ConvertEntryArgs entryArgs : entryArgsList) {
            DynamicObject entryDestObj = entryArgs.getDestObj();

            for (Map.Entry<String, IDataEntityProperty> entry : propertyMap.entrySet()) {
                Object value = fieldValueMap.get(entry.getKey());
                if (value != null) {
                    // Goes straight through setValueFast, so base-data mapping does not apply
                    // here.
                    entry.getValue().setValueFast(entryDestObj, value);
                }
            }
        }
    }
}
