/*
 * Answers each plain getter from the field that License filled. Capability-backed getters scan the
 * capability list in order and take the first entry whose name matches exactly, and attribute
 * lookups search each attribute's capabilities in the same way.
 */
package com.elverel.license.dll;

/**
 * Stand-in for the native licensing library's license-info handle (JNI), which can't be had here. It
 * answers from what {@link License#CreateInfoFromSerializedData} was given: a feature flag or a count
 * that the arguments don't carry is the capability of that name, a named attribute is looked up in the
 * attributes' capabilities, and an absent one is the empty string.
 */
public class LicenseInfoPtr {
    boolean m_updatable;
    boolean m_isValid;
    boolean m_isPermanent;
    String m_expiration;
    String m_maintenanceExpiration;
    SerializedAttributes m_attributes;
    int m_licensedViewers;
    int m_licensedInteractors;
    int m_licensedTierBasicUsers;
    int m_licensedTierInteractorUsers;
    int m_licensedTierAuthorUsers;
    int m_licensedCores;
    boolean m_isGuestUser;
    SerializedCapabilities m_capabilities;
    boolean m_hasGuestBranding;
    boolean m_hasSingleMachine;
    String m_serial;
    String m_fulfillmentID;
    String m_atrChainID;
    String m_authorityType;
    String m_authority;

    LicenseInfoPtr() {
    }

    private static String find(SerializedCapabilities capabilities, String name) {
        for (SerializedCapability capability : capabilities) {
            if (capability.getFirst().equals(name)) {
                return capability.getSecond();
            }
        }
        return "";
    }

    private String capability(String name) {
        return find(m_capabilities, name);
    }

    public boolean IsValid() { return m_isValid; }
    public boolean IsPermanent() { return m_isPermanent; }
    public boolean IsActive() { return m_isValid; }
    public boolean IsUpdatable() { return m_updatable; }
    public boolean IsTrial() { return "trial".equals(m_expiration); }
    public boolean IsATR() { return !m_atrChainID.isEmpty(); }
    public boolean ShouldWarn(int lastWarn) { return !IsActive(); }
    public String GetExpirationString() { return m_expiration; }
    public String GetMaintenanceExpirationString() { return m_maintenanceExpiration; }
    public DateTime GetExpiration() { return new DateTime(m_expiration); }
    public DateTime GetMaintenanceExpiration() { return new DateTime(m_maintenanceExpiration); }
    public DateTime GetStartDate() { return new DateTime(capability("StartDate")); }
    public SerializedCapabilities GetSerializedCapabilities() { return m_capabilities; }
    public SerializedAttributes GetSerializedAttributes() { return m_attributes; }
    public String GetSerial() { return m_serial; }
    public String GetFulfillmentID() { return m_fulfillmentID; }
    public String GetATRChainId() { return m_atrChainID; }
    public String GetAuthorityType() { return m_authorityType; }
    public String GetAuthority() { return m_authority; }
    public int GetLicensedViewers() { return m_licensedViewers; }
    public int GetLicensedInteractors() { return m_licensedInteractors; }
    public int GetLicensedTierBasicUsers() { return m_licensedTierBasicUsers; }
    public int GetLicensedTierInteractorUsers() { return m_licensedTierInteractorUsers; }
    public int GetLicensedTierAuthorUsers() { return m_licensedTierAuthorUsers; }
    public int GetLicensedCores() { return m_licensedCores; }
    public boolean HasGuestUser() { return m_isGuestUser; }
    public boolean HasGuestBranding() { return m_hasGuestBranding; }
    public boolean HasSingleMachine() { return m_hasSingleMachine; }

    public int GetLicensedPrepCores() {
        final String cores = capability("LicensedPrepCores");
        return cores.isEmpty() ? 0 : Integer.parseInt(cores);
    }

    public boolean GetNoInitialSQL() { return Boolean.parseBoolean(capability("NoInitialSQL")); }
    public boolean GetNoPeriodicCheck() { return Boolean.parseBoolean(capability("NoPeriodicCheck")); }
    public String GetIdentityBasedActivation() { return capability("IdentityBasedActivation"); }
    public String GetKeyManagement() { return capability("KeyManagement"); }
    public String GetServerMonitoring() { return capability("ServerMonitoring"); }
    public String GetPowerToolsDeployment() { return capability("PowerToolsDeployment"); }
    public String GetExternalRepository() { return capability("ExternalRepository"); }
    public String GetFilestoreNodeRole() { return capability("FilestoreNodeRole"); }
    public String GetBackgrounderNodeRole() { return capability("BackgrounderNodeRole"); }
    public String GetDataCatalog() { return capability("DataCatalog"); }
    public String GetTableauPrepConductor() { return capability("PrepConductor"); }
    public String GetFlows() { return capability("Flows"); }
    public String GetITManagementBundle() { return capability("ITManagementBundle"); }
    public String GetDataManagementBundle() { return capability("DataManagementBundle"); }
    public String GetResourceGovernance() { return capability("ResourceGovernance"); }
    public String GetManatee() { return capability("Manatee"); }

    public String GetAttribute(String attrName) {
        for (SerializedAttribute attribute : m_attributes) {
            final String value = find(attribute.getSecond(), attrName);
            if (!value.isEmpty()) {
                return value;
            }
        }
        return "";
    }
}
