/*
 * Loaded scan built on fast scan. When status is 5 and SettingsFromDB value 21 is 1, Next requires
 * photo documentation: it opens PDImagesActivity for onBoard_images while no images exist, and
 * otherwise shows the ready alert.
 */
package com.obrotro.ui.scan;

import android.content.Intent;

import com.obrotro.data.model.settings.SettingsFromDB;
import com.obrotro.tobeextracted.images.PDImagesActivity;
import com.obrotro.tobeextracted.images.PDPhotoDocumentation;

public class LoadedScanActivity extends FastScanActivity {

    public LoadedScanActivity() {
        noRecipient = false;
        noSender = true;
    }

    @Override
    public void navigationBarNextButtonClicked() {
        if (nextClicked()) {
            if (status == 5 && SettingsFromDB.getInstance().get(21) == 1) {
                // Only an empty image list opens the photo screen. Once any image exists, the
                // ready alert follows instead.
                if (PDPhotoDocumentation.getInstance().getImagesForId("onBoard_images").getImages().size() == 0) {
                    Intent intent = new Intent(getApplicationContext(), PDImagesActivity.class);
                    intent.putExtra("variations_id", "onBoard_images");
                    startActivity(intent);
                } else {
                    showReadyAlert();
                }
            } else {
                showReadyAlert();
            }
        }
    }
}
