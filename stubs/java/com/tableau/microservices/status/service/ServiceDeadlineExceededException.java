package com.tableau.microservices.status.service;

/**
 * Stand-in for the outside status library's error of a service call that ran past its deadline.
 */
public class ServiceDeadlineExceededException extends StatusException {
    public ServiceDeadlineExceededException(String message) {
        super(message, null, null);
    }
}
