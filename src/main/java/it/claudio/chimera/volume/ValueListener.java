package it.claudio.chimera.volume;

/**
 * Takes an int value given by the code, e.g. a default restored by reset to defaults.
 */
public interface ValueListener {
    /**
     * Called with the value to show; it need not come from the user.
     */
    void onValueChanged(int value);
}
