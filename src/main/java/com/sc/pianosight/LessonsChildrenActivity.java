/*
 * Shows the children's course as an expandable list, one group per lesson from SongLibrary, and
 * sends a tap either to the music theory screen or to an exercise's song screen. onCreate fills
 * the parallel lists lessonNames and groupTitles and the map childrenByGroup, which is keyed by
 * title and puts the music theory entry first in every group. onItemClicked reads these same
 * structures by position. Choices reach the next screen only through static AppSettings fields
 * such as themeName, zoomLevel and songTitle, which are set before startActivity. exportPdf writes
 * the song named in AppSettings to a stream that onActivityResult opens from the returned document
 * URI.
 */
package com.sc.pianosight;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import com.sc.pianosightfree.R;

import app.midi.AppSettings;
import app.midi.ScoreHelper;
import app.midi.UiColors;
import app.musicxml.SongLibrary;
import app.notation.Score;
import app.pdfexport.SheetPdfExporter;
import app.ui.GroupActionCallback;
import app.ui.ItemClickCallback;
import app.ui.SongListAdapter;
import app.ui2.BaseActivity;
import app.ui2.DismissDialogListener;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LessonsChildrenActivity extends BaseActivity implements ItemClickCallback, GroupActionCallback {

	public ExpandableListView lessonList;
	/**
	 * Lesson keys from SongLibrary in group order; each is used as themeName and as the key into
	 * the library's exercise map.
	 */
	public final ArrayList lessonNames = new ArrayList();
	/**
	 * Display titles in the same order as lessonNames; they are also the keys of childrenByGroup,
	 * so the adapter and onItemClicked find a group's children by its title.
	 */
	public final ArrayList groupTitles = new ArrayList();
	public final HashMap childrenByGroup = new HashMap();
	/**
	 * One Boolean per group, kept in step with the list by onGroupExpanded and onGroupCollapsed.
	 */
	public final ArrayList expandedStates = new ArrayList();
	/**
	 * Row last highlighted by onItemClicked, so its background can be cleared on the next tap.
	 */
	public View selectedView = null;
	public SongListAdapter lessonAdapter;
	/**
	 * Title string ids for lessons 1 to 30, indexed by group position; onCreate reads this array
	 * together with childLessonNameIds, so the library must list at most 30 lessons.
	 */
	public static final int[] lessonTitleIds = { R.string.lesson_1, R.string.lesson_2, R.string.lesson_3, R.string.lesson_4, R.string.lesson_5, R.string.lesson_6, R.string.lesson_7, R.string.lesson_8, R.string.lesson_9, R.string.lesson_10, R.string.lesson_11, R.string.lesson_12, R.string.lesson_13, R.string.lesson_14, R.string.lesson_15, R.string.lesson_16, R.string.lesson_17, R.string.lesson_18, R.string.lesson_19, R.string.lesson_20, R.string.lesson_21, R.string.lesson_22, R.string.lesson_23, R.string.lesson_24, R.string.lesson_25, R.string.lesson_26, R.string.lesson_27, R.string.lesson_28, R.string.lesson_29, R.string.lesson_30 };
	public static final int[] childLessonNameIds = { R.string.children_lesson_1_name, R.string.children_lesson_2_name, R.string.children_lesson_3_name, R.string.children_lesson_4_name, R.string.children_lesson_5_name, R.string.children_lesson_6_name, R.string.children_lesson_7_name, R.string.children_lesson_8_name, R.string.children_lesson_9_name, R.string.children_lesson_10_name, R.string.children_lesson_11_name, R.string.children_lesson_12_name, R.string.children_lesson_13_name, R.string.children_lesson_14_name, R.string.children_lesson_15_name, R.string.children_lesson_16_name, R.string.children_lesson_17_name, R.string.children_lesson_18_name, R.string.children_lesson_19_name, R.string.children_lesson_20_name, R.string.children_lesson_21_name, R.string.children_lesson_22_name, R.string.children_lesson_23_name, R.string.children_lesson_24_name, R.string.children_lesson_25_name, R.string.children_lesson_26_name, R.string.children_lesson_27_name, R.string.children_lesson_28_name, R.string.children_lesson_29_name, R.string.children_lesson_30_name };
	/**
	 * Display names for plain exercises, indexed by child position minus one because child 0 is
	 * the music theory entry; the ten ids cover children 1 to 10.
	 */
	public static final int[] exerciseNameIds = { R.string.exercise_1, R.string.exercise_2, R.string.exercise_3, R.string.exercise_4, R.string.exercise_5, R.string.exercise_6, R.string.exercise_7, R.string.exercise_8, R.string.exercise_9, R.string.exercise_10 };

	// Using context help
	public RelativeLayout contextHelpLayout;
	public WebView contextHelpWebView;

	public LessonsChildrenActivity() {
		super(0);
	}

	/**
	 * Looks up the song by AppSettings.songTitle and songFolderName, cleans it up, clears
	 * extraInfo and sets the composer note before writing; any exception is shown as a dialog
	 * instead of propagating.
	 */
	public final void exportPdf(OutputStream out) {
		try {
			Score score = SongLibrary.getInstance().findSong(AppSettings.songTitle, AppSettings.songFolderName);
			score.cleanUpScore();
			score.extraInfo = "";
			score.composerNote = "Piano eTutor app";
			SheetPdfExporter writer = new SheetPdfExporter(score, false, out, true);
			writer.writePdf();
			AppSettings.logEvent("Exported_to_pdf");
			ScoreHelper.showMessageDialog(LessonsChildrenActivity.this, getString(R.string.export_file_success), null);
		}
		catch (Exception ex) {
			ScoreHelper.showMessageDialog(LessonsChildrenActivity.this, ex.toString(), null);
		}
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 1 carries the chosen target URI; any other code, a cancelled result or
		// missing data does nothing.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					Uri fileUri = data.getData();

					// try-with-resources closes the stream even when exportPdf or flush throws,
					// and an error while opening the URI reaches the same dialog.
					try (OutputStream out = getContentResolver().openOutputStream(fileUri)) {
						exportPdf(out);
						out.flush();
					}
					catch (Exception ex) {
						ScoreHelper.showMessageDialog(this, ex.toString(), null);
					}
				}
			}
		}
	}

	public void btnHomePressed(View v) {
		finish();
	}

	public void btnGuidePressed(View v) {
		// Open guide page
		AppSettings.logEvent("Open_guide_lessons");
		// The tablet page is chosen whenever AppSettings.isExtraLargeScreen is set.
		String url = "Learning_steps.html";
		if (AppSettings.isExtraLargeScreen) {
			url = "Learning_steps_tablet.html";
		}
		contextHelpLayout.setVisibility(RelativeLayout.VISIBLE);
		url = "file:///android_asset/context_help/" + getString(R.string.app_language) + "/" + url;
		contextHelpWebView.loadUrl(url);
	}

	/**
	 * Hides the help overlay that btnGuidePressed made visible; loGuidePressed does the same.
	 */
	public void btnGuideOKPressed(View v) {
		contextHelpLayout.setVisibility(RelativeLayout.GONE);
	}

	public void loGuidePressed(View v) {
		contextHelpLayout.setVisibility(RelativeLayout.GONE);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_lessons_children);

		ScoreHelper.isPremiumLocked();

		// Get references to UI controls
		lessonList = findViewById(R.id.listView);
		registerForContextMenu(lessonList);

		// Get references to UI controls
		RelativeLayout loWaiting = findViewById(R.id.loWaiting);
		RelativeLayout backgroundView = findViewById(R.id.viewAlphaBackground);
		contextHelpLayout = findViewById(R.id.loContextHelp);
		contextHelpWebView = findViewById(R.id.wvContextHelpContent);

		// Load all lessons and their exercises
		SongLibrary sl = SongLibrary.getInstance();
		// These lists are final fields that live as long as the activity, so they are cleared
		// before refilling.
		lessonNames.clear();
		lessonNames.addAll(sl.lessons);
		groupTitles.clear();
		for (int i = 0; i < lessonNames.size(); i++) {
			// Group i joins the generic lesson-number title and the children's lesson name with "
			// - ".
			groupTitles.add(getString(lessonTitleIds[i]) + " - " + getString(childLessonNameIds[i]));
		}
		childrenByGroup.clear();
		HashMap lessons = sl.exercises;
		for (int j = 0; j < lessonNames.size(); j++) {
			String exercise = (String) lessonNames.get(j);
			List exercises = new ArrayList();
			// Every group starts with the music theory child, so exercise n sits at child position
			// n.
			exercises.add(getString(R.string.music_theory));
			// A lesson with no entry in the exercise map gets only the music theory child.
			if (lessons.get(exercise) != null) {
				List linearSongs = (List) lessons.get(exercise);
				int songCount = linearSongs.size();

				for (int i = 0; i < songCount; i++) {
					String songFile = (String) linearSongs.get(i);
					// Keeps the name from the word Exercise onward; this relies on each song file
					// name containing that word.
					int index = songFile.indexOf("Exercise");
					songFile = songFile.substring(index);
					if ("vi".equalsIgnoreCase(getString(R.string.app_language))) {
						songFile = songFile.replace("Exercise", "Bài tập");
					}
					// A trailing a or b marks a one-hand part; for example, a name ending in
					// Exercise 3a becomes Exercise 3a - followed by the right-hand string.
					if (songFile.endsWith("a")) {
						songFile += " - " + getString(R.string.right_hand);
					}
					else if (songFile.endsWith("b")) {
						songFile += " - " + getString(R.string.left_hand);
					}
					exercises.add(songFile);
				}
			}

			childrenByGroup.put(groupTitles.get(j), exercises);
		}

		// Every group starts collapsed, so the loop after setAdapter collapses each one.
		expandedStates.clear();
		for (int k = 0; k < lessonNames.size(); k++) {
			expandedStates.add(false);
		}

		ArrayList ticks = new ArrayList();
		for (int j = 0; j < lessonNames.size(); j++) {
			ticks.add(false);
		}
		lessonAdapter = new SongListAdapter(this, groupTitles, childrenByGroup);
		lessonAdapter.checkedStates = ticks;

		if (!ScoreHelper.isPremiumLocked()) {
			ticks = new ArrayList();

			for (int j = 0; j < lessonNames.size(); j++) {
				ticks.add(false);
			}
			ticks.set(0, true);
			ticks.set(1, true);
			ticks.set(2, true);
			ticks.set(3, true);
		}

		lessonAdapter.deleteMode = false;
		// The activity receives both item taps and group expand and collapse callbacks from the
		// adapter.
		lessonAdapter.itemListener = this;
		lessonAdapter.groupListener = this;
		lessonList.setAdapter(lessonAdapter);
		for (int k = 0; k < lessonNames.size(); k++) {
			if ((Boolean) expandedStates.get(k)) {
				lessonList.expandGroup(k);
			}
			else {
				lessonList.collapseGroup(k);
			}
		}

		// Clears the selected song until an exercise is tapped.
		AppSettings.songTitle = null;
	}

	@Override
	public final void onResume() {
		super.onResume();

		// Marks the children's course and resets the instrument each time the screen comes back to
		// the front, so screens opened from here see these values.
		AppSettings.childrenCourse = true;
		AppSettings.selectedInstrument = 0;
	}

	@Override
	public final void onEditPressed() {

	}

	@Override
	public final void onItemRemoved(String item) {

	}

	@Override
	public final void onItemClicked(View v, int groupPosition, int childPosition, String item) {
		// Only one row stays highlighted: the previous one goes back to transparent before the
		// tapped row turns gray.
		if (selectedView != null) {
			selectedView.setBackgroundColor(Color.TRANSPARENT);
		}

		v.setBackgroundColor(UiColors.lightGray);
		selectedView = v;

		// Child 0 is the music theory entry added first in onCreate; any other child is an
		// exercise.
		if (childPosition == 0) {
			AppSettings.logEvent("Open_music_theory_lesson_children");

			// Only the first ten lessons get a per-lesson analytics event.
			if (groupPosition == 0) {
				AppSettings.logEvent("Open_music_theory_lesson_1_children");
			}
			else if (groupPosition == 1) {
				AppSettings.logEvent("Open_music_theory_lesson_2_children");
			}
			else if (groupPosition == 2) {
				AppSettings.logEvent("Open_music_theory_lesson_3_children");
			}
			else if (groupPosition == 3) {
				AppSettings.logEvent("Open_music_theory_lesson_4_children");
			}
			else if (groupPosition == 4) {
				AppSettings.logEvent("Open_music_theory_lesson_5_children");
			}
			else if (groupPosition == 5) {
				AppSettings.logEvent("Open_music_theory_lesson_6_children");
			}
			else if (groupPosition == 6) {
				AppSettings.logEvent("Open_music_theory_lesson_7_children");
			}
			else if (groupPosition == 7) {
				AppSettings.logEvent("Open_music_theory_lesson_8_children");
			}
			else if (groupPosition == 8) {
				AppSettings.logEvent("Open_music_theory_lesson_9_children");
			}
			else if (groupPosition == 9) {
				AppSettings.logEvent("Open_music_theory_lesson_10_children");
			}

			// Lessons from the 13th on need the full version
			boolean notPurchased = false;
			// When isPremiumLocked returns false, group positions 12 and above take the upgrade
			// dialog path instead.
			if (!ScoreHelper.isPremiumLocked()) {
				if (groupPosition >= 12) {
					notPurchased = true;
				}
			}

			String lessonName = (String) lessonNames.get(groupPosition);
			if (!notPurchased) {
				// MusicTheoryActivity reads its lesson from these static fields, so they must be
				// set before the activity starts.
				AppSettings.themeName = lessonName;
				AppSettings.zoomLevel = groupPosition;
				startActivity(new Intent(LessonsChildrenActivity.this, MusicTheoryActivity.class));
			}
			else {
				AppSettings.logEvent("Feature_not_available");

				AlertDialog.Builder builder = new AlertDialog.Builder(LessonsChildrenActivity.this);
				builder.setTitle(getString(R.string.upgrade_to_full_version));
				builder.setMessage(getString(R.string.song_only_available_full_version));
				builder.setCancelable(true);
				builder.setNegativeButton(getString(R.string.question_ok), new DismissDialogListener(1));

				builder.setPositiveButton(getString(R.string.upgrade_to_full_version), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						AppSettings.canShowAds = true;
						// The positive button enables ads and starts the full-package purchase;
						// the negative button only dismisses.
						ScoreHelper.purchaseFullPackage(LessonsChildrenActivity.this, true);
					}
				});

				AlertDialog alert = builder.create();
				alert.show();
				return;
			}
		}
		else {
			AppSettings.logEvent("Open_exercise_children");

			// Exercise events are grouped by lesson index; for example, group 15 logs the _10
			// event, group 25 the _20 event and group 5 the _1 event.
			if (groupPosition > 20) {
				AppSettings.logEvent("Open_exercise_children_20");
			}
			else if (groupPosition > 10) {
				AppSettings.logEvent("Open_exercise_children_10");
			}
			else {
				AppSettings.logEvent("Open_exercise_children_1");
			}

			String lessonName = (String) lessonNames.get(groupPosition);

			AppSettings.themeName = lessonName;
			AppSettings.zoomLevel = groupPosition;
			// Folder and directory are cleared before the new song title is set.
			AppSettings.songFolderName = null;
			AppSettings.fileDirectory = null;

			String childLessonName = (String) groupTitles.get(groupPosition);
			List exerciseNames = (List) childrenByGroup.get(childLessonName);
			String exerciseName = (String) exerciseNames.get(childPosition);
			// For a hand-split name such as Exercise 3a - Right hand, the text before "a - " plus
			// one character is Exercise 3a, and the part after its last space gives 3a, so
			// songTitle becomes lessonName - Exercise 3a.
			if (exerciseName.contains("a - ") || exerciseName.contains("b - ")) {
				int suffixIndex = exerciseName.contains("a - ") ? exerciseName.indexOf("a - ") : exerciseName.indexOf("b - ");
				String exerciseNumber = exerciseName.substring(0, suffixIndex + 1);
				exerciseNumber = exerciseNumber.substring(exerciseNumber.lastIndexOf(" ") + 1);
				AppSettings.songTitle = lessonName + " - Exercise " + exerciseNumber;
			}
			else {
				// A plain exercise uses its child position as its number; for example, child 2
				// gives lessonName - Exercise 2.
				AppSettings.songTitle = lessonName + " - Exercise " + childPosition;
			}

			AppSettings.tutorialShown = false;

			// Plain exercises take their display name from exerciseNameIds at childPosition - 1.
			// Hand-split names keep the list text and are translated to Vietnamese when the app
			// language is vi.
			if (!exerciseName.contains("a - ") && !exerciseName.contains("b - ")) {
				exerciseName = getString(exerciseNameIds[childPosition - 1]);
			}
			else if ("vi".equalsIgnoreCase(getString(R.string.app_language))) {
				exerciseName = exerciseName.replace("Exercise", "Bài tập").replace("Right hand", "Tay phải").replace("Left hand", "Tay trái");
			}
			// The screen title joins the lesson title and the exercise name.
			AppSettings.appVersionName = getString(lessonTitleIds[groupPosition]) + " - " + exerciseName;
			// Uses the same threshold as the music theory branch: when isPremiumLocked returns
			// false, groups 12 and above get hasPurchased false.
			AppSettings.hasPurchased = true;
			if (!ScoreHelper.isPremiumLocked()) {
				if (groupPosition >= 12) {
					AppSettings.hasPurchased = false;
				}
			}

			startActivity(new Intent(LessonsChildrenActivity.this, SongDetailActivity.class));
		}
	}

	@Override
	public final void onSendGroup(int groupPosition) {

	}

	@Override
	public final void onGroupCollapsed(int groupPosition) {
		// Keeps expandedStates matching the list so the expanded state of each group is known by
		// position.
		expandedStates.set(groupPosition, false);
	}

	@Override
	public final void onGroupExpanded(int groupPosition) {
		expandedStates.set(groupPosition, true);
	}

}
