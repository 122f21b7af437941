/*
 * Shows items as labels in a NumberPicker inside an AlertDialog. setPicker turns each item into a
 * label with String.valueOf and sets the range from 0 to size - 1. show() puts the one picker into
 * a new dialog each time. On confirm the listener gets the picker's index as the first option,
 * with 0 for the other two.
 */
package com.zalreria.ksrcb.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.NumberPicker;

import java.util.ArrayList;

/**
 * 选择器: a one-column wheel of items in a dialog; confirming hands the chosen row to the listener.
 */
public class CCPickerView<T> {
    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int option2, int options3);
    }

    private final Context context;
    private final NumberPicker picker;
    private String title = "", confirmText, cancelText;
    private OnOptionsSelectListener listener;

    public CCPickerView(Context context) {
        this.context = context;
        picker = new NumberPicker(context);
        // Blocks focus on the picker's inner text field, so a value can't be typed in and is
        // chosen on the wheel.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBtnText(String confirm, String cancel) {
        confirmText = confirm;
        cancelText = cancel;
    }

    public void setPicker(ArrayList<T> items) {
        String[] labels = new String[items.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = String.valueOf(items.get(i));
        }
        // Cleared first, so the old labels, which may be fewer than the new range, are not indexed
        // while the minimum and maximum change.
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        // For example, three items give values from 0 to 2.
        picker.setMaxValue(labels.length - 1);
        picker.setDisplayedValues(labels);
    }

    public void setCyclic(boolean cyclic) {
        picker.setWrapSelectorWheel(cyclic);
    }

    public void setSelectOptions(int option) {
        // The option is an index into the items given to setPicker.
        picker.setValue(option);
    }

    public void setOnoptionsSelectListener(OnOptionsSelectListener listener) {
        this.listener = listener;
    }

    public void show() {
        // The same picker view is reused, so it is detached from the previous dialog's layout,
        // since a view can have only one parent.
        if (picker.getParent() != null) {
            ((android.view.ViewGroup) picker.getParent()).removeView(picker);
        }
        new AlertDialog.Builder(context).setTitle(title).setView(picker)
                .setPositiveButton(confirmText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // The picker's value is the index of the chosen item in the list
                            // passed to setPicker.
                            listener.onOptionsSelect(picker.getValue(), 0, 0);
                        }
                    }
                })
                .setNegativeButton(cancelText, null).show();
    }
}
