/*
 * Three-step walkthrough that shows one title, subtitle, description and image per step.
 * stepIndex, from 0 to 2, is the shared state: the step button moves it forward and finishes after
 * the last step, while back moves it one step back and leaves the screen only from the first step.
 * When the screen is opened from the splash, the close button is hidden, so the steps or back are
 * the only ways out.
 */
package com.elmevia.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmevia.oagiq.R;

public final class TutorialActivity extends AbsActivity implements View.OnClickListener {

    /**
     * Current step, 0 to 2; the forward and back handlers both read and set it.
     */
    private int stepIndex = 0;
    private TextView titleView;
    private ImageView imageView;
    private TextView subtitleView;
    private TextView descriptionView;
    private Button stepButton;
    private boolean fromSplash;

    /**
     * The three step images are loaded once in onCreate and reused on every change of step.
     */
    private Drawable image1;
    private Drawable image2;
    private Drawable image3;

    /**
     * A failed launch is swallowed and nothing opens.
     */
    public static void start(Context context) {
        Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), TutorialActivity.class.getName());
        try {
            context.startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial);

        fromSplash = getIntent().getBooleanExtra("extra_from_splash", false);

        image1 = ResourcesCompat.getDrawable(getResources(), R.drawable.app_tutorial_1, null);
        image2 = ResourcesCompat.getDrawable(getResources(), R.drawable.app_tutorial_2, null);
        image3 = ResourcesCompat.getDrawable(getResources(), R.drawable.app_tutorial_3, null);

        titleView = findViewById(R.id.tutorial_title);
        imageView = findViewById(R.id.tutorial_image);
        subtitleView = findViewById(R.id.tutorial_subtitle);
        descriptionView = findViewById(R.id.tutorial_description);
        stepButton = findViewById(R.id.turotial_step_btn);
        stepButton.setOnClickListener(this);

        final View closeView = findViewById(R.id.close_btn);
        // From the splash the close button is hidden and gets no listener; otherwise a tap on it
        // finishes the screen.
        closeView.setVisibility(fromSplash ? View.GONE : View.VISIBLE);
        closeView.setOnClickListener(fromSplash ? null : this);

        // The screen opens on the content of step 0.
        stepButton.setText(R.string.tutorial_next);
        titleView.setText(R.string.tutorial_title_1);
        subtitleView.setText(R.string.tutorial_subtitle_1);
        descriptionView.setText(R.string.tutorial_description_1);
        imageView.setImageDrawable(image1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.turotial_step_btn: {
                // Forward trace: at 0 the button shows the second step with a next label, at 1 the
                // third step with the finish label, and at 2 it resets the index and finishes.
                switch (stepIndex) {
                    case 0: {
                        stepIndex = 1;
                        stepButton.setText(R.string.tutorial_next);
                        titleView.setText(R.string.tutorial_title_2);
                        subtitleView.setText(R.string.tutorial_subtitle_2);
                        descriptionView.setText(R.string.tutorial_description_2);
                        imageView.setImageDrawable(image2);
                        break;
                    }
                    case 1: {
                        stepIndex = 2;
                        stepButton.setText(R.string.tutorial_finish);
                        titleView.setText(R.string.tutorial_title_3);
                        subtitleView.setText(R.string.tutorial_subtitle_3);
                        descriptionView.setText(R.string.tutorial_description_3);
                        imageView.setImageDrawable(image3);
                        break;
                    }
                    case 2:
                        stepIndex = 0;
                        finish();
                        break;
                }
                break;
            }
            case R.id.close_btn: {
                finish();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first steps back through the tutorial; only at step 0 does the default back
        // handling close the screen.
        if (stepIndex > 0) {
            // Example: at index 2, back decrements to 1 and restores the second step's texts and
            // image with the next label.
            stepIndex--;
            switch (stepIndex) {
                case 0: {
                    stepButton.setText(R.string.tutorial_next);
                    titleView.setText(R.string.tutorial_title_1);
                    subtitleView.setText(R.string.tutorial_subtitle_1);
                    descriptionView.setText(R.string.tutorial_description_1);
                    imageView.setImageDrawable(image1);
                    break;
                }
                case 1: {
                    stepButton.setText(R.string.tutorial_next);
                    titleView.setText(R.string.tutorial_title_2);
                    subtitleView.setText(R.string.tutorial_subtitle_2);
                    descriptionView.setText(R.string.tutorial_description_2);
                    imageView.setImageDrawable(image2);
                    break;
                }
                default:
                    break;
            }
        } else {
            super.onBackPressed();
        }
    }
}
