package com.sc.pianosight;

import android.bluetooth.le.BluetoothLeScanner;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.VideoView;
import app.audio.PitchDetector;
import app.midi.AppSettings;
import app.midi.StaffLayoutManager;
import app.midi2.MidiController;
import app.notation.KeySignature;
import app.notation.Clef;
import app.notation.Staff;
import app.notation.ResultRecord;
import app.notation.Score;
import app.ui2.BaseActivity;
import app.ui2.DeviceScanCallback;
import com.google.android.gms.internal.ads.u61;
import com.google.android.gms.internal.measurement.f3_2;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.sc.pianosight.render.helper.SongPlayer64;
import com.sc.pianosight.render.ui.UIMusicStaff;
import com.sc.pianosight.render.ui.VerticalPaddingTextView;
import java.util.ArrayList;

import v3.g;

/**
 * Holds the keyboard views for one song and tracks which notes sent to MIDI are still sounding,
 * along with the overlays drawn over their keys. It can also export a PDF.
 */
public class SongDetailActivity extends BaseActivity {
    public static SongDetailActivity activeInstance;
    public static float density;
    public static int sharedValue1;
    public static int sharedValue2;
    public static int sharedValue3;
    public static int sharedValue4;
    public static int sharedValue5;
    public static int sharedValue6;
    public static int sharedValue7;
    /**
     * Each of these arrays lists the 15 natural note names from the C of one octave up to the C
     * two octaves higher, so index 7 is the C one octave up. lowOctaveNoteNames has the same
     * contents as octave3NoteNames.
     */
    public static final String[] octave3NoteNames = {"C3", "D3", "E3", "F3", "G3", "A3", "B3", "C4", "D4", "E4", "F4", "G4", "A4",
            "B4", "C5"};
    public static final String[] octave5NoteNames = {"C5", "D5", "E5", "F5", "G5", "A5", "B5", "C6", "D6", "E6", "F6", "G6", "A6",
            "B6", "C7"};
    public static final String[] octave1NoteNames = {"C1", "D1", "E1", "F1", "G1", "A1", "B1", "C2", "D2", "E2", "F2", "G2", "A2",
            "B2", "C3"};
    public static final String[] lowOctaveNoteNames = {"C3", "D3", "E3", "F3", "G3", "A3", "B3", "C4", "D4", "E4", "F4", "G4", "A4",
            "B4", "C5"};
    public Button button1;
    public String text1;
    public RelativeLayout relativeLayout1;
    public ImageButton imageButton1;
    public RelativeLayout relativeLayout2;
    public WebView webView;
    public ImageButton imageButton2;
    public TextView textView1;
    public RelativeLayout relativeLayout3;
    public boolean flag1;
    public boolean flag2;
    public ImageButton imageButton3;
    public SeekBar seekBar1;
    public TextView textView2;
    public RelativeLayout relativeLayout4;
    public RelativeLayout relativeLayout5;
    public TextView textView3;
    public int value1;
    public Button button2;
    public Spinner spinner;
    public TextView textView4;
    public int value2;
    public ImageButton imageButton4;
    public RelativeLayout relativeLayout6;
    public TextView textView5;
    public ResultRecord resultRecord;
    public boolean flag3;
    public ImageButton imageButton5;
    public LinearLayout linearLayout1;
    public Button button3;
    public BluetoothLeScanner bleScanner;
    public int value3;
    public ImageButton imageButton6;
    public Button button4;
    public boolean flag4;
    public int value4;
    public ImageButton imageButton7;
    public RelativeLayout relativeLayout7;
    public int value5;
    public Button button5;
    public RadioGroup radioGroup1;
    public int value6;
    public LinearLayout linearLayout2;
    public RelativeLayout relativeLayout8;
    public EditText editText;
    public int value7;
    public RadioGroup radioGroup2;
    public RelativeLayout relativeLayout9;
    public Score score1;
    public int value8;
    public LinearLayout linearLayout3;
    public LinearLayout linearLayout4;
    public Score score2;
    public Staff staff;
    public View view1;
    public RadioButton radioButton1;
    public String text2;
    public Score score3;
    public RelativeLayout relativeLayout10;
    public RadioButton radioButton2;
    public RelativeLayout relativeLayout11;
    public Score score4;
    public ScrollView scrollView;
    public RadioButton radioButton3;
    public ListView listView;
    public int value9;
    public HorizontalScrollView horizontalScrollView;
    public Switch switch1;
    public RelativeLayout relativeLayout12;
    public int value10;
    public RelativeLayout relativeLayout13;
    public RadioButton radioButton4;
    public TextView textView6;
    public int value11;
    public TextView textView7;
    public RadioButton radioButton5;
    public ArrayList list1;
    public int value12;
    public RelativeLayout relativeLayout14;
    public LinearLayout linearLayout5;
    public ArrayList list2;
    public int value13;
    public View view2;
    public RadioButton radioButton6;
    public VerticalPaddingTextView verticalTextView1;
    public int value14;
    public ArrayList list3;
    public LinearLayout linearLayout6;
    public RadioButton radioButton7;
    public VerticalPaddingTextView verticalTextView2;
    public int value15;
    public ArrayList list4;
    public TextView textView8;
    public RadioButton radioButton8;
    public UIMusicStaff musicStaff1;
    public ArrayList list5;
    public View view3;
    public RadioButton radioButton9;
    public TextView textView9;
    public UIMusicStaff musicStaff2;
    public ArrayList list6;
    public TextView textView10;
    public RadioButton radioButton10;
    public SeekBar seekBar2;
    public Score score5;
    public ArrayList list7;
    public LinearLayout linearLayout7;
    public TextView textView11;
    public TextView textView12;
    public LinearLayout linearLayout8;
    public Switch switch2;
    public SeekBar seekBar3;
    public boolean flag5;
    public RelativeLayout relativeLayout15;
    public View view4;
    public Switch switch3;
    public TextView textView13;
    public KeySignature keySignature;
    public TextView textView14;
    public LinearLayout linearLayout9;
    public RadioButton radioButton11;
    public SeekBar seekBar4;
    public StaffLayoutManager staffLayoutManager;
    public g component;
    public RelativeLayout relativeLayout16;
    public RadioButton radioButton12;
    public SongPlayer64 songPlayer;
    public RelativeLayout relativeLayout17;
    public LinearLayout linearLayout10;
    public RadioButton radioButton13;
    public PitchDetector pitchDetector;
    public AppBarLayout appBarLayout;
    public Button button6;
    public RadioButton radioButton14;
    public ImageButton imageButton8;
    public LinearLayout linearLayout11;
    public RadioButton radioButton15;
    public LinearLayout linearLayout12;
    public LinearLayout linearLayout13;
    public RadioButton radioButton16;
    public ImageButton imageButton9;
    public LinearLayout linearLayout14;
    public RadioButton radioButton17;
    public ImageButton imageButton10;
    public LinearLayout linearLayout15;
    public RadioButton radioButton18;
    public TextView textView15;
    public ImageButton imageButton11;
    public RelativeLayout noteOverlayLayout;
    public RadioButton radioButton19;
    public ImageButton imageButton12;
    public RelativeLayout relativeLayout18;
    public RadioButton radioButton20;
    public ImageButton imageButton13;
    public RelativeLayout relativeLayout19;
    public RadioButton radioButton21;
    public Button button7;
    public RelativeLayout relativeLayout20;
    public RadioButton radioButton22;
    public Button button8;
    public RelativeLayout relativeLayout21;
    public RadioButton radioButton23;
    public Button button9;
    public RelativeLayout relativeLayout22;
    public RadioButton radioButton24;
    public ImageButton imageButton14;
    public YouTubePlayerFragment youTubePlayerFragment;
    public SeekBar seekBar5;
    public LinearLayout linearLayout16;
    public f3_2 measurement;
    public SeekBar seekBar6;
    public Button button10;
    public VideoView videoView;
    public TextView textView16;
    public ImageButton imageButton15;
    public MediaController mediaController;
    public SeekBar seekBar7;
    public ImageButton imageButton16;
    public TextView textView17;
    public TextView textView18;
    public int value16;
    public RelativeLayout relativeLayout23;
    public RelativeLayout relativeLayout24;
    public Switch switch4;
    public int value17;
    public RadioButton radioButton25;
    public RadioGroup radioGroup3;
    public Switch switch5;
    public int value18;
    public RadioButton radioButton26;
    public TextView textView19;
    public Button button11;
    public Button button12;
    public Button button13;
    public RelativeLayout relativeLayout25;
    public final ArrayList list8 = new ArrayList<>();
    public boolean autoAdvance = true;
    public final ArrayList list9 = new ArrayList<>();
    public int scrollOffset = 0;
    public int value19 = 24;
    public Clef clef;
    public boolean flag6;
    public boolean flag7;
    public int value20;
    public int value21;
    public int value22;
    public int value23;
    public int value24;
    public int value25;
    public boolean flag8;
    public boolean flag9;
    public boolean flag10;
    public int value26;
    public boolean flag11;
    public boolean flag12;
    public boolean flag13;
    public boolean flag14;
    public boolean flag15;
    public boolean flag16;
    public boolean flag17;
    public int value27;
    public boolean flag18;
    public boolean flag19;
    public boolean flag20;
    public boolean flag21;
    public final ArrayList list10;
    public boolean flag22;
    public int value28;
    public int value29;
    public final ArrayList list11;
    public final ArrayList list12;
    public int value30;
    public boolean flag23;
    public boolean flag24;
    public boolean flag25;
    public final ArrayList list13;
    public final ArrayList list14;
    public Clef clef2;
    public final ArrayList list15;
    public final ArrayList list16;
    public final ArrayList list17;
    public final ArrayList keyViews;
    public final ArrayList list18;
    public final ArrayList list19;
    public final ArrayList list20;
    public final ArrayList list21;
    public final Handler handler;
    public final u61 handlerTask;
    public final ArrayList activeNotes;
    public final ArrayList noteOverlayViews;
    public final ArrayList activeNoteInfo;
    public final ArrayList noteOverlayLabels;
    public final ArrayList activeNoteChannels;
    public final ArrayList highlightedKeys;
    public final ArrayList list22;
    public final int orangeColor;
    public final int blueKeyColor;
    public final int blackKeyCircleColor;
    public boolean flag26;
    public boolean flag27;
    public boolean flag28;
    public int value31;
    public int value32;
    public int value33;
    public final DeviceScanCallback scanCallback;

    public SongDetailActivity() {
        super(0);
        Clef defaultClef = clef = Clef.G;
        flag6 = false;
        flag7 = false;
        value20 = 0;
        value21 = 1;
        value22 = 1;
        value23 = 1;
        value24 = 0;
        value25 = 2;
        flag8 = false;
        flag9 = false;
        flag10 = false;
        value26 = 0;
        flag11 = false;
        flag12 = false;
        flag13 = false;
        flag14 = true;
        flag15 = true;
        flag16 = false;
        flag17 = false;
        value27 = 0;
        flag18 = false;
        flag19 = false;
        flag20 = false;
        flag21 = false;
        list10 = new ArrayList<>();
        flag22 = false;
        value28 = 2;
        value29 = 60;
        new ArrayList<>();
        list11 = new ArrayList<>();
        list12 = new ArrayList<>();
        value30 = 0;
        flag23 = false;
        flag24 = false;
        flag25 = false;
        list13 = new ArrayList<>();
        list14 = new ArrayList<>();
        // clef and clef2 both start as Clef.G.
        clef2 = defaultClef;
        list15 = new ArrayList<>();
        new ArrayList<>();
        list16 = new ArrayList<>();
        list17 = new ArrayList<>();
        keyViews = new ArrayList<>();
        list18 = new ArrayList<>();
        list19 = new ArrayList<>();
        list20 = new ArrayList<>();
        list21 = new ArrayList<>();
        // Handler() binds to the looper of the thread running the constructor, which for an
        // activity is the main thread. Work posted through it therefore runs on the UI thread.
        handler = new Handler();
        handlerTask = new u61(this, 4);
        activeNotes = new ArrayList<>();
        noteOverlayViews = new ArrayList<>();
        activeNoteInfo = new ArrayList<>();
        noteOverlayLabels = new ArrayList<>();
        activeNoteChannels = new ArrayList<>();
        highlightedKeys = new ArrayList<>();
        list22 = new ArrayList<>();
        new ArrayList<>();
        orangeColor = Color.parseColor("#FFA500");
        Color.parseColor("#4000dd00");
        Color.parseColor("#000000");
        Color.parseColor("#c0c0c0");
        Color.parseColor("#63f656");
        blueKeyColor = Color.parseColor("#1e90ff");
        blackKeyCircleColor = Color.parseColor("#f00000");
        flag26 = false;
        flag27 = false;
        flag28 = false;
        value31 = 0;
        value32 = 0;
        value33 = 0;
        scanCallback = new DeviceScanCallback(this);
    }

    /**
     * Picks the key image. An unpressed key always gets the plain w1 or b1 image, whatever note
     * and highlighted say. For a pressed key, AppSettings.coloredKeys chooses a per-pitch colour,
     * and highlighted is then ignored. Otherwise the key gets a plain or red image depending on
     * highlighted.
     */
    public static int getKeyDrawable(int note, boolean white, boolean highlighted, boolean pressed) {
        if (!pressed) {
            if (white) {
                return com.sc.pianosightfree.R.drawable.w1_ipad;
            }
            return com.sc.pianosightfree.R.drawable.b1_ipad;
        }
        if (AppSettings.coloredKeys) {
            // Maps the pitch class to one of seven rainbow colours (red for C up to violet for B)
            int colorIndex;
            // Each black key takes the index of the white key just below it. So 61 (61 % 12 = 1)
            // is red like 60, and 66 (66 % 12 = 6) is green like 65. A negative note leaves a
            // negative remainder in Java, falls to default and is coloured as index 0.
            switch (note % 12 % 12) {
                case 2:
                case 3:
                    colorIndex = 1;
                    break;
                case 4:
                    colorIndex = 2;
                    break;
                case 5:
                case 6:
                    colorIndex = 3;
                    break;
                case 7:
                case 8:
                    colorIndex = 4;
                    break;
                case 9:
                case 10:
                    colorIndex = 5;
                    break;
                case 11:
                    colorIndex = 6;
                    break;
                default:
                    colorIndex = 0;
                    break;
            }
            // Index 6 passes every check below and ends on violet.
            if (!white) {
                if (colorIndex != 0) {
                    if (colorIndex != 1) {
                        if (colorIndex != 2) {
                            if (colorIndex != 3) {
                                if (colorIndex != 4) {
                                    if (colorIndex != 5) {
                                        return com.sc.pianosightfree.R.drawable.b2_ipad_violet;
                                    }
                                    return com.sc.pianosightfree.R.drawable.b2_ipad_indigo;
                                }
                                return com.sc.pianosightfree.R.drawable.b2_ipad_blue;
                            }
                            return com.sc.pianosightfree.R.drawable.b2_ipad_green;
                        }
                        return com.sc.pianosightfree.R.drawable.b2_ipad_yellow;
                    }
                    return com.sc.pianosightfree.R.drawable.b2_ipad_orange;
                }
                return com.sc.pianosightfree.R.drawable.b2_ipad_red;
            }
            // White keys follow the same chain, except that index 0 leaves the block and takes the
            // red image returned at the end.
            if (colorIndex != 0) {
                if (colorIndex != 1) {
                    if (colorIndex != 2) {
                        if (colorIndex != 3) {
                            if (colorIndex != 4) {
                                if (colorIndex != 5) {
                                    return com.sc.pianosightfree.R.drawable.w2_ipad_violet;
                                }
                                return com.sc.pianosightfree.R.drawable.w2_ipad_indigo;
                            }
                            return com.sc.pianosightfree.R.drawable.w2_ipad_blue;
                        }
                        return com.sc.pianosightfree.R.drawable.w2_ipad_green;
                    }
                    return com.sc.pianosightfree.R.drawable.w2_ipad_yellow;
                }
                return com.sc.pianosightfree.R.drawable.w2_ipad_orange;
            }
        } else {
            if (!white) {
                if (highlighted) {
                    return com.sc.pianosightfree.R.drawable.b2_ipad_red;
                }
                return com.sc.pianosightfree.R.drawable.b2_ipad;
            }
            if (!highlighted) {
                return com.sc.pianosightfree.R.drawable.w2_ipad;
            }
        }
        // Two paths end here. One is a pressed white key of pitch class 0 with coloured keys on.
        // The other is a pressed, highlighted white key with coloured keys off.
        return com.sc.pianosightfree.R.drawable.w2_ipad_red;
    }

    public static boolean isWhiteKey(int note) {
        int pitchClass = note % 12;
        return pitchClass == 0 || pitchClass == 2 || pitchClass == 4 || pitchClass == 5 || pitchClass == 7 || pitchClass == 9 || pitchClass == 11;
    }

    /**
     * Passing 0 to setBackgroundResource removes the background, so an unhighlighted button shows
     * no background at all.
     */
    public static void setButtonHighlighted(ImageButton button, boolean highlighted, boolean rounded) {
        if (highlighted) {
            button.setBackgroundResource(rounded ? com.sc.pianosightfree.R.drawable.rounded_corner_linear_gradient_green
                    : com.sc.pianosightfree.R.drawable.linear_gradient_green);
            return;
        }
        button.setBackgroundResource(0);
    }

    /**
     * Opens the system picker to create a PDF document, with title as the suggested file name. The
     * result arrives in onActivityResult under request code 3, so whatever handles it must check
     * for that same code.
     */
    public static void chooseExportLocation(SongDetailActivity activity, String title) {
        Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
        intent.addCategory("android.intent.category.OPENABLE");
        intent.setType("application/pdf");
        intent.putExtra("android.intent.extra.TITLE", title);
        activity.startActivityForResult(Intent.createChooser(intent, "Please choose the exported file location"), 3);
    }

    /**
     * Stops one sounding note. It removes that note's entry from the parallel lists activeNotes,
     * activeNoteInfo and activeNoteChannels, along with its overlay view and label. A note that is
     * not active changes nothing and sends no note-off. If the same note is listed more than once,
     * only the first entry is released.
     */
    public final void releaseNote(int note) {
        // Boxing makes indexOf match by value. The int index found is then passed to remove, which
        // removes by position, not by value.
        Integer integer = note;
        ArrayList activeNotes = this.activeNotes;
        int indexOf = activeNotes.indexOf(integer);
        if (indexOf != -1) {
            ArrayList activeNoteChannels = this.activeNoteChannels;
            // The channel is read before any list is touched, because each removal below shifts
            // later entries down by one. The note is cast to byte for the message, so only 0 to
            // 127 pass through unchanged.
            byte channel = (Byte) activeNoteChannels.get(indexOf);
            // Sends the note-off for the released note
            MidiController.getInstance().sendNoteOff(channel, (byte) note, (byte) 32, false);
            // All three lists drop the same index, so entry i in each still describes the same
            // note.
            activeNotes.remove(indexOf);
            activeNoteInfo.remove(indexOf);
            activeNoteChannels.remove(indexOf);
            ArrayList noteOverlayViews = this.noteOverlayViews;
            // The overlay lists can be shorter than activeNotes, for example after
            // clearKeyHighlights empties them. Each removal is therefore bounds-checked.
            if (indexOf < noteOverlayViews.size()) {
                View view = (View) noteOverlayViews.get(indexOf);
                noteOverlayLayout.removeView(view);
                noteOverlayViews.remove(indexOf);
            }
            ArrayList noteOverlayLabels = this.noteOverlayLabels;
            if (indexOf < noteOverlayLabels.size()) {
                TextView view = (TextView) noteOverlayLabels.get(indexOf);
                noteOverlayLayout.removeView(view);
                noteOverlayLabels.remove(indexOf);
            }
        }
    }

    /**
     * Resets only what is drawn. Overlays are removed, the layout is hidden and every highlighted
     * key gets its unpressed image back. activeNotes and its parallel lists keep their entries,
     * and no note-off is sent.
     */
    public final void clearKeyHighlights() {
        noteOverlayLayout.removeAllViews();
        noteOverlayViews.clear();
        noteOverlayLabels.clear();
        // 8 is View.GONE, so the emptied overlay layout also takes up no space.
        noteOverlayLayout.setVisibility(8);
        int index = 0;
        ArrayList highlightedKeys;
        while (true) {
            highlightedKeys = this.highlightedKeys;
            if (index >= highlightedKeys.size()) {
                break;
            }
            ImageView view = (ImageView) highlightedKeys.get(index);
            // The key's position in keyViews is used as its note number, so keyViews must be
            // ordered with index equal to note. A view missing from keyViews yields -1, which
            // isWhiteKey treats as black, so that view is reset to the black-key image.
            view.setImageResource(isWhiteKey(keyViews.indexOf(view)) ? com.sc.pianosightfree.R.drawable.w1_ipad
                    : com.sc.pianosightfree.R.drawable.b1_ipad);
            index++;
        }
        // The list is cleared after the loop, because removing entries inside it would shift them
        // under the running index.
        highlightedKeys.clear();
    }
}
