/*
 * Callback that delivers a picked country's name, code, dial code and flag drawable id.
 */
package com.fenrotro.rapbattle.countrypicker;

public interface CountryPickerListener {
    void onSelectCountry(String name, String code, String dialCode, int flagDrawableResID);
}
