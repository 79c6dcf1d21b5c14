/*
 * Collects title, message, cancel text and entries, through the constructor or through Builder,
 * and renders them as a platform AlertDialog when show is called. Every button and list callback
 * is funneled through report, which maps it onto entry positions so the listener sees one
 * numbering whatever layout was used. Builder also carries a header image url, which the
 * constructor does not take; show fetches it with the image loader after the dialog is created.
 */
package com.fenrotro.rapbattle.alertView;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.view.View;

import com.fenrotro.rapbattle.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An alert or action sheet on an android.app.AlertDialog. Its entries are the destructive ones
 * then the others, reported from 0; cancel, by button or back, is reported as -1.
 */
public class AlertView {
    /**
     * Only Alert with at most two entries gets buttons; ActionSheet always shows a list.
     */
    public enum Style {
        ActionSheet, Alert
    }

    private final String title;
    private final String msg;
    private final String cancel;
    private final String[] entries;
    private final Context context;
    private final Style style;
    private final OnItemClickListener itemClickListener;
    /**
     * Set only by Builder.build; null or empty means no title icon.
     */
    private String headerImage;
    private boolean cancelable = true;

    public AlertView(String title, String msg, String cancel, String[] destructive, String[] others, Context context, Style style, OnItemClickListener itemClickListener) {
        this.title = title;
        this.msg = msg;
        this.cancel = cancel;
        this.context = context;
        this.style = style;
        this.itemClickListener = itemClickListener;
        // Destructive entries come first, then the others, e.g. destructive {"Delete"} and others
        // {"Edit", "Share"} give Delete 0, Edit 1, Share 2; either array may be null.
        List<String> list = new ArrayList<>();
        if (destructive != null) list.addAll(Arrays.asList(destructive));
        if (others != null) list.addAll(Arrays.asList(others));
        entries = list.toArray(new String[0]);
    }

    public AlertView setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    /**
     * An Alert of up to two entries shows the message with the entries as the positive and
     * neutral buttons. Otherwise the entries are a list, which takes the message's place. The
     * header image, if any, becomes the title's icon.
     */
    public void show() {
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Buttons report negative constants while list rows report their index, so
                // positive maps to 0, neutral to 1 and negative (cancel) to -1, and a list index
                // passes through unchanged.
                report(which == DialogInterface.BUTTON_POSITIVE ? 0 : which == DialogInterface.BUTTON_NEUTRAL ? 1 : which == DialogInterface.BUTTON_NEGATIVE ? -1 : which);
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setCancelable(cancelable)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A cancel of the dialog, such as back when cancelable, reports -1 like
                        // the cancel button.
                        report(-1);
                    }
                });
        // E.g. an Alert with the entries OK, Retry and Help falls to the list branch.
        if (style == Style.Alert && entries.length <= 2) {
            builder.setMessage(msg);
            if (entries.length > 0) builder.setPositiveButton(entries[0], onClick);
            if (entries.length > 1) builder.setNeutralButton(entries[1], onClick);
        } else {
            builder.setItems(entries, onClick);
        }
        // Added in both layouts, so a list can still have a cancel button.
        if (cancel != null) builder.setNegativeButton(cancel, onClick);

        final AlertDialog dialog = builder.create();
        if (!TextUtils.isEmpty(headerImage)) {
            // The placeholder shows until the image arrives; a failed load keeps it, since only
            // onLoadingComplete is handled.
            dialog.setIcon(R.drawable.ic_no_profile);
            ImageLoader.getInstance().loadImage(headerImage, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    RoundedBitmapDrawable icon = RoundedBitmapDrawableFactory.create(context.getResources(), loadedImage);
                    // Made circular to match the round profile images.
                    icon.setCircular(true);
                    dialog.setIcon(icon);
                }
            });
        }
        dialog.show();
    }

    private void report(int position) {
        if (itemClickListener != null) itemClickListener.onItemClick(this, position);
    }

    public static class Builder {
        private Context context;
        /**
         * Alert unless setStyle is called.
         */
        private Style style = Style.Alert;
        private String headerImage;
        private String title;
        private String message;
        private String cancelText;
        private String[] destructive;
        private String[] others;
        private OnItemClickListener onItemClickListener;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setStyle(Style style) {
            this.style = style;
            return this;
        }

        public Builder setHeaderImage(String url) {
            this.headerImage = url;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setCancelText(String cancelText) {
            this.cancelText = cancelText;
            return this;
        }

        /**
         * Takes varargs, while setOthers takes an array.
         */
        public Builder setDestructive(String... destructive) {
            this.destructive = destructive;
            return this;
        }

        public Builder setOthers(String[] others) {
            this.others = others;
            return this;
        }

        public Builder setOnItemClickListener(OnItemClickListener onItemClickListener) {
            this.onItemClickListener = onItemClickListener;
            return this;
        }

        public AlertView build() {
            AlertView alertView = new AlertView(title, message, cancelText, destructive, others, context, style, onItemClickListener);
            // Builder is nested, so it can set the private header image that the constructor has
            // no parameter for.
            alertView.headerImage = headerImage;
            return alertView;
        }
    }
}
