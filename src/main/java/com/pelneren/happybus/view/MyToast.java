/*
 * Shows a short custom-layout toast in the center of the screen. Before each new toast the
 * previous one is cancelled, so repeated calls replace the message instead of queueing it.
 * createToast already calls show, so the Toast that getToast returns is on screen.
 */
package com.pelneren.happybus.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelneren.happybus.R;

public class MyToast {
    private static Toast toast = null;

    public static Toast getToast(Context context, String text) {
        // Both branches create a new toast; the only difference is cancelling the one already
        // held.
        if (toast != null) {
            toast.cancel();
            toast = createToast(context, text);
        } else {
            toast = createToast(context, text);
        }
        return toast;
    }

    static Toast createToast(Context context, String text) {
        View view = LayoutInflater.from(context).inflate(R.layout.toast_view, null);

        TextView textView = (TextView) view.findViewById(R.id.toast_text);

        textView.setText(text);
        Toast toast = new Toast(context);
        // Centered, then pushed 180 pixels down, since a positive y offset moves the toast
        // downward.
        toast.setGravity(Gravity.CENTER, 0, 180);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(view);
        toast.show();
        return toast;
    }
}
