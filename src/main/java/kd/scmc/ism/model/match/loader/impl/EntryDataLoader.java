/*
 * Flattens the entry rows of the given header objects into one list, in header order and then row
 * order, so that entry-level engines can group the rows by their parent header.
 */
package kd.scmc.ism.model.match.loader.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scmc.ism.model.match.loader.AbstractBaseDataLoader;

/**
 * 分录数据加载器：取已加载的单据头上的全部分录行，分录行的上级即所属单据头
 */
public class EntryDataLoader extends AbstractBaseDataLoader {

	private static final String DEFAULT_ENTRY = "entryentity";

	public static EntryDataLoader build(Collection<DynamicObject> mainObjs) {
		return build(mainObjs, DEFAULT_ENTRY);
	}

	public static EntryDataLoader build(Collection<DynamicObject> mainObjs, String entryKey) {
		EntryDataLoader loader = new EntryDataLoader();
		loader.load(mainObjs, entryKey);
		return loader;
	}

	private EntryDataLoader() {
		super();
	}

	private void load(Collection<DynamicObject> mainObjs, String entryKey) {
		List<DynamicObject> entries = new ArrayList<>(16);
		// A null header collection, or a header with no such entry collection, just contributes no
		// rows.
		if (mainObjs != null) {
			for (DynamicObject mainObj : mainObjs) {
				DynamicObjectCollection entryObjs = mainObj.getDynamicObjectCollection(entryKey);
				if (entryObjs != null) {
					entries.addAll(entryObjs);
				}
			}
		}
		// Replaces, rather than appends to, whatever the base class held.
		setObjs(entries);
	}
}
