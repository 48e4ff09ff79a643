/*
 * A RelativeLayout that inflates a text label and a SeekBar, rewrites the label on every progress
 * change and reports the progress to one registered listener when a touch drag ends. Both
 * constructors share the same setup, which is skipped in the layout editor preview, so the view
 * fields stay unset there.
 */
package com.sytevel.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorrevex.android.core.R;

public class LabeledSeekBar extends RelativeLayout {
    
    private TextView textView;
    private SeekBar seekBar;
    private OnLabeledSeekBarChangeListener changeListener;

    public LabeledSeekBar(Context context) {
        super(context);
        doAdditionalConstructorWork(context);
    }
    
    public LabeledSeekBar(Context context, AttributeSet attr) {
        super(context, attr);
        doAdditionalConstructorWork(context);
    }

    /**
     * The listener is read only when a drag ends, so it can be swapped or set to null at any time;
     * null suppresses notification.
     */
    public void setOnSeekbarChangedListener(OnLabeledSeekBarChangeListener listener) {
        this.changeListener = listener;
    }
  
    public void setMax(int max) {
        seekBar.setMax(max);
    }
    
    /**
     * Progress set this way updates the label but never reaches the listener, which is called only
     * on touch release.
     */
    public void setValue(int val) {
        seekBar.setProgress(val);
    }
    
    private void doAdditionalConstructorWork(Context context) {
        if (!isInEditMode()) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            addView(inflater.inflate(R.layout.labeled_seekbar, null));
            
            // The lookups run after addView so that findViewById searches the newly attached
            // child.
            textView = (TextView) findViewById(R.id.textView);
            seekBar = (SeekBar) findViewById(R.id.seekBar);
            
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Fires once per drag, on release, with the final progress rather than each
                    // step.
                    if (changeListener != null) {
                        changeListener.onLabeledSeekBarChange(seekBar.getProgress());
                    }
                }
                
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress 40 shows "at 40% battery power".
                    textView.setText("at " + progress + "% battery power");
                }
            });
        }
    }
    

}
