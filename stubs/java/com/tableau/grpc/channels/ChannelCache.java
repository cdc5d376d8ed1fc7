package com.tableau.grpc.channels;

import com.tableau.grpc.discovery.IServiceDiscovery;

import io.grpc.ManagedChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the outside gRPC library's channel cache, which can't be had here: one channel per service
 * name, made at the address that the discovery gives.
 */
public class ChannelCache {
    private final IManagedChannelPairFactory m_channelFactory;
    private final IServiceDiscovery m_serviceDiscovery;
    private final Map<String, ManagedChannel> m_channels = new ConcurrentHashMap<>();

    public ChannelCache(IManagedChannelPairFactory channelFactory, IServiceDiscovery serviceDiscovery) {
        m_channelFactory = channelFactory;
        m_serviceDiscovery = serviceDiscovery;
    }

    public ManagedChannel getChannel(String serviceName) {
        return m_channels.computeIfAbsent(serviceName,
            name -> m_channelFactory.createChannel(m_serviceDiscovery.getAddress(name)));
    }
}
