/*
 * Shared by the ad stand-ins in stubs/ (not part of any real SDK): whether the device is online, as
 * its connectivity service reports it, and the plain full-screen dialog that stands in for an ad.
 */
package standin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class StandInAd {
    private StandInAd() {}

    public static boolean online(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** Shows the ad until "Close" is tapped, then runs closed once. */
    public static void show(Activity activity, String network, Runnable closed) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.rgb(40, 40, 40));
        TextView text = new TextView(activity);
        text.setText("Stand-in ad (" + network + ")");
        text.setTextColor(Color.WHITE);
        text.setTextSize(22f);
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(view -> dialog.dismiss());
        layout.addView(text);
        layout.addView(close);
        dialog.setContentView(layout);
        dialog.setCancelable(false);
        dialog.setOnDismissListener(d -> closed.run());
        dialog.show();
    }
}
