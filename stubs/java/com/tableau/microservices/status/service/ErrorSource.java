package com.tableau.microservices.status.service;

/**
 * Stand-in for the outside status library's error source: who is at fault for a service error.
 */
public enum ErrorSource {
    Client,
    Configuration,
}
