/*
 * Mutable container of five untyped slots that start null and are filled after construction; each
 * user casts them back.
 */
package app.common;

/**
 * Five slots handed around together; kind tells the users apart (2: a relay row, first the url
 * text, second the row, third the delay tip, fourth the built-in note, fifth the delete button).
 */
public final class Quintet {
    public Object first;
    public Object second;
    public Object third;
    public Object fourth;
    public Object fifth;

    public Quintet(int kind) {
    }
}
