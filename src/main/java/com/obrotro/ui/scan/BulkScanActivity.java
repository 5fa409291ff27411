/*
 * FastScanActivity variant for bulk scanning that turns off recipient and sender, enables the
 * address editing dialog and disables the charging equipment dialog. The next button first checks
 * for warnings and for nextClicked, then either opens onBoard photo documentation or shows the
 * ready alert. readyOnDone sends the scan and returns to the main menu.
 */
package com.obrotro.ui.scan;

import android.content.Intent;
import android.os.Bundle;

import com.obrotro.R;
import com.obrotro.data.model.settings.SettingsFromDB;
import com.obrotro.data.scan.Scan;
import com.obrotro.tobeextracted.images.PDImagesActivity;
import com.obrotro.tobeextracted.images.PDPhotoDocumentation;
import com.obrotro.ui.menu.MenuActivity;
import com.obrotro.ui.utilities.ActionStackHelper;

public class BulkScanActivity extends FastScanActivity {

    public BulkScanActivity() {
        noRecipient = true;
        noSender = true;
        editAddressDialog = true;
        chargingEquipmentDialog = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    protected void readyOnDone() {
        Scan.getInstance().ready("PUT", "AIPROGRESS");

        ActionStackHelper.getInstance().goBackToMainMenu();

        if (SettingsFromDB.getInstance().get(5) == 1) {
            MenuActivity.getInstance().setDeviceLockedIfNeeded(true);
        }

        finish();
    }

    @Override
    protected void setNextTitle(String title) {
        // The title is ignored, so the next button always shows the more icon.
        navBar.setNextButtonIcon(R.drawable.ic_more);
    }

    @Override
    public void navigationBarNextButtonClicked() {
        if (checkForWarning()) {
            return;
        }

        if (nextClicked() == false) {
            return;
        }

        int pdOnBoard = SettingsFromDB.getInstance().get(21);
        // When setting 21 equals 1 and the status is 5 with no onBoard images yet, only the photo
        // screen opens, and the ready alert is not shown on this press.
        if (pdOnBoard == 1 && status == 5) {
            if (PDPhotoDocumentation.getInstance().getImagesForId("onBoard_images").getImages().size() == 0) {
                Intent intent = new Intent(getApplicationContext(), PDImagesActivity.class);
                intent.putExtra("variations_id", "onBoard_images");
                startActivity(intent);
            } else {
                showReadyAlertWithMap();
            }
        } else
            showReadyAlertWithMap();
    }
}
