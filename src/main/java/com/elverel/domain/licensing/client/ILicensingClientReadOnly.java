package com.elverel.domain.licensing.client;

import com.elverel.domain.licensing.ILicenseInfo;

import java.util.Map;

/**
 * Reads the licensing of this server without changing it.
 */
public interface ILicensingClientReadOnly {
    ILicenseInfo getLicenseInfo();

    boolean isOemLicense();

    boolean needValidLicense();

    boolean isTrial();

    Map<String, ILicenseInfo> lookupCapacitiesAndFilterDuplicates();

    ILicenseInfo lookupByProductKey(String serial);
}
