/*
 * Runs the inherited compound execute or undo, then redraws the song through the renderer given to
 * the constructor, so the display follows each edit and its reversal.
 */
package com.sc.pianosight.command.measure;

import com.sc.pianosight.command.CompoundCommand;
import com.sc.pianosight.render.helper.SongRenderer;

public class MeasureInfoEditingCommand extends CompoundCommand
{
    public MeasureInfoEditingCommand(SongRenderer _renderer)
    {
        super(_renderer);
    }

    @Override
    public void execute()
    {
        super.execute();

        // A null renderer is allowed; the edit still applies and only the redraw is skipped.
        if (renderer != null)
        {
            renderer.render();
        }
    }

    @Override
    public void undo()
    {
        super.undo();

        if (renderer != null)
        {
            renderer.render();
        }
    }
}
