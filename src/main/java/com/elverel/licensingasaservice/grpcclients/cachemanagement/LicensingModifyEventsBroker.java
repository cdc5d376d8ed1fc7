/*
 * Keeps one cache per ManagedCache name and clears every registered cache when a license is
 * activated, a trial is activated or a license is returned. Registration and notification may run
 * on different threads because the registry is a ConcurrentHashMap.
 */
package com.elverel.licensingasaservice.grpcclients.cachemanagement;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.NotImplementedException;
import org.springframework.stereotype.Component;

/**
 * Broker that invalidates registered caches after license modification events.
 */
@Component
public class LicensingModifyEventsBroker implements ILicensingModifyEventsBroker {
    private static final String  UNHANDLED_MODIFY_LICENSE_EVENT =
            "notify() has received a new Modification License Event that is NOT yet handled.";

    /**
     * Registering under an existing name replaces the earlier cache, so only the latest one is
     * cleared; a null name or cache makes put throw NullPointerException.
     */
    Map<ILicensingManagedCache.ManagedCache, ILicensingManagedCache> m_registeredLicensingCaches = new ConcurrentHashMap<>();

    @Override
    public void registerCache(ILicensingManagedCache.ManagedCache cacheName, ILicensingManagedCache licensingManagedCache) {
        m_registeredLicensingCaches.put(cacheName, licensingManagedCache);
    }

    @Override
    public void notify(ModifyLicenseEvent modifyLicenseEvent) {
        switch(modifyLicenseEvent) {
            case ACTIVATE_LICENSE:
            case ACTIVATE_TRIAL:
            case RETURN_LICENSE:
                invalidateAllRegisteredCaches();
                break;
            default:
                // Reached only by a ModifyLicenseEvent constant without a case above; a null event
                // throws NullPointerException from the switch instead.
                throw new NotImplementedException(UNHANDLED_MODIFY_LICENSE_EVENT);
        }
    }

    private void invalidateAllRegisteredCaches() {
        // Iteration is weakly consistent, so a cache registered while this loop runs may or may
        // not be cleared.
        for (ILicensingManagedCache registeredCache : m_registeredLicensingCaches.values()) {
            registeredCache.invalidateAll();
        }
    }
}
