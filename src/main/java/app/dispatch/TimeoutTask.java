/*
 * One-shot timer task with two uses chosen by constructor. For discovery, it reports a timeout
 * only if the client has still found no service. Otherwise, it dismisses a dialog and then calls
 * the finished callback if one was given. In both cases it cancels its own Timer afterwards,
 * ending that timer's thread.
 */
package app.dispatch;

import android.app.AlertDialog;

import app.midi.DialogCallback;

import java.util.Timer;
import java.util.TimerTask;

public final class TimeoutTask extends TimerTask
{
    public final Object context;
    /**
     * Set to 0 by the discovery constructor and 1 by the dialog constructor.
     */
    public final int kind;
    public final Object target;
    public final Timer timer;

    public TimeoutTask(NsdChatClient context, DiscoveryCallback discoveryCbArg, Timer timerArg )
    {
        kind = 0;
        this.context = context;
        target = discoveryCbArg;
        timer = timerArg;
    }

    public TimeoutTask(AlertDialog discoveryDialog, Timer timerArg, DialogCallback hCbArg )
    {
        kind = 1;
        context = hCbArg;
        target = discoveryDialog;
        timer = timerArg;
    }

    @Override
    public final void run()
    {
       switch (kind)
        {
            case 0:
                synchronized (((NsdChatClient)context).foundService)
                {
                    if (!((NsdChatClient)context).foundService)
                    {
                        ((DiscoveryCallback)target).onDiscoveryTimeout();
                    }
                }
                break;
            default:
                ((AlertDialog)target).dismiss();
                break;
        }
       timer.cancel();
       if(kind == 1 && context != null)
       ((DialogCallback)context).onFinished();
    }
}
