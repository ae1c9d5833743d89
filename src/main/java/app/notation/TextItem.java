package app.notation;

import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteQuery;

/**
 * Wraps a single string, which getSql() returns unchanged.
 */
public final class TextItem implements SupportSQLiteQuery {
    public String text;

    public TextItem(String str) {
        this.text = str;
    }

    // Nothing to bind.
    @Override
    public void bindTo(SupportSQLiteProgram program) {

    }

    @Override
    public String getSql() {
        return this.text;
    }

    public TextItem() {
    }
}
