/*
 * Single-method callback taking no arguments and returning nothing.
 */
package app.ui.callbacks;

public interface ActionCallback { void onAction(); }
