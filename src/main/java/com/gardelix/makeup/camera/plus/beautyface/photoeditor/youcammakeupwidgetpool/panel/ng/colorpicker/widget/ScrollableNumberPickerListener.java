package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.widget;

/** Value changes of a {@link ScrollableNumberPicker}. */
public interface ScrollableNumberPickerListener {
    /** isUser is false when the value was set by code with notification. */
    void onValueChanged(int newValue, boolean isUser);

    /** The user let go of the picker. */
    void onValueChangeFinished();
}
