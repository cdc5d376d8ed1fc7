package com.elverel.domain.licensing.client;

import com.elverel.domain.licensing.IEntitlementLicenseInfo;
import com.elverel.domain.licensing.ILicenseInfo;

import java.util.Map;

/**
 * Base of the read-only licensing admin clients: the read-only calls, and those that an administrator
 * also reads.
 */
public abstract class LicensingAdminReadOnlyBase implements ILicensingClientReadOnly {
    public abstract Map<String, String> getProductKeySerials();

    public abstract Map<String, ILicenseInfo> lookupServersAndFilterDuplicates();

    public abstract IEntitlementLicenseInfo getEntitlementLicenseInfo(String serial, ILicenseInfo licenseInfo);

    protected abstract ILicensingClientLocalMachine getLicensingClientLocalMachine();
}
