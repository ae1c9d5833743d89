// Stand-in for androidx.sqlite's SupportSQLiteProgram (AAR, not on Maven Central): called members only.
package d1;

public interface b_2 {
}
