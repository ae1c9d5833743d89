/*
 * A settings screen that works in one of two modes, chosen by AppSettings.hasRated. When it is
 * true, the controls edit app-wide values held in AppSettings and saved to the "pianosight"
 * SharedPreferences. When it is false, they edit the Placement of the song open in
 * SongEditingActivity.instance, plus a beaming time signature, and a one-measure preview staff is
 * drawn. onCreate turns stored values into seek-bar progress, updatePreview and btnDonePressed
 * turn progress back into values with the same formulas, and btnDonePressed writes the results
 * before closing. Chord sound, auto save and playback mode are saved in both modes.
 */
package com.sc.pianosight;

import app.notation.RhythmValue;
import app.notation.NoteType;
import app.notation.Clef;
import app.notation.Instrument;
import app.notation.Measure;
import app.notation.NotationUtil;
import app.notation.NoteChord;
import app.notation.Note;
import app.notation.Score;
import app.notation.Placement;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ArrayAdapter;
import android.widget.GridLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.sc.pianosight.render.ui.UIMusicStaff;
import com.sc.pianosightfree.R;

import app.midi.AppSettings;
import app.midi.InterstitialAdCache;
import app.midi.ScoreHelper;
import app.midi.TextMetrics;

import layout.Bar;
import layout.BeamNote;
import layout.ChordSymbol;
import layout.Column;
import layout.ScoreSheet;

import java.util.ArrayList;
import java.util.Locale;

import app.codec.CodecUtil;

import app.ui2.BaseActivity;
import app.ui2.SettingSeekBarListener;
import app.ui2.SettingSpinnerListener;

public class SettingActivity extends BaseActivity
{

	public TextView lyricFontSizeValue;
	public TextView chordFontSizeValue;
	public TextView noteSpaceValue;
	public TextView staffSizeValue;
	public TextView staffHeightValue;
	public SeekBar lyricFontSizeBar;
	public SeekBar chordFontSizeBar;
	public SeekBar noteSpaceBar;
	public SeekBar staffSizeBar;
	public SeekBar staffHeightBar;
	/**
	 * Display density from the application context, kept so updatePreview can turn dp sizes into
	 * pixels.
	 */
	public float density;
	public TextView autoSaveLabel;
	public Switch autoSaveSwitch;
	public TextView displayLanguageLabel;
	public Spinner displayLanguageSpinner;
	/**
	 * Codes parallel to the language spinner's items: "en" at index 0 and the original language
	 * code at index 1. It stays null when the language row is hidden, and btnDonePressed checks
	 * for that.
	 */
	public ArrayList languageCodes;
	public Spinner chordPlaybackSpinner;
	public TextView messageLabel;
	public TextView beamTimeSignatureTitle;
	public Spinner beamTimeSignatureSpinner;
	/**
	 * beamNumerators and beamDenominators are parallel lists with one entry per beaming spinner
	 * item, so one spinner position indexes both. They are built only in song mode and stay null
	 * otherwise, which updatePreview checks.
	 */
	public ArrayList beamNumerators;
	public ArrayList beamDenominators;
	public AbsoluteLayout previewLayout;
	public UIMusicStaff previewStaff;
	public TextView chordLabel;
	public TextView lyric1Label;
	public TextView lyric2Label;
	public TextView lyric3Label;
	public Spinner playbackModeSpinner;
	/**
	 * Spinner position i stands for entry i: onCreate looks up the stored MIDI program to choose a
	 * position, and btnDonePressed reads the midiProgram at the chosen position, so this order has
	 * to match the spinner's items.
	 */
	public static final Instrument chordPlaybackSounds[] = {Instrument.VIOLIN, Instrument.PIANO, Instrument.GUITAR};

	public SettingActivity()
	{
		super(1);
	}
	
	@Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Density comes from the application context rather than from this activity.
        final float scale = AppSettings.appContext.getResources().getDisplayMetrics().density;
        this.density = scale;

        TextView screenTitle = (TextView) findViewById(R.id.screenTitle);
        // The title shows which mode the screen is in: app defaults when hasRated is set, the
        // song's format otherwise.
        screenTitle.setText(this.getString(
        		AppSettings.hasRated ? R.string.default_settings : R.string.format_song));
        
        // Chord sound
        this.chordPlaybackSpinner = (Spinner) findViewById(R.id.cbChordPlaybackSound);
        // If the stored program matches no entry, the spinner falls back to index 0 (VIOLIN). If
        // it equals PIANO's midiProgram, the loop stops at index 1.
        int soundIndex = 0;
        for (int i = 0; i < SettingActivity.chordPlaybackSounds.length; ++i)
        {
        	if (AppSettings.chordPlaybackSound == chordPlaybackSounds[i].midiProgram)
        	{
        		soundIndex = i;
        		break;
        	}
        }
        this.chordPlaybackSpinner.setSelection(soundIndex);
        
        // Lyric font size
        this.lyricFontSizeBar = (SeekBar) findViewById(R.id.slLyricFontSize);
        this.lyricFontSizeBar.setMax(5);    // 9..14
        // The second argument tells the shared listener class which bar fired: 0 lyric, 1 chord, 2
        // note space, 3 staff size, 4 staff height.
        this.lyricFontSizeBar.setOnSeekBarChangeListener(new SettingSeekBarListener(this, 0));
        
        // Chord font size
        this.chordFontSizeBar = (SeekBar) findViewById(R.id.slChordFontSize);
        this.chordFontSizeBar.setMax(5);    // 9..14
        this.chordFontSizeBar.setOnSeekBarChangeListener(new SettingSeekBarListener(this, 1));
        
        // Note space
        this.noteSpaceBar = (SeekBar) findViewById(R.id.slNoteSpace);
        this.noteSpaceBar.setMax(60);    // 20..80
        this.noteSpaceBar.setOnSeekBarChangeListener(new SettingSeekBarListener(this, 2));
        
        // Staff size
        this.staffSizeBar = (SeekBar) findViewById(R.id.slStaffSize);
        this.staffSizeBar.setMax(4);    // 4..8
        this.staffSizeBar.setOnSeekBarChangeListener(new SettingSeekBarListener(this, 3));
        
        // Staff height
        this.staffHeightBar = (SeekBar) findViewById(R.id.slStaffHeight);
        // Staff height moves in steps of 15. Progress p maps to 75 + 15p, so the maximum of 11
        // gives 240.
        this.staffHeightBar.setMax(11);    // 75..240
        this.staffHeightBar.setOnSeekBarChangeListener(new SettingSeekBarListener(this, 4));
        
        // Label
        this.lyricFontSizeValue = (TextView) this.findViewById(R.id.lblLyricFontSizeValue);
        // These labels read the progress as it stands at this point, before the saved values are
        // applied further down.
        this.lyricFontSizeValue.setText(String.valueOf(this.lyricFontSizeBar.getProgress() + 9));
        this.chordFontSizeValue = (TextView) this.findViewById(R.id.lblChordFontSizeValue);
        this.chordFontSizeValue.setText(String.valueOf(this.chordFontSizeBar.getProgress() + 9));
        this.noteSpaceValue = (TextView) this.findViewById(R.id.lblNoteSpaceValue);
        this.noteSpaceValue.setText(String.valueOf(this.noteSpaceBar.getProgress() + 20));
        this.staffSizeValue = (TextView) this.findViewById(R.id.lblStaffSizeValue);
        this.staffSizeValue.setText(String.valueOf(this.staffSizeBar.getProgress() + 4));
        this.staffHeightValue = (TextView) this.findViewById(R.id.lblStaffHeightValue);
        // Progress 3 gives 3 * 15 + 75 = 120. updatePreview and btnDonePressed write the same
        // value as 15 * (5 + p).
        this.staffHeightValue.setText(String.valueOf(this.staffHeightBar.getProgress() * 15 + 75));
        
        // Auto save
        this.autoSaveLabel = (TextView) findViewById(R.id.lblAutoSave);
        this.autoSaveSwitch = (Switch) findViewById(R.id.swAutoSave);
        this.autoSaveSwitch.setChecked(AppSettings.autoSave);

        // Display language
        this.displayLanguageLabel = (TextView) findViewById(R.id.lblDisplayLanguage);
        this.displayLanguageSpinner = (Spinner) findViewById(R.id.cbDisplayLanguage);

        // The language row appears only in app-settings mode and only for one of the nine listed
        // original codes. Otherwise it is hidden and languageCodes stays null.
        if (AppSettings.hasRated
        		&& ("ja".equals(AppSettings.originalLanguageCode)
        			|| "es".equals(AppSettings.originalLanguageCode)
        			|| "ko".equals(AppSettings.originalLanguageCode)
        			|| "fr".equals(AppSettings.originalLanguageCode)
        			|| "de".equals(AppSettings.originalLanguageCode)
        			|| "pt".equals(AppSettings.originalLanguageCode)
        			|| "it".equals(AppSettings.originalLanguageCode)
        			|| "zh".equals(AppSettings.originalLanguageCode)
        			|| "ru".equals(AppSettings.originalLanguageCode)))
        {
        	this.languageCodes = new ArrayList();
        	languageCodes.add("en");
        	languageCodes.add(AppSettings.originalLanguageCode);
            // This gives 0 when English is in use and 1 when the original language is in use.
            int selectedIndex = languageCodes.indexOf(AppSettings.displayLanguageCode);
        	ArrayList languageList = new ArrayList();
            languageList.add("English");
            // The display names follow the same order as languageCodes, so a spinner position maps
            // directly to a code.
            languageList.add(
            		"ja".equals(AppSettings.originalLanguageCode) ? "Japanese" 
            	    : "es".equals(AppSettings.originalLanguageCode) ? "Spanish"
            	    : "ko".equals(AppSettings.originalLanguageCode) ? "Korean" 
            	    : "fr".equals(AppSettings.originalLanguageCode) ? "French" 
            	    : "de".equals(AppSettings.originalLanguageCode) ? "German" 
            	    : "pt".equals(AppSettings.originalLanguageCode) ? "Portuguese"
            	    : "it".equals(AppSettings.originalLanguageCode) ? "Italian"
            	    : "zh".equals(AppSettings.originalLanguageCode) ? "Chinese"
            	    : "ru".equals(AppSettings.originalLanguageCode) ? "Russian"
            	    : "");
            ArrayAdapter adapter = new ArrayAdapter(this, R.layout.support_simple_spinner_dropdown_item, languageList);
            this.displayLanguageSpinner.setAdapter(adapter);
            this.displayLanguageSpinner.setSelection(selectedIndex);
        }
        else
        {
        	this.displayLanguageLabel.setVisibility(View.GONE);
            this.displayLanguageSpinner.setVisibility(View.GONE);
        }

        // Playback Mode
        this.playbackModeSpinner = (Spinner) findViewById(R.id.cbPlaybackMode);
        // The stored playback mode integer is used directly as a spinner position, and
        // btnDonePressed stores the position back unchanged.
        playbackModeSpinner.setSelection(AppSettings.playbackMode);
        playbackModeSpinner.setOnItemSelectedListener(new SettingSpinnerListener(this, 0));

        this.messageLabel = (TextView) findViewById(R.id.lblMsg);
        
        // Beam time signature
        this.beamTimeSignatureTitle = (TextView) findViewById(R.id.lblBeamTimeSignatureTitle);
        this.beamTimeSignatureSpinner = (Spinner) findViewById(R.id.cbBeamTimeSignature);
        
        // Preview
        this.previewLayout = (AbsoluteLayout) findViewById(R.id.loPreview);
        TextView previewTitle = (TextView) findViewById(R.id.lblPreviewTitle);
        this.previewStaff = (UIMusicStaff) findViewById(R.id.lblPreview);
        this.chordLabel = (TextView) findViewById(R.id.lblChord);
        this.lyric1Label = (TextView) findViewById(R.id.lblLyric1);
        this.lyric2Label = (TextView) findViewById(R.id.lblLyric2);
        this.lyric3Label = (TextView) findViewById(R.id.lblLyric3);
        
        // In app-settings mode the bars start from AppSettings values. Otherwise they start from
        // the open song's Placement.
        boolean hasRated = AppSettings.hasRated;
        if (hasRated)
        {
	        this.lyricFontSizeBar.setProgress(
	        		AppSettings.lyricFontSize - 9);
	        this.chordFontSizeBar.setProgress(
	        		AppSettings.chordFontSize - 9);
	        this.staffSizeBar.setProgress(
	        		AppSettings.staffSize - 4);
	        // Integer division snaps to a step: 135 gives (135 - 75) / 15 = 4, and 140 also gives
	        // 4, which reads back as 135.
	        this.staffHeightBar.setProgress(
	        		(AppSettings.staffHeight - 75) / 15);
	        
	        this.autoSaveLabel.setVisibility(View.VISIBLE);
	        this.autoSaveSwitch.setVisibility(View.VISIBLE);
	        this.beamTimeSignatureTitle.setVisibility(View.GONE);
	        this.beamTimeSignatureSpinner.setVisibility(View.GONE);
        }
        else
        {
	        this.beamTimeSignatureTitle.setVisibility(View.VISIBLE);
	        this.beamTimeSignatureSpinner.setVisibility(View.VISIBLE);

        	// The song is reached through the static instance field of the editing activity.
        	SongEditingActivity stdActivity = SongEditingActivity.instance;
        	Score song = null;
        	if (stdActivity != null)
        	{
        		song = stdActivity.score;
        	}
        	// Without an open song there is no format to edit. The activity therefore opens the
        	// song list and closes before updatePreview.
        	if (song == null)
        	{
        		Intent intent = new Intent(this, SongsActivity.class);
	    		startActivity(intent);
	    		this.finish();
	    		return;
        	}
        	// In this mode the song's Placement carries the format; the preview Placement and
        	// btnDonePressed use the same fields.
        	Placement layout = song.layout;

	        // The Placement fields are cast to int, so any fraction is dropped before the offset
	        // is subtracted.
	        this.lyricFontSizeBar.setProgress(
	        		(int)layout.lyricFontSize - 9);
	        this.chordFontSizeBar.setProgress(
	        		(int)layout.chordFontSize - 9);
	        this.noteSpaceBar.setProgress(
	        		(int)layout.noteSpace - 20);
	        this.staffSizeBar.setProgress(
	        		(int)layout.staffSize - 4);
	        this.staffHeightBar.setProgress(
	        		((int)layout.staffHeight - 75) / 15);
	        
	        this.autoSaveLabel.setVisibility(View.GONE);
	        this.autoSaveSwitch.setVisibility(View.GONE);

	        // Beam time signature
	        this.beamNumerators = new ArrayList();
	        this.beamDenominators = new ArrayList();
	        // The beaming choices are the values NotationUtil.divisors gives for the song's
	        // numerator, each over the song's denominator. 1/4 and 1/8 are added when the
	        // denominator is smaller: a denominator of 2 adds both, 4 adds only 1/8, and 8 or more
	        // adds neither.
	        int denominator = stdActivity.score.timeSignature.denominator;
	        ArrayList numerators = NotationUtil.divisors(stdActivity.score.timeSignature.numerator);
	        this.beamNumerators.addAll(numerators);
	        for (int i = 0; i < numerators.size(); ++i)
	        {
	        	this.beamDenominators.add(denominator);
	        }
	        if (denominator < 4)
	    	{
	        	this.beamNumerators.add(1);
	        	this.beamDenominators.add(4);
	    	}
	        if (denominator < 8)
	    	{
	        	this.beamNumerators.add(1);
	        	this.beamDenominators.add(8);
	    	}
	        // Labels are built in the same order as the two lists, so spinner position i shows
	        // beamNumerators[i]/beamDenominators[i].
	        ArrayList labels = new ArrayList();
	        for (int i = 0; i < this.beamNumerators.size(); ++i)
	        {
	        	labels.add(String.format("%d/%d", (Integer)this.beamNumerators.get(i),
	        			(Integer)this.beamDenominators.get(i)));
	        }
	        
	        ArrayAdapter arrayAdapter = new ArrayAdapter(this, R.layout.support_simple_spinner_dropdown_item, labels);
	        this.beamTimeSignatureSpinner.setAdapter(arrayAdapter);
	        // Listener index 1 marks this as the beaming spinner, and index 0 marks the playback
	        // mode spinner.
	        this.beamTimeSignatureSpinner.setOnItemSelectedListener(new SettingSpinnerListener(this, 1));
	    	
	        // The song's current beaming is preselected when it appears in the list. If it does
	        // not, the spinner keeps its initial selection.
	        for (int i = 0; i < this.beamNumerators.size(); ++i) 
	        {
	        	if (SongEditingActivity.instance.score.layout.beamingTimeSignature.numerator == (Integer)this.beamNumerators.get(i) &&
	        		SongEditingActivity.instance.score.layout.beamingTimeSignature.denominator == (Integer)this.beamDenominators.get(i))
	        	{
	        		this.beamTimeSignatureSpinner.setSelection(i);
	        		break;
	        	}
	        }
        }

        // This runs in both modes. In app-settings mode beamNumerators is null, so the preview
        // only gets its height set and is not redrawn.
        this.updatePreview();
    }
	
	@Override
	public final void onResume()
	{
		super.onResume();

        // An interstitial ad is requested on every resume, but only when ScoreHelper reports sync
        // is off.
        if (!ScoreHelper.isSyncEnabled())
        {
        	InterstitialAdCache.loadAd();
        }
	}
	
	/**
	 * Rebuilds the preview from the current bar and spinner positions using the same value
	 * formulas as btnDonePressed. It always resizes the preview to the chosen staff height. In
	 * song mode it also lays out one G-clef measure of beamed eighth notes, with chord and lyric
	 * labels placed under the notes, and hands the result to the staff view.
	 */
	public final void updatePreview()
	{
		final float scale = this.density;

        int lyricFontSize = 9 + this.lyricFontSizeBar.getProgress();
        int chordFontSize = 9 + this.chordFontSizeBar.getProgress();
        int noteSpace = 20 + this.noteSpaceBar.getProgress();
        int staffSize = 4 + this.staffSizeBar.getProgress();
        // 15 * (5 + p) equals the 75 + 15p used for the label in onCreate.
        int staffHeight = 15 * (5 + this.staffHeightBar.getProgress());
        ViewGroup.LayoutParams uiStaffLayoutParams = this.previewStaff.getLayoutParams();
        // Sizes are in dp and are scaled to pixels: a staff height of 120 at density 2 gives 240
        // px.
        uiStaffLayoutParams.height = (int)((float)staffHeight * scale);
        this.previewStaff.setLastStaff(true);

        // The cast requires the preview container to sit inside a GridLayout.
        GridLayout.LayoutParams layoutParams0 = (GridLayout.LayoutParams)this.previewLayout.getLayoutParams();
        layoutParams0.height = (int)(scale * (float)staffHeight);
        this.previewLayout.setLayoutParams(layoutParams0);
        
        // Beam spacing comes from TextMetrics for the staff size. Stem length is 0.75 * staffSize
        // scaled by the screen density.
        float beam = TextMetrics.getInstance().beamSpacing((float)staffSize);
        TextMetrics.getInstance();
        float stem = 0.75f * (float)staffSize * AppSettings.screenDensity;
        
        if (!AppSettings.hasRated)
        {
        	// Without the beaming lists there is nothing to lay out, and the method returns before
        	// the invalidate at the end.
        	if (this.beamNumerators == null)
        	{
        		return;
        	}
        	
	        int numerator = (Integer)this.beamNumerators.get(this.beamTimeSignatureSpinner.getSelectedItemPosition());
	        int denominator = (Integer)this.beamDenominators.get(this.beamTimeSignatureSpinner.getSelectedItemPosition());
	        int numNotes = 0;
	        // The number of eighth notes that fill one beaming unit: 3/4 gives 2 * 3 = 6, 1/2
	        // gives 4, and 3/8 gives 3. Any denominator other than 1, 2 or 4 uses the numerator as
	        // is, so 1/16 gives one note.
	        switch (denominator)
	        {
	            case 1:
	                numNotes = 8 * numerator;
	                break;
	            case 2:
	                numNotes = 4 * numerator;
	                break;
	            case 4:
	                numNotes = 2 * numerator;
	                break;
	            default:
	            	numNotes = numerator;
	                break;  
	        }
	        
        	Measure measure = new Measure();
            measure.clef = Clef.G;
            measure.notes = new ArrayList();
            
            Column column = new Column();
            column.measure = measure;
            column.upperNotes = new ArrayList();
            
            int i;
            // The first note's x grows with staff size: staffSize 6 at density 2 gives 2 * (6 / 4
            // * 40) = 120 px.
            int startX = (int)(scale * ((double)staffSize / 4.0 * 40.0));
            int x = startX;
            
            Bar bar = null;
            ArrayList beams = new ArrayList();
            // A beam spanning every note is made only when there are at least two notes. A single
            // note gets bar = null.
            if (numNotes > 1)
            {
            	bar = new Bar();
            	bar.startIndex = 0;
            	bar.endIndex = numNotes - 1;
            	bar.stemUp = true;
            	beams.add(bar);
            }
            column.upperBeams = beams;
            column.lowerBeams = new ArrayList();
            column.lowerTuplets = new ArrayList();
            column.upperTuplets = new ArrayList();
            for (i = 0; i < numNotes; ++i)
            {
                NoteChord chord = new NoteChord();
                measure.notes.add(chord);
                chord.measure = measure;
                chord.duration = NoteType.EIGHTH;
                // The note value cycles through three adjacent values so the beamed notes are not
                // all at one height.
                Note note1 = new Note((byte)(10 + i % 3));
                chord.notes.add(note1);
                // Each chord is turned into its glyph data at the current x, attached to the
                // shared beam when there is one.
                BeamNote noteRenderInfo = ScoreHelper.buildChordGlyphs(chord, null, measure.clef, x, bar, null, false, false, 0.0f, beam, stem, false, false);
                // Each note moves x on by the scaled note space plus the beam spacing: note space
                // 40 at density 2 with beam 10 gives a 90 px step.
                x = (int)(scale * noteSpace + beam + x);
                column.upperNotes.add(noteRenderInfo);
            }
            
            AbsoluteLayout.LayoutParams layoutParams1 = (AbsoluteLayout.LayoutParams)this.chordLabel.getLayoutParams();
            // The chord label starts half a beam spacing left of the first note. That x is reused
            // for the first lyric.
            layoutParams1.x = (int) ((float)startX - beam / 2.0f);
            x = layoutParams1.x;
            this.chordLabel.setLayoutParams(layoutParams1);
            this.chordLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, chordFontSize);
            
            AbsoluteLayout.LayoutParams layoutParams2 = (AbsoluteLayout.LayoutParams)this.lyric1Label.getLayoutParams();
            layoutParams2.x = x;
            // The lyric labels sit 20 dp above the bottom of the preview.
            layoutParams2.y = layoutParams0.height - (int)(scale * 20.0f);
            this.lyric1Label.setLayoutParams(layoutParams2);
            this.lyric1Label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, lyricFontSize);
            
            AbsoluteLayout.LayoutParams layoutParams3 = (AbsoluteLayout.LayoutParams)this.lyric2Label.getLayoutParams();
            // Lyric k (0, 1, 2) is placed at startX + k * (noteSpace * scale + beam) - beam / 2.
            // This is the same step the note loop uses, so each lyric lines up under its note: k =
            // 1 gives startX + noteSpace * scale + 0.5 * beam.
            layoutParams3.x = (int)(0.5 * beam + ((float) noteSpace * scale + startX));
            layoutParams3.y = layoutParams0.height - (int)(scale * 20.0f);
            this.lyric2Label.setLayoutParams(layoutParams3);
            this.lyric2Label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, lyricFontSize);
            // The second and third lyrics are hidden when the measure has too few notes to carry
            // them.
            this.lyric2Label.setVisibility(numNotes < 2 ? View.GONE : View.VISIBLE);
            
            AbsoluteLayout.LayoutParams layoutParams4 = (AbsoluteLayout.LayoutParams)this.lyric3Label.getLayoutParams();
            layoutParams4.x = (int)(beam * 1.5 + (noteSpace * 2 * scale + startX));
            layoutParams4.y = layoutParams0.height - (int)(scale * 20.0f);
            this.lyric3Label.setLayoutParams(layoutParams4);
            this.lyric3Label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, lyricFontSize);
            this.lyric3Label.setVisibility(numNotes < 3 ? View.GONE : View.VISIBLE);
            
            // The column takes the width of the preview staff's layout params.
            column.width = this.previewStaff.getLayoutParams().width;
    
            ScoreSheet renderScore = new ScoreSheet();
            ArrayList renderInfoList = new ArrayList();
            renderInfoList.add(column);
            renderScore.columns = renderInfoList;
            
            // This Placement exists only for the preview. The song's own layout is not touched
            // here, and the font sizes are applied to the labels rather than stored on it.
            Placement layout = new Placement();
            layout.noteSpace = (float)noteSpace;
            layout.staffSize = (float)staffSize;
            layout.staffHeight = (float)staffHeight;
            layout.beamingTimeSignature = new RhythmValue((byte)numerator, (byte)denominator);
            this.previewStaff.setSongFormat(layout);
            
            String lyric = "'" + CodecUtil.toSymbol(measure.clef, Instrument.GUITAR);
            ChordSymbol lyricRenderInfo = new ChordSymbol();
            lyricRenderInfo.x = 0.0f;
            lyricRenderInfo.text = lyric;
            // The chord symbol is attached to the column at x 0, and the chord label is positioned
            // separately above.
            column.chordSymbol = lyricRenderInfo;
            
            // The staff view gets the one-column sheet, and the invalidate below makes it redraw.
            this.previewStaff.setMusicStaffRenderInfo(renderScore);
        }
		
        this.previewStaff.invalidate();
	}
	
	/**
	 * Converts control positions to values with the same formulas as updatePreview. It saves the
	 * chord sound, auto save and playback mode in both modes. In app-settings mode it also writes
	 * the font sizes, staff size, staff height and, when changed, the language into AppSettings.
	 * In song mode it writes the values into the song's Placement and measures only when something
	 * differs. It then closes the screen.
	 */
	public void btnDonePressed(View view)
	{
		// Chord sound
        int soundIndex = this.chordPlaybackSpinner.getSelectedItemPosition();
        int chordPlaybackSound = SettingActivity.chordPlaybackSounds[soundIndex].midiProgram;

		int lyricFontSize = 9 + this.lyricFontSizeBar.getProgress();
        int chordFontSize = 9 + this.chordFontSizeBar.getProgress();
        int noteSpace = 20 + this.noteSpaceBar.getProgress();
        int staffSize = 4 + this.staffSizeBar.getProgress();
        int staffHeight = 15 * (5 + this.staffHeightBar.getProgress());
        
        AppSettings.chordPlaybackSound = chordPlaybackSound;
        
        // Save to app settings
        Context context = AppSettings.appContext;
        // Each value is written through its own editor. commit writes synchronously before the
        // next step.
        SharedPreferences prefSettings = context.getSharedPreferences("pianosight", context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefSettings.edit();
        prefEditor.putInt("chordPlaybackSound", AppSettings.chordPlaybackSound);
        prefEditor.commit();
        
        if (AppSettings.hasRated)
        {
	        AppSettings.lyricFontSize = lyricFontSize;
	        
	        // Save to app settings
	        prefSettings = context.getSharedPreferences("pianosight", context.MODE_PRIVATE);
	        prefEditor = prefSettings.edit();
	        prefEditor.putInt("lyricFontSize", AppSettings.lyricFontSize);
	        prefEditor.commit();
	        
	        AppSettings.chordFontSize = chordFontSize;
	        
	        // Save to app settings
	        prefSettings = context.getSharedPreferences("pianosight", context.MODE_PRIVATE);
	        prefEditor = prefSettings.edit();
	        prefEditor.putInt("chordFontSize", AppSettings.chordFontSize);
	        prefEditor.commit();
	        
	        // Staff size goes through a setter rather than a field plus a preference write, unlike
	        // the other values in this branch.
	        AppSettings.setStaffSize(staffSize);
	        
	        AppSettings.staffHeight = staffHeight;
	        
	        // Save to app settings
	        prefSettings = context.getSharedPreferences("pianosight", context.MODE_PRIVATE);
	        prefEditor = prefSettings.edit();
	        prefEditor.putInt("staffHeight", AppSettings.staffHeight);
	        prefEditor.commit();
	        
	        // languageCodes is non-null only when the language row was shown in onCreate.
	        if (this.languageCodes != null)
	        {
		        // If selected display language has changed then save selected option
		        // and recreate the welcome activity so its views use the new language
		        String newLanguage = (String)this.languageCodes.get(this.displayLanguageSpinner.getSelectedItemPosition());
	        	if (!newLanguage.equals(AppSettings.displayLanguageCode))
	        	{
	        		AppSettings.displayLanguageCode = newLanguage;
	                
	                // Save to app settings
	                prefSettings = context.getSharedPreferences("pianosight", context.MODE_PRIVATE);
	                prefEditor = prefSettings.edit();
	                prefEditor.putString("appDisplayLanguageCode", AppSettings.displayLanguageCode);
	                prefEditor.commit();
	        		
	        	    // Apply selected language
        	        Locale locale = new Locale(newLanguage);
        	        // The new locale becomes the JVM default and is set on this activity's
        	        // resource configuration, including layout direction. Then the welcome screen
        	        // is recreated through its static instance.
        	        Locale.setDefault(locale);
        	        Configuration config = this.getResources().getConfiguration();
        	        config.setLocale(locale);
        	        config.setLayoutDirection(locale);
        	        this.createConfigurationContext(config);
        	        // Recreate WelcomeActivity
        	        WelcomeActivity.instance.recreate();
	        	}
	        }
        }
        else
        {
        	// The same spinner position indexes both parallel lists, so the pair always belongs to
        	// one option.
        	int numerator = (Integer)this.beamNumerators.get(this.beamTimeSignatureSpinner.getSelectedItemPosition());
            int denominator = (Integer)this.beamDenominators.get(this.beamTimeSignatureSpinner.getSelectedItemPosition());
        	Placement layout = SongEditingActivity.instance.score.layout;
        	// The int values are compared with the Placement's fields. The song is changed and
        	// marked unsaved only if at least one differs, so pressing Done with no edits leaves
        	// hasUnsavedChanges alone.
        	if (lyricFontSize != layout.lyricFontSize ||
        		chordFontSize != layout.chordFontSize ||
        		noteSpace != layout.noteSpace ||
        		staffSize != layout.staffSize ||
        		staffHeight != layout.staffHeight ||
        		layout.beamingTimeSignature.numerator != numerator ||
        		layout.beamingTimeSignature.denominator != denominator)
        	{
	        	// One new RhythmValue object is stored in the layout and then shared by reference
	        	// with every measure the loop below updates.
	        	layout.beamingTimeSignature = new RhythmValue((byte)numerator, (byte)denominator);
	        	layout.lyricFontSize = lyricFontSize;
	        	layout.chordFontSize = chordFontSize;
	        	layout.noteSpace = noteSpace;
	        	layout.staffSize = staffSize;
	        	layout.staffHeight = staffHeight;
	        	// Measures in the song's time signature take the new beaming, up to the first one
	        	// in another signature; a pickup measure keeps its own.
	        	Score song = SongEditingActivity.instance.score;
	        	for (Object track : song.tracks) {
	        		ArrayList bars = ((app.notation.Staff) track).bars;
	        		for (int i = song.pickupTimeSignature != null ? 1 : 0; i < bars.size() && ((Measure) bars.get(i)).timeSignature.equals(song.timeSignature); i++) {
	        			((Measure) bars.get(i)).beamingTimeSignature = layout.beamingTimeSignature;
	        		}
	        	}
	        	// Sets the editing activity's unsaved-changes flag after the song's format has
	        	// been changed.
	        	SongEditingActivity.instance.hasUnsavedChanges = true;
        	}
        }
        
        // Save auto save state to app settings
        AppSettings.autoSave = this.autoSaveSwitch.isChecked();
        // This runs in both modes. In song mode the switch is hidden, so it writes back the value
        // loaded from AppSettings in onCreate.
        prefSettings = context.getSharedPreferences("pianosight", context.MODE_PRIVATE);
        prefEditor = prefSettings.edit();
        prefEditor.putBoolean("autoSave", AppSettings.autoSave);
        prefEditor.commit();

        // Save playback mode to app settings
        AppSettings.playbackMode = this.playbackModeSpinner.getSelectedItemPosition();
        prefSettings = context.getSharedPreferences("pianosight", context.MODE_PRIVATE);
        prefEditor = prefSettings.edit();
        prefEditor.putInt("playbackMode", AppSettings.playbackMode);
        prefEditor.commit();

		// Closing happens only after every commit above has run.
		this.finish();
	}
	
	/**
	 * Leaves without writing anything, so changes made in the controls are not saved by this
	 * method.
	 */
	public void btnCancelPressed(View view)
	{
		this.finish();	// back to previous activity
	}
}
