/*
 * Immutable pairing of a serial with a license info, created only through the nested factory
 * because the constructor is private.
 */
package com.elverel.domain.licensing;

/**
 * A serial with its license info, made by {@link EntitlementLicenseInfoFactory}.
 */
public class EntitlementLicenseInfo implements IEntitlementLicenseInfo {
    private final String m_serial;
    private final ILicenseInfo m_licenseInfo;

    private EntitlementLicenseInfo(String serial, ILicenseInfo licenseInfo) {
        m_serial = serial;
        m_licenseInfo = licenseInfo;
    }

    @Override
    public String getSerial() {
        return m_serial;
    }

    @Override
    public ILicenseInfo getLicenseInfo() {
        return m_licenseInfo;
    }

    public static class EntitlementLicenseInfoFactory {
        public static IEntitlementLicenseInfo getEntitlementLicenseInfo(String serial, ILicenseInfo licenseInfo) {
            // Stores both references as given, with no null check; main passes a null license
            // info, and the proxy test checks that the same instance comes back.
            return new EntitlementLicenseInfo(serial, licenseInfo);
        }
    }
}
