package com.tableau.laas.server;

import com.google.protobuf.Empty;
import com.tableau.laas.v1.GetLicenseInfoResponse;
import com.tableau.laas.v1.GetProductKeySerialsResponse;
import com.tableau.laas.v1.IsOEMLicenseResponse;
import com.tableau.laas.v1.IsTrialResponse;
import com.tableau.laas.v1.LAASServiceGrpc;
import com.tableau.laas.v1.LicenseKey;
import com.tableau.laas.v1.LookupByProductKeyRequest;
import com.tableau.laas.v1.LookupByProductKeyResponse;
import com.tableau.laas.v1.LookupCapacitiesAndFilterDuplicatesResponse;
import com.tableau.laas.v1.LookupServersAndFilterDuplicatesResponse;
import com.tableau.laas.v1.NeedValidLicenseResponse;
import com.tableau.microservices.status.WireStatus;
import com.elverel.license.dll.InvalidProductKeyException;
import com.elverel.license.dll.NoLicenseException;
import com.elverel.license.dll.SubscriptionExpiredException;
import com.elverel.licensingasaservice.grpc.LicensingGRPCExceptionConverter;

import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for the licensing service, which can't be had here. It is a licence server, so it grants
 * nothing: it holds no licence, knows no key and grants no trial. It answers that a valid licence is
 * needed, that there is no trial and no OEM licence, gives empty maps, and refuses the rest with the
 * licensing exception that fits, as the project's converter turns it into a service error.
 */
public class LicensingServiceStandIn extends LAASServiceGrpc.LAASServiceImplBase {

    /**
     * Starts the service on the given port of this machine's loopback address; port 0 takes a free one.
     */
    public static Server start(int port) throws IOException {
        return NettyServerBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), port))
            .addService(new LicensingServiceStandIn())
            .build()
            .start();
    }

    /**
     * Listens on the localhost port that the first argument gives, until stopped.
     */
    public static void main(String[] args) throws Exception {
        final Server server = start(Integer.parseInt(args[0]));
        System.out.println("Licensing service stand-in listening on localhost:" + server.getPort());
        server.awaitTermination();
    }

    private static <T> void refuse(StreamObserver<T> responseObserver, com.elverel.license.dll.Exception refusal) {
        responseObserver.onError(WireStatus.toGrpc(
            LicensingGRPCExceptionConverter.convertLicensingExceptionToGRPCServiceStatusException(refusal)));
    }

    private static <T> void answer(StreamObserver<T> responseObserver, T response) {
        responseObserver.onNext(response);
        responseObserver.onCompleted();
    }

    @Override
    public void getLicenseInfo(Empty request, StreamObserver<GetLicenseInfoResponse> responseObserver) {
        refuse(responseObserver, new NoLicenseException());
    }

    @Override
    public void isOEMLicense(Empty request, StreamObserver<IsOEMLicenseResponse> responseObserver) {
        answer(responseObserver, IsOEMLicenseResponse.newBuilder().setIsOEMLicense(false).build());
    }

    @Override
    public void needValidLicense(Empty request, StreamObserver<NeedValidLicenseResponse> responseObserver) {
        answer(responseObserver, NeedValidLicenseResponse.newBuilder().setNeedValidLicense(true).build());
    }

    @Override
    public void isTrial(Empty request, StreamObserver<IsTrialResponse> responseObserver) {
        answer(responseObserver, IsTrialResponse.newBuilder().setIsTrial(false).build());
    }

    @Override
    public void lookupCapacitiesAndFilterDuplicates(Empty request,
        StreamObserver<LookupCapacitiesAndFilterDuplicatesResponse> responseObserver) {
        answer(responseObserver, LookupCapacitiesAndFilterDuplicatesResponse.getDefaultInstance());
    }

    @Override
    public void lookupByProductKey(LookupByProductKeyRequest request,
        StreamObserver<LookupByProductKeyResponse> responseObserver) {
        refuse(responseObserver, new NoLicenseException());
    }

    @Override
    public void getProductKeySerials(Empty request, StreamObserver<GetProductKeySerialsResponse> responseObserver) {
        answer(responseObserver, GetProductKeySerialsResponse.getDefaultInstance());
    }

    @Override
    public void lookupServersAndFilterDuplicates(Empty request,
        StreamObserver<LookupServersAndFilterDuplicatesResponse> responseObserver) {
        answer(responseObserver, LookupServersAndFilterDuplicatesResponse.getDefaultInstance());
    }

    @Override
    public void activate(LicenseKey request, StreamObserver<Empty> responseObserver) {
        refuse(responseObserver, new InvalidProductKeyException("Unknown product key: " + request.getLicenseKey()));
    }

    @Override
    public void returnLicense(LicenseKey request, StreamObserver<Empty> responseObserver) {
        refuse(responseObserver, new NoLicenseException());
    }

    @Override
    public void activateTrial(Empty request, StreamObserver<Empty> responseObserver) {
        refuse(responseObserver, new SubscriptionExpiredException());
    }
}
