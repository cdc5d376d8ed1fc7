package com.tableau.grpc.channels;

import io.grpc.ManagedChannel;

/**
 * Stand-in for the outside gRPC library's channel factory. The host hands in a bean that makes a channel
 * to an address.
 */
public interface IManagedChannelPairFactory {
    ManagedChannel createChannel(String address);
}
