/*
 * Base for value converters that copy field values from a source bill object onto a target bill
 * object. The filterValidFields overloads look field keys up in entity metadata and keep only
 * those that exist, so subclasses write only fields that both sides define. setPropValue is the
 * one shared write path. Plain fields are set directly, while a base-data field given a non-object
 * value is handed to the MappingValueManager instead of being written. That manager comes from
 * setMappingValueManager and must be set before base-data values reach setPropValue.
 */
package kd.scmc.ism.business.billgenerate.valueconvert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.ism.business.billgenerate.args.AbstractConvetArgs;
import kd.scmc.ism.business.billgenerate.entity.FieldPropertyResult;
import kd.scmc.ism.business.billgenerate.entity.MappingValue;
import kd.scmc.ism.business.billgenerate.manager.MappingValueManager;

public abstract class AbstractValueConvert implements IBillValueConvert {

    public static final Log log = LogFactory.getLog(AbstractValueConvert.class);

    protected MappingValueManager mappingValueManager;

    public void setMappingValueManager(MappingValueManager mappingValueManager) {

        this.mappingValueManager = mappingValueManager;
    }

    /**
     * Keeps each key found in both types, in input order, and pairs the source property's name
     * with the target property. If either type is null, every lookup is null and the list comes
     * back empty. Example: for keys {biztime, productline} where only the target lacks
     * productline, the result holds one pair, for biztime.
     */
    protected List<FieldPropertyResult> filterValidFields(
        MainEntityType srcType,
        MainEntityType destType,
        String[] fields) {

        List<FieldPropertyResult> propertyResults = new ArrayList<>();
        for (String field : fields) {

            IDataEntityProperty srcProperty =
                srcType != null ? srcType.findProperty(field) : null;

            IDataEntityProperty destProperty =
                destType != null ? destType.findProperty(field) : null;

            if (srcProperty == null || destProperty == null) {

                continue;
            }

            propertyResults.add(
                new FieldPropertyResult(srcProperty.getName(), destProperty)
            );
        }
        return propertyResults;
    }

    protected List<FieldPropertyResult> filterValidFields(
        String srcEntity,
        String destEntity,
        String[] fields) {

        // Resolves both entity numbers to metadata, then filters them with the type-based overload
        // above.
        MainEntityType srcType = MetadataServiceHelper.getDataEntityType(srcEntity);
        MainEntityType destType = MetadataServiceHelper.getDataEntityType(destEntity);

        return filterValidFields(srcType, destType, fields);
    }

    /**
     * Single-entity variant that returns the found properties in key order. A key listed twice
     * appears twice.
     */
    protected List<IDataEntityProperty> filterValidFields(
        String entity,
        String[] fields) {

        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entity);

        List<IDataEntityProperty> validFields = new ArrayList<>(16);
        for (String field : fields) {

            IDataEntityProperty property = entityType != null ? entityType
                .findProperty(field) : null;

            if (property != null) {

                validFields.add(property);
            }
        }

        return validFields;
    }

    /**
     * Flattens any number of key arrays into one map keyed by property name, so a key repeated
     * across arrays is kept once. A null entity type gives an empty map.
     */
    protected Map<String, IDataEntityProperty> filterValidFieldsToMap(
        String entity,
        String[]... fields) {

        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entity);
        Map<String, IDataEntityProperty> validFields = new HashMap<>(16);
        for (String[] fieldArray : fields) {
            for (String field : fieldArray) {

                IDataEntityProperty property = entityType != null ? entityType
                    .findProperty(field) : null;

                if (property != null) {

                    validFields.put(property.getName(), property);
                }
            }
        }
        return validFields;
    }

    /**
     * Final, so every subclass shares one write rule. A base-data target goes down one of three
     * branches depending on the value. Every other property gets setValueFast directly, null
     * included.
     */
    protected final void setPropValue(
        AbstractConvetArgs convertArgs,
        IDataEntityProperty destProp,
        Object value) {

        DynamicObject destObj = convertArgs.getDestObj();
        if (destProp instanceof BasedataProp) {

            if (value == null) {

                // null is written to the target directly below
            } else if (value instanceof DynamicObject) {

                // A ready object needs no lookup. The manager is told to drop its entry for this
                // args and property, and the object is then written below.
                mappingValueManager.removeMappingValue(convertArgs, destProp);
            } else {
                // non-object values are resolved to base data later through the mapping manager
                String entityName = ((BasedataProp) destProp).getBaseEntityId();

                // The pending lookup records the args, the raw value, the base-data entity number
                // and the target property.
                MappingValue mappingValue = new MappingValue(
                    convertArgs,
                    value,
                    entityName,
                    (BasedataProp) destProp
                );

                mappingValueManager.addMappingValue(mappingValue);

                // Nothing is written here; the target field is left to the mapping manager.
                return;
            }
        }

        destProp.setValueFast(destObj, value);
    }
}
