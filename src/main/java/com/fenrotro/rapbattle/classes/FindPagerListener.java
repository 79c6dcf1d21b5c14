/*
 * Callback through which an implementer receives a single int selection.
 */
package com.fenrotro.rapbattle.classes;

public interface FindPagerListener {
    void onSelected(int currentSelection);
}
