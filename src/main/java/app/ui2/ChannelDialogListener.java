/*
 * Handles a button press in a channel-choice dialog of UserImportedSongsActivity, with `kind`
 * choosing what the press does. With kind 0 it accepts the current melody channel. It cancels the
 * dialog, sets difficultyLevel to 2, swaps the waiting layout for the MIDI options layout, labels
 * the chosen channel and sets channelPicked. Any other kind only cancels the dialog and hides the
 * waiting layout.
 */
package app.ui2;

import android.content.DialogInterface;
import android.view.View;

import com.sc.pianosight.UserImportedSongsActivity;
import com.sc.pianosightfree.R;

public final class ChannelDialogListener implements DialogInterface.OnClickListener {
    /**
     * 0 means accept the melody channel; every other value means dismiss.
     */
    public final int kind;

    public final UserImportedSongsActivity activity;

    public ChannelDialogListener(UserImportedSongsActivity youtubeActivity, int i) {
        this.kind = i;
        this.activity = youtubeActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // 8 is the value of View.GONE, so the help image stays hidden unless there is more than
        // one channel.
        int helpVisibility = 8;
        UserImportedSongsActivity activity = this.activity;
        switch (kind) {
            // UserImportedSongsActivity
            case 0:
                dialogInterface.cancel();
                activity.difficultyLevel = 2;
                activity.waitingLayout.setVisibility(View.GONE);
                activity.midiOptionsLayout.setVisibility(View.VISIBLE);
                // melodyChannel is zero-based and the label is one-based, so melodyChannel 0 is
                // shown as channel "1".
                activity.channelText.setText(activity.getString(R.string.melody_channel) + " " + activity.getString(R.string.channel) + " " + (activity.melodyChannel + 1));
                // The choose-another-channel button and its help image appear only when there is
                // more than one channel.
                boolean moreThanOneChannel = activity.midiChannels.size() > 1;
                activity.chooseChannelButton.setVisibility(moreThanOneChannel ? View.VISIBLE : View.GONE);
                View image = activity.helpChannelImage;
                if (moreThanOneChannel) {
                    helpVisibility = View.VISIBLE;
                }
                image.setVisibility(helpVisibility);

                // Set last, after the options layout is filled in.
                activity.channelPicked = true;
                return;

            default:
                dialogInterface.cancel();
                activity.waitingLayout.setVisibility(View.GONE);
                return;
        }
    }
}
