/*
 * Checks that the broker calls the cache registered under LICENSING_INFO once for each modify
 * event, and that a second registration under the same key replaces the first.
 */
package com.elverel.licensingasaservice.grpcclients.cachemanagement;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class LicensingModifyEventsBrokerTest {

    @Test
    void everyModifyEventInvalidatesTheRegisteredCache() {
        final ILicensingModifyEventsBroker broker = new LicensingModifyEventsBroker();
        final AtomicInteger replaced = new AtomicInteger();
        final AtomicInteger registered = new AtomicInteger();
        broker.registerCache(ILicensingManagedCache.ManagedCache.LICENSING_INFO, replaced::incrementAndGet);
        broker.registerCache(ILicensingManagedCache.ManagedCache.LICENSING_INFO, registered::incrementAndGet);

        for (ILicensingModifyEventsBroker.ModifyLicenseEvent event : ILicensingModifyEventsBroker.ModifyLicenseEvent.values()) {
            broker.notify(event);
        }
        // The count of 3 assumes ModifyLicenseEvent has three values, so adding a value means
        // changing it.
        assertEquals(3, registered.get());
        // The first callback never runs, which shows that registering again replaces the callback
        // and does not add a second one.
        assertEquals(0, replaced.get());
    }
}
