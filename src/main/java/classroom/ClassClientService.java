package classroom;

import android.content.Intent;
import android.net.nsd.NsdServiceInfo;
import android.os.IBinder;

import app.dispatch.BaseServiceB;
import app.dispatch.NsdChatClient;
import app.dispatch.ServiceResolveListener;

/**
 * The student's foreground service while in a class. "start_service" resolves the class chosen on
 * the welcome screen (NsdChatClient.serviceName) and connects to it, which NsdChatClient's
 * connectCallback hears; "stop_service", after the connection is torn down, ends it.
 */
public class ClassClientService extends BaseServiceB {
    public static int notificationId = 2;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "stop_service".equals(intent.getAction())) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        NsdChatClient client = NsdChatClient.getInstance();
        startForeground(notificationId, ClassServerService.notification(this, client.serviceName));
        NsdServiceInfo service = client.serviceName == null ? null : (NsdServiceInfo) client.services.get(client.serviceName);
        if (service != null) {
            client.nsdManager.resolveService(service, new ServiceResolveListener(client));
        } else if (client.connectCallback != null) {
            client.connectCallback.onConnectResult("no class " + client.serviceName, false);
        }
        return START_NOT_STICKY;
    }
}
