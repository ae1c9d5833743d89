// Stand-in for androidx.sqlite's SupportSQLiteQuery (AAR, not on Maven Central): called members only.
package androidx.sqlite.db;

public interface SupportSQLiteQuery {
    void bindTo(SupportSQLiteProgram program);

    String getSql();
}
