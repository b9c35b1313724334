/*
 * Builds and shows a titleless loading dialog with a message, and dismisses it later only if it is
 * still showing.
 */
package com.torvavel.canread.Utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.torvavel.canread.R;

/**
 * A small modal loading dialog. closeDialog may be called from any thread: Dialog.dismiss posts
 * itself to the dialog's own thread.
 */
public class LoadDialogUtils {

    public static Dialog createLoadingDialog(Context context, String msg) {
        View view = View.inflate(context, R.layout.dialog_loading, null);
        TextView tipText = view.findViewById(R.id.tipText);
        tipText.setText(msg);

        Dialog loadingDialog = new Dialog(context);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setContentView(view);
        // Neither back nor an outside touch closes it, so only closeDialog ends it.
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        // Returned already on screen; the caller keeps it to pass to closeDialog.
        loadingDialog.show();
        return loadingDialog;
    }

    public static void closeDialog(Dialog mDialogUtils) {
        // A null or already dismissed dialog is skipped, so a second close does nothing.
        if (mDialogUtils != null && mDialogUtils.isShowing()) {
            mDialogUtils.dismiss();
        }
    }
}
