/*
 * Answers read-only license queries by calling a remote licensing service over gRPC and turning
 * each protobuf response into a business entity through the injected converter. Every public query
 * wraps its remote call in a Callable and passes it, together with its own RetryClient, to
 * RetryClient.executeAndHandleUnavailableServiceForReadOnlyMethods. The gRPC client is not built
 * in the constructor. It is created on first use, or through
 * ensureValidGrpcClientCanBeEstablished, under a lock and checked with a needValidLicense call,
 * and an AtomicBoolean marks it usable. Only getLicenseInfo reads through a cache, which expires
 * after a configured number of seconds and which the broker can empty.
 */
package com.elverel.licensingasaservice.grpcclients;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.protobuf.Empty;
import com.tableau.core.config.IAppConfig;
import com.tableau.grpc.clientbuilder.GrpcRemotableMethod;
import com.tableau.grpc.clientbuilder.GrpcRemotableService;
import com.tableau.laas.v1.GetLicenseInfoResponse;
import com.tableau.laas.v1.IsOEMLicenseResponse;
import com.tableau.laas.v1.IsTrialResponse;
import com.tableau.laas.v1.LAASServiceGrpc;
import com.tableau.laas.v1.LookupByProductKeyRequest;
import com.tableau.laas.v1.LookupByProductKeyResponse;
import com.tableau.laas.v1.LookupCapacitiesAndFilterDuplicatesResponse;
import com.tableau.laas.v1.NeedValidLicenseResponse;
import com.tableau.microservices.status.service.ServiceUnavailableException;
import com.elverel.core.spring.ConditionalOnAppConfiguration;
import com.elverel.domain.licensing.ILicenseInfo;
import com.elverel.domain.licensing.client.ILicensingClientReadOnly;
import com.elverel.license.dll.NoLicenseException;
import com.elverel.licensingasaservice.grpc.ILicensingAsAServiceProtobufConverter;
import com.elverel.licensingasaservice.grpcclients.cachemanagement.ILicensingManagedCache;
import com.elverel.licensingasaservice.grpcclients.cachemanagement.ILicensingModifyEventsBroker;
import com.elverel.server.status.reporting.ServerStatusInfo;
import com.elverel.server.status.reporting.TableauErrorCode;
import com.elverel.server.status.reporting.TableauErrorSource;
import com.elverel.server.status.reporting.TableauRuntimeException;
import com.elverel.server.status.reporting.TableauStatusCode;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Gateway to Licensing As A Service.
 *
 */
@Component("licensingClientReadOnlyProxy")
@ConditionalOnAppConfiguration(key = "features.AtrForServerV1")
public class LicensingClientReadOnlyProxy implements ILicensingClientReadOnly, IGrpcClientValidator
{
    private final Logger m_logger = LoggerFactory.getLogger(LicensingClientReadOnlyProxy.class);

    /**
     * Config key for the license info cache lifetime in seconds. It is read once, when the cache
     * is built in the constructor, so a later config change does not affect an existing instance.
     */
    @VisibleForTesting
    static final String LICENSEINFO_CACHE_TTL_SECONDS_KEY = "licensing.client_license_as_a_service_cache.license_info.ttl_seconds";

    /**
     * Config key for the max retries count. It is read once in the constructor, so all six
     * RetryClients get the same value.
     */
    @VisibleForTesting
    static final String CONFIG_DEFAULT_MAX_RETRIES_COUNT = "licensing.client_license_as_a_service.default_retries_max_count";

    private final IAppConfig m_app;
    private ILicensingAsAServiceProtobufConverter m_licensingAsAServiceProtobufConverter;

    /**
     * Holds one entry in practice, because getLicenseInfo always uses the same key and the loader
     * ignores the key.
     */
    private final LoadingCache<String, ILicenseInfo> m_licenseInfoCache;

    private final ILicensingModifyEventsBroker m_licensingModifyEventsBroker;

    private int m_appConfigMaxRetries;

    /**
     * Spring constructor. The order matters: m_app must be set before buildLicenseInfoCache reads
     * the TTL from it, and m_appConfigMaxRetries must be set before initializeRetryClients uses
     * it.
     */
    @Autowired
    public LicensingClientReadOnlyProxy(
        IAppConfig appConfig,
        @Qualifier("licensingGrpcClientFactory") LicensingGrpcClientFactory<ILicensingAsAService> grpcClientFactory,
        ILicensingAsAServiceProtobufConverter licensingAsAServiceProtobufConverter,
        ILicensingModifyEventsBroker licensingModifyEventsBroker)
    {
        m_logger.debug("Initializing");
        m_app = appConfig;
        m_licensingAsAServiceProtobufConverter = licensingAsAServiceProtobufConverter;
        m_licenseInfoCache = buildLicenseInfoCache();

        m_appConfigMaxRetries = m_app.getInt(CONFIG_DEFAULT_MAX_RETRIES_COUNT);
        m_grpcClientFactory = grpcClientFactory;

        m_licensingModifyEventsBroker = licensingModifyEventsBroker;
        initializeRetryClients();
        registerClientCaches();
    }

    /**
     * Test constructor, with the converter and factory parameters in swapped order. It does the
     * same setup but never registers the cache with the broker, so broker invalidations do not
     * clear this instance's cache.
     */
    @VisibleForTesting
    public LicensingClientReadOnlyProxy(IAppConfig appConfig,
        ILicensingAsAServiceProtobufConverter licensingAsAServiceProtobufConverter,
        LicensingGrpcClientFactory<ILicensingAsAService> grpcClientFactory,
        ILicensingModifyEventsBroker licensingModifyEventsBroker)
    {
        this.m_app = appConfig;
        this.m_licensingAsAServiceProtobufConverter = licensingAsAServiceProtobufConverter;
        this.m_licenseInfoCache = buildLicenseInfoCache();

        this.m_appConfigMaxRetries = m_app.getInt(CONFIG_DEFAULT_MAX_RETRIES_COUNT);
        this.m_grpcClientFactory = grpcClientFactory;

        this.m_licensingModifyEventsBroker = licensingModifyEventsBroker;
        initializeRetryClients();
    }

    /**
     * Lets the broker clear the whole license info cache when LICENSING_INFO is modified. The next
     * getLicenseInfo then reloads from the service.
     */
    private void registerClientCaches()
    {
        m_licensingModifyEventsBroker.registerCache(ILicensingManagedCache.ManagedCache.LICENSING_INFO,
            () -> m_licenseInfoCache.invalidateAll());
    }

    private int getLicenseInfoCacheTtlSeconds()
    {
        return m_app.getInt(LICENSEINFO_CACHE_TTL_SECONDS_KEY);
    }

    /**
     * Each query gets its own RetryClient. The needValidLicense one is also used when the gRPC
     * client is validated.
     */
    private void initializeRetryClients()
    {
        m_licenseInfoRetryClient = new RetryClient<>(m_appConfigMaxRetries);
        m_isOemRetryClient = new RetryClient<>(m_appConfigMaxRetries);
        m_needValidLicenseRetryClient = new RetryClient<>(m_appConfigMaxRetries);
        m_capacitiesRetryClient = new RetryClient<>(m_appConfigMaxRetries);
        m_productKeyRetryClient = new RetryClient<>(m_appConfigMaxRetries);
        m_isTrialRetryClient = new RetryClient<>(m_appConfigMaxRetries);
    }

    private LoadingCache<String, ILicenseInfo> buildLicenseInfoCache()
    {
        // Entries expire a fixed time after being written. For example, with a TTL of 300, a value
        // loaded at t=0 is served from memory until t=300, and the next read after that reloads
        // it. Guava does not cache a failed load, so an exception from fetchLicenseInfo leaves the
        // cache empty and the next read tries again.
        return CacheBuilder.newBuilder().maximumSize(100).expireAfterWrite(getLicenseInfoCacheTtlSeconds(), TimeUnit.SECONDS)
            .build(new CacheLoader<String, ILicenseInfo>()
            {
                @Override
                public ILicenseInfo load(String notUsed) throws Exception
                {
                    m_logger.info("Loading LicenseInfoCache.");
                    return fetchLicenseInfo();
                }
            });
    }

    /**
     * Makes the remote getLicenseInfo call on the lazily created client and converts the result,
     * with no cache or RetryClient of its own. getLicenseInfo adds both around it through the
     * cache loader.
     */
    @VisibleForTesting
    public ILicenseInfo fetchLicenseInfo() throws ServiceUnavailableException
    {
        return m_licensingAsAServiceProtobufConverter
            .toLicenseInfoBusinessLayerEntity(getGrpcLicensingAsAServiceClient().getLicenseInfo());
    }

    // Dynamically retrieve this library using @GrpcRemotableService and
    // @GrpcRemotableMethod
    private ILicensingAsAService m_grpcLicensingAsAServiceClient;
    /**
     * Used only during client creation. Each creation attempt asks it for a new proxy.
     */
    private LicensingGrpcClientFactory<ILicensingAsAService> m_grpcClientFactory;

    /**
     * Set to true once a client passes validation, or once validation throws something other than
     * the bad-state exception. Nothing in this class sets it back to false, so at most one client
     * per instance is ever marked valid.
     */
    AtomicBoolean m_validGrpcClientCreated = new AtomicBoolean(false);
    /**
     * Serializes client creation so that concurrent first calls build only one client. The threads
     * that wait then see the flag already set and return.
     */
    private final Lock m_grpcClientLock = new ReentrantLock();

    private RetryClient<ILicenseInfo> m_licenseInfoRetryClient;
    private RetryClient<Boolean> m_isOemRetryClient;
    private RetryClient<Boolean> m_needValidLicenseRetryClient;
    private RetryClient<Map<String, ILicenseInfo>> m_capacitiesRetryClient;
    private RetryClient<ILicenseInfo> m_productKeyRetryClient;
    private RetryClient<Boolean> m_isTrialRetryClient;

    /**
     * Lazily creates and validates the gRPC client on first use.
     */
    private ILicensingAsAService getGrpcLicensingAsAServiceClient()
    {
        // This check runs without the lock. Creation re-checks the flag after taking the lock. The
        // client is used only once the flag is set, so one still being validated is never used.
        if (m_validGrpcClientCreated.get())
        {
            m_logger.debug("getGrpcLicensingAsAServiceClient() - Validated gRPC client already exists");
        } else
        {
            m_logger.info("getGrpcLicensingAsAServiceClient() - Attempting to create valid gRPC client");
            createInThreadSafeMannerValidatedGrpcClient();
        }

        // If creation failed, its exception propagates before this line. A reference is therefore
        // returned only after the flag was set.
        return m_grpcLicensingAsAServiceClient;
    }

    /*
     * Creates the gRPC client under a lock and validates it, retrying while the
     * client reports a bad state.
     */
    private void createInThreadSafeMannerValidatedGrpcClient()
    {
        try
        {
            m_logger.info("createInThreadSafeMannerValidatedGrpcClient() - acquiring through m_grpcClientLock.lock()");
            // Taken inside the try so that the finally unlocks on every exit, including the early
            // return and the final throw.
            m_grpcClientLock.lock();
            m_logger.info("createInThreadSafeMannerValidatedGrpcClient() - m_grpcClientLock.lock() acquired."
                + "Other threads should wait.");

            /*
             * As other threads are locked wait for the first thread to complete to ensure
             * the first thread already created the m_grpcLicensingAsAServiceClient.
             */
            if (m_validGrpcClientCreated.get())
            {
                m_logger.info(
                    "createInThreadSafeMannerValidatedGrpcClient() - "
                    + "releasing lock through m_grpcClientLock.unlock() as m_validGrpcClientCreated = "
                    + m_validGrpcClientCreated);
                return;
            }

            // Allows up to 60 attempts, 10 seconds apart. A client that stays in a bad state
            // blocks this thread, and every thread waiting on the lock, for about 60 × 10 = 600
            // seconds before the exception is thrown.
            int sleepRetryTimeSeconds = 10;
            int maxRetryTimesToValidateGrpcClient = 60;

            int retryAttempt = 0;
            IllegalStateException grpcClientBadStateCause = null;

            while (retryAttempt < maxRetryTimesToValidateGrpcClient)
            {
                try
                {
                    // Asks for a new proxy on each attempt, so a retry does not reuse the client
                    // that just failed.
                    m_grpcLicensingAsAServiceClient = m_grpcClientFactory.getGrpcClient(ILicensingAsAService.class);
                    m_logger.info("m_grpcLicensingAsAServiceClient being intialized.");

                    // This probe must complete before the flag is set below, so no thread can
                    // treat an unvalidated client as usable.
                    testArbitrarilyChosenMethodOnGrpcClient(m_grpcLicensingAsAServiceClient);

                    m_logger.info("m_grpcLicensingAsAServiceClient being validated using method "
                        + "m_grpcLicensingAsAServiceClient.needValidLicense().");
                    m_validGrpcClientCreated.set(true);
                    m_logger.info(
                        "m_grpcLicensingAsAServiceClient is now validated through happy path execution of method.");
                    break;
                }
                catch (RetryClient.GrpcClientBadStateException e)
                {
                    m_logger.warn("The gRpc Client is currently in an invalid state."
                        + "Trying to reestablish in " + sleepRetryTimeSeconds + " seconds.");
                    // Keeps the latest bad-state cause so that, if every attempt fails, it is
                    // logged and attached to the final exception.
                    grpcClientBadStateCause = (IllegalStateException) e.getCause();
                    sleepSeconds(sleepRetryTimeSeconds);
                    retryAttempt++;
                }
                catch (Exception e)
                {
                    // If it's not the IllegalStateException it might be the business entities
                    // returning an exception. Just let it go for now.
                    m_validGrpcClientCreated.set(true);
                    m_logger.warn(
                        "m_grpcLicensingAsAServiceClient is now validated as an Exception was thrown but was not a "
                        + "RetryClient.GrpcClientBadStateException.",
                        e);
                    break;
                }
            } // End while loop

            // The flag is still false here only when every attempt hit the bad-state exception.
            // The throw reaches the caller after the finally unlocks, and the next call starts the
            // whole creation over.
            if (!m_validGrpcClientCreated.get())
            {
                String failedGrpcClientMessage = "gRpc Client could not be fixed after "
                    + maxRetryTimesToValidateGrpcClient
                    + " retries sleeping for " + sleepRetryTimeSeconds + " at a time. "
                    + "Original cause logged here.";
                m_logger.error(failedGrpcClientMessage, grpcClientBadStateCause);
                throw new RetryClient.GrpcClientBadStateException(failedGrpcClientMessage, grpcClientBadStateCause);
            }
        }
        finally
        {
            m_logger.info(
                "createInThreadSafeMannerValidatedGrpcClient() - "
                + "releasing lock through m_grpcClientLock.unlock() "
                + "through finally clause with m_validGrpcClientCreated = "
                + m_validGrpcClientCreated);
            m_grpcClientLock.unlock();
        }
    }

    /**
     * Calls needValidLicense on the given client to check that the gRPC client is
     * in a good state.
     **/
    private void testArbitrarilyChosenMethodOnGrpcClient(ILicensingAsAService grpcLicensingAsAServiceClient)
    {
        // The needValidLicense call serves only as a probe, and its boolean result is discarded.
        Callable<Boolean> callable = () -> m_licensingAsAServiceProtobufConverter.toNeedValidLicenseBusinessEntity(
            grpcLicensingAsAServiceClient.needValidLicense());

        // Shares m_needValidLicenseRetryClient with needValidLicense, so the probe and that query
        // go through the same retry client.
        RetryClient.executeAndHandleUnavailableServiceForReadOnlyMethods(
            m_needValidLicenseRetryClient, callable, m_logger);
    }

    private void sleepSeconds(long timeToSleepSeconds)
    {
        try
        {
            m_logger.warn("Sleeping " + timeToSleepSeconds + "ms");
            // An interruption becomes a runtime exception with a fixed error code. That ends the
            // creation loop and propagates out of the method that holds the lock.
            TimeUnit.SECONDS.sleep(timeToSleepSeconds);
        }
        catch (InterruptedException threadException)
        {
            throw new TableauRuntimeException(new ServerStatusInfo(
                new TableauErrorCode(1068347793),
                TableauErrorSource.NeedsClassification,
                TableauStatusCode.UNKNOWN),
                threadException);
        }
    }

    /**
     * Creates and validates the gRPC client if no valid one has been created yet.
     */
    @Override
    public void ensureValidGrpcClientCanBeEstablished()
    {
        m_logger.info("ensureValidGrpcClientCanBeEstablished() - m_validGrpcClientCreated = "
            + m_validGrpcClientCreated.get());

        // A quick check without the lock. Creation re-checks under the lock, so a call made while
        // another thread is creating the client waits for that thread instead of building a second
        // client. It can block for the full retry period and then throw
        // RetryClient.GrpcClientBadStateException.
        if (!m_validGrpcClientCreated.get())
        {
            createInThreadSafeMannerValidatedGrpcClient();
        }
    }

    @Override
    public ILicenseInfo getLicenseInfo()
    {
        m_logger.debug("Before Cache - getLicenseInfo()");
        // The fixed key makes all callers share one cached value. getUnchecked wraps any exception
        // from the loader, including a failed client creation, in Guava's
        // UncheckedExecutionException before the RetryClient sees it.
        Callable<ILicenseInfo> callable = () -> m_licenseInfoCache.getUnchecked("ServerLicenseInfoCacheKey");
        ILicenseInfo result = RetryClient.executeAndHandleUnavailableServiceForReadOnlyMethods(
            m_licenseInfoRetryClient, callable, m_logger);
        m_logger.debug("After Cache - getLicenseInfo()");
        return result;
    }

    @Override
    public boolean isOemLicense()
    {
        // The client is fetched inside the callable, so the first query on a new instance can
        // block through client validation before its own call is made. The same holds for the
        // other queries below.
        Callable<Boolean> callable = () -> m_licensingAsAServiceProtobufConverter.toIsOemLicenseBusinessEntity(
            getGrpcLicensingAsAServiceClient().isOEMLicense());
        return RetryClient.executeAndHandleUnavailableServiceForReadOnlyMethods(
            m_isOemRetryClient, callable, m_logger);
    }

    @Override
    public boolean needValidLicense()
    {
        Callable<Boolean> callable = () -> m_licensingAsAServiceProtobufConverter.toNeedValidLicenseBusinessEntity(
            getGrpcLicensingAsAServiceClient().needValidLicense());
        return RetryClient.executeAndHandleUnavailableServiceForReadOnlyMethods(
            m_needValidLicenseRetryClient, callable, m_logger);
    }

    @Override
    public Map<String, ILicenseInfo> lookupCapacitiesAndFilterDuplicates()
    {
        Callable<Map<String, ILicenseInfo>> callable = () -> m_licensingAsAServiceProtobufConverter
            .toLookupCapacitiesAndFilterDuplicatesBusinessLayerEntity(
                getGrpcLicensingAsAServiceClient().lookupCapacitiesAndFilterDuplicates());

        try
        {
            // A null result and a NoLicenseException both become an empty immutable map. Callers
            // never get null, but they cannot modify an empty result.
            Map<String, ILicenseInfo> licenseCapacities = RetryClient.executeAndHandleUnavailableServiceForReadOnlyMethods(
                m_capacitiesRetryClient, callable, m_logger);
            return licenseCapacities != null ? licenseCapacities : Map.of();
        }
        catch (NoLicenseException nle)
        {
            return Map.of();
        }
    }

    @Override
    public ILicenseInfo lookupByProductKey(String serial)
    {
        Callable<ILicenseInfo> callable = () -> {
            // The request is built inside the callable, so each attempt sends a freshly built
            // request. A null serial makes the protobuf setter throw NullPointerException inside
            // the callable.
            LookupByProductKeyRequest request = LookupByProductKeyRequest.newBuilder().setSerial(serial).build();
            return m_licensingAsAServiceProtobufConverter.toLicenseInfoBusinessLayerEntity(
                getGrpcLicensingAsAServiceClient().lookupByProductKey(request));
        };
        return RetryClient.executeAndHandleUnavailableServiceForReadOnlyMethods(
            m_productKeyRetryClient, callable, m_logger);
    }

    @Override
    public boolean isTrial()
    {
        Callable<Boolean> callable = () -> m_licensingAsAServiceProtobufConverter.toIsTrialBusinessEntity(
            getGrpcLicensingAsAServiceClient().isTrial());
        return RetryClient.executeAndHandleUnavailableServiceForReadOnlyMethods(
            m_isTrialRetryClient, callable, m_logger);
    }

    /**
     * The annotations name the remote service and map each method to a named request for the proxy
     * client factory. All methods except lookupByProductKey take no arguments and declare Empty as
     * their request message.
     */
    @GrpcRemotableService(serviceName = "activationservice", grpcServiceClass = LAASServiceGrpc.class)
    @VisibleForTesting
    public interface ILicensingAsAService
    {
        @GrpcRemotableMethod(requestName = "getLicenseInfo", requestMessageClass = Empty.class)
        GetLicenseInfoResponse getLicenseInfo();

        @GrpcRemotableMethod(requestName = "isOEMLicense", requestMessageClass = Empty.class)
        IsOEMLicenseResponse isOEMLicense();

        @GrpcRemotableMethod(requestName = "needValidLicense", requestMessageClass = Empty.class)
        NeedValidLicenseResponse needValidLicense();

        @GrpcRemotableMethod(requestName = "isTrial", requestMessageClass = Empty.class)
        IsTrialResponse isTrial();

        @GrpcRemotableMethod(requestName = "lookupCapacitiesAndFilterDuplicates", requestMessageClass = Empty.class)
        LookupCapacitiesAndFilterDuplicatesResponse lookupCapacitiesAndFilterDuplicates();

        @GrpcRemotableMethod(requestName = "lookupByProductKey")
        LookupByProductKeyResponse lookupByProductKey(LookupByProductKeyRequest request);
    }
}
