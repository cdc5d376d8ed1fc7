package com.elverel.licensingasaservice.grpcclients.cachemanagement;

public interface ILicensingModifyEventsBroker {
    /**
     * Every constant invalidates all registered caches. A new constant must also be handled in
     * LicensingModifyEventsBroker.notify(), which otherwise throws NotImplementedException.
     */
    enum ModifyLicenseEvent {
        ACTIVATE_LICENSE,
        ACTIVATE_TRIAL,
        RETURN_LICENSE,
    }

    /**
     * Registers a cache that must be invalidated after a license modification.
     * @param cacheName
     *      The name under which the cache is registered
     * @param attributeCache
     *      The cache that must be invalidated after a license modification
     *          activity such as issuing a trial or return license
     */
    public void registerCache(ILicensingManagedCache.ManagedCache cacheName, ILicensingManagedCache attributeCache);

    /**
     * Notifies registered caches that a modifyLicenseEvent occurred.  Upon this
     * triggering kind of event, all registered caches are invalidated.
     * @param modifyLicenseEvent The modify license event that just occurred, e.g. a new trial license was issued
     */
    public void notify(ModifyLicenseEvent modifyLicenseEvent);
}
