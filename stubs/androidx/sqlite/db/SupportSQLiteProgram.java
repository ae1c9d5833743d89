// Stand-in for androidx.sqlite's SupportSQLiteProgram (AAR, not on Maven Central): called members only.
package androidx.sqlite.db;

public interface SupportSQLiteProgram {
}
