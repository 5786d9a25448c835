/*
 * Pairs a field-mapping row with metadata about the target field it writes. setTargetEntityType
 * resolves the target property and records whether it sits on an entry or a sub-entry.
 * getSrcFields works out the source field keys the mapping reads, once, and caches them. The
 * target property is transient, so after deserialization setTargetEntityType must be called again
 * before getTargetProperty returns anything.
 */
package kd.scmc.ism.business.billgenerate.rule;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;

public class FieldMappingUnit implements Serializable {

    private FieldMappingElement element;

    private transient IDataEntityProperty targetProperty;

    private Boolean isEntryField = Boolean.FALSE;
    private String entryField = null;
    private Boolean isSubEntryField = Boolean.FALSE;
    private String subEntryField = null;

    private Set<String> srcFields;

    /**
     * Only sets the element. Both flags stay false until setTargetEntityType is called.
     */
    public static FieldMappingUnit build(FieldMappingElement element) {
        FieldMappingUnit unit = new FieldMappingUnit();
        unit.element = element;
        return unit;
    }

    public FieldMappingElement getElement() {
        return element;
    }

    public void setTargetEntityType(MainEntityType targetEntityType) {
        // If the target column is not found, the property stays null and the flags keep their
        // values. A field whose parent is neither a sub-entry nor an entry also leaves both flags
        // false.
        targetProperty = targetEntityType.findProperty(getElement().getTargetObjCol());
        if (targetProperty != null) {
            IDataEntityType parent = targetProperty.getParent();
            // The sub-entry case is checked first so the field gets both names. For example, a
            // field in sub-entry S of entry E gives entryField E and subEntryField S.
            if (parent instanceof SubEntryType) {
                entryField = parent.getParent().getName();
                subEntryField = parent.getName();
                isSubEntryField = Boolean.TRUE;
            } else if (parent instanceof EntryType) {
                entryField = parent.getName();
                isEntryField = Boolean.TRUE;
            }
        }
    }

    public IDataEntityProperty getTargetProperty() {
        return targetProperty;
    }

    public boolean isEntryField() {
        return isEntryField;
    }

    public boolean isSubEntryField() {
        return isSubEntryField;
    }

    public Set<String> getSrcFields() {
        // Computed once and then cached. Only mode "0" (table plus field key) adds valuekey as a
        // source field, so expression mappings yield an empty set.
        if (srcFields == null) {
            srcFields = new HashSet<>(4);
            // srcFields is already assigned at this point, so later calls return an unmodifiable
            // view of that empty set.
            if (element == null) {
                return Collections.emptySet();
            }
            String selectValue = element.getSelectValue();
            if ("0".equals(selectValue)) {
                String valuekey = element.getValuekey();
                if (valuekey != null && !valuekey.isEmpty()) {
                    srcFields.add(valuekey);
                }
            }
        }
        // Callers get a read-only view and cannot change the cache.
        return Collections.unmodifiableSet(srcFields);
    }
}
