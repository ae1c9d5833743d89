package app.notation;

import c1.d_2;
import d1.b_2;

/**
 * Wraps a single string, which b() returns unchanged.
 */
public final class TextItem implements d_2 {
    public String text;

    public TextItem(String str) {
        this.text = str;
    }

    // Nothing to bind.
    @Override
    public void a(b_2 program) {

    }

    @Override
    public String b() {
        return this.text;
    }

    public TextItem() {
    }
}
