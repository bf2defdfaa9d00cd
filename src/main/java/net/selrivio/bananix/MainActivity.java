/*
 * Hosts the Capacitor web view: two plugins are registered before the bridge starts, then the web
 * view is wrapped in a vertical layout with a bottom menu button, and only after that is the ads
 * manager created. The menu pauses the game inside the page through JavaScript, then offers
 * bundled legal texts, a support e-mail, sharing and ad-choice screens in dialogs. Lifecycle
 * callbacks forward resume, pause and destroy to the ads manager, and onPause also pauses the
 * game. setGameFullscreen switches between landscape immersive play and the normal layout on the
 * UI thread, and applySystemBars re-applies that state whenever the window regains focus.
 */
package net.selrivio.bananix;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

public class MainActivity extends BridgeActivity {
    /**
     * Shared accent colour for the menu button, the menu rows and both dialogs' close buttons.
     */
    private static final int BLUE = Color.rgb(22, 107, 194);
    private BananixAdsManager adsManager;
    /**
     * True while the game is in fullscreen landscape mode; only changed inside the UI-thread
     * runnable of setGameFullscreen and read by applySystemBars.
     */
    private boolean immersiveGame;
    /**
     * Orientation captured when fullscreen starts and restored when it ends; it stays unspecified
     * until the first switch to fullscreen.
     */
    private int previousOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    /**
     * Returns null until onCreate has finished, because the manager is built last there.
     */
    public BananixAdsManager getAdsManager() { return adsManager; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, because the bridge is built during that
        // call and must already know them.
        registerPlugin(BananixDisplayPlugin.class);
        registerPlugin(BananixAdsPlugin.class);
        super.onCreate(savedInstanceState);
        // Needs the bridge view that super.onCreate has just placed in the content view;
        // adsManager is still null at this point, which is why later uses check for null.
        addLegalMenuBar();
        adsManager = new BananixAdsManager(this);
    }

    /**
     * Converts dp to pixels and rounds, e.g. 12 dp at density 2.75 gives 33 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private void addLegalMenuBar() {
        ViewGroup content = findViewById(android.R.id.content);
        // If nothing is attached yet, the activity keeps its original layout and has no menu bar.
        if (content == null || content.getChildCount() == 0) return;
        View bridgeView = content.getChildAt(0);
        // A view can have only one parent, so the bridge view must be detached before it is added
        // to the new root.
        content.removeView(bridgeView);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // The web view takes the remaining height; the menu row sits below it.
        root.setBackgroundColor(Color.rgb(16, 28, 49));
        // A height of 0 with weight 1 gives the web view whatever is left after the fixed 40 dp
        // row below it.
        root.addView(bridgeView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout navigationRow = new LinearLayout(this);
        navigationRow.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        navigationRow.setPadding(dp(4), 0, dp(6), 0);

        Button menu = new Button(this);
        menu.setText("☰ Menu");
        menu.setTextSize(12f);
        menu.setTextColor(Color.WHITE);
        menu.setAllCaps(false);
        // Both minimum-height setters are cleared so the button can shrink to the 34 dp height it
        // is given below.
        menu.setMinHeight(0);
        menu.setMinimumHeight(0);
        menu.setPadding(dp(12), 0, dp(12), 0);
        GradientDrawable menuBackground = new GradientDrawable();
        menuBackground.setColor(BLUE);
        menuBackground.setCornerRadius(dp(7));
        menuBackground.setStroke(dp(1), Color.rgb(130, 189, 246));
        menu.setBackground(menuBackground);
        navigationRow.addView(menu, new LinearLayout.LayoutParams(dp(110), dp(34)));
        root.addView(navigationRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(40)));
        content.addView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        menu.setOnClickListener(v -> showLegalMenu());
    }

    void pauseGame() {
        // The bridge or its web view may not exist yet, or may already be gone; then the call does
        // nothing.
        if (getBridge() == null || getBridge().getWebView() == null) return;
        // The && guard keeps the script from failing on a page with no window.BananixApp; the
        // result is discarded because the callback is null.
        getBridge().getWebView().evaluateJavascript("window.BananixApp && window.BananixApp.pause()", null);
    }

    private void showLegalMenu() {
        // The game is paused before the dialog covers it.
        pauseGame();
        ArrayList<String> itemList = new ArrayList<>(Arrays.asList(
            "Privacy Policy / Confidentialité",
            "Terms of Use / Conditions d'utilisation",
            "About BANANIX / À propos",
            "Contact / Assistance",
            "Advertising / Publicité",
            "Share BANANIX / Partager"
        ));
        // The optional ad-privacy item is added only when the ads manager requires it, so the list
        // has either 7 or 8 rows, and the Start.io item is always the last one.
        if (adsManager != null && adsManager.isPrivacyOptionsRequired()) {
            itemList.add("Ad privacy choices / Choix publicitaires");
        }
        itemList.add("Start.io ad choices / Choix Start.io");
        String[] items = itemList.toArray(new String[0]);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items) {
            // Each row is restyled, and single-line mode is switched off so the long two-language
            // labels can wrap.
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTextColor(BLUE);
                view.setTextSize(15f);
                view.setSingleLine(false);
                return view;
            }
        };
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle("BANANIX • STUDIO.EXAMPLE")
            .setAdapter(adapter, (d, which) -> {
                // Positions 0 to 5 are fixed; any higher position is one of the two optional ad
                // items. With 8 rows, position 6 opens the privacy options and 7 the Start.io
                // choices; with 7 rows, position 6 equals size − 1 and opens the Start.io choices.
                switch (which) {
                    case 0: showDocument("Privacy Policy / Confidentialité", "privacy.txt"); break;
                    case 1: showDocument("Terms of Use / Conditions", "terms.txt"); break;
                    case 2: showDocument("About BANANIX / À propos", "about.txt"); break;
                    case 3: openSupportEmail(); break;
                    case 4:
                        showInfo("Advertising / Publicité",
                            "EN: BANANIX uses Start.io or AdMob interstitial ads between completed levels 2, 5, 8 and so on, with at least 90 seconds between shown ads. Ads require Internet; the game remains playable if no ad is available. Only one ad is selected per break. Start.io is optional and can be changed in this menu; ad requests use restricted settings.\n\nFR : BANANIX utilise Start.io ou AdMob après les niveaux 2, 5, 8, etc., avec au moins 90 secondes entre les annonces affichées. Internet est nécessaire pour les annonces ; le jeu continue si aucune annonce n'est disponible. Une seule annonce est choisie à chaque pause. Start.io est facultatif et son choix se modifie dans ce menu ; les demandes utilisent des réglages de confidentialité restreints.");
                        break;
                    case 5: shareBananix(); break;
                    default:
                        if (adsManager != null) {
                            if (which == itemList.size() - 1) adsManager.showStartIoChoices();
                            else adsManager.showPrivacyOptions();
                        }
                        break;
                }
            })
            .setNegativeButton("Close / Fermer", null)
            .create();
        // The dialog's buttons exist only once it is shown, so the close button is recoloured in
        // the show listener.
        dialog.setOnShowListener(d -> {
            Button close = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            close.setTextColor(BLUE);
        });
        dialog.show();
    }

    /**
     * Lets other classes in the package open the privacy text without going through the menu.
     */
    void showPrivacyDocument() { showDocument("Privacy Policy / Confidentialité", "privacy.txt"); }

    private void showDocument(String title, String filename) {
        // Reads the whole asset from the legal folder into memory in 2048-byte chunks and decodes
        // it as UTF-8.
        try (InputStream stream = getAssets().open("legal/" + filename);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[2048];
            int read;
            while ((read = stream.read(buffer)) != -1) output.write(buffer, 0, read);
            showInfo(title, new String(output.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception error) {
            // Any failure, including a missing asset, still opens a dialog with the same title and
            // a fallback message.
            showInfo(title, "Unable to open this document. / Impossible d'ouvrir ce document.\n\nsupport@studio.example");
        }
    }

    private void showInfo(String title, String text) {
        TextView body = new TextView(this);
        body.setText(text);
        body.setTextSize(15f);
        body.setTextColor(Color.rgb(23, 36, 59));
        body.setPadding(dp(20), dp(12), dp(20), dp(16));
        // Selectable text lets the user copy parts of the document.
        body.setTextIsSelectable(true);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.WHITE);
        scroll.addView(body);
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(title)
            .setView(scroll)
            .setPositiveButton("Close / Fermer", null)
            .create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(BLUE));
        dialog.show();
    }

    private void openSupportEmail() {
        // ACTION_SENDTO with a mailto URI is handled only by e-mail apps; if none exists,
        // startActivity throws and the address is shown in a dialog instead.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@studio.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, "BANANIX Android support");
        try { startActivity(intent); }
        catch (Exception error) { showInfo("Contact / Assistance", "support@studio.example"); }
    }

    private void shareBananix() {
        try {
            // The launcher icon is drawn into a fresh 512×512 bitmap, so the shared image has a
            // fixed size.
            Drawable appIcon = getPackageManager().getApplicationIcon(getPackageName());
            Bitmap bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
            appIcon.setBounds(0, 0, 512, 512);
            appIcon.draw(new Canvas(bitmap));

            File dir = new File(getCacheDir(), "shared_images");
            // Failing to create the cache folder throws, which switches to the text-only share in
            // the catch block.
            if (!dir.exists() && !dir.mkdirs()) throw new IOException("Cannot create share folder");
            // The same file name is overwritten on every share, so only one copy is kept in the
            // cache.
            File imageFile = new File(dir, "bananix-icon.png");
            try (FileOutputStream stream = new FileOutputStream(imageFile)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) throw new IOException("Cannot encode icon");
            } finally {
                // The bitmap is recycled whether or not encoding succeeded, since only the file is
                // used after this point.
                bitmap.recycle();
            }

            // The authority must match the FileProvider declared for this package; if it does not,
            // getUriForFile throws and the text-only share is used.
            Uri imageUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", imageFile);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            intent.putExtra(Intent.EXTRA_TEXT, "🍌 BANANIX by STUDIO.EXAMPLE\nCollect bananas, push crates and escape monsters!\nhttps://studio.example/");
            // Both the read-grant flag and the ClipData are set so the temporary permission on the
            // image URI reaches the app chosen in the chooser.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClipData(ClipData.newUri(getContentResolver(), "BANANIX icon", imageUri));
            startActivity(Intent.createChooser(intent, "Share BANANIX / Partager"));
        } catch (Exception error) {
            // Fall back to sharing the text only.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, "🍌 BANANIX by STUDIO.EXAMPLE\nCollect bananas, push crates and escape monsters!\nhttps://studio.example/");
            // If even the text chooser cannot start, the user gets a toast instead of a crash.
            try { startActivity(Intent.createChooser(intent, "Share BANANIX / Partager")); }
            catch (Exception ignored) { Toast.makeText(this, "No sharing app available / Aucune application de partage", Toast.LENGTH_LONG).show(); }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adsManager != null) adsManager.onResume();
    }

    @Override
    public void onDestroy() {
        // Ad resources are released before the superclass tears down the activity.
        if (adsManager != null) adsManager.destroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Ads are paused first, then the game, and both happen before super.onPause.
        if (adsManager != null) adsManager.onPause();
        pauseGame();
        super.onPause();
    }

    public void setGameFullscreen(boolean fullscreen) {
        // Orientation and window changes are made on the UI thread, and the flag is read and
        // written there too.
        runOnUiThread(() -> {
            // A repeated request for the current state is ignored, so previousOrientation is
            // captured only on a real switch into fullscreen.
            if (fullscreen == immersiveGame) return;
            if (fullscreen) {
                previousOrientation = getRequestedOrientation();
                immersiveGame = true;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                immersiveGame = false;
                // Restores whatever orientation was requested before fullscreen, which is
                // unspecified if none was.
                setRequestedOrientation(previousOrientation);
            }
            applySystemBars();
        });
    }

    private void applySystemBars() {
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (immersiveGame) {
            // Content is allowed to draw behind the hidden bars, so the game uses the whole
            // screen.
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            // A swipe shows the bars only for a moment, and they hide again afterwards.
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsetsCompat.Type.systemBars());
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars());
            // Content is fitted inside the bars again only after they are shown.
            WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-applies the chosen bar state each time the window regains focus, for example after a
        // dialog closes.
        if (hasFocus) applySystemBars();
    }
}
