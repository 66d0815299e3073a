/*
 * A plain mutable record whose fields start as null and zero.
 */
package app.update2;

/**
 * A scored repository: its "owner/repo" name, its score and how many evidence hits gave it.
 */
public final class RepoCandidate {
    public String repo;
    public int score;
    public int evidence;
}
