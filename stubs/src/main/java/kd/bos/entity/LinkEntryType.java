// Stand-in for the host platform: the type of the link entry that records a bill's source rows.
package kd.bos.entity;

public class LinkEntryType extends EntryType {

	public LinkEntryType(String name) {
		super(name);
	}
}
