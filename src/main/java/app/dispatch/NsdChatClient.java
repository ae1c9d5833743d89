/*
 * Keeps one shared client, made by getInstance, that finds _nsdchat._tcp services on the local
 * network, holds the connection to one of them and acts on what it sends. startDiscovery fills
 * services through ServiceDiscoveryListener and arms a 30-second TimeoutTask.
 * ServiceResolveListener opens the socket, reader and writer and starts the ConnectionWorker read
 * loop, which hands each complete message to handleMessage. Replies and teardown run on new
 * ConnectionWorker threads, so the public fields are shared across threads, with the Boolean flags
 * used as locks.
 */
package app.dispatch;

import android.content.Context;
import android.net.nsd.NsdManager;

import app.midi.AppSettings;
import app.midi2.MidiController;
import app.musicxml.SongLibrary;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.HashMap;
import java.util.Timer;

/**
 * Client that discovers an NSD chat service, connects to it and handles the messages it sends.
 */
public final class NsdChatClient {
    /**
     * Holds found services keyed by service name. ServiceDiscoveryListener fills it, and each new
     * discovery empties it.
     */
    public HashMap services;
    public static NsdChatClient instance;
    public NsdManager nsdManager;
    public String studentName;
    public BufferedReader reader;
    public PrintWriter writer;
    public Socket socket;
    public String serviceName;
    public Boolean connected;
    public Boolean ackReceived;
    public Boolean foundService;
    public StatusCallback connectCallback;
    public String folder;
    public String songName;

    /*
     * Process one message from the server: session checks, song transfers, acknowledgements,
     * key lighting and closing the class
     */
    public static void handleMessage(NsdChatClient context, String msg) {
        // Prefixes are tested in this order and the first match wins; a message matching none is
        // ignored.
        if (msg.startsWith("session:"))
        // Request to verify that this client is in the correct class session
        {
            String correctSessionName = msg.substring(8);
        } else if (msg.startsWith("req_ack")) {
            if (context.socket != null) {
                Thread connectionWorker = new Thread(new ConnectionWorker(context, 1));
                connectionWorker.start();
            }
        } else if (msg.startsWith("folder:")) {
            // An empty folder name is stored as null, which later sends songs to User imported
            // songs. The folder stays in effect for later songs until another folder: message
            // arrives.
            String folderName = msg.substring(7);
            context.folder = (folderName.length() == 0) ? null : folderName;
        } else if (msg.startsWith("song_name:")) {
            context.songName = msg.substring(10);
        } else if (msg.contains("<ss")) {
            if (context.songName != null)
            {
                SongLibrary library = SongLibrary.getInstance();
                String folderName = context.folder;
                String fileName = context.songName;
                File directory;
                File programData = new File(AppSettings.appContext.getFilesDir().getPath() + "/Program Data");
                if (folderName == null) {
                    directory = new File(AppSettings.appContext.getFilesDir().getPath() + "/Program Data/User imported songs");
                } else {
                    directory = new File(AppSettings.appContext.getFilesDir().getPath() + "/Program Data/" + folderName);
                }
                File songFile = new File(directory, fileName);
                try {
                    // The file is written only if its canonical path lies under Program Data, so a
                    // name such as ../x that resolves outside it is skipped. For example, folder A
                    // and song b.xml give Program Data/A/b.xml, which passes.
                    if (isInside(programData, songFile)) {
                        if (!directory.exists()) {
                            // mkdir creates only the last directory level.
                            directory.mkdir();
                        }
                        FileOutputStream stream = new FileOutputStream(songFile);
                        try {
                            OutputStreamWriter songWriter = new OutputStreamWriter(stream);
                            songWriter.append(msg);
                            songWriter.flush();
                            songWriter.close();
                            stream.flush();
                        } finally {
                            stream.close();
                        }
                        library.reloadSongs();
                        library.loadCustomGroups();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The name is cleared even when writing failed, so a further <ss message needs a
                // new song_name: first.
                context.songName = null;
            }
        } else if (msg.startsWith("ack_pr")) {
            synchronized (context.ackReceived)
            {
                context.ackReceived = true;
            }
        } else if (msg.startsWith("lighting_key_on:")) {
            int key = Integer.parseInt(msg.substring(16));
            // Keys below 60 send 1 as the first byte and all others send 0, so key 48 sends 1 and
            // key 64 sends 0. The off case uses the same split.
            int gridLabel = (key < 60) ? 1 : 0;
            MidiController.getInstance().sendMidiNoteEventToDevices((byte) gridLabel, (byte)key, (byte)1, true);
        } else if (msg.startsWith("lighting_key_off:")) {
            int key = Integer.parseInt(msg.substring(17));
            int gridLabel = (key >= 60) ? 0 : 1;
            MidiController.getInstance().sendMidiNoteEventToDevices((byte) gridLabel, (byte)key, (byte)1, false);
        } else if (msg.startsWith("close_class")) {
            System.out.println("Receive close class tag");
            Thread connectionWorker = new Thread(new ConnectionWorker(context, 0));
            connectionWorker.start();
        }
    }

    private static boolean isInside(File base, File file) throws IOException {
        // Appending the separator keeps a sibling such as Program Data2 from matching the Program
        // Data prefix.
        String basePath = base.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * This must run before the other methods, as it sets services, ackReceived and nsdManager. It
     * needs AppSettings.appContext to be set.
     */
    public static NsdChatClient getInstance() {
        if (instance == null) {
            NsdChatClient client = new NsdChatClient();
            client.services = new HashMap();
            client.ackReceived = false;
            client.nsdManager = (NsdManager) AppSettings.appContext.getSystemService(Context.NSD_SERVICE);
            instance = client;
        }
        return instance;
    }

    /**
     * Discover available NSD services to connect to; reports a timeout after 30 seconds if none was found
     */
    public final void startDiscovery(DiscoveryCallback discoveryCb) {

        // Old results are cleared and foundService is reset so that the timeout task judges only
        // this discovery.
        services.clear();
        foundService = false;

        ServiceDiscoveryListener discoveryListener = new ServiceDiscoveryListener(this, discoveryCb);

        nsdManager.discoverServices(
                "_nsdchat._tcp", NsdManager.PROTOCOL_DNS_SD, discoveryListener);

        final Timer timer = new Timer();
        timer.schedule(new TimeoutTask(this, discoveryCb, timer), 30000);
    }

    /**
     * Blocks the calling thread, checking once a second, until an ack_pr message has set
     * ackReceived (reports true) or more than 15000 ms have passed (reports false). This method
     * does not reset the flag.
     */
    public final void waitForAck(ResultCallback callback) {
        long connectionStart = System.currentTimeMillis();
        for (; ; ) {
            synchronized (ackReceived) {
                if (this.ackReceived) {
                    callback.onResult(true);
                    return;
                }
                if (System.currentTimeMillis() - connectionStart > 15000) {
                    callback.onResult(false);
                    return;
                }
            }
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
