// Stand-in for AdMob's LoadAdError (AAR, not on Maven Central).
package ads;

public class LoadError {
}
