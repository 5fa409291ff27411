/*
 * Collects a delivery signature. Touches on the pad are drawn into a bitmap made on the first
 * touch and recorded as points with a stroke number, while the name and salutation start from what
 * Scan already holds. The waiting time is read from shared preferences written by
 * PreSignatureOnDeliverySwitchActivity and converted by
 * SignatureNameActivity.getWaitingTimeMinutes, once for display and again at submit.
 * navigationBarNextButtonClicked checks that points and a name exist before writing them to the
 * Scan singleton and calling readyOnDone. While ActionStackHelper unwinds to the main menu,
 * onResume finishes this screen.
 */
package com.obrotro.ui.signature;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.obrotro.R;
import com.obrotro.data.model.language.L;
import com.obrotro.data.scan.Scan;
import com.obrotro.ui.base.TCActivity;
import com.obrotro.ui.navbar.api.NavigationBarButtonHandler;
import com.obrotro.ui.navbar.api.NavigationUnit;
import com.obrotro.ui.utilities.ActionStackHelper;
import com.obrotro.ui.utilities.TCSystemServices;

import java.util.ArrayList;
import java.util.List;

/**
 * Last screen of a delivery: the recipient signs on the pad and gives a name. Next hands both,
 * with the waiting time started on the overview, to the scan and submits it.
 */
public class SignatureActivity extends TCActivity implements NavigationBarButtonHandler {

    /** Every touch point as {x, y, stroke number}. */
    private final List<String[]> points = new ArrayList<>();
    /**
     * Raised on each ACTION_DOWN, so the first stroke is numbered 1 and all points of one gesture
     * share a number.
     */
    private int stroke = 0;
    private ImageView pad;
    private Bitmap bitmap;
    private Canvas canvas;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float lastX;
    private float lastY;
    private EditText name;
    private RadioButton mr;
    private RadioButton mrs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signature);

        NavigationUnit navBar = findViewById(R.id.signature_nav);
        navBar.setButtonHandler(this);
        String title = getIntent().getStringExtra("title");
        navBar.setTitle(title != null ? title : L.get("tcl_signature"));
        navBar.setBackButtonTitle(getIntent().getStringExtra("backButtonTitle"));
        navBar.setNextButtonTitle(L.get("tcl_next"));

        textView(R.id.wait_label).setText(L.get("tcl_waiting_time"));
        String minutes = getWaitingTime();
        // An empty result, meaning no stored start or one that can't be read, shows "-"; otherwise
        // the field reads, for example, "12 min".
        textView(R.id.wait_field).setText(minutes.isEmpty() ? "-" : minutes + " min");

        mr = findViewById(R.id.toggleButtonMr);
        mr.setText(L.get("tcl_mr"));
        mrs = findViewById(R.id.toggleButtonMrs);
        mrs.setText(L.get("tcl_mrs"));
        // a name and salutation taken on the identity screen are kept
        name = editText(R.id.editName);
        name.setHint(L.get("tcl_name"));
        name.setText(Scan.getInstance().getSignatureName());
        // The salutation is stored as the language key itself, "tcl_mr" or "tcl_mrs". Any other
        // stored value leaves both buttons unchecked.
        mr.setChecked("tcl_mr".equals(Scan.getInstance().getSignatureSalutation()));
        mrs.setChecked("tcl_mrs".equals(Scan.getInstance().getSignatureSalutation()));

        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(4);
        pad = findViewById(R.id.signature);
        pad.setOnTouchListener((v, event) -> {
            draw(event);
            // Returning true consumes the touch, so the pad keeps receiving the MOVE events of the
            // gesture.
            return true;
        });
    }

    private void draw(MotionEvent event) {
        if (bitmap == null) {
            // Made on the first touch, once the pad has been laid out; Math.max(1, …) keeps both
            // sizes positive, which Bitmap.createBitmap requires. The bitmap keeps that size
            // afterwards.
            bitmap = Bitmap.createBitmap(Math.max(1, pad.getWidth()), Math.max(1, pad.getHeight()), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            pad.setImageBitmap(bitmap);
        }
        float x = event.getX();
        float y = event.getY();
        // DOWN only starts a stroke and MOVE draws a segment from the previous point. UP, CANCEL
        // and other actions return early and record nothing.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            stroke++;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            canvas.drawLine(lastX, lastY, x, y, paint);
            pad.invalidate();
        } else {
            return;
        }
        lastX = x;
        lastY = y;
        // Coordinates are rounded to whole pixels and kept as text. For example, a DOWN at (10.4,
        // 20.6) in the third stroke adds {"10", "21", "3"}.
        points.add(new String[]{String.valueOf(Math.round(x)), String.valueOf(Math.round(y)), String.valueOf(stroke)});
    }

    /** The minutes since the waiting time was started on the overview, or "". */
    private String getWaitingTime() {
        String started = getSharedPreferences(PreSignatureOnDeliverySwitchActivity.SHARED_NAME, MODE_PRIVATE)
                .getString(PreSignatureOnDeliverySwitchActivity.SHARED_KEY_WAITING_TIME, "");
        return SignatureNameActivity.getWaitingTimeMinutes(started);
    }

    @Override
    public void navigationBarNextButtonClicked() {
        // A single tap already leaves one point and passes this check.
        if (points.isEmpty()) {
            toast(L.get("tcl_signature") + " " + L.get("tcl_missing"));
            return;
        }
        if (name.getText().toString().trim().isEmpty()) {
            toast(L.get("tcl_name") + " " + L.get("tcl_missing"));
            return;
        }
        Scan scan = Scan.getInstance();
        // Passes a copy, so touches after submitting don't change what the scan holds.
        scan.setSignature(new ArrayList<>(points));
        scan.setSignatureName(name.getText().toString().trim());
        // With neither button checked, any salutation Scan already had keeps its value.
        if (mr.isChecked() || mrs.isChecked()) {
            scan.setSignatureSalutation(mr.isChecked() ? "tcl_mr" : "tcl_mrs");
        }
        // Read again rather than reusing the displayed value, so the minutes count up to the
        // moment of submitting.
        String minutes = getWaitingTime();
        if (!minutes.isEmpty()) {
            scan.setDeliveryWait(minutes);
        }
        // 0 means no status extra was given; the scan's status is then left as it is.
        long statusId = getIntent().getLongExtra("statusId", 0L);
        if (statusId != 0) {
            scan.setStatus(statusId);
        }
        readyOnDone();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set while screens unwind to MenuActivity, which clears it in its own onResume.
        if (ActionStackHelper.getInstance().shouldGoBackToMainMenu()) {
            finish();
        }
    }

    @Override
    public void navigationBarBackButtonClicked() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        TCSystemServices.getInstance().backClicked();
        finish();
    }

    @Override
    public void navigationBarExtraButtonClicked() {
    }
}
