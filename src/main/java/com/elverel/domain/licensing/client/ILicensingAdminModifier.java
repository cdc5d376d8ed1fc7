package com.elverel.domain.licensing.client;

/**
 * Changes the licensing of this server: activates and returns product keys and trials.
 */
public interface ILicensingAdminModifier {
    void activate(String serial);

    void returnLicense(String serial);

    void resyncLicenses();

    void activateTrial();

    boolean processOfflineActivationResponse(String request);

    boolean processASRActivationResponse();

    void processOfflineReturnResponse(String request);

    String generateOfflineActivationRequest(String serialNumber);

    String generateOfflineReturnRequest(String serialNumber);
}
