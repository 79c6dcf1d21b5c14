package com.fenrotro.rapbattle.countrypicker;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.fenrotro.rapbattle.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

/**
 * A country: ISO code (e.g. "US"), English name, dial code (e.g. "+1", empty when it has none)
 * and flag drawable.
 */
public class Country {
    private static Context appContext;
    private static List<Country> allCountries;

    private String code;
    private String name;
    private String dialCode;
    private int flag;

    public Country(String code, String name, String dialCode, int flag) {
        this.code = code;
        this.name = name;
        this.dialCode = dialCode;
        this.flag = flag;
    }

    /**
     * Gives getAllCountries the context it reads res/raw/countries.json with; the Application
     * calls it in onCreate.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Every country of res/raw/countries.json in file order, read once; each flag is the drawable
     * flag_ plus the lower-case code.
     */
    public static List<Country> getAllCountries() {
        if (allCountries == null) {
            String json = new Scanner(appContext.getResources().openRawResource(R.raw.countries), "UTF-8").useDelimiter("\\A").next();
            List<Country> countries = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    String code = item.getString("code");
                    int flag = appContext.getResources().getIdentifier("flag_" + code.toLowerCase(Locale.ENGLISH), "drawable", appContext.getPackageName());
                    countries.add(new Country(code, item.getString("name"), item.getString("dial_code"), flag));
                }
            } catch (JSONException e) {
                throw new IllegalStateException("res/raw/countries.json is malformed", e);
            }
            allCountries = countries;
        }
        return allCountries;
    }

    /**
     * The country of the SIM, or null when there is no SIM country or it is not in the list.
     */
    public static Country getCountryFromSIM(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = telephonyManager.getSimCountryIso();
        if (iso != null) {
            for (Country country : getAllCountries()) {
                if (country.code.equalsIgnoreCase(iso)) return country;
            }
        }
        return null;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getDialCode() {
        return dialCode;
    }

    public int getFlag() {
        return flag;
    }
}
