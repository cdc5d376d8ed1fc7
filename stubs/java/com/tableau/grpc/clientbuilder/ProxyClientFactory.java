package com.tableau.grpc.clientbuilder;

import com.tableau.grpc.channels.ChannelCache;
import com.tableau.microservices.status.WireStatus;

import io.grpc.Channel;
import io.grpc.StatusRuntimeException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import org.springframework.core.env.PropertyResolver;

/**
 * Stand-in for the outside gRPC library's client builder, which can't be had here. A client is a proxy of
 * an interface marked with {@link GrpcRemotableService}: each method calls the rpc that its
 * {@link GrpcRemotableMethod} names on the blocking stub of the service's gRPC class, over the channel
 * that the cache holds for the service's name, and returns the response (null for a void method). A
 * failure reaches the caller as the status library's exception of its kind.
 */
public class ProxyClientFactory {
    private final ChannelCache m_channelCache;

    /**
     * The settings would tune the calls; this stand-in makes them with gRPC's defaults.
     */
    public ProxyClientFactory(ChannelCache channelCache, PropertyResolver propertyResolver) {
        m_channelCache = channelCache;
    }

    public <T> T createClient(Class<T> clazz) {
        final GrpcRemotableService service = clazz.getAnnotation(GrpcRemotableService.class);
        final Object client = Proxy.newProxyInstance(clazz.getClassLoader(), new Class<?>[] { clazz },
            (proxy, method, args) -> {
                final GrpcRemotableMethod remotable = method.getAnnotation(GrpcRemotableMethod.class);
                // The channel is looked up on every call, so a missing address fails the call, not the
                // client's creation.
                final Channel channel = m_channelCache.getChannel(service.serviceName());
                final Object stub = service.grpcServiceClass().getMethod("newBlockingStub", Channel.class)
                    .invoke(null, channel);
                final Object request = (args != null) ? args[0]
                    : remotable.requestMessageClass().getMethod("getDefaultInstance").invoke(null);
                final Object response;
                try {
                    response = stub.getClass().getMethod(remotable.requestName(), request.getClass())
                        .invoke(stub, request);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof StatusRuntimeException) {
                        throw WireStatus.fromGrpc((StatusRuntimeException) e.getCause(), remotable.requestName());
                    }
                    throw e.getCause();
                }
                return (method.getReturnType() == void.class) ? null : response;
            });
        return clazz.cast(client);
    }
}
