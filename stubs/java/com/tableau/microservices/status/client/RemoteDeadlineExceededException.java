package com.tableau.microservices.status.client;

/**
 * Stand-in for the outside status library's client side of a call that ran past its deadline.
 */
public class RemoteDeadlineExceededException extends ClientException {
    public RemoteDeadlineExceededException(String message, Throwable cause) {
        super(message, cause);
    }
}
