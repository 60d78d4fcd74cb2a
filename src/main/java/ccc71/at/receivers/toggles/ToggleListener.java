package ccc71.at.receivers.toggles;

/**
 * Marks a toggle receiver (at_nfc): a receiver that answers a toggle's on/off broadcasts.
 */
public interface ToggleListener {
}
