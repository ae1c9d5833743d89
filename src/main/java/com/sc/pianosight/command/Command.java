/*
 * Abstract base for undoable edits: each subclass applies a change in execute, reverses it in undo
 * and reapplies it in redo. A subclass may hold a renderer so it can refresh the view after the
 * change.
 */
package com.sc.pianosight.command;

import com.sc.pianosight.render.helper.SongRenderer;

import java.util.Map;

public abstract class Command {
	protected SongRenderer renderer;
	/**
	 * A free-form result map that is only set and read through the accessors below.
	 */
	protected Map<String, Object> commandResult;	

	public Command(){}
	
	public Command(SongRenderer _renderer){
		renderer = _renderer;
	}
	
	public SongRenderer getRenderer() {
		return renderer;
	}
	
	

	public void setRenderer(SongRenderer renderer) {
		this.renderer = renderer;
	}

	public Map<String, Object> getCommandResult() {
		return commandResult;
	}
	
	public void setCommandResult(Map<String, Object> commandResult) {
		this.commandResult = commandResult;
	}
	
	public abstract void execute();
	
	public abstract void undo();
	
	public abstract void redo();
}
