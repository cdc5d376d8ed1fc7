package com.elverel.licensingasaservice.grpcclients;

/**
 * Interface that defines the contract for validating if a call to build a grpc client can be done.
 * It will be used normally for validating whether there's a valid configuration to establish the client
 * and get a grpc client.
 */
public interface IGrpcClientValidator {
    /**
     * Validates if a grpc client can be successfully built.
     * If there's a problem, then an exception will be thrown.
     */
    void ensureValidGrpcClientCanBeEstablished();
}
