/*
 * Runs the song editing screen: it takes a Score either from the song library by
 * AppSettings.songTitle or from AppSettings.newScore, draws it as lines of UIMusicStaff views in a
 * scroll view, and lays out a note keyboard, a panel of duration, accidental and edit labels, and
 * a chord symbol panel whose sizes computeScreenLayout, computeKeyLayout and placeControls derive
 * from the screen. onResume sets the title and tempo labels, then calls placeControls and
 * drawStaffs, and the y it hands to drawStaffs is kept in staffsTop for every later redraw.
 * insertChords, addTones, addGraceChords, deleteSelection and moveNotes first copy the score into
 * historyStates through keepState, and songChanged marks the song unsaved, sets Undo and Redo and
 * redraws. Playback, mixer levels and the preview of entered notes go through the score's player.
 */
package com.sc.pianosight;

import com.sc.pianosight.model.music.Accidental;
import app.notation.Harmony;
import app.notation.InstrumentTables;
import app.notation.KeySignature;
import app.notation.Measure;
import app.notation.NotationUtil;
import app.notation.Note;
import app.notation.NoteChord;
import app.notation.Score;
import app.notation.Staff;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;
import com.google.android.material.appbar.AppBarLayout;
import com.sc.pianosight.render.ui.UIKeyboardNote;
import com.sc.pianosight.render.ui.UIMusicStaff;
import com.sc.pianosightfree.R;

import app.util.AssetHelper;

import app.midi.AppSettings;
import app.midi.InterstitialAdCache;
import app.midi.ScoreHelper;
import app.midi.StaffLayout;
import app.midi.StaffLayoutManager;
import app.midi.TextMetrics;

import app.musicxml.SongLibrary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import layout.Column;
import layout.Line;
import layout.ScoreSheet;

import app.ui2.DialogClickListener;
import app.ui2.BaseActivity;
import app.ui2.DismissDialogListener;
import app.ui2.MultiTouchHandler;
import app.ui2.SongEditingTouchListener;
import ui.MixerSeekBarListener;

import app.core.AppComponents;
import app.callback.ScreenCallback;
import app.callbacks.ActionCallback;
import app.dialog.ConfirmDeleteListener;
import ads.AdRequestBuilder;
import ads.BannerAdRequest;
import ads.BannerAdSize;
import ads.BannerAdView;

public class SongEditingActivity extends BaseActivity
{
	/**
	 * The eighteen note keys; onCreate puts them into keyNoteViews in this order, and that list
	 * index is the key number keyPitch, labelNoteKeys and placeControls work with.
	 */
	public UIKeyboardNote noteKey0;
	public UIKeyboardNote noteKey1;
	public UIKeyboardNote noteKey2;
	public UIKeyboardNote noteKey3;
	public UIKeyboardNote noteKey4;
	public UIKeyboardNote noteKey5;
	public UIKeyboardNote noteKey6;
	public UIKeyboardNote noteKey7;
	public UIKeyboardNote noteKey8;
	public UIKeyboardNote noteKey9;
	public UIKeyboardNote noteKey10;
	public UIKeyboardNote noteKey11;
	public UIKeyboardNote noteKey12;
	public UIKeyboardNote noteKey13;
	public UIKeyboardNote noteKey14;
	public UIKeyboardNote noteKey15;
	public UIKeyboardNote noteKey16;
	public UIKeyboardNote noteKey17;
	/**
	 * Fifteen note name labels, kept in noteNameViews; labelNoteKeys picks one for each pitch key
	 * by index and sets its place and text.
	 */
	public TextView noteName0;
	public TextView noteName1;
	public TextView noteName2;
	public TextView noteName3;
	public TextView noteName4;
	public TextView noteName5;
	public TextView noteName6;
	public TextView noteName7;
	public TextView noteName8;
	public TextView noteName9;
	public TextView noteName10;
	public TextView noteName11;
	public TextView noteName12;
	public TextView noteName13;
	public TextView noteName14;
	/**
	 * Duration labels, the longest last; in controlViews they take indexes 1 to 7, which newEntry
	 * turns into NoteChord.durations[7 - i], so timing1 at index 7 reads durations[0].
	 */
	public TextView timing64;
	public TextView timing32;
	public TextView timing16;
	public TextView timing8;
	public TextView timing4;
	public TextView timing2;
	public TextView timing1;
	/**
	 * Labels of the control panel; dot, triplet, the accidentals and replace are read through
	 * isHighlighted when a note is entered or pasted.
	 */
	public TextView dotLabel;
	public TextView tripletLabel;
	public TextView sharpLabel;
	public TextView flatLabel;
	public TextView naturalLabel;
	public TextView noneLabel;
	public TextView shiftLabel;
	public TextView replaceLabel;
	public TextView copyLabel;
	public TextView pasteLabel;
	public TextView chordLabel;
	public TextView slurLabel;
	public TextView backspaceLabel;
	/**
	 * The seven root letters of the chord symbol panel; refreshChordLetters rewrites their text
	 * for the slash and accidental choice.
	 */
	public TextView letterC;
	public TextView letterD;
	public TextView letterE;
	public TextView letterF;
	public TextView letterG;
	public TextView letterA;
	public TextView letterB;
	public TextView chordSharpLabel;
	public TextView chordFlatLabel;
	public TextView chordNoneLabel;
	public TextView slashLabel;
	/**
	 * Chord kinds, split by onCreate into qualityViews (nine), extensionViews (nine) and
	 * actionViews (eight with toKeyboardLabel), the panel's second to fourth rows.
	 */
	public TextView majorChord;
	public TextView minorChord;
	public TextView augmentedChord;
	public TextView diminishedChord;
	public TextView seventhChord;
	public TextView minorSeventhChord;
	public TextView majorSeventhChord;
	public TextView diminishedSeventhChord;
	public TextView augmentedSeventhChord;
	public TextView halfDiminishedChord;
	public TextView minorMajorSeventhChord;
	public TextView sixthChord;
	public TextView minorSixthChord;
	public TextView ninthChord;
	public TextView minorNinthChord;
	public TextView majorNinthChord;
	public TextView eleventhChord;
	public TextView majorEleventhChord;
	public TextView toKeyboardLabel;
	public TextView minorEleventhChord;
	public TextView thirteenthChord;
	public TextView majorThirteenthChord;
	public TextView minorThirteenthChord;
	public TextView sus2Chord;
	public TextView sus4Chord;
	public TextView deleteChord;

	/**
	 * The banner's container, filled by loadAd only when sync is off.
	 */
	public RelativeLayout adContainer;
	public RelativeLayout alphaBackground;
	public ScrollView scrollView;
	public AbsoluteLayout scrollViewContent;
	public TextView songNameLabel;
	public TextView extraInfoLabel;
	public TextView composerNoteLabel;
	public ImageButton saveButton;
	public Button editButton;
	public boolean canEdit;
	public AbsoluteLayout contentRootView;
	public BannerAdView adView;
	public ScrollView soundPanelScroll;

	public LinearLayout soundPanel;
	public RelativeLayout controlPanel;
	public TextView graceNoteType;
	public LinearLayout upDownLayout;
	public LinearLayout goToMeasureLayout;
	public EditText measureNumberInput;
	public LinearLayout layerContainer;
	public TextView layer1Label;
	public TextView layer2Label;
	public LinearLayout graceNoteContainer;
	public AbsoluteLayout controlView;
	public AbsoluteLayout chordView;
	/**
	 * isPlaying is written only through setPlaying; the play, undo, redo and edit buttons follow
	 * it.
	 */
	public boolean playbackPending;
	public boolean isPlaying;
	public boolean isDragging;
	/**
	 * Set by songChanged and cleared by btnSavePressed; confirmLeave closes the screen at once
	 * while it is false and asks first while it is true.
	 */
	public boolean hasUnsavedChanges;
	public TextView tempoTitleLabel;
	public TextView tempoValueLabel;
	public ImageButton playButton;
	public ImageButton undoButton;
	public ImageButton redoButton;
	/**
	 * Views and state lists, all created in onCreate before the score is loaded.
	 */
	public ArrayList keyNoteViews;
	public ArrayList noteNameViews;
	public ArrayList pendingEdits;
	/**
	 * Labels that clearSelection paints back to neutralColor before emptying the list.
	 */
	public ArrayList selectedViews;
	/**
	 * Copies of the score; see historyIndex for how Undo and Redo move through it.
	 */
	public ArrayList historyStates;
	/**
	 * Mixer levels 0 to 100: index 0 the metronome, then one per unlocked staff, and a last one
	 * for chord symbols once btnSoundPressed finds any.
	 */
	public ArrayList soundLevels;
	/**
	 * The twenty control labels: indexes 0 to 9 form the top row and 10 to 19 the row under it in
	 * placeControls.
	 */
	public ArrayList controlViews;
	public int touchMode;
	/**
	 * Display density, copied into AppSettings.screenDensity in onCreate; every dp size here is
	 * multiplied by it.
	 */
	public static float density;

	/**
	 * The chord root accidental; anything but NONE and SHARP shows as "b" in refreshChordLetters.
	 */
	public Accidental selectedAccidental;
	public boolean slashMode;
	/**
	 * One staff view per track for each line, line after line, so the view at index i shows track
	 * i % tracks.size() and each line starts at a multiple of the track count.
	 */
	public ArrayList staffViews;

	public Score score;
	public boolean isPortrait;
	public boolean isLargeScreen;
	public int screenWidth;
	public int screenHeight;
	/**
	 * Pixel sizes set once in onCreate from dp values: with density 2 the portrait control height
	 * is 380 and the first staff loses 120 px to track names.
	 */
	public static int portraitControlHeight;
	public static int landscapeControlHeight;
	public static int firstStaffTrackNamesWidth;
	public static int otherStaffTrackNamesWidth;
	public static int screenMargin;
	public static int portraitStaffWidth;
	public static int landscapeStaffWidth;
	/**
	 * The banner height in pixels: 90dp on large screens and 50dp otherwise in onCreate, then the
	 * adaptive banner's own height once loadAd runs.
	 */
	public int adHeight = 0;
	/**
	 * The index into staffViews of the staff tapped last, -1 before any tap; selectedStaff reads
	 * it.
	 */
	public int selectedIndex;

	/**
	 * Set to the running screen in onCreate.
	 */
	public static SongEditingActivity instance;

	// The grace type the note keys enter: 1 none (plain notes), 2 acciaccatura, 3 appoggiatura.
	public int layoutMode;

	/**
	 * The note key font, loaded from assets, and the symbol font shared through TextMetrics for
	 * durations, accidentals and the grace type label.
	 */
	public Typeface noteTypeface;
	public Typeface symbolTypeface;
	public ArrayList letterViews;
	public ArrayList qualityViews;
	public ArrayList extensionViews;
	public ArrayList actionViews;
	/**
	 * The chord symbol the panel builds; setChordSymbol stores this object in the last selected
	 * chord.
	 */
	public Harmony chordInput;
	// Note keyboard state: the staff layout it serves, the octave shown and the toggled labels.
	public boolean dualStaffMode;
	public boolean splitStaffMode;
	public boolean trebleOctaveUp;
	public boolean bassOctaveUp;
	/**
	 * In the one-row layout each page moves the pitch keys seven steps up (see keyPitch).
	 */
	public int octavePage;
	// 1 enters a chord for each note key, 2 (with Shift) adds the key's note to the selected chord.
	public int notationMode = 1;
	// The selection: the chords of one staff and layer, in order, and the bar they are in (or the
	// bar tapped when it has no chord in the layer); the chords that Copy took; the y of the staffs;
	// the chord symbol label of each chord shown.
	public final ArrayList selectedChords = new ArrayList();
	/**
	 * The bar the selection is in, or the bar tapped; play starts at its first chord and playNotes
	 * takes its key and clef.
	 */
	public Measure selectedMeasure;
	public final ArrayList copiedChords = new ArrayList();
	/**
	 * The y the staffs start at; selectNotes and songChanged redraw from it,
	 * onConfigurationChanged too.
	 */
	public int staffsTop;
	public final HashMap chordSymbolViews = new HashMap();
	// historyStates holds copies of the song taken before each edit; the first historyIndex are
	// the states Undo goes back to, the ones after them what Redo brings back.
	public int historyIndex;
	// The options menu's titles, loaded in onCreate; an item's id is its place among them.
	public final ArrayList menuTitles = new ArrayList();
	public boolean firstLabelSelected;
	/**
	 * Labels lit through toggleLabel, in the order they were lit.
	 */
	public final ArrayList highlightedTabs = new ArrayList();

	/**
	 * Enables or disables an image button and sets its picture; a disabled button gets a mutated
	 * copy of the drawable tinted light gray with SRC_IN, so the tint does not reach other users
	 * of the same resource drawable.
	 */
	public static void setButtonState(Context context, boolean Enabled, ImageButton SubBtn, int PictureId)
	{
		SubBtn.setEnabled(Enabled);
		android.graphics.drawable.Drawable imgDrawable = context.getResources().getDrawable(PictureId);
		if (!Enabled)
		{
			if (imgDrawable == null)
			{
				imgDrawable = null;
			}
			else
			{
				// mutate() gives this drawable its own state before the color filter is set.
				imgDrawable = imgDrawable.mutate();
				imgDrawable.setColorFilter(Color.LTGRAY, android.graphics.PorterDuff.Mode.SRC_IN);
			}
		}
		SubBtn.setImageDrawable(imgDrawable);
	}

	public final int dimColor = Color.rgb(190, 190, 190);
	/**
	 * isHighlighted treats a label as lit only when its background is a ColorDrawable of exactly
	 * this color; neutralColor is the unlit background.
	 */
	public final int highlightColor = Color.rgb(0, 162, 232);
	public final int neutralColor = Color.rgb(211, 211, 211);

	/**
	 * Starting state: plain note entry (layoutMode 1), no chord root accidental, portrait, and no
	 * staff tapped.
	 */
	public SongEditingActivity()
	{
		super(1);
		layoutMode = 1;
		selectedAccidental = Accidental.NONE;
		isPortrait = true;
		selectedIndex = -1;

	}

	/**
	 * Done: with no score the screen just closes. Otherwise playback stops, and the bars are
	 * checked for one whose notes do not fill its time; the first found is reported by a dialog,
	 * and with none found confirmLeave decides whether to ask about saving.
	 */
	public void btnDonePressed(View v)
	{
		if (score == null)
		{
			finish();
			return;
		}
		if (isPlaying)
		{
			setPlaying(false);
			soundPanelScroll.setVisibility(View.GONE);
		}
		// The staff with the most bars; its bar count bounds the scan below.
		Staff i = null;
		for (Iterator iterator = score.tracks.iterator(); iterator.hasNext();)
		{
			Staff staff = (Staff)iterator.next();
			if (i == null || staff.bars.size() > i.bars.size())
				i = staff;
		}
		// look for the first measure whose notes don't fill its length
		int j;
		boolean flag = false;
		// The last bar of every staff is left out: j stops before the longest staff's last bar,
		// and the skip below drops any bar that is the last of its own staff.
		for (j = 0; j < i.bars.size() - 1; j++)
		{
			for (Iterator iterator = score.tracks.iterator(); iterator.hasNext();)
			{
				Staff staff1 = (Staff)iterator.next();
				if (j + 1 >= staff1.bars.size())
					continue;
				Measure measure = (Measure)staff1.bars.get(j);
				short s = measure.timeSignature.getTicks();
				int k = 0;
				NoteChord note;
				// The increment clause adds each chord's length after the body fetches it, so k
				// ends as the total length of the bar's first layer.
				for (Iterator iterator1 = measure.notes.iterator(); iterator1.hasNext(); k += note.getLength())
				{
					note = (NoteChord)iterator1.next();
				}

				// An empty bar passes; only a bar with some notes that fall short of the time's
				// ticks is reported.
				if (measure.notes.size() > 0 && k < s)
				{
					flag = true;
					break;
				}
				k = 0;
				NoteChord note1;
				// The same sum for the second layer, which this class keeps in graceNotes (reflow
				// and selectNotes use it as layer 2).
				for (Iterator iterator2 = measure.graceNotes.iterator(); iterator2.hasNext(); k += note1.getLength())
				{
					note1 = (NoteChord)iterator2.next();
				}

				if (measure.graceNotes.size() > 0 && k < s)
				{
					flag = true;
					break;
				}
			}
			if (flag)
				break;
		}
		if (!flag)
			j = -1;
		// The message shows the 1-based measure: a short bar at j = 2 is reported as measure 3.
		if (j != -1)
		{
			AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
			confirmDialog.setTitle(getString(R.string.question_fix));
			confirmDialog.setMessage(String.format(getString(R.string.measure_not_full_beat), new Object[] {
				Integer.valueOf(j + 1)
			}));
			confirmDialog.setCancelable(true);
			// The button labelled with the fix text only dismisses, leaving the user on the
			// screen; the Ignore button goes to DialogClickListener with code 0.
			confirmDialog.setNegativeButton(getString(R.string.question_fix), new DismissDialogListener(6));
			confirmDialog.setPositiveButton(getString(R.string.question_ignore), new DialogClickListener(this, 0));
			confirmDialog.create().show();
		}
		else
		{
			// Every checked bar is full or empty.
			confirmLeave();
			return;
		}
	}

	/**
	 * Shows the overlay only for a loaded, titled song that is not playing.
	 */
	public void btnEditPressed(View view)
	{
		if (score != null && score.title != null && !isPlaying)
		{
			alphaBackground.setVisibility(View.VISIBLE);
		}
	}

	public void btnFirstMeasurePressed(View view)
	{
		goToMeasure(0);
	}

	/**
	 * Takes a 1-based measure number: "12" scrolls to measure index 11. Zero and negatives do
	 * nothing; text that is not a short number throws and is swallowed, so the panel stays open.
	 */
	public void btnGoToPressed(View view)
	{
		try
		{
			short i = Short.parseShort(measureNumberInput.getText().toString());
			if (i > 0)
			{
				i--;
				if (i == -1)
					score.maxBarCount();
				goToMeasure(i);
			}
		}
		catch (Exception ex) { }
	}

	/**
	 * The last measure of the longest track, as maxBarCount counts them.
	 */
	public void btnLastMeasurePressed(View view)
	{
		goToMeasure(score.maxBarCount() - 1);
	}

	/**
	 * Play toggles playback of a titled song; starting first preloads an interstitial when sync is
	 * off, and checks the music stream volume.
	 */
	public void btnPlayPressed(View view)
	{
		if (score != null && score.title != null)
		{
			if (!isPlaying)
			{
				if (!ScoreHelper.isSyncEnabled())
				{
					InterstitialAdCache.loadAd();
				}
			}
			AudioManager audioManager = (AudioManager) AppSettings.appContext.getSystemService(Context.AUDIO_SERVICE);
			// This is the current music-stream volume. At 0 a start returns before panels or
			// the playing state change; stopping still goes ahead.
			int mediaMaxVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (mediaMaxVolume == 0 && !isPlaying)
			{
				ScoreHelper.showMessageDialog(this, "The media sound volume is 0. Please increase the media sound volume to listen to the song.", null);
				return;
			}
			// The edit panels close whether playback starts or stops.
			view.requestFocus();
			hideEditPanels();
			setPlaying(!isPlaying);
			if (isPlaying)
			{
				// The song plays from the selected measure (from the first when none is selected),
				// each staff at the level of its row in the sound panel: a locked staff (a
				// keyboard's second) at the level of the staff before it.
				NoteChord start = selectedMeasure == null || selectedMeasure.notes.isEmpty() ? null : (NoteChord)selectedMeasure.notes.get(0);
				// When createPlayer returns null no levels are set and nothing is prepared, though
				// the screen stays in the playing state.
				if (score.createPlayer(null, start, null, null, false) != null)
				{
					// The level list has the metronome first, then one per track: tracks treble,
					// bass (locked), violin take rows 1, 1 and 2, so levels are [s0, s1, s1, s2]
					// from soundLevels.
					ArrayList levels = new ArrayList();
					levels.add(soundLevels.get(0));
					int row = 0;
					for (Object staff : score.tracks)
						levels.add(soundLevels.get(((Staff)staff).locked ? row : ++row));
					score.player.trackLevels = levels;
					score.player.preparePlayback();
				}
			}
			else
			{
				// Stopping: setPlaying(false) stops the player and sets Undo and Redo again, and
				// the sound and go-to panels close.
				setPlaying(false);
				soundPanelScroll.setVisibility(View.GONE);
				soundPanelScroll.setVisibility(View.GONE);
				goToMeasureLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Redo moves historyIndex one on and restores that state; with states [before1, before2,
	 * current] and index 1, Redo restores current at index 2.
	 */
	public void btnRedoPressed(View view)
	{
		hideEditPanels();
		soundPanelScroll.setVisibility(View.GONE);
		restoreState(++historyIndex);
	}

	/**
	 * Saves the song, then marks it saved and greys the save button until the next edit.
	 */
	public void btnSavePressed(View view)
	{
		if (score != null && score.title != null)
		{
			SongLibrary.saveSong(score, null, true);
			hasUnsavedChanges = false;
			saveButton.setEnabled(false);
			setButtonState(AppSettings.appContext, hasUnsavedChanges, saveButton, R.drawable.save);
		}
	}

	/**
	 * Toggles the mixer; every opening rebuilds its rows from soundLevels, so the rows follow the
	 * current staffs.
	 */
	public void btnSoundPressed(View view)
	{
		if (soundPanelScroll.getVisibility() == View.VISIBLE)
		{
			soundPanelScroll.setVisibility(View.GONE);
		}
		else
		{
			soundPanelScroll.setVisibility(View.VISIBLE);
			soundPanel.removeAllViews();
			// One row per unlocked staff; a locked staff shares the level of the staff before it
			// (see btnPlayPressed).
			ArrayList arraylist = score.unlockedStaves();
			// a chord slider is added when any note carries a chord symbol
			boolean flag = false;
outerloop:
			for (Iterator iterator = score.tracks.iterator(); iterator.hasNext();)
			{
				Staff staff = (Staff)iterator.next();
				for (Iterator iterator1 = staff.bars.iterator(); iterator1.hasNext();)
				{
					Measure measure = (Measure)iterator1.next();
					for (Iterator iterator2 = measure.notes.iterator(); iterator2.hasNext();)
					{
						NoteChord note = (NoteChord)iterator2.next();
						if (note.chordSymbol == null)
							continue;
						flag = true;
						break outerloop;
					}
				}
			}

			// The chord level is added once, at 100, the first time chord symbols are found; the
			// size check keeps it from being added again, and with no symbols a kept chord level
			// is not shown.
			if (flag && soundLevels.size() == arraylist.size() + 1)
				soundLevels.add(Integer.valueOf(100));
			// Rows: the metronome, the unlocked staffs, and Chord when symbols exist; with two
			// unlocked staffs and symbols that is four rows over soundLevels [0, 100, 100, 100].
			int i = flag ? arraylist.size() + 2 : arraylist.size() + 1;
			for (int j = 0; j < i; j++)
			{
				LinearLayout lineLayout = new LinearLayout(AppSettings.appContext);
				LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				int k = (int)(10F * density);
				lineParams.setMargins(k, k, 0, k);
				lineLayout.setLayoutParams(lineParams);
				soundPanel.addView(lineLayout, j);
				if (j == 0)
				{
					View metronomeImage = new ImageView(this);
					metronomeImage.setBackgroundResource(R.drawable.metronome);
					LinearLayout.LayoutParams metronomeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					metronomeParams.setMarginEnd((int)(26F * AppSettings.screenDensity));
					metronomeImage.setLayoutParams(metronomeParams);
					lineLayout.addView(metronomeImage);
				}
				else
				{
					TextView instrLabel = new TextView(getApplicationContext());
					instrLabel.setLayoutParams(new LinearLayout.LayoutParams((int)(50F * density), (int)(20F * density)));
					instrLabel.setTextColor(Color.BLACK);
					// Rows 1 to n show the staff's instrument abbreviation; the row after them is
					// the chord row.
					instrLabel.setText(j <= arraylist.size() ? InstrumentTables.abbreviationOf(((Staff)arraylist.get(j - 1)).instrument) : "Chord");
					instrLabel.setTextSize(1, 12F);
					lineLayout.addView(instrLabel);
				}
				SeekBar seekBar = new SeekBar(AppSettings.appContext);
				seekBar.setLayoutParams(new LinearLayout.LayoutParams((int)(150F * density), (int)(20F * density)));
				seekBar.setMax(100);
				// Row j shows soundLevels[j], and its listener gets j so the level it changes is
				// the same one.
				seekBar.setProgress(((Integer) soundLevels.get(j)).intValue());
				lineLayout.addView(seekBar);
				seekBar.setOnSeekBarChangeListener(new MixerSeekBarListener(this, j, 1));
			}
		}
	}

	/**
	 * Undo: with two edits kept as [before1, before2] and index 2, the current song is added as a
	 * third state, index drops to 1, and before2 is restored; a second Undo restores before1.
	 */
	public void btnUndoPressed(View view)
	{
		hideEditPanels();
		soundPanelScroll.setVisibility(View.GONE);
		// The song as it is is kept for Redo before the first step back.
		if (historyIndex == historyStates.size())
			historyStates.add(new Score(score));
		restoreState(--historyIndex);
	}

	/**
	 * Undo and redo are disabled while playing. Stopping stops the song's player, sets them again by
	 * what there is to undo and redo, and hides the sound panel; the edit button text is cleared
	 * while playing.
	 */
	public final void setPlaying(boolean playing)
	{
		isPlaying = playing;
		if (playing)
		{
			setButtonState(AppSettings.appContext, false, undoButton, R.drawable.undo);
			setButtonState(AppSettings.appContext, false, redoButton, R.drawable.redo);
		}
		else
		{
			// The player exists only once createPlayer or playNotes has made one.
			if (score.player != null)
				score.player.stopPlayback();
			setHistoryButtons();
			soundPanelScroll.setVisibility(View.GONE);
		}
		playButton.setImageDrawable(AppSettings.appContext.getResources().getDrawable(isPlaying ? R.drawable.pause : R.drawable.play));
		editButton.setText(isPlaying ? "" : "---");
	}

	/**
	 * Puts the labels in selectedViews back to the unlit color and empties the list.
	 */
	public final void clearSelection()
	{
		for (Iterator iterator = selectedViews.iterator(); iterator.hasNext(); )
		{
			TextView textView = (TextView)iterator.next();
			textView.setBackgroundColor(neutralColor);
		}

		selectedViews.clear();
	}

	/**
	 * Relabels the seven root letters (letterViews 0 to 6): each reads "/" in slash mode, then the
	 * step name, then "#" for SHARP or "b" for any other accidental but NONE.
	 */
	public final void refreshChordLetters()
	{
		for (int i = 0; i < 7; i++)
		{
			String s = AssetHelper.builderOf(slashMode ? "/" : "").append(Harmony.STEP_NAMES[i]).toString();
			if (selectedAccidental != Accidental.NONE)
			{
				s = AssetHelper.builderOf(s).append(selectedAccidental == Accidental.SHARP ? "#" : "b").toString();
			}
			((TextView)letterViews.get(i)).setText(s);
		}
	}

	/**
	 * The grace type label shows one symbol font character per layoutMode (values other than 1 and
	 * 3 show the same one as 2); the keys are then relabelled, which must follow their placing, as
	 * labelNoteKeys reads each key's layout params.
	 */
	public final void applyGraceNoteLabel()
	{
		int mode = layoutMode;
		// symbol character shown for the current layout mode
		int glyph = mode != 1 ? (mode == 3 ? 161 : 162) : 89;
		graceNoteType.setText("" + (char)glyph);
		KeySignature keySignature = score.keySignature;
		labelNoteKeys(keySignature);
	}

	/**
	 * The same steps as applyGraceNoteLabel; placeControls calls this one on large screens and the
	 * other one otherwise.
	 */
	public final void refreshGraceNoteLabel()
	{
		int mode = layoutMode;
		// symbol character shown for the current layout mode
		int glyph = mode != 1 ? (mode == 3 ? 161 : 162) : 89;
		graceNoteType.setText("" + (char)glyph);
		KeySignature keySignature = score.keySignature;
		labelNoteKeys(keySignature);
	}

	/**
	 * Leaving with unsaved changes asks first, with the auto-save or the manual-save message; each
	 * OK goes to DialogClickListener with its own code, 1 or 2.
	 */
	public final void confirmLeave()
	{
		if (!hasUnsavedChanges)
		{
			finish();
		}
		else if (AppSettings.autoSave)
		{
			AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
			confirmDialog.setTitle(getString(R.string.leave));
			confirmDialog.setMessage(getString(R.string.leave_screen_auto_save));
			confirmDialog.setCancelable(true);
			confirmDialog.setNegativeButton(getString(R.string.question_cancel), new DismissDialogListener(7));
			confirmDialog.setPositiveButton(getString(R.string.question_ok), new DialogClickListener(this, 1));
			confirmDialog.create().show();
		}
		else
		{
			AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
			confirmDialog.setTitle(getString(R.string.leave));
			confirmDialog.setMessage(getString(R.string.leave_screen_manual_save));
			confirmDialog.setCancelable(true);
			confirmDialog.setNegativeButton(getString(R.string.question_cancel), new DismissDialogListener(8));
			confirmDialog.setPositiveButton(getString(R.string.question_ok), new DialogClickListener(this, 2));
			confirmDialog.create().show();
		}
	}

	/**
	 * Overridden without calling super, so the system Back key does not close this screen; Done
	 * leads through btnDonePressed and confirmLeave.
	 */
	@Override
	public final void onBackPressed()
	{
	}

	/**
	 * A rotation recomputes sizes, reloads the banner for the new width when ads show, places the
	 * controls and redraws the staffs from staffsTop; a change that keeps the orientation does
	 * nothing more.
	 */
	@Override
	public final void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// With no song loaded the song list screen is started instead.
		if (score == null)
		{
			startActivity(new Intent(this, SongsActivity.class));
			return;
		}
		boolean portrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
		if (portrait != isPortrait)
		{
			isPortrait = portrait;
		}
		else
		{
			return;
		}
		// isPortrait must already hold the new orientation here, as computeScreenLayout and
		// computeKeyLayout choose their rows by it.
		computeScreenLayout();
		if (!ScoreHelper.isSyncEnabled())
		{
			loadAd();
		}
		placeControls();
		drawStaffs(staffsTop);
	}

	/**
	 * Fits the sound panel, the title labels and the staffs to the screen, and places the note keys
	 * and the label keys of the control panel in their rows: two rows of keys on a tablet or in
	 * portrait, one row on a phone in landscape.
	 */
	public final void placeControls()
	{
		// Two rows of note keys on large screens or in portrait; keyPitch and labelNoteKeys read
		// these two flags.
		splitStaffMode = isLargeScreen;
		dualStaffMode = isPortrait;
		// The chord symbol panel as its touch listener reads it: 11 root labels in the first row
		// (34dp tall), then rows of 9, 9 and 8 kinds.
		ArrayList[] chordRows = { letterViews, qualityViews, extensionViews, actionViews };
		for (int row = 0; row < chordRows.length; row++)
		{
			for (int i = 0; i < chordRows[row].size(); i++)
			{
				AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)((View)chordRows[row].get(i)).getLayoutParams();
				// Row 0 has 11 wide labels and the other rows 9 narrow ones; with screenWidth 1080
				// and keyGap 4 the wide width is 1040 / 11 = 94 and the narrow one 1048 / 9 = 116.
				params.width = row == 0 ? wideKeyWidth : narrowKeyWidth;
				// The remainder of the division starts the row, so the last label ends at the
				// screen's edge: wide labels sit at 6 + 98 * i, and the eleventh ends at 986 + 94
				// = 1080.
				params.x = (row == 0 ? wideKeyRemainder : narrowKeyRemainder) + (params.width + keyGap) * i;
				params.y = (int)(density * 34F * row);
				params.height = (int)(density * 32F);
			}
		}
		// Key and control widths come from screenWidth and keyGap, which computeScreenLayout sets
		// before this.
		computeKeyLayout();
		((AbsoluteLayout.LayoutParams)soundPanelScroll.getLayoutParams()).x = screenWidth - soundPanelScroll.getLayoutParams().width;
		songNameLabel.getLayoutParams().width = screenWidth;
		extraInfoLabel.getLayoutParams().width = (int)(screenWidth - density * 50F);
		composerNoteLabel.getLayoutParams().width = (int)(screenWidth - density * 50F);
		// Each staff view takes the staff width of the current orientation.
		for (Iterator iterator = staffViews.iterator(); iterator.hasNext();)
		{
			UIMusicStaff uIMusicStaff = (UIMusicStaff)iterator.next();
			ViewGroup.LayoutParams layoutParams = uIMusicStaff.getLayoutParams();
			int width;
			if (uIMusicStaff.firstStaff)
			{
				if (isPortrait)
				{
					width = portraitStaffWidth;
				}
				else
				{
					width = landscapeStaffWidth;
				}
				// A score that shows track names gives staffs a narrower width: 60dp less for the first staff and
				// 30dp less for the others.
				if (score.showTrackNames)
				{
					width -= firstStaffTrackNamesWidth;
				}
			}
			else
			{
				if (isPortrait)
				{
					width = portraitStaffWidth;
				}
				else
				{
					width = landscapeStaffWidth;
				}
				if (score.showTrackNames)
				{
					width -= otherStaffTrackNamesWidth;
				}
			}
			layoutParams.width = width;
		}

		computeKeyLayout();
		// Large screens always use two rows: keys 9 to 17 on top, 60dp tall, keys 0 to 8 under
		// them, 56dp tall, then the two rows of ten control labels at 122dp and 156dp.
		if (isLargeScreen)
		{
			controlView.getLayoutParams().width = screenWidth;
			for (int i = 0; i < 9; i++)
			{
				int keyLeft = this.keyLeft;
				if (i != 0)
				{
					keyLeft += (keyGap + keyWidth) * i;
				}
				TextView sharpLabel = (TextView)keyNoteViews.get(i + 9);
				sharpLabel.setVisibility(View.VISIBLE);
				AbsoluteLayout.LayoutParams sharpLayoutParams = (AbsoluteLayout.LayoutParams)sharpLabel.getLayoutParams();
				sharpLayoutParams.x = keyLeft;
				sharpLayoutParams.y = (int)(density * 2F);
				sharpLayoutParams.width = keyWidth;
				sharpLayoutParams.height = (int)(density * 60F);
				TextView noteLabel = (TextView)keyNoteViews.get(i);
				noteLabel.setVisibility(View.VISIBLE);
				AbsoluteLayout.LayoutParams noteLayoutParams = (AbsoluteLayout.LayoutParams)noteLabel.getLayoutParams();
				noteLayoutParams.x = keyLeft;
				noteLayoutParams.y = (int)(density * 64F);
				noteLayoutParams.width = keyWidth;
				noteLayoutParams.height = (int)(density * 56F);
				// Keys 1 to 7 show names 0 to 6 and keys 1 to 8 show names 7 to 14, so all fifteen
				// names are made visible.
				if (i > 0)
				{
					if (i < 8)
						((TextView)noteNameViews.get(i - 1)).setVisibility(View.VISIBLE);
					((TextView)noteNameViews.get(i + 6)).setVisibility(View.VISIBLE);
				}
			}

			for (int j = 0; j < 10; j++)
			{
				int controlLeft = this.controlLeft;
				if (j != 0)
				{
					controlLeft += (keyGap + controlWidth) * j;
				}
				AbsoluteLayout.LayoutParams controlTopLayoutParams = (AbsoluteLayout.LayoutParams)((TextView)controlViews.get(j)).getLayoutParams();
				controlTopLayoutParams.x = controlLeft;
				controlTopLayoutParams.y = (int)(density * 122F);
				controlTopLayoutParams.width = controlWidth;
				controlTopLayoutParams.height = (int)(density * 32F);
				AbsoluteLayout.LayoutParams controlBottomLayoutParams = (AbsoluteLayout.LayoutParams)((TextView)controlViews.get(j + 10)).getLayoutParams();
				controlBottomLayoutParams.x = controlLeft;
				controlBottomLayoutParams.y = (int)(density * 156F);
				controlBottomLayoutParams.width = controlWidth;
				controlBottomLayoutParams.height = (int)(density * 32F);
			}

			refreshGraceNoteLabel();
		}
		else
		{
			// Phones in portrait use the same two rows, with smaller name text and the portrait
			// panel height.
			if (isPortrait)
			{
				ViewGroup.LayoutParams layoutParams = controlView.getLayoutParams();
				layoutParams.width = screenWidth;
				layoutParams.height = portraitControlHeight;
				for (int i = 0; i < 9; i++)
				{
					int keyLeft = this.keyLeft;
					if (i != 0)
					{
						keyLeft += (keyGap + keyWidth) * i;
					}
					TextView sharpLabel = (TextView)keyNoteViews.get(i + 9);
					sharpLabel.setVisibility(View.VISIBLE);
					AbsoluteLayout.LayoutParams sharpLayoutParams = (AbsoluteLayout.LayoutParams)sharpLabel.getLayoutParams();
					sharpLayoutParams.x = keyLeft;
					sharpLayoutParams.y = (int)(density * 2F);
					sharpLayoutParams.width = keyWidth;
					sharpLayoutParams.height = (int)(density * 60F);
					TextView noteLabel = (TextView)keyNoteViews.get(i);
					noteLabel.setVisibility(View.VISIBLE);
					AbsoluteLayout.LayoutParams noteLayoutParams = (AbsoluteLayout.LayoutParams)noteLabel.getLayoutParams();
					noteLayoutParams.x = keyLeft;
					noteLayoutParams.y = (int)(density * 64F);
					noteLayoutParams.width = keyWidth;
					noteLayoutParams.height = (int)(density * 56F);
					if (i > 0)
					{
						if (i < 8)
						{
							TextView textView = (TextView)noteNameViews.get(i - 1);
							textView.setVisibility(View.VISIBLE);
							textView.setTextSize(1, 10F);
						}
						TextView textView = (TextView)noteNameViews.get(i + 6);
						textView.setVisibility(View.VISIBLE);
						textView.setTextSize(1, 10F);
					}
				}
				for (int j = 0; j < 10; j++)
				{
					int controlLeft = this.controlLeft;
					if (j != 0)
					{
						controlLeft += (keyGap + controlWidth) * j;
					}
					AbsoluteLayout.LayoutParams controlTopLayoutParams = (AbsoluteLayout.LayoutParams)((TextView)controlViews.get(j)).getLayoutParams();
					controlTopLayoutParams.x = controlLeft;
					controlTopLayoutParams.y = (int)(density * 122F);
					controlTopLayoutParams.width = controlWidth;
					controlTopLayoutParams.height = (int)(density * 32F);
					AbsoluteLayout.LayoutParams controlBottomLayoutParams = (AbsoluteLayout.LayoutParams)((TextView)controlViews.get(j + 10)).getLayoutParams();
					controlBottomLayoutParams.x = controlLeft;
					controlBottomLayoutParams.y = (int)(density * 156F);
					controlBottomLayoutParams.width = controlWidth;
					controlBottomLayoutParams.height = (int)(density * 32F);
				}

			}
			else
			{
				// Phones in landscape use one row of eleven keys, keys 0 to 10, with the control
				// rows under it at 64dp and 98dp.
				ViewGroup.LayoutParams layoutParams = controlView.getLayoutParams();
				layoutParams.width = screenWidth;
				layoutParams.height = landscapeControlHeight;
				// Keys 0 and 1 are the paging keys of the one-row layout (keyPitch gives -1 for
				// both).
				TextView sharpLabel = (TextView)keyNoteViews.get(0);
				sharpLabel.setVisibility(View.VISIBLE);
				AbsoluteLayout.LayoutParams sharpLayoutParams = (AbsoluteLayout.LayoutParams)sharpLabel.getLayoutParams();
				sharpLayoutParams.x = keyLeft;
				sharpLayoutParams.y = keyGap;
				sharpLayoutParams.width = keyWidth;
				sharpLayoutParams.height = (int)(density * 60F);
				TextView noteLabel = (TextView)keyNoteViews.get(1);
				noteLabel.setVisibility(View.VISIBLE);
				AbsoluteLayout.LayoutParams noteLayoutParams = (AbsoluteLayout.LayoutParams)noteLabel.getLayoutParams();
				noteLayoutParams.x = keyLeft + keyWidth + keyGap;
				noteLayoutParams.y = (int)(density * 2F);
				noteLayoutParams.width = keyWidth;
				noteLayoutParams.height = (int)(density * 60F);
				// Keys 2 to 9 are the pitch keys and show names 0 to 7.
				for (int i = 0; i < 8; i++)
				{
					noteLabel = (TextView)keyNoteViews.get(i + 2);
					noteLabel.setVisibility(View.VISIBLE);
					noteLayoutParams = (AbsoluteLayout.LayoutParams)noteLabel.getLayoutParams();
					noteLayoutParams.x = keyLeft + (keyGap + keyWidth) * (i + 2);
					noteLayoutParams.y = (int)(density * 2F);
					noteLayoutParams.width = keyWidth;
					noteLayoutParams.height = (int)(density * 60F);
					TextView noteNameLabel = (TextView)noteNameViews.get(i);
					noteNameLabel.setVisibility(View.VISIBLE);
					noteNameLabel.setTextSize(1, 10F);
				}

				noteLabel = (TextView)keyNoteViews.get(10);
				noteLabel.setVisibility(View.VISIBLE);
				noteLayoutParams = (AbsoluteLayout.LayoutParams)noteLabel.getLayoutParams();
				noteLayoutParams.x = keyLeft + (keyGap + keyWidth) * 10;
				noteLayoutParams.y = (int)(density * 2F);
				noteLayoutParams.width = keyWidth;
				noteLayoutParams.height = (int)(density * 60F);
				// Keys 11 to 17 and names 8 to 14 have no place in one row and are hidden.
				for (int i = 11; i < 18; i++)
					((TextView)keyNoteViews.get(i)).setVisibility(View.GONE);

				for (int j = 8; j < 15; j++)
					((TextView)noteNameViews.get(j)).setVisibility(View.GONE);

				// Only x, y and width are set here; the labels keep their heights.
				for (int j = 0; j < 10; j++)
				{
					AbsoluteLayout.LayoutParams controlTopLayoutParams = (AbsoluteLayout.LayoutParams)((TextView)controlViews.get(j)).getLayoutParams();
					controlTopLayoutParams.x = controlLeft + (keyGap + controlWidth) * j;
					controlTopLayoutParams.y = (int)(density * 64F);
					controlTopLayoutParams.width = controlWidth;
					AbsoluteLayout.LayoutParams controlBottomLayoutParams = (AbsoluteLayout.LayoutParams)((TextView)controlViews.get(j + 10)).getLayoutParams();
					controlBottomLayoutParams.x = controlLeft + (keyGap + controlWidth) * j;
					controlBottomLayoutParams.y = (int)(density * 98F);
					controlBottomLayoutParams.width = controlWidth;
				}

			}
			// Run after all keys are placed, as the name labels are put at each key's bottom.
			applyGraceNoteLabel();
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The list order is the item id: onCreateOptionsMenu adds item i with id i, and
		// onOptionsItemSelected picks the screen by it.
		instance = this;
		menuTitles.add(getString(R.string.go_to_measure));
		menuTitles.add(getString(R.string.edit_song_info));
		menuTitles.add(getString(R.string.format_song));
		menuTitles.add(getString(R.string.edit_selected_track));
		menuTitles.add(getString(R.string.edit_selected_measure));
		menuTitles.add(getString(R.string.edit_selected_notes));
		menuTitles.add(getString(R.string.quick_guide));
		menuTitles.add(getString(R.string.tutorials));
		menuTitles.add(getString(R.string.help));
		menuTitles.add(getString(R.string.faq));
		// The layout must be set before any findViewById below.
		setContentView(R.layout.activity_song_editing);
		isLargeScreen = AppSettings.isExtraLargeScreen;
		// density has to be known before the pixel sizes below and before computeScreenLayout,
		// which uses it for keyGap and screenMargin for the staff widths.
		AppSettings.screenDensity = density = AppSettings.appContext.getResources().getDisplayMetrics().density;
		isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		portraitControlHeight = (int)(190F * density);
		landscapeControlHeight = (int)(132F * density);
		firstStaffTrackNamesWidth = (int)(60F * density);
		otherStaffTrackNamesWidth = (int)(30F * density);
		screenMargin = (int)(20F * density);
		noteTypeface = Typeface.createFromAsset(AppSettings.appContext.getAssets(), "font/MusiQwikPT4O.ttf");
		symbolTypeface = TextMetrics.getInstance().musiSyncFont;
		// Fills screenWidth, screenHeight, the key sizes and both staff widths.
		computeScreenLayout();
		// The banner and its placeholder are used only when sync is off.
		if (!ScoreHelper.isSyncEnabled())
		{
			adContainer = (RelativeLayout)findViewById(R.id.adContainer);
			adContainer.setVisibility(View.VISIBLE);
			adPlaceholder = (TextView)findViewById(R.id.lblAdPlaceHolder);
			adHeight = isLargeScreen ? (int)(90F * density) : (int)(50F * density);
			loadAd();
		}
		AppBarLayout toolbarLayout = (AppBarLayout)findViewById(R.id.appBarLayout);
		contentRootView = (AbsoluteLayout)findViewById(R.id.contentRootView);
		ImageButton soundButton = (ImageButton)findViewById(R.id.btnSound);
		saveButton = (ImageButton)findViewById(R.id.btnSave);
		// With auto-save the save button is hidden; otherwise it starts disabled until the first
		// edit.
		saveButton.setVisibility(AppSettings.autoSave ? View.GONE : View.VISIBLE);
		saveButton.setEnabled(false);
		setButtonState(AppSettings.appContext, false, saveButton, R.drawable.save);
		editButton = (Button)findViewById(R.id.btnEdit);
		soundPanelScroll = (ScrollView)findViewById(R.id.svSoundPanel);
		soundPanel = (LinearLayout)findViewById(R.id.soundPanel);
		HorizontalScrollView horizontalScrollView = (HorizontalScrollView)findViewById(R.id.horizonalScrollView);
		scrollView = (ScrollView)findViewById(R.id.scrollView);
		scrollViewContent = (AbsoluteLayout)findViewById(R.id.scrollViewContent);
		alphaBackground = (RelativeLayout)findViewById(R.id.viewAlphaBackground);
		upDownLayout = (LinearLayout)findViewById(R.id.viewUpDown);
		TextView upLabel = (TextView)findViewById(R.id.lblUp);
		TextView downLabel = (TextView)findViewById(R.id.lblDown);
		goToMeasureLayout = (LinearLayout)findViewById(R.id.viewGoToMeasure);
		measureNumberInput = (EditText)findViewById(R.id.txtMeasureNumber);
		controlPanel = (RelativeLayout)findViewById(R.id.loControlPanel);
		layerContainer = (LinearLayout)findViewById(R.id.layerContainerView);
		layer1Label = (TextView)findViewById(R.id.lblLayer1);
		layer2Label = (TextView)findViewById(R.id.lblLayer2);
		graceNoteContainer = (LinearLayout)findViewById(R.id.viewGraceNoteContainer);
		graceNoteType = (TextView)findViewById(R.id.lblGraceNoteType);
		controlView = (AbsoluteLayout)findViewById(R.id.controlView);
		chordView = (AbsoluteLayout)findViewById(R.id.chordView);
		songNameLabel = (TextView)findViewById(R.id.lblSongName);
		songNameLabel.getLayoutParams().width = screenWidth;
		songNameLabel.setTypeface(null, 1);
		extraInfoLabel = (TextView)findViewById(R.id.lblExtraInfo);
		extraInfoLabel.getLayoutParams().width = (int)(screenWidth - density * 50F);
		composerNoteLabel = (TextView)findViewById(R.id.lblComposerNote);
		composerNoteLabel.getLayoutParams().width = (int)(screenWidth - density * 50F);
		tempoTitleLabel = (TextView)findViewById(R.id.lblTempoTitle);
		tempoTitleLabel.setTypeface(TextMetrics.getInstance().musiSyncFont);
		tempoValueLabel = (TextView)findViewById(R.id.lblTempoValue);
		playButton = (ImageButton)findViewById(R.id.btnPlay);
		saveButton = (ImageButton)findViewById(R.id.btnSave);
		undoButton = (ImageButton)findViewById(R.id.btnUndo);
		redoButton = (ImageButton)findViewById(R.id.btnRedo);
		noteKey0 = (UIKeyboardNote)findViewById(R.id.lblNote0);
		noteKey1 = (UIKeyboardNote)findViewById(R.id.lblNote1);
		noteKey2 = (UIKeyboardNote)findViewById(R.id.lblNote2);
		noteKey3 = (UIKeyboardNote)findViewById(R.id.lblNote3);
		noteKey4 = (UIKeyboardNote)findViewById(R.id.lblNote4);
		noteKey5 = (UIKeyboardNote)findViewById(R.id.lblNote5);
		noteKey6 = (UIKeyboardNote)findViewById(R.id.lblNote6);
		noteKey7 = (UIKeyboardNote)findViewById(R.id.lblNote7);
		noteKey8 = (UIKeyboardNote)findViewById(R.id.lblNote8);
		noteKey9 = (UIKeyboardNote)findViewById(R.id.lblNote9);
		noteKey10 = (UIKeyboardNote)findViewById(R.id.lblNote10);
		noteKey11 = (UIKeyboardNote)findViewById(R.id.lblNote11);
		noteKey12 = (UIKeyboardNote)findViewById(R.id.lblNote12);
		noteKey13 = (UIKeyboardNote)findViewById(R.id.lblNote13);
		noteKey14 = (UIKeyboardNote)findViewById(R.id.lblNote14);
		noteKey15 = (UIKeyboardNote)findViewById(R.id.lblNote15);
		noteKey16 = (UIKeyboardNote)findViewById(R.id.lblNote16);
		noteKey17 = (UIKeyboardNote)findViewById(R.id.lblNote17);
		noteName0 = (TextView)findViewById(R.id.lblNoteName0);
		noteName1 = (TextView)findViewById(R.id.lblNoteName1);
		noteName2 = (TextView)findViewById(R.id.lblNoteName2);
		noteName3 = (TextView)findViewById(R.id.lblNoteName3);
		noteName4 = (TextView)findViewById(R.id.lblNoteName4);
		noteName5 = (TextView)findViewById(R.id.lblNoteName5);
		noteName6 = (TextView)findViewById(R.id.lblNoteName6);
		noteName7 = (TextView)findViewById(R.id.lblNoteName7);
		noteName8 = (TextView)findViewById(R.id.lblNoteName8);
		noteName9 = (TextView)findViewById(R.id.lblNoteName9);
		noteName10 = (TextView)findViewById(R.id.lblNoteName10);
		noteName11 = (TextView)findViewById(R.id.lblNoteName11);
		noteName12 = (TextView)findViewById(R.id.lblNoteName12);
		noteName13 = (TextView)findViewById(R.id.lblNoteName13);
		noteName14 = (TextView)findViewById(R.id.lblNoteName14);
		timing64 = (TextView)findViewById(R.id.lblTiming64);
		timing32 = (TextView)findViewById(R.id.lblTiming32);
		timing16 = (TextView)findViewById(R.id.lblTiming16);
		timing8 = (TextView)findViewById(R.id.lblTiming8);
		timing4 = (TextView)findViewById(R.id.lblTiming4);
		timing2 = (TextView)findViewById(R.id.lblTiming2);
		timing1 = (TextView)findViewById(R.id.lblTiming1);
		dotLabel = (TextView)findViewById(R.id.lblDot);
		tripletLabel = (TextView)findViewById(R.id.lblTriplet);
		sharpLabel = (TextView)findViewById(R.id.lblSharp);
		flatLabel = (TextView)findViewById(R.id.lblFlat);
		naturalLabel = (TextView)findViewById(R.id.lblNatural);
		noneLabel = (TextView)findViewById(R.id.lblNone);
		shiftLabel = (TextView)findViewById(R.id.lblShift);
		replaceLabel = (TextView)findViewById(R.id.lblReplace);
		copyLabel = (TextView)findViewById(R.id.lblCopy);
		pasteLabel = (TextView)findViewById(R.id.lblPaste);
		chordLabel = (TextView)findViewById(R.id.lblChord);
		slurLabel = (TextView)findViewById(R.id.lblSlur);
		backspaceLabel = (TextView)findViewById(R.id.lblBackspace);
		graceNoteType.setTypeface(symbolTypeface);
		// The list index is the key number used everywhere else; gravity 17 is Gravity.CENTER.
		keyNoteViews = new ArrayList();
		keyNoteViews.add(noteKey0);
		keyNoteViews.add(noteKey1);
		keyNoteViews.add(noteKey2);
		keyNoteViews.add(noteKey3);
		keyNoteViews.add(noteKey4);
		keyNoteViews.add(noteKey5);
		keyNoteViews.add(noteKey6);
		keyNoteViews.add(noteKey7);
		keyNoteViews.add(noteKey8);
		keyNoteViews.add(noteKey9);
		keyNoteViews.add(noteKey10);
		keyNoteViews.add(noteKey11);
		keyNoteViews.add(noteKey12);
		keyNoteViews.add(noteKey13);
		keyNoteViews.add(noteKey14);
		keyNoteViews.add(noteKey15);
		keyNoteViews.add(noteKey16);
		keyNoteViews.add(noteKey17);
		for (int i = 0; i < keyNoteViews.size(); i++)
		{
			UIKeyboardNote label = (UIKeyboardNote)keyNoteViews.get(i);
			label.setTypeface(noteTypeface);
			label.setGravity(17);
		}

		noteNameViews = new ArrayList();
		noteNameViews.add(noteName0);
		noteNameViews.add(noteName1);
		noteNameViews.add(noteName2);
		noteNameViews.add(noteName3);
		noteNameViews.add(noteName4);
		noteNameViews.add(noteName5);
		noteNameViews.add(noteName6);
		noteNameViews.add(noteName7);
		noteNameViews.add(noteName8);
		noteNameViews.add(noteName9);
		noteNameViews.add(noteName10);
		noteNameViews.add(noteName11);
		noteNameViews.add(noteName12);
		noteNameViews.add(noteName13);
		noteNameViews.add(noteName14);
		// Tablets get 11sp name text; placeControls sets 10sp on phones.
		if (isLargeScreen) // change font size for tablets
		{
			for (Iterator iterator = noteNameViews.iterator(); iterator.hasNext();)
			{
				TextView view = (TextView)iterator.next();
				view.setTextSize(1, 11F);
			}
		}
		// The order is the panel's: shift, seven durations, dot, triplet in the top row; replace,
		// copy, paste, sharp, flat, natural, none, slur, chord, backspace in the bottom row.
		// newEntry reads durations by index 1 to 7.
		controlViews = new ArrayList();
		controlViews.add(shiftLabel);
		controlViews.add(timing64);
		controlViews.add(timing32);
		controlViews.add(timing16);
		controlViews.add(timing8);
		controlViews.add(timing4);
		controlViews.add(timing2);
		controlViews.add(timing1);
		controlViews.add(dotLabel);
		controlViews.add(tripletLabel);
		controlViews.add(replaceLabel);
		controlViews.add(copyLabel);
		controlViews.add(pasteLabel);
		controlViews.add(sharpLabel);
		controlViews.add(flatLabel);
		controlViews.add(naturalLabel);
		controlViews.add(noneLabel);
		controlViews.add(slurLabel);
		controlViews.add(chordLabel);
		controlViews.add(backspaceLabel);
		for (int i = 0; i < controlViews.size(); i++)
		{
			((TextView)controlViews.get(i)).setGravity(17);
		}

		timing64.setTypeface(symbolTypeface);
		timing32.setTypeface(symbolTypeface);
		timing16.setTypeface(symbolTypeface);
		timing8.setTypeface(symbolTypeface);
		timing4.setTypeface(symbolTypeface);
		timing2.setTypeface(symbolTypeface);
		timing1.setTypeface(symbolTypeface);
		tripletLabel.setTypeface(symbolTypeface);
		sharpLabel.setTypeface(symbolTypeface);
		flatLabel.setTypeface(symbolTypeface);
		naturalLabel.setTypeface(symbolTypeface);
		slurLabel.setTypeface(symbolTypeface);
		chordLabel.setTypeface(symbolTypeface);
		letterC = (TextView)findViewById(R.id.lblC);
		letterD = (TextView)findViewById(R.id.lblD);
		letterE = (TextView)findViewById(R.id.lblE);
		letterF = (TextView)findViewById(R.id.lblF);
		letterG = (TextView)findViewById(R.id.lblG);
		letterA = (TextView)findViewById(R.id.lblA);
		letterB = (TextView)findViewById(R.id.lblB);
		chordSharpLabel = (TextView)findViewById(R.id.lblChordSharp);
		chordFlatLabel = (TextView)findViewById(R.id.lblChordFlat);
		chordNoneLabel = (TextView)findViewById(R.id.lblChordNone);
		slashLabel = (TextView)findViewById(R.id.lblSlash);
		// Seven letters, then sharp, flat, none and slash: the 11 labels of the panel's first row.
		letterViews = new ArrayList();
		letterViews.add(letterC);
		letterViews.add(letterD);
		letterViews.add(letterE);
		letterViews.add(letterF);
		letterViews.add(letterG);
		letterViews.add(letterA);
		letterViews.add(letterB);
		letterViews.add(chordSharpLabel);
		letterViews.add(chordFlatLabel);
		letterViews.add(chordNoneLabel);
		letterViews.add(slashLabel);
		majorChord = (TextView)findViewById(R.id.lblMajor);
		minorChord = (TextView)findViewById(R.id.lblMinor);
		augmentedChord = (TextView)findViewById(R.id.lblAugmented);
		diminishedChord = (TextView)findViewById(R.id.lblDim);
		seventhChord = (TextView)findViewById(R.id.lbl7th);
		minorSeventhChord = (TextView)findViewById(R.id.lblMinor7);
		majorSeventhChord = (TextView)findViewById(R.id.lblMaj7);
		diminishedSeventhChord = (TextView)findViewById(R.id.lblDim7);
		augmentedSeventhChord = (TextView)findViewById(R.id.lblAug7);
		qualityViews = new ArrayList();
		qualityViews.add(majorChord);
		qualityViews.add(minorChord);
		qualityViews.add(augmentedChord);
		qualityViews.add(diminishedChord);
		qualityViews.add(seventhChord);
		qualityViews.add(minorSeventhChord);
		qualityViews.add(majorSeventhChord);
		qualityViews.add(diminishedSeventhChord);
		qualityViews.add(augmentedSeventhChord);
		halfDiminishedChord = (TextView)findViewById(R.id.lblHalfDim);
		minorMajorSeventhChord = (TextView)findViewById(R.id.lblMinorMaj7);
		sixthChord = (TextView)findViewById(R.id.lbl6th);
		minorSixthChord = (TextView)findViewById(R.id.lblMinor6);
		ninthChord = (TextView)findViewById(R.id.lbl9th);
		minorNinthChord = (TextView)findViewById(R.id.lblMinor9);
		majorNinthChord = (TextView)findViewById(R.id.lblMaj9);
		eleventhChord = (TextView)findViewById(R.id.lbl11th);
		majorEleventhChord = (TextView)findViewById(R.id.lblMaj11);
		extensionViews = new ArrayList();
		extensionViews.add(halfDiminishedChord);
		extensionViews.add(minorMajorSeventhChord);
		extensionViews.add(sixthChord);
		extensionViews.add(minorSixthChord);
		extensionViews.add(ninthChord);
		extensionViews.add(minorNinthChord);
		extensionViews.add(majorNinthChord);
		extensionViews.add(eleventhChord);
		extensionViews.add(majorEleventhChord);
		toKeyboardLabel = (TextView)findViewById(R.id.lblToKeyboard);
		minorEleventhChord = (TextView)findViewById(R.id.lblMinor11);
		thirteenthChord = (TextView)findViewById(R.id.lbl13th);
		majorThirteenthChord = (TextView)findViewById(R.id.lblMaj13);
		minorThirteenthChord = (TextView)findViewById(R.id.lblMinor13);
		sus2Chord = (TextView)findViewById(R.id.lblSus2);
		sus4Chord = (TextView)findViewById(R.id.lblSus4);
		deleteChord = (TextView)findViewById(R.id.lblDelete);
		actionViews = new ArrayList();
		actionViews.add(toKeyboardLabel);
		actionViews.add(minorEleventhChord);
		actionViews.add(thirteenthChord);
		actionViews.add(majorThirteenthChord);
		actionViews.add(minorThirteenthChord);
		actionViews.add(sus2Chord);
		actionViews.add(sus4Chord);
		actionViews.add(deleteChord);
		// Fresh editing state; history, levels and staff views start empty.
		canEdit = true;
		playbackPending = false;
		isPlaying = false;
		hasUnsavedChanges = false;
		pendingEdits = new ArrayList();
		selectedViews = new ArrayList();
		historyStates = new ArrayList();
		soundLevels = new ArrayList();
		staffViews = new ArrayList();
		((AbsoluteLayout.LayoutParams)soundPanelScroll.getLayoutParams()).x = screenWidth - soundPanelScroll.getLayoutParams().width;
		// Each panel gets its own touch listener, told apart by the number passed with the screen.
		scrollView.setOnTouchListener(new MultiTouchHandler(this, 1));
		upDownLayout.setOnTouchListener(new SongEditingTouchListener(this, 0));
		layerContainer.setOnTouchListener(new SongEditingTouchListener(this, 1));
		graceNoteContainer.setOnTouchListener(new SongEditingTouchListener(this, 2));
		controlView.setOnTouchListener(new SongEditingTouchListener(this, 3));
		chordView.setOnTouchListener(new SongEditingTouchListener(this, 4));
		// A song opened by title is looked up in the song library; a missing song or one without a
		// title shows an error dialog whose OK goes to the callback with code 7.
		if (AppSettings.songTitle != null)
		{
			String str = AppSettings.songTitle;
			ActionCallback SongEditActivityCallBack = new ActionCallback(this, 26);
			score = SongLibrary.getInstance().findSong(str, null);
			if (score == null || score.title == null)
			{
				AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
				confirmDialog.setTitle(getString(R.string.unable_to_open_this_song));
				confirmDialog.setMessage(getString(R.string.Send_error_report_when_opening_song));
				confirmDialog.setCancelable(true);
				confirmDialog.setNegativeButton(getString(R.string.question_cancel), new DismissDialogListener(9));
				confirmDialog.setPositiveButton(getString(R.string.question_ok), new ConfirmDeleteListener(SongEditActivityCallBack, 7));
				confirmDialog.create().show();
			}
			else
			{
				// A song saved with a version above 4.3 shows the out-of-date message instead of
				// resetting the mixer: "4.3" passes, "4.4" does not.
				if (Float.parseFloat(score.version) > 4.3F)
				{
					ScoreHelper.showMessageDialog(this, getString(R.string.app_out_of_date), new AppComponents(SongEditActivityCallBack, 27));
				}
				else
				{
					resetSoundLevels();
				}
			}
		}
		else
		{
			// The score handed over through AppSettings.newScore is taken once and the static is
			// cleared, so a later screen cannot pick up the same object.
			score = AppSettings.newScore;
			AppSettings.newScore = null;
			if (score == null)
			{
				ScoreHelper.showMessageDialog(this, "This song cannot be loaded properly!", new ScreenCallback(this, 21));
				return;
			}
			resetSoundLevels();
		}
		// Nothing to undo or redo yet.
		undoButton.setEnabled(false);
		setButtonState(AppSettings.appContext, false, undoButton, R.drawable.undo);
		redoButton.setEnabled(false);
		setButtonState(AppSettings.appContext, false, redoButton, R.drawable.redo);
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu)
	{
		// Item id and order are both the title's index.
		for (int i = 0; i < menuTitles.size(); i++)
			menu.add(0, i, i, (String)menuTitles.get(i));
		return true;
	}

	@Override
	public final void onDestroy()
	{
		// The listener is dropped and the banner destroyed before the screen goes.
		if (adView != null)
		{
			adView.setAdListener(null);
			adView.destroy();
			adView = null;
		}
		super.onDestroy();
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item)
	{
		// Go to measure and the selected notes show their panels; the other items open the screens
		// that edit this song (the settings screen formats it), and the help screens.
		Class[] screens = { null, SongInfoEditingActivity.class, SettingActivity.class, LyricLinesEditingActivity.class,
				MeasureEditingActivity.class, null, QuickGuideActivity.class, TutorialsActivity.class, HelpActivity.class, FAQActivity.class };
		// Ids index the screens array; id 4 starts its screen only with a bar selected, and id 5
		// shows the up/down panel only with chords selected.
		int id = item.getItemId();
		if (id == 0)
			goToMeasureLayout.setVisibility(View.VISIBLE);
		else if (id == 5)
			upDownLayout.setVisibility(selectedChords.isEmpty() ? View.GONE : View.VISIBLE);
		else if (id != 4 || selectedMeasure != null)
		{
			// The settings screen in its format-song mode, not the app's defaults.
			AppSettings.hasRated = false;
			startActivity(new Intent(this, screens[id]));
		}
		// The result is whatever the base class returns for the item.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onPause()
	{
		super.onPause();
		// Playback stops when the screen pauses, except in multi-window mode, where it can stay in
		// view.
		if (score != null && isPlaying && !isInMultiWindowMode())
		{
			setPlaying(false);
			soundPanelScroll.setVisibility(View.GONE);
		}
	}

	@Override
	public final void onRestart()
	{
		super.onRestart();
	}

	@Override
	public final void onResume()
	{
		super.onResume();
		if (!ScoreHelper.isSyncEnabled())
		{
			InterstitialAdCache.loadAd();
		}
		// Nothing to show without a song; only the interstitial preload above runs.
		if (score == null)
		{
			int i = AppSettings.colorKey0;
			return;
		}
		// Hides the soft keyboard the measure number field may have opened.
		InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(scrollViewContent.getWindowToken(), 0);
		soundPanelScroll.setVisibility(View.GONE);
		songNameLabel.setText(score.title);
		songNameLabel.setTypeface(TextMetrics.getInstance().getTypeface(false, true));
		extraInfoLabel.setText(score.extraInfo);
		extraInfoLabel.setTypeface(TextMetrics.getInstance().getTypeface(false, false));
		composerNoteLabel.setText(score.composerNote);
		composerNoteLabel.setTypeface(TextMetrics.getInstance().getTypeface(true, false));
		tempoTitleLabel.setVisibility(score.showTempo ? View.VISIBLE : View.GONE);
		tempoValueLabel.setVisibility(score.showTempo ? View.VISIBLE : View.GONE);
		tempoValueLabel.setText((new StringBuilder()).append("= ").append((int)score.tempo).toString());
		tempoValueLabel.setTypeface(TextMetrics.getInstance().getTypeface(false, false));
		// The composer note sits at 70dp under the extra info, or at 40dp when there is none.
		boolean extraInfoVisible;
		if (score.extraInfo != null && score.extraInfo.length() > 0)
			extraInfoVisible = true;
		else
			extraInfoVisible = false;
		((AbsoluteLayout.LayoutParams)composerNoteLabel.getLayoutParams()).y = (int)((extraInfoVisible ? 70F : 40.0F) * AppSettings.screenDensity);
		boolean composerVisible;
		if (score.composerNote != null && score.composerNote.length() > 0)
			composerVisible = true;
		else
			composerVisible = false;
		// The tempo's base y in dp: 120 with both texts, 60 with neither, 90 with one; with
		// density 2 and only extra info it is 180 px, the tempo title at 140 and its value at 162.
		byte tempoValueY;
		if (extraInfoVisible && composerVisible)
		{
			tempoValueY = 120;
		}
		else
		if (!extraInfoVisible && !composerVisible)
		{
			tempoValueY = 60;
		}
		else
		{
			tempoValueY = 90;
		}
		// This base y is also where the staffs start, whether or not the tempo is shown.
		int tempoTitleY = (int)((float)tempoValueY * AppSettings.screenDensity);
		((AbsoluteLayout.LayoutParams)tempoTitleLabel.getLayoutParams()).y = tempoTitleY - (int)(20F * AppSettings.screenDensity);
		((AbsoluteLayout.LayoutParams)tempoValueLabel.getLayoutParams()).y = tempoTitleY - (int)(9F * AppSettings.screenDensity);
		// The save button follows the unsaved flag, as another screen may have been shown in
		// between.
		saveButton.setEnabled(hasUnsavedChanges);
		setButtonState(AppSettings.appContext, hasUnsavedChanges, saveButton, R.drawable.save);
		// The controls are placed before the staffs are drawn.
		placeControls();
		drawStaffs(tempoTitleY);
	}

	/**
	 * Scrolls to the line of staffs that holds the measure (0-based); each line's first staff shows
	 * the number of its first measure.
	 */
	public final void goToMeasure(int measureIndex)
	{
		// Only the first staff of each line has a measure number, so i steps by the track count;
		// the last line whose first measure is at or before the target wins. Lines starting at 1,
		// 5 and 9 with measureIndex 6 give the second line, as 4 <= 6 but 8 > 6.
		int y = 0;
		for (int i = 0; i < staffViews.size(); i += score.tracks.size())
		{
			UIMusicStaff staffView = (UIMusicStaff)staffViews.get(i);
			if (staffView.measureLineNumber - 1 <= measureIndex)
				y = ((AbsoluteLayout.LayoutParams)staffView.getLayoutParams()).y;
		}
		// y is the staff's place in the scroll content, which already includes staffsTop.
		scrollView.scrollTo(0, y);
		goToMeasureLayout.setVisibility(View.GONE);
	}

	/**
	 * Lays the score out in lines as wide as the staffs of this orientation and puts one staff view a
	 * track of each line into the scroll view, from y down; at least one line, so an empty song shows
	 * its staffs, with the chord symbols above their chords as the song screen shows them.
	 */
	public final void drawStaffs(int y)
	{
		// Kept so that later redraws start at the same y.
		staffsTop = y;
		// The old staff views and chord symbol labels leave the scroll content before new ones go
		// in.
		for (Object staffView : staffViews)
			scrollViewContent.removeView((View)staffView);
		staffViews.clear();
		for (Object label : chordSymbolViews.values())
			scrollViewContent.removeView((View)label);
		chordSymbolViews.clear();
		// The chord symbol font is loaded from assets once and kept in the TextMetrics instance.
		TextMetrics metrics = TextMetrics.getInstance();
		if (metrics.altFont == null)
			metrics.altFont = Typeface.createFromAsset(getAssets(), "font/HelveticaNeuePT.ttf");
		// With track names shown, first-line staffs lose firstStaffTrackNamesWidth and the others
		// otherStaffTrackNamesWidth.
		int width = isPortrait ? portraitStaffWidth : landscapeStaffWidth;
		int firstWidth = score.showTrackNames ? width - firstStaffTrackNamesWidth : width;
		int otherWidth = score.showTrackNames ? width - otherStaffTrackNamesWidth : width;
		// The layout gets the selected chords and returns lines, each a list of Line objects, one
		// per measure, whose columns hold one column per track.
		ArrayList lines = new StaffLayout(false, score, firstWidth, otherWidth, score.layout.staffSize * 2.5F * density,
				TextMetrics.beamSpacing(score.layout.staffSize), 0, score.layout.quarterNoteSpace * density, selectedChords, new ArrayList(), false).layoutLines();
		// The staff height in dp from the song's layout, made pixels.
		int height = (int)(score.layout.staffHeight * density);
		int firstMeasure = 0;
		for (int line = 0; line < Math.max(1, lines.size()); line++)
		{
			// Turns the line's measures into one list of columns per track: a line of 3 measures
			// in 2 tracks gives [[m1t1, m2t1, m3t1], [m1t2, m2t2, m3t2]].
			ArrayList trackColumns = new ArrayList();
			for (Object measureColumn : line < lines.size() ? (List)lines.get(line) : new ArrayList())
			{
				ArrayList columns = ((Line)measureColumn).getColumns();
				for (int track = 0; track < columns.size(); track++)
				{
					if (track >= trackColumns.size())
						trackColumns.add(new ArrayList());
					((List)trackColumns.get(track)).add(columns.get(track));
				}
			}
			// Only the first line uses the first staff width.
			int staffWidth = line == 0 ? firstWidth : otherWidth;
			for (int track = 0; track < score.tracks.size(); track++)
			{
				Staff staff = (Staff)score.tracks.get(track);
				UIMusicStaff staffView = new UIMusicStaff(this);
				// Staffs are right-aligned, leaving the track names room on the left: with width
				// 1040, a 920 wide first staff and screenMargin 40, x is 1040 - 920 + 20 = 140.
				scrollViewContent.addView(staffView, new AbsoluteLayout.LayoutParams(staffWidth, height, width - staffWidth + screenMargin / 2, y));
				staffViews.add(staffView);
				staffView.setSong(score);
				staffView.setFirstStaff(line == 0);
				staffView.setShowTimeSignatureForEmptyFirstStaff(line == 0 && score.pickupTimeSignature != null);
				staffView.setTrack(staff);
				staffView.setInstrument(staff.instrument);
				staffView.setStaffClef(staff.clef);
				staffView.setTimeSignature(score.timeSignature);
				staffView.setTone(staff.keySignature);
				// Only the top staff of a line carries its first measure number (1-based);
				// goToMeasure reads it, and the others get -1.
				staffView.setMeasureLineNumber(track == 0 ? firstMeasure + 1 : -1);
				staffView.setSongFormat(score.layout);
				ScoreSheet sheet = null;
				// A track with no columns on the line, as in an empty song, gets a null sheet.
				if (track < trackColumns.size())
				{
					sheet = new ScoreSheet();
					sheet.columns = (List)trackColumns.get(track);
				}
				staffView.setMusicStaffRenderInfo(sheet);
				// Connectors join each staff to the ones above and below it in the line.
				staffView.setDrawAboveStaffConnector(track > 0);
				staffView.setDrawBelowStaffConnector(track < score.tracks.size() - 1);
				// Chord symbol labels are added over this staff at its x and y and recorded in
				// chordSymbolViews for the next redraw to remove.
				StaffLayoutManager.placeChordSymbols(scrollViewContent, chordSymbolViews, staffView, width - staffWidth + screenMargin / 2, y,
						false, 12F, metrics.altFont);
				y += height;
			}
			// The next line's first measure is this one's plus its measure count.
			firstMeasure += line < lines.size() ? ((List)lines.get(line)).size() : 0;
		}
	}

	/**
	 * Closes the control, chord, go-to and up/down panels.
	 */
	public final void hideEditPanels()
	{
		controlPanel.setVisibility(View.GONE);
		chordView.setVisibility(View.GONE);
		goToMeasureLayout.setVisibility(View.GONE);
		upDownLayout.setVisibility(View.GONE);
	}

	/**
	 * Two rows hold 9 keys with 8 gaps and 10 control labels with 9 gaps; one row holds 11 keys
	 * with 10 gaps. The remainder of each division becomes the left offset: with 1080 px and
	 * keyGap 4, keys are 1048 / 9 = 116 wide from x 4, and controls 1044 / 10 = 104 wide from x 4.
	 */
	public final void computeKeyLayout()
	{
		if (isPortrait || isLargeScreen)
		{
			keyLeft = screenWidth - keyGap * 8 - (keyWidth = (screenWidth - keyGap * 8) / 9) * 9;
			controlLeft = screenWidth - keyGap * 9 - (controlWidth = (screenWidth - keyGap * 9) / 10) * 10;
			return;
		}
		else
		{
			keyLeft = screenWidth - keyGap * 10 - (keyWidth = (screenWidth - keyGap * 10) / 11) * 11;
			controlLeft = screenWidth - keyGap * 9 - (controlWidth = (screenWidth - keyGap * 9) / 10) * 10;
			return;
		}
	}

	/**
	 * Reads the display size, sets keyGap to 2dp and the chord panel's wide and narrow label
	 * widths, then the key layout and both staff widths.
	 */
	public final void computeScreenLayout()
	{
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenWidth = size.x;
		screenHeight = size.y;
		keyGap = (int)(2F * density);
		// 11 wide labels and 9 narrow ones; the remainders place the rows flush right in
		// placeControls.
		wideKeyRemainder = (size.x - 10 * keyGap) - (wideKeyWidth = (size.x - 10 * keyGap) / 11) * 11;
		narrowKeyRemainder = (size.x - 8 * keyGap) - (narrowKeyWidth = (size.x - 8 * keyGap) / 9) * 9;
		computeKeyLayout();
		// Both staff widths are set at once, the other orientation's from the screen height, so a
		// rotation finds them ready.
		if (isPortrait)
		{
			portraitStaffWidth = screenWidth - screenMargin;
			landscapeStaffWidth = screenHeight - screenMargin;
			return;
		}
		else
		{
			landscapeStaffWidth = screenWidth - screenMargin;
			portraitStaffWidth = screenHeight - screenMargin;
			return;
		}
	}

	/**
	 * Any banner already shown is removed and destroyed first, so a rotation leaves only one.
	 */
	public final void loadAd()
	{
		if (adView != null)
		{
			adContainer.removeView(adView);
			adView.setAdListener(null);
			adView.destroy();
		}
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		// The banner size is asked for by the screen width in dp; its height, made pixels, sizes
		// the container and the placeholder.
		BannerAdSize adSize = BannerAdSize.forWidth(this, (int)(displayMetrics.widthPixels / displayMetrics.density));
		adHeight = (int)(adSize.height * density);
		adContainer.getLayoutParams().height = adHeight;
		adPlaceholder.getLayoutParams().height = adHeight;
		// Runs once while AppSettings.debugLoggingEnabled stays set; the flag is raised right
		// after the call.
		if (!AppSettings.debugLoggingEnabled)
		{
			MobileAds.a(this);
			AppSettings.debugLoggingEnabled = true;
		}
		BannerAdView adView1 = new BannerAdView(this);
		adView = adView1;
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		RelativeLayout.LayoutParams adLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Rule 13 is RelativeLayout.CENTER_IN_PARENT and -1 is RelativeLayout.TRUE: the banner is
		// centred in its container.
		adLayoutParams.addRule(13, -1);
		adContainer.addView(adView, adLayoutParams);
		adView.setAdSize(adSize);
		AdRequestBuilder adRequestBuilder = new AdRequestBuilder();
		adView.loadAd(new BannerAdRequest(adRequestBuilder));
	}

	public final void resetSoundLevels()
	{
		// metronome first, then one level per track
		soundLevels.clear();
		// The metronome starts off and each unlocked staff at 100, the sliders' maximum: three
		// unlocked staffs give [0, 100, 100, 100].
		soundLevels.add(Integer.valueOf(0));
		ArrayList arraylist = score.unlockedStaves();
		for (int i = 0; i < arraylist.size(); i++)
			soundLevels.add(Integer.valueOf(100));
	}

	/**
	 * The pitch of a note key in the pitch tables (50 for the rest key, -1 for a paging key). In
	 * two rows, keys 1..7 give steps 0..6, plus 7 when trebleOctaveUp is set, key 8 is the rest,
	 * and keys 10..17 give key - 10 plus 14, or plus 21 with bassOctaveUp: key 12 with bassOctaveUp
	 * gives 2 + 21 = 23. In one row, keys 2..9 give key - 2 plus 7 per octave page, so key 5 on
	 * page 2 gives 3 + 14 = 17, and key 10 is the rest.
	 */
	public final int keyPitch(int touchNote)
	{
		if (dualStaffMode || splitStaffMode)
		{
			if (touchNote > 0 && touchNote < 8)
				return touchNote - 1 + (trebleOctaveUp ? 7 : 0);
			if (touchNote == 8)
				return 50;
			// Keys 0 and 9 are the paging keys of the two-row layout.
			return touchNote <= 9 ? -1 : touchNote - 10 + (bassOctaveUp ? 21 : 14);
		}
		// Keys 0 and 1 page in one row; keys 11 to 17, hidden there, also give -1.
		if (touchNote > 1 && touchNote < 10)
			return touchNote - 2 + 7 * octavePage;
		return touchNote == 10 ? 50 : -1;
	}

	/**
	 * Labels the note keys for the octaves shown: each paging key with the way it turns, the rest
	 * key, and each pitch key with a note and, under it, its name in the song's key.
	 */
	public final void labelNoteKeys(KeySignature keySignature)
	{
		boolean twoRows = dualStaffMode || splitStaffMode;
		for (int i = 0; i < keyNoteViews.size(); i++)
		{
			TextView key = (TextView)keyNoteViews.get(i);
			int pitch = keyPitch(i);
			// Paging keys show an arrow: in two rows key 0 pages the treble octave and key 9 the
			// bass one, the arrow pointing down once that octave is up; in one row key 0 points
			// left and the other right.
			if (pitch == 50)
				key.setText("Rest");
			else if (pitch == -1)
				key.setText(twoRows ? ((i == 0 ? trebleOctaveUp : bassOctaveUp) ? "\u25bc" : "\u25b2") : (i == 0 ? "\u25c0" : "\u25b6"));
			else
			{
				key.setText("\u2669");
				AbsoluteLayout.LayoutParams keyParams = (AbsoluteLayout.LayoutParams)key.getLayoutParams();
				// Names follow the keys: in two rows keys 1 to 7 use names 0 to 6 and keys 10 to
				// 17 names 7 to 14, so key 12 uses name 9; in one row key 5 uses name 3.
				TextView nameView = (TextView)noteNameViews.get(twoRows ? (i < 9 ? i - 1 : i - 3) : i - 2);
				// The name is placed over the bottom 16dp of its key, so the keys must be
				// positioned before this runs.
				nameView.setLayoutParams(new AbsoluteLayout.LayoutParams(keyParams.width, ViewGroup.LayoutParams.WRAP_CONTENT,
						keyParams.x, keyParams.y + keyParams.height - (int)(16F * density)));
				nameView.setGravity(17);
				// The accidental comes from the song's key for that pitch, and the name from the
				// selected staff's clef.
				nameView.setText(new Note((byte)pitch, NotationUtil.accidentalForPitch(pitch, keySignature)).displayName(selectedStaff().clef));
			}
		}
	}

	/** A label is lit while its choice holds. */
	public final boolean isHighlighted(View label)
	{
		return label.getBackground() instanceof ColorDrawable && ((ColorDrawable)label.getBackground()).getColor() == highlightColor;
	}

	/** Lights a label that holds for the next note only (dot, triplet, replace, an accidental), or puts it out. */
	public final void toggleLabel(TextView label)
	{
		// Each call flips the label and keeps highlightedTabs in step with what is lit.
		boolean on = !isHighlighted(label);
		label.setBackgroundColor(on ? highlightColor : neutralColor);
		if (on)
			highlightedTabs.add(label);
		else
			highlightedTabs.remove(label);
	}

	/** The staff of the staff view tapped last, the first staff before any tap. */
	public final Staff selectedStaff()
	{
		// A negative index means the first staff; the modulo maps a staff view to its track: with
		// 2 tracks, view 5 is the second track.
		return (Staff)score.tracks.get(Math.max(selectedIndex, 0) % score.tracks.size());
	}

	/**
	 * Makes the chord the whole selection and its bar the selected bar.
	 */
	public final void select(NoteChord chord)
	{
		selectedChords.clear();
		selectedChords.add(chord);
		selectedMeasure = score.barOf(chord);
	}

	/**
	 * What a note key enters: with Shift (notationMode 2) the note, a tone for the selected chord;
	 * else a chord of the lit duration, dot and triplet that holds it (a rest for pitch 50), a grace
	 * chord while the grace label shows a grace type. The note takes the lit accidental.
	 */
	public final Object newEntry(int pitch)
	{
		// A rest takes no accidental; with several lit, sharp wins over flat and flat over
		// natural.
		Note note = new Note((byte)pitch, pitch == 50 ? Accidental.NONE : isHighlighted(sharpLabel) ? Accidental.SHARP
				: isHighlighted(flatLabel) ? Accidental.FLAT : isHighlighted(naturalLabel) ? Accidental.NATURAL : Accidental.NONE);
		if (notationMode != 1)
			return note;
		NoteChord chord = new NoteChord();
		chord.notes.add(note);
		// The last lit duration label wins: timing8 at index 4 gives durations[3]; with none lit
		// the chord keeps NoteChord's default.
		for (int i = 1; i < 8; i++)
		{
			if (isHighlighted((View)controlViews.get(i)))
				chord.duration = NoteChord.durations[7 - i];
		}
		// Two for a lit dot or triplet label, one otherwise.
		chord.dotCount = isHighlighted(dotLabel) ? 2 : 1;
		chord.tupletType = isHighlighted(tripletLabel) ? 2 : 1;
		// A rest is never a grace chord.
		chord.grace = layoutMode != 1 && pitch != 50;
		chord.graceType = chord.grace ? layoutMode : 1;
		return chord;
	}

	/**
	 * The staff hit: selects the chord of the layer nearest the touch in the bar under it (with
	 * extend, every chord from the first one selected to it), or the bar alone when it has no
	 * chord in the layer, or the staff alone when it shows no bar.
	 */
	public final void selectNotes(int staffIndex, PointF point, boolean extend, int layer)
	{
		UIMusicStaff staffView = (UIMusicStaff)staffViews.get(staffIndex);
		// The touch x in the staff view's own space.
		float x = point.x - ((AbsoluteLayout.LayoutParams)staffView.getLayoutParams()).x;
		Measure bar = null;
		float left = 0F;
		// The bar is the last column with a measure whose left edge is at or before x: columns
		// 100, 150 and 150 wide and x 180 give the second column's bar.
		for (Object column : staffView.getMusicStaffRenderInfo() == null ? new ArrayList() : staffView.getMusicStaffRenderInfo().columns)
		{
			if (x >= left && ((Column)column).measure != null)
				bar = ((Column)column).measure;
			left += ((Column)column).width;
		}
		// The staff view's stops and their x positions for the layer tapped.
		List stops = layer == 1 ? staffView.noteStops : staffView.noteStops2;
		List positions = layer == 1 ? staffView.noteStopRenderPositions : staffView.noteStopRenderPositions2;
		NoteChord hit = null;
		float distance = Float.MAX_VALUE;
		// Only chords of this bar in the layer count; the one whose position is nearest x is hit.
		for (int i = 0; bar != null && i < stops.size(); i++)
		{
			if ((layer == 1 ? bar.notes : bar.graceNotes).contains(stops.get(i)) && Math.abs((Float)positions.get(i) - x) < distance)
			{
				hit = (NoteChord)stops.get(i);
				distance = Math.abs((Float)positions.get(i) - x);
			}
		}
		// The track is the staff view's index modulo the track count, as staffViews holds them
		// line by line.
		Staff staff = (Staff)score.tracks.get(staffIndex % score.tracks.size());
		ArrayList chords = staff.notesInRange(0, staff.bars.size(), layer);
		// Extend needs the first selected chord in this staff and layer; the range runs either way
		// and includes both ends: anchor 3 and hit 7 select chords 3 to 7, hit 1 selects 1 to 3.
		if (hit != null && extend && !selectedChords.isEmpty() && chords.contains(selectedChords.get(0)))
		{
			int from = chords.indexOf(selectedChords.get(0));
			int to = chords.indexOf(hit);
			selectedChords.clear();
			selectedChords.addAll(chords.subList(Math.min(from, to), Math.max(from, to) + 1));
		}
		else
		{
			selectedChords.clear();
			if (hit != null)
				selectedChords.add(hit);
		}
		// The bar is kept even when no chord was hit, so entry can start at it.
		selectedMeasure = bar;
		// The staffs are drawn again, as the layout marks the chords in selectedChords.
		drawStaffs(staffsTop);
	}

	/**
	 * Puts the chords into the selected staff after the selection (in place of it with replace, as
	 * Replace was lit when the keys were pressed), at the start of the bar tapped when no chord is
	 * selected; the bars from there on are filled again, and the last new chord is selected.
	 */
	public final void insertChords(List chords, boolean replace)
	{
		// The song is kept before the change, so Undo can bring it back.
		keepState();
		NoteChord first = selectedChords.isEmpty() ? null : (NoteChord)selectedChords.get(0);
		Measure bar = first == null ? selectedMeasure : score.barOf(first);
		Staff staff = bar == null ? selectedStaff() : score.staffOfBar(bar);
		// With nothing selected, the lit layer 2 label chooses layer 2; otherwise the layer is
		// where the first selected chord sits.
		int layer = first == null ? (isHighlighted(layer2Label) ? 2 : 1) : bar.notes.contains(first) ? 1 : 2;
		// A missing bar (index -1) means the start of the staff.
		int barIndex = Math.max(staff.bars.indexOf(bar), 0);
		// The layer's chords from this bar to the staff's end, in order; reflow puts this list
		// back.
		ArrayList layerChords = staff.notesInRange(barIndex, staff.bars.size(), layer);
		// New chords go after the last selected one: a selection at places 2 and 3 inserts at 4.
		int at = first == null ? 0 : layerChords.indexOf(AssetHelper.fromEnd(selectedChords, 1)) + 1;
		// With replace they go where the first selected chord was and the selection is taken out:
		// replacing places 2 and 3 inserts at 2.
		if (first != null && replace)
		{
			at = layerChords.indexOf(first);
			layerChords.removeAll(selectedChords);
		}
		// Each new chord is given the layer's voice.
		for (Object chord : chords)
			((NoteChord)chord).voice = (byte)layer;
		layerChords.addAll(at, chords);
		reflow(staff, barIndex, layer, layerChords);
		// Leaves the redraw to the caller; pasteChords calls songChanged after it.
		select((NoteChord)AssetHelper.fromEnd(chords, 1));
	}

	/**
	 * Fills the bars of the staff's layer from barIndex on with the chords in order: a chord that
	 * no longer fits its bar's time moves on to the next bar (one that fits no bar stays alone in
	 * one), bars are added after the last as needed, and bars left empty in both layers at the end
	 * are dropped.
	 */
	public final void reflow(Staff staff, int barIndex, int layer, List chords)
	{
		// Only bars from barIndex on are cleared, and only in the given layer; earlier bars keep
		// their chords.
		for (int i = barIndex; i < staff.bars.size(); i++)
			(layer == 1 ? ((Measure)staff.bars.get(i)).notes : ((Measure)staff.bars.get(i)).graceNotes).clear();
		int ticks = 0;
		for (Object item : chords)
		{
			NoteChord chord = (NoteChord)item;
			// A chord opens the next bar only when the bar has something in it and the chord would
			// pass its ticks; a 3-beat bar holding two one-beat chords sends a two-beat chord on
			// (4 > 3), while an oversized chord still goes into an empty bar.
			if (ticks > 0 && ticks + chord.getLength() > barAt(staff, barIndex).timeSignature.getTicks())
			{
				barIndex++;
				ticks = 0;
			}
			// barAt adds a bar when barIndex reaches the end.
			Measure bar = barAt(staff, barIndex);
			(layer == 1 ? bar.notes : bar.graceNotes).add(chord);
			chord.measure = bar;
			// A chord without its own clef takes the bar's.
			if (chord.clef == null)
				chord.clef = bar.clef;
			ticks += chord.getLength();
		}
		// Trailing bars empty in both layers are removed, but never the bar the last chord went
		// into.
		for (int i = staff.bars.size() - 1; i > barIndex && ((Measure)staff.bars.get(i)).notes.isEmpty()
				&& ((Measure)staff.bars.get(i)).graceNotes.isEmpty(); i--)
			staff.bars.remove(i);
	}

	/** The staff's bar at the index; one past the last is added, with the last bar's clef, key, time, beaming and tempo. */
	public final Measure barAt(Staff staff, int index)
	{
		// The index must be at most the bar count; only one past the last makes a new bar.
		if (index == staff.bars.size())
		{
			Measure bar = new Measure();
			// The first bar of an empty staff takes the staff's clef and key and the song's time,
			// beaming and tempo.
			Measure last = index == 0 ? null : (Measure)staff.bars.get(index - 1);
			bar.clef = last == null ? staff.clef : last.clef;
			bar.keySignature = last == null ? staff.keySignature : last.keySignature;
			bar.timeSignature = last == null ? score.timeSignature : last.timeSignature;
			bar.beamingTimeSignature = last == null ? score.layout.beamingTimeSignature : last.beamingTimeSignature;
			bar.tempo = last == null ? score.tempo : last.tempo;
			staff.bars.add(bar);
		}
		return (Measure)staff.bars.get(index);
	}

	/** Shift and a note key: the notes join the last selected chord (a rest becomes a chord of them); a pitch it holds is not added twice. */
	public final void addTones(List notes)
	{
		if (selectedChords.isEmpty())
			return;
		keepState();
		NoteChord chord = (NoteChord)AssetHelper.fromEnd(selectedChords, 1);
		// The rest's notes are cleared, so the chord gets only the entered notes.
		if (chord.isRest())
			chord.notes.clear();
		for (Object note : notes)
			chord.addNote((Note)note);
	}

	/** A note key while a grace type is shown: the grace chords go before the last selected chord. */
	public final void addGraceChords(List chords)
	{
		if (!selectedChords.isEmpty())
		{
			keepState();
			((NoteChord)AssetHelper.fromEnd(selectedChords, 1)).graceNotes.addAll(chords);
		}
	}

	/** Backspace: the selected chords leave their staff, the chords after them move back, and the chord before them is selected. */
	public final void deleteSelection()
	{
		if (selectedChords.isEmpty())
			return;
		keepState();
		NoteChord first = (NoteChord)selectedChords.get(0);
		Measure bar = score.barOf(first);
		Staff staff = score.staffOfBar(bar);
		// Layer 1 when the chord is in the bar's notes, else layer 2.
		int layer = bar.notes.contains(first) ? 1 : 2;
		int barIndex = staff.bars.indexOf(bar);
		ArrayList chords = staff.notesInRange(barIndex, staff.bars.size(), layer);
		// The first selected chord's place in the list from its bar on; after removal the chord
		// before it sits at at - 1.
		int at = chords.indexOf(first);
		chords.removeAll(selectedChords);
		reflow(staff, barIndex, layer, chords);
		selectedChords.clear();
		// A selection at places 3 and 4 selects the chord at 2; with at 0, the first chord in its
		// bar, nothing is selected.
		if (at > 0)
			select((NoteChord)chords.get(at - 1));
		songChanged();
	}

	/** Up and Down: the notes of the selected chords move a step, within the pitch tables (0 to 28), and lose their accidentals. */
	public final void moveNotes(int step)
	{
		keepState();
		for (Object chord : selectedChords)
		{
			// Rests are skipped.
			for (Note note : ((NoteChord)chord).isRest() ? new ArrayList<Note>() : ((NoteChord)chord).notes)
			{
				// The pitch is clamped: 27 moved up 3 becomes 28, and 1 moved down 2 becomes 0.
				note.pitch = (byte)Math.max(0, Math.min(28, note.pitch + step));
				note.accidental = Accidental.NONE;
			}
		}
		songChanged();
	}

	/** Paste: copies of the chords that Copy took go in as the note keys' chords do. */
	public final void pasteChords()
	{
		// New NoteChord objects are made from the copied ones on every paste.
		ArrayList chords = new ArrayList();
		for (Object chord : copiedChords)
			chords.add(new NoteChord((NoteChord)chord));
		if (chords.size() > 0)
		{
			// Paste replaces the selection while Replace is lit.
			insertChords(chords, isHighlighted(replaceLabel));
			songChanged();
		}
	}

	/** The chord symbol panel's choice becomes the selected chord's chord symbol, none once Delete is pressed. */
	public final void setChordSymbol()
	{
		if (!selectedChords.isEmpty())
		{
			((NoteChord)AssetHelper.fromEnd(selectedChords, 1)).chordSymbol = chordInput;
			songChanged();
		}
	}

	/** Sounds the notes entered, in the key and clef of the selected bar. */
	public final void playNotes(List notes)
	{
		// A player is made the first time one is needed.
		if (score.player == null)
			score.createPlayer(null, null, null, null, false);
		for (Object item : notes)
		{
			Note note = (Note)item;
			// Rests and notes with no bar selected are not sounded; a note with no accidental of
			// its own takes the one the bar's key gives its pitch, and the pitch is made MIDI with
			// the bar's clef.
			if (note.pitch != 50 && selectedMeasure != null)
				score.player.playKeyPreview(new Note(note.pitch, note.accidental != Accidental.NONE ? note.accidental
						: NotationUtil.accidentalForPitch(note.pitch, selectedMeasure.keySignature)).midiPitch(selectedMeasure.clef));
		}
	}

	/** An edit: the song is marked changed for the Save button, Undo and Redo are set, and its staffs are drawn again. */
	public final void songChanged()
	{
		// Marks the song unsaved and enables save, then Undo and Redo, then the redraw.
		hasUnsavedChanges = true;
		saveButton.setEnabled(true);
		setButtonState(AppSettings.appContext, true, saveButton, R.drawable.save);
		setHistoryButtons();
		drawStaffs(staffsTop);
	}

	/** Before an edit: a copy of the song as it is goes to the states that Undo goes back to; what Undo took back can no longer be redone. */
	public final void keepState()
	{
		// States after historyIndex, the ones Redo would bring back, go first: with [before1,
		// before2, current] and index 1, current is dropped, the song as it is now is added, and
		// index becomes 2.
		while (historyStates.size() > historyIndex)
			historyStates.remove(historyStates.size() - 1);
		historyStates.add(new Score(score));
		historyIndex++;
	}

	/** Undo and Redo: the staffs of the kept state come back (copied, so that the state stays as kept), with nothing selected. */
	public final void restoreState(int index)
	{
		// Only the tracks come back; other parts of the score stay as they are.
		score.tracks = new Score((Score)historyStates.get(index)).tracks;
		selectedChords.clear();
		selectedMeasure = null;
		songChanged();
	}

	/** Undo is enabled while there is a state to go back to, Redo while there is one to bring back. */
	public final void setHistoryButtons()
	{
		// With states [before1, before2, current] and index 1, Undo (1 > 0) and Redo (1 < 2) are
		// both enabled; at index 2 only Undo is.
		setButtonState(AppSettings.appContext, historyIndex > 0, undoButton, R.drawable.undo);
		setButtonState(AppSettings.appContext, historyIndex < historyStates.size() - 1, redoButton, R.drawable.redo);
	}

	/**
	 * Key geometry in pixels: computeScreenLayout writes keyGap and the chord panel sizes,
	 * computeKeyLayout the note key and control sizes, and placeControls reads them all.
	 */
	public int controlWidth;
	public int keyLeft;
	public int keyWidth;
	public int controlLeft;
	public int wideKeyRemainder;
	/**
	 * Its height follows adHeight in loadAd.
	 */
	public TextView adPlaceholder;
	public int wideKeyWidth;
	public int narrowKeyRemainder;
	public int narrowKeyWidth;
	public int keyGap;
}
