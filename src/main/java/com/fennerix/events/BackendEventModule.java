/*
 * Module of a backend event, logged by its constant name.
 */
package com.fennerix.events;

public enum BackendEventModule {
    license
}
