package com.sc.pianosight;

import app.midi.AppSettings;
import app.midi.ScoreHelper;
import app.midi.StaffLayoutManager;
import app.midi2.MidiController;
import app.dispatch.NsdChatClient;
import app.dispatch.ServiceResolveListener;
import app.notation.Score;
import app.ui2.BaseActivity;
import app.ui2.BluetoothEnableListener;
import app.ui2.DialogClickListener;
import app.util.OldClassStore;
import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiOutputPort;
import android.net.Uri;
import android.net.nsd.NsdServiceInfo;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;
import com.google.android.material.appbar.AppBarLayout;
import com.sc.pianosight.render.helper.SongPlayer64;
import com.sc.pianosight.render.ui.UIMusicStaff;
import com.sc.pianosightfree.R;

import java.util.ArrayList;
import java.util.List;

public class SongDetailActivity extends BaseActivity {

    public StaffLayoutManager currentSelection;
    public RelativeLayout rootLayout;

    public Score currentSong;
    public boolean isTablet;
    public int availableWidth;
    public int whiteKeyHeight;
    public int blackKeyHeight;
    public TextView beatLabel;
    public AppBarLayout appBar;
    public int practiceMode;

    public UIMusicStaff secondStaff;
    public LinearLayout controlsLayout2;
    public int activeMeasure;
    public Score barFirst;
    public Score barThird;
    public boolean autoAdvance = true;

    public RelativeLayout chooseClassPanel;
    public RelativeLayout helpPanel;
    public RelativeLayout practicePanel;
    public RelativeLayout tonePanel;
    public RelativeLayout tempoPanel;
    public Button keyButton;
    public int staffKeyOffset;
    public Button backButton;
    public SongPlayer64 songPlayer;
    public RelativeLayout videoPanel;
    public MediaController videoController;
    public VideoView videoView;

    public RelativeLayout contextHelpPanel;

    public RelativeLayout chooseMidiDeviceContainer;
    public RadioGroup midiDeviceChooserGroup;
    public String selectedDeviceAddress;

    public RelativeLayout bluetoothDevicesContainer;
    public ListView bluetoothDeviceList;
    public ArrayList bluetoothDeviceNames;
    public ArrayList bluetoothDeviceAddresses;

    public RelativeLayout optionsPanel;
    public boolean isMuted;
    public RelativeLayout overlayLayout;
    public RadioButton selectedPartOnlyRadio;
    public boolean isHintShown;
    public RadioButton bothRadio;
    public ImageButton chooseSectionButton;
    public TextView noDevicesView;
    public TextView connectionStatusView;

    public RelativeLayout loadingPanel;
    public Button exportButton;
    public EditText searchEditText;
    public String exportPath;
    public RelativeLayout soundPanel;

    public LinearLayout adLayout;
    public RelativeLayout featuresPanel;

    // white key views, black key views, white key widths and white key labels
    public final ArrayList noteViews;
    public final ArrayList blackKeyImageViews;
    public final ArrayList blackKeyViews;
    public final ArrayList keyLabelViews;


    /**
     * Lays out numOctaves octaves of keys, shows the views it uses and hides the rest. numOctaves
     * must be at least 1, or the division below throws ArithmeticException. noteViews and
     * keyLabelViews need at least numOctaves * 7 entries, and blackKeyImageViews at least
     * numOctaves * 5.
     */
    public final void layoutKeys(int numOctaves) {
        staffKeyOffset = numOctaves * 12;
        int whiteKeysPerOctave = 7;
        int numWhiteKeys = numOctaves * whiteKeysPerOctave;
        // Example: availableWidth 1000 and 2 octaves give 14 white keys, each 71 px wide, with a
        // remainder of 6. remainderLeft and remainderRight are then 3 each.
        int whiteKeyWidth = availableWidth / numWhiteKeys;
        int remainder = availableWidth % numWhiteKeys;
        // the pixels left over are spread over the keys at both ends
        int remainderLeft = remainder / 2;
        int remainderRight = remainder - remainderLeft;
        int width;
        // Based on the base white width, not the widened edge width. For example, 71 * 0.6 = 42.6
        // is truncated to 42.
        int blackKeyWidth = (int) (whiteKeyWidth * 0.6F);
        int index = 0;
        // Cleared on every call, so afterwards it holds exactly one width per visible white key,
        // in key order.
        blackKeyViews.clear();
        for (int o = 0; o < numOctaves; o++) {
            // layout the white keys
            for (int i = 0; i < whiteKeysPerOctave; i++) {
                int keyIndex = o * whiteKeysPerOctave + i;
                ImageView imageView = (ImageView) noteViews.get(keyIndex);
                imageView.setVisibility(View.VISIBLE);
                // Only the keys outside the middle range get the extra pixel. In the example, keys
                // 0-2 and 11-13 are 72 px and keys 3-10 are 71 px, which sums to exactly 1000.
                width = keyIndex >= remainderLeft && keyIndex < numWhiteKeys - remainderRight
                        ? whiteKeyWidth : whiteKeyWidth + 1;
                blackKeyViews.add(width);
                RelativeLayout.LayoutParams parms = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                parms.topMargin = 0;
                // index is the running x position, so each key starts where the previous one
                // ended.
                parms.leftMargin = index;
                parms.width = width;
                parms.height = whiteKeyHeight;
                TextView textView = (TextView) keyLabelViews.get(keyIndex);
                RelativeLayout.LayoutParams parms2 = (RelativeLayout.LayoutParams) textView.getLayoutParams();
                parms2.leftMargin = index;
                parms2.width = width;
                textView.setVisibility(View.VISIBLE);
                index += width;
            }
            // layout the black keys
            width = blackKeyWidth;
            // Each octave has 5 black keys, so this octave's black keys start at index o * 5.
            int ib = o * 5;
            // c#
            ImageView n = (ImageView) blackKeyImageViews.get(ib);
            n.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) n.getLayoutParams();
            p.topMargin = 0;
            // Reads the left margin of the white key just set in the loop above, so the white keys
            // of this octave must be laid out first. Shifting left by 0.7 of the black width
            // places this key mostly over the white key to its left.
            p.leftMargin = (int) ((((RelativeLayout.LayoutParams) ((ImageView) noteViews.get(o * whiteKeysPerOctave + 1)).getLayoutParams()).leftMargin) - (blackKeyWidth * 0.7f));
            p.width = width;
            p.height = blackKeyHeight;
            // d#
            n = (ImageView) blackKeyImageViews.get(ib + 1);
            n.setVisibility(View.VISIBLE);
            p = (RelativeLayout.LayoutParams) n.getLayoutParams();
            p.topMargin = 0;
            // The 0.3 shift puts this key mostly over the white key to its right. The five black
            // keys use shifts of 0.7, 0.3, 0.7, 0.5 and 0.3.
            p.leftMargin = (int) ((((RelativeLayout.LayoutParams) ((ImageView) noteViews.get(o * whiteKeysPerOctave + 2)).getLayoutParams()).leftMargin) - (blackKeyWidth * 0.3f));
            p.width = width;
            p.height = blackKeyHeight;
            // f#
            n = (ImageView) blackKeyImageViews.get(ib + 2);
            n.setVisibility(View.VISIBLE);
            p = (RelativeLayout.LayoutParams) n.getLayoutParams();
            p.topMargin = 0;
            p.leftMargin = (int) ((((RelativeLayout.LayoutParams) ((ImageView) noteViews.get(o * whiteKeysPerOctave + 4)).getLayoutParams()).leftMargin) - (blackKeyWidth * 0.7f));
            p.width = width;
            p.height = blackKeyHeight;
            // g#
            n = (ImageView) blackKeyImageViews.get(ib + 3);
            n.setVisibility(View.VISIBLE);
            p = (RelativeLayout.LayoutParams) n.getLayoutParams();
            p.topMargin = 0;
            p.leftMargin = (int) ((((RelativeLayout.LayoutParams) ((ImageView) noteViews.get(o * whiteKeysPerOctave + 5)).getLayoutParams()).leftMargin) - (blackKeyWidth * 0.5f));
            p.width = width;
            p.height = blackKeyHeight;
            // a#
            n = (ImageView) blackKeyImageViews.get(ib + 4);
            n.setVisibility(View.VISIBLE);
            p = (RelativeLayout.LayoutParams) n.getLayoutParams();
            p.topMargin = 0;
            p.leftMargin = (int) ((((RelativeLayout.LayoutParams) ((ImageView) noteViews.get(o * whiteKeysPerOctave + 6)).getLayoutParams()).leftMargin) - (blackKeyWidth * 0.3f));
            p.width = width;
            p.height = blackKeyHeight;
        }
        // hide the remaining
        for (int i = numWhiteKeys; i < noteViews.size(); i++) {
            ImageView iv = (ImageView) noteViews.get(i);
            iv.setVisibility(View.GONE);
            TextView tv = (TextView) keyLabelViews.get(i);
            tv.setVisibility(View.GONE);
        }
        for (int i = numOctaves * 5; i < blackKeyImageViews.size(); i++) {
            ImageView iv = (ImageView) blackKeyImageViews.get(i);
            iv.setVisibility(View.GONE);
        }
        // The beat label is shown only when AppSettings.noteCount is 0.
        beatLabel.setVisibility(AppSettings.noteCount == 0 ? View.VISIBLE : View.GONE);
    }

    public void btnBeatDividerHelpPressed(View v) {
        showContextHelp(isTablet ? "Beat_divider_tablet.html" : "Beat_divider.html");
    }

    public void btnBluetoothConnectPressed(View v) {
        // Earlier scan results are cleared before any permission check, so the list starts empty
        // even when permission still has to be requested.
        bluetoothDeviceNames.clear();
        bluetoothDeviceAddresses.clear();
        bluetoothDeviceList.invalidateViews();
        boolean hasAccessFineLocationPermission = (u.g.a(this,
                Manifest.permission.ACCESS_FINE_LOCATION)) == PackageManager
                .PERMISSION_GRANTED;
        boolean hasAccessCoarseLocationPermission = (u.g.a(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)) == PackageManager.PERMISSION_GRANTED;
        // The scan is started here only if at least one location permission is already granted.
        // Otherwise both permissions are requested with request code 1.
        if (!hasAccessFineLocationPermission && !hasAccessCoarseLocationPermission) {
            requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION }, 1);
        } else {
            toggleBluetoothScan();
        }
    }

    public void btnBluetoothDevicesClosePressed(View v) {
        bluetoothDevicesContainer.setVisibility(View.GONE);
    }

    public void btnCancelChooseClassPressed(View v) {
        chooseClassPanel.setVisibility(View.GONE);
    }

    public void btnCancelChooseMidiDevicePressed(View v) {
        chooseMidiDeviceContainer.setVisibility(View.GONE);
    }

    public void btnCancelOptionsPressed(View v) {
        optionsPanel.setVisibility(View.GONE);
    }

    public void btnCancelTransposePressed(View v) {
        tonePanel.setVisibility(View.GONE);
    }

    public void btnChooseSectionHelpPressed(View v) {
        showContextHelp(isTablet ? "Choose_section_tablet.html" : "Choose_section.html");
    }

    public void btnChooseSectionPressed(View v) {
        // Three cases: with no pendingNote it shows help, with a focusNote it toggles the overlay,
        // and otherwise it toggles isMuted.
        if (currentSelection.pendingNote == null) {
            showContextHelp(isTablet ? "Choose_section_tablet.html" : "Choose_section.html");
        } else if (currentSelection.focusNote != null) {
            if (overlayLayout.getVisibility() == View.VISIBLE) {
                overlayLayout.setVisibility(View.GONE);
            } else {
                overlayLayout.setVisibility(View.VISIBLE);
                selectedPartOnlyRadio.setSelected(isHintShown);
                bothRadio.setChecked(!isHintShown);
            }
        } else {
            isMuted = !isMuted;
            setKeyBackground(chooseSectionButton, isMuted, false);
        }
    }

    public void btnChooseStavesHelpPressed(View v) {
        showContextHelp(isTablet ? "Show_staves_tablet.html" : "Show_staves.html");
    }

    public void btnConnectMidiDevicesPressed(View v) {
        // A null name means no device is connected, so the chooser is shown. A non-null name means
        // this button disconnects.
        if (AppSettings.connectedMidiDeviceName == null) {
            // need to choose which device to connect to
            chooseMidiDeviceContainer.setVisibility(View.VISIBLE);
            midiDeviceChooserGroup.removeAllViews();
            selectedDeviceAddress = null;
            List deviceNames = MidiController.getInstance().deviceNames;
            // At most the first 4 device names are listed.
            if (deviceNames.size() > 4) {
                deviceNames = deviceNames.subList(0, 4);
            }
            if (deviceNames.size() == 0) {
                noDevicesView.setVisibility(View.VISIBLE);
            } else {
                noDevicesView.setVisibility(View.GONE);
                ArrayList radioButtons = new ArrayList();
                for (int i = 0; i < deviceNames.size(); i++) {
                    String deviceName = (String) deviceNames.get(i);
                    LinearLayout deviceLine = new LinearLayout(this);
                    deviceLine.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Sizes are in dp scaled by screen density. For example, 5 dp at density 2.0
                    // gives 10 px.
                    layoutParams.bottomMargin = (int) (5 * AppSettings.screenDensity);
                    midiDeviceChooserGroup.addView(deviceLine, layoutParams);
                    RadioButton radioButton = new RadioButton(this);
                    deviceLine.addView(radioButton, new LinearLayout.LayoutParams((int) (40 * AppSettings.screenDensity),
                            (int) (30 * AppSettings.screenDensity)));
                    // Every listener gets the same radioButtons list, which keeps filling as the
                    // loop runs, so by the time any button is clicked it holds all the buttons.
                    radioButton.setOnClickListener(new OldClassStore(this, deviceName, radioButtons, radioButton));
                    radioButtons.add(radioButton);
                    TextView textView = new TextView(this);
                    textView.setText(deviceName);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    textView.setTextColor(Color.BLACK);
                    deviceLine.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            (int) (25 * AppSettings.screenDensity)));
                }
            }
        } else {
            // disconnect
            MidiController midiController = MidiController.getInstance();
            if (midiController.connectedDevice != null) {
                // If any close throws, the remaining closes are skipped. The exception is
                // swallowed so the state below is still reset.
                try {
                    midiController.connectedDevice.close();
                    for (MidiInputPort port : (List<MidiInputPort>) midiController.inputPortsByDevice.get(midiController.connectedDevice)) {
                        port.close();
                    }
                    for (MidiOutputPort port : (List<MidiOutputPort>) midiController.outputPortsByDevice.get(midiController.connectedDevice)) {
                        port.close();
                    }
                } catch (Exception ex) {
                }
                // Cleared outside the try so the controller stops treating the device as connected
                // even if closing failed.
                midiController.connectedDevice = null;
            }
            AppSettings.setConnectedMidiDeviceName(null);
            connectionStatusView.setText(getString(R.string.no_connected_piano_with_cable));
            selectedDeviceAddress = null;
            AppSettings.setConnectedMidiDeviceName(null);
            backButton.setText(getString(R.string.connect));
            refreshMidiState();
        }
    }

    public void btnContextHelpOKPressed(View v) {
        contextHelpPanel.setVisibility(View.GONE);
    }

    public void btnDonePressed(View v) {
        // Playback is stopped before finishing so it does not continue after the screen closes.
        if (songPlayer != null) {
            songPlayer.stopPlayback();
        }
        // Clears the controller's reference to this activity and the song-open flag before finish.
        MidiController.getInstance().activity = null;
        AppSettings.songOpen = false;
        finish();
    }

    public void btnExportPressed(View v) {
        AlertDialog.Builder orientationDialog = new AlertDialog.Builder(this);
        orientationDialog.setTitle(getString(R.string.which_orientation));
        // The negative button means portrait and the positive button means landscape. Each
        // listener receives the matching Configuration constant.
        orientationDialog.setNegativeButton(getString(R.string.portrait),
                new DialogClickListener(
                        this,
                        Configuration.ORIENTATION_PORTRAIT));
        orientationDialog.setPositiveButton(getString(R.string.landscape),
                new DialogClickListener(
                        this,
                        Configuration.ORIENTATION_LANDSCAPE));
        AlertDialog portraitLandscape = orientationDialog.create();
        portraitLandscape.show();
    }

    public void btnExternalKeyboardHelpPressed(View v) {
        AppSettings.logEvent("Show_help_external_keyboard");
        String filename;
        // Country-specific pages exist only for English (au, nz, hk, ca) and Spanish (mx). Every
        // other case falls back to the generic page. Each choice also has a tablet variant.
        if ("en".equals(getString(R.string.app_language))) {
            String country = AppSettings.getCountryCode();
            if ("au".equalsIgnoreCase(country)) {
                filename = isTablet ? "Connect_external_keyboard_tablet_au.html" : "Connect_external_keyboard_au.html";
            } else if ("nz".equalsIgnoreCase(country)) {
                filename = isTablet ? "Connect_external_keyboard_tablet_nz.html" : "Connect_external_keyboard_nz.html";
            } else if ("hk".equalsIgnoreCase(country)) {
                filename = isTablet ? "Connect_external_keyboard_tablet_hk.html" : "Connect_external_keyboard_hk.html";
            } else if ("ca".equalsIgnoreCase(country)) {
                filename = isTablet ? "Connect_external_keyboard_tablet_ca.html" : "Connect_external_keyboard_ca.html";
            } else {
                filename = isTablet ? "Connect_external_keyboard_tablet.html" : "Connect_external_keyboard.html";
            }
        } else if ("es".equals(getString(R.string.app_language))) {
            String country = AppSettings.getCountryCode();
            if ("mx".equalsIgnoreCase(country)) {
                filename = isTablet ? "Connect_external_keyboard_tablet_mx.html" : "Connect_external_keyboard_mx.html";
            } else {
                filename = isTablet ? "Connect_external_keyboard_tablet.html" : "Connect_external_keyboard.html";
            }
        } else {
            filename = isTablet ? "Connect_external_keyboard_tablet.html" : "Connect_external_keyboard.html";
        }
        showContextHelp(filename);
    }

    public void btnHelpOKPressed(View v) {
        helpPanel.setVisibility(View.GONE);
    }

    public void btnHelpPressed(View v) {
        AppSettings.logEvent("Open_help_dialog");
        if (helpPanel.getVisibility() == View.VISIBLE) {
            helpPanel.setVisibility(View.GONE);
        } else {
            helpPanel.setVisibility(View.VISIBLE);
        }
    }

    public void btnLearnMorePracticeModePressed(View v) {
        appBar.setVisibility(View.GONE);
        // Vietnamese gets its own demo video, and every other language gets the English one.
        int resId = "vi".equals(getString(R.string.app_language)) ? R.raw.demo_vi : R.raw.demo_en;
        videoPanel.setVisibility(View.VISIBLE);
        // The controller and video URI are set up only the first time. Later presses resume the
        // same video instead of restarting it.
        if (videoController == null) {
            videoController = new MediaController(this);
            videoController.setAnchorView(videoView);
            videoView.setMediaController(videoController);
            // Builds an android.resource URI from the package name and raw resource id.
            String uri = "android.resource://" + getPackageName() + "/" + resId;
            videoView.setVideoURI(Uri.parse(uri));
            fitVideoToScreen();
            videoView.start();
        } else {
            fitVideoToScreen();
            videoView.resume();
        }
        AppSettings.logEvent("Watch_learn_more_practice");
    }

    public void btnListenToMicroHelpPressed(View v) {
        showContextHelp(isTablet ? "Listen_to_micro_tablet.html" : "Listen_to_micro.html");
    }

    public void btnMorePressed(View v) {
        featuresPanel.setVisibility(View.VISIBLE);
        // Export is offered only when the genre is non-null and is neither "cze" nor "be",
        // compared case-insensitively.
        exportButton.setVisibility(currentSong.genre != null && !"cze".equalsIgnoreCase(currentSong.genre) &&
                !"be".equalsIgnoreCase((currentSong.genre)) ? View.VISIBLE : View.GONE);
        // The other panels are closed so only the features panel is open.
        tempoPanel.setVisibility(View.GONE);
        tonePanel.setVisibility(View.GONE);
        practicePanel.setVisibility(View.GONE);
        optionsPanel.setVisibility(View.GONE);
        soundPanel.setVisibility(View.GONE);
    }

    public void btnOKChooseMidiDevicePressed(View v) {
        // selectedDeviceAddress is reset to null whenever the chooser is opened, so a device must
        // be picked each time.
        if (selectedDeviceAddress == null) {
            ScoreHelper.showMessageDialog(this, getString(R.string.need_to_choose_a_midi_device_to_connect), null);
        } else {
            MidiController.getInstance().connectByName(selectedDeviceAddress, true);
        }
    }

    public void btnOkChooseClassPressed(View v) {
        exportPath = searchEditText.getText().toString();
        if (exportPath == null || exportPath.length() == 0) {
            ScoreHelper.showMessageDialog(this, getString(R.string.please_enter_student_name), null);
        } else {
            // The loading panel is shown before resolution starts.
            loadingPanel.setVisibility(View.VISIBLE);
            // now search for the matching service
            NsdChatClient nsdChatClient = NsdChatClient.getInstance();
            // The callback is set before resolveService so it is in place when resolution
            // finishes.
            nsdChatClient.connectCallback = new BluetoothEnableListener(this);
            ServiceResolveListener serviceResolveListener = new ServiceResolveListener(nsdChatClient);
            NsdServiceInfo service = (NsdServiceInfo) nsdChatClient.services.get(nsdChatClient.serviceName);
            // Resolution is requested only when a service is registered under
            // nsdChatClient.serviceName.
            if (service != null) {
                nsdChatClient.nsdManager.resolveService(service, serviceResolveListener);
            }
        }
    }

}
