/*
 * Runs the teacher side of a classroom over a local network socket advertised with NSD.
 * onStartCommand starts serve on its own thread, and serve gives each accepted student its own
 * readStudent thread. readStudent splits the text stream into messages and updates the shared
 * TagQueue lists, the static writers map and the result files. onDestroy unregisters the service,
 * says goodbye to every writer and closes the server socket. serve and onDestroy share a lock and
 * the destroyed flag so that a class is never advertised after the service has ended.
 */
package classroom;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.IBinder;

import app.dispatch.BaseServiceA;
import app.dispatch.TagQueue;
import app.notation.ResultRecord;
import app.notation.ResultStore;

import com.sc.pianosightfree.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The teacher's foreground service while a class runs. "start_service" opens a server socket and
 * advertises it over NSD as "Piano eClassroom - " and the class name, which students find and join;
 * "stop_service" ends the class, and its end tells the students "close_class". Each student's
 * messages end with "_end_of_msg_": its name ("Student_name:"), which joins it to TagQueue's
 * students; acks of pushed songs ("ack:"), which take it off TagQueue's queuedList; and practice
 * results, which go to TagQueue's studentScores and the class folder under Practice Results and
 * are acknowledged with "ack_pr".
 */
public class ClassServerService extends BaseServiceA {
    public static final String SERVICE_TYPE = "_nsdchat._tcp";
    public static final String CHANNEL_ID = "classroom";
    public static int notificationId = 1;
    // Where TagQueue.addTagIfMissing writes to each student that joined, by name.
    public static final HashMap<String, PrintWriter> writers = new HashMap<>();

    public ServerSocket serverSocket;
    public File resultFolder;
    public NsdManager nsdManager;
    public NsdManager.RegistrationListener registration;
    private boolean destroyed;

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
        // The class name must already be set on TagQueue before the service is started.
        String className = TagQueue.getInstance().className;
        startForeground(notificationId, notification(this, className));
        // Only a start that comes before serve has created the socket launches the server; a later
        // start command only refreshes the notification.
        if (serverSocket == null) {
            // A new folder per run, from the class name and the start time in milliseconds: class
            // "A" started at 5000 writes to "Practice Results/A - 5000".
            resultFolder = new File(getFilesDir(), "Practice Results/" + className + " - " + System.currentTimeMillis());
            new Thread(() -> serve("Piano eClassroom - " + className)).start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Setting the flag under the same lock as serve's setup means serve either finishes
        // registering first, so the registration is undone below, or sees the flag and returns
        // without opening a socket.
        synchronized (this) {
            destroyed = true;
        }
        if (registration != null) {
            nsdManager.unregisterService(registration);
            registration = null;
        }
        // Each joined student gets "close_class" before its writer is closed, and the map is
        // emptied for the next class.
        synchronized (writers) {
            for (PrintWriter writer : writers.values()) {
                writer.println("close_class_end_of_msg_");
                writer.close();
            }
            writers.clear();
        }
        try {
            // Closing the socket makes the blocking accept() in serve throw, which ends the
            // serving thread.
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Advertises the class on a free port, then takes in students until the socket closes.
     */
    public void serve(String serviceName) {
        try {
            synchronized (this) {
                if (destroyed) {
                    return;
                }
                // Port 0 lets the system pick a free port, which is then put into the advertised
                // service info.
                serverSocket = new ServerSocket(0);
                NsdServiceInfo info = new NsdServiceInfo();
                info.setServiceName(serviceName);
                info.setServiceType(SERVICE_TYPE);
                info.setPort(serverSocket.getLocalPort());
                nsdManager = (NsdManager) getSystemService(Context.NSD_SERVICE);
                registration = new NsdManager.RegistrationListener() {
                    public void onServiceRegistered(NsdServiceInfo serviceInfo) {
                    }

                    public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                    }

                    public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
                    }

                    public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                    }
                };
                nsdManager.registerService(info, NsdManager.PROTOCOL_DNS_SD, registration);
            }
            while (!serverSocket.isClosed()) {
                // Blocks until a student connects; each student is then read on its own thread so
                // one slow client cannot stall the others.
                Socket student = serverSocket.accept();
                new Thread(() -> readStudent(student)).start();
            }
        } catch (IOException e) {
            // Closing the socket in onDestroy ends accept() this way.
            e.printStackTrace();
        }
    }

    public void readStudent(Socket student) {
        // The socket is closed when the student's stream ends or reading fails, even though its
        // writer may still sit in writers.
        try (Socket socket = student) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // Auto-flush sends each println at once, so acks reach the student without waiting.
            PrintWriter writer = new PrintWriter(socket.getOutputStream(), true);
            String message = "";
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines without the end marker belong to a message of several lines and are kept
                // with their line breaks.
                if (!line.endsWith("_end_of_msg_")) {
                    message += line + "\n";
                    continue;
                }
                // The 12 characters of "_end_of_msg_" are cut off: "ack:Scale_end_of_msg_" becomes
                // "ack:Scale".
                message += line.substring(0, line.length() - 12);
                TagQueue queue = TagQueue.getInstance();
                if (message.startsWith("Student_name:")) {
                    // Drops the 13 characters of "Student_name:"; joining again under the same
                    // name replaces that student's score list and writer.
                    String name = message.substring(13);
                    synchronized (queue.students) {
                        queue.students.add(name);
                        queue.studentScores.put(name, new ArrayList<Integer>());
                    }
                    synchronized (writers) {
                        writers.put(name, writer);
                    }
                } else if (message.startsWith("ack:")) {
                    synchronized (queue.queuedList) {
                        // The acknowledged song moves from the queued list to the recorded list.
                        queue.queuedList.remove(message.substring(4));
                        queue.recordedList.add(message.substring(4));
                    }
                } else {
                    // Any message that is neither a name nor an ack is taken as a practice result;
                    // its station is the student's name key.
                    ResultRecord record = ResultStore.parseResult(new BufferedReader(new StringReader(message)));
                    synchronized (queue.students) {
                        ((List<Integer>) queue.studentScores.get(record.station)).add(record.scale);
                    }
                    // The folder is created only when the first result arrives.
                    resultFolder.mkdirs();
                    // Slashes are replaced so the station and timestamp make one file name inside
                    // the folder, not subfolders.
                    try (FileWriter file = new FileWriter(new File(resultFolder, (record.station + " - " + record.timestamp).replace('/', '_')))) {
                        file.write(message);
                    }
                    // The ack goes out only after the result file has been written.
                    writer.println("ack_pr_end_of_msg_");
                }
                // Cleared so the next message starts empty.
                message = "";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The notification that a foreground classroom service shows.
     */
    public static Notification notification(Service service, String text) {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Re-creating the channel with the same id on each call keeps the one already registered.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, service.getString(R.string.app_name),
                NotificationManager.IMPORTANCE_LOW));
        return new Notification.Builder(service, CHANNEL_ID).setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(service.getString(R.string.app_name)).setContentText(text).build();
    }
}
