/*
 * Checks how RetryClient treats failures: a retryable one is tried again until the limit and then
 * wrapped, while expected, refused or client-state failures end the first call. It also checks
 * that the two static helpers turn failures into licensing exceptions and that the back-off delay
 * doubles up to a cap. Each test builds its callables with failingWith, which bumps the shared
 * m_calls counter, so the count assertions add up the attempts across the whole test method.
 */
package com.elverel.licensingasaservice.grpcclients;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.util.concurrent.UncheckedExecutionException;
import com.tableau.microservices.status.client.RemoteOperationArgumentInvalidException;
import com.tableau.microservices.status.client.RemoteUnavailableException;
import com.elverel.license.dll.NoLicenseException;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RetryClientTest {
    private final Logger m_logger = LoggerFactory.getLogger(RetryClientTest.class);
    /**
     * JUnit 5 makes a new test instance for each test method by default, so this counter starts at
     * zero in every test.
     */
    private final AtomicInteger m_calls = new AtomicInteger();

    /**
     * Each invocation counts itself and throws the same exception object, so tests can check both
     * the number of attempts and the identity of the cause that gets wrapped.
     */
    private Callable<String> failingWith(RuntimeException exception) {
        return () -> {
            m_calls.incrementAndGet();
            throw exception;
        };
    }

    @Test
    void retryableFailureIsRetriedThenRetriesAreExceeded() {
        final RemoteUnavailableException down = new RemoteUnavailableException("down", null);
        // With a limit of 1, the expected count of 2 is one first attempt plus one retry before
        // RetriesExceededException.
        final RetryClient.RetriesExceededException exceeded = assertThrows(RetryClient.RetriesExceededException.class,
            () -> new RetryClient<String>(1).call(failingWith(down)));
        assertSame(down, exceeded.getCause());
        assertEquals(2, m_calls.get());
    }

    @Test
    void failuresThatAreNotRetriedEndTheFirstCall() {
        // The UncheckedExecutionException is nested one level inside a plain RuntimeException, so
        // the class passed as expected must be found among the causes, not only at the top.
        final RuntimeException wrapped = new RuntimeException(new UncheckedExecutionException(new Exception("no key")));
        assertThrows(RetryClient.ExpectedApplicationException.class,
            () -> new RetryClient<String>(3).call(failingWith(wrapped), UncheckedExecutionException.class));
        // A remote argument-invalid failure is expected to end the call at once and to be kept as
        // the cause of NoRetriesAllowedException.
        final RuntimeException refused = new RemoteOperationArgumentInvalidException("InvalidProductKeyException", "bad", null);
        assertSame(refused, assertThrows(RetryClient.NoRetriesAllowedException.class,
            () -> new RetryClient<String>(3).call(failingWith(refused))).getCause());
        // The bad-state exception is expected to be a subclass of IllegalStateException, so
        // callers catching IllegalStateException still see it.
        assertInstanceOf(RetryClient.GrpcClientBadStateException.class, assertThrows(IllegalStateException.class,
            () -> new RetryClient<String>(3).call(failingWith(new IllegalStateException("no address")))));
        // Three callables ran once each, although every client allowed 3 retries, so none of these
        // failures was retried.
        assertEquals(3, m_calls.get());
    }

    @Test
    void unavailableServiceHelpersTranslateFailures() {
        final RetryClient<String> noRetries = new RetryClient<>();
        // A successful call hands its value straight back.
        assertEquals("ok", RetryClient.executeAndHandleUnavailableServiceForReadOnlyMethods(noRetries, () -> "ok", m_logger));
        final RuntimeException refused = new RemoteOperationArgumentInvalidException("InvalidProductKeyException", "bad", null);
        // The plain helper is expected to rethrow the unwrapped remote refusal as the same object.
        assertSame(refused, assertThrows(RemoteOperationArgumentInvalidException.class,
            () -> RetryClient.executeAndHandleUnavailableService(noRetries, failingWith(refused), m_logger)));
        // Once wrapped in UncheckedExecutionException, the same refusal is expected to come out of
        // the plain helper as NoLicenseException.
        assertThrows(NoLicenseException.class,
            () -> RetryClient.executeAndHandleUnavailableService(noRetries,
                failingWith(new UncheckedExecutionException(refused)), m_logger));
        // Unlike the plain helper, the read-only helper is expected to turn even the unwrapped
        // refusal into NoLicenseException.
        assertThrows(NoLicenseException.class,
            () -> RetryClient.executeAndHandleUnavailableServiceForReadOnlyMethods(noRetries, failingWith(refused), m_logger));
        assertThrows(RetryClient.GrpcClientBadStateException.class,
            () -> RetryClient.executeAndHandleUnavailableServiceForReadOnlyMethods(noRetries,
                failingWith(new IllegalStateException("no address")), m_logger));
    }

    @Test
    void backOffDoublesEachAttemptUpToItsCap() {
        final long first = RetryClient.generateExponentialDelayWithMaxDelay(0);
        final long fourth = RetryClient.generateExponentialDelayWithMaxDelay(3);
        final long capped = RetryClient.generateExponentialDelayWithMaxDelay(20);
        // Each range allows up to 500 ms of extra delay above a base of 1000 ms that doubles with
        // each attempt. Index 0 gives 1000, index 3 gives 1000 × 2³ = 8000, and index 20 is held
        // at 64000 instead of 1000 × 2²⁰.
        assertTrue(first >= 1000 && first <= 1500, "first delay " + first);
        assertTrue(fourth >= 8000 && fourth <= 8500, "fourth delay " + fourth);
        assertTrue(capped >= 64000 && capped <= 64500, "capped delay " + capped);
    }
}
