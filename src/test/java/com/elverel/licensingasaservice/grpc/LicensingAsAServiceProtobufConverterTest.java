/*
 * Tests the protobuf converter in both directions. A fully populated license fixture is read into
 * the business-layer license info, checked field by field, and turned back into an equal protobuf.
 * Further tests cover the reserved trial and permanent timestamps, the refusal of missing dates,
 * and the map and boolean responses.
 */
package com.elverel.licensingasaservice.grpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

import java.util.Map;

import org.junit.jupiter.api.Test;

class LicensingAsAServiceProtobufConverterTest {
    private final ILicensingAsAServiceProtobufConverter m_converter = new LicensingAsAServiceProtobufConverter();

    /**
     * The fixture fills fields of every kind, so that the round trip shows each kind survives;
     * fields it leaves unset must come back at their protobuf defaults.
     */
    private static LicenseInfo atrLicense() throws Exception {
        return LicenseInfo.newBuilder()
            .setValidLicense(true)
            .setExpiration(Timestamps.parse("2030-05-17T12:00:00Z"))
            .setMaintenanceExpiration(Timestamps.parse("2029-01-02T12:00:00Z"))
            .setAttributes(Attributes.newBuilder().putAttributes("entitlement",
                Capabilities.newBuilder().putCapabilities("ActivationId", "act-7").build()))
            .setLicensedViewers(10)
            .setLicensedInteractors(5)
            .setLicensedCores(4)
            .setLicensedTierAuthorUsers(2)
            .setIsGuestUser(true)
            .setFeatureCapabilities(Capabilities.newBuilder().putCapabilities("KeyManagement", "true"))
            .setIsSingleMachine(true)
            .setSerial("TSAB-1234")
            .setFulfillmentId("ful-1")
            .setAtrOuterChainId(UUID.newBuilder().setValue("chain-9"))
            .setAuthorityType("atr")
            .setAuthority("authority-1")
            .build();
    }

    @Test
    void atrLicenseIsReadAndTurnedBackIntoAnEqualProtobuf() throws Exception {
        final LicenseInfo protobuf = atrLicense();
        // The converter takes the whole response, not the bare LicenseInfo, and reads its license
        // info field.
        final ILicenseInfo licenseInfo = m_converter.toLicenseInfoBusinessLayerEntity(
            GetLicenseInfoResponse.newBuilder().setLicenseInfo(protobuf).build());

        assertTrue(licenseInfo.isValid());
        assertFalse(licenseInfo.isPermanent());
        assertFalse(licenseInfo.isTrial());
        // Millisecond precision is always printed, even when the input has none.
        assertEquals("2030-05-17T12:00:00.000Z", licenseInfo.getExpiration().toString());
        assertEquals("2029-01-02T12:00:00.000Z", licenseInfo.getMaintenanceExpiration().toString());
        // 10 viewers + 5 interactors + 4 cores + 2 tier author users = 21.
        assertEquals(21, licenseInfo.getTotalCapacities());
        assertTrue(licenseInfo.hasGuestUser());
        assertTrue(licenseInfo.hasKeyManagement());
        assertFalse(licenseInfo.hasDataCatalog());
        assertEquals("act-7", licenseInfo.getActivationId());
        assertEquals(Map.of("entitlement", Map.of("ActivationId", "act-7")), licenseInfo.getRawAttributes());
        assertTrue(licenseInfo.isATR());
        assertEquals("chain-9", licenseInfo.getATRChainId());

        final LicenseInfo turnedBack = LicensingAsAServiceProtobufConverter.toLicenseInfoProtobufObject(licenseInfo);
        // Whole-message equality, so any field lost or defaulted differently in either direction
        // fails this test.
        assertEquals(protobuf, turnedBack);
        assertTrue(LicensingAsAServiceProtobufConverter.areEqual(licenseInfo, protobuf));
        // Changing only the core count from 4 to 8 is enough for areEqual to report a difference.
        assertFalse(LicensingAsAServiceProtobufConverter.areEqual(licenseInfo,
            protobuf.toBuilder().setLicensedCores(8).build()));
        // A maintenance expiration one day later also counts as a difference, so dates are
        // compared as well as counts.
        assertFalse(LicensingAsAServiceProtobufConverter.areEqual(licenseInfo,
            protobuf.toBuilder().setMaintenanceExpiration(Timestamps.parse("2029-01-03T12:00:00Z")).build()));
    }

    @Test
    void trialAndPermanentExpirationsAreTheReservedTimestamps() throws Exception {
        // The epoch and the largest protobuf timestamp are reserved to mean trial and permanent
        // rather than those dates.
        assertEquals("trial", m_converter.toLicensingExpirationBusinessLayerEntity(Timestamps.EPOCH).toString());
        assertEquals("permanent", m_converter.toLicensingExpirationBusinessLayerEntity(Timestamps.MAX_VALUE).toString());
        assertEquals("2017-04-22T09:29:11.500Z",
            m_converter.toLicensingExpirationBusinessLayerEntity(Timestamps.parse("2017-04-22T09:29:11.500Z")).toString());

        // A product-key lookup response goes through the same license conversion as a license-info
        // response.
        final ILicenseInfo trial = m_converter.toLicenseInfoBusinessLayerEntity(LookupByProductKeyResponse.newBuilder()
            .setLicenseInfo(atrLicense().toBuilder().setExpiration(Timestamps.EPOCH)
                .setMaintenanceExpiration(Timestamps.MAX_VALUE))
            .build());
        // The epoch expiration alone makes the license a trial, although every other fixture field
        // is unchanged.
        assertTrue(trial.isTrial());
        assertEquals("permanent", trial.getMaintenanceExpiration().toString());
        // Converting back restores MAX_VALUE, so "permanent" is not lost as an ordinary date.
        assertEquals(Timestamps.MAX_VALUE,
            LicensingAsAServiceProtobufConverter.toLicenseInfoProtobufObject(trial).getMaintenanceExpiration());
    }

    @Test
    void missingExpirationDatesAreRefused() throws Exception {
        // A missing maintenance expiration is refused with IllegalArgumentException rather than
        // defaulted.
        assertThrows(IllegalArgumentException.class, () -> m_converter.toLicenseInfoBusinessLayerEntity(
            LookupByProductKeyResponse.newBuilder().setLicenseInfo(atrLicense().toBuilder().clearMaintenanceExpiration())
                .build()));
        // A response with no license info at all has no expiration either, and is refused the same
        // way.
        assertThrows(IllegalArgumentException.class, () -> m_converter.toLicenseInfoBusinessLayerEntity(
            GetLicenseInfoResponse.getDefaultInstance()));
    }

    @Test
    void mapsAndBooleansAreReadFromTheirResponses() throws Exception {
        // The capacity map is keyed by serial, and each value is converted into a full license
        // info.
        final Map<String, ILicenseInfo> capacities = m_converter.toLookupCapacitiesAndFilterDuplicatesBusinessLayerEntity(
            LookupCapacitiesAndFilterDuplicatesResponse.newBuilder()
                .putMapSerialToLicenseInfoOfCapacityType("TSAB-1234", atrLicense()).build());
        assertEquals("TSAB-1234", capacities.get("TSAB-1234").getSerial());
        final Map<String, ILicenseInfo> servers = m_converter.toLookupServersAndFilterDuplicatesBusinessLayerEntity(
            LookupServersAndFilterDuplicatesResponse.newBuilder()
                .putMapSerialToLicenseInfo("TSCD-5678", atrLicense().toBuilder().setSerial("TSCD-5678").build()).build());
        assertEquals("TSCD-5678", servers.get("TSCD-5678").getSerial());
        // Product-key serials are a plain string map and are passed through unchanged.
        assertEquals(Map.of("key-1", "TSAB-1234"), m_converter.toGetProductKeySerialsBusinessLayerEntity(
            GetProductKeySerialsResponse.newBuilder().putMapProductKeySerials("key-1", "TSAB-1234").build()));

        assertTrue(m_converter.toIsOemLicenseBusinessEntity(IsOEMLicenseResponse.newBuilder().setIsOEMLicense(true).build()));
        assertTrue(m_converter.toNeedValidLicenseBusinessEntity(
            NeedValidLicenseResponse.newBuilder().setNeedValidLicense(true).build()));
        // A default response reads as false, so an unset flag means "not a trial".
        assertFalse(m_converter.toIsTrialBusinessEntity(IsTrialResponse.getDefaultInstance()));
    }
}
