/*
 * FastScanActivity variant with recipient and sender turned off. On done it clears persisted
 * items, marks the run as aborted, calls Scan.ready with fixed arguments and unwinds to the main
 * menu; next shows the ready alert only after the warning check and nextClicked both pass.
 */
package com.obrotro.ui.scan;

import android.os.Bundle;

import com.obrotro.data.scan.Scan;
import com.obrotro.ui.utilities.ActionStackHelper;

public class NotDeliveredScanActivity extends FastScanActivity  {


  public NotDeliveredScanActivity() {

    noRecipient = true;
    noSender = true;
  }

  @Override public void onCreate(Bundle savedState) {

    super.onCreate(savedState);
  }

  @Override
  protected void setNextTitle(String value) {

    navBar.setNextButtonTitle(value);
  }

  @Override
  protected void readyOnDone() {
    clearPersistedItems();

    userAborted = true;
    Scan.getInstance().ready("PUT","AIPROGRESS");
    ActionStackHelper.getInstance().goBackToMainMenu();
    finish();
  }

  @Override public void navigationBarNextButtonClicked() {

    // A pending warning stops next before nextClicked is checked.
    if (checkForWarning()) {
      return;
    }

    if (nextClicked()) {
      showReadyAlert();
    }
  }
}
