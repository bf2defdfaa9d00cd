/*
 * Opens the in-app menu through App.openMenu and taps its rows by index, checking the outcome of
 * each. The page is paused, and the three legal rows show the matching asset under legal/ in a
 * scrolling text dialog. The contact row starts a mail intent, or shows the address when no app
 * can take it. The share row sends the icon through a file provider, and row 6 shows the Start.io
 * choice or the consent form. Tests use fixed row indexes 0, 1, 2, 3, 5 and 6, so reordering the
 * menu breaks them.
 */
package net.selrivio.bananix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The menu's rows, tapped as a user taps them. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Reads a document dialog's text. Its custom view must be a ScrollView whose first child is
     * the TextView, or the casts fail.
     */
    private static String body(AlertDialog dialog) {
        return ((TextView) ((ScrollView) shadowOf(dialog).getView()).getChildAt(0)).getText().toString();
    }

    @Test
    public void menuPausesTheGameAndOpensEachBundledDocument() throws Exception {
        App app = App.startAnswering(AlertDialog.BUTTON_NEGATIVE);
        String[] titles = {"Privacy Policy / Confidentialité", "Terms of Use / Conditions", "About BANANIX / À propos"};
        String[] files = {"privacy.txt", "terms.txt", "about.txt"};
        for (int row = 0; row < 3; row++) {
            AlertDialog menu = app.openMenu();
            assertEquals("window.BananixApp && window.BananixApp.pause()", shadowOf(app.webView()).getLastEvaluatedJavascript());
            // Seven rows where consent is not required; the French-locale test below expects
            // eight.
            assertEquals(7, menu.getListView().getAdapter().getCount());
            shadowOf(menu).clickOnItem(row);
            App.idle();
            AlertDialog document = (AlertDialog) App.dialog();
            assertEquals(titles[row], shadowOf(document).getTitle().toString());
            // The asset bytes are decoded as UTF-8 and compared whole, so the dialog must show the
            // file unchanged, accents included.
            try (InputStream text = app.activity.getAssets().open("legal/" + files[row])) {
                assertEquals(new String(text.readAllBytes(), StandardCharsets.UTF_8), body(document));
            }
            // Dismissing the document leaves nothing showing, so the next openMenu returns a
            // freshly shown menu.
            document.dismiss();
        }
    }

    @Test
    public void contactWritesToSupportOrShowsTheAddress() throws Exception {
        App app = App.startAnswering(AlertDialog.BUTTON_NEGATIVE);
        shadowOf(app.openMenu()).clickOnItem(3);
        // getNextStartedActivity takes the first intent the activity started, here the mail
        // intent.
        Intent mail = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:support@studio.example"), mail.getData());
        assertEquals("BANANIX Android support", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // A device with no e-mail app.
        shadowOf(app.activity.getApplication()).checkActivities(true);
        shadowOf(app.openMenu()).clickOnItem(3);
        App.idle();
        assertEquals("support@studio.example", body((AlertDialog) App.dialog()));
    }

    @Test
    public void shareSendsTheIconThroughTheFileProvider() throws Exception {
        App app = App.startAnswering(AlertDialog.BUTTON_NEGATIVE);
        shadowOf(app.openMenu()).clickOnItem(5);
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual share intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", share.getType());
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", image.getScheme());
        assertEquals("net.selrivio.bananix.fileprovider", image.getAuthority());
        // The icon must have been written, non-empty, into shared_images under the cache directory
        // before sharing.
        assertTrue(new File(app.activity.getCacheDir(), "shared_images/bananix-icon.png").length() > 0);
    }

    @Test
    public void startIoChoicesStoreTheAnswerAndShowThePrivacyText() throws Exception {
        App app = App.startAnswering(AlertDialog.BUTTON_NEGATIVE);
        AlertDialog menu = app.openMenu();
        shadowOf(menu).clickOnItem(6);
        App.idle();
        AlertDialog choices = (AlertDialog) App.dialog();
        assertEquals("Start.io ads / Publicités Start.io", shadowOf(choices).getTitle().toString());
        // The neutral button opens the privacy policy on top, while the choice dialog keeps
        // showing beneath it.
        choices.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        App.idle();
        assertEquals("Privacy Policy / Confidentialité", shadowOf((AlertDialog) App.dialog()).getTitle().toString());
        assertTrue(choices.isShowing());
        // Only the privacy dialog is dismissed; the choice dialog is still showing, and its
        // positive button is tapped next.
        App.dialog().dismiss();
        choices.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
        // The default false makes this fail if the positive answer was never written.
        assertTrue(app.activity.getSharedPreferences("bananix_startio_privacy", Context.MODE_PRIVATE)
                .getBoolean("basic_ads_allowed", false));

        shadowOf(app.openMenu()).clickOnItem(6);
        App.idle();
        // Cancelling the choice is stored as a refusal; it is read with default true, so a missing
        // key would fail the check.
        App.dialog().cancel();
        App.idle();
        assertEquals(false, app.activity.getSharedPreferences("bananix_startio_privacy", Context.MODE_PRIVATE)
                .getBoolean("basic_ads_allowed", true));
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void adPrivacyChoicesOpenTheConsentFormWhereRequired() throws Exception {
        App app = App.start();
        App.until(() -> App.dialog() != null);
        // The consent form and then the Start.io choice are answered, so the menu opens with no
        // dialog over it.
        App.tap(AlertDialog.BUTTON_POSITIVE);
        App.until(() -> App.dialog() != null);
        App.tap(AlertDialog.BUTTON_NEGATIVE);
        AlertDialog menu = app.openMenu();
        // Where consent is required the menu has an eighth row, and here row 6 opens the consent
        // form.
        assertEquals(8, menu.getListView().getAdapter().getCount());
        shadowOf(menu).clickOnItem(6);
        App.idle();
        assertEquals("Consent form (stand-in)", shadowOf((AlertDialog) App.dialog()).getTitle().toString());
    }
}
