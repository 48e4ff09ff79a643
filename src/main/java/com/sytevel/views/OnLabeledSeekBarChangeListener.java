/*
 * Callback receiving the seek bar progress once a drag ends.
 */
package com.sytevel.views;

public interface OnLabeledSeekBarChangeListener {

    public void onLabeledSeekBarChange(int newValue);
    
}
