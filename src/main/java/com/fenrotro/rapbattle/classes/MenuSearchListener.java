/*
 * Callback that gives an implementer the EditText whose text has just changed.
 */
package com.fenrotro.rapbattle.classes;

import android.widget.EditText;

public interface MenuSearchListener {
    void searchBarTextDidChange(EditText editText);
}
