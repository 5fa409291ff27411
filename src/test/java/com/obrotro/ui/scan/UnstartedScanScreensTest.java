/*
 * Starts scan screens directly from an explicit Intent carrying the extras a menu item gives, and
 * drives each to a submitted status through the ScanTestBase helpers. submits fixes the order for
 * a typed code, with an optional incomplete warning; submitsJob fixes it for a job whose barcodes
 * are listed when the screen starts. slide measures how far the switch screen's flipper animations
 * move horizontally, so the direction of its slides can be checked.
 */
package com.obrotro.ui.scan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 7: the scan screens that nothing in the app starts open and submit when started. */
public class UnstartedScanScreensTest extends ScanTestBase {

    @Test
    public void notDeliveredSubmits() {
        submits(NotDeliveredScanActivity.class, 7, "4711000009");
    }

    @Test
    public void scanSwitchSubmits() {
        submits(ScanSwitchActivity.class, 9, "4711000009");
    }

    @Test
    public void scanSwitchSlidesBothViewsToTheLeft() {
        ScanSwitchActivity scan = start(intent(ScanSwitchActivity.class, 9));
        // Tapping the bottom bar switches views; both animations must move left, and after Next
        // the out animation must still move left.
        scan.bottomBar.performClick();
        assertTrue(slide(scan.flipper.getInAnimation()) < 0);
        assertTrue(slide(scan.flipper.getOutAnimation()) < 0);
        type(scan, "4711000009");
        next(scan);
        assertTrue(slide(scan.flipper.getOutAnimation()) < 0);
    }

    /** How far the animation moves its view to the right over its run (negative: to the left). */
    private static float slide(Animation animation) {
        float[] start = new float[9], end = new float[9];
        Transformation t = new Transformation();
        // The animation is initialized for a 100 by 100 view in a 100 by 100 parent and sampled at
        // time 0 and at its full duration; the change in the matrix's x translation is the travel,
        // e.g. a slide from 0 to -100 gives -100.
        animation.initialize(100, 100, 100, 100);
        animation.setStartTime(0);
        animation.getTransformation(0, t);
        t.getMatrix().getValues(start);
        animation.getTransformation(animation.getDuration(), t);
        t.getMatrix().getValues(end);
        return end[Matrix.MTRANS_X] - start[Matrix.MTRANS_X];
    }

    @Test
    public void theOlderBulkCargoSubmits() {
        submits(BulkLoadedScanActivity.class, 5, "4711000003");
    }

    @Test
    public void theOlderBulkCargoRestoredBeforeTheJobsArriveKeepsItsScan() {
        restoredBeforeTheJobsArriveIsSent(intent(BulkLoadedScanActivity.class, 5));
    }

    @Test
    public void updatedFastSubmitsTheJobsBarcodes() {
        submitsJob(UpdatedFastScanActivity.class);
    }

    @Test
    public void updatedNotDeliveredSubmitsTheJobsBarcodes() {
        submitsJob(UpdatedNotDeliveredScanActivity.class);
    }

    /** Started as a menu item starts a screen; a typed barcode, Next (past a warning) and Done. */
    private static void submits(Class<? extends ScanActivity> screen, long status, String code) {
        ScanActivity scan = start(intent(screen, status));
        type(scan, code);
        next(scan);
        // Only some screens warn about an incomplete list; when the alert titled Unvollständig
        // shows, it is accepted and Next pressed again.
        if ("Unvollständig".equals(shadowOf(dialog()).getTitle().toString())) {
            choose("Fortfahren");
            next(scan);
        }
        done();
        awaitStatus(code, status);
    }

    /** Started for a job as the reasons screen starts them: the job's barcodes are listed, status 7 is sent. */
    private static void submitsJob(Class<? extends UpdatedScanActivity> screen) {
        // Shipment 5002's barcodes are listed on start, so Next comes without typing, and its
        // barcode 4711000003 must reach status 7.
        UpdatedScanActivity scan = start(intent(screen, 7).putExtra("shipment_id", 5002));
        next(scan);
        choose("Fortfahren");
        done();
        awaitStatus("4711000003", 7);
    }

    private static Intent intent(Class<? extends Activity> screen, long status) {
        // Carries the title, back-button title and statusId extras the screens read; statusId goes
        // in as a long.
        return new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("title", "Scan").putExtra("backButtonTitle", "Menü").putExtra("statusId", status);
    }
}
