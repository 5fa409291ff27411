/*
 * Shows a barcode as a tappable text label whose colour reflects a three-state mark. The marks are
 * kept in two static lists shared by every instance. Each tap moves the barcode from unmarked to
 * yellow to red and back to unmarked, then calls the stored listener, then recolours the label.
 * Static helpers let callers read, test and clear the marks. The getters return the live lists, so
 * changes made through them affect every instance.
 */
package com.obrotro.ui.signature;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.obrotro.R;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class ExtraRoundBarcode {
    private int getBarcodeColor(String barcode, Context context) {
        final int ERROR_COLOR = context.getResources().getColor(R.color.error);
        final int WARNING_COLOR = context.getResources().getColor(R.color.warning);
        final int SUCCESS_COLOR = context.getResources().getColor(R.color.success);
        // Red wins over yellow: a barcode in both lists gets the error colour, and one in neither
        // list gets the success colour.
        return isRed(barcode) ? ERROR_COLOR : isYellow(barcode) ? WARNING_COLOR : SUCCESS_COLOR;
    }

    /**
     * Shared by all instances. The lists keep their contents until clear() runs or a caller clears
     * a list through its getter.
     */
    private static final List<String> redBarcodes = new ArrayList<String>();
    private static final List<String> yellowBarcodes = new ArrayList<String>();

    private final String barcode;
    private View.OnClickListener onClickListener;

    public ExtraRoundBarcode(String barcode)
    {
        this.barcode = barcode;
    }

    public View view(Context context)
    {
        final TextView barcodeView = new TextView(context);
        barcodeView.setText(barcode);
        barcodeView.setTextSize(22.0f);
        barcodeView.setTextColor(getBarcodeColor(barcode, context));

        // Order matters here: the lists change first so the listener sees the new mark, and the
        // label is recoloured last. A listener must be set before the first tap, because it is
        // called without a null check.
        barcodeView.setOnClickListener(v -> {
            dispatchBarcodeFollowingGreenYellowRedCycle(barcode);
            getOnClickListener().onClick(barcodeView);
            barcodeView.setTextColor(getBarcodeColor(barcode, context));
        });

        return barcodeView;
    }

    /**
     * Example for one barcode: the first tap adds it to yellow, the second moves it from yellow to
     * red, and the third removes it from red, leaving it unmarked.
     */
    private void dispatchBarcodeFollowingGreenYellowRedCycle(String barcode)
    {
        if (isRed(barcode)) {
            removeRedBarcode(barcode);
        } else if (isYellow(barcode)) {
            removeYellowBarcode(barcode);
            addRedBarcode(barcode);
        } else {
            addYellowBarcode(barcode);
        }
    }

    public void setOnClickListener(View.OnClickListener onClickListener)
    {
        this.onClickListener = onClickListener;
    }

    public View.OnClickListener getOnClickListener()
    {
        return onClickListener;
    }

    static boolean hasRedBarcodes() {
        return !redBarcodes.isEmpty();
    }

    static boolean hasYellowBarcodes() {
        return !yellowBarcodes.isEmpty();
    }

    public static List<String> getRedBarcodes() {
        return redBarcodes;
    }

    public static List<String> getYellowBarcodes()
    {
        return yellowBarcodes;
    }

    public static void addRedBarcode(String barcode)
    {
        // Duplicates are not checked. Because List.remove drops only the first match, a barcode
        // added twice is still red after one tap.
        redBarcodes.add(barcode);
    }

    public static void addYellowBarcode(String barcode)
    {
        yellowBarcodes.add(barcode);
    }

    private static void removeRedBarcode(String barcode)
    {
        redBarcodes.remove(barcode);
    }

    private static void removeYellowBarcode(String barcode)
    {
        yellowBarcodes.remove(barcode);
    }

    private static boolean isRed(String barcode)
    {
        return redBarcodes.contains(barcode);
    }

    private static boolean isYellow(String barcode)
    {
        return yellowBarcodes.contains(barcode);
    }

    /**
     * True only when both shared lists are empty, meaning no barcode is marked.
     */
    public static boolean isEmpty()
    {
        return !hasRedBarcodes() && !hasYellowBarcodes();
    }

    public static void clear()
    {
        redBarcodes.clear();
        yellowBarcodes.clear();
    }
}
