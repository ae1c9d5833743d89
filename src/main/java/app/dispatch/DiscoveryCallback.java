package app.dispatch;

/**
 * Told of each class service that NsdChatClient.startDiscovery finds, and of a search that found none in time.
 */
public interface DiscoveryCallback {

    void onServiceFound(String serviceName);

    void onDiscoveryTimeout();
}
