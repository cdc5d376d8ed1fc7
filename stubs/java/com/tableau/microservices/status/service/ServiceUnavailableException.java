package com.tableau.microservices.status.service;

/**
 * Stand-in for the outside status library's error of a service that can't be reached.
 */
public class ServiceUnavailableException extends StatusException {
    public ServiceUnavailableException(String message) {
        super(message, null, null);
    }
}
