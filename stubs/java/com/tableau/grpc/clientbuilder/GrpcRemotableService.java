package com.tableau.grpc.clientbuilder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the outside gRPC library's mark of a client interface: the name under which the service
 * is discovered, and the generated gRPC class whose blocking stub makes the calls.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GrpcRemotableService {
    String serviceName();

    Class<?> grpcServiceClass();
}
