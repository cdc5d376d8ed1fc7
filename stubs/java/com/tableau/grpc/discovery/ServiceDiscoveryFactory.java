package com.tableau.grpc.discovery;

import com.tableau.grpc.channels.IManagedChannelPairFactory;

import org.springframework.core.env.PropertyResolver;

/**
 * Stand-in for the outside gRPC library's discovery factory, which can't be had here. A service's address
 * is the setting grpc.services.NAME.address; with none set, there is no valid configuration to reach it,
 * and asking is an IllegalStateException.
 */
public class ServiceDiscoveryFactory {
    private final PropertyResolver m_propertyResolver;

    /**
     * The channel factory would reach a discovery service; this stand-in reads the settings alone.
     */
    public ServiceDiscoveryFactory(PropertyResolver propertyResolver, IManagedChannelPairFactory managedChannelPairFactory) {
        m_propertyResolver = propertyResolver;
    }

    public IServiceDiscovery getIServiceDiscovery() {
        return serviceName -> m_propertyResolver.getRequiredProperty("grpc.services." + serviceName + ".address");
    }
}
