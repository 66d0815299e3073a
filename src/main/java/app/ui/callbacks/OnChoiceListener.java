/*
 * Receives the index of the option picked from a choice dialog.
 */
package app.ui.callbacks;

public interface OnChoiceListener { void select(int choice); }
