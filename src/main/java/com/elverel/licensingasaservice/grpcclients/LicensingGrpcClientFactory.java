/*
 * Builds gRPC proxy clients for annotated service interfaces, wiring a channel cache and service
 * discovery from beans taken from the Spring application context each time a client is requested.
 */
package com.elverel.licensingasaservice.grpcclients;

import com.tableau.grpc.channels.ChannelCache;
import com.tableau.grpc.channels.IManagedChannelPairFactory;
import com.tableau.grpc.clientbuilder.ProxyClientFactory;
import com.tableau.grpc.discovery.ServiceDiscoveryFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.PropertyResolver;
import org.springframework.stereotype.Component;

@Component("licensingGrpcClientFactory")
public class LicensingGrpcClientFactory<T>
{
    private ApplicationContext m_applicationContext;

    @Autowired
    public LicensingGrpcClientFactory(ApplicationContext applicationContext)
    {
        this.m_applicationContext = applicationContext;
    }

	/**
	 * Creates a proxy client for the given annotated gRPC service interface.
	 */
    public T getGrpcClient(Class<T> clazz)
    {
        // Builds a new ProxyClientFactory, with a new ChannelCache, on every call, so each client
        // gets its own channel cache.
        return createProxyClientFactory().createClient(clazz);
    }

    private ProxyClientFactory createProxyClientFactory()
    {
        // Both beans are looked up when a client is requested, not at construction, so they only
        // need to exist in the context by then. A missing bean fails here, on each call.
        IManagedChannelPairFactory managedChannelPairFactory =
            m_applicationContext.getBean(IManagedChannelPairFactory.class);
        PropertyResolver propertyResolver = m_applicationContext.getBean(PropertyResolver.class);

        ServiceDiscoveryFactory serviceDiscoveryFactory =
            new ServiceDiscoveryFactory(propertyResolver, managedChannelPairFactory);

        return new ProxyClientFactory(
                new ChannelCache(managedChannelPairFactory, serviceDiscoveryFactory.getIServiceDiscovery()),
                propertyResolver);
    }
}
