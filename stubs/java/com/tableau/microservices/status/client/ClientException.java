package com.tableau.microservices.status.client;

/**
 * Stand-in for the outside status library's base of the errors that a client of a service sees, which
 * can't be had here. Unchecked, as the callers catch it around calls that declare none.
 */
public class ClientException extends RuntimeException {
    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
