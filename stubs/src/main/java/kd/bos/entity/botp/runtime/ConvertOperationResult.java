// Stand-in for the host platform: the outcome of a push: success, message, per-bill reports and the target
// bills created.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {

	private boolean success;
	private String message;
	private String targetEntityNumber;
	private final List<SourceBillReport> billReports = new ArrayList<>();
	private final List<DynamicObject> targets = new ArrayList<>();
	private final Map<Object, Map<String, List<AttachmentItemInfo>>> billAttachmentPanelInfos = new HashMap<>();

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getTargetEntityNumber() {
		return targetEntityNumber;
	}

	public void setTargetEntityNumber(String targetEntityNumber) {
		this.targetEntityNumber = targetEntityNumber;
	}

	public List<SourceBillReport> getBillReports() {
		return billReports;
	}

	/** The target bills (not yet saved by push; saved by pushAndSave). */
	public List<DynamicObject> getTargets() {
		return targets;
	}

	/** The target bills, their base data references filled by the provider. */
	public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType targetType) {
		if (provider != null && !targets.isEmpty()) {
			provider.fillReferenceData(targets.toArray(), targetType);
		}
		return new ArrayList<>(targets);
	}

	/** Target bill pk -> attachment panel -> files to store with it; the stand-in's push copies no files. */
	public Map<Object, Map<String, List<AttachmentItemInfo>>> getBillAttachmentPanelInfos() {
		return billAttachmentPanelInfos;
	}
}
