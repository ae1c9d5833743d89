/*
 * Runs one of many unrelated jobs, chosen by the kind number set at construction; primary and
 * secondary are untyped slots whose meaning and casts depend on kind. Kinds 7 to 12 drive the task
 * library: they invoke continuations, forward completion, failure and success to listeners under
 * the holder's lock, and fill a task from a Callable. Kind 16 makes an activation request over
 * HTTP and hands the outcome back through the activity's main handler, either as a DispatchTask or
 * as a kind 15 instance. The other kinds touch activity views or show message dialogs, so they
 * belong on the UI thread.
 */
package app.task2;

import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sc.pianosight.SongDetailActivity;
import com.sc.pianosight.UpgradeActivity;
import com.sc.pianosight.UserImportedSongsActivity;
import com.sc.pianosight.WelcomeActivity;
import com.sc.pianosightfree.R;

import app.task.BackgroundTask;
import app.dispatch.TaskRunnable;
import app.ui.ChildActionListener;
import app.ui2.ActivationTask;
import app.ui2.DispatchTask;
import app.ui2.RadioSelectListener;
import app.ui2.RegisterTask;
import app.ui2.ServerRequestTask;
import app.ui2.SongDetailBillingListener;
import app.ui2.UiCallbackAdapter;
import app.ui2.WelcomeBillingListener;
import app.midi.AppSettings;
import app.midi.ScoreHelper;
import tasks.Continuation;
import tasks.OnCanceledListener;
import tasks.OnCompleteListener;
import tasks.OnFailureListener;
import tasks.OnSuccessListener;
import tasks.Task;
import tasks.TaskConstants;
import tasks.TaskExecutionException;
import tasks.TaskListenerDispatcher;
import app.callback.ScreenCallback;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/**
 * Runnable whose run() performs one of several unrelated actions chosen by kind; what primary and
 * secondary hold, and their casts, depend entirely on kind. Kinds 7 to 12 run the gms Tasks
 * continuations and listeners, 13 to 26 the app's own jobs.
 */
public final class TaskDispatcher implements Runnable {
    /**
     * For the task kinds this is the source Task (for 12, the Task to fill); for the dialog kinds
     * it is the Exception; for 14 and 24 it is the billing listener holding the activity; for 16
     * the UpgradeActivity; for 17 the list of failed score names.
     */
    public final Object primary;
    public final int kind;
    /**
     * Holds a TaskListenerDispatcher for 7 to 11, a Callable for 12, the class name for 14 and 24,
     * and the activation code for 16; for most other kinds it holds the activity or the owning
     * task object.
     */
    public final Object secondary;

    public TaskDispatcher(int kind, Object primary, Object secondary) {
        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
    }

    /**
     * Stores its first argument in secondary and its second in primary, the reverse of the other
     * constructor; the boolean does not affect any field. Kind 16 calls it as new
     * TaskDispatcher(this, ex, 15, false), so the kind 15 instance finds the failing kind 16
     * dispatcher in secondary and the exception in primary.
     */
    public TaskDispatcher(Object primary, Object secondary, int kind, boolean useFinalizedSlot) {
        this.kind = kind;
        this.secondary = primary;
        this.primary = secondary;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            // A cancelled source task cancels the result task held in listener without calling the
            // continuation; otherwise the continuation's return value, or its thrown exception,
            // completes that result task.
            case 7: {
                if (((Task) this.primary).cancelled) {
                    ((Task) ((TaskListenerDispatcher) this.secondary).listener).cancel();
                    return;
                }
                Object result;
                try {
                    result = ((Continuation) ((TaskListenerDispatcher) this.secondary).lock).then((Task) this.primary);
                } catch (TaskExecutionException e) {
                    // Unwraps the cause so the result task fails with the original Exception; a
                    // cause that is an Error or null leaves the wrapper itself as the failure.
                    if (e.getCause() instanceof Exception) {
                        ((Task) ((TaskListenerDispatcher) this.secondary).listener).setException((Exception) e.getCause());
                        return;
                    }
                    ((Task) ((TaskListenerDispatcher) this.secondary).listener).setException(e);
                    return;
                } catch (Exception e) {
                    ((Task) ((TaskListenerDispatcher) this.secondary).listener).setException(e);
                    return;
                }
                ((Task) ((TaskListenerDispatcher) this.secondary).listener).setResult(result);
                return;
            }
            // Here the continuation returns a Task, so the result task is not completed now but
            // later, when that returned task reaches an outcome through the holder registered
            // below.
            case 8: {
                TaskListenerDispatcher taskListenerDispatcher = (TaskListenerDispatcher) this.secondary;
                Task resultTask = (Task) taskListenerDispatcher.listener;
                Task continuationTask;
                try {
                    continuationTask = (Task) ((Continuation) taskListenerDispatcher.lock).then((Task) this.primary);
                } catch (TaskExecutionException e) {
                    if (e.getCause() instanceof Exception) {
                        resultTask.setException((Exception) e.getCause());
                        return;
                    }
                    resultTask.setException(e);
                    return;
                } catch (Exception e) {
                    resultTask.setException(e);
                    return;
                }
                // A null returned task cannot be chained, so the holder's onFailure path receives
                // a NullPointerException instead.
                if (continuationTask == null) {
                    taskListenerDispatcher.onFailure(new NullPointerException("Continuation returned null"));
                    return;
                }
                // Registers the same holder for success, failure and cancellation, so whichever
                // outcome the returned task reaches is passed on; each listener is queued with
                // TaskConstants.handler as its executor.
                ArrayList queue = continuationTask.listeners;
                Executor executor = TaskConstants.handler;
                queue.add(new TaskListenerDispatcher((Executor) executor, (OnSuccessListener) taskListenerDispatcher));
                continuationTask.notifyIfComplete();
                queue.add(new TaskListenerDispatcher((Executor) executor, (OnFailureListener) taskListenerDispatcher));
                continuationTask.notifyIfComplete();
                queue.add(new TaskListenerDispatcher((Executor) executor, (OnCanceledListener) taskListenerDispatcher));
                continuationTask.notifyIfComplete();
                return;
            }
            // Cases 9 to 11 hold the holder's lock object while invoking the listener, so these
            // callbacks never overlap other code synchronized on that same object.
            case 9:
                synchronized (((TaskListenerDispatcher) this.secondary).lock) {
                    ((OnCompleteListener) ((TaskListenerDispatcher) this.secondary).listener).onComplete((Task) this.primary);
                }
                return;
            case 10:
                synchronized (((TaskListenerDispatcher) this.secondary).lock) {
                    OnFailureListener failureListener = (OnFailureListener) ((TaskListenerDispatcher) this.secondary).listener;
                    Exception exception = ((Task) this.primary).getException();
                    // With no exception on the task, the listener is not called and a
                    // NullPointerException leaves run() instead.
                    if (exception == null) {
                        throw new NullPointerException();
                    }
                    failureListener.onFailure(exception);
                }
                return;
            case 11:
                synchronized (((TaskListenerDispatcher) this.secondary).lock) {
                    ((OnSuccessListener) ((TaskListenerDispatcher) this.secondary).listener).onSuccess(((Task) this.primary).getResult());
                }
                return;
            // A normal return from the Callable becomes the result and an Exception becomes the
            // failure. Any other Throwable, such as an Error, is wrapped in a RuntimeException so
            // that setException can take it.
            case 12: {
                Task task = (Task) this.primary;
                try {
                    task.setResult(((Callable) this.secondary).call());
                    return;
                } catch (Exception e) {
                    task.setException(e);
                    return;
                } catch (Throwable th) {
                    task.setException(new RuntimeException(th));
                    return;
                }
            }
            // Passes follow-up work to the song detail screen's UI handler as DispatchTask action
            // 1 wrapping this instance.
            case 13:
                ((SongDetailActivity) this.secondary).uiHandler.post(new DispatchTask(this, 1));
                return;
            case 14: {
                SongDetailActivity songDetailActivity = ((SongDetailBillingListener) this.primary).activity;
                // Adds one radio row per distinct class name; a name already in classNames is
                // ignored, so repeated callbacks do not duplicate rows.
                if (!songDetailActivity.classNames.contains((String) this.secondary)) {
                    songDetailActivity.classNames.add((String) this.secondary);
                    songDetailActivity.chooseClassPanel.setVisibility(View.VISIBLE);
                    LinearLayout linearLayout2 = new LinearLayout(songDetailActivity);
                    linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Sizes scale by screen density: at 2.0 the margin is 10 px, the radio button
                    // 80 by 60 px and the label 800 by 50 px.
                    layoutParams2.bottomMargin = (int) (AppSettings.screenDensity * 5.0f);
                    songDetailActivity.classChooserGroup.addView(linearLayout2, layoutParams2);
                    RadioButton radioButton = new RadioButton(songDetailActivity);
                    linearLayout2.addView(radioButton, new LinearLayout.LayoutParams((int) (AppSettings.screenDensity * 40.0f), (int) (AppSettings.screenDensity * 30.0f)));
                    radioButton.setOnClickListener(new ChildActionListener(songDetailActivity, (String) this.secondary, radioButton));
                    // The first button added starts checked, which gives the group a default
                    // choice.
                    if (songDetailActivity.classRadioButtons.size() == 0) {
                        radioButton.setChecked(true);
                    }
                    songDetailActivity.classRadioButtons.add(radioButton);
                    TextView textView = new TextView(songDetailActivity);
                    textView.setText((String) this.secondary);
                    // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so the label is 12 dp; -16777216 is
                    // 0xFF000000, opaque black.
                    textView.setTextSize(1, 12.0f);
                    textView.setTextColor(-16777216);
                    linearLayout2.addView(textView, new LinearLayout.LayoutParams((int) (AppSettings.screenDensity * 400.0f), (int) (AppSettings.screenDensity * 25.0f)));
                    return;
                }
                return;
            }
            case 15: {
                // Built by kind 16's failure path: secondary is that kind 16 dispatcher, whose
                // primary is the UpgradeActivity, and primary is the exception. The case hides the
                // activation layout before reporting the localized message.
                TaskDispatcher taskDispatcher = (TaskDispatcher) this.secondary;
                ((UpgradeActivity) taskDispatcher.primary).activationLayout.setVisibility(View.GONE);
                ScoreHelper.showMessageDialog((UpgradeActivity) taskDispatcher.primary, ((UpgradeActivity) taskDispatcher.primary).getString(R.string.error) + ": " + ((Exception) this.primary).getLocalizedMessage(), null);
                return;
            }
            case 16: {
                // Blocking network I/O, so this kind must run on a worker thread; results reach
                // the UI only through mainHandler posts.
                Handler handler = ((UpgradeActivity) this.primary).mainHandler;
                String code = (String) this.secondary;
                InputStream in = null;
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(AppSettings.serverAddress + "/PianoSightServer/activate");
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    // Send request
                    final byte[] data = "activation_code=".concat(URLEncoder.encode(code, "UTF-8")).getBytes();
                    try (OutputStream os = conn.getOutputStream()) {
                        os.write(data, 0, data.length);
                    }
                    // Get the server response
                    in = conn.getInputStream();
                    BufferedInputStream bis = new BufferedInputStream(in);
                    InputStreamReader reader = new InputStreamReader(bis);
                    BufferedReader rd = new BufferedReader(reader);
                    // The first character is the status; an expiration date may follow after a separator
                    String line = rd.readLine();
                    // A missing line makes substring throw and a non-digit first character makes
                    // parseInt throw; both end in the catch below.
                    int status = Integer.parseInt(line.substring(0, 1));
                    // A status other than 0 saves nothing, yet the display update is still posted.
                    if (status == 0) {
                        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd");
                        // A length above 2 means a date starts at index 2, after the status digit
                        // and one separator, and that date marks a time-limited full version. A
                        // date that fails to parse reaches the catch after activatePeriod has
                        // already run.
                        if (line.length() > 2) {
                            ScoreHelper.activatePeriod();
                            String expiration = line.substring(2);
                            Date expDate = parser.parse(expiration);
                            ScoreHelper.saveFullAppExpiration(expDate);
                        } else {
                            // With no date, codes beginning with 96 unlock the full song library
                            // and every other code unlocks the lifetime full version.
                            if (code.startsWith("96")) {
                                ScoreHelper.saveFullSongLibraryActivated();
                            } else {
                                ScoreHelper.saveLifetimeFullVersion();
                            }
                        }
                        // The code itself is stored only on status 0, after the matching unlock is
                        // saved.
                        ScoreHelper.saveActivationCode(code);
                    }
                    // process update display
                    handler.post(new DispatchTask(this, 5));
                } catch (Exception e) {
                    e.printStackTrace();
                    Exception ex = e;
                    // Any exception, including a parse failure, is posted to the UI thread as a
                    // kind 15 instance built with the reversed constructor.
                    handler.post(new TaskDispatcher(this, ex, 15, false));
                } finally {
                    // Runs on success and on failure alike, releasing the connection.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                return;
            }
            case 17: {
                // secondary is a ScreenCallback whose screen must be the imported songs activity.
                final UserImportedSongsActivity songAct = (UserImportedSongsActivity) ((ScreenCallback) this.secondary).screen;
                String res;
                List<String> failedScores = (List<String>) this.primary;
                // An empty list means every score was sent. Otherwise the failure text is followed
                // by the failed names joined with ", ", so [A, B] gives the failure text plus "A,
                // B".
                if (failedScores.size() == 0) {
                    res = songAct.getString(R.string.send_exercises_succeed);
                } else {
                    res = songAct.getString(R.string.send_exercises_failed);
                    for (int k = 0; k < failedScores.size(); k ++) {
                        if (k > 0) {
                            res += ", ";
                        }
                        res += failedScores.get(k);
                    }
                }
                // Unlike the error dialogs, which pass null, this dialog gets UiCallbackAdapter
                // action 1 wrapping this instance.
                ScoreHelper.showMessageDialog(songAct, res, new UiCallbackAdapter(this, 1));
                return;
            }
            // Error kinds 18 to 23, 25 and 26 read the exception from primary and the owning
            // object from secondary, then show its localized message in a dialog. Kinds 19, 20 and
            // 25 first hide the waiting overlay.
            case 18:
                ScoreHelper.showMessageDialog(((ActivationTask) this.secondary).activity, "Loading purchase failed: " + ((Exception) this.primary).getLocalizedMessage(), null);
                return;
            case 19: {
                ActivationTask activationTask = (ActivationTask) this.secondary;
                activationTask.activity.waitingLayout.setVisibility(View.GONE);
                ScoreHelper.showMessageDialog(activationTask.activity, activationTask.activity.getString(R.string.error) + ": " + ((Exception) this.primary).getLocalizedMessage(), null);
                return;
            }
            case 20: {
                BackgroundTask backgroundTask = (BackgroundTask) this.secondary;
                ((WelcomeActivity) backgroundTask.tertiary).waitingLayout.setVisibility(View.GONE);
                ScoreHelper.showMessageDialog((WelcomeActivity) backgroundTask.tertiary, ((WelcomeActivity) backgroundTask.tertiary).getString(R.string.error) + ": " + ((Exception) this.primary).getLocalizedMessage(), null);
                return;
            }
            case 21: {
                ServerRequestTask serverRequestTask = (ServerRequestTask) this.secondary;
                ScoreHelper.showMessageDialog(serverRequestTask.activity, serverRequestTask.activity.getString(R.string.error) + ": " + ((Exception) this.primary).getLocalizedMessage(), null);
                return;
            }
            case 22: {
                TaskRunnable taskRunnable = (TaskRunnable) this.secondary;
                ScoreHelper.showMessageDialog((WelcomeActivity) taskRunnable.third, ((WelcomeActivity) taskRunnable.third).getString(R.string.error) + ": " + ((Exception) this.primary).getLocalizedMessage(), null);
                return;
            }
            case 23: {
                RegisterTask registerTask = (RegisterTask) this.secondary;
                ScoreHelper.showMessageDialog(registerTask.activity, registerTask.activity.getString(R.string.error) + ": " + ((Exception) this.primary).getLocalizedMessage(), null);
                return;
            }
            case 24: {
                final WelcomeActivity welActivity = ((WelcomeBillingListener) this.primary).activity;
                // The waiting overlay is hidden even when the name turns out to be a duplicate.
                welActivity.waitingLayout.setVisibility(View.GONE);
                // Same duplicate guard and row layout as kind 14, except that the label size uses
                // the default scaled-pixel unit.
                if (!welActivity.joinableClassNames.contains((String) this.secondary)) {
                    welActivity.joinableClassNames.add((String) this.secondary);
                    welActivity.joinClassLayout.setVisibility(View.VISIBLE);
                    LinearLayout linearLayout = new LinearLayout(welActivity);
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.bottomMargin = (int) (AppSettings.screenDensity * 5.0f);
                    welActivity.classChooserGroup.addView(linearLayout, layoutParams);
                    RadioButton radioButton = new RadioButton(welActivity);
                    linearLayout.addView(radioButton, new LinearLayout.LayoutParams((int) (AppSettings.screenDensity * 40.0f), (int) (AppSettings.screenDensity * 30.0f)));
                    radioButton.setOnClickListener(new RadioSelectListener(welActivity, (String) this.secondary, radioButton, 1));
                    // joinableClassIds collects the radio buttons, so its size counts the rows
                    // already added; the first row also becomes selectedClassName.
                    if (welActivity.joinableClassIds.size() == 0) {
                        welActivity.selectedClassName = (String) this.secondary;
                        radioButton.setChecked(true);
                    }
                    welActivity.joinableClassIds.add(radioButton);
                    TextView textView = new TextView(welActivity);
                    textView.setText((String) this.secondary);
                    textView.setTextSize(12.0f);
                    textView.setTextColor(Color.BLACK);
                    linearLayout.addView(textView, new LinearLayout.LayoutParams((int) (AppSettings.screenDensity * 400.0f), (int) (AppSettings.screenDensity * 25.0f)));
                    return;
                }
                return;
            }
            case 25: {
                ServerRequestTask requestTask = (ServerRequestTask) this.secondary;
                requestTask.activity.waitingLayout.setVisibility(View.GONE);
                ScoreHelper.showMessageDialog(requestTask.activity, requestTask.activity.getString(R.string.error) + ": " + ((Exception) this.primary).getLocalizedMessage(), null);
                return;
            }
            case 26:
                // Only this kind casts primary to IOException, so its creator must pass one; the
                // message uses a fixed literal prefix instead of the R.string.error resource.
                ScoreHelper.showMessageDialog(((ActivationTask) this.secondary).activity, "Lỗi kích hoạt:" + ((IOException) this.primary).getLocalizedMessage(), null);
                return;
        }
    }
}
