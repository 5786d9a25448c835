/*
 * Contract for a bill value converter: field sets per target entity, a description, and hooks for
 * bill arguments, head objects and entry objects. Every member has an empty or do-nothing default,
 * so an implementation overrides only what it needs.
 */
package kd.scmc.ism.business.billgenerate.valueconvert;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.scmc.ism.business.billgenerate.args.ConvertBillArgs;
import kd.scmc.ism.business.billgenerate.args.ValueConvertEntriesArgs;
import kd.scmc.ism.business.billgenerate.args.ValueConvertHeadsArgs;

public interface IBillValueConvert {

    default Map<String, Set<String>> getConvertFields() {

        return Collections.emptyMap();
    }

    default Map<String, Set<String>> prepareSrcFields() {

        return Collections.emptyMap();
    }

    default String descriptionKey() {

        // Lower-cased simple class name, e.g. DirectValueConvert gives directvalueconvert.
        return this.getClass().getSimpleName().toLowerCase();
    }

    default String description() {

        return descriptionKey();
    }

    default void prepareBillArgs(List<ConvertBillArgs> args) {

    }

    default void convertHeads(ValueConvertHeadsArgs args) {

    }

    default void convertEntries(ValueConvertEntriesArgs args) {

    }
}
