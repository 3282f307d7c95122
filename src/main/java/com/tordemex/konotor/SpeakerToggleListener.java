/*
 * Click handler for a speaker button that flips the speakerphone setting. It saves the new value
 * under SpeakerPhoneEnabled, updates SettingsUtils.speakerPhoneEnabled, swaps the button image and
 * shows a short message naming the new audio route.
 */
package com.tordemex.konotor;

import android.view.View;
import android.widget.ImageView;

import com.tordemex.konotor.access.K;
import com.tordemex.konotor.util.LogUtils;
import com.tordemex.konotor.util.SettingsUtils;

final class SpeakerToggleListener implements View.OnClickListener {
    private KonotorFeedbackActivity activity;

    SpeakerToggleListener(KonotorFeedbackActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view must be an ImageView, or the cast throws.
        ImageView imageView = (ImageView) view;
        // The current state comes from the static flag, not the saved preference. Both are written
        // together on each click, so they stay in step.
        if (SettingsUtils.speakerPhoneEnabled) {
            SettingsUtils.savePreference("SpeakerPhoneEnabled", false, this.activity.getApplicationContext());
            SettingsUtils.speakerPhoneEnabled = false;
            imageView.setImageResource(K.drawable.speakeroff);
            LogUtils.showMessage("Audio will play through your ear piece", this.activity.getApplicationContext());
        } else {
            SettingsUtils.savePreference("SpeakerPhoneEnabled", true, this.activity.getApplicationContext());
            SettingsUtils.speakerPhoneEnabled = true;
            imageView.setImageResource(K.drawable.speakeron);
            LogUtils.showMessage("Audio will play through your phone's speaker", this.activity.getApplicationContext());
        }
    }
}
