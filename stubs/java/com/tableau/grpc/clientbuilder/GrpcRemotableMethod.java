package com.tableau.grpc.clientbuilder;

import com.google.protobuf.Message;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the outside gRPC library's mark of a client method: the rpc it calls and, for a method
 * without an argument, the request message whose default instance is sent.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GrpcRemotableMethod {
    String requestName();

    Class<? extends Message> requestMessageClass() default Message.class;
}
