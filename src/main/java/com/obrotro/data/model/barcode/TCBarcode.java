/*
 * Builds a barcode model from the cursor's current row by converting the row to JSON and parsing
 * it into a dynamic object used as the model's data provider.
 */
package com.obrotro.data.model.barcode;

import android.database.Cursor;

import com.obrotro.data.database.dynamic.DynamicObject;
import com.obrotro.data.model.TCModel;
import com.obrotro.data.utilities.json.JSONHelper;

public class TCBarcode extends TCModel
{

	public static TCBarcode fromCursor(Cursor cursor) {
        TCBarcode model = new TCBarcode();
        DynamicObject dataProvider = new DynamicObject();
        dataProvider.parse(JSONHelper.jsonfromCursor(cursor));
        model.setDataProvider(dataProvider);
        return model;
    }
      
}
