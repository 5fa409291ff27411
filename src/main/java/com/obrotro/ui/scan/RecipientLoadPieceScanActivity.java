/*
 * ScanActivity variant that collects child barcodes for the parent barcode given in the intent and
 * keeps the relation list in Scan in step. Added barcodes are recorded under the parent except
 * while the stored list is being loaded, and removed barcodes are deleted from it. With the
 * openCamera extra the camera starts at once and the screen closes after the first added barcode.
 */
package com.obrotro.ui.scan;

import android.content.Intent;
import android.os.Bundle;

import com.obrotro.data.model.scan.ScanProcessItem;
import com.obrotro.data.model.settings.SettingsFromDB;
import com.obrotro.data.scan.Scan;
import com.obrotro.tobeextracted.images.PDImagesActivity;
import com.obrotro.tobeextracted.images.PDPhotoDocumentation;

import java.util.ArrayList;

public class RecipientLoadPieceScanActivity extends ScanActivity {

	Boolean getList = false;
	Boolean openCamera = false;
	String parentBarcode = "";
	private String lastCustomerBarcode = "";

	public RecipientLoadPieceScanActivity() {
		// Set in the constructor so they are already in place when the base onCreate runs.
		noRecipient = true;
		noSender = true;
	}

	@Override public void onCreate(Bundle savedState) {


		super.onCreate(savedState);

		parentBarcode = getIntent().getStringExtra("parentBarcode");

		// A null list means no stored children, and nothing is preloaded.
		ArrayList<String> scanList = Scan.getInstance().getCustomerRelationList(parentBarcode);

		log("scanList parentBarcode " + parentBarcode);

		if (scanList != null ) {
			log("scanList size " + scanList.size());
			// suppress re-registering barcodes that come from the stored relation list
			getList = true;
			for (int i = 0; i < scanList.size(); i++) {
				addBarcode(scanList.get(i));
			}
			getList = false;
		}
		log("scanList " + scanList);


		// Read only after preloading, so stored barcodes added above never trigger the finish in
		// addBarcode.
		openCamera = getIntent().getBooleanExtra("openCamera", false);
		if (openCamera) {
			startCameraIntent();
		}
	}

	@Override
	protected void startCameraIntent() {
		// Passes a fixed prompt text to the base camera scan.
		super.startCameraIntent("Artikelnummer scannen");
	}

	@Override
	protected void onResume() {
		super.onResume();
		ScanProcessItem.getInstance().setInactiveMode(false);
	}


	@Override
	protected void removeBarcode(String barcode) {
		super.removeBarcode(barcode);
		// Also removes the child from the parent's stored relation list.
		Scan.getInstance().getCustomerRelationList(parentBarcode).remove(barcode);

	}

	@Override public void onBackPressed() {
		// Closes directly, without any confirmation the base screen may ask for.
		finish();
	}

	@Override protected void setNextTitle(String value) {

	}

	@Override public void onFirstStart() {

	}

	@Override
	protected void addBarcode(String barcode) {
		log("addBarcode " + barcode);

		if (!getList) {
			Scan.getInstance().setChildToCustomerRelationList(parentBarcode, barcode);
		}

		super.addBarcode(barcode);
		// In camera mode the screen closes once the first scanned barcode has been added.
		if (openCamera) {
			finish();
		}
	}

	@Override public void navigationBarNextButtonClicked() {

		if (checkForWarning()) {
			return;
		}

		if (nextClicked()) {
			// For status 5 with setting 21 set to 1, the photo screen opens first while no onboard
			// images exist; in every other passing case the ready alert with map is shown.
			if (status == 5) {
				if (SettingsFromDB.getInstance().get(21) == 1) {
					//start Image Activity if is onBoard
					PDPhotoDocumentation photoDocu = PDPhotoDocumentation.getInstance();
					int size = photoDocu.getImagesForId("onBoard_images").getImages().size();
					if (size == 0) {
						Intent intent = new Intent(getApplicationContext(), PDImagesActivity.class);
						intent.putExtra("variations_id", "onBoard_images");
						startActivity(intent);
						return;
					}
					showReadyAlertWithMap();
					return;
				}
			}

			showReadyAlertWithMap();
		}
	}
}
