/*
 * Backend event severity; BackendEvent.store logs only WARN as a warning.
 */
package com.fennerix.events;

public enum BackendEventLevel {
    INFO, WARN
}
