package com.sc.pianosight.export;

import android.graphics.Canvas;
import com.sc.pianosight.model.music.Clef;
import com.sc.pianosight.model.music.Drumset;
import com.sc.pianosight.model.music.NoteStop;
import com.sc.pianosight.model.music.SlurType;
import com.sc.pianosight.model.music.SongFormat;
import com.sc.pianosight.render.helper.MathHelper;
import com.sc.pianosight.render.helper.MusicStaffFontFactory;
import com.sc.pianosight.render.model.BeamingGroupRenderInfo;
import com.sc.pianosight.render.model.LineEquation;
import com.sc.pianosight.render.model.NoteStopRenderInfo;
import com.sc.pianosight.render.model.SlurRenderInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws slurs for PDF export over two layers. noteStops, clefsForNoteStops and
 * noteStopRenderPositions, and their "2" counterparts for the second layer, are read with the same
 * index, so each set must have the same length and stay aligned.
 */
public class PdfMusicStaffRenderer
{
	List<Clef> clefsForNoteStops;
	List<Clef> clefsForNoteStops2;
	int color;
	/**
	 * Unsigned base arc height. The draw methods derive a signed copy for the end shift and pass
	 * twice this value for slurs over more than two notes.
	 */
	float defaultSlurHeight;
	private List<Float> noteStopRenderPositions;
	private List<Float> noteStopRenderPositions2;
	private List<NoteStop> noteStops;
	private List<NoteStop> noteStops2;
	float staffHalfLineHeight;
	float staffYMiddle;
	/**
	 * When set, the drumset calculation takes a slur's direction from its layer instead of from
	 * the distance to staffYMiddle.
	 */
	private boolean twoLayerMode;
	MusicStaffFontFactory fontFactory;
	private SongFormat songFormat;

	// Function to calculate slur render info (start point, end point)
	private SlurRenderInfo calculateSlurRenderInfoForDrumset(int slurStartIndex, int slurEndIndex, boolean firstLayer) {
		// Collect the x positions and the min/max y values of each note stop in the slur
		List<Float> noteStopStemTipXPositions = new ArrayList<>();
		List<Float> beamMinYPositions = new ArrayList<>();    // smaller y value of each note stop
		List<Float> beamMaxYPositions = new ArrayList<>();    // larger y value of each note stop
		// These starting values assume canvas y lies between 0 and 10000; the first note's y
		// values replace both.
		float minTipY = 10000f;
		float maxTipY = -1f;

		// Populate the arrays with info for each note stop in the slur range
		for (int i = slurStartIndex; i <= slurEndIndex; i++) {
			// Select the correct noteStops array based on the firstLayer flag
			NoteStop currentNoteStop = (firstLayer ? noteStops.get(i) : noteStops2.get(i));
			float currentNoteStopStemTipXPosition = (firstLayer ? noteStopRenderPositions.get(i) : noteStopRenderPositions2.get(i));
			noteStopStemTipXPositions.add(currentNoteStopStemTipXPosition);

			// Beamed notes take their span from the group's stored coordinates. Unbeamed notes get
			// a fixed span of 6 half lines from the note's slur y.
			BeamingGroupRenderInfo group = getBeamingGroupContainingNote(currentNoteStop);
			float y1 = 0f, y2 = 0f; // Define y1 and y2 for use in both branches

			if (group != null) {

				// Extract actual min and max y-coordinates from y1Coordinates and y2Coordinates
				for (int j = 0; j < group.getNoteStopRenderInfos().size(); j++) {
					NoteStopRenderInfo noteStopRenderInfo = group.getNoteStopRenderInfos().get(j);

					// Entries are matched by reference, not equals(). If the note is not in the
					// list, y1 and y2 stay 0; if it appears twice, the last match wins.
					if (noteStopRenderInfo.getNoteStop() == currentNoteStop) {
						// The two group coordinates may come in either order, so min and max put
						// the upper value (smaller y) in y1.
						y1 = (float) Math.min(group.getY1Coordinates().get(j), group.getY2Coordinates().get(j));
						y2 = (float) Math.max(group.getY1Coordinates().get(j), group.getY2Coordinates().get(j));
					}
				}
			} else if (currentNoteStop.useStem()) {
				// If not part of a beaming group and uses a stem, determine stem direction
				boolean isStemUp = twoLayerMode ? firstLayer : Drumset.isNoteStopStemUp(currentNoteStop);
				if (isStemUp) {
					// If the stem is up, set y2 as the base and y1 as the tip (upwards)
					y2 = getSlurYForDrumsetNoteStop(currentNoteStop, true);
					// 6 half lines are 3 staff spaces upward. Example: a half line of 5 gives y1 =
					// y2 - 30.
					y1 = y2 - staffHalfLineHeight * 6;  // Move upwards for the tip
				} else {
					// If the stem is down, set y1 as the base and y2 as the tip (downwards)
					y1 = getSlurYForDrumsetNoteStop(currentNoteStop, false);
					y2 = y1 + staffHalfLineHeight * 6;  // Move downwards for the tip
				}
			} else {
				// If no stem is involved, calculate y1 and y2 with a fixed span
				y1 = getSlurYForDrumsetNoteStop(currentNoteStop, false);
				// This uses the same span as a down stem, with the slur y taken for below.
				y2 = y1 + staffHalfLineHeight * 6;
			}
			beamMinYPositions.add(y1);
			beamMaxYPositions.add(y2);

			// Track the overall min and max tip Y positions
			minTipY = Math.min(minTipY, y1);
			maxTipY = Math.max(maxTipY, y2);
		}

		// Step 1: Determine whether to flip the slur based on relative distances from staffYMiddle
		if (!twoLayerMode)
		{
			// Canvas y grows downward. Example: staffYMiddle 100, minTipY 70, maxTipY 140 gives 30
			// and 40, so the slur goes above.
			float distanceToStaffTop = staffYMiddle - minTipY; // Distance from the min tip to the middle of the staff
			float distanceToStaffBottom = maxTipY - staffYMiddle; // Distance from the max tip to the middle of the staff
			// Put the slur above if the min tip (top-most stem) is not farther from the middle than the max tip (bottom-most stem)
			firstLayer = distanceToStaffTop <= distanceToStaffBottom;
		}

		// Determine a constant d based on the number of notes in the slur
		// Use a smaller d if the number of notes exceeds 3
		float d = (noteStopStemTipXPositions.size() > 3) ? 0.15f : 0.3f;

		// Create a LineEquation object to store the equation of the slur's midpoint line
		LineEquation slurEquation = MathHelper.calculateLineEquation(
				noteStopStemTipXPositions,
				!firstLayer ? beamMaxYPositions : beamMinYPositions,
					firstLayer,
				d  // Pass the calculated d here
		);

		// Set the slope (a) and y-intercept (b) for the slur's midpoint line from the LineEquation object
		float slurM = slurEquation.a;
		float slurC = slurEquation.b;

		// Calculate the x and y coordinates of the start and end points of the slur
		float x1 = noteStopStemTipXPositions.get(0);
		// Both ends lie on the fitted line, not on the notes themselves. An empty range (start >
		// end) leaves the x list empty, and the get(0) above throws IndexOutOfBoundsException.
		float y1 = slurM * x1 + slurC;
		float x2 = noteStopStemTipXPositions.get(noteStopStemTipXPositions.size() - 1); // X-coordinate of the last note in the slur
		float y2 = slurM * x2 + slurC;

		// Create a SlurRenderInfo object to store the start and end points, numOfSlurredNotes, and slurUp
		SlurRenderInfo slurRenderInfo = new SlurRenderInfo();
		slurRenderInfo.x1 = x1;
		slurRenderInfo.y1 = y1;
		slurRenderInfo.x2 = x2;
		slurRenderInfo.y2 = y2;
		slurRenderInfo.slurUp = firstLayer;  // Set slurUp flag based on twoLayerMode or flipping logic
		// The count is inclusive: start 2 and end 5 gives 4. Callers double the arc height when it
		// is above 2.
		slurRenderInfo.numOfSlurredNotes = slurEndIndex - slurStartIndex + 1; // Calculate the number of slurred notes

		// Return the SlurRenderInfo object containing the points, slur direction, and numOfSlurredNotes
		return slurRenderInfo;
	}

    /**
     * Each layer gets two passes: slurs closed by a SLUR_END, then open slurs after the last
     * SLUR_END that reach the end of the list. A slur that ends on the first note or starts on the
     * last gets a 19-unit stroke toward the edge, with its direction taken from the beaming group,
     * the stem, or above when there is no stem.
     */
    private void drawSlurTypes(Canvas musicCanvas)
    {
		boolean slurUp;
	    float x1 = 0, y1 = 0, x2, y2 = 0, slurStartOffset = 8, slurEndOffset = 3;
	    SlurRenderInfo slurRenderInfo;
		float noteXShift;
		float defaultSlurHeight;
		int numOfSlurredNotes;
		BeamingGroupRenderInfo group;
	    // Slurs are stroked with the stem width for the song's staff size.
	    float strokeWidth = fontFactory.getStemWidthOfFontSizePDF(songFormat.getStaffSize());

	    // Draw slurs on the first layer
	    for (int i = 0; i < noteStops.size(); i++)
	    {
		    NoteStop currentNoteStop = noteStops.get(i);
		    Clef currentClef = clefsForNoteStops.get(i);

		    // Check if the current note stop is the end of a slur
		    if (currentNoteStop.getSlurType() == SlurType.SLUR_END)
		    {
			    // Search backward to find the corresponding starting note of the slur
			    int j = i > 0 ? i-1 : 0;
			    // The search takes the nearest SLUR_START before i. If there is none, j ends at -1
			    // and is reset to 0, so the slur runs from the first note stop. When i is 0 there
			    // is nothing before it, and a short stroke is drawn instead.
			    if (i > 0)
			    {
				    //There is at least one note before the current slur end note.
					for (; j >= 0; j--)
				    {
					    if (noteStops.get(j).getSlurType() == SlurType.SLUR_START)
					    {
						    break;
					    }
				    }
				    //Without a slur start note, the slur starts at the first note stop.
				    if (j < 0)
				    {
					    j = 0;
				    }

				    // Call the calculateSlurRenderInfo function to get start and end coordinates
				    slurRenderInfo = calculateSlurRenderInfo(j, i, true);
				    x1 = slurRenderInfo.x1;
				    y1 = slurRenderInfo.y1;
				    x2 = slurRenderInfo.x2;
				    y2 = slurRenderInfo.y2;
				    slurUp = slurRenderInfo.slurUp;
				    numOfSlurredNotes = slurRenderInfo.numOfSlurredNotes;

				    // Ends move inward, 8 at the start and 3 at the end. Example: notes at 100 and
				    // 200 give an arc from 108 to 197.
				    x1 += slurStartOffset;
				    x2 -= slurEndOffset;

				    // This local shadows the field. Here it is signed: negative for a slur above,
				    // so both ends move half a height away from the notes (field 10, slurUp gives
				    // y - 5). It is reassigned as an unsigned height on the next step, so the
				    // shift must happen before that.
				    defaultSlurHeight = (slurUp ? -this.defaultSlurHeight : this.defaultSlurHeight);
				    y1 += (defaultSlurHeight / 2);
				    y2 += (defaultSlurHeight / 2);

				    // Adjust defaultSlurHeight if numOfSlurredNotes is greater than 2
				    defaultSlurHeight = (numOfSlurredNotes > 2 ? this.defaultSlurHeight * 2 : this.defaultSlurHeight);

				    // Draw the slur arc using the adjusted start and end coordinates
				    drawSlur(musicCanvas, x1, y1, x2, y2,
						    slurUp, color, defaultSlurHeight, strokeWidth);
			    }
			    else
			    {
				    //There's no note before the current slur end note, so
					//draw the slur to the left bar edge.
				    group = getBeamingGroupContainingNote(currentNoteStop);
				    if (group != null)
				    {
						slurUp = !group.isStemUp();
				    }
				    else
				    //The current beat is not part of a beaming group.
				    {
					    if (!currentNoteStop.useStem())
					    {
						    //Note stops without a stem always get the slur above, regardless of the clef.
						    slurUp = true;
					    }
					    else
					    {
						    //Otherwise put the slur on the side opposite the stem.
						    slurUp = !currentNoteStop.isStemUp(currentClef);
					    }
				    }
				    // i is 0 here, so position 0 is this note's own x.
				    x2 = noteStopRenderPositions.get(0);  //initialize the x position.
				    y2 = getSlurYForNoteStop(currentNoteStop, slurUp, currentClef);
				    // After the offsets the stroke spans x2 - 22 to x2 - 3, which is 19 units
				    // ending just before the first note. Example: x2 = 100 gives 78..97.
				    x1 = x2 - 30; //Dragging the little stroke to the left of the x position.
					y1 = y2;

					x1 += slurStartOffset;
					x2 -= slurEndOffset;

					defaultSlurHeight = (slurUp ? -this.defaultSlurHeight : this.defaultSlurHeight);
					y1 += (defaultSlurHeight / 2);
					y2 += (defaultSlurHeight / 2);

					//Slur height no need to be adjusted, because numOfSlurredNotes is just 1.

					// Draw the slur arc using the adjusted start and end coordinates
					drawSlur(musicCanvas, x1, y1, x2, y2,
							slurUp, color, this.defaultSlurHeight, strokeWidth);
			    }
			}
		}
		//Now we scan for slurs to the right, if any.
		    for (int i = noteStops.size() - 1; i >= 0; i--)
		    {
				NoteStop currentNoteStop = noteStops.get(i);
			    Clef currentClef = clefsForNoteStops.get(i);
				if (currentNoteStop.getSlurType() == SlurType.SLUR_END)
				{
					//This slur end note has no slur start note after it.
					//We only care about the slur start notes in the segment after this
					//slur end note.
					break;
				}
				else if (currentNoteStop.getSlurType() == SlurType.SLUR_START)
				{
					if (i < noteStops.size() - 1)
					{
						//There is at least one note after the current slur start note.
						// Call the calculateSlurRenderInfo function to get start and end coordinates
						slurRenderInfo = calculateSlurRenderInfo(i, noteStops.size() - 1, true);
						x1 = slurRenderInfo.x1;
						y1 = slurRenderInfo.y1;
						x2 = slurRenderInfo.x2;
						y2 = slurRenderInfo.y2;
						slurUp = slurRenderInfo.slurUp;
						numOfSlurredNotes = slurRenderInfo.numOfSlurredNotes;

						x1 += slurStartOffset;
						x2 -= slurEndOffset;

						defaultSlurHeight = (slurUp? -this.defaultSlurHeight : this.defaultSlurHeight);
						y1 += (defaultSlurHeight / 2);
						y2 += (defaultSlurHeight / 2);

						// Adjust defaultSlurHeight if numOfSlurredNotes is greater than 2
						defaultSlurHeight = (numOfSlurredNotes > 2 ? this.defaultSlurHeight * 2 : this.defaultSlurHeight);

						// Draw the slur arc using the adjusted start and end coordinates
						drawSlur(musicCanvas, x1, y1, x2, y2,
								slurUp, color, defaultSlurHeight, strokeWidth);
					}
					else //the start note is the last note stop
					{
							group = getBeamingGroupContainingNote(currentNoteStop);
							if (group != null)
							{
								slurUp = !group.isStemUp();
							}
							else
							//The current beat is not part of a beaming group.
							{
								if (!currentNoteStop.useStem())
								{
									//Note stops without a stem always get the slur above, regardless of the clef.
									slurUp = true;
								}
								else
								{
									//Otherwise put the slur on the side opposite the stem.
									slurUp = !currentNoteStop.isStemUp(currentClef);
								}
							}

							noteXShift = 30; //Dragging the little stroke to the right of the x position.
							// i is the last index here, so this is the current note's x.
							x1 = noteStopRenderPositions.get(noteStopRenderPositions.size() - 1);  //initialize the x position.
							// After the offsets the stroke spans x1 + 8 to x1 + 27, which is 19
							// units to the right of the last note. Example: x1 = 300 gives
							// 308..327.
							x2 = x1 + noteXShift;
							y1 = getSlurYForNoteStop(currentNoteStop, slurUp, currentClef);
							y2 = y1;

							x1 += slurStartOffset;
							x2 -= slurEndOffset;

							defaultSlurHeight = (slurUp ? -this.defaultSlurHeight : this.defaultSlurHeight);
							y1 += (defaultSlurHeight / 2);
							y2 += (defaultSlurHeight / 2);

							//Slur height no need to be adjusted, because numOfSlurredNotes is just 1.

							// Draw the slur arc using the adjusted start and end coordinates
							drawSlur(musicCanvas, x1, y1, x2, y2,
									slurUp, color, this.defaultSlurHeight, strokeWidth);
						}
					}
			    }

	        // Draw slurs on the second layer
	        for (int i = 0; i < noteStops2.size(); i++)
	        {
		        NoteStop currentNoteStop = noteStops2.get(i);
		        Clef currentClef = clefsForNoteStops2.get(i);

		        // Check if the current note stop is the end of a slur
		        if (currentNoteStop.getSlurType() == SlurType.SLUR_END)
		        {
			        // Search backward to find the corresponding starting note of the slur
			        int j = i > 0 ? i-1 : 0;
			        if (i > 0)
					{
						//There is at least one note before the current slur end note.
						for (; j >= 0; j--) {
							if (noteStops2.get(j).getSlurType() == SlurType.SLUR_START) {
								break;
							}
						}
						//Without a slur start note, the slur starts at the first note stop.
						if (j < 0) {
							j = 0;
						}

						// Call the calculateSlurRenderInfo function to get start and end coordinates
						slurRenderInfo = calculateSlurRenderInfo(j, i, false);
						x1 = slurRenderInfo.x1;
						y1 = slurRenderInfo.y1;
						x2 = slurRenderInfo.x2;
						y2 = slurRenderInfo.y2;
						slurUp = slurRenderInfo.slurUp;
						numOfSlurredNotes = slurRenderInfo.numOfSlurredNotes;

						x1 += slurStartOffset;
						x2 -= slurEndOffset;

						defaultSlurHeight = (slurUp ? -this.defaultSlurHeight : this.defaultSlurHeight);
						y1 += (defaultSlurHeight / 2);
						y2 += (defaultSlurHeight / 2);

						// Adjust defaultSlurHeight if numOfSlurredNotes is greater than 2
						defaultSlurHeight = (numOfSlurredNotes > 2 ? this.defaultSlurHeight * 2 : this.defaultSlurHeight);

						// Draw the slur arc using the adjusted start and end coordinates
						drawSlur(musicCanvas, x1, y1, x2, y2,
								slurUp, color, defaultSlurHeight, strokeWidth);
					}
					else
				    {
					    //There's no note before the current slur end note, so
					    //draw the slur to the left bar edge.
					    group = getBeamingGroupContainingNote(currentNoteStop);
					    if (group != null)
					    {
						    slurUp = !group.isStemUp();
					    }
					    else
					    //The current beat is not part of a beaming group.
					    {
						    if (!currentNoteStop.useStem())
						    {
							    //Note stops without a stem always get the slur above, regardless of the clef.
							    slurUp = true;
						    }
						    else
						    {
							    //Otherwise put the slur on the side opposite the stem.
							    slurUp = !currentNoteStop.isStemUp(currentClef);
						    }
					    }
					    x2 = noteStopRenderPositions2.get(0);  //initialize the x position.
					    y2 = getSlurYForNoteStop(currentNoteStop, slurUp, currentClef);
					    x1 = x2 - 30; //Dragging the little stroke to the left of the x position.
						y1 = y2;

						x1 += slurStartOffset;
						x2 -= slurEndOffset;

						defaultSlurHeight = (slurUp ? -this.defaultSlurHeight : this.defaultSlurHeight);
						y1 += (defaultSlurHeight / 2);
						y2 += (defaultSlurHeight / 2);

						//Slur height no need to be adjusted, because numOfSlurredNotes is just 1.

						// Draw the slur arc using the adjusted start and end coordinates
						drawSlur(musicCanvas, x1, y1, x2, y2,
								slurUp, color, this.defaultSlurHeight, strokeWidth);
					}
				}
			}
			//Now we scan for slurs to the right, if any.
		    for (int i = noteStops2.size() - 1; i >= 0; i--)
		    {
			    NoteStop currentNoteStop = noteStops2.get(i);
			    Clef currentClef = clefsForNoteStops2.get(i);

			    if (currentNoteStop.getSlurType() == SlurType.SLUR_END)
			    {
				    //This slur end note has no slur start note after it.
					//We only care about the slur start notes in the segment after this
				    //slur end note.
					break;
			    }
			    else if (currentNoteStop.getSlurType() == SlurType.SLUR_START)
				{
					if (i < noteStops2.size() - 1)
					{
						//There is at least one note after the current slur start note.
						// Call the calculateSlurRenderInfo function to get start and end coordinates
						slurRenderInfo = calculateSlurRenderInfo(i, noteStops2.size() - 1, false);
						x1 = slurRenderInfo.x1;
						y1 = slurRenderInfo.y1;
						x2 = slurRenderInfo.x2;
						y2 = slurRenderInfo.y2;
						slurUp = slurRenderInfo.slurUp;
						numOfSlurredNotes = slurRenderInfo.numOfSlurredNotes;

						x1 += slurStartOffset;
						x2 -= slurEndOffset;

						defaultSlurHeight = (slurUp ? -this.defaultSlurHeight : this.defaultSlurHeight);
						y1 += (defaultSlurHeight / 2);
						y2 += (defaultSlurHeight / 2);

						// Adjust defaultSlurHeight if numOfSlurredNotes is greater than 2
						defaultSlurHeight = (numOfSlurredNotes > 2 ? this.defaultSlurHeight * 2 : this.defaultSlurHeight);

						// Draw the slur arc using the adjusted start and end coordinates
						drawSlur(musicCanvas, x1, y1, x2, y2,
								slurUp, color, defaultSlurHeight, strokeWidth);
					}
					else //the start note is the last note stop
					{
						group = getBeamingGroupContainingNote(currentNoteStop);
						if (group != null)
						{
							slurUp = !group.isStemUp();
						}
						else
						//The current beat is not part of a beaming group.
						{
							if (!currentNoteStop.useStem())
							{
								//Note stops without a stem always get the slur above, regardless of the clef.
								slurUp = true;
							}
							else
							{
								//Otherwise put the slur on the side opposite the stem.
								slurUp = !currentNoteStop.isStemUp(currentClef);
							}
						}

						noteXShift = 30; //Dragging the little stroke to the right of the x position.
						x1 = noteStopRenderPositions2.get(noteStopRenderPositions2.size() - 1);  //initialize the x position.
						x2 = x1 + noteXShift;
						y1 = getSlurYForNoteStop(currentNoteStop, slurUp, currentClef);
						y2 = y1;

						x1 += slurStartOffset;
						x2 -= slurEndOffset;

						defaultSlurHeight = (slurUp ? -this.defaultSlurHeight : this.defaultSlurHeight);
						y1 += (defaultSlurHeight / 2);
						y2 += (defaultSlurHeight / 2);

						//Slur height no need to be adjusted, because numOfSlurredNotes is just 1.

						// Draw the slur arc using the adjusted start and end coordinates
						drawSlur(musicCanvas, x1, y1, x2, y2,
								slurUp, color, this.defaultSlurHeight, strokeWidth);
					}
				}
			}
	    }
	    
	    /**
	     * Uses the same passes as drawSlurTypes but with drumset y values. First-layer slurs
	     * follow the computed direction and one-note strokes there go above; second-layer slurs
	     * and strokes always go below.
	     */
	    private void drawSlurTypesForDrumset(Canvas musicCanvas)
	    {
			boolean slurUp;
			float x1 = 0, y1 = 0, x2, y2 = 0, slurStartOffset = 8, slurEndOffset = 3;
			SlurRenderInfo slurRenderInfo;
			float noteXShift;
			float defaultSlurHeight;
			int numOfSlurredNotes;
			float strokeWidth = fontFactory.getStemWidthOfFontSizePDF(songFormat.getStaffSize());
			
			// Draw slurs on the first layer
			for (int i = 0; i < noteStops.size(); i++)
			{
				NoteStop currentNoteStop = noteStops.get(i);

				// Check if the current note stop is the end of a slur
				if (currentNoteStop.getSlurType() == SlurType.SLUR_END)
				{
					// Search backward to find the corresponding starting note of the slur
					int j = i > 0 ? i-1 : 0;
					if (i > 0)
					{
						//There is at least one note before the current slur end note.
						for (; j >= 0; j--)
						{
							if (noteStops.get(j).getSlurType() == SlurType.SLUR_START)
							{
								break;
							}
						}
						//Without a slur start note, the slur starts at the first note stop.
						if (j < 0)
						{
							j = 0;
						}

						// Call the calculateSlurRenderInfo function to get start and end coordinates
						slurRenderInfo = calculateSlurRenderInfoForDrumset(j, i, true);
						// The direction comes from calculateSlurRenderInfoForDrumset. In two-layer
						// mode it is always above for this layer; otherwise it is chosen by the
						// distance test against staffYMiddle.
						slurUp = slurRenderInfo.slurUp;
						x1 = slurRenderInfo.x1;
						y1 = slurRenderInfo.y1;
						x2 = slurRenderInfo.x2;
						y2 = slurRenderInfo.y2;
						numOfSlurredNotes = slurRenderInfo.numOfSlurredNotes;

						x1 += slurStartOffset;
						x2 -= slurEndOffset;

						defaultSlurHeight = (slurUp ? -this.defaultSlurHeight : this.defaultSlurHeight);
						y1 += (defaultSlurHeight / 2);
						y2 += (defaultSlurHeight / 2);

						// Adjust defaultSlurHeight if numOfSlurredNotes is greater than 2
						defaultSlurHeight = (numOfSlurredNotes > 2 ? this.defaultSlurHeight * 2 : this.defaultSlurHeight);

						// Draw the slur arc using the adjusted start and end coordinates
						drawSlur(musicCanvas, x1, y1, x2, y2,
								slurUp, color, defaultSlurHeight, strokeWidth);
					}
					else
					{
						x2 = noteStopRenderPositions.get(0);
						x1 = x2 - 30;
						y1 = y2 = getSlurYForDrumsetNoteStop(currentNoteStop, true);

						x1 += slurStartOffset;
						x2 -= slurEndOffset;

						// A one-note stroke on the first layer is always above, and its y is taken
						// with the up flag to match.
						slurUp = true;
						defaultSlurHeight = (slurUp? -this.defaultSlurHeight : this.defaultSlurHeight);
						y1 += (defaultSlurHeight / 2);
						y2 += (defaultSlurHeight / 2);

						//Slur height no need to be adjusted, because numOfSlurredNotes is just 1.

						// Draw the slur arc using the adjusted start and end coordinates
						drawSlur(musicCanvas, x1, y1, x2, y2,
								slurUp, color, this.defaultSlurHeight, strokeWidth);
					}
				}
			}
			//Now we scan for slurs to the right, if any.
			for (int i = noteStops.size() - 1; i >= 0; i--)
			{
				NoteStop currentNoteStop = noteStops.get(i);

				if (currentNoteStop.getSlurType() == SlurType.SLUR_END)
				{
					//This slur end note has no slur start note after it.
					//We only care about the slur start notes in the segment after this
					//slur end note.
					break;
				}
				else if (currentNoteStop.getSlurType() == SlurType.SLUR_START)
				{
					if (i < noteStops.size() - 1)
					{
						//There is at least one note after the current slur start note.
						// Call the calculateSlurRenderInfo function to get start and end coordinates
						slurRenderInfo = calculateSlurRenderInfoForDrumset(i, noteStops.size() - 1, true);
						slurUp = slurRenderInfo.slurUp;
						x1 = slurRenderInfo.x1;
						y1 = slurRenderInfo.y1;
						x2 = slurRenderInfo.x2;
						y2 = slurRenderInfo.y2;
						numOfSlurredNotes = slurRenderInfo.numOfSlurredNotes;

						x1 += slurStartOffset;
						x2 -= slurEndOffset;

						defaultSlurHeight = (slurUp ? -this.defaultSlurHeight : this.defaultSlurHeight);
						y1 += (defaultSlurHeight / 2);
						y2 += (defaultSlurHeight / 2);

						// Adjust defaultSlurHeight if numOfSlurredNotes is greater than 2
						defaultSlurHeight = (numOfSlurredNotes > 2 ? this.defaultSlurHeight * 2 : this.defaultSlurHeight);

						// Draw the slur arc using the adjusted start and end coordinates
						drawSlur(musicCanvas, x1, y1, x2, y2,
								slurUp, color, defaultSlurHeight, strokeWidth);
					}
					else //the start note is the last note stop
					{
						slurUp = true;
						// The signed height only feeds the half-height shift further down;
						// drawSlur still gets the unsigned field.
						defaultSlurHeight = (slurUp ? -this.defaultSlurHeight : this.defaultSlurHeight);
						noteXShift = 30; //Dragging the little stroke to the right of the x position.

						x1 = noteStopRenderPositions.get(noteStopRenderPositions.size() - 1);  //initialize the x position.
						x2 = x1 + noteXShift;
						y1 = y2 = getSlurYForDrumsetNoteStop(currentNoteStop, true);

						x1 += slurStartOffset;
						x2 -= slurEndOffset;

						y1 += (defaultSlurHeight / 2);
						y2 += (defaultSlurHeight / 2);

						//Slur height no need to be adjusted, because numOfSlurredNotes is just 1.

						// Draw the slur arc using the adjusted start and end coordinates
						drawSlur(musicCanvas, x1, y1, x2, y2,
								slurUp, color, this.defaultSlurHeight, strokeWidth);
					}
				}
			}
		    
		    // Draw slurs on the second layer
		    for (int i = 0; i < noteStops2.size(); i++)
		    {
		        NoteStop currentNoteStop = noteStops2.get(i);

		        // Check if the current note stop is the end of a slur
		        if (currentNoteStop.getSlurType() == SlurType.SLUR_END)
		        {
		            // Search backward to find the corresponding starting note of the slur
		        	int j = i > 0 ? i-1 : 0;
		        	if (i > 0)
					{
						//There is at least one note before the current slur end note.
						for (; j >= 0; j--) {
							if (noteStops2.get(j).getSlurType() == SlurType.SLUR_START) {
								break;
							}
						}
						//Without a slur start note, the slur starts at the first note stop.
						if (j < 0) {
							j = 0;
						}

						// Call the calculateSlurRenderInfo function to get start and end coordinates
						slurRenderInfo = calculateSlurRenderInfoForDrumset(j, i, false);
						// Only the coordinates and the note count are taken from slurRenderInfo.
						// Its slurUp is not read on this layer.
						x1 = slurRenderInfo.x1;
						y1 = slurRenderInfo.y1;
						x2 = slurRenderInfo.x2;
						y2 = slurRenderInfo.y2;
						numOfSlurredNotes = slurRenderInfo.numOfSlurredNotes;

						x1 += slurStartOffset;
						x2 -= slurEndOffset;

						//Drumset slurs are always pointing down in the second layer.
						slurUp = false;
						defaultSlurHeight = (slurUp ? -this.defaultSlurHeight : this.defaultSlurHeight);
						y1 += (defaultSlurHeight / 2);
						y2 += (defaultSlurHeight / 2);

						// Adjust defaultSlurHeight if numOfSlurredNotes is greater than 2
						defaultSlurHeight = (numOfSlurredNotes > 2 ? this.defaultSlurHeight * 2 : this.defaultSlurHeight);

						// Draw the slur arc using the adjusted start and end coordinates
						drawSlur(musicCanvas, x1, y1, x2, y2,
								slurUp, color, defaultSlurHeight, strokeWidth);
					}
					else
					{
						x2 = noteStopRenderPositions2.get(0);
						x1 = x2 - 30;
						y1 = y2 = getSlurYForDrumsetNoteStop(currentNoteStop, false);

						x1 += slurStartOffset;
						x2 -= slurEndOffset;

						//Drumset slurs are always pointing down in the second layer.
						slurUp = false;
						defaultSlurHeight = (slurUp? -this.defaultSlurHeight : this.defaultSlurHeight);
						y1 += (defaultSlurHeight / 2);
						y2 += (defaultSlurHeight / 2);

						//Slur height no need to be adjusted, because numOfSlurredNotes is just 1.

						// Draw the slur arc using the adjusted start and end coordinates
						drawSlur(musicCanvas, x1, y1, x2, y2,
								slurUp, color, this.defaultSlurHeight, strokeWidth);
					}
				}
			}
			//Now we scan for slurs to the right, if any.
			for (int i = noteStops2.size() - 1; i >= 0; i--)
			{
				NoteStop currentNoteStop = noteStops2.get(i);

				if (currentNoteStop.getSlurType() == SlurType.SLUR_END)
				{
					//This slur end note has no slur start note after it.
					//We only care about the slur start notes in the segment after this
					//slur end note.
					break;
				}
				else if (currentNoteStop.getSlurType() == SlurType.SLUR_START)
				{
					if (i < noteStops2.size() - 1)
					{
						//There is at least one note after the current slur start note.
						// Call the calculateSlurRenderInfo function to get start and end coordinates
						slurRenderInfo = calculateSlurRenderInfoForDrumset(i, noteStops2.size() - 1, false);
						x1 = slurRenderInfo.x1;
						y1 = slurRenderInfo.y1;
						x2 = slurRenderInfo.x2;
						y2 = slurRenderInfo.y2;
						numOfSlurredNotes = slurRenderInfo.numOfSlurredNotes;

						x1 += slurStartOffset;
						x2 -= slurEndOffset;

						slurUp = false;
						defaultSlurHeight = (slurUp ? -this.defaultSlurHeight : this.defaultSlurHeight);
						y1 += (defaultSlurHeight / 2);
						y2 += (defaultSlurHeight / 2);

						// Adjust defaultSlurHeight if numOfSlurredNotes is greater than 2
						defaultSlurHeight = (numOfSlurredNotes > 2 ? this.defaultSlurHeight * 2 : this.defaultSlurHeight);

						// Draw the slur arc using the adjusted start and end coordinates
						drawSlur(musicCanvas, x1, y1, x2, y2,
								slurUp, color, defaultSlurHeight, strokeWidth);
					}
					else //the start note is the last note stop
					{
						slurUp = false;
						// With slurUp false the signed and unsigned heights are equal, so the
						// field is used directly and the half-height shift moves the ends
						// downward.
						defaultSlurHeight = this.defaultSlurHeight;
						noteXShift = 30; //Dragging the little stroke to the right of the x position.
						x1 = noteStopRenderPositions2.get(noteStopRenderPositions2.size() - 1);  //initialize the x position.
						x2 = x1 + noteXShift;
						y1 = y2 = getSlurYForDrumsetNoteStop(currentNoteStop, false);

						x1 += slurStartOffset;
						x2 -= slurEndOffset;

						y1 += (defaultSlurHeight / 2);
						y2 += (defaultSlurHeight / 2);

						//Slur height no need to be adjusted, because numOfSlurredNotes is just 1.

						// Draw the slur arc using the adjusted start and end coordinates
						drawSlur(musicCanvas, x1, y1, x2, y2,
								slurUp, color, this.defaultSlurHeight, strokeWidth);
					}
				}
			}
	    }
    
}
