/*
 * Wires the licensing proxies into a Spring context built from in-code settings, then calls each
 * of their jobs once against a licensing service on localhost. settings builds a mutable map, and
 * createContext places it ahead of the environment's other property sources before it scans and
 * refreshes, so the feature flags in that map decide which conditional beans exist. main reads the
 * port and serials from its arguments and sends every call through print, so one failing job does
 * not stop the rest. The context is closed when main leaves its try block.
 */
package com.elverel.example;

import com.tableau.core.config.IAppConfig;
import com.tableau.grpc.channels.IManagedChannelPairFactory;
import com.elverel.domain.licensing.IEntitlementLicenseInfo;
import com.elverel.domain.licensing.client.ILicensingClientLocalMachine;
import com.elverel.licensingasaservice.grpcclients.LicensingAdminModifierProxy;
import com.elverel.licensingasaservice.grpcclients.LicensingAdminReadOnlyProxy;
import com.elverel.licensingasaservice.grpcclients.LicensingClientReadOnlyProxy;

import io.grpc.ManagedChannelBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

/**
 * The host's part, as one short example: it builds the Spring context that loads the licensing components,
 * then calls each of their jobs once against the licensing service on localhost and prints what each
 * returns or the licensing exception it ends in.
 * Arguments: the service's port, then the serials to look up, activate and return.
 */
public class LicensingHostExample {

    /**
     * The host's settings: both features on, the retry count, the cache's TTL and the service's address.
     */
    public static Map<String, Object> settings(int servicePort) {
        // A HashMap rather than an immutable map, so callers can change entries before building
        // the context; the proxy test turns the feature flags off this way.
        final Map<String, Object> settings = new HashMap<>();
        settings.put("features.AtrForServerV1", true);
        settings.put("features.AtrForServerV2", true);
        // With a value of 1, a failing call is tried once more before giving up, as the
        // down-service test measures.
        settings.put("licensing.client_license_as_a_service.default_retries_max_count", 1);
        settings.put("licensing.client_license_as_a_service_cache.license_info.ttl_seconds", 60);
        // Only the port varies; the licensing service is always expected on localhost.
        settings.put("grpc.services.activationservice.address", "localhost:" + servicePort);
        return settings;
    }

    /**
     * The context as the host builds it: its settings, the beans that it hands in, and a scan of the
     * licensing components.
     */
    public static AnnotationConfigApplicationContext createContext(Map<String, Object> settings) {
        final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        final ConfigurableEnvironment environment = context.getEnvironment();
        // addFirst gives these settings precedence over system properties and environment
        // variables with the same keys.
        environment.getPropertySources().addFirst(new MapPropertySource("host", settings));
        // The config bean answers a key with that setting converted to Integer;
        // getRequiredProperty throws IllegalStateException for a key that is not set.
        context.registerBean(IAppConfig.class, () -> key -> environment.getRequiredProperty(key, Integer.class));
        // Builds a new channel for the given address on each request; usePlaintext turns TLS off,
        // so the service must accept unencrypted connections.
        context.registerBean(IManagedChannelPairFactory.class,
            () -> address -> ManagedChannelBuilder.forTarget(address).usePlaintext().build());
        // The bean is registered under the explicit name serverProductKeyService, and the empty
        // anonymous class is enough because the interface declares no methods.
        context.registerBean("serverProductKeyService", ILicensingClientLocalMachine.class,
            () -> new ILicensingClientLocalMachine() { });
        // The registrations and the scan must come before refresh, which creates the beans and
        // evaluates the feature-flag conditions against the settings added above.
        context.scan("com.elverel.licensingasaservice");
        context.refresh();
        return context;
    }

    public static void main(String[] args) {
        // args[0] is the port and the rest are serials; with no arguments, subList(1, 0) throws
        // IllegalArgumentException before any context is built.
        final List<String> serials = List.of(args).subList(1, args.length);
        try (AnnotationConfigApplicationContext context = createContext(settings(Integer.parseInt(args[0])))) {
            final LicensingClientReadOnlyProxy client = context.getBean(LicensingClientReadOnlyProxy.class);
            final LicensingAdminReadOnlyProxy admin = context.getBean(LicensingAdminReadOnlyProxy.class);
            final LicensingAdminModifierProxy modifier = context.getBean(LicensingAdminModifierProxy.class);

            // Runs first, so the later lines show whether the remaining jobs behave differently
            // once a client has been validated.
            print("7 ensureValidGrpcClientCanBeEstablished", () -> {
                client.ensureValidGrpcClientCanBeEstablished();
                return "validated";
            });
            print("1 getLicenseInfo", client::getLicenseInfo);
            print("2 isOemLicense", client::isOemLicense);
            print("3 needValidLicense", client::needValidLicense);
            print("4 isTrial", client::isTrial);
            print("5 lookupCapacitiesAndFilterDuplicates", client::lookupCapacitiesAndFilterDuplicates);
            print("8 getProductKeySerials", admin::getProductKeySerials);
            print("9 lookupServersAndFilterDuplicates", admin::lookupServersAndFilterDuplicates);
            print("11 admin getLicenseInfo", admin::getLicenseInfo);
            print("11 admin isOemLicense", admin::isOemLicense);
            print("11 admin needValidLicense", admin::needValidLicense);
            print("11 admin isTrial", admin::isTrial);
            print("11 admin lookupCapacitiesAndFilterDuplicates", admin::lookupCapacitiesAndFilterDuplicates);
            // For each serial the jobs run in a fixed order: lookups, the entitlement, then
            // activate followed by returnLicense, so a serial that activates is returned again.
            for (String serial : serials) {
                final String quoted = '"' + serial + '"';
                print("6 lookupByProductKey(" + quoted + ")", () -> client.lookupByProductKey(serial));
                print("11 admin lookupByProductKey(" + quoted + ")", () -> admin.lookupByProductKey(serial));
                print("10 getEntitlementLicenseInfo(" + quoted + ", no license info)", () -> {
                    // The entitlement is built with a null license info, so the printed text shows
                    // "license info null" unless the proxy fills it in.
                    final IEntitlementLicenseInfo entitlement = admin.getEntitlementLicenseInfo(serial, null);
                    return "serial \"" + entitlement.getSerial() + "\", license info " + entitlement.getLicenseInfo();
                });
                print("12 activate(" + quoted + ")", () -> {
                    modifier.activate(serial);
                    return "activated";
                });
                print("13 returnLicense(" + quoted + ")", () -> {
                    modifier.returnLicense(serial);
                    return "returned";
                });
            }
            print("14 activateTrial", () -> {
                modifier.activateTrial();
                return "trial activated";
            });
            print("15 resyncLicenses", () -> {
                modifier.resyncLicenses();
                return "done";
            });
            // The offline jobs are all called with an empty string, so they show how the service
            // answers an empty request or serial.
            print("15 processOfflineActivationResponse", () -> modifier.processOfflineActivationResponse(""));
            print("15 processASRActivationResponse", modifier::processASRActivationResponse);
            print("15 processOfflineReturnResponse", () -> {
                modifier.processOfflineReturnResponse("");
                return "done";
            });
            print("15 generateOfflineActivationRequest", () -> modifier.generateOfflineActivationRequest(""));
            print("15 generateOfflineReturnRequest", () -> modifier.generateOfflineReturnRequest(""));
        }
    }

    /**
     * Catches Exception, so checked and unchecked failures are both printed as class name and
     * message, and the caller goes on; an Error still propagates out of main.
     */
    private static void print(String job, Callable<?> call) {
        try {
            System.out.println(job + ": " + call.call());
        } catch (Exception e) {
            System.out.println(job + ": " + e.getClass().getName() + ": " + e.getMessage());
        }
    }
}
