package com.sc.pianosight;

import app.notation.Clef;
import app.notation.Staff;
import app.notation.Score;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.viewpager.widget.ViewPager;
import com.google.android.material.appbar.AppBarLayout;
import com.sc.pianosight.render.ui.VerticalPaddingTextView;
import com.sc.pianosightfree.R;
import app.midi.TextMetrics;

import listener.BluetoothItemClickListener;
import java.util.ArrayList;
import app.ui2.BaseActivity;
import app.ui2.PracticeTouchListener;
import app.ui2.HelpPagerAdapter;
import app.ui2.SeekBarProgressListener;
import app.ui2.ActivityClickListener;
import app.ui2.NoteTouchListener;
import app.midi.AppSettings;

import app.midi2.MidiController;

/**
 * Screen for one song. It holds a reference to every control of its layout, wired up once by
 * initViews, plus the state that practice mode and track selection read.
 */
public class SongDetailActivity extends BaseActivity {
	/**
	 * Pixels per density-independent unit, read by initViews to size the piano roll and keyboard.
	 * If left at its default of 0, every height computed there comes out as 0, so it must be set
	 * before initViews runs.
	 */
	public static float screenDensity;
	public Button zoomOutButton;
	public RelativeLayout contextHelpPanel;
	public ImageButton playButton2;
	public RelativeLayout tempoPanel;
	public WebView contextHelpWebView;
	public ImageButton videoButton;
	public TextView currentTimeText;
	public RelativeLayout resultContainer;
	public ImageButton pianoButton;
	public SeekBar tempoSeekBar;
	public TextView scoreText;
	public RelativeLayout practicePanel;
	public RelativeLayout tonePanel;
	public TextView neededNotesText;
	public Button practiceNoteNameButton;
	public Spinner toneSpinner;
	public TextView pressedNotesText;
	public ImageButton pauseButton2;
	public RelativeLayout soundPanel;
	public TextView incorrectNotesText;
	/**
	 * Picks the larger set of piano roll and keyboard heights in initViews. Changing it afterwards
	 * does not resize views that initViews has already sized.
	 */
	public boolean isTablet;
	public ImageButton stopButton3;
	public LinearLayout handsContainer;
	public Button detailedResultButton;
	public int currentBeat;
	public ImageButton settingsButton;
	public Button hintButton;
	public int reducedPianoRollHeight;
	public ImageButton moreButton;
	public RelativeLayout chooseClassPanel;
	public int bannerHeight;
	public Button exportButton;
	public RadioGroup classChooserGroup;
	public int keySize;
	public LinearLayout controlsLayout;
	public RelativeLayout featuresPanel;
	public EditText searchEditText;
	public RadioGroup tabGroup;
	public RelativeLayout optionsPanel;
	public Score barFirst;
	public LinearLayout staffContainer;
	public LinearLayout handModeContainer;
	public Staff currentSection;
	public View spacerView;
	public RadioButton clefRadioOne;
	public RelativeLayout songContainer;
	public RadioButton clefRadioTwo;
	public RelativeLayout bluetoothDevicesContainer;
	public ScrollView scrollView;
	public RadioButton bothHandsRadioButton;
	public ListView bluetoothDeviceList;
	public HorizontalScrollView horizontalScrollView;
	public Switch listenToMicroSwitch;
	public RelativeLayout bluetoothDevicesCover;
	public RelativeLayout hiddenContainer;
	public RadioButton handLeftRadio;
	public TextView bluetoothSearchStatusText;
	public int viewState;
	public TextView chordText;
	public RadioButton fixedCursorRadioButton;
	public ArrayList bluetoothDeviceNames;
	public RelativeLayout countdownContainer;
	public LinearLayout handLayout;
	public ArrayList bluetoothDeviceAddresses;
	public View keyHighlightView;
	public RadioButton bothHandsRadio;
	public VerticalPaddingTextView clefGText;
	public LinearLayout footerLayout;
	public RadioButton handRadioTwo;
	public VerticalPaddingTextView clefFText;
	public TextView countInText;
	public RadioButton handRadioThree;
	public View cursorView;
	public RadioButton volumeRadioOne;
	public TextView rangeFromText;
	public TextView beatPositionIndicatorText;
	public RadioButton noWrapLinesRadioButton;
	public SeekBar rangeFromSeekBar;
	public Score currentSong;
	public LinearLayout controlRowA;
	public TextView leftPanelText;
	public TextView rangeToText;
	public LinearLayout controlRowB;
	public Switch metronomeSwitch;
	public SeekBar balanceSeekBar;
	public RelativeLayout adContainer;
	public View bottomBar;
	public Switch colorCodedSwitch;
	public TextView numberOfMeasuresText;
	public TextView adLabel;
	public LinearLayout leftPanel;
	public RadioButton gradeRadioOne;
	public SeekBar numberOfMeasuresSeekBar;
	public RelativeLayout hintPanel;
	public RadioButton gradeRadioTwo;
	public RelativeLayout rootLayout;
	public LinearLayout bottomControls;
	public RadioButton gradeRadioThree;
	public AppBarLayout appBar;
	public Button calibrateButton;
	public RadioButton modeRadioOne;
	public ImageButton toolbarToggleButton;
	public LinearLayout keyboardTypeContainer;
	public RadioButton modeRadioTwo;
	public LinearLayout controlsLayout2;
	public LinearLayout footerLayout2;
	public RadioButton beatDividerOffRadio;
	public ImageButton fullscreenButton;
	public LinearLayout keyboard14Option;
	public RadioButton beatDivider1Radio;
	public ImageButton pianoAltButton;
	public LinearLayout keyboard21Option;
	public RadioButton beatDivider2Radio;
	public TextView beatLabel;
	public ImageButton quickPauseButton;
	public RelativeLayout canvasLayer;
	public RadioButton beatDivider3Radio;
	public ImageButton stopButton2;
	public RelativeLayout keyboardContainer;
	public RadioButton beatDivider4Radio;
	public ImageButton keysButton;
	public RelativeLayout exitContainer;
	public RadioButton beatDividersNoneRadioButton;
	public Button btnDone;
	public RelativeLayout bottomBar2;
	public RadioButton beatDivider5Radio;
	public Button tempoButton;
	public RelativeLayout loadingPanel;
	public RadioButton beatDivider6Radio;
	public Button keyButton;
	public RelativeLayout videoPanel;
	public RadioButton beatDivider7Radio;
	public ImageButton btnShowHints;
	public SeekBar adProgressSeekBar;
	public LinearLayout showHideHintsLayout;
	public SeekBar musicStaffHeightSeekBar;
	public Button showHideHintsButton;
	public VideoView videoView;
	public TextView musicStaffHeightValueText;
	public ImageButton chooseSectionButton;
	public SeekBar quarterNoteSpaceSeekBar;
	public ImageButton chooseSectionHelpButton;
	public TextView connectionStatusView;
	public TextView quarterNoteSpaceValueText;
	public RelativeLayout overlayLayout;
	public RelativeLayout chooseMidiDeviceContainer;
	public Switch metronomeSwitch2;
	public RadioButton selectedPartOnlyRadio;
	public RadioGroup midiDeviceChooserGroup;
	public Switch countInSwitch;
	public RadioButton bothRadio;
	public TextView noDevicesView;
	public Button bluetoothConnectButton;
	public Button zoomInButton;
	public Button connectMidiDevicesButton;
	public RelativeLayout helpPanel;
	/**
	 * The value 2 means practice mode, and isPracticeMode tests for exactly that value.
	 */
	public int currentControlMode;
	/**
	 * These key lists and the note-name lists below are raw ArrayLists. Elements are cast to
	 * ImageView or TextView when read, so adding any other type fails only at the cast. initViews
	 * appends without clearing, so a second call would double every list.
	 */
	public final ArrayList noteViews;
	public final ArrayList blackKeyViews;
	/**
	 * Holds 60 keys in pitch order, built from noteViews and blackKeyViews. Index i is i semitones
	 * above the first white key.
	 */
	public final ArrayList keyViews;
	public final ArrayList keyLabelViews;
	public final ArrayList highNotes;
	public final ArrayList keyLabelViews2;

	/**
	 * Looks up every control by id and attaches its listeners. It must run after the layout is set
	 * as the content view, because looking up an id that is not in the inflated layout returns
	 * null and the first call on that view throws. Call it only once; see the note on the key
	 * lists.
	 */
	public final void initViews() {
		rootLayout = findViewById(R.id.loRootContainer);
		adContainer = findViewById(R.id.adContainer);
		adLabel = findViewById(R.id.lblAdPlaceHolder);
		appBar = findViewById(R.id.appBarLayout);
		RelativeLayout showHideToolbarBtnContainer = findViewById(R.id.loShowHideToolbarBtnContainer);
		this.toolbarToggleButton = (ImageButton) findViewById(R.id.btnShowHideToolbar);
		controlsLayout2 = findViewById(R.id.loQuickToolbar);
		fullscreenButton = findViewById(R.id.btnQuickPlay);
		pianoAltButton = findViewById(R.id.btnQuickPractice);
		quickPauseButton = findViewById(R.id.btnQuickPause);
		stopButton2 = findViewById(R.id.btnQuickStop);
		RelativeLayout showHideKeyboardBtnContainer = findViewById(R.id.loShowHideKeyboardBtnContainer);
		keysButton = findViewById(R.id.btnShowHideKeyboard);
		btnDone = findViewById(R.id.btnDone);
		tempoButton = findViewById(R.id.btnTempo);
		keyButton = findViewById(R.id.btnTone);
		btnShowHints = (ImageButton)findViewById(R.id.btnShowHints);
		showHideHintsLayout = findViewById(R.id.loShowHideHints);
		((Switch) findViewById(R.id.swShowHints)).setOnClickListener(new ActivityClickListener(this, 5));
		showHideHintsButton = findViewById(R.id.btnShowHideHints);
		
		chooseSectionButton = findViewById(R.id.btnChooseSection);
		chooseSectionHelpButton = findViewById(R.id.btnChooseSectionHelp);
		overlayLayout = findViewById(R.id.loSelectedPartOptions);

		selectedPartOnlyRadio = findViewById(R.id.rbShowSelectedPart);
		bothRadio = findViewById(R.id.rbShowWholeSong);
		zoomInButton = findViewById(R.id.btnZoomIn);
		zoomOutButton = findViewById(R.id.btnZoomOut);

		playButton2 = findViewById(R.id.btnPlay);
		videoButton = findViewById(R.id.btnVideo);
		ImageButton quickHelpButton = findViewById(R.id.btnQuickHelp);

		// The quick help button is shown only during the trial period. Otherwise it is GONE and
		// takes no space in the layout.
		if (AppSettings.isInTrialPeriod()) {
			quickHelpButton.setVisibility(View.VISIBLE);
		} else {
			quickHelpButton.setVisibility(View.GONE);
		}

		pianoButton = findViewById(R.id.btnPractice);
		practicePanel = findViewById(R.id.loPractice);
		practiceNoteNameButton = findViewById(R.id.btnPracticeNoteName);
		Button practiceFreeTimeButton = findViewById(R.id.btnPracticeFreeTime);
		Button practiceTimeButton = findViewById(R.id.btnPracticeTempo);

		pauseButton2 = findViewById(R.id.btnPause);
		stopButton3 = findViewById(R.id.btnStop);
		ImageButton soundButton = findViewById(R.id.btnSound);
		settingsButton = findViewById(R.id.btnOptions);
		Button helpButton = findViewById(R.id.btnHelp);

		// Export is made visible here whatever the layout declares.
		exportButton = (Button) findViewById(R.id.btnExport);
		exportButton.setVisibility(View.VISIBLE);


		RelativeLayout mainContainer = findViewById(R.id.loMainContainer);
		controlsLayout = findViewById(R.id.loTrackChooser);
		tabGroup = findViewById(R.id.rgTrackChooser);
		staffContainer = findViewById(R.id.loTrackSignatures);
		songContainer = findViewById(R.id.loSongContainer);
		scrollView = findViewById(R.id.verticalScrollView);
		horizontalScrollView = findViewById(R.id.horizontalScrollView);
		hiddenContainer = findViewById(R.id.horizontalScrollViewContent);
		chordText = findViewById(R.id.tvSongName);
		countdownContainer = findViewById(R.id.loTracksContainer);
		// The tracks area and the keyboard cover share one touch listener class. The second
		// argument (0 here, 1 for the cover) tells them apart.
		countdownContainer.setOnTouchListener(new PracticeTouchListener(this, 0));
		spacerView = findViewById(R.id.viewTracksBuffer);
		keyHighlightView = findViewById(R.id.vMusicStaffCover);
		footerLayout = (LinearLayout)findViewById(R.id.vHideSheetMusic);
		countInText = findViewById(R.id.lblCountIn);
		cursorView = findViewById(R.id.vPlayingIndicator);
		beatPositionIndicatorText = (TextView)findViewById(R.id.vBeatPositionIndicator);
		controlRowA = (LinearLayout)findViewById(R.id.loSelectedNoteIndicator);
		controlRowB = findViewById(R.id.loSelectedNote2Indicator);
		bottomBar = findViewById(R.id.vSelectedSection);
		leftPanel = findViewById(R.id.loInstrumentNamesAndBraces);
		RelativeLayout bottomContainer = findViewById(R.id.loBottomContainer);
		hintPanel = findViewById(R.id.loPianoRoll);
		bottomControls = (LinearLayout)findViewById(R.id.loKeyboardTypeChooser);
		calibrateButton = findViewById(R.id.btnShowHideKeyboardTypeContainer);
		keyboardTypeContainer = findViewById(R.id.loKeyboardTypeContainer);
		footerLayout2 = (LinearLayout)findViewById(R.id.loKeyboardType7);
		keyboard14Option = findViewById(R.id.loKeyboardType14);
		keyboard21Option = findViewById(R.id.loKeyboardType21);
		canvasLayer = findViewById(R.id.loFreeTimeHintsAndKeyPressResult);
		keyboardContainer = findViewById(R.id.loKeyboardContainer);
		exitContainer = findViewById(R.id.loNoteNameKeyboardContainer);
		bottomBar2 = findViewById(R.id.loKeyboardCover);
		bottomBar2.setOnTouchListener(new PracticeTouchListener(this, 1));
		LinearLayout octaveChooser = findViewById(R.id.loOctaveChooser);
		loadingPanel = findViewById(R.id.loWaiting);

		// Piano roll and keyboard heights, scaled by screen density
		final float density = screenDensity;
		// Worked numbers at density 2.0: tablets get 500 px for both currentBeat and
		// reducedPianoRollHeight, a 300 px banner and 150 px keys. Phones get 440 px, 300 px, 200
		// px and 100 px. The int cast truncates, so 75 at density 1.5 gives 112, not 113.
		if (isTablet) {
			reducedPianoRollHeight = currentBeat = (int) (250 * density);
			bannerHeight = (int) (150 * density);
			keySize = (int) (75 * density);
		} else {
			currentBeat = (int) (220 * density);
			reducedPianoRollHeight = (int) (150 * density);
			bannerHeight = (int) (100 * density);
			keySize = (int) (50 * density);

		}

		// Heights are written into the existing LayoutParams objects without calling
		// setLayoutParams. They take effect at the next layout pass, which is the first one when
		// this runs during setup. If the views were already laid out, a layout request would be
		// needed before the change shows.
		LayoutParams scoreSize = hintPanel.getLayoutParams();
		scoreSize.height = currentBeat;
		// The keyboard, the note-name keyboard and the keyboard cover all get bannerHeight, so the
		// cover stays exactly as tall as the keys beneath it.
		LayoutParams keyboardSize = keyboardContainer.getLayoutParams();
		keyboardSize.height = bannerHeight;
		LayoutParams keyboardSize2 = exitContainer.getLayoutParams();
		keyboardSize2.height = bannerHeight;
		LayoutParams coverSize = bottomBar2.getLayoutParams();
		coverSize.height = bannerHeight;


		beatLabel = (TextView)findViewById(R.id.tvFirstKeyName);

		// There are 35 white keys, added from lowest to highest id. Their positions in noteViews
		// are what keyViews relies on below.
		ImageView key1 = findViewById(R.id.ivWhiteKey1);
		this.noteViews.add(key1);
		ImageView key2 = findViewById(R.id.ivWhiteKey2);
		this.noteViews.add(key2);
		ImageView key3 = findViewById(R.id.ivWhiteKey3);
		this.noteViews.add(key3);
		ImageView key4 = findViewById(R.id.ivWhiteKey4);
		this.noteViews.add(key4);
		ImageView key5 = findViewById(R.id.ivWhiteKey5);
		this.noteViews.add(key5);
		ImageView key6 = findViewById(R.id.ivWhiteKey6);
		this.noteViews.add(key6);
		ImageView key7 = findViewById(R.id.ivWhiteKey7);
		this.noteViews.add(key7);
		ImageView key8 = findViewById(R.id.ivWhiteKey8);
		this.noteViews.add(key8);
		ImageView key9 = findViewById(R.id.ivWhiteKey9);
		this.noteViews.add(key9);
		ImageView key10 = findViewById(R.id.ivWhiteKey10);
		this.noteViews.add(key10);
		ImageView key11 = findViewById(R.id.ivWhiteKey11);
		this.noteViews.add(key11);
		ImageView key12 = findViewById(R.id.ivWhiteKey12);
		this.noteViews.add(key12);
		ImageView key13 = findViewById(R.id.ivWhiteKey13);
		this.noteViews.add(key13);
		ImageView key14 = findViewById(R.id.ivWhiteKey14);
		this.noteViews.add(key14);
		ImageView key15 = findViewById(R.id.ivWhiteKey15);
		this.noteViews.add(key15);
		ImageView key16 = findViewById(R.id.ivWhiteKey16);
		this.noteViews.add(key16);
		ImageView key17 = findViewById(R.id.ivWhiteKey17);
		this.noteViews.add(key17);
		ImageView key18 = findViewById(R.id.ivWhiteKey18);
		this.noteViews.add(key18);
		ImageView key19 = findViewById(R.id.ivWhiteKey19);
		this.noteViews.add(key19);
		ImageView key20 = findViewById(R.id.ivWhiteKey20);
		this.noteViews.add(key20);
		ImageView key21 = findViewById(R.id.ivWhiteKey21);
		this.noteViews.add(key21);
		ImageView key22 = findViewById(R.id.ivWhiteKey22);
		this.noteViews.add(key22);
		ImageView key23 = findViewById(R.id.ivWhiteKey23);
		this.noteViews.add(key23);
		ImageView key24 = findViewById(R.id.ivWhiteKey24);
		this.noteViews.add(key24);
		ImageView key25 = findViewById(R.id.ivWhiteKey25);
		this.noteViews.add(key25);
		ImageView key26 = findViewById(R.id.ivWhiteKey26);
		this.noteViews.add(key26);
		ImageView key27 = findViewById(R.id.ivWhiteKey27);
		this.noteViews.add(key27);
		ImageView key28 = findViewById(R.id.ivWhiteKey28);
		this.noteViews.add(key28);
		ImageView key29 = findViewById(R.id.ivWhiteKey29);
		this.noteViews.add(key29);
		ImageView key30 = findViewById(R.id.ivWhiteKey30);
		this.noteViews.add(key30);
		ImageView key31 = findViewById(R.id.ivWhiteKey31);
		this.noteViews.add(key31);
		ImageView key32 = findViewById(R.id.ivWhiteKey32);
		this.noteViews.add(key32);
		ImageView key33 = findViewById(R.id.ivWhiteKey33);
		this.noteViews.add(key33);
		ImageView key34 = findViewById(R.id.ivWhiteKey34);
		this.noteViews.add(key34);
		ImageView key35 = findViewById(R.id.ivWhiteKey35);
		this.noteViews.add(key35);

		// Touch type 1 marks white keys, 2 marks black keys and 0 marks the note-name images. Each
		// listener also receives the view it is attached to.
		for (Object item : this.noteViews) {
			ImageView view = (ImageView) item;
			view.setOnTouchListener(new NoteTouchListener(this, view, 1));
		}

		// There are 25 black keys, five for each group of seven white keys, so the 35 white keys
		// and these 25 form five octaves.
		ImageView blackKey1 = findViewById(R.id.ivBlackKey1);
		this.blackKeyViews.add(blackKey1);
		ImageView blackKey2 = findViewById(R.id.ivBlackKey2);
		this.blackKeyViews.add(blackKey2);
		ImageView blackKey3 = findViewById(R.id.ivBlackKey3);
		this.blackKeyViews.add(blackKey3);
		ImageView blackKey4 = findViewById(R.id.ivBlackKey4);
		this.blackKeyViews.add(blackKey4);
		ImageView blackKey5 = findViewById(R.id.ivBlackKey5);
		this.blackKeyViews.add(blackKey5);
		ImageView blackKey6 = findViewById(R.id.ivBlackKey6);
		this.blackKeyViews.add(blackKey6);
		ImageView blackKey7 = findViewById(R.id.ivBlackKey7);
		this.blackKeyViews.add(blackKey7);
		ImageView blackKey8 = findViewById(R.id.ivBlackKey8);
		this.blackKeyViews.add(blackKey8);
		ImageView blackKey9 = findViewById(R.id.ivBlackKey9);
		this.blackKeyViews.add(blackKey9);
		ImageView blackKey10 = findViewById(R.id.ivBlackKey10);
		this.blackKeyViews.add(blackKey10);
		ImageView blackKey11 = findViewById(R.id.ivBlackKey11);
		this.blackKeyViews.add(blackKey11);
		ImageView blackKey12 = findViewById(R.id.ivBlackKey12);
		this.blackKeyViews.add(blackKey12);
		ImageView blackKey13 = findViewById(R.id.ivBlackKey13);
		this.blackKeyViews.add(blackKey13);
		ImageView blackKey14 = findViewById(R.id.ivBlackKey14);
		this.blackKeyViews.add(blackKey14);
		ImageView blackKey15 = findViewById(R.id.ivBlackKey15);
		this.blackKeyViews.add(blackKey15);
		ImageView blackKey16 = findViewById(R.id.ivBlackKey16);
		this.blackKeyViews.add(blackKey16);
		ImageView blackKey17 = findViewById(R.id.ivBlackKey17);
		this.blackKeyViews.add(blackKey17);
		ImageView blackKey18 = findViewById(R.id.ivBlackKey18);
		this.blackKeyViews.add(blackKey18);
		ImageView blackKey19 = findViewById(R.id.ivBlackKey19);
		this.blackKeyViews.add(blackKey19);
		ImageView blackKey20 = findViewById(R.id.ivBlackKey20);
		this.blackKeyViews.add(blackKey20);
		ImageView blackKey21 = findViewById(R.id.ivBlackKey21);
		this.blackKeyViews.add(blackKey21);
		ImageView blackKey22 = findViewById(R.id.ivBlackKey22);
		this.blackKeyViews.add(blackKey22);
		ImageView blackKey23 = findViewById(R.id.ivBlackKey23);
		this.blackKeyViews.add(blackKey23);
		ImageView blackKey24 = findViewById(R.id.ivBlackKey24);
		this.blackKeyViews.add(blackKey24);
		ImageView blackKey25 = findViewById(R.id.ivBlackKey25);
		this.blackKeyViews.add(blackKey25);
		for (Object item : this.blackKeyViews) {
			ImageView view = (ImageView) item;
			view.setOnTouchListener(new NoteTouchListener(this, view, 2));
		}

		// All keys in keyboard order, white and black interleaved
		this.keyViews.add(this.noteViews.get(0));
		// Together with the white key added just above, this follows the piano pattern for each
		// 12-key octave: white, black, white, black, white, white, black, white, black, white,
		// black, white. Each octave uses 7 white and 5 black keys, so octave n starts at noteViews
		// index 7n and blackKeyViews index 5n. For n = 2, keyViews index 24 is noteViews 14. Every
		// white and black key appears exactly once, 60 in all.
		this.keyViews.add(this.blackKeyViews.get(0));
		this.keyViews.add(this.noteViews.get(1));
		this.keyViews.add(this.blackKeyViews.get(1));
		this.keyViews.add(this.noteViews.get(2));
		this.keyViews.add(this.noteViews.get(3));
		this.keyViews.add(this.blackKeyViews.get(2));
		this.keyViews.add(this.noteViews.get(4));
		this.keyViews.add(this.blackKeyViews.get(3));
		this.keyViews.add(this.noteViews.get(5));
		this.keyViews.add(this.blackKeyViews.get(4));
		this.keyViews.add(this.noteViews.get(6));
		this.keyViews.add(this.noteViews.get(7));
		this.keyViews.add(this.blackKeyViews.get(5));
		this.keyViews.add(this.noteViews.get(8));
		this.keyViews.add(this.blackKeyViews.get(6));
		this.keyViews.add(this.noteViews.get(9));
		this.keyViews.add(this.noteViews.get(10));
		this.keyViews.add(this.blackKeyViews.get(7));
		this.keyViews.add(this.noteViews.get(11));
		this.keyViews.add(this.blackKeyViews.get(8));
		this.keyViews.add(this.noteViews.get(12));
		this.keyViews.add(this.blackKeyViews.get(9));
		this.keyViews.add(this.noteViews.get(13));
		this.keyViews.add(this.noteViews.get(14));
		this.keyViews.add(this.blackKeyViews.get(10));
		this.keyViews.add(this.noteViews.get(15));
		this.keyViews.add(this.blackKeyViews.get(11));
		this.keyViews.add(this.noteViews.get(16));
		this.keyViews.add(this.noteViews.get(17));
		this.keyViews.add(this.blackKeyViews.get(12));
		this.keyViews.add(this.noteViews.get(18));
		this.keyViews.add(this.blackKeyViews.get(13));
		this.keyViews.add(this.noteViews.get(19));
		this.keyViews.add(this.blackKeyViews.get(14));
		this.keyViews.add(this.noteViews.get(20));
		this.keyViews.add(this.noteViews.get(21));
		this.keyViews.add(this.blackKeyViews.get(15));
		this.keyViews.add(this.noteViews.get(22));
		this.keyViews.add(this.blackKeyViews.get(16));
		this.keyViews.add(this.noteViews.get(23));
		this.keyViews.add(this.noteViews.get(24));
		this.keyViews.add(this.blackKeyViews.get(17));
		this.keyViews.add(this.noteViews.get(25));
		this.keyViews.add(this.blackKeyViews.get(18));
		this.keyViews.add(this.noteViews.get(26));
		this.keyViews.add(this.blackKeyViews.get(19));
		this.keyViews.add(this.noteViews.get(27));
		this.keyViews.add(this.noteViews.get(28));
		this.keyViews.add(this.blackKeyViews.get(20));
		this.keyViews.add(this.noteViews.get(29));
		this.keyViews.add(this.blackKeyViews.get(21));
		this.keyViews.add(this.noteViews.get(30));

		// The last octave uses the same pattern and ends on noteViews 34 at keyViews index 59.
		// Adding key views means extending this pattern in pitch order, not appending them at the
		// end.
		this.keyViews.add(this.noteViews.get(31));
		this.keyViews.add(this.blackKeyViews.get(22));
		this.keyViews.add(this.noteViews.get(32));
		this.keyViews.add(this.blackKeyViews.get(23));
		this.keyViews.add(this.noteViews.get(33));
		this.keyViews.add(this.blackKeyViews.get(24));
		this.keyViews.add(this.noteViews.get(34));

		// There are 35 labels, the same count as noteViews.
		TextView label0 = findViewById(R.id.tvKeyName0);
		this.keyLabelViews.add(label0);
		TextView label1 = findViewById(R.id.tvKeyName1);
		this.keyLabelViews.add(label1);
		TextView label2 = findViewById(R.id.tvKeyName2);
		this.keyLabelViews.add(label2);
		TextView label3 = findViewById(R.id.tvKeyName3);
		this.keyLabelViews.add(label3);
		TextView label4 = findViewById(R.id.tvKeyName4);
		this.keyLabelViews.add(label4);
		TextView label5 = findViewById(R.id.tvKeyName5);
		this.keyLabelViews.add(label5);
		TextView label6 = findViewById(R.id.tvKeyName6);
		this.keyLabelViews.add(label6);
		TextView label7 = findViewById(R.id.tvKeyName7);
		this.keyLabelViews.add(label7);
		TextView label8 = findViewById(R.id.tvKeyName8);
		this.keyLabelViews.add(label8);
		TextView label9 = findViewById(R.id.tvKeyName9);
		this.keyLabelViews.add(label9);
		TextView label10 = findViewById(R.id.tvKeyName10);
		this.keyLabelViews.add(label10);
		TextView label11 = findViewById(R.id.tvKeyName11);
		this.keyLabelViews.add(label11);
		TextView label12 = findViewById(R.id.tvKeyName12);
		this.keyLabelViews.add(label12);
		TextView label13 = findViewById(R.id.tvKeyName13);
		this.keyLabelViews.add(label13);
		TextView label14 = findViewById(R.id.tvKeyName14);
		this.keyLabelViews.add(label14);
		TextView label15 = findViewById(R.id.tvKeyName15);
		this.keyLabelViews.add(label15);
		TextView label16 = findViewById(R.id.tvKeyName16);
		this.keyLabelViews.add(label16);
		TextView label17 = findViewById(R.id.tvKeyName17);
		this.keyLabelViews.add(label17);
		TextView label18 = findViewById(R.id.tvKeyName18);
		this.keyLabelViews.add(label18);
		TextView label19 = findViewById(R.id.tvKeyName19);
		this.keyLabelViews.add(label19);
		TextView label20 = findViewById(R.id.tvKeyName20);
		this.keyLabelViews.add(label20);
		TextView label21 = findViewById(R.id.tvKeyName21);
		this.keyLabelViews.add(label21);
		TextView label22 = findViewById(R.id.tvKeyName22);
		this.keyLabelViews.add(label22);
		TextView label23 = findViewById(R.id.tvKeyName23);
		this.keyLabelViews.add(label23);
		TextView label24 = findViewById(R.id.tvKeyName24);
		this.keyLabelViews.add(label24);
		TextView label25 = findViewById(R.id.tvKeyName25);
		this.keyLabelViews.add(label25);
		TextView label26 = findViewById(R.id.tvKeyName26);
		this.keyLabelViews.add(label26);
		TextView label27 = findViewById(R.id.tvKeyName27);
		this.keyLabelViews.add(label27);
		TextView label28 = findViewById(R.id.tvKeyName28);
		this.keyLabelViews.add(label28);
		TextView label29 = findViewById(R.id.tvKeyName29);
		this.keyLabelViews.add(label29);
		TextView label30 = findViewById(R.id.tvKeyName30);
		this.keyLabelViews.add(label30);
		TextView label31 = findViewById(R.id.tvKeyName31);
		this.keyLabelViews.add(label31);
		TextView label32 = findViewById(R.id.tvKeyName32);
		this.keyLabelViews.add(label32);
		TextView label33 = findViewById(R.id.tvKeyName33);
		this.keyLabelViews.add(label33);
		TextView label34 = findViewById(R.id.tvKeyName34);
		this.keyLabelViews.add(label34);

		// The seven note-name images are added in C, D, E, F, G, A, B order, the same order as
		// keyLabelViews2 below.
		ImageView noteNameC = findViewById(R.id.ivNoteNameC);
		this.highNotes.add(noteNameC);
		ImageView noteNameD = findViewById(R.id.ivNoteNameD);
		this.highNotes.add(noteNameD);
		ImageView noteNameE = findViewById(R.id.ivNoteNameE);
		this.highNotes.add(noteNameE);
		ImageView noteNameF = findViewById(R.id.ivNoteNameF);
		this.highNotes.add(noteNameF);
		ImageView noteNameG = findViewById(R.id.ivNoteNameG);
		this.highNotes.add(noteNameG);
		ImageView noteNameA = findViewById(R.id.ivNoteNameA);
		this.highNotes.add(noteNameA);
		ImageView noteNameB = findViewById(R.id.ivNoteNameB);
		this.highNotes.add(noteNameB);
		for (Object item : this.highNotes) {
			ImageView image = (ImageView) item;
			image.setOnTouchListener(new NoteTouchListener(this, image, 0));
		}

		// Order matters here. The solfège override below writes names by index 0 to 6, so index 0
		// must remain the C label.
		TextView label0_1 = findViewById(R.id.tvNoteNameC);
		this.keyLabelViews2.add(label0_1);
		TextView label1_1 = findViewById(R.id.tvNoteNameD);
		this.keyLabelViews2.add(label1_1);
		TextView label2_1 = findViewById(R.id.tvNoteNameE);
		this.keyLabelViews2.add(label2_1);
		TextView label3_1 = findViewById(R.id.tvNoteNameF);
		this.keyLabelViews2.add(label3_1);
		TextView label4_1 = findViewById(R.id.tvNoteNameG);
		this.keyLabelViews2.add(label4_1);
		TextView label5_1 = findViewById(R.id.tvNoteNameA);
		this.keyLabelViews2.add(label5_1);
		TextView label6_1 = findViewById(R.id.tvNoteNameB);
		this.keyLabelViews2.add(label6_1);



		int lang = AppSettings.colorKey0;
		// Solfège note names for Vietnamese and Spanish
		if ("vi".equals(getString(R.string.app_language))
				|| "es".equals(getString(R.string.app_language))) {
			((TextView) this.keyLabelViews2.get(0)).setText("Do");
			((TextView) this.keyLabelViews2.get(1)).setText("Re");
			((TextView) this.keyLabelViews2.get(2)).setText("Mi");
			((TextView) this.keyLabelViews2.get(3)).setText("Fa");
			((TextView) this.keyLabelViews2.get(4)).setText("Sol");
			((TextView) this.keyLabelViews2.get(5)).setText("La");
			((TextView) this.keyLabelViews2.get(6)).setText("Si");
		}
		tempoPanel = findViewById(R.id.loTempo);
		currentTimeText = (TextView)findViewById(R.id.tvTempoValue);
		tempoSeekBar = (SeekBar)findViewById(R.id.sbTempo);
		// Each SeekBarProgressListener gets a distinct number, 0 to 6 in this method, which tells
		// the shared listener class which bar moved.
		tempoSeekBar.setOnSeekBarChangeListener(new SeekBarProgressListener(this, 0));
		tonePanel = findViewById(R.id.loTone);
		TextView toneText = (TextView)findViewById(R.id.tvToneValue);
		toneSpinner = (Spinner)findViewById(R.id.cbTone);

		// sound controller
		soundPanel = findViewById(R.id.loSound);
		LinearLayout handsOption = findViewById(R.id.loSoundContainer);
		handsContainer = findViewById(R.id.loSoundContent);
		moreButton = findViewById(R.id.btnMore);
		featuresPanel = findViewById(R.id.loMore);
		handModeContainer = findViewById(R.id.loHandMode);
		RadioGroup handModeOption = findViewById(R.id.rgHandMode);
		clefRadioOne = findViewById(R.id.rbRightHand);
		// The ActivityClickListener numbers in this method run from 0 to 5, one per control. The
		// three hand radio buttons take 0, 1 and 2.
		clefRadioOne.setOnClickListener(new ActivityClickListener(this, 0));
		clefRadioTwo = findViewById(R.id.rbLeftHand);
		clefRadioTwo.setOnClickListener(new ActivityClickListener(this, 1));
		bothHandsRadioButton = findViewById(R.id.rbBothHands);
		bothHandsRadioButton.setOnClickListener(new ActivityClickListener(this, 2));

		LinearLayout listenToMicroRow = findViewById(R.id.loListenToMicro);
		listenToMicroSwitch = findViewById(R.id.swListenToMicro);
		optionsPanel = findViewById(R.id.loOptions);
		LinearLayout scrollingModeOption = findViewById(R.id.loOptionsContainer);
		RadioGroup scrollingModeOption1 = (RadioGroup)findViewById(R.id.rgScrollingMode);
		handLeftRadio = (RadioButton)findViewById(R.id.rbMovingCursor);
		fixedCursorRadioButton = (RadioButton)findViewById(R.id.rbFixedCursor);
		handLayout = (LinearLayout)findViewById(R.id.loStaffDisplayMode);
		bothHandsRadio = (RadioButton)findViewById(R.id.rbStaffDisplayRightHand);
		handRadioTwo = (RadioButton)findViewById(R.id.rbStaffDisplayLeftHand);
		handRadioThree = (RadioButton)findViewById(R.id.rbStaffDisplayBothHands);
		volumeRadioOne = (RadioButton)findViewById(R.id.rbWrapLines);
		noWrapLinesRadioButton = (RadioButton)findViewById(R.id.rbNoWrapLines);
		metronomeSwitch = (Switch)findViewById(R.id.swShowKeyPositions);
		colorCodedSwitch = (Switch)findViewById(R.id.swColoredNotes);
		leftPanelText = (TextView)findViewById(R.id.lblMusicNoteSizeValue);
		adProgressSeekBar = (SeekBar)findViewById(R.id.slMusicNoteSize);
		// A maximum of 3 gives four positions, 0 to 3, since the bar starts at 0.
		adProgressSeekBar.setMax(3);
		adProgressSeekBar.setOnSeekBarChangeListener(new SeekBarProgressListener(this, 1));

		musicStaffHeightValueText = (TextView)findViewById(R.id.lblMusicStaffHeightValue);
		musicStaffHeightSeekBar = (SeekBar)findViewById(R.id.slMusicStaffHeight);
		// This gives seven positions, 0 to 6.
		musicStaffHeightSeekBar.setMax(6);
		musicStaffHeightSeekBar.setOnSeekBarChangeListener(new SeekBarProgressListener(this, 2));

		quarterNoteSpaceValueText = (TextView)findViewById(R.id.lblQuarterNoteSpaceValue);
		quarterNoteSpaceSeekBar = (SeekBar)findViewById(R.id.slQuarterNoteSpace);
		// This gives 71 positions, 0 to 70.
		quarterNoteSpaceSeekBar.setMax(70);
		quarterNoteSpaceSeekBar.setOnSeekBarChangeListener(new SeekBarProgressListener(this, 3));

		gradeRadioOne = (RadioButton)findViewById(R.id.rbSheetMusicNoteNamesNone);
		gradeRadioTwo = (RadioButton)findViewById(R.id.rbSheetMusicNoteNamesCDE);
		gradeRadioThree = (RadioButton)findViewById(R.id.rbSheetMusicNoteNamesDoReMi);
		modeRadioOne = (RadioButton)findViewById(R.id.rbSheetMusicNoteNamesC4D4E4);
		modeRadioTwo = (RadioButton)findViewById(R.id.rbSheetMusicNoteNamesDo4Re4Mi4);
		beatDividerOffRadio = (RadioButton)findViewById(R.id.rbPianoKeyNamesNone);
		beatDivider1Radio = (RadioButton)findViewById(R.id.rbPianoKeyNamesCDE);
		beatDivider2Radio = (RadioButton)findViewById(R.id.rbPianoKeyNamesDoReMi);
		beatDivider3Radio = (RadioButton)findViewById(R.id.rbPianoKeyNamesC4D4E4);
		beatDivider4Radio = (RadioButton)findViewById(R.id.rbPianoKeyNamesDo4Re4Mi4);
		beatDividersNoneRadioButton = (RadioButton)findViewById(R.id.rbBeatDividersNone);
		beatDivider5Radio = (RadioButton)findViewById(R.id.rbBeatDividersQuarter);
		beatDivider6Radio = (RadioButton)findViewById(R.id.rbBeatDividersEighth);
		beatDivider7Radio = (RadioButton)findViewById(R.id.rbBeatDividersSixteenth);

		metronomeSwitch2 = (Switch)findViewById(R.id.swSimpleChordMode);
		countInSwitch = (Switch)findViewById(R.id.swSimpleOctaveMode);
		bluetoothConnectButton = (Button)findViewById(R.id.btnBluetoothConnect);

		helpPanel = findViewById(R.id.loHelp);
		ViewPager viewpager = (ViewPager)findViewById(R.id.vpHelp);
		viewpager.setAdapter(new HelpPagerAdapter(getSupportFragmentManager()));
		contextHelpPanel = (RelativeLayout)findViewById(R.id.loContextHelp);
		contextHelpWebView = (WebView)findViewById(R.id.wvContextHelpContent);
		resultContainer = findViewById(R.id.loResult);
		ImageView resultIcon = findViewById(R.id.ivStar);
		scoreText = (TextView)findViewById(R.id.lblScore);

		neededNotesText = (TextView)findViewById(R.id.lblResultValue1);
		pressedNotesText = (TextView)findViewById(R.id.lblResultValue2);
		incorrectNotesText = (TextView)findViewById(R.id.lblResultValue3);

		detailedResultButton = (Button)findViewById(R.id.btnViewDetailedResult);
		hintButton = (Button)findViewById(R.id.btnSendResult);
		// The send-result button is hidden here whatever the layout declares.
		hintButton.setVisibility(View.GONE);

		chooseClassPanel = findViewById(R.id.loJoinClass);
		classChooserGroup = findViewById(R.id.rgClassChooser);
		searchEditText = findViewById(R.id.etStudentName);

		bluetoothDevicesContainer = findViewById(R.id.loBluetoothDevices);
		bluetoothDeviceList = (ListView)findViewById(R.id.lvBluetoothDevices);
		bluetoothDevicesCover = findViewById(R.id.loBluetoothDevicesCover);
		bluetoothSearchStatusText = (TextView)findViewById(
				R.id.tvBluetoothDevicesSearchingStatus);
		bluetoothDeviceNames = new ArrayList();
		bluetoothDeviceAddresses = new ArrayList();
		// The adapter displays bluetoothDeviceAddresses and keeps that list itself, not a copy.
		// The list must be changed in place and then announced with notifyDataSetChanged. If it
		// were replaced by a new list, the view would stop following it.
		ArrayAdapter bluetoothDeviceListAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, bluetoothDeviceAddresses);
		bluetoothDeviceList.setAdapter(bluetoothDeviceListAdapter);
		bluetoothDeviceList.setOnItemClickListener(new BluetoothItemClickListener(this, 2));

		RelativeLayout randomExerciseLayout = findViewById(R.id.loRandomExercise);

		clefGText = (VerticalPaddingTextView)findViewById(R.id.tvClefG);
		clefGText.setTypeface(TextMetrics.getInstance().musiQwikFont);
		// Sets negative padding of 30% of the layout height, for example -30 for a view 100 px
		// tall. This needs a fixed pixel height. MATCH_PARENT (-1) or WRAP_CONTENT (-2) would give
		// +0.3 or +0.6 instead.
		clefGText.verticalPadding = clefGText.getLayoutParams().height * (-0.3f);
		// Clicks on the G clef and F clef use listener numbers 3 and 4.
		clefGText.setOnClickListener(new ActivityClickListener(this, 3));
		clefFText = (VerticalPaddingTextView) findViewById(R.id.tvClefF);
		clefFText.setTypeface(TextMetrics.getInstance().musiQwikFont);
		clefFText.verticalPadding = clefFText.getLayoutParams().height * (-0.3f);
		clefFText.setOnClickListener(new ActivityClickListener(this, 4));
		rangeFromText = (TextView)findViewById(R.id.tvRangeFrom);
		rangeFromSeekBar = (SeekBar)findViewById(R.id.sbRangeFrom);
		rangeToText = (TextView)findViewById(R.id.tvRangeTo);
		balanceSeekBar = (SeekBar)findViewById(R.id.sbRangeTo);
		numberOfMeasuresText = (TextView)findViewById(R.id.tvNumberOfMeasures);
		numberOfMeasuresSeekBar = (SeekBar)findViewById(R.id.sbNumberOfMeasures);

		// The range-from, range-to and number-of-measures bars take numbers 4, 5 and 6.
		rangeFromSeekBar.setOnSeekBarChangeListener(new SeekBarProgressListener(this, 4));
		balanceSeekBar.setOnSeekBarChangeListener(new SeekBarProgressListener(this, 5));
		numberOfMeasuresSeekBar.setOnSeekBarChangeListener(new SeekBarProgressListener(this, 6));

		videoPanel = findViewById(R.id.loVideoPlayer);
		videoView = findViewById(R.id.videoView);

		connectionStatusView = findViewById(R.id.tvExternalKeyboardLine1);
		// With no saved device name, the line says no cable piano is connected. Otherwise the
		// saved name is appended after a space.
		connectionStatusView.setText(AppSettings.connectedMidiDeviceName == null ? getString(R.string.no_connected_piano_with_cable) : (getString(R.string.connected_piano_with_cable) + " " + AppSettings.connectedMidiDeviceName));

		chooseMidiDeviceContainer = findViewById(R.id.loChooseMidiDevice);
		midiDeviceChooserGroup = findViewById(R.id.rgMidiDeviceChooser);
		noDevicesView = findViewById(R.id.tvNoMidiDeviceMsg);

		connectMidiDevicesButton = findViewById(R.id.btnConnectMidiDevices);
		// The button text follows the same saved name: Connect when none is stored, Disconnect
		// otherwise.
		connectMidiDevicesButton.setText(getString(AppSettings.connectedMidiDeviceName == null ? R.string.connect : R.string.disconnect));

		resetControlButtons();

		// Reconnects only when a device name is saved and the controller reports no connection, so
		// a connection that is already open is left as it is. refreshMidiState runs afterwards in
		// both cases.
		if (AppSettings.connectedMidiDeviceName != null && !MidiController.getInstance().isConnected()) {
			MidiController.getInstance().connectByName(AppSettings.connectedMidiDeviceName, false);
		}
		refreshMidiState();
	}

	/**
	 * Practice mode is control mode 2. Any other value means the screen is not in practice mode.
	 */
	public final boolean isPracticeMode() {
		return this.currentControlMode == 2;
	}

	/**
	 * Returns true when a section is chosen and it stands on its own. With more than one track (or
	 * none), the result is the section's locked flag. With exactly one track, it is true only for
	 * a section in the F clef. With no section it returns false. currentSong must be non-null
	 * whenever currentSection is, or the track count lookup throws.
	 */
	public final boolean isSingleTrackSelected() {
		if(this.currentSection != null) {
			if (this.currentSong.tracks.size() != 1) {
				return this.currentSection.locked;
			}
			return this.currentSection.key == Clef.F;
		} else {
			return false;
		}
	}
}
