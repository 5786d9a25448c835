/*
 * Turns an organization's failure type code, read from the mapper by org id, into a localized
 * reason and wraps it with the org type and name.
 */
package kd.scmc.ism.common.utils;

import kd.scmc.ism.common.model.mapper.OrgInfoMapper;
import kd.scmc.ism.lang.ModelLang;

public class OrgPresentInfoUtils {
	public static final String PRENSET_ERR_NOT_EXIST = "NOT_EXIST";
	public static final String PRENSET_ERR_NOT_CONFIG = "NOT_CONFIG";
	public static final String PRENSET_ERR_NOT_ACCT = "NOT_ACCT";
	public static final String PRENSET_ERR_NOT_PRESENT = "NOT_PRESENT";
	
	public static String erroInfo(OrgInfoMapper mapper,Long orgId,String orgName,String orgType) {
		String failInfoType = mapper.getFailInfoType(orgId);
		String failMsg = "";
		// A missing code and any unknown code both fall back to the not-exist message, so a reason
		// is always produced.
		if (failInfoType == null) {
			failMsg = ModelLang.getOrgNotExistMsg();
		} else {
			switch (failInfoType) {
			case PRENSET_ERR_NOT_EXIST:
				failMsg = ModelLang.getOrgNotExistMsg();
				break;
			case PRENSET_ERR_NOT_CONFIG:
				failMsg = ModelLang.getOrgNotConfigMsg();
				break;
			case PRENSET_ERR_NOT_ACCT:
				failMsg = ModelLang.getOrgNotAcctMsg();
				break;
			case PRENSET_ERR_NOT_PRESENT:
				failMsg = ModelLang.getOrgNotPresentMsg();
				break;
			default:
				failMsg = ModelLang.getOrgNotExistMsg();
				break;
			}
		}
		return ModelLang.orgFailInfoStr(orgType,orgName, failMsg);
	}
}
