package com.elverel.licensingasaservice.grpc;

import com.google.protobuf.Timestamp;
import com.tableau.laas.v1.GetLicenseInfoResponse;
import com.tableau.laas.v1.GetProductKeySerialsResponse;
import com.tableau.laas.v1.IsOEMLicenseResponse;
import com.tableau.laas.v1.IsTrialResponse;
import com.tableau.laas.v1.LookupByProductKeyResponse;
import com.tableau.laas.v1.LookupCapacitiesAndFilterDuplicatesResponse;
import com.tableau.laas.v1.LookupServersAndFilterDuplicatesResponse;
import com.tableau.laas.v1.NeedValidLicenseResponse;
import com.elverel.domain.licensing.ILicenseInfo;
import com.elverel.domain.licensing.ILicensingExpiration;

import java.util.Map;

/**
 * Interface for a converter that provides routines to convert GRPC based
 * protobuf responses of the licensing service to an {@link ILicenseInfo}
 * or any other data types required by the client.
 * <p>
 * This means the client code can simply call, say {@link #toLicenseInfoBusinessLayerEntity(GetLicenseInfoResponse)}
 * and receive an {@link ILicenseInfo} back reflecting the licensing the service
 * returned in the said call to the service.
 */
public interface ILicensingAsAServiceProtobufConverter {

    /**
     * Both license-info overloads declare IllegalArgumentException, so callers converting either
     * response type should be ready to handle it.
     */
    public ILicenseInfo toLicenseInfoBusinessLayerEntity(GetLicenseInfoResponse response)
        throws IllegalArgumentException;

    /**
     * Takes a raw protobuf Timestamp instead of a whole response, so expiration and maintenance
     * expiration share one conversion path.
     */
    public ILicensingExpiration toLicensingExpirationBusinessLayerEntity(Timestamp timestamp);

    public boolean toIsOemLicenseBusinessEntity(IsOEMLicenseResponse response);

    public boolean toNeedValidLicenseBusinessEntity(NeedValidLicenseResponse response);

    public boolean toIsTrialBusinessEntity(IsTrialResponse response);

    /**
     * Returns one map entry per String key. Because it is a map, a repeated key can hold only one
     * license.
     */
    public Map<String, ILicenseInfo> toLookupCapacitiesAndFilterDuplicatesBusinessLayerEntity(
        LookupCapacitiesAndFilterDuplicatesResponse response
    );

    public Map<String, ILicenseInfo> toLookupServersAndFilterDuplicatesBusinessLayerEntity(
        LookupServersAndFilterDuplicatesResponse response
    );

    /**
     * This overload of the GetLicenseInfoResponse method is chosen by the static response type,
     * and it declares the same exception.
     */
    public ILicenseInfo toLicenseInfoBusinessLayerEntity(LookupByProductKeyResponse response)
        throws IllegalArgumentException;

    public Map<String, String> toGetProductKeySerialsBusinessLayerEntity(GetProductKeySerialsResponse response);
}
