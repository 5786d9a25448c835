// Stand-in for the host platform: licence checks. The stand-in holds no licences, so every check refuses.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

	public static LicenseCheckResult checkLicenseModules(String module) {
		return new LicenseCheckResult(Boolean.FALSE);
	}

	public static LicenseCheckResult checkUserInGroup(Long userId, Long groupId) {
		return new LicenseCheckResult(Boolean.FALSE);
	}
}
