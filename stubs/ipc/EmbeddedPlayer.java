// Stand-in for the YouTube player API's embedded player interface (not on Maven Central).
package ipc;

public interface EmbeddedPlayer {
}
