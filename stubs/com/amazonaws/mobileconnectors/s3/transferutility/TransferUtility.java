// Stand-in for the AWS S3 TransferUtility: an upload copies the file into a local folder standing
// for the bucket, context.getFilesDir()/<bucket>/<key>, and reports like the real transfer.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.services.s3.model.ObjectMetadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class TransferUtility {
    private static int nextId = 1;
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public TransferUtility(Context context) {
        this.context = context;
    }

    /**
     * Refuses a missing file at once, as the real client does. Copies the file on a background thread. The reports (IN_PROGRESS, progress per copied chunk,
     * then COMPLETED; or FAILED and onError when the file can't be read or written) are posted to
     * the main looper in that order.
     */
    public TransferObserver upload(String bucket, String key, final File file, ObjectMetadata metadata) {
        if (file == null || !file.isFile()) {
            throw new IllegalArgumentException("Invalid file: " + file);
        }
        final TransferObserver observer = new TransferObserver(nextId++, key);
        final File target = new File(new File(context.getFilesDir(), bucket), key);
        new Thread(new Runnable() {
            @Override
            public void run() {
                report(observer, TransferState.IN_PROGRESS, 0, 0, null);
                try {
                    long total = file.length();
                    long done = 0;
                    target.getParentFile().mkdirs();
                    try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(target)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            done += n;
                            report(observer, null, done, total, null);
                        }
                    }
                    report(observer, TransferState.COMPLETED, 0, 0, null);
                } catch (Exception e) {
                    report(observer, TransferState.FAILED, 0, 0, null);
                    report(observer, null, 0, 0, e);
                }
            }
        }).start();
        return observer;
    }

    /** Posts one report: a state change if state is set, else an error if error is set, else progress. */
    private void report(final TransferObserver observer, final TransferState state, final long current,
                        final long total, final Exception error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                TransferListener listener = observer.listener;
                if (listener == null) {
                    return;
                }
                if (state != null) {
                    listener.onStateChanged(observer.id, state);
                } else if (error != null) {
                    listener.onError(observer.id, error);
                } else {
                    listener.onProgressChanged(observer.id, current, total);
                }
            }
        });
    }
}
