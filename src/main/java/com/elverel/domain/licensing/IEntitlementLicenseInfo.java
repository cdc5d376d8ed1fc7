package com.elverel.domain.licensing;

/**
 * A serial together with the license info it is entitled to.
 */
public interface IEntitlementLicenseInfo {
    String getSerial();

    ILicenseInfo getLicenseInfo();
}
