package app.events.internal;

/**
 * Type identifier for analytics events.
 */
public enum EventType {
    /**
     * Declaration order fixes each constant's ordinal value.
     */
    MOBILE_INSTALL_EVENT,
    CUSTOM_APP_EVENTS
}
