/*
 * Collects the services NsdManager discovers for the shared client. Each found service is stored
 * in the client's map under its name, replacing any earlier entry with that name. It also marks
 * the client as having found a service, so the discovery timeout stays silent, and forwards the
 * name to the caller's callback. If discovery fails to start or stop, it asks NsdManager to stop
 * discovery for this listener; all other events are ignored.
 */
package app.dispatch;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

/**
 * A simple NsdManager.DiscoveryListener implementation that handles discovering all available NSD
 * services of the proper type.
 */
public final class ServiceDiscoveryListener implements NsdManager.DiscoveryListener {

    public final NsdChatClient owner;
    public final DiscoveryCallback callback;

    public ServiceDiscoveryListener(NsdChatClient context , DiscoveryCallback callback)
    {
        owner = context;
        this.callback = callback;
    }

    @Override
    public final void onDiscoveryStarted(String service) {
    }

    @Override
    public final void onServiceLost(NsdServiceInfo service){
    }

    @Override
    public final void onDiscoveryStopped(String service) {
    }

    @Override
    public final void onStartDiscoveryFailed(String service, int discoveryErrorCode) {
        owner.nsdManager.stopServiceDiscovery(this);
    }

    @Override
    public final void onStopDiscoveryFailed(String service, int discoveryErrorCode) {
        owner.nsdManager.stopServiceDiscovery(this);
    }

    @Override
    public final void onServiceFound(NsdServiceInfo service) {
        String currentName = service.getServiceName();
        owner.services.put(currentName, service);
        owner.foundService = true;
        this.callback.onServiceFound(currentName);
    }

}
