package com.tableau.grpc.discovery;

/**
 * Stand-in for the outside gRPC library's service discovery: the address of a service by its name.
 */
public interface IServiceDiscovery {
    String getAddress(String serviceName);
}
