// Stand-in for the host platform: one operation log line of an application (who did what on which bill).
package kd.bos.log.api;

import java.util.Date;

/**
 * In this stub opTime, userID and orgID have setters but no getters, while the platform's log bean
 * also lets them be read back.
 */
public class AppLogInfo {

	private String bizAppID;
	private String bizObjID;
	private String opName;
	private String opDescription;
	private Date opTime;
	private Long userID;
	private Long orgID;

	public String getBizAppID() {
		return bizAppID;
	}

	public void setBizAppID(String bizAppID) {
		this.bizAppID = bizAppID;
	}

	public String getBizObjID() {
		return bizObjID;
	}

	public void setBizObjID(String bizObjID) {
		this.bizObjID = bizObjID;
	}

	public String getOpName() {
		return opName;
	}

	public void setOpName(String opName) {
		this.opName = opName;
	}

	public String getOpDescription() {
		return opDescription;
	}

	public void setOpDescription(String opDescription) {
		this.opDescription = opDescription;
	}

	public void setOpTime(Date opTime) {
		this.opTime = opTime;
	}

	public void setUserID(Long userID) {
		this.userID = userID;
	}

	public void setOrgID(Long orgID) {
		this.orgID = orgID;
	}

	@Override
	public String toString() {
		return String.format("%s %s %s: %s", bizAppID, bizObjID, opName, opDescription);
	}
}
