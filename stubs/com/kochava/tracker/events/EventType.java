/*
 * Stand-in for the Kochava tracker's EventType, which no registry here serves: the standard event
 * types that the project sends.
 */
package com.kochava.tracker.events;

public enum EventType {
    PURCHASE
}
