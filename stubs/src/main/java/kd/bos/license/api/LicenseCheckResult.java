// Stand-in for the host platform: the outcome of a licence check.
package kd.bos.license.api;

public class LicenseCheckResult {

	private final Boolean hasLicense;

	public LicenseCheckResult(Boolean hasLicense) {
		this.hasLicense = hasLicense;
	}

	public Boolean getHasLicense() {
		return hasLicense;
	}
}
