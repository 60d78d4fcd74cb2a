package ccc71.ui;

/**
 * Callback notified with a result
 */
public abstract class ExtendedCallback extends Callback {
}
