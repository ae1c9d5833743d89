/*
 * Groups child commands into one undoable step. Execute runs the children in list order and undo
 * runs them in reverse, so each child is undone against the state it left behind. The view is
 * rendered once, after the whole batch.
 */
package com.sc.pianosight.command;

import com.sc.pianosight.render.helper.SongRenderer;

import java.util.List;

public class CompoundCommand extends Command {
	/**
	 * Must be set before execute or undo is called, because iterating a null list throws.
	 */
	protected List<Command> childCommands;
	
	public CompoundCommand(){}
	
	public CompoundCommand(SongRenderer _renderer){
		super(_renderer);
	}

	public List<Command> getChildCommands() {
		return childCommands;
	}

	public void setChildCommands(List<Command> childCommands) {
		this.childCommands = childCommands;
	}

	@Override
	public void execute() {
		for(Command command : childCommands){
			command.execute();
		}
		if(renderer != null){
			renderer.render();
		}
	}

	@Override
	public void undo() {
		// Reverse order: children A then B are undone as B then A.
		for(int i = childCommands.size() - 1; i >= 0; i--){
			childCommands.get(i).undo();
		}
		if(renderer != null){
			renderer.render();
		}
	}

	@Override
	public void redo() {
		execute();
	}
}
