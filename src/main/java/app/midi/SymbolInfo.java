/*
 * Mutable holder of symbol sizing values: identifier, counts, capacity, scale, layouts.
 */
package app.midi;

import java.util.ArrayList;

public final class SymbolInfo
{
    public int symbolId;
    public int errorCount;
    public int codewordCount;
    public int dataCapacity;
    public float scale;
    public ArrayList layouts;
}
