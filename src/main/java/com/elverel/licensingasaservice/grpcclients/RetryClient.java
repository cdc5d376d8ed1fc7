package com.elverel.licensingasaservice.grpcclients;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.tableau.microservices.status.client.RemoteDeadlineExceededException;
import com.tableau.microservices.status.client.RemoteUnavailableException;
import com.tableau.microservices.status.service.ServiceDeadlineExceededException;
import com.tableau.microservices.status.service.ServiceUnavailableException;
import com.tableau.microservices.status.service.ServiceUnknownErrorException;
import com.elverel.license.dll.NoLicenseException;
import com.elverel.server.status.reporting.ServerStatusInfo;
import com.elverel.server.status.reporting.TableauErrorCode;
import com.elverel.server.status.reporting.TableauErrorSource;
import com.elverel.server.status.reporting.TableauRuntimeException;
import com.elverel.server.status.reporting.TableauStatusCode;

import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calls a callable and retries it on retryable failures using exponential backoff with jitter.
 */
public class RetryClient <T> {
    final Logger m_logger = LoggerFactory.getLogger(RetryClient.class);
    final static int INDICATE_NO_TIMEOUT_USED = 0;
    // Adds jitter relative to attempt number to the timeout to give wiggle room
    final static float JITTER_FACTOR = 0.5F;
    /**
     * The base backoff time, in milliseconds, that is multiplied by 2 for each retry.
     */
    private final static int BASE_BACKOFF_TIME_MS = 1000;


    private final static int DEFAULT_NO_RETRIES = 0;
    private final static long DEFAULT_NO_TIMEOUT_BEING_USED = 0;

        /**
         * The base class for all Retry Exceptions that this class throws.
         */
        public static class RetryClientException extends RuntimeException {
            /**
             * Instantiates a new RetryClientException.
             *
             * @param message the detail message of the exception.
             * @param cause   the exception that caused this exception.
             */
            public RetryClientException(String message, Throwable cause) {
                super(message, cause);
            }

            /**
             * Instantiates a new RetryClientException.
             *
             * @param message the detail message of the exception.
             */
            public RetryClientException(String message) {
                super(message);
            }

            public RetryClientException(Throwable cause) {
                super(cause);
            }
        }

        /**
         * An Expected Application Exception that is thrown when, instead of experiencing a communication
         * timeout/error,  a business error occured and that business error was passed in as an "expected failure"
         */
        public static class ExpectedApplicationException extends RetryClientException {
            public ExpectedApplicationException(Throwable cause) {
                super(cause);
            }
        }

        /**
         * The exception thrown when the maximum number of retries are exceeded.
         */
        public static class RetriesExceededException extends RetryClientException {
            public RetriesExceededException(String message, Throwable exceptionCause) {
                super(message, exceptionCause);
            }

            public RetriesExceededException(String message) {
                super(message);
            }
        }
        /**
         * Thrown when no retry is made:
         * - the specified RetryClient has a retryCount of zero, or the exception is not retryable.
         * - The exception that caused the failure will be available as the cause.
         */
        public static class NoRetriesAllowedException extends RetryClientException {
            private static final String NO_RETRIES_ALLOWED_MESSAGE = "An unexpected exception was encountered available through " +
                    "getCause(). The retryCount was set to zero, so no retries will be attempted or are allowed.";
            public NoRetriesAllowedException(Throwable exceptionCause) {
                super(NO_RETRIES_ALLOWED_MESSAGE, exceptionCause);
            }

            public NoRetriesAllowedException(String message) {
                super(message);
            }
        }

        /**
         * The maximum timeout was exceeded.
         */
        public static class TimeoutExceededException extends RetryClientException {
            public TimeoutExceededException(String message, Throwable exceptionCause) {
                super(message, exceptionCause);
            }

            public TimeoutExceededException(String message) {
                super(message);
            }
        }


    // Exceptions on which a retry is attempted
    private final List<Class<?>> m_retryExceptionClasses = List.of(
            RemoteDeadlineExceededException.class,
            ServiceDeadlineExceededException.class,
            RemoteUnavailableException.class,
            ServiceUnavailableException.class,
            IllegalStateException .class
    );
    /**
     * Counts retries after the first call, so 3 allows up to 4 calls in total. Never negative.
     */
    private final int m_maxRetries;

    /**
     * The maximum timeout in milliseconds.
     * A value of zero means this retry client has no timeout.
     */
    private final long m_timeoutMs;

    /**
     * The maximum exponent used for the backoff delay between retries:
     *     sleepTime = BASE_BACKOFF_TIME_MS * (2^n) + random jitter milliseconds
     */
    private final static int MAX_DELAY_EXPONENT = 6; // The delay exponent cannot exceed a value of 6.


    /**
     * Constructor that does not specify a retryCount or timeout By default no retries or timeout will be used.
     */
    public RetryClient() {
        this(DEFAULT_NO_RETRIES, DEFAULT_NO_TIMEOUT_BEING_USED);
    }

    /**
     * Instantiates a new RetryClient.
     *
     * @param maxRetries the max number of retries to perform on failures.
     */
    public RetryClient(int maxRetries) {
        this(maxRetries, DEFAULT_NO_TIMEOUT_BEING_USED);
    }

    /**
     * Instantiates a new RetryClient.
     *
     * @param timeoutMs the max amount of time to wait for retries to succeed.
     */
    public RetryClient(long timeoutMs) {
        // Overloads differ only by int versus long, so new RetryClient(5000) picks the int
        // constructor and means 5000 retries; pass 5000L to set a timeout. A timeout-only client
        // has zero retries, so call() ends on the first failure before the timeout is ever
        // checked.
        this(DEFAULT_NO_RETRIES, timeoutMs);
    }

    /**
     * Instantiates a new RetryClient.
     *
     * @param maxRetries the max number of retries to perform on failures.
     * @param timeoutMs  the timeout in milliseconds to wait for a successful call.
     */
    public RetryClient(int maxRetries, long timeoutMs) {
        // Non-positive inputs collapse to zero, so a negative count behaves like no retries and a
        // negative timeout like no timeout.
        m_maxRetries = maxRetries > 0 ? maxRetries : DEFAULT_NO_RETRIES;
        m_timeoutMs = timeoutMs > 0 ? timeoutMs : DEFAULT_NO_TIMEOUT_BEING_USED;
    }

    // Signals that the grpc client should be recreated before retrying.
    static class GrpcClientBadStateException extends IllegalStateException {
        /**
         * Extends IllegalStateException, so handlers for that type also catch this. It is not a
         * RetryClientException, so executeAndHandleUnavailableService lets it pass through
         * unchanged.
         */
        private final static String EXCEPTION_MESSAGE = "When the caller receives this Exception, " +
                " the caller should recreate the grpc client and retry the call.";
        public GrpcClientBadStateException(Throwable exceptionCause) {
            super(EXCEPTION_MESSAGE, exceptionCause);
        }

        public GrpcClientBadStateException(String message, Throwable exceptionCause) {
            super(message, exceptionCause);
        }
    }


 /**
     * Calls the callable and retries using the Random-Exponential-Back-off algorithm:
     * sleepTime = BASE_BACKOFF_TIME_MS * (2^n) + random_number_milliseconds
     *
     * @param callable               the callable to attempt to execute.
     * @param expectedAppExceptions  exception classes that are treated as expected application failures
     *                               and are not retried.
     * @return the T return value of the callable.
     */
    @SafeVarargs
    public final T call(Callable<T> callable, Class<? extends Exception>... expectedAppExceptions) {
        final long startTimeMs = System.currentTimeMillis();
        int retryAttempt = 0;

        // Matching below uses getClass(), so only the exact listed classes count; subclasses of a
        // listed type are not treated as expected.
        Set<Class<?>> expectedAppExceptionSet = Arrays.asList(expectedAppExceptions).stream()
                .collect(Collectors.toSet());

        while (true) {
            try {
                // Anything thrown from the catch blocks below leaves the loop. Only falling
                // through to the end of a catch block leads to another attempt.
                return callable.call();
            } catch(IllegalStateException iste) {
                // This handler is caught before Exception, so an IllegalStateException is never
                // retried and is wrapped on first occurrence. A GrpcClientBadStateException from
                // the callable gets wrapped a second time.
                throw new GrpcClientBadStateException(iste);
            }
            catch (Exception e) {
                m_logger.info("Logging Initial General Exception caught in Licensing gRPC RetryClient architecture.", e);

                // First, check if the exception thrown is an Expected Application Exception or is part of a hierarchy
                // of exception causing the exception to be thrown.
                Throwable cause = e;
                // Walks the whole cause chain, so an expected exception wrapped inside a transport
                // exception still ends the call. This check runs before the retryable check and
                // takes precedence over it.
                while (cause != null) {
                    if (expectedAppExceptionSet.contains(cause.getClass())) {
                        throw new ExpectedApplicationException(cause);
                    }
                    cause = cause.getCause();
                }
                // Only the top-level exception is tested, with isInstance, so subclasses match but
                // a retryable cause inside a wrapper does not.
                if ((m_retryExceptionClasses.size() > 0) && (!m_retryExceptionClasses.stream().anyMatch(f -> f.isInstance(e)))) {
                    m_logger.info("Non-retryable exception occurred so not retrying. Exception details", e);
                    throwNoRetriesAllowedException(e);
                }


                // Reached only for retryable failures. With zero retries, even those end here.
                if (m_maxRetries == DEFAULT_NO_RETRIES) {
                    throwNoRetriesAllowedException(e);
                } else {
                    // retryAttempt counts retries already made; with m_maxRetries of 2, the third
                    // failure throws here.
                    if (retryAttempt >= m_maxRetries) {
                        throwRetriesExceedExceptionWithCause(m_maxRetries, e);
                    }
                }

                final long timeToSleepMs = generateExponentialDelayWithMaxDelay(retryAttempt);

                final boolean timeoutInEffect = m_timeoutMs > INDICATE_NO_TIMEOUT_USED;
                if (timeoutInEffect) {
                    // The timeout is checked only after a failure. It stops further retries but
                    // never interrupts a call in progress. The coming sleep counts toward elapsed
                    // time, so a retry that would start past the timeout is not waited for.
                    throwTimeoutExceptionIfTimeoutExceeded(m_timeoutMs, startTimeMs - timeToSleepMs, e, retryAttempt);
                }

                // An interruption escapes call() as TableauRuntimeException.
                sleepMillis(timeToSleepMs);

                retryAttempt++;
                m_logger.warn("Retrying number " + retryAttempt + " being attempted.");
            }
        } // end of While(True) loop
    }


    @VisibleForTesting
    static long generateExponentialDelayWithMaxDelay(int retryAttempt) {

        // The delay exponent cannot exceed a value of 6, e.g. 64 seconds without Jitter
        final int exponent = retryAttempt < MAX_DELAY_EXPONENT ? retryAttempt : MAX_DELAY_EXPONENT;

/* JITTER */
        final Random jitterGen = new Random();
        // Jitter lies in [0, 500) ms whatever the attempt number.
        final double jitterMs = jitterGen.nextDouble() * JITTER_FACTOR * BASE_BACKOFF_TIME_MS;

        // Attempt 0 gives 1000-1500 ms, attempt 3 gives 8000-8500 ms, and attempt 6 or later gives
        // 64000-64500 ms.
        return Math.round(BASE_BACKOFF_TIME_MS * Math.pow(2, exponent) + jitterMs);
    }

    private void throwNoRetriesAllowedException(Exception exc) {
        final String errorMessage = "Method call failed and zero retries were specified" +
                "so no retries were attempted";
        m_logger.warn(errorMessage, exc);
        throw new NoRetriesAllowedException(exc);
    }

    private void throwRetriesExceedExceptionWithCause(int maxRetries, Exception exc) {
        final String errorMessage = "Request failed after " + maxRetries +
                " retries. The last exception thrown during retries was ";
        m_logger.warn(errorMessage, exc);
        throw new RetriesExceededException(errorMessage, exc);
    }

    private void throwTimeoutExceptionIfTimeoutExceeded(long timeoutMs, long startTimeMs, Throwable exc,
            int retryCount) {
        final long timeSpentMakingAttemptsMs = System.currentTimeMillis() - startTimeMs;
        // Math.round on a float returns int. With retryCount 4 this adds 2 ms, so a 10000 ms
        // timeout fails only past 10502 ms.
        final int timeoutJitterFactorMs = Math.round(JITTER_FACTOR * retryCount);
        final int timeoutFudgeMs = 500;
        final boolean timeoutExceeded = timeSpentMakingAttemptsMs > timeoutMs + timeoutJitterFactorMs + timeoutFudgeMs;
        if (timeoutExceeded) {
            final String errorMessage = "Request failed after reaching the max timeout of " + timeoutMs
                    + "ms. Total attempts took " + timeSpentMakingAttemptsMs
                    + ". The last exception thrown during retries was ";
            m_logger.warn(errorMessage, exc);
            throw new TimeoutExceededException(errorMessage, exc);
        }
    }


    private void sleepMillis(long timeToSleepMs) {
        try {
            m_logger.warn("Sleeping "+ timeToSleepMs +"ms before trying attempt ");
            Thread.sleep(timeToSleepMs);
        } catch (InterruptedException exc) {
            // Turns the interrupt into an unchecked exception, which ends call() with no further
            // attempts.
            throw new TableauRuntimeException(new ServerStatusInfo(
                    new TableauErrorCode(1068347793),
                    TableauErrorSource.NeedsClassification,
                    TableauStatusCode.UNKNOWN), exc);
        }
    }

    /**
     * Executes the callable through the given RetryClient and translates expected application
     * exceptions into a NoLicenseException.
     *
     * @param retryClient the RetryClient to use for handling failures
     * @param callable    the callable to attempt to execute.
     * @param logger      the Logger used by the caller to produce logs
     * @return the T object returned by successful execution of the callable
     *
     * @throws com.elverel.license.dll.NoLicenseException
     *     when an UncheckedExecutionException or ServiceUnknownErrorException is encountered.
     */
    public static <T> T executeAndHandleUnavailableService(
            RetryClient<T> retryClient,
            Callable<T> callable,
            Logger logger) {
        // Both types are matched by exact class anywhere in the cause chain and become a
        // NoLicenseException that carries no cause.
        try {
            return retryClient.call(callable,
                    UncheckedExecutionException.class,
                    ServiceUnknownErrorException.class
            );
        } catch (ExpectedApplicationException exc) {
            logger.warn("Received expected business Application Exception. " +
                    " -- Translating to com.elverel.license.dll.NoLicenseException", exc);
            throw new NoLicenseException();
        } catch (RetryClientException rce) {
            logger.warn("Logging Licnsing gRPC RetryClientException", rce);
            // Runtime causes are unwrapped so callers see the original failure. A checked cause
            // keeps its RetryClientException wrapper.
            if (rce.getCause() instanceof RuntimeException) {
                throw (RuntimeException) rce.getCause();
            } else {
                throw rce;
            }
        }
    }

    /**
     * Every failure except GrpcClientBadStateException becomes a NoLicenseException without a
     * cause, so callers handle only those two types.
     */
    public static <T> T executeAndHandleUnavailableServiceForReadOnlyMethods(
            RetryClient<T> retryClient,
            Callable<T> callable,
            Logger logger) {
        try {
            return executeAndHandleUnavailableService(retryClient, callable, logger);
        } catch(GrpcClientBadStateException gcbse) {
            logger.warn("Rethrowing GrpcClientBadStateException so we can establish a valid grpcClient.");
            throw gcbse;
        } catch (Exception e) {
            logger.error("UNEXPECTED ERROR: LicensingClientReadonlyProxy failed to connect to ActivationService." +
                            " Rethrowing com.elverel.license.dll.NoLicenseException() as a convention for callers." +
                            "It will not contain" +
                            " the original cause exception being logged here.",
                    e);
            throw new NoLicenseException();
        }
    }
}
