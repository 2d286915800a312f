/*
 * Checked exception that carries only the message string passed to it.
 */
package com.dordenix.aether.core;

public class ServiceNotFoundException extends Exception {
    public ServiceNotFoundException(String message) {
        super(message);
    }
}
