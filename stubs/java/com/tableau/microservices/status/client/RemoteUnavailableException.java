package com.tableau.microservices.status.client;

/**
 * Stand-in for the outside status library's client side of a service that can't be reached.
 */
public class RemoteUnavailableException extends ClientException {
    public RemoteUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
