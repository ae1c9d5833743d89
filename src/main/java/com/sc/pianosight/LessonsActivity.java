/*
 * Shows the lesson course as an expandable list and opens the chosen part of a lesson. onCreate
 * picks the adult or advanced lesson set from SongLibrary by AppSettings.selectedInstrument. It
 * builds one group per lesson key, with a music theory row followed by one row per exercise, and
 * hands these lists to SongListAdapter, which calls back into onItemClicked and the group
 * callbacks. A click stores the chosen lesson in static AppSettings fields and starts
 * MusicTheoryActivity or SongDetailActivity; a theory lesson that may not open shows an upgrade
 * dialog instead. onActivityResult writes the score named in AppSettings as a PDF to a document
 * the user chose.
 */
package com.sc.pianosight;

import app.midi.ScoreHelper;
import app.midi.AppSettings;
import app.midi.UiColors;
import app.musicxml.SongLibrary;
import app.notation.Score;
import app.pdfexport.SheetPdfExporter;
import app.ui.GroupActionCallback;
import app.ui.ItemClickCallback;
import app.ui.SongListAdapter;
import app.ui2.BaseActivity;
import app.ui2.DismissDialogListener;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sc.pianosightfree.R;

import app.dialog.ConfirmDeleteListener;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as both the item and the group listener of its own adapter, so every callback below gets
 * a group index that matches the lists held here.
 */
public class LessonsActivity extends BaseActivity implements ItemClickCallback, GroupActionCallback {
	public ExpandableListView listView;
	/**
	 * Number labels used as the prefix of each group title and of fallback exercise titles; with
	 * 36 entries they bound how many lesson keys onCreate and onItemClicked can index.
	 */
	public static final int[] N = new int[]{R.string.lesson_1, R.string.lesson_2, R.string.lesson_3, R.string.lesson_4, R.string.lesson_5, R.string.lesson_6, R.string.lesson_7,
		R.string.lesson_8, R.string.lesson_9, R.string.lesson_10, R.string.lesson_11, R.string.lesson_12, R.string.lesson_13, R.string.lesson_14, R.string.lesson_15, R.string.lesson_16,
		R.string.lesson_17, R.string.lesson_18, R.string.lesson_19, R.string.lesson_20, R.string.lesson_21, R.string.lesson_22, R.string.lesson_23, R.string.lesson_24,
		R.string.lesson_25, R.string.lesson_26, R.string.lesson_27, R.string.lesson_28, R.string.lesson_29, R.string.lesson_30, R.string.lesson_31, R.string.lesson_32,
		R.string.lesson_33, R.string.lesson_34, R.string.lesson_35, R.string.lesson_36};
	/**
	 * Adult lesson names, filled in the static block at the end and paired index by index with N
	 * when the adult set is shown.
	 */
	public static final int[] O;
	/**
	 * Advanced lesson names; with 34 entries, an advanced key list longer than that would fail at
	 * the lookup P[i] in onCreate.
	 */
	public static final int[] P = new int[]{R.string.advanced_lesson_1_name, R.string.advanced_lesson_2_name, R.string.advanced_lesson_3_name, R.string.advanced_lesson_4_name, R.string.advanced_lesson_5_name,
		R.string.advanced_lesson_6_name, R.string.advanced_lesson_7_name, R.string.advanced_lesson_8_name, R.string.advanced_lesson_9_name, R.string.advanced_lesson_10_name,
		R.string.advanced_lesson_11_name, R.string.advanced_lesson_12_name, R.string.advanced_lesson_13_name, R.string.advanced_lesson_14_name, R.string.advanced_lesson_15_name,
		R.string.advanced_lesson_16_name, R.string.advanced_lesson_17_name, R.string.advanced_lesson_18_name, R.string.advanced_lesson_19_name, R.string.advanced_lesson_20_name,
		R.string.advanced_lesson_21_name, R.string.advanced_lesson_22_name, R.string.advanced_lesson_23_name, R.string.advanced_lesson_24_name, R.string.advanced_lesson_25_name,
		R.string.advanced_lesson_26_name, R.string.advanced_lesson_27_name, R.string.advanced_lesson_28_name, R.string.advanced_lesson_29_name, R.string.advanced_lesson_30_name,
		R.string.advanced_lesson_31_name, R.string.advanced_lesson_32_name, R.string.advanced_lesson_33_name, R.string.advanced_lesson_34_name};
	/**
	 * Exercise labels: child row j+1 of a group shows Q[j], so a lesson may list at most 10
	 * exercises, and onItemClicked reads Q[childPosition - 1].
	 */
	public static final int[] Q = new int[]{R.string.exercise_1, R.string.exercise_2, R.string.exercise_3, R.string.exercise_4, R.string.exercise_5, R.string.exercise_6, R.string.exercise_7, R.string.exercise_8, R.string.exercise_9, R.string.exercise_10};
	/**
	 * Lesson keys in group order; index i here, in groupTitles and in groupExpanded refers to the
	 * same lesson.
	 */
	public final ArrayList lessonKeys = new ArrayList();
	public final ArrayList groupTitles;
	/**
	 * Maps each group title to its child row labels; the adapter gets both this map and
	 * groupTitles, so the title string is the link between a group and its rows.
	 */
	public final HashMap sectionMap;
	/**
	 * One expanded flag per group, kept in step by onGroupExpanded and onGroupCollapsed.
	 */
	public final ArrayList groupExpanded;
	/**
	 * Row that is highlighted now; it is null until the first click.
	 */
	public View selectedView;
	public RelativeLayout guideLayout;
	public WebView contextHelpView;

	public LessonsActivity() {
		super(0);
		new ArrayList();
		groupTitles = new ArrayList();
		new ArrayList();
		sectionMap = new HashMap();
		groupExpanded = new ArrayList();
		selectedView = null;
	}

	@Override
	public final void onEditPressed() {
	}

	/**
	 * Both this and loGuidePressed hide the help overlay that btnGuidePressed shows.
	 */
	public void btnGuideOKPressed(View v) {
		guideLayout.setVisibility(View.GONE);
	}

	public void btnGuidePressed(View v) {
		AppSettings.logEvent("Open_guide_lessons");
		// The help page name depends on isExtraLargeScreen, and its folder depends on the
		// app_language string. Both files must exist under assets for each language.
		String helpPage = AppSettings.isExtraLargeScreen ? "Learning_steps_tablet.html" : "Learning_steps.html";
		guideLayout.setVisibility(View.VISIBLE);
		String locale = getString(R.string.app_language);
		contextHelpView.loadUrl("file:///android_asset/context_help/" + locale + "/" + helpPage);
	}

	public void btnHomePressed(View view) {
		finish();
	}

	@Override
	public final void onItemRemoved(String name) {
	}

	@Override
	public final void onItemClicked(View view, int groupPosition, int childPosition, String name) {
		// Only one row stays highlighted, because the previous row's background is cleared before
		// the new row is marked.
		if (selectedView != null) {
			selectedView.setBackgroundColor(Color.TRANSPARENT);
		}

		view.setBackgroundColor(UiColors.lightGray);
		selectedView = view;
		// Child 0 is the music theory row that onCreate puts first in every group; any other child
		// is an exercise.
		if (childPosition == 0) {
			if (AppSettings.selectedInstrument == 1) {
				AppSettings.logEvent("Open_music_theory_lesson");
			} else {
				AppSettings.logEvent("Open_music_theory_advanced");
			}

			// Only groups 0 to 9, 23 and 39 log a numbered event, one above the index: group 5
			// logs Open_music_theory_lesson_6, while group 15 logs nothing here.
			if (groupPosition == 0) {
				AppSettings.logEvent("Open_music_theory_lesson_" + 1);
			} else if (groupPosition == 1) {
				AppSettings.logEvent("Open_music_theory_lesson_" + 2);
			} else if (groupPosition == 2) {
				AppSettings.logEvent("Open_music_theory_lesson_" + 3);
			} else if (groupPosition == 3) {
				AppSettings.logEvent("Open_music_theory_lesson_" + 4);
			} else if (groupPosition == 4) {
				AppSettings.logEvent("Open_music_theory_lesson_" + 5);
			} else if (groupPosition == 5) {
				AppSettings.logEvent("Open_music_theory_lesson_" + 6);
			} else if (groupPosition == 6) {
				AppSettings.logEvent("Open_music_theory_lesson_" + 7);
			} else if (groupPosition == 7) {
				AppSettings.logEvent("Open_music_theory_lesson_" + 8);
			} else if (groupPosition == 8) {
				AppSettings.logEvent("Open_music_theory_lesson_" + 9);
			} else if (groupPosition == 9) {
				AppSettings.logEvent("Open_music_theory_lesson_" + 10);
			} else if (groupPosition == 23) {
				AppSettings.logEvent("Open_music_theory_lesson_" + 24);
			} else if (groupPosition == 39) {
				AppSettings.logEvent("Open_music_theory_lesson_" + 40);
			}

			// The first 11 adult lessons are free; the rest need the full version
			boolean canOpen = ScoreHelper.isPremiumLocked() || AppSettings.selectedInstrument == 1 && groupPosition < 11;

			// When canOpen holds, the key and group index reach MusicTheoryActivity through
			// AppSettings.themeName and zoomLevel; when ScoreHelper.isPremiumLocked() is true, any
			// group opens. Otherwise the upgrade dialog is shown and no screen starts.
			String lessonKey = (String) lessonKeys.get(groupPosition);
			if (canOpen) {
				AppSettings.themeName = lessonKey;
				AppSettings.zoomLevel = groupPosition;
				startActivity(new Intent(this, MusicTheoryActivity.class));
			} else {
				AppSettings.logEvent("Feature_not_available");
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.upgrade_to_full_version));
				builder.setMessage(getString(R.string.song_only_available_full_version));
				builder.setCancelable(true);
				builder.setNegativeButton(this.getString(R.string.question_ok), new DismissDialogListener(0));
				builder.setPositiveButton(this.getString(R.string.upgrade_to_full_version), new ConfirmDeleteListener(this, 4));
				builder.create().show();
			}
		} else {
			if (AppSettings.selectedInstrument == 1) {
				AppSettings.logEvent("Open_exercise");
			} else {
				AppSettings.logEvent("Open_exercise_advanced");
			}

			// Exercise opens are logged in buckets of ten groups: group 15 logs Open_exercise_10,
			// group 31 logs Open_exercise_30, and group 10 still falls to Open_exercise_1.
			if (groupPosition > 30) {
				AppSettings.logEvent("Open_exercise_30");
			} else if (groupPosition > 20) {
				AppSettings.logEvent("Open_exercise_20");
			} else if (groupPosition > 10) {
				AppSettings.logEvent("Open_exercise_10");
			} else {
				AppSettings.logEvent("Open_exercise_1");
			}

			String lessonKey = (String) lessonKeys.get(groupPosition);
			AppSettings.themeName = lessonKey;
			AppSettings.zoomLevel = groupPosition;
			String scaleName = null;
			// Clears folder and directory values that an earlier selection may have left in these
			// shared static fields.
			AppSettings.songFolderName = null;
			AppSettings.fileDirectory = null;
			// The title is the key plus the child index, so key "Lesson 2" with child 1 gives
			// "Lesson 2 - Exercise 1".
			StringBuilder exerciseTitle = new StringBuilder(lessonKey);
			exerciseTitle.append(" - Exercise ");
			exerciseTitle.append(String.valueOf(childPosition));
			AppSettings.songTitle = exerciseTitle.toString();
			AppSettings.tutorialShown = false;
			String exerciseName = AppSettings.songTitle;
			// Scale exercises of the first lessons get a descriptive display name
			if (AppSettings.selectedInstrument != 2) {
				String language = this.getString(R.string.app_language);
				// Only the first two exercises of lessons 1 to 7 get a scale name, in Vietnamese
				// when app_language is vi and in English otherwise. "Lesson 2 - Exercise 1" gives
				// G Major scale in the English branch, and any other title leaves scaleName null.
				if ("vi".equals(language)) {
					if ("Lesson 1 - Exercise 1".equals(exerciseName)) {
						scaleName = "Âm giai Đô trưởng";
					} else {
						scaleName = "Lesson 1 - Exercise 2".equals(exerciseName) ? "Âm giai La thứ" : "Lesson 2 - Exercise 1".equals(exerciseName) ? ("Âm giai Sol trưởng") : "Lesson 2 - Exercise 2".equals(exerciseName) ? "Âm giai Mi thứ" : "Lesson 3 - Exercise 1".equals(exerciseName) ? ("Âm giai Fa trưởng") : "Lesson 3 - Exercise 2".equals(exerciseName) ? "Âm giai Rê thứ" : "Lesson 4 - Exercise 1".equals(exerciseName) ? ("Âm giai Rê trưởng") : "Lesson 4 - Exercise 2".equals(exerciseName) ? ("Âm giai Si thứ") : "Lesson 5 - Exercise 1".equals(exerciseName) ? ("Âm giai Si giáng trưởng") : "Lesson 5 - Exercise 2".equals(exerciseName) ? ("Âm giai Sol thứ") : "Lesson 6 - Exercise 1".equals(exerciseName) ? ("Âm giai La trưởng") : "Lesson 6 - Exercise 2".equals(exerciseName) ? ("Âm giai Fa thăng thứ") : "Lesson 7 - Exercise 1".equals(exerciseName) ? ("Âm giai Mi giáng trưởng") : "Lesson 7 - Exercise 2".equals(exerciseName) ? ("Âm giai Đô thứ") : null;
					}
				} else if ("Lesson 1 - Exercise 1".equals(exerciseName)) {
					scaleName = "C Major scale";
				} else {
					scaleName = "Lesson 1 - Exercise 2".equals(exerciseName) ? "A minor scale" : "Lesson 2 - Exercise 1".equals(exerciseName) ? ("G Major scale") : "Lesson 2 - Exercise 2".equals(exerciseName) ? "E minor scale" : "Lesson 3 - Exercise 1".equals(exerciseName) ? ("F Major scale") : "Lesson 3 - Exercise 2".equals(exerciseName) ? "D minor scale" : "Lesson 4 - Exercise 1".equals(exerciseName) ? ("D Major scale") : "Lesson 4 - Exercise 2".equals(exerciseName) ? ("B minor scale") : "Lesson 5 - Exercise 1".equals(exerciseName) ? ("B flat Major scale") : "Lesson 5 - Exercise 2".equals(exerciseName) ? ("G minor scale") : "Lesson 6 - Exercise 1".equals(exerciseName) ? ("A Major scale") : "Lesson 6 - Exercise 2".equals(exerciseName) ? ("F sharp minor scale") : "Lesson 7 - Exercise 1".equals(exerciseName) ? ("E flat Major scale") : "Lesson 7 - Exercise 2".equals(exerciseName) ? ("C minor scale") : null;
				}
			}

			// Without a scale name, which is always the case for instrument 2, the label comes
			// from string resources. Group 3 with child 2 gives getString(N[3]) + " - " +
			// getString(Q[1]), so groupPosition must be below 36 and childPosition from 1 to 10.
			if (scaleName != null) {
				AppSettings.appVersionName = scaleName;
			} else {
				String title = getString(N[groupPosition]);
				title = title + " - ";
				title += getString(Q[childPosition - 1]);
				AppSettings.appVersionName = title;
			}

			// Apart from the premium-locked case, only the first adult group, index 0, sets
			// hasPurchased.
			AppSettings.hasPurchased = ScoreHelper.isPremiumLocked() || AppSettings.selectedInstrument == 1 && groupPosition < 1;
			startActivity(new Intent(this, SongDetailActivity.class));
		}

	}

	@Override
	public final void onSendGroup(int groupPos) {
	}

	public void loGuidePressed(View view) {
		guideLayout.setVisibility(View.GONE);
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK is -1. The chosen document URI receives the PDF, and any failure is shown to
		// the user.
		if (requestCode == 1 && resultCode == -1) {
			if (data != null) {
				Uri uri = data.getData();

				// exportPdf catches and shows its own errors, so this catch only sees failures
				// from opening, flushing or closing the stream; the finally block closes the
				// stream even when the export fails.
				try {
					OutputStream output = getContentResolver().openOutputStream(uri);
					try {
						exportPdf(output);
						output.flush();
					} finally {
						output.close();
					}
				} catch (Exception e) {
					ScoreHelper.showMessageDialog(this, e.toString(), null);
				}
			}
		}

	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lessons);
		ScoreHelper.isPremiumLocked();
		// Instrument 1 selects the adult set, and any other value selects the advanced set for the
		// title, keys, names and exercises below.
		boolean isAdultLessons = AppSettings.selectedInstrument == 1;
		TextView txtTitle = (TextView) this.findViewById(R.id.txtCourseName);
		txtTitle.setText(getString(isAdultLessons ? R.string.adult_lessons : R.string.advanced_lessons));
		listView = (ExpandableListView) findViewById(R.id.listView);
		registerForContextMenu(listView);

		RelativeLayout loWaiting = (RelativeLayout) findViewById(R.id.loWaiting);
		final RelativeLayout viewAlphaBackground = (RelativeLayout) findViewById(R.id.viewAlphaBackground);
		guideLayout = (RelativeLayout) findViewById(R.id.loContextHelp);
		contextHelpView = (WebView) findViewById(R.id.wvContextHelpContent);

		SongLibrary library = SongLibrary.getInstance();
		// Each list is cleared before it is refilled, so it holds exactly one entry per lesson
		// key.
		lessonKeys.clear();
		List keys = isAdultLessons ? library.adultLessonKeys : library.advancedLessonKeys;
		lessonKeys.addAll(keys);
		groupTitles.clear();

		// A group title is the number label, " - ", then the lesson name at the same index; for
		// adult index 0 that is getString(N[0]) + " - " + getString(O[0]).
		for (int i = 0; i < lessonKeys.size(); ++i) {
			String title = getString(N[i]) + " - ";
			int[] lessonNames = isAdultLessons ? O : P;
			title = title + getString(lessonNames[i]);
			groupTitles.add(title);
		}

		sectionMap.clear();
		Map sources = isAdultLessons ? library.adultLessonExercises : library.advancedLessonExercises;

		for (int i = 0; i < lessonKeys.size(); ++i) {
			String key = (String) lessonKeys.get(i);

			// Row 0 is the music theory entry. A key with no exercise list, or an empty one, gets
			// only that row, while a key with 3 exercises gets rows Q[0], Q[1] and Q[2] after it.
			ArrayList sections = new ArrayList();
			sections.add(this.getString(R.string.music_theory));
			if (sources.get(key) != null) {
				int exerciseCount = ((List) sources.get(key)).size();

				for (int j = 0; j < exerciseCount; ++j) {
					sections.add(getString(Q[j]));
				}
			}
			// If two groups had the same title, the later put would replace the earlier rows.
			sectionMap.put(groupTitles.get(i), sections);
		}

		groupExpanded.clear();

		// Every group starts collapsed, so the loop at the end of onCreate collapses each one.
		for (int i = 0; i < lessonKeys.size(); ++i) {
			groupExpanded.add(false);
		}

		// One unchecked state per group, with delete mode off for this list.
		ArrayList checkStates = new ArrayList();

		for (int i = 0; i < lessonKeys.size(); ++i) {
			checkStates.add(false);
		}
		SongListAdapter adapter = new SongListAdapter(this, groupTitles, sectionMap);
		adapter.checkedStates = checkStates;
		adapter.deleteMode = false;
		// Registering this activity as both listeners sends row clicks to onItemClicked and group
		// actions to the callbacks here.
		adapter.itemListener = this;
		adapter.groupListener = this;
		listView.setAdapter(adapter);

		for (int i = 0; i < lessonKeys.size(); ++i) {
			boolean expanded = (Boolean) groupExpanded.get(i);
			if (expanded) {
				listView.expandGroup(i);
			} else {
				listView.collapseGroup(i);
			}
		}

		// songTitle is reset each time the list is built; onItemClicked sets it again when an
		// exercise is chosen, and exportPdf reads it.
		AppSettings.songTitle = null;
	}

	@Override
	public final void onGroupCollapsed(int groupPosition) {
		// groupPosition must be a valid index into groupExpanded, which holds one flag per lesson
		// key.
		groupExpanded.set(groupPosition, false);
	}

	@Override
	public final void onGroupExpanded(int groupPosition) {
		groupExpanded.set(groupPosition, true);
	}

	@Override
	public final void onResume() {
		super.onResume();
		// Resets the children-course flag each time this screen comes back to the front.
		AppSettings.childrenCourse = false;
	}

	/**
	 * Loads the score named by songTitle from songFolderName and writes it as a PDF to the
	 * given stream. The caller flushes and closes the stream.
	 */
	public final void exportPdf(OutputStream output) {
		try {
			// Errors anywhere in this block, including the lookup and the writer, are caught and
			// shown as a dialog, and the caller never sees them.
			SongLibrary library = SongLibrary.getInstance();
			Score score = library.findSong(AppSettings.songTitle, AppSettings.songFolderName);
			// Before the export, the score is cleaned, its extra info is emptied and the composer
			// note is replaced, so the PDF carries that fixed text.
			score.cleanUpScore();
			score.extraInfo = "";
			score.composerNote = "Piano eTutor app";
			SheetPdfExporter writer = new SheetPdfExporter(score, false, output, true);
			writer.writePdf();
			AppSettings.logEvent("Exported_to_pdf");
			// The success dialog appears before the caller flushes and closes the stream.
			ScoreHelper.showMessageDialog(this, getString(R.string.export_file_success), null);
		} catch (Exception e) {
			ScoreHelper.showMessageDialog(this, e.toString(), null);
		}
	}

	static {
		// O is filled here with 36 entries, the same count as N, so adult group titles can pair
		// the two arrays by index.
		O = new int[]{R.string.lesson_1_name, R.string.lesson_2_name, R.string.lesson_3_name, R.string.lesson_4_name, R.string.lesson_5_name, R.string.lesson_6_name, R.string.lesson_7_name,
			R.string.lesson_8_name, R.string.lesson_9_name, R.string.lesson_10_name, R.string.lesson_11_name, R.string.lesson_12_name, R.string.lesson_13_name, R.string.lesson_14_name, R.string.lesson_15_name,
			R.string.lesson_16_name, R.string.lesson_17_name, R.string.lesson_18_name, R.string.lesson_19_name, R.string.lesson_20_name, R.string.lesson_21_name, R.string.lesson_22_name, R.string.lesson_23_name,
			R.string.lesson_24_name, R.string.lesson_25_name, R.string.lesson_26_name, R.string.lesson_27_name, R.string.lesson_28_name, R.string.lesson_29_name, R.string.lesson_30_name, R.string.lesson_31_name,
			R.string.lesson_32_name, R.string.lesson_33_name, R.string.lesson_34_name, R.string.lesson_35_name, R.string.lesson_36_name};
	}
}
