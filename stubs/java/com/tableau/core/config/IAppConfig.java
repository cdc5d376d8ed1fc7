package com.tableau.core.config;

/**
 * Stand-in for the outside configuration library's view of the application's settings. The host hands
 * in its implementation.
 */
public interface IAppConfig {
    int getInt(String key);
}
