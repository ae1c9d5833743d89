/*
 * Turns a resolved service into a live connection: it opens a TCP socket to the resolved host and
 * port, wraps it in an auto-flushing writer and a line reader stored on the shared client, marks
 * the client connected and starts the ConnectionWorker read loop. The connect callback, if set,
 * receives a null message and true on success, or the exception's message and false when opening
 * the connection throws IOException. A failed resolve does nothing, so the callback is not called
 * in that case.
 */
package app.dispatch;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

/**
     * A simple NsdManager.ResolveListener implementation that connects to the resolved service
     * over TCP and starts reading its messages.
     */
    public final class ServiceResolveListener implements NsdManager.ResolveListener  {

        public final NsdChatClient owner;

        public ServiceResolveListener(NsdChatClient handler)
        {
            owner = handler;
        }

        @Override
        public final void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
        }

        @Override
        public final void onServiceResolved(NsdServiceInfo serviceInfo) {
            int port = serviceInfo.getPort();
            InetAddress host = serviceInfo.getHost();
            String exceptionMessage = null;
            boolean succeeded = true;

            // Try to connect to the server
            try
            {
                owner.socket = new Socket(host, port);
                // Get the input and output streams
		        owner.writer = new PrintWriter(owner.socket.getOutputStream(), true);
                owner.reader = new BufferedReader(new InputStreamReader(owner.socket.getInputStream()));
                // Set before the worker starts, because the read loop returns at once when
                // connected is false.
                owner.connected = true;

                Thread connectionWorker = new Thread(new ConnectionWorker(owner, 3));
                connectionWorker.start();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                succeeded = false;
                exceptionMessage = e.getLocalizedMessage();
            }

            if (owner.connectCallback != null)
            {
                owner.connectCallback.onConnectResult(exceptionMessage, succeeded);
            }
        }
    }
