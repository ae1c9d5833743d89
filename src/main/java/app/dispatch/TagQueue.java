package app.dispatch;

import com.sc.pianosight.UserImportedSongsActivity;

import app.callback.ScreenCallback;
import app.task2.TaskDispatcher;

import classroom.ClassServerService;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The state of the class this device teaches: its name, the students that joined, the students
 * chosen for the next send and the scores received from each.
 */
public final class TagQueue {
    /**
     * Created lazily by getInstance() without any locking.
     */
    public static TagQueue innerS;
    public ArrayList students;
    public ArrayList selectedStudents;
    public ArrayList recordedList;
    public ArrayList queuedList;
    public HashMap studentScores;
    public Boolean synchronizingFlag;
    // The name of the class this device teaches, set when the class is created.
    public String className;

    public TagQueue() {
    }

    // Polls once a second until the queue is empty or the timeout has passed, then hands the queue to the callback.
    public static void drainWithTimeout(final TagQueue tagQueue, final ScreenCallback callback, final int n) {
        // n is in milliseconds, measured against the wall clock. After a timeout, the callback
        // receives the live list, which may still hold entries.
        final long currentTimeMillis = System.currentTimeMillis();
        while (true) {
            synchronized (tagQueue.queuedList) {
                if (((ArrayList) tagQueue.queuedList).size() == 0) {
                    final ArrayList queued = (ArrayList) tagQueue.queuedList;
                    ((UserImportedSongsActivity) callback.screen).uiHandler.post(new TaskDispatcher(callback, queued, 17, false));
                    return;
                }
                if (System.currentTimeMillis() - currentTimeMillis > n) {
                    final ArrayList queued = (ArrayList) tagQueue.queuedList;
                    ((UserImportedSongsActivity) callback.screen).uiHandler.post(new TaskDispatcher(callback, queued, 17, false));
                    return;
                }
            }
            try {
                Thread.sleep(1000L);
            }
            catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * className and selectedStudents remain null here.
     */
    public static TagQueue getInstance() {
        if (TagQueue.innerS == null) {
            final TagQueue tagQueue = new TagQueue();
            tagQueue.students = new ArrayList();
            tagQueue.studentScores = new HashMap();
            tagQueue.recordedList = new ArrayList();
            tagQueue.queuedList = new ArrayList();
            tagQueue.synchronizingFlag = Boolean.FALSE;
            TagQueue.innerS = tagQueue;
        }
        return TagQueue.innerS;
    }

    public boolean isSynchronizing() {
        // Locks on the Boolean object itself.
        synchronized (this.synchronizingFlag) {
            return this.synchronizingFlag;
        }
    }

    public void addTagIfMissing(final String s, final String s2) {
        // Targets already in recordedList are left untouched; the others are sent the tag.
        if (!this.recordedList.contains(s)) {
            synchronized (ClassServerService.writers) {
                ClassServerService.writers.get(s).println(s2 + "_end_of_msg_");
            }
        }
    }
}
