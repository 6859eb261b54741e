/*
 * Lets the user edit a skin analysis report by hand. The six fields are filled from the report in
 * onCreate, and Save checks them and writes them back into the same report object before closing.
 * Scores must be whole numbers from 0 to 100, and skin age may be any integer. If any field fails,
 * its error is shown and nothing is written.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.acne;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.pf.makeupcam.camera.SkinCare;

public final class SkinScoreInputDialog extends w.dialogs.BaseDialog {

    private EditText skinAgeInput;
    private EditText totalScoreInput;
    private EditText spotScoreInput;
    private EditText wrinkleScoreInput;
    private EditText textureScoreInput;
    private EditText darkCircleScoreInput;

    /**
     * The caller's own report, changed in place on a valid save, so the caller reads the new
     * values through its existing reference.
     */
    private final SkinCare.SkinAnalysisReport report;

    public SkinScoreInputDialog(Activity context, SkinCare.SkinAnalysisReport report) {
        super(context, R.layout.dialog_skin_care_score_input);
        this.report = report;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindViews();
        fillInputs();
    }

    private void bindViews() {
        skinAgeInput = (EditText) findViewById(R.id.skinAgeEditText);
        totalScoreInput = (EditText) findViewById(R.id.skinAllEditText);
        spotScoreInput = (EditText) findViewById(R.id.skinSpotEditText);
        wrinkleScoreInput = (EditText) findViewById(R.id.skinWrinkleEditText);
        textureScoreInput = (EditText) findViewById(R.id.skinTextureEditText);
        darkCircleScoreInput = (EditText) findViewById(R.id.skinDarkCircleEditText);
        findViewById(R.id.saveButton).setOnClickListener(this::onSaveClicked);
    }

    private void onSaveClicked(View view) {
        // Every field is checked before returning, so all bad fields show their errors together
        // rather than one at a time.
        boolean isValid = true;

        // Empty or non-numeric text is read as an out-of-range value.
        final int totalScore = parseScore(totalScoreInput);
        if (isOutOfRange(totalScore)) {
            totalScoreInput.setError("Range is NOT in 0~100.");
            isValid = false;
        }

        final int spotScore = parseScore(spotScoreInput);
        if (isOutOfRange(spotScore)) {
            spotScoreInput.setError("Range is NOT in 0~100.");
            isValid = false;
        }

        final int wrinkleScore = parseScore(wrinkleScoreInput);
        if (isOutOfRange(wrinkleScore)) {
            wrinkleScoreInput.setError("Range is NOT in 0~100.");
            isValid = false;
        }

        final int textureScore = parseScore(textureScoreInput);
        if (isOutOfRange(textureScore)) {
            textureScoreInput.setError("Range is NOT in 0~100.");
            isValid = false;
        }

        final int darkCircleScore = parseScore(darkCircleScoreInput);
        if (isOutOfRange(darkCircleScore)) {
            darkCircleScoreInput.setError("Range is NOT in 0~100.");
            isValid = false;
        }

        // Skin age gets no range check, unlike the scores; only empty or non-numeric text is
        // refused.
        int skinAge = 0;
        try {
            skinAge = Integer.parseInt(skinAgeInput.getText().toString());
        } catch (NumberFormatException e) {
            skinAgeInput.setError("Not a number.");
            isValid = false;
        }

        // Because writing starts only after every check passes, a failed save leaves the report
        // untouched and the dialog open for corrections.
        if (!isValid) {
            return;
        }

        report.skin_age = skinAge;
        report.total_score = totalScore;
        report.spot_report = spotScore;
        report.wrinkle_report = wrinkleScore;
        report.texture_report = textureScore;
        report.dark_circle_report = darkCircleScore;

        dismiss();
    }

    private void fillInputs() {
        // The fields show the report's current numbers in decimal, so saving without edits writes
        // the same values back, provided each score is already within 0 to 100.
        skinAgeInput.setText(String.valueOf(report.skin_age));
        totalScoreInput.setText(String.valueOf(report.total_score));
        spotScoreInput.setText(String.valueOf(report.spot_report));
        wrinkleScoreInput.setText(String.valueOf(report.wrinkle_report));
        textureScoreInput.setText(String.valueOf(report.texture_report));
        darkCircleScoreInput.setText(String.valueOf(report.dark_circle_report));
    }

    /**
     * Both bounds are inclusive: 0 and 100 pass, while -1 and 101 fail.
     */
    private static boolean isOutOfRange(int value) {
        return value < 0 || value > 100;
    }

    /**
     * Any text Integer.parseInt refuses becomes -1, for example letters, surrounding spaces or a
     * number too large for int. isOutOfRange always rejects -1, so widening the range below 0
     * would let that value through.
     */
    private static int parseScore(EditText input) {
        try {
            return Integer.parseInt(input.getText().toString());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
