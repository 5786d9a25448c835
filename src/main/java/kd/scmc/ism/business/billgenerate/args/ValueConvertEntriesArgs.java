/*
 * Entry-level input for value conversion rules, grouping the ConvertEntryArgs of one entry key
 * between a source and a destination entity, all fixed at construction. The list is kept as
 * passed, not copied, so later changes by the caller show through getEntryArgsList.
 */
package kd.scmc.ism.business.billgenerate.args;

import java.util.List;

/**
 * <div>
 * 赋值规则实现参数，单据分录级赋值。
 * </div>
 */
public class ValueConvertEntriesArgs {
	private final String srcEntity;
	private final String destEntity;
	private final String entryKey;
	private final List<ConvertEntryArgs> entryArgsList;

	public ValueConvertEntriesArgs(String srcEntity, String destEntity, String entryKey,
			List<ConvertEntryArgs> entryArgsList) {
		super();
		this.srcEntity = srcEntity;
		this.destEntity = destEntity;
		this.entryKey = entryKey;
		this.entryArgsList = entryArgsList;
	}

	public String getSrcEntity() {
		return srcEntity;
	}

	public String getDestEntity() {
		return destEntity;
	}

	public String getEntryKey() {
		return entryKey;
	}

	public List<ConvertEntryArgs> getEntryArgsList() {
		return entryArgsList;
	}
}
