/*
 * Builds a LicenseInfoPtr by copying each argument into the field of the same name, with no
 * checks. The two attribute-name getters return fixed strings.
 */
package com.elverel.license.dll;

/**
 * Stand-in for the native licensing library's entry point (JNI), which can't be had here. It builds a
 * {@link LicenseInfoPtr} that keeps what it is given.
 */
public class License {
    private static final String ATTR_ACTIVATION_ID = "ActivationId";
    private static final String ATTR_OEM_NAME = "OemName";

    public static String getAttrActivationId() {
        return ATTR_ACTIVATION_ID;
    }

    public static String getAttrOemName() {
        return ATTR_OEM_NAME;
    }

    public static LicenseInfoPtr CreateInfoFromSerializedData(
            boolean updatable,
            boolean isValid,
            boolean isPermanent,
            String expiration,
            String maintenanceExpiration,
            SerializedAttributes attributes,
            int licensedViewers,
            int licensedInteractors,
            int licensedTierBasicUsers,
            int licensedTierInteractorUsers,
            int licensedTierAuthorUsers,
            int licensedCores,
            boolean isGuestUser,
            SerializedCapabilities capabilities,
            boolean hasGuestBranding,
            boolean hasSingleMachine,
            String serial,
            String fulfillmentID,
            String atrChainID,
            String authorityType,
            String authority) {
        final LicenseInfoPtr info = new LicenseInfoPtr();
        info.m_updatable = updatable;
        info.m_isValid = isValid;
        info.m_isPermanent = isPermanent;
        info.m_expiration = expiration;
        info.m_maintenanceExpiration = maintenanceExpiration;
        info.m_attributes = attributes;
        info.m_licensedViewers = licensedViewers;
        info.m_licensedInteractors = licensedInteractors;
        info.m_licensedTierBasicUsers = licensedTierBasicUsers;
        info.m_licensedTierInteractorUsers = licensedTierInteractorUsers;
        info.m_licensedTierAuthorUsers = licensedTierAuthorUsers;
        info.m_licensedCores = licensedCores;
        info.m_isGuestUser = isGuestUser;
        info.m_capabilities = capabilities;
        info.m_hasGuestBranding = hasGuestBranding;
        info.m_hasSingleMachine = hasSingleMachine;
        info.m_serial = serial;
        info.m_fulfillmentID = fulfillmentID;
        info.m_atrChainID = atrChainID;
        info.m_authorityType = authorityType;
        info.m_authority = authority;
        return info;
    }
}
