/*
 * A 24-hour time chooser made of an hour NumberPicker and a minute NumberPicker bound from
 * my_time_picker. The constructor fixes their ranges to 0–23 and 0–59, and the setters drop any
 * value outside those ranges. setTimeToNow fills both pickers from the current local time.
 */
package com.pelneren.happybus.view;

import android.content.Context;
import android.text.format.Time;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import com.pelneren.base.BaseView;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;

public class MyTimePicker extends BaseView {

    @ViewInject(id = R.id.my_time_picker_hour)
    NumberPicker hourPicker;
    @ViewInject(id = R.id.my_time_picker_minute)
    NumberPicker minutePicker;

    public MyTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.my_time_picker);

        initTimePickerView();

    }

    public void setHourValue(int value){
        // Out-of-range values are ignored silently, so the picker keeps whatever value it had.
        if(value<     0 || value>23)return;
        hourPicker.setValue(value);
    }
    
    public void setMinuteValue(int value){
        if(value<     0 || value>59)return;
        minutePicker.setValue(value);
    }
    
    
    private void initTimePickerView() {

        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
    }

    public int getHourValue() {
        return hourPicker.getValue();
    }

    public int getMinuteValue() {
        return minutePicker.getValue();
    }

    public void setTimeToNow(){
        // Time.setToNow fills the current local time; its hour field runs 0–23 and its minute
        // field 0–59, so both always pass the range checks.
        Time time = new Time();
        time.setToNow();
        setHourValue(time.hour);
        setMinuteValue(time.minute);
    }
}
