/*
 * Runs a compound command's execute or undo, then re-renders through the renderer given to the
 * constructor. The render is skipped when that renderer is null.
 */
package com.sc.pianosight.command.track;

import com.sc.pianosight.command.CompoundCommand;
import com.sc.pianosight.render.helper.SongRenderer;

public class TrackInfoEditingCommand extends CompoundCommand {

	public TrackInfoEditingCommand(SongRenderer renderer) {
		super(renderer);
	}

	@Override
	public void execute() {
		super.execute();
		if (this.renderer != null) {
			this.renderer.render();
		}
	}
	
	@Override
	public void undo() {
		super.undo();
		if (this.renderer != null) {
			this.renderer.render();
		}
	}
}
