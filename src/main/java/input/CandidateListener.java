package input;

/** Ties the candidate bar and the dictionary loader to the keyboard that is open. */
public final class CandidateListener {
    public final KeyboardDialog keyboard;

    public CandidateListener(KeyboardDialog keyboard) {
        this.keyboard = keyboard;
    }
}
