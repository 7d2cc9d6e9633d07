/*
 * A progress dialog that sets its window background to transparent when it is built, so only the
 * spinner draws over the screen.
 */
package com.velverel.lib;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

/**
 * A spinner whose window is see-through, so the game stays visible behind it.
 */
public class AlphaProgressDialog extends ProgressDialog {
    public AlphaProgressDialog(Context context) {
        super(context);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
