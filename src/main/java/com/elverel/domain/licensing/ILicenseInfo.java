/*
 * Read-only view of one license as converted from the licensing service's protobuf: validity,
 * expiration dates, licensed seat and core counts, feature flags and attribute maps.
 */
package com.elverel.domain.licensing;

import java.util.Map;

/**
 * A license as the business layer reads it: its validity, expirations, licensed counts, feature
 * capabilities and attributes.
 */
public interface ILicenseInfo {
    boolean isValid();

    /**
     * In the converter test, an epoch timestamp renders as "trial", the maximum timestamp as
     * "permanent", and any other time as an ISO date with milliseconds.
     */
    ILicensingExpiration getExpiration();

    ILicensingExpiration getMaintenanceExpiration();

    String getSerial();

    Map<String, String> getRawCapabilities();

    /**
     * Nested by attribute group and then key; in the converter test the group "entitlement" holds
     * ActivationId set to "act-7".
     */
    Map<String, Map<String, String>> getRawAttributes();

    String getFulfillmentID();

    /**
     * True in the converter test when the expiration is the epoch timestamp.
     */
    boolean isTrial();

    /**
     * In the converter test this comes from the ActivationId entry of the entitlement attribute
     * group.
     */
    String getActivationId();

    String getOemName();

    int getLicensedViewers();

    int getLicensedInteractors();

    int getLicensedTierBasicUsers();

    int getLicensedTierInteractorUsers();

    int getLicensedTierAuthorUsers();

    int getLicensedCores();

    int getLicensedPrepCores();

    boolean hasGuestUser();

    boolean hasIdentityBasedActivation();

    boolean hasKeyManagement();

    boolean hasPowerToolsServer();

    boolean hasPowerToolsDeployment();

    boolean hasExternalRepository();

    boolean hasFileStoreNodeRole();

    boolean hasBackgrounderNodeRole();

    boolean hasDataCatalog();

    boolean hasTableauPrepConductor();

    boolean hasFlowsEnabled();

    boolean hasITManagementBundle();

    boolean hasDataManagementBundle();

    boolean hasGuestBranding();

    boolean hasSingleMachine();

    String getAttribute(String attrName);

    boolean getNoInitialSQL();

    boolean getNoPeriodicCheck();

    boolean shouldWarn(int lastWarn);

    boolean isPermanent();

    boolean isActive();

    boolean isUpdatable();

    /**
     * In the converter test, viewers 10, interactors 5, cores 4 and tier author users 2 give 21.
     */
    int getTotalCapacities();

    ILicensingExpiration getStartDate();

    boolean isATR();

    String getATRChainId();

    boolean hasResourceGovernanceEnabled();

    boolean hasManateeEnabled();

    String getAuthorityType();

    String getAuthority();
}
