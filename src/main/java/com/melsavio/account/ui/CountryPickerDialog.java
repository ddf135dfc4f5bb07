/*
 * Parses a JSON array of country objects into CountryInfo entries and a parallel array of labels,
 * then shows the labels as a list whose click index maps straight back to an entry. Parsing
 * happens in the constructor, so malformed JSON or a missing key throws JSONException before any
 * dialog exists.
 */
package com.melsavio.account.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.melsavio.account.AppResources;
import com.melsavio.account.model.CountryInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the countries the account service sent ({"name", "iso_code", "code"} each) and hands over
 * the one picked.
 */
public class CountryPickerDialog {
    public interface CountryPickerListener {
        void onCountrySelected(CountryInfo country);
    }

    private final AlertDialog dialog;

    public CountryPickerDialog(Context context, String countriesJson, final CountryPickerListener listener) throws JSONException {
        JSONArray array = new JSONArray(countriesJson);
        // countries and labels share indexes, which lets the click handler use which directly as
        // an index into countries; an empty array gives an empty list.
        final CountryInfo[] countries = new CountryInfo[array.length()];
        String[] labels = new String[array.length()];
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            CountryInfo country = new CountryInfo();
            country.name = item.getString("name");
            country.isoCode = item.getString("iso_code");
            country.code = item.getString("code");
            countries[i] = country;
            // A label is the name, a space, a plus sign and the dialling code; name Spain with
            // code 34 gives "Spain +34".
            labels[i] = country.name + " +" + country.code;
        }
        dialog = new AlertDialog.Builder(context)
                .setTitle(AppResources.StringRes.country_picker_title)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.onCountrySelected(countries[which]);
                    }
                })
                .create();
    }

    public void show() {
        dialog.show();
    }
}
