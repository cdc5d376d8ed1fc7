/*
 * Wraps a licensing protobuf message as an ILicenseInfo backed by a native license-info object.
 * The constructor unpacks each protobuf field, turns the two expiration timestamps into strings
 * through the converter's static helper and the capability and attribute maps into native
 * serialized vectors, then passes everything to License.CreateInfoFromSerializedData in one call.
 * After construction the protobuf is no longer referenced: every getter queries the native object
 * held in m_licenseInfoPtr. The raw-capability and raw-attribute getters rebuild Java maps from
 * the native vectors, reversing the constructor's conversion.
 */
package com.elverel.licensingasaservice.grpc;

import com.tableau.laas.v1.Attributes;
import com.tableau.laas.v1.Capabilities;
import com.tableau.laas.v1.LicenseInfo;
import com.elverel.domain.licensing.ILicenseInfo;
import com.elverel.domain.licensing.ILicensingExpiration;
import com.elverel.license.dll.DateTime;
import com.elverel.license.dll.License;
import com.elverel.license.dll.LicenseInfoPtr;
import com.elverel.license.dll.SerializedAttribute;
import com.elverel.license.dll.SerializedAttributes;
import com.elverel.license.dll.SerializedCapabilities;
import com.elverel.license.dll.SerializedCapability;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

public class LicenseInfoFromProtobuf implements ILicenseInfo {
    /**
     * Assigned once, in the constructor; every getter, and every expiration or start-date object
     * handed out, reads through it.
     */
    private LicenseInfoPtr m_licenseInfoPtr;

    /**
     * Constructs an {@link ILicenseInfo} from a protobuf
     * via underlying JNI code by repacking all the fields
     * into the native license info.
     */
    public LicenseInfoFromProtobuf(LicenseInfo licenseInfoProtoBuf) {        
        // All fields are read into locals first, so the native call below receives fully converted
        // values.
        final boolean isValid = licenseInfoProtoBuf.getValidLicense();
        final boolean isPermanent = licenseInfoProtoBuf.getPermanentLicense();
        // The expiration is passed to the native side as the string form of the converted
        // timestamp, not as the Timestamp itself.
        final String expiration = LicensingAsAServiceProtobufConverter.toLicensingExpirationBusinessLayerStructure(
            licenseInfoProtoBuf.getExpiration()
        ).toString();
        final String maintenanceExpiration = LicensingAsAServiceProtobufConverter.toLicensingExpirationBusinessLayerStructure(
            licenseInfoProtoBuf.getMaintenanceExpiration()
        ).toString();
        final SerializedAttributes attributes = convertAttributesProtoBufToBusinessEntity(licenseInfoProtoBuf.getAttributes());
        final int licensedViewers = licenseInfoProtoBuf.getLicensedViewers();
        final int licensedInteractors = licenseInfoProtoBuf.getLicensedInteractors();
        final int licensedTierBasicUsers = licenseInfoProtoBuf.getLicensedTierBasicUsers();
        final int licensedTierInteractorUsers = licenseInfoProtoBuf.getLicensedTierInteractorUsers();
        final int licensedTierAuthorUsers = licenseInfoProtoBuf.getLicensedTierAuthorUsers();
        final boolean isGuestUser = licenseInfoProtoBuf.getIsGuestUser();
        final int licensedCores = licenseInfoProtoBuf.getLicensedCores();
        final SerializedCapabilities featureCapabilitiesMap = convertCapabilitiesProtoBufToBusinessEntity(
            licenseInfoProtoBuf.getFeatureCapabilities()
        );
        final boolean hasGuestBranding = licenseInfoProtoBuf.getIsGuestBranding();
        final boolean hasSingleMachine = licenseInfoProtoBuf.getIsSingleMachine();
        final String serial = licenseInfoProtoBuf.getSerial();
        final String fulfillmentID = licenseInfoProtoBuf.getFulfillmentId();
        final String atrOuterChainID = licenseInfoProtoBuf.getAtrOuterChainId().getValue();
        final String authorityType = licenseInfoProtoBuf.getAuthorityType();
        final String authority = licenseInfoProtoBuf.getAuthority();

        // The arguments are positional and must follow the native signature, which differs from
        // the order the locals are read in: licensedCores comes before isGuestUser here. Swapping
        // two arguments of the same type would still compile but would store values in the wrong
        // fields.
        m_licenseInfoPtr =
            License.CreateInfoFromSerializedData(
                true,
                isValid,
                isPermanent,
                expiration,
                maintenanceExpiration,
                attributes,
                licensedViewers,
                licensedInteractors,
                licensedTierBasicUsers,
                licensedTierInteractorUsers,
                licensedTierAuthorUsers,
                licensedCores,
                isGuestUser,
                featureCapabilitiesMap,
                hasGuestBranding,
                hasSingleMachine,
                serial,
                fulfillmentID,
                atrOuterChainID,
                authorityType,
                authority
        );
    }

    /**
     * Copies each key/value pair of the protobuf capability map into a native vector of pairs,
     * reserving room for the entry count before pushing. An empty map yields an empty vector.
     */
    private static SerializedCapabilities convertCapabilitiesProtoBufToBusinessEntity(
        Capabilities capabilities) {
        final SerializedCapabilities serializedCapabilities = new SerializedCapabilities();
        serializedCapabilities.reserve(capabilities.getCapabilitiesCount());
        capabilities.getCapabilitiesMap().forEach((key, value) -> {
            serializedCapabilities.push(new SerializedCapability(key, value));
        });
        return serializedCapabilities;
    }

    /**
     * Builds the two-level attribute structure: each attribute name is paired with its own
     * capability vector, produced by the same routine used for feature capabilities.
     */
    private static SerializedAttributes convertAttributesProtoBufToBusinessEntity(Attributes attributes) {
        final SerializedAttributes serializedAttributes = new SerializedAttributes();
        serializedAttributes.reserve(attributes.getAttributesCount());
        attributes.getAttributesMap().forEach((key, value) -> {
            serializedAttributes.push(
                new SerializedAttribute(
                    key,
                    convertCapabilitiesProtoBufToBusinessEntity(value)
                )
            );
        });
        return serializedAttributes;
    }

    public boolean isValid() {
        return m_licenseInfoPtr.IsValid();
    }

    /**
     * Builds a UTC time from the native date's year, month and day at a fixed 12:00:00.000,
     * discarding any time of day, and formats it as yyyy-MM-dd'T'12:00:00.000Z with a literal Z.
     * ZonedDateTime.of throws a DateTimeException if the month is outside 1 to 12 or the day is
     * invalid for that month.
     */
    private static String convertDateToIsoString(DateTime dateTime) {
        final DateTimeFormatter dateFormatIso8601 = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        final ZonedDateTime utc = ZonedDateTime.of(
            dateTime.GetYear(),
            dateTime.GetMonth(),
            dateTime.GetDay(),
            12,
            0,
            0,
            0,
            ZoneId.of("UTC")
        );
        return utc.format(dateFormatIso8601);
    }

    public ILicensingExpiration getExpiration() {
        // The expiration string is compared without regard to case, so "Permanent" and "PERMANENT"
        // also give the permanent form.
        if (m_licenseInfoPtr.GetExpirationString()
                .equalsIgnoreCase("permanent")) {
            return new ILicensingExpiration() {
                @Override
                public String toString() {
                    return "permanent";
                }
            };
        } else {
            // The date is fetched and formatted lazily: each toString call queries the native
            // object again rather than caching a value taken when getExpiration ran.
            return new ILicensingExpiration() {
                @Override
                public String toString() {
                    return convertDateToIsoString(
                        m_licenseInfoPtr.GetExpiration()
                    );
                }
            };
        }
    }

    /**
     * Same logic as getExpiration, applied to the maintenance expiration string and date.
     */
    public ILicensingExpiration getMaintenanceExpiration() {
        if (m_licenseInfoPtr.GetMaintenanceExpirationString()
                .equalsIgnoreCase("permanent")) {
            return new ILicensingExpiration() {
                @Override
                public String toString() {
                    return "permanent";
                }
            };
        } else {
            return new ILicensingExpiration() {
                @Override
                public String toString() {
                    return convertDateToIsoString(
                        m_licenseInfoPtr.GetMaintenanceExpiration()
                    );
                }
            };
        }
    }

    public String getSerial() {
        return m_licenseInfoPtr.GetSerial();
    }

    /**
     * Converts a native pair vector into a HashMap by index. If a key occurs twice, the later pair
     * overwrites the earlier one; an empty vector gives an empty map.
     */
    private Map<String, String> convertCapabilities(SerializedCapabilities serializedCapabilities) {
        final Map<String, String> result = new HashMap<String, String>();
        for (int i = 0; i < serializedCapabilities.size(); i++) {
            final SerializedCapability cap = serializedCapabilities.get(i);
            result.put(cap.getFirst(), cap.getSecond());
        }
        return result;
    }

    public Map<String, String> getRawCapabilities() {
        return convertCapabilities(m_licenseInfoPtr.GetSerializedCapabilities());
    }

    /**
     * Reverses the constructor's attribute conversion: each attribute name maps to a map built
     * from its capability vector. Duplicate attribute names keep only the last entry.
     */
    public Map<String, Map<String, String>> getRawAttributes() {
        final Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>();
        final SerializedAttributes serializedAttributes = m_licenseInfoPtr.GetSerializedAttributes();
        for (int i = 0; i < serializedAttributes.size(); i++) {
            final SerializedAttribute attr = serializedAttributes.get(i);
            result.put(attr.getFirst(), convertCapabilities(attr.getSecond()));
        }
        return result;
    }

    public String getFulfillmentID() {
        return m_licenseInfoPtr.GetFulfillmentID();
    }

    public boolean isTrial() {
        return m_licenseInfoPtr.IsTrial();
    }

    /**
     * Looks up an attribute whose name comes from a License constant; getOemName and getAttribute
     * use the same native lookup.
     */
    public String getActivationId() {
        return m_licenseInfoPtr.GetAttribute(
            License.getAttrActivationId()
        );
    }

    public String getOemName() {
        return m_licenseInfoPtr.GetAttribute(
            License.getAttrOemName()
        );
    }

    public int getLicensedViewers() {
        return m_licenseInfoPtr.GetLicensedViewers();
    }

    public int getLicensedInteractors() {
        return m_licenseInfoPtr.GetLicensedInteractors();
    }

    public int getLicensedTierBasicUsers() {
        return m_licenseInfoPtr.GetLicensedTierBasicUsers();
    }

    public int getLicensedTierInteractorUsers() {
        return m_licenseInfoPtr.GetLicensedTierInteractorUsers();
    }

    public int getLicensedTierAuthorUsers() {
        return m_licenseInfoPtr.GetLicensedTierAuthorUsers();
    }

    public int getLicensedCores() {
        return m_licenseInfoPtr.GetLicensedCores();
    }

    public int getLicensedPrepCores() {
        return m_licenseInfoPtr.GetLicensedPrepCores();
    }

    public boolean hasGuestUser() {
        return m_licenseInfoPtr.HasGuestUser();
    }

    /**
     * Each of these feature flags wraps the native getter's result in Boolean.valueOf and is
     * unboxed to the primitive return type.
     */
    public boolean hasIdentityBasedActivation() {
        return Boolean.valueOf(m_licenseInfoPtr.GetIdentityBasedActivation());
    }

    public boolean hasKeyManagement() {
        return Boolean.valueOf(m_licenseInfoPtr.GetKeyManagement());
    }

    public boolean hasPowerToolsServer() {
        return Boolean.valueOf(m_licenseInfoPtr.GetServerMonitoring());
    }

    public boolean hasPowerToolsDeployment() {
        return Boolean.valueOf(m_licenseInfoPtr.GetPowerToolsDeployment());
    }

    public boolean hasExternalRepository() {
        return Boolean.valueOf(m_licenseInfoPtr.GetExternalRepository());
    }

    public boolean hasFileStoreNodeRole() {
        return Boolean.valueOf(m_licenseInfoPtr.GetFilestoreNodeRole());
    }

    public boolean hasBackgrounderNodeRole() {
        return Boolean.valueOf(m_licenseInfoPtr.GetBackgrounderNodeRole());
    }

    public boolean hasDataCatalog() {
        return Boolean.valueOf(m_licenseInfoPtr.GetDataCatalog());
    }

    public boolean hasTableauPrepConductor() {
        return Boolean.valueOf(m_licenseInfoPtr.GetTableauPrepConductor());
    }

    public boolean hasFlowsEnabled() {
        return Boolean.valueOf(m_licenseInfoPtr.GetFlows());
    }

    public boolean hasITManagementBundle() {
        return Boolean.valueOf(m_licenseInfoPtr.GetITManagementBundle());
    }

    public boolean hasDataManagementBundle() {
        return Boolean.valueOf(m_licenseInfoPtr.GetDataManagementBundle());
    }

    public boolean hasGuestBranding() {
        return m_licenseInfoPtr.HasGuestBranding();
    }

    public boolean hasSingleMachine() {
        return m_licenseInfoPtr.HasSingleMachine();
    }

    public String getAttribute(String attrName) {
        return m_licenseInfoPtr.GetAttribute(attrName);
    }

    public boolean getNoInitialSQL() {
        return m_licenseInfoPtr.GetNoInitialSQL();
    }

    public boolean getNoPeriodicCheck() {
        return m_licenseInfoPtr.GetNoPeriodicCheck();
    }

    /**
     * The lastWarn value is passed straight through; the decision is made entirely by the native
     * object.
     */
    public boolean shouldWarn(int lastWarn) {
        return m_licenseInfoPtr.ShouldWarn(lastWarn);
    }

    public boolean isPermanent() {
        return m_licenseInfoPtr.IsPermanent();
    }

    public boolean isActive() {
        return m_licenseInfoPtr.IsActive();
    }

    public boolean isUpdatable() {
        return m_licenseInfoPtr.IsUpdatable();
    }

    /**
     * Adds seven per-type counts, including prep cores, which the constructor does not pass to the
     * native object. For example, 10 viewers, 4 cores and zero for the rest give 14. The int sum
     * wraps around on overflow.
     */
    public int getTotalCapacities() {
        return getLicensedViewers()
                + getLicensedCores()
                + getLicensedInteractors()
                + getLicensedTierBasicUsers()
                + getLicensedTierInteractorUsers()
                + getLicensedTierAuthorUsers()
                + getLicensedPrepCores();
    }

    /**
     * Unlike the expiration getters, there is no permanent check here: toString always formats the
     * native start date, lazily on each call.
     */
    public ILicensingExpiration getStartDate() {
        return new ILicensingExpiration() {
            @Override
            public String toString() {
                return convertDateToIsoString(
                    m_licenseInfoPtr.GetStartDate()
                );
            }
        };
    }

    public boolean isATR() {
        return m_licenseInfoPtr.IsATR();
    }

    public String getATRChainId() {
        return m_licenseInfoPtr.GetATRChainId();
    }

    public boolean hasResourceGovernanceEnabled() {
        return Boolean.valueOf(m_licenseInfoPtr.GetResourceGovernance());
    }

    public boolean hasManateeEnabled() {
        return Boolean.valueOf(m_licenseInfoPtr.GetManatee());
    }

    public String getAuthorityType() {
        return m_licenseInfoPtr.GetAuthorityType();
    }

    public String getAuthority() {
        return m_licenseInfoPtr.GetAuthority();
    }
}
