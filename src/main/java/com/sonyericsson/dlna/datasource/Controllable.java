package com.sonyericsson.dlna.datasource;

/**
 * Controllable interface.
 */
public interface Controllable {

    /**
     * @return The controls for this object.
     * @throws IllegalStateException If the controls are not available.
     */
    Control[] getControls() throws IllegalStateException;

    /**
     * @param controlType The class name of the Control
     * @return The control or null if not found.
     * @throws IllegalArgumentException If controlType is not valid.
     * @throws IllegalStateException If the control is not available.
     */
    Control getControl(String controlType) throws IllegalArgumentException, IllegalStateException;
}
