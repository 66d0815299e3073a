package app.update2;

/**
 * A labelled range given by start and end offsets.
 */
public final class RepoCandidate {
    public String label;
    public int start;
    public int end;
}
