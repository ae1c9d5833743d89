// Stand-in for androidx.sqlite's SupportSQLiteQuery (AAR, not on Maven Central): called members only.
package c1;

public interface d_2 {
    void a(d1.b_2 program);

    String b();
}
