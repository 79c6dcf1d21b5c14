/*
 * Callback that hands an implementer the File chosen as an image.
 */
package com.fenrotro.rapbattle.classes;

import java.io.File;

public interface ImageSelectListener {
    void onSelectedImage(File file);
}
