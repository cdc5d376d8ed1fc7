package com.elverel.licensingasaservice.grpcclients;

import com.google.common.annotations.VisibleForTesting;
import com.google.protobuf.Empty;
import com.tableau.core.config.IAppConfig;
import com.tableau.grpc.clientbuilder.GrpcRemotableMethod;
import com.tableau.grpc.clientbuilder.GrpcRemotableService;
import com.tableau.laas.v1.LAASServiceGrpc;
import com.tableau.laas.v1.LicenseKey;
import com.tableau.microservices.status.client.ClientException;
import com.tableau.microservices.status.service.StatusException;
import com.elverel.core.spring.ConditionalOnAppConfiguration;
import com.elverel.domain.licensing.client.ILicensingAdminModifier;
import com.elverel.licensingasaservice.grpc.LicensingGRPCExceptionConverter;
import com.elverel.licensingasaservice.grpcclients.cachemanagement.ILicensingModifyEventsBroker;

import java.util.concurrent.Callable;

import org.apache.commons.lang.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Implementation of {@link ILicensingAdminModifier} that communicates with the core ATR service using their API
 * and a grpc wrapper client.
 */
@Component("licensingAdminModifierProxy")
@ConditionalOnAppConfiguration(key = "features.AtrForServerV2")
public class LicensingAdminModifierProxy implements ILicensingAdminModifier {
    private final Logger m_logger = LoggerFactory.getLogger(LicensingAdminModifierProxy.class);
    private final IAppConfig m_app;
    /**
     * Read once, when the retry client is built. Changing this setting later does not affect an
     * existing proxy.
     */
    static final String CONFIG_DEFAULT_MAX_RETRIES_COUNT = "licensing.client_license_as_a_service.default_retries_max_count";

    private LicensingGrpcClientFactory<ILicensingAsAServiceAdminModifier> m_grpcClientFactory;
    private ILicensingAsAServiceAdminModifier m_grpcLicensingAsAServiceClient;
    private final ILicensingModifyEventsBroker m_licensingModifyEventsBroker;
    private final IGrpcClientValidator m_grpcClientValidator;
    /**
     * Shared by activate, returnLicense and activateTrial. Each operation is retried as a whole
     * callable, including its event notification.
     */
    private RetryClient<Void> m_generalRetryClient;

    /**
     * Due to this is a proxy calling to the gRPC service using code-first approach communication, we need to use this
     * interface in order to build a dynamic proxy, which will call to the gRPC service.
     */
    @GrpcRemotableService(serviceName = "activationservice", grpcServiceClass = LAASServiceGrpc.class)
    @VisibleForTesting
    public interface ILicensingAsAServiceAdminModifier {
        @GrpcRemotableMethod(requestName = "activate")
        void activate(LicenseKey licenseKey);

        @GrpcRemotableMethod(requestName = "returnLicense")
        void returnLicense(LicenseKey licenseKey);

        /**
         * activateTrial takes no arguments, so Empty is declared as the request message.
         */
        @GrpcRemotableMethod(requestName = "activateTrial", requestMessageClass = Empty.class)
        void activateTrial();
    }

    /**
     * Creates an instance of the proxy.
     * @param appConfig Singleton used to access to application configuration.
     * @param grpcClientFactory Helper for building a grpc client.
     * @param licensingModifyEventsBroker Broker that it would send an event as soon as this proxy modifies
     *                                    the licenses in the ATR service.
     */
    @Autowired
    public LicensingAdminModifierProxy(IAppConfig appConfig,
                                       @Qualifier("licensingGrpcClientFactory") LicensingGrpcClientFactory<ILicensingAsAServiceAdminModifier> grpcClientFactory,
                                       ILicensingModifyEventsBroker licensingModifyEventsBroker,
                                       IGrpcClientValidator grpcClientValidator) {
        m_logger.debug("Initializing Licensing Admin Modifier Proxy");
        m_app = appConfig;
        m_grpcClientFactory = grpcClientFactory;
        m_licensingModifyEventsBroker = licensingModifyEventsBroker;
        m_grpcClientValidator = grpcClientValidator;
        // Must run after m_app is assigned, because the retry count is read from it.
        initializeRetryClients();
    }

    /**
     * Returns a {@link ILicensingAdminModifier} instance that communicates with the core ATR service using their API
     * and a grpc wrapper client, using a grpc client.
     * @param appConfig Singleton used to access to application configuration.
     * @param laasServiceClient Client for calling the Activation Service API using grpc.
     * @param licensingModifyEventsBroker Broker that it would send an event as soon as this proxy modifies
     *                                    the licenses in the ATR service.
     */
    @VisibleForTesting
    LicensingAdminModifierProxy(IAppConfig appConfig,
                                ILicensingAsAServiceAdminModifier laasServiceClient,
                                ILicensingModifyEventsBroker licensingModifyEventsBroker,
                                IGrpcClientValidator grpcClientValidator) {
        m_app = appConfig;
        // Also depends on m_app being set just above. This constructor leaves the factory null, so
        // it relies on the supplied client being non-null.
        initializeRetryClients();
        m_grpcLicensingAsAServiceClient = laasServiceClient;
        m_licensingModifyEventsBroker = licensingModifyEventsBroker;
        m_grpcClientValidator = grpcClientValidator;
    }

    /**
     * Initializes all possible retry clients
     */
    private void initializeRetryClients() {
        m_generalRetryClient = new RetryClient<>(m_app.getInt(CONFIG_DEFAULT_MAX_RETRIES_COUNT));
    }

    /**
     * Activates a given {@code serial} using a grpc client and then sends an event to notify this operation.
     * @param serial The product/perpetual serial key to activate.
     */
    @Override
    public void activate(String serial) {
        // Client lookup happens inside the callable, so validation or creation failures go through
        // the same retry and exception mapping as the call itself.
        Callable<Void> callable = () -> {
            getGrpcLicensingAsAServiceClient().activate(
                    LicenseKey.newBuilder()
                    .setLicenseKey(serial)
                    .build());
            // Reached only when the remote call returns normally, so a failed activation sends no
            // event.
            m_licensingModifyEventsBroker.notify(ILicensingModifyEventsBroker.ModifyLicenseEvent.ACTIVATE_LICENSE);
            return null;
        };
        executeAndHandleExceptionForModifierMethods(callable);
    }

    /**
     * Returns the license with a given {@code serial} using a grpc client and then sends an event to notify this operation.
     * @param serial The product key to return.
     */
    @Override
    public void returnLicense(String serial) {
        Callable<Void> callable = () -> {
            getGrpcLicensingAsAServiceClient().returnLicense(
                    LicenseKey.newBuilder()
                    .setLicenseKey(serial)
                    .build());
            // Same ordering as activate: the event is sent only after the return succeeds.
            m_licensingModifyEventsBroker.notify(ILicensingModifyEventsBroker.ModifyLicenseEvent.RETURN_LICENSE);
            return null;
        };
        executeAndHandleExceptionForModifierMethods(callable);
    }

    /**
     * Does nothing.
     */
    @Override
    public void resyncLicenses() {

    }

    /**
     * Uses ATR core service to generate a trial product key with ATR core service using a grpc client and
     * then sends an event to notify this operation.
     */
    @Override
    public void activateTrial() {
        Callable<Void> callable = () -> {
            getGrpcLicensingAsAServiceClient().activateTrial();
            // Sent only after the trial activation call returns without throwing.
            m_licensingModifyEventsBroker.notify(ILicensingModifyEventsBroker.ModifyLicenseEvent.ACTIVATE_TRIAL);
            return null;
        };
        executeAndHandleExceptionForModifierMethods(callable);
    }

    /**
     * Executes the given Callable and handles any exception it might have thrown during its execution.
     * @param callable The method that we want to execute in a try catch block.
     */
    private void executeAndHandleExceptionForModifierMethods(Callable<Void> callable) {
        try {
            RetryClient.executeAndHandleUnavailableService(m_generalRetryClient, callable, m_logger);
        } catch (ClientException ce) {
            // Client-side gRPC failures are turned into licensing exceptions, so callers see the
            // same exception type as with the non-gRPC implementation.
            throw LicensingGRPCExceptionConverter.convertGRPCClientExceptionToLicensingException(ce);
        } catch (StatusException se) {
            // Service-side status failures are mapped by type. A connect failure comes back as
            // ConnectException.
            throw LicensingGRPCExceptionConverter.convertGRPCServiceExceptionToLicensingException(se);
        } catch (Exception e) {
            m_logger.error("UNEXPECTED ERROR: LicensingAdminModifierProxy failed to connect to ActivationService.", e);
            Throwable cause = e.getCause();
            // When a cause exists, its message is used, so a wrapping exception does not hide the
            // underlying reason.
            String exceptionMessage = (cause != null) ? cause.getMessage() : e.getMessage();
            // Code 100 marks failures outside the gRPC status types. The converter uses 1 for
            // unknown gRPC failures.
            throw new com.elverel.license.dll.Exception(100, exceptionMessage);
        }
    }

    /**
     * For ATR service, this is not a supported operation.
     * @param request A string value that is not used because this won't be implemented for ATR service.
     * @return never returns; always throws {@link NotImplementedException}.
     */
    @Override
    public boolean processOfflineActivationResponse(String request) {
        throw new NotImplementedException("Process Offline Activation Response operation not support for Server ATR");
    }

    /**
     * For ATR service, this is not a supported operation.
     * @return never returns; always throws {@link NotImplementedException}.
     */
    @Override
    public boolean processASRActivationResponse() {
        throw new NotImplementedException("Process ASR Activation Response operation not support for Server ATR");
    }

    /**
     * For ATR service, this is not a supported operation.
     * @param request A string value that is not used because this won't be implemented for ATR service.
     */
    @Override
    public void processOfflineReturnResponse(String request) {
        throw new NotImplementedException("Process Offline Return Response operation not support for Server ATR");
    }

    /**
     * For ATR service, this is not a supported operation.
     * @param serialNumber A string value that is not used because this won't be implemented for ATR service.
     * @return never returns; always throws {@link NotImplementedException}.
     */
    @Override
    public String generateOfflineActivationRequest(String serialNumber) {
        throw new NotImplementedException("Generate Offline Activation Request operation not support for Server ATR");
    }

    /**
     * For ATR service, this is not a supported operation.
     * @param serialNumber A string value that is not used because this won't be implemented for ATR service.
     * @return never returns; always throws {@link NotImplementedException}.
     */
    @Override
    public String generateOfflineReturnRequest(String serialNumber) {
        throw new NotImplementedException("Generate Offline Return Request operation not support for Server ATR");
    }

    /**
     * Gets a grpc client for communicating to the ActivationService API.
     * @return grpc client for interacting with the ActivationService API
     */
    private ILicensingAsAServiceAdminModifier getGrpcLicensingAsAServiceClient() {
        // The client is created on first use, not at construction, so a missing configuration
        // fails the first operation rather than bean creation.
        if (m_grpcLicensingAsAServiceClient == null) {
            m_logger.debug("Creating gRPC client");
            // Runs before the factory is called. If it throws, the field stays null and the next
            // call validates again.
            m_grpcClientValidator.ensureValidGrpcClientCanBeEstablished();
            m_grpcLicensingAsAServiceClient =
                    m_grpcClientFactory.getGrpcClient(ILicensingAsAServiceAdminModifier.class);
        } else {
            m_logger.debug("gRPC client already exists");
        }
        return m_grpcLicensingAsAServiceClient;
    }



}
