// Stand-in for the AWS S3 TransferUtility observer: one transfer's id and key, and the listener its
// reports go to.
package com.amazonaws.mobileconnectors.s3.transferutility;

public class TransferObserver {
    final int id;
    private final String key;
    TransferListener listener;

    TransferObserver(int id, String key) {
        this.id = id;
        this.key = key;
    }

    /** Reports are read off this field when they run on the main thread, so a listener set right
     *  after upload() gets all of them. */
    public void setTransferListener(TransferListener listener) {
        this.listener = listener;
    }

    /** The object key given to upload(). */
    public String getKey() {
        return key;
    }
}
