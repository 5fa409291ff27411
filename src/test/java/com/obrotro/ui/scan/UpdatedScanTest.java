/*
 * Pairs a Bluetooth device before the base log-in, so the service the log-in starts finds it
 * bonded, then writes barcodes into an RFCOMM socket's input stream as if the device had read
 * them. The main test walks the delivered flow: two pieces scanned, the overview, one piece marked
 * and sent through the reasons screens to the scan screen fed by Bluetooth, ending with status 7
 * and the other piece still pending. Other tests cover an unknown code read together with a known
 * one, and a ScanAdapter row reused for an item without area colours. After each test the
 * Bluetooth service is stopped and ExtraRoundBarcode cleared, both reached statically, so neither
 * carries into the next test.
 */
package com.obrotro.ui.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.ParcelUuid;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obrotro.R;
import com.obrotro.StandIn;
import com.obrotro.data.bluetooth.BluetoothService;
import com.obrotro.data.model.language.L;
import com.obrotro.data.scan.CodeItem;
import com.obrotro.data.scan.Scan;
import com.obrotro.ui.signature.ExtraRoundBarcode;
import com.obrotro.ui.signature.PreSignatureOnDeliverySwitchActivity;
import com.obrotro.ui.utilities.ActionStackHelper;
import com.obrotro.ui.variations.VariationsActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 7: with setting 44 on, the reason for a piece not delivered is followed by a scan fed by the Bluetooth scanner. */
public class UpdatedScanTest extends ScanTestBase {
    /**
     * One address serves both for the pairing and for the socket the tests write into.
     */
    private static final String SCANNER = "00:11:22:33:44:55";

    /** A scanner is paired before the log-in, whose start connects it. */
    @Override
    @Before
    public void logIn() {
        // BLUETOOTH_CONNECT is granted first, since the app's Bluetooth calls need it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice scanner = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SCANNER);
        shadowOf(scanner).setUuids(new ParcelUuid[]{ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB")});
        // The scanner is made bonded before super.logIn, because the log-in's start connects only
        // to devices already paired.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(scanner));
        super.logIn();
    }

    @After
    public void disconnectScanner() {
        BluetoothService.getInstance().stopServiceNow();
        ExtraRoundBarcode.clear();
    }

    @Test
    public void aPieceNotDeliveredIsScannedByBluetoothAfterItsReason() throws Exception {
        // Keeps the action stack from unwinding to the main menu, so the overview stays open once
        // the scan finishes.
        ActionStackHelper.getInstance().stopGoingBackToMainMenu();
        DeliveredScanActivity delivered = open("Zugestellt");
        type(delivered, "4711000001", "4711000002");
        next(delivered);
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        // The delivered screen may ask a question after Next; it is answered only when an alert is
        // showing.
        if (asked != null && asked.isShowing()) choose(L.get("tcl_next"));
        ActivityController<PreSignatureOnDeliverySwitchActivity> overview = Robolectric.buildActivity(
                PreSignatureOnDeliverySwitchActivity.class, shadowOf(delivered).getNextStartedActivity()).setup();
        settle();

        // the second piece marked red (two taps) goes to the reasons, then to the scan screen
        View piece = withText(overview.get().findViewById(R.id.shipments_container), "4711000002");
        piece.performClick();
        piece.performClick();
        // The overview's navigation bar has the id nav, not scan_nav.
        next(overview.get(), R.id.nav);
        VariationsActivity reasons = start(shadowOf(overview.get()).getNextStartedActivity());
        // Each tap returns the Intent its row started: first the delivery reasons, then the scan
        // screen for the not-at-home reason.
        VariationsActivity deliveryReasons = start(tap(reasons, L.get("tcl_deliver")));
        UpdatedScanActivity scan = start(tap(deliveryReasons, L.get("tcl_not_at_home")));

        // the paired scanner reads the piece
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SCANNER).createRfcommSocketToServiceRecord(UUID.randomUUID());
        // The code is written as one read ending in a carriage return and line feed, as the device
        // would send it.
        shadowOf(socket).getInputStreamFeeder().write("4711000002\r\n".getBytes("UTF-8"));
        ListView list = scan.findViewById(R.id.scan_list);
        // Waits until the code read from the socket shows as one row, then settles.
        StandIn.waitFor(() -> list.getCount() == 1);
        settle();

        next(scan);
        // The option text is built from finish_process_named with the reason's name, so a change
        // to either changes the text looked for.
        choose(scan.getString(R.string.finish_process_named, L.get("tcl_not_at_home")));
        awaitStatus("4711000002", 7);

        // back on the overview the other piece is still to be delivered
        overview.pause().resume();
        assertFalse(overview.get().isFinishing());
        assertEquals(List.of("4711000001"), Scan.getInstance().getScanItemsCodeStrings());
    }

    @Test
    public void anUnknownCodeReadWithAnotherIsTheOneItsDialogNamesAndDrops() throws Exception {
        ActionStackHelper.getInstance().stopGoingBackToMainMenu();
        UpdatedScanActivity scan = start(new Intent(RuntimeEnvironment.getApplication(), UpdatedScanActivity.class)
                .putExtra("title", "Scan").putExtra("backButtonTitle", "Menü").putExtra("statusId", 5L));
        // one read of the scanner brings the unknown code, then a known one
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SCANNER).createRfcommSocketToServiceRecord(UUID.randomUUID());
        // Both codes arrive in one write, split by a carriage return; the dialog must name the
        // first, unknown one, and tcl_dont_apply drops it.
        shadowOf(socket).getInputStreamFeeder().write("9900000001\r4711000003\r\n".getBytes("UTF-8"));
        assertEquals(L.get("tcl_unknown") + ": \n9900000001", shadowOf(dialog()).getTitle().toString());
        choose(L.get("tcl_dont_apply"));
        ListView list = scan.findViewById(R.id.scan_list);
        assertEquals(1, list.getCount());
        assertEquals("4711000003", ((CodeItem) list.getItemAtPosition(0)).getBarcode());
    }

    @Test
    public void aRecycledRowLosesTheAreaColourOfItsFormerItem() {
        CodeItem coloured = new CodeItem("4711000001");
        coloured.setArea("A1");
        coloured.setAreaColor("#FFEB3B");
        coloured.setAreaTextColor("#000000");
        CodeItem plain = new CodeItem("4711000002");
        plain.setArea("A2");
        ScanAdapter adapter = new ScanAdapter(menu, R.layout.updated_scan_item, new ArrayList<>(List.of(coloured, plain)), false);
        // The row built for the coloured item is passed back as convertView for the plain one, so
        // the area background must be reset to transparent rather than keep the yellow.
        View row = adapter.getView(1, adapter.getView(0, null, null), null);
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) row.findViewById(R.id.area).getBackground()).getColor());
    }

    /** Taps the reason row showing this text; the screen it starts. */
    private static Intent tap(Activity screen, String text) {
        // Each reason row is built from the adapter and searched for the text; clicking it relies
        // on the row's own click listener. Returns the Intent that click started.
        ListView list = screen.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (withText(row, text) != null) {
                row.performClick();
                settle();
                return shadowOf(screen).getNextStartedActivity();
            }
        }
        throw new AssertionError("no reason " + text);
    }

    private static View withText(View view, String text) {
        // Depth-first search that returns the first TextView whose full text equals the given
        // text, or null when none in the subtree matches.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
