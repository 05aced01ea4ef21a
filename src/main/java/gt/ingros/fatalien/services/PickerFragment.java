/*
 * Shows three number pickers, two for the split value and one for its units, built from the
 * arguments that newInstance stores. A single double, mValue, holds the current value: showValue
 * splits it across the two pickers, and readValue joins them back. A change of units runs
 * readValue in the old units and then showValue in the new ones, converting weight on the way. OK
 * passes the raw picker values and the unit name to the hosting SettingsActivity, so the dialog
 * has to be shown from that activity.
 */
package gt.ingros.fatalien.services;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import gt.ingros.fatalien.R;
import gt.ingros.fatalien.SettingsActivity;

/**
 * Picks weight as whole and tenths in kg or lbs, or height as metres and centimetres in cm or as
 * feet and inches in in. The weight value comes in the given units, the height value always in
 * centimetres.
 */
public class PickerFragment extends DialogFragment {

    private static final String ARG_MEASURE = "measure";
    private static final String ARG_VALUE = "value";
    private static final String ARG_UNITS = "units";
    /**
     * Pounds per kilogram, used only when weight changes units.
     */
    private static final double LBS_PER_KG = 2.20462262;
    /**
     * Centimetres per inch, for height shown in feet and inches.
     */
    private static final double CM_PER_INCH = 2.54;

    private String mMeasure;
    /**
     * Weight in the shown units, height in centimetres.
     */
    private double mValue;
    private String[] mUnitNames;
    private NumberPicker mFirst;
    private NumberPicker mSecond;
    private NumberPicker mUnits;

    public static PickerFragment newInstance(String measure, double value, String units) {
        Bundle args = new Bundle();
        args.putString(ARG_MEASURE, measure);
        args.putDouble(ARG_VALUE, value);
        args.putString(ARG_UNITS, units);
        PickerFragment fragment = new PickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mMeasure = getArguments().getString(ARG_MEASURE);
        mValue = getArguments().getDouble(ARG_VALUE);
        mUnitNames = isWeight()
                ? new String[]{getString(R.string.txt_unit_kg), getString(R.string.txt_unit_lbs)}
                : new String[]{getString(R.string.txt_unit_cm), getString(R.string.txt_unit_in)};

        mFirst = new NumberPicker(getActivity());
        mSecond = new NumberPicker(getActivity());
        mUnits = new NumberPicker(getActivity());
        mUnits.setMinValue(0);
        mUnits.setMaxValue(1);
        mUnits.setDisplayedValues(mUnitNames);
        // Index 1 only when the units argument equals the second name; anything else, null
        // included, starts on the first units.
        mUnits.setValue(mUnitNames[1].equals(getArguments().getString(ARG_UNITS)) ? 1 : 0);
        mUnits.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // The pickers still show the old units at this point, so they are read in those
                // units. Example: 80.0 kg switched to lbs gives 176.37, which is shown as 176 and
                // 4.
                mValue = readValue(oldVal == 1);
                if (isWeight()) {
                    mValue = newVal == 1 ? mValue * LBS_PER_KG : mValue / LBS_PER_KG;
                }
                showValue();
            }
        });
        // Fills both pickers' ranges and values before the dialog is shown.
        showValue();

        LinearLayout layout = new LinearLayout(getActivity());
        layout.addView(mFirst);
        layout.addView(mSecond);
        layout.addView(mUnits);

        return new AlertDialog.Builder(getActivity())
                .setTitle(mMeasure)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((SettingsActivity) getActivity()).setWeightAndHeightValues(mFirst.getValue(),
                                mSecond.getValue(), mUnitNames[mUnits.getValue()], mMeasure);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private boolean isWeight() {
        return SettingsActivity.SETTINGS_ACTIVITY_WEIGHT.equals(mMeasure);
    }

    /**
     * The pickers' value: weight in the units they show, height in centimetres.
     */
    private double readValue(boolean secondUnits) {
        if (isWeight()) {
            // The tenths picker is divided by 10 as a double, so 80 and 5 give 80.5.
            return mFirst.getValue() + mSecond.getValue() / 10D;
        }
        // Feet and inches go through total inches: 5' 10" is 70 in, which is 177.8 cm.
        return secondUnits
                ? (mFirst.getValue() * 12 + mSecond.getValue()) * CM_PER_INCH
                : mFirst.getValue() * 100 + mSecond.getValue();
    }

    private void showValue() {
        long whole;
        int parts;
        if (isWeight()) {
            // Whole and tenths: 80.46 shows as 80 and 5.
            whole = Math.round(mValue * 10);
            parts = 10;
            // Caps the whole picker at 700 in lbs or 300 in kg.
            mFirst.setMaxValue(mUnits.getValue() == 1 ? 700 : 300);
        } else if (mUnits.getValue() == 1) {
            // Feet and inches: 182 cm is 72 in, 6' 0".
            whole = Math.round(mValue / CM_PER_INCH);
            parts = 12;
            mFirst.setMaxValue(9);
        } else {
            // Metres and centimetres: 182 cm is 1 and 82.
            whole = Math.round(mValue);
            parts = 100;
            mFirst.setMaxValue(2);
        }
        // The second picker runs from 0 to parts - 1: 0 to 9 tenths, 0 to 11 inches or 0 to 99
        // centimetres.
        mSecond.setMaxValue(parts - 1);
        // whole is counted in the smallest unit, so the quotient goes to the first picker and the
        // remainder to the second.
        mFirst.setValue((int) (whole / parts));
        mSecond.setValue((int) (whole % parts));
    }
}
