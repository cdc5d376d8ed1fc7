package com.elverel.licensingasaservice.grpcclients;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.util.Timestamps;
import com.tableau.core.config.IAppConfig;
import com.tableau.laas.server.LicensingServiceStandIn;
import com.tableau.laas.v1.GetLicenseInfoResponse;
import com.tableau.laas.v1.LicenseInfo;
import com.elverel.domain.licensing.IEntitlementLicenseInfo;
import com.elverel.domain.licensing.ILicenseInfo;
import com.elverel.example.LicensingHostExample;
import com.elverel.license.dll.InvalidProductKeyException;
import com.elverel.license.dll.NoLicenseException;
import com.elverel.license.dll.SubscriptionExpiredException;
import com.elverel.licensingasaservice.grpc.ILicensingAsAServiceProtobufConverter;
import com.elverel.licensingasaservice.grpcclients.LicensingClientReadOnlyProxy.ILicensingAsAService;
import com.elverel.licensingasaservice.grpcclients.cachemanagement.ILicensingModifyEventsBroker;

import io.grpc.Server;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The proxies' jobs through the context that the example host builds, against the stand-in licensing
 * service on a free localhost port.
 */
class LicensingProxiesThroughHostContextTest {
    /**
     * Shared by all tests; started once before them and shut down after them.
     */
    private static Server s_service;

    @BeforeAll
    static void startService() throws Exception {
        // Port 0 lets the system pick a free port, which the tests then read back with getPort.
        s_service = LicensingServiceStandIn.start(0);
    }

    @AfterAll
    static void stopService() {
        s_service.shutdownNow();
    }

    /**
     * Each call builds a new context, so the proxies' cached clients and validation state never
     * carry over between tests.
     */
    private static AnnotationConfigApplicationContext hostContext() {
        return LicensingHostExample.createContext(LicensingHostExample.settings(s_service.getPort()));
    }

    @Test
    void readOnlyCallsGiveTheServicesAnswersAndNoLicenseForItsRefusals() {
        try (AnnotationConfigApplicationContext context = hostContext()) {
            final LicensingClientReadOnlyProxy client = context.getBean(LicensingClientReadOnlyProxy.class);
            final LicensingAdminReadOnlyProxy admin = context.getBean(LicensingAdminReadOnlyProxy.class);

            // The flag stays false until a client has been checked, so building the context alone
            // does not contact the service.
            assertFalse(client.m_validGrpcClientCreated.get());
            client.ensureValidGrpcClientCanBeEstablished();
            assertTrue(client.m_validGrpcClientCreated.get());

            assertTrue(client.needValidLicense());
            assertFalse(client.isTrial());
            assertFalse(client.isOemLicense());
            assertEquals(Map.of(), client.lookupCapacitiesAndFilterDuplicates());
            assertEquals(Map.of(), admin.getProductKeySerials());
            assertEquals(Map.of(), admin.lookupServersAndFilterDuplicates());
            assertThrows(NoLicenseException.class, client::getLicenseInfo);
            assertThrows(NoLicenseException.class, () -> client.lookupByProductKey("TSAB-1111"));
            assertTrue(admin.needValidLicense());
            assertThrows(NoLicenseException.class, () -> admin.lookupByProductKey("TSAB-1111"));
        }
    }

    @Test
    void aClientLeftUnvalidatedIsMadeAgainAndNotUsed() {
        try (AnnotationConfigApplicationContext context = hostContext()) {
            // A dynamic proxy whose every method throws, so any use of this client fails.
            final ILicensingAsAService badClient = (ILicensingAsAService) Proxy.newProxyInstance(
                ILicensingAsAService.class.getClassLoader(), new Class<?>[] { ILicensingAsAService.class },
                (proxy, method, args) -> {
                    throw new IllegalStateException("bad channel");
                });
            final AtomicInteger created = new AtomicInteger();
            // Hands out the bad client on the first request and real clients after it, counting
            // every request.
            final LicensingGrpcClientFactory<ILicensingAsAService> factory = new LicensingGrpcClientFactory<>(context) {
                @Override
                public ILicensingAsAService getGrpcClient(Class<ILicensingAsAService> clazz) {
                    return (created.getAndIncrement() == 0) ? badClient : super.getGrpcClient(clazz);
                }
            };
            // The constructor taking the factory before the converter, which the test uses to put
            // its counting factory in.
            final LicensingClientReadOnlyProxy client = new LicensingClientReadOnlyProxy(context.getBean(IAppConfig.class),
                factory, context.getBean(ILicensingAsAServiceProtobufConverter.class),
                context.getBean(ILicensingModifyEventsBroker.class));

            // An interrupt ends the validation of the bad client before any client is valid.
            Thread.currentThread().interrupt();
            // The first call, made with the bad client, ends in NoLicenseException instead of an
            // IllegalStateException leaking out.
            assertThrows(NoLicenseException.class, client::isTrial);
            // The next call asks the factory for a new client and gets the service's real answer,
            // false.
            assertFalse(client.isTrial());
            // Exactly two requests: the bad client and its replacement, which the second call uses
            // without asking for a third.
            assertEquals(2, created.get());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void aProxyBuiltForTestsCallsTheService() {
        try (AnnotationConfigApplicationContext context = hostContext()) {
            // The other constructor, which takes the converter before the factory, is shown here
            // to reach the service too.
            final LicensingClientReadOnlyProxy client = new LicensingClientReadOnlyProxy(context.getBean(IAppConfig.class),
                context.getBean(ILicensingAsAServiceProtobufConverter.class),
                context.getBean(LicensingGrpcClientFactory.class), context.getBean(ILicensingModifyEventsBroker.class));
            assertTrue(client.needValidLicense());
        }
    }

    @Test
    void entitlementLicenseInfoGivesBackTheSerialAndLicenseInfo() throws Exception {
        try (AnnotationConfigApplicationContext context = hostContext()) {
            // Only the two expiration dates are set, since conversion refuses a license without
            // them.
            final ILicenseInfo licenseInfo = context.getBean(ILicensingAsAServiceProtobufConverter.class)
                .toLicenseInfoBusinessLayerEntity(GetLicenseInfoResponse.newBuilder().setLicenseInfo(LicenseInfo
                    .newBuilder().setExpiration(Timestamps.parse("2030-01-01T12:00:00Z"))
                    .setMaintenanceExpiration(Timestamps.parse("2029-01-01T12:00:00Z"))).build());

            final IEntitlementLicenseInfo entitlement = context.getBean(LicensingAdminReadOnlyProxy.class)
                .getEntitlementLicenseInfo("TSAB-1111", licenseInfo);

            assertEquals("TSAB-1111", entitlement.getSerial());
            // The same instance is returned, not a copy.
            assertSame(licenseInfo, entitlement.getLicenseInfo());
        }
    }

    @Test
    void modifyingCallsEndInTheLicensingExceptionsOfTheServicesRefusals() {
        try (AnnotationConfigApplicationContext context = hostContext()) {
            final LicensingAdminModifierProxy modifier = context.getBean(LicensingAdminModifierProxy.class);

            final InvalidProductKeyException invalidKey =
                assertThrows(InvalidProductKeyException.class, () -> modifier.activate("TSAB-1111"));
            assertEquals("Unknown product key: TSAB-1111", invalidKey.getMessage());
            assertThrows(NoLicenseException.class, () -> modifier.returnLicense("TSAB-1111"));
            assertThrows(SubscriptionExpiredException.class, modifier::activateTrial);
        }
    }

    @Test
    void componentsOfAFeatureThatIsOffAreNotCreated() {
        // The map is mutable, and the same map is reused for both contexts below.
        final Map<String, Object> settings = LicensingHostExample.settings(s_service.getPort());
        // With V2 off, the client proxy still exists but neither admin proxy is created; the beans
        // are looked up by their default names.
        settings.put("features.AtrForServerV2", false);
        try (AnnotationConfigApplicationContext context = LicensingHostExample.createContext(settings)) {
            assertTrue(context.containsBean("licensingClientReadOnlyProxy"));
            assertFalse(context.containsBean("licensingAdminReadOnlyProxy"));
            assertFalse(context.containsBean("licensingAdminModifierProxy"));
        }
        // V2 is still off from above, so now both flags are off and the client proxy is gone too.
        settings.put("features.AtrForServerV1", false);
        try (AnnotationConfigApplicationContext context = LicensingHostExample.createContext(settings)) {
            assertFalse(context.containsBean("licensingClientReadOnlyProxy"));
        }
    }

    @Test
    void aServiceThatIsDownIsRetriedThenNoLicense() throws Exception {
        // Binds a free port and closes it at once, so nothing listens there when the context
        // connects.
        final int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try (AnnotationConfigApplicationContext context =
                 LicensingHostExample.createContext(LicensingHostExample.settings(closedPort))) {
            // Timing starts after the context is built, so only the call and its retry are
            // measured.
            final long startMs = System.currentTimeMillis();
            assertThrows(NoLicenseException.class, context.getBean(LicensingClientReadOnlyProxy.class)::isTrial);
            // One retry after a back-off of at least a second.
            assertTrue(System.currentTimeMillis() - startMs >= 1000);
        }
    }
}
