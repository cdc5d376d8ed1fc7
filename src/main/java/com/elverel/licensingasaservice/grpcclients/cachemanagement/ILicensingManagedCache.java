/*
 * Contract for a cache that can be cleared in one call, registered under a ManagedCache name.
 */
package com.elverel.licensingasaservice.grpcclients.cachemanagement;

public interface ILicensingManagedCache {
    enum ManagedCache {
        LICENSING_INFO,
    }

    void invalidateAll();
};
