package com.elverel.licensingasaservice.grpc;

import com.google.common.annotations.VisibleForTesting;
import com.google.protobuf.Timestamp;
import com.google.protobuf.util.Timestamps;
import com.tableau.laas.v1.Attributes;
import com.tableau.laas.v1.Capabilities;
import com.tableau.laas.v1.GetLicenseInfoResponse;
import com.tableau.laas.v1.GetProductKeySerialsResponse;
import com.tableau.laas.v1.IsOEMLicenseResponse;
import com.tableau.laas.v1.IsTrialResponse;
import com.tableau.laas.v1.LicenseInfo;
import com.tableau.laas.v1.LookupByProductKeyResponse;
import com.tableau.laas.v1.LookupCapacitiesAndFilterDuplicatesResponse;
import com.tableau.laas.v1.LookupServersAndFilterDuplicatesResponse;
import com.tableau.laas.v1.NeedValidLicenseResponse;
import com.tableau.laas.v1.UUID;
import com.elverel.domain.licensing.ILicenseInfo;
import com.elverel.domain.licensing.ILicensingExpiration;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Each interface method delegates to a static counterpart, so the Spring bean and static callers
 * share one conversion path.
 */
@Component
public class LicensingAsAServiceProtobufConverter implements ILicensingAsAServiceProtobufConverter {
    /**
     * Converts the Tableau business type ILicenseInfo to protobuf
     * @param iLicenseInfo : Tableau business type
     * @return LicenseInfo protobuf object
     */
    public static LicenseInfo toLicenseInfoProtobufObject(ILicenseInfo iLicenseInfo) throws ParseException{
        // The string setters for serial and fulfillment ID reject null, so the source license must
        // supply non-null values. Both expiration dates are converted first and can throw
        // ParseException before anything is built.
        return LicenseInfo.newBuilder()
            .setValidLicense(iLicenseInfo.isValid())
            .setPermanentLicense(iLicenseInfo.isPermanent())
            .setExpiration(convertLicensingDateTime(iLicenseInfo.getExpiration()))
            .setMaintenanceExpiration(convertLicensingDateTime(iLicenseInfo.getMaintenanceExpiration()))
            .setAttributes(getAttributes(iLicenseInfo))
            .setLicensedViewers(iLicenseInfo.getLicensedViewers())
            .setLicensedInteractors(iLicenseInfo.getLicensedInteractors())
            .setLicensedTierBasicUsers(iLicenseInfo.getLicensedTierBasicUsers())
            .setLicensedTierInteractorUsers(iLicenseInfo.getLicensedTierInteractorUsers())
            .setLicensedTierAuthorUsers(iLicenseInfo.getLicensedTierAuthorUsers())
            .setLicensedCores(iLicenseInfo.getLicensedCores())
            .setIsGuestUser(iLicenseInfo.hasGuestUser())
            .setFeatureCapabilities(Capabilities.newBuilder().putAllCapabilities(iLicenseInfo.getRawCapabilities()))
            .setIsGuestBranding(iLicenseInfo.hasGuestBranding())
            .setIsSingleMachine(iLicenseInfo.hasSingleMachine())
            .setSerial(iLicenseInfo.getSerial())
            .setFulfillmentId(iLicenseInfo.getFulfillmentID())
            .setAtrOuterChainId(getUUID(iLicenseInfo))
            .setAuthorityType(iLicenseInfo.getAuthorityType())
            .setAuthority(iLicenseInfo.getAuthority())
            .build();
    }

    private static Attributes getAttributes(ILicenseInfo iLicenseInfo){
        Attributes.Builder attributesBuilder =  Attributes.newBuilder();

        // Each attribute's value map becomes its own Capabilities message under the same key. An
        // empty attribute map yields an empty Attributes message, not an unset field.
        iLicenseInfo.getRawAttributes().forEach((key, cap) -> {
            Capabilities capabilities = Capabilities.newBuilder().putAllCapabilities(cap).build();
            attributesBuilder.putAttributes(key, capabilities);
        });

        return  attributesBuilder.build();
    }

    private static UUID getUUID(ILicenseInfo iLicenseInfo){
        UUID.Builder uuidBuilder = UUID.newBuilder();

        // getATRChainId is read only for ATR licenses. Every other license sends a chain id whose
        // value is the empty string.
        uuidBuilder.setValue(iLicenseInfo.isATR() ? iLicenseInfo.getATRChainId(): "");

        return  uuidBuilder.build();
    }

    private static ILicenseInfo toLicenseInfoBusinessLayerStructure(LicenseInfo licenseInfoProtobuf) throws IllegalArgumentException {
        ILicenseInfo licenseInfo;

        // A missing message field reads back as the default Timestamp, which equals
        // Timestamps.EPOCH. Without this check, an absent expiration would quietly become a
        // "trial" license. Both dates are required, and this check is the only one applied to the
        // incoming message.
        if (!licenseInfoProtobuf.hasExpiration() || !licenseInfoProtobuf.hasMaintenanceExpiration()) {
            throw new IllegalArgumentException("com.elverel.domain.licensing.ILicenseInfo missing fields");
        }
        else {
            licenseInfo = new LicenseInfoFromProtobuf(licenseInfoProtobuf);
        }
        return licenseInfo;
    }

    /**
     * Converts GetLicenseInfoResponse protobuf objects into Tableau business types.
     * @param getLicenseInfoResponse : protobuf object
     * @return Tableau business type
     * @throws IllegalArgumentException when the protobuf object does not have required fields
     */
    @Override
    public ILicenseInfo toLicenseInfoBusinessLayerEntity(GetLicenseInfoResponse getLicenseInfoResponse) throws IllegalArgumentException {
        return toLicenseInfoBusinessLayerStructure(getLicenseInfoResponse);
    }

    /**
     * Converts GetLicenseInfoResponse protobuf objects into Tableau business types.
     * @param getLicenseInfoResponse : protobuf object
     * @return Tableau business type
     * @throws IllegalArgumentException when the protobuf object does not have required fields
     */
    public static ILicenseInfo toLicenseInfoBusinessLayerStructure(GetLicenseInfoResponse getLicenseInfoResponse) throws IllegalArgumentException {
        // A response with no license info yields the default LicenseInfo. That object has no
        // expiration, so it fails with IllegalArgumentException rather than producing an empty
        // license.
        return toLicenseInfoBusinessLayerStructure(getLicenseInfoResponse.getLicenseInfo());
    }

    /**
     * Converts LookupByProductKeyResponse protobuf objects into Tableau business types.
     * @param lookupByProductKeyResponse : protobuf object
     * @return Tableau business type
     * @throws IllegalArgumentException when the protobuf object does not have required fields
     */
    @Override
    public ILicenseInfo toLicenseInfoBusinessLayerEntity(LookupByProductKeyResponse lookupByProductKeyResponse) throws IllegalArgumentException {
        return toLicenseInfoBusinessLayerEntityStructure(lookupByProductKeyResponse);
    }

    /**
     * Converts LookupByProductKeyResponse protobuf objects into Tableau business types.
     * @param lookupByProductKeyResponse : protobuf object
     * @return Tableau business type
     * @throws IllegalArgumentException when the protobuf object does not have required fields
     */
    public static ILicenseInfo toLicenseInfoBusinessLayerEntityStructure(LookupByProductKeyResponse lookupByProductKeyResponse) throws IllegalArgumentException {
        return toLicenseInfoBusinessLayerStructure(lookupByProductKeyResponse.getLicenseInfo());
    }

    /**
     * The license expiration is one of:
     * - "permanent" : mapped to Timestamps.MAX_VALUE
     * - "trial" :     mapped to Timestamps.EPOCH
     * - a date      : parsed as a timestamp
     * Converts an ILicensingExpiration to a Timestamp
     */
    private static Timestamp convertLicensingDateTime(final ILicensingExpiration licenseExpiration) throws ParseException {
        // The expiration is read only through toString, so any ILicensingExpiration must render as
        // "trial", "permanent" or an RFC 3339 date. Anything else makes Timestamps.parse throw
        // ParseException out of toLicenseInfoProtobufObject.
        String licenseExpirationString = licenseExpiration.toString();
        if (licenseExpirationString.equals("trial")) {
            return Timestamps.EPOCH;
        } else if (licenseExpirationString.equals("permanent")) {
            return Timestamps.MAX_VALUE;
        }
        return Timestamps.parse(licenseExpirationString);
    }

    /**
     * Creates an ILicensingExpiration object from a string
     * @param expirationDate : "trial", "permanent", or date-time 2017-04-22T09:29:11Z
     * @return An ILicensingExpiration object
     */
    private static ILicensingExpiration createLicensingExpirationFromString(final String expirationDate) {
        // Only toString is overridden, so equals stays identity-based. The conversions in this
        // class compare expirations through their string or parsed form instead.
        return new ILicensingExpiration() {
            @Override
            public String toString() {
                return expirationDate;
            }
        };
    }

    /**
     * Converts Timestamp protobuf objects into Tableau business types.
     * @param protobufLicensingExpirationDate : protobuf type
     * @return Tableau business type
     */
    @Override
    public ILicensingExpiration toLicensingExpirationBusinessLayerEntity(Timestamp protobufLicensingExpirationDate) {
        return toLicensingExpirationBusinessLayerStructure(protobufLicensingExpirationDate);
    }

    /**
     * Converts Timestamp protobuf objects into Tableau business types.
     * @param protobufLicensingExpirationDate : protobuf type
     * @return Tableau business type
     */
    public static ILicensingExpiration toLicensingExpirationBusinessLayerStructure(Timestamp protobufLicensingExpirationDate) {
        String expirationDate;

        // EPOCH and MAX_VALUE are reserved as sentinels here. These checks must stay the exact
        // inverse of convertLicensingDateTime, or a round trip would change "trial" or "permanent"
        // into a date string.
        if (protobufLicensingExpirationDate.equals(Timestamps.EPOCH)) {
            expirationDate = "trial";
        } else if (protobufLicensingExpirationDate.equals(Timestamps.MAX_VALUE)) {
            expirationDate = "permanent";
        } else {
            // Output is RFC 3339 in UTC, and the fraction is printed only when nanos are set. For
            // example, nanos 500000000 gives "2017-04-22T09:29:11.500Z".
            expirationDate = Timestamps.toString(protobufLicensingExpirationDate);
        }

        return createLicensingExpirationFromString(expirationDate);
    }

    /**
     * Converts LookupCapacitiesAndFilterDuplicatesResponse protobuf objects into Tableau business types.
     * @param lookupCapacitiesAndFilterDuplicatesResponse : protobuf object
     * @return Tableau business type
     * @throws IllegalArgumentException when the protobuf object does not have required fields
     */
    @Override
    public Map<String, ILicenseInfo> toLookupCapacitiesAndFilterDuplicatesBusinessLayerEntity(LookupCapacitiesAndFilterDuplicatesResponse lookupCapacitiesAndFilterDuplicatesResponse) {
        return toLookupCapacitiesAndFilterDuplicatesBusinessLayerStructure(lookupCapacitiesAndFilterDuplicatesResponse);
    }

    /**
     * Converts LookupCapacitiesAndFilterDuplicatesResponse protobuf objects into Tableau business types.
     * @param lookupCapacitiesAndFilterDuplicatesResponse : protobuf object
     * @return Tableau business type with key=serial
     * @throws IllegalArgumentException when the protobuf object does not have required fields
     */
    @VisibleForTesting
    public static Map<String, ILicenseInfo> toLookupCapacitiesAndFilterDuplicatesBusinessLayerStructure(LookupCapacitiesAndFilterDuplicatesResponse lookupCapacitiesAndFilterDuplicatesResponse) {
        final Map<String, ILicenseInfo> businessLicenseInfoResultMap = new HashMap<>();

        // A single entry missing its expiration dates throws out of forEach, and the whole map is
        // lost, not just that serial. Keys are copied unchanged, so one serial maps to one entry.
        lookupCapacitiesAndFilterDuplicatesResponse.getMapSerialToLicenseInfoOfCapacityTypeMap().forEach((key, licenseInfoProtobuf) -> {
            ILicenseInfo licenseInfo = toLicenseInfoBusinessLayerStructure(licenseInfoProtobuf);
            businessLicenseInfoResultMap.put(key, licenseInfo);
        });

        return businessLicenseInfoResultMap;
    }

    /**
     * Converts LookupServersAndFilterDuplicatesResponse protobuf objects into Tableau business types.
     * @param lookupServersAndFilterDuplicatesResponse : protobuf object
     * @return Tableau business type
     * @throws IllegalArgumentException when the protobuf object does not have required fields
     */
    @Override
    public Map<String, ILicenseInfo> toLookupServersAndFilterDuplicatesBusinessLayerEntity(LookupServersAndFilterDuplicatesResponse lookupServersAndFilterDuplicatesResponse) {
        return toLookupServersAndFilterDuplicatesBusinessLayerStructure(lookupServersAndFilterDuplicatesResponse);
    }

    /**
     * Converts LookupServersAndFilterDuplicatesResponse protobuf objects into Tableau business types.
     * @param lookupServersAndFilterDuplicatesResponse : protobuf object
     * @return Tableau business type with key=serial
     * @throws IllegalArgumentException when the protobuf object does not have required fields
     */
    @VisibleForTesting
    public static Map<String, ILicenseInfo> toLookupServersAndFilterDuplicatesBusinessLayerStructure(LookupServersAndFilterDuplicatesResponse lookupServersAndFilterDuplicatesResponse) {
        final Map<String, ILicenseInfo> businessLicenseInfoResultMap = new HashMap<>();

        // As with capacities, the first entry that fails to convert aborts the whole result.
        // HashMap does not keep the response's key order.
        lookupServersAndFilterDuplicatesResponse.getMapSerialToLicenseInfoMap().forEach((key, licenseInfoProtobuf) -> {
            ILicenseInfo licenseInfo = toLicenseInfoBusinessLayerStructure(licenseInfoProtobuf);
            businessLicenseInfoResultMap.put(key, licenseInfo);
        });

        return businessLicenseInfoResultMap;
    }

    /**
     * Converts protobuf boolean into business layer equivalent
     * @param isOEMLicense : protobuf boolean
     * @return business layer boolean
     */
    @Override
    public boolean toIsOemLicenseBusinessEntity(IsOEMLicenseResponse isOEMLicense) {
        return toIsOemLicenseBusinessStructure(isOEMLicense);
    }

    /**
     * Converts protobuf boolean into business layer equivalent
     * @param isOEMLicense : protobuf boolean
     * @return business layer boolean
     */
    public static boolean toIsOemLicenseBusinessStructure(IsOEMLicenseResponse isOEMLicense) {
        return isOEMLicense.getIsOEMLicense();
    }

    /**
     * Converts protobuf boolean into business layer equivalent
     * @param needValidLicense : protobuf boolean
     * @return business layer boolean
     */
    @Override
    public boolean toNeedValidLicenseBusinessEntity(NeedValidLicenseResponse needValidLicense) {
        return toNeedValidLicenseBusinessStructure(needValidLicense);
    }

    /**
     * Converts protobuf boolean into business layer equivalent
     * @param needValidLicense : protobuf boolean
     * @return business layer boolean
     */
    public static boolean toNeedValidLicenseBusinessStructure(NeedValidLicenseResponse needValidLicense) {
        return needValidLicense.getNeedValidLicense();
    }

    /**
     * Converts protobuf boolean into business layer equivalent
     * @param isTrial : protobuf boolean
     * @return business layer boolean
     */
    @Override
    public boolean toIsTrialBusinessEntity(IsTrialResponse isTrial) {
        return toIsTrialBusinessStructure(isTrial);
    }

    /**
     * Converts protobuf boolean into business layer equivalent
     * @param isTrial : protobuf boolean
     * @return business layer boolean
     */
    public static boolean toIsTrialBusinessStructure(IsTrialResponse isTrial) {
        return isTrial.getIsTrial();
    }

    /**
     * Converts protobuf map of <key, serial> into business layer equivalent
     * @param getProductKeySerialsResponse : protobuf map
     * @return business layer map
     */
    @Override
    public Map<String, String> toGetProductKeySerialsBusinessLayerEntity(GetProductKeySerialsResponse getProductKeySerialsResponse) {
        // The protobuf map is returned as-is rather than copied. Generated map getters are
        // unmodifiable, so callers cannot put into the result.
        return getProductKeySerialsResponse.getMapProductKeySerialsMap();
    }

    /**
     * A string that does not parse as a timestamp counts as unequal rather than throwing, so
     * areEqual never raises ParseException.
     */
    private static boolean areEqualDateTime(ILicensingExpiration licensingExpiration, Timestamp dateTimeProtobuf) {

        Timestamp protobufTimestamp;
        try {
            // Convert this into a timestamp and call equals
            protobufTimestamp  = Timestamps.parse(licensingExpiration.toString());
        }catch (ParseException e){
            return false;
        }

        return dateTimeProtobuf.equals(protobufTimestamp);
    }

    private static boolean areEqualChainId(ILicenseInfo licenseInfoBusinessLayer, LicenseInfo licenseInfoProtobuf) {
        return licenseInfoBusinessLayer.isATR() && licenseInfoBusinessLayer.getATRChainId().equals(licenseInfoProtobuf.getAtrOuterChainId().getValue());
    }

    /**
     * Checks stop at the first differing count. Order does not matter, since all six must match.
     */
    private static boolean areEqualLicenseNumber(ILicenseInfo licenseInfoBusinessLayer, LicenseInfo licenseInfoProtobuf) {
        if (licenseInfoBusinessLayer.getLicensedViewers() != licenseInfoProtobuf.getLicensedViewers()) {
            return false;
        } else if (licenseInfoBusinessLayer.getLicensedInteractors() != licenseInfoProtobuf.getLicensedInteractors()) {
            return false;
        } else if (licenseInfoBusinessLayer.getLicensedTierBasicUsers() != licenseInfoProtobuf.getLicensedTierBasicUsers()) {
            return false;
        } else if (licenseInfoBusinessLayer.getLicensedTierInteractorUsers() != licenseInfoProtobuf.getLicensedTierInteractorUsers()) {
            return false;
        } else if (licenseInfoBusinessLayer.getLicensedTierAuthorUsers() != licenseInfoProtobuf.getLicensedTierAuthorUsers()) {
            return false;
        } else if (licenseInfoBusinessLayer.getLicensedCores() != licenseInfoProtobuf.getLicensedCores()) {
            return false;
        }
        return true;
    }

    /**
     * Verifies the Tableau Business Type with the protobuf equivalent.
     */
    public static boolean areEqual(ILicenseInfo licenseInfoBusinessLayer, LicenseInfo licenseInfoProtobuf) {
        if (licenseInfoBusinessLayer.isValid() != licenseInfoProtobuf.getValidLicense()) {
            return false;
        } else if (licenseInfoBusinessLayer.isPermanent() != licenseInfoProtobuf.getPermanentLicense()) {
            return false;
        } else if (!areEqualDateTime(licenseInfoBusinessLayer.getExpiration(), licenseInfoProtobuf.getExpiration())) {
            return false;
        } else if (!areEqualDateTime(licenseInfoBusinessLayer.getMaintenanceExpiration(), licenseInfoProtobuf.getMaintenanceExpiration())) {
            return false;
        } else if (!areEqualLicenseNumber(licenseInfoBusinessLayer, licenseInfoProtobuf)) {
            return false;
        } else if (licenseInfoBusinessLayer.hasGuestBranding() != licenseInfoProtobuf.getIsGuestBranding()) {
            return false;
        } else if (licenseInfoBusinessLayer.hasSingleMachine() != licenseInfoProtobuf.getIsSingleMachine()) {
            return false;
        } else if(!licenseInfoBusinessLayer.getSerial().equals(licenseInfoProtobuf.getSerial())) {
            return false;
        } else if(!licenseInfoBusinessLayer.getFulfillmentID().equals(licenseInfoProtobuf.getFulfillmentId())) {
            return false;
        } else if(!areEqualChainId(licenseInfoBusinessLayer, licenseInfoProtobuf)) {
            return false;
        }
        return true;
    }
}
