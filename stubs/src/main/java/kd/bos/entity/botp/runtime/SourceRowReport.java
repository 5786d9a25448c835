// Stand-in for the host platform: what a push did with one source entry row.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

public class SourceRowReport {

	private final int entrySeq;
	private final List<String> failMessages = new ArrayList<>();

	public SourceRowReport(int entrySeq) {
		this.entrySeq = entrySeq;
	}

	public int getEntrySeq() {
		return entrySeq;
	}

	public List<String> getFailMessages() {
		return failMessages;
	}
}
