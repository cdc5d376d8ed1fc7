/*
 * Answers read-only licensing admin queries. Product key serials and license server lookups go to
 * a remote gRPC service, and every other read call is passed to the read-only client proxy given
 * at construction. Each remote lookup is wrapped in a Callable and run through its own
 * RetryClient, whose retry limit is read from app configuration. A null result or a
 * NoLicenseException both come back as an empty immutable map. The gRPC client is built on the
 * first remote call, only after the validator confirms a connection can be made, and is then
 * cached for both lookups.
 */
package com.elverel.licensingasaservice.grpcclients;

import com.google.protobuf.Empty;
import com.tableau.core.config.IAppConfig;
import com.tableau.grpc.clientbuilder.GrpcRemotableMethod;
import com.tableau.grpc.clientbuilder.GrpcRemotableService;
import com.tableau.laas.v1.GetProductKeySerialsResponse;
import com.tableau.laas.v1.LAASServiceGrpc;
import com.tableau.laas.v1.LookupServersAndFilterDuplicatesResponse;
import com.elverel.core.spring.ConditionalOnAppConfiguration;
import com.elverel.domain.licensing.EntitlementLicenseInfo;
import com.elverel.domain.licensing.IEntitlementLicenseInfo;
import com.elverel.domain.licensing.ILicenseInfo;
import com.elverel.domain.licensing.client.ILicensingClientLocalMachine;
import com.elverel.domain.licensing.client.LicensingAdminReadOnlyBase;
import com.elverel.license.dll.NoLicenseException;
import com.elverel.licensingasaservice.grpc.ILicensingAsAServiceProtobufConverter;

import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Read-only licensing admin client that queries the gRPC service for product key serials and license servers,
 * and delegates the remaining calls to {@code LicensingClientReadOnlyProxy}.
 */
@Component("licensingAdminReadOnlyProxy")
@ConditionalOnAppConfiguration(key = "features.AtrForServerV2")
public class LicensingAdminReadOnlyProxy extends LicensingAdminReadOnlyBase {

  private final Logger m_logger = LoggerFactory.getLogger(LicensingAdminReadOnlyProxy.class);
  private final LicensingGrpcClientFactory<ILicensingAsAService> m_grpcClientFactory;
  /**
   * Null until the first successful creation in getGrpcLicensingAsAServiceClient, then reused by
   * both remote lookups.
   */
  private ILicensingAsAService m_grpcLicensingAsAServiceClient;
  /**
   * Each remote call has its own RetryClient, but both are built with the same configured retry
   * limit.
   */
  private final RetryClient<Map<String, ILicenseInfo>> m_serversRetryClient;
  private final RetryClient<Map<String, String>> m_getProductKeySerialsClient;
  private final LicensingClientReadOnlyProxy m_licensingClientReadOnlyProxyDelegate;
  private final ILicensingAsAServiceProtobufConverter m_licensingAsAServiceProtobufConverter;
  /**
   * Holds the same object as the delegate proxy, so connection checking is done by the read-only
   * client proxy.
   */
  private final IGrpcClientValidator m_grpcClientValidator;
  private final int m_appConfigMaxRetries;
  private final ILicensingClientLocalMachine m_licensingClientLocalMachine;

  /**
   * Read once in the constructor, so later config changes do not alter the retry limit of either
   * RetryClient.
   */
  static final String CONFIG_DEFAULT_MAX_RETRIES_COUNT = "licensing.client_license_as_a_service.default_retries_max_count";

  @Autowired
  public LicensingAdminReadOnlyProxy(
    IAppConfig appConfig,
    @Qualifier("licensingGrpcClientFactory") LicensingGrpcClientFactory<LicensingClientReadOnlyProxy.ILicensingAsAService> grpcClientFactory,
    @Qualifier("licensingGrpcClientFactory") LicensingGrpcClientFactory<ILicensingAsAService> grpcAdminFactory,
    @Qualifier("serverProductKeyService") ILicensingClientLocalMachine licensingClientLocalMachine,
    ILicensingAsAServiceProtobufConverter licensingAsAServiceProtobufConverter,
    LicensingClientReadOnlyProxy licensingClientReadOnlyProxy
  ) {
    this.m_licensingClientReadOnlyProxyDelegate = licensingClientReadOnlyProxy;
    this.m_licensingAsAServiceProtobufConverter = licensingAsAServiceProtobufConverter;
    m_appConfigMaxRetries = appConfig.getInt(CONFIG_DEFAULT_MAX_RETRIES_COUNT);
    m_grpcClientFactory = grpcAdminFactory;
    m_getProductKeySerialsClient = new RetryClient<>(m_appConfigMaxRetries);
    m_serversRetryClient = new RetryClient<>(m_appConfigMaxRetries);
    m_licensingClientLocalMachine = licensingClientLocalMachine;
    // The delegate proxy also acts as the connection validator used before the gRPC client is
    // first created.
    m_grpcClientValidator = licensingClientReadOnlyProxy;
    m_logger.debug("Initializing");
  }

  @Override
  public Map<String, String> getProductKeySerials() {
    // Client creation, the remote call and the protobuf conversion all happen inside the Callable,
    // so a failure in any of them is raised within the retry handling rather than before it.
    Callable<Map<String, String>> callable = () -> m_licensingAsAServiceProtobufConverter.toGetProductKeySerialsBusinessLayerEntity(
      getGrpcLicensingAsAServiceClient().getProductKeySerials());
    try {
      Map<String, String> productKeySerials =
        RetryClient.executeAndHandleUnavailableServiceForReadOnlyMethods(m_getProductKeySerialsClient, callable, m_logger);
      // A null from the retry helper becomes an empty immutable map, so callers never receive
      // null.
      return productKeySerials != null ? productKeySerials : Map.of();
    } catch (NoLicenseException nle) {
      // Having no license is reported as having no serials, not as an error.
      return Map.of();
    }
  }

  @Override
  public Map<String, ILicenseInfo> lookupServersAndFilterDuplicates() {
    // Built the same way as the serials lookup, but it uses the servers RetryClient and its own
    // converter method.
    Callable<Map<String, ILicenseInfo>> callable = () -> m_licensingAsAServiceProtobufConverter.toLookupServersAndFilterDuplicatesBusinessLayerEntity(
      getGrpcLicensingAsAServiceClient().lookupServersAndFilterDuplicates());
    try {
      Map<String, ILicenseInfo> licenseServers =
        RetryClient.executeAndHandleUnavailableServiceForReadOnlyMethods(m_serversRetryClient, callable, m_logger);
      // Same null handling as getProductKeySerials: an empty immutable map replaces null.
      return licenseServers != null ? licenseServers : Map.of();
    } catch (NoLicenseException nle) {
      return Map.of();
    }
  }

  @Override
  public IEntitlementLicenseInfo getEntitlementLicenseInfo(String serial, ILicenseInfo licenseInfo) {
    // Built locally by the factory from the given serial and license info, with no remote call.
    return EntitlementLicenseInfo.EntitlementLicenseInfoFactory.getEntitlementLicenseInfo(serial, licenseInfo);
  }

  /**
   * The client factory builds its implementation of this interface. Each method maps to a named
   * request with an Empty message on the LAASServiceGrpc service.
   */
  @GrpcRemotableService(serviceName = "activationservice", grpcServiceClass = LAASServiceGrpc.class)
  public interface ILicensingAsAService {
    @GrpcRemotableMethod(requestName = "lookupServersAndFilterDuplicates", requestMessageClass = Empty.class)
    LookupServersAndFilterDuplicatesResponse lookupServersAndFilterDuplicates();
    @GrpcRemotableMethod(requestName = "getProductKeySerials", requestMessageClass = Empty.class)
    GetProductKeySerialsResponse getProductKeySerials();
  }

  private ILicensingAsAService getGrpcLicensingAsAServiceClient() {
    // Lazily creates the gRPC client once a valid connection is confirmed.
    if (m_grpcLicensingAsAServiceClient == null) {
      m_logger.info("getGrpcLicensingAsAServiceClient() -- Creating gRPC client");
      // If validation throws, the cached field stays null, so the next call tries validation and
      // creation again.
      m_grpcClientValidator.ensureValidGrpcClientCanBeEstablished();
      m_logger.info("getGrpcLicensingAsAServiceClient() -- ensureGrpcClientCanBeEstablished() succeeded.");
      // The client is cached only after validation succeeds.
      m_grpcLicensingAsAServiceClient = m_grpcClientFactory.getGrpcClient(ILicensingAsAService.class);
    } else {
      m_logger.debug("gRPC client already exists");
    }

    return m_grpcLicensingAsAServiceClient;
  }

  /**
   * The remaining read calls are answered entirely by the read-only client proxy.
   */
  @Override
  public ILicenseInfo getLicenseInfo() {
    return m_licensingClientReadOnlyProxyDelegate.getLicenseInfo();
  }

  @Override
  public boolean isOemLicense() {
    return m_licensingClientReadOnlyProxyDelegate.isOemLicense();
  }

  @Override
  public boolean needValidLicense() {
    return m_licensingClientReadOnlyProxyDelegate.needValidLicense();
  }

  @Override
  public boolean isTrial() {
    return m_licensingClientReadOnlyProxyDelegate.isTrial();
  }

  @Override
  public Map<String, ILicenseInfo> lookupCapacitiesAndFilterDuplicates() {
    return m_licensingClientReadOnlyProxyDelegate.lookupCapacitiesAndFilterDuplicates();
  }

  @Override
  public ILicenseInfo lookupByProductKey(String serial) {
    return m_licensingClientReadOnlyProxyDelegate.lookupByProductKey(serial);
  }

  /**
   * Gives the base class the local machine client injected under the serverProductKeyService
   * qualifier.
   */
  @Override
  protected ILicensingClientLocalMachine getLicensingClientLocalMachine() {
    return m_licensingClientLocalMachine;
  }

}
