package com.fenrotro.rapbattle.alertView;

/**
 * Receives the AlertView and the chosen entry: destructive entries then others from 0, cancel -1.
 */
public interface OnItemClickListener {
    void onItemClick(Object o, int position);
}
