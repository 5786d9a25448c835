// Stand-in for the host platform: the attachment panels of one bill; persist() stores each file as a
// bos_attachment record of the bill.
package kd.bos.entity.botp.runtime;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Schema;
import kd.bos.stub.Store;

public class AttachmentInfoPackage {

	private String appId;
	private String formId;
	private Object pkId;
	private Map<String, List<AttachmentItemInfo>> attachmentInfo;

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public void setPkId(Object pkId) {
		this.pkId = pkId;
	}

	public void setAttachmentInfo(Map<String, List<AttachmentItemInfo>> attachmentInfo) {
		this.attachmentInfo = attachmentInfo;
	}

	public void persist() {
		if (attachmentInfo == null) {
			return;
		}
		for (Map.Entry<String, List<AttachmentItemInfo>> panel : attachmentInfo.entrySet()) {
			for (AttachmentItemInfo item : panel.getValue()) {
				DynamicObject attachment = Schema.type("bos_attachment").createInstance();
				attachment.set("appid", appId);
				attachment.set("formid", formId);
				attachment.set("interid", String.valueOf(pkId));
				attachment.set("attachmentpanel", panel.getKey());
				attachment.set("name", item.getName());
				attachment.set("url", item.getUrl());
				Store.save(attachment);
			}
		}
	}
}
