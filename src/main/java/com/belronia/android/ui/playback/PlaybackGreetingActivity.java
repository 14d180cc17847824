/*
 * Extends the playback screen for a greeting recording. After the base setup it labels the screen
 * with the item's address, or with its name when there is no address. It then shows a record
 * button that opens RecordWizardActivity for that address and starts playback. progressBar, item
 * and textName are inherited. The screen closes if progressBar is null or if any step of the setup
 * throws.
 */
package com.belronia.android.ui.playback;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.belronia.android.R;
import com.belronia.android.common.anim.AnimationUtils;
import com.belronia.android.utils.UI;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import timber.log.Timber;

public class PlaybackGreetingActivity extends PlaybackActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UI.setCurrentActivity(this);

        // When the inherited progress bar is missing, the screen closes before any other inherited
        // view is touched.
        if (progressBar == null) {
            finish();
            return;
        }

        try {
            setTypeImage(R.drawable.microphone_list_white);
            progressBar.setVisibility(View.GONE);


            if (item.getAddress() == null) {
                textName.setText(item.getName());
            } else {
                textName.setText(item.getAddress());
            }

            FloatingActionButton recordMenuButton = findViewById(R.id.recordMenuButton);
            recordMenuButton.setVisibility(View.VISIBLE);

            // The "number" extra is null when the item has no address, because getAddress is
            // passed through as it is.
            recordMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(PlaybackGreetingActivity.this, RecordWizardActivity.class);
                    intent.putExtra("number", item.getAddress());
                    AnimationUtils.openActivityFromView(PlaybackGreetingActivity.this, view, intent);
                }
            });

            startPlayer();
        } catch (Throwable e) {
            getEvents().logError("PlaybackGreetingActivity error", e);
            Timber.e(e, "PlaybackGreetingActivity error");
            finish();
        }
    }
}
