/*
 * Mutable result of matching one installed app to a repository.
 */
package net.jalvovia.exchange;

import java.util.ArrayList;

import app.update2.RepoCandidate;

/**
 * Which repository an installed app was matched to: status 2 a sure match, 1 a likely one, 0 none;
 * name the "owner/repo"; candidates the scored repositories, best first once sorted.
 */
public final class RepoMatch {
    public int status;
    public String name;
    public final ArrayList<RepoCandidate> candidates = new ArrayList<>();

    /**
     * Success depends only on a non-empty name; status is not checked.
     */
    public boolean isSuccessful() {
        return name != null && name.length() > 0;
    }
}
