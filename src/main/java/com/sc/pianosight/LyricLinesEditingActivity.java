/*
 * Edits per-track settings of the score held by SongEditingActivity.instance: the staff's clef,
 * its two-layer mode and its lyric lines. Adding or deleting a lyric line is applied to the notes
 * at once as an EditCommand and recorded in pendingEdits. Cancel undoes those commands newest
 * first, while Done writes clef and two-layer changes to the staff and each of its measures and
 * flags the song as unsaved. refreshLyricLines rebuilds one row per lyric line, and a delete
 * button's position in deleteButtons is the line index a delete uses. A staff with the neutral
 * clef gets none of the lyric state, so the lyric paths check the clef first.
 */
package com.sc.pianosight;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.sc.pianosightfree.R;

import app.commands.AddLyricLineCommand;
import app.commands.EditCommand;
import app.commands.DeleteLyricLineCommand;
import app.midi.AppSettings;
import app.midi.InterstitialAdCache;
import app.midi.ScoreHelper;
import app.notation.Clef;
import app.notation.Measure;
import app.notation.NotationUtil;
import app.notation.NoteChord;
import app.notation.Score;
import app.notation.Staff;
import app.ui.MultiActionClickListener;
import app.ui2.BaseActivity;
import app.util.AssetHelper;

import java.util.ArrayList;
import java.util.Iterator;

public class LyricLinesEditingActivity extends BaseActivity {

	/**
	 * Score of the song being edited, shared with SongEditingActivity rather than copied here.
	 */
	public Score track;
	public Staff staff;
	/**
	 * Index into track.tracks of the staff being edited, wrapped into range in onCreate.
	 */
	public int trackIndex;
	/**
	 * Commands already applied in this session, oldest first; created only for a non-neutral
	 * staff.
	 */
	public ArrayList pendingEdits;
	public TextView messageLabel;
	public TextView clefLabel;
	public Spinner clefSpinner;
	public Switch twoLayersSwitch;
	public TextView lyricLinesLabel;
	public Button newLineButton;
	public LinearLayout lyricContainer;
	/**
	 * Parallel per-row lists rebuilt by refreshLyricLines; a button's index in deleteButtons is
	 * its lyric line index.
	 */
	public ArrayList lineLayouts;
	public ArrayList lineTextViews;
	public ArrayList deleteButtons;

	public LyricLinesEditingActivity() {
		super(1);
	}

	public void btnCancelPressed(View v) {
		// pendingEdits exists only for a non-neutral staff, hence the clef check; undoing newest
		// first steps the notes back through each earlier state, so adding a line and then
		// deleting it is undone as restore, then remove.
		if (staff.clef != Clef.NEUTRAL) {
			// Undo the pending edits in reverse order
			for (int i = pendingEdits.size() - 1; i >= 0; i--) {
				EditCommand currentEdit = (EditCommand) pendingEdits.get(i);
				currentEdit.undo();
			}
		}
		finish();
	}

	public void btnDonePressed(View v) {
		// Get the new settings
		boolean clefChanged = false;
		Clef newClef = staff.clef;
		// The spinner is visible only for a non-neutral staff, so a neutral staff keeps its clef.
		if (clefSpinner.getVisibility() == View.VISIBLE) {
			int clefIndex = clefSpinner.getSelectedItemPosition();
			newClef = NotationUtil.clefs[clefIndex];
			// Switching to or from the neutral clef is refused in either direction, and the screen
			// stays open.
			if (((newClef == Clef.NEUTRAL) && (staff.clef != Clef.NEUTRAL)) || ((newClef != Clef.NEUTRAL) && (staff.clef == Clef.NEUTRAL))) {
				ScoreHelper.showMessageDialog(LyricLinesEditingActivity.this, getString(R.string.cannot_change_neutral_clef_to_others), null);
				return;
			}

			clefChanged = (newClef != staff.clef);
		}

		// Check two-layer option
		boolean twoLayerModeChanged = (twoLayersSwitch.isChecked() != staff.twoLayerMode);

		// pendingEdits is null for a neutral staff, so only a clef or two-layer change counts
		// there; lyric edits are already applied and only need the unsaved flag.
		if (clefChanged || twoLayerModeChanged || ((pendingEdits != null) && (pendingEdits.size() > 0))) {
			staff.twoLayerMode = twoLayersSwitch.isChecked();
			// The staff's clef is its measures' clef, which the song file keeps.
			staff.clef = newClef;
			for (Object bar : staff.bars) {
				((Measure) bar).clef = newClef;
			}
			SongEditingActivity.instance.hasUnsavedChanges = true;
		}

		finish();
	}

	public void btnNewPressed(View v) {
		Score score = track;
		int index = trackIndex;
		Staff staffAtIndex = (Staff) score.tracks.get(index);
		// Collects the notes with notesFrom(0, 1) for the command to work on.
		ArrayList allMeasures = staffAtIndex.notesFrom(0, 1);

		AddLyricLineCommand newEdit = new AddLyricLineCommand(null);
		newEdit.notes = allMeasures;
		// Applied now, so the rebuilt rows show the new line; Cancel can still undo it through
		// pendingEdits.
		newEdit.apply();

		pendingEdits.add(newEdit);
		refreshLyricLines();
	}

	public void buttonDeleteLyricLinePressed(View v) {
		// refreshLyricLines adds buttons in line order, so the pressed button's index is the lyric
		// line to remove.
		int deleteIndex = deleteButtons.indexOf(v);

		Score score = track;
		int index = trackIndex;
		Staff staffAtIndex = (Staff) score.tracks.get(index);
		ArrayList allMeasures = staffAtIndex.notesFrom(0, 1);

		DeleteLyricLineCommand deleteEdit = new DeleteLyricLineCommand(null);
		deleteEdit.notes = allMeasures;
		deleteEdit.lineIndex = deleteIndex;

		deleteEdit.removedLyrics = new ArrayList(); // Store existing lyric words
		int size = allMeasures.size();
		for (int i = 0; i < size; i++) {
			NoteChord lyricElement = (NoteChord) allMeasures.get(i);
			// Rests store null so the saved list keeps one entry per note. Notes without that
			// lyric line store null as well.
			String lyricChar = (lyricElement.isRest() || (lyricElement.lyrics == null) || (lyricElement.lyrics.size() <= deleteEdit.lineIndex)) ? null : (String) lyricElement.lyrics.get(deleteEdit.lineIndex);
			deleteEdit.removedLyrics.add(lyricChar);
		}

		deleteEdit.apply();
		pendingEdits.add(deleteEdit);
		refreshLyricLines();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lyric_lines_editing);

		lyricContainer = findViewById(R.id.loContainer);
		GridLayout loTrackInfo = findViewById(R.id.loTrackInfo);
		clefLabel = findViewById(R.id.lblClef);
		clefSpinner = findViewById(R.id.cbClef);
		TextView twoLayersLabel = findViewById(R.id.lblUseTwoLayers);
		twoLayersSwitch = findViewById(R.id.swUseTwoLayers);
		lyricLinesLabel = findViewById(R.id.lblLyricLines);
		newLineButton = findViewById(R.id.btnNew);
		messageLabel = findViewById(R.id.lblMsg);

		SongEditingActivity s = SongEditingActivity.instance;

		track = s.score;
		if (track != null) {
			trackIndex = s.selectedIndex;
			// Wraps the selected index into range; Java's remainder keeps the sign, so with 3
			// tracks an index of 4 gives 1, while -1 stays -1 and is then mapped to 0.
			trackIndex = trackIndex % track.tracks.size();
			trackIndex = (trackIndex == -1 ? 0 : trackIndex);

			staff = (Staff) track.tracks.get(trackIndex);
			// A neutral-clef staff gets no lyric editing: its controls are hidden and the lyric
			// lists are never created.
			if (staff.clef == Clef.NEUTRAL) {
				// Hide general info
				clefLabel.setVisibility(View.GONE);
				clefSpinner.setVisibility(View.GONE);
				lyricLinesLabel.setVisibility(View.GONE);
				newLineButton.setVisibility(View.GONE);
				messageLabel.setVisibility(View.GONE);
			}
			else {
				pendingEdits = new ArrayList();

				lineLayouts = new ArrayList();
				lineTextViews = new ArrayList();
				deleteButtons = new ArrayList();
			}
		}
		else {
			// Without a score there is nothing to edit, so the user is sent to the song list and
			// this screen closes.
			ScoreHelper.showMessageDialog(LyricLinesEditingActivity.this, "This track cannot be loaded properly!", null);
			startActivity(new Intent(LyricLinesEditingActivity.this, SongsActivity.class));
			finish();
			return;
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		if (!ScoreHelper.isSyncEnabled()) {
			InterstitialAdCache.loadAd();
		}
		// The track could not be loaded in onCreate
		if (staff == null) {
			return;
		}
		if (staff.clef != Clef.NEUTRAL) {
			// Clef ordinals 1 and 2 select the matching spinner position; every other ordinal
			// selects position 0.
			switch (staff.clef.ordinal()) {
				case 1:
					clefSpinner.setSelection(1);
					break;
				case 2:
					clefSpinner.setSelection(2);
					break;
				default:
					clefSpinner.setSelection(0);
					break;
			}
		}

		twoLayersSwitch.setChecked(staff.twoLayerMode);
		refreshLyricLines();
	}

	public final void refreshLyricLines() {
		if (staff.clef == Clef.NEUTRAL) {
			return;
		}

		// Rows built by earlier calls are removed from the container before the current lines are
		// built.
		Iterator allLineIterator = lineLayouts.iterator();
		while (allLineIterator.hasNext()) {
			LinearLayout loLine = (LinearLayout) allLineIterator.next();
			lyricContainer.removeView(loLine);
		}
		lineTextViews.clear();
		deleteButtons.clear();

		// Get the number of lyric lines for this track
		int lineCount = track.maxLyricLines(trackIndex);
		if (lineCount == 0) {
			if (track.firstNonRest(trackIndex) == null) {
				messageLabel.setText(getString(R.string.track_needs_one_sound_note));
			}
			else {
				messageLabel.setText(getString(R.string.press_new_lyric_line));
			}
			return;
		}

		// Create all lines
		for (int i = 0; i < lineCount; i++) {
			// Create its layout container
			LinearLayout loLine = new LinearLayout(LyricLinesEditingActivity.this.getApplicationContext());
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			int margin = (int) (10 * AppSettings.screenDensity);
			layoutParams.setMargins(margin, 0, 0, margin);
			loLine.setLayoutParams(layoutParams);
			// Inserted at child index i + 2, so the rows keep line order after the container's
			// first two children.
			lyricContainer.addView(loLine, i + 2);

			lineLayouts.add(loLine);

			// Create its delete button
			ImageButton btnDelete = new ImageButton(LyricLinesEditingActivity.this.getApplicationContext());
			// The delete button is sized 35 by 20 density-independent pixels, scaled by the screen
			// density.
			layoutParams = new LinearLayout.LayoutParams((int) (35.0F * AppSettings.screenDensity), (int) (20.0F * AppSettings.screenDensity));
			btnDelete.setImageDrawable(AppSettings.appContext.getResources().getDrawable(R.drawable.remove));
			btnDelete.setBackgroundColor(Color.TRANSPARENT);
			btnDelete.setLayoutParams(layoutParams);
			loLine.addView(btnDelete);

			deleteButtons.add(btnDelete);
			btnDelete.setOnClickListener(new MultiActionClickListener(LyricLinesEditingActivity.this, 4));

			// Create its text preview
			TextView lblWords = new TextView(LyricLinesEditingActivity.this.getApplicationContext());
			lblWords.setTextColor(Color.BLACK);
			String lineText = "" + (i + 1) + ". ";
			boolean emptyLyricLine = true;
			if (i < track.maxLyricLines(trackIndex)) {
				ArrayList allMeasures = ((Staff) track.tracks.get(trackIndex)).bars;
				int wordCount = 0;
				Iterator allMeasureIterator = allMeasures.iterator();
				while (allMeasureIterator.hasNext()) {
					Measure measure = (Measure) allMeasureIterator.next();
					Iterator allNoteIterator = measure.notes.iterator();
					while (allNoteIterator.hasNext()) {
						NoteChord n = (NoteChord) allNoteIterator.next();

						// Notes whose lyric list is too short for this line, or whose word is null
						// or empty, add nothing to the preview.
						if ((n.lyrics != null) && (n.lyrics.size() > i)) {
							String word = ((String) n.lyrics.get(i));
							if ((word != null) && (word.length() > 0)) {
								// A word ending in a hyphen is joined to the next without a space;
								// for example, hel-, lo and world give 1. hel-lo world.
								lineText += word + (word.endsWith("-") ? "" : " ");
								wordCount++;

								emptyLyricLine = false;

								// Limit maximum word count to 6
								if (wordCount == 6) {
									break;
								}
							}
						}
					}
					// The inner break leaves only the note loop, so the count is checked again to
					// leave the measure loop.
					if (wordCount == 6) {
						break;
					}
				}
			}

			// A line with no words shows a placeholder built by AssetHelper.join; otherwise an
			// ellipsis is appended to the preview.
			lineText = emptyLyricLine ? AssetHelper.join(lineText, "[Lyric line ", i + 1, "]") : lineText + "...";

			lblWords.setText(lineText);
			lblWords.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			loLine.addView(lblWords);
		}

		// Any applied edit prompts the user to press Done.
		if (pendingEdits.size() > 0) {
			messageLabel.setText(getString(R.string.press_done_to_add_lyrics));
		}
		else {
			messageLabel.setText("");
		}
	}
}
