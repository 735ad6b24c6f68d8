/*
 * Robolectric tests for where the addon detail screen leads: rating through ReviewActivity and
 * back, reporting through ReportActivity, sharing through a chooser, the reference link, a link
 * inside the description, and closing. Each test builds the detail screen with openDetail from an
 * addon fetched from the local AddonServer, then clicks its views. It reads what the screen
 * started from the shadow activity, either the for-result queue or nextStarted, which skips
 * permission requests. Where the flow goes on, the next screen is built from that same intent and
 * driven in turn.
 */
package com.dradevik.mcpeaddons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.minecraftaddons.adams.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/**
 * Review, report, share, links and closing.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkedScreensTest extends TestSupport {

    /**
     * Clicks the top bar's right button, which shows a dialog with a list, then clicks the entry
     * at position in the newest dialog's list. Position 0 is report and 1 is share;
     * ServerContentTest shows a third, translate entry when translation is on. It only works if no
     * other dialog has been shown since the button was clicked.
     */
    private static void chooseMoreOption(AddonDetailActivity detail, int position) {
        detail.findViewById(R.id.btn_right).performClick();
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(position);
    }

    @Test
    public void ratesTheAddonAndHandsTheUpdateBackOnClose() throws Exception {
        AddonDetailActivity detail = openDetail(addon("101")).get();
        // Not a task root, so closing at the end finishes with a result instead of starting
        // MainActivity, as closingATaskRootStartsTheList shows for the other case.
        shadowOf(detail).setIsTaskRoot(false);
        ViewGroup notes = detail.findViewById(R.id.layout_checked_versions);
        // Counted before rating so the last check can prove the review round trip adds no entries
        // to layout_checked_versions.
        int noteCount = notes.getChildCount();
        // Tapping the stars container starts ReviewActivity for a result with request code 600
        // instead of rating in place.
        detail.findViewById(R.id.review_images).performClick();
        ShadowActivity.IntentForResult request = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(600, request.requestCode);

        // Built from the very intent the detail screen sent, so the review screen gets the same
        // extras, including the addon id it hands back.
        ReviewActivity review = Robolectric.buildActivity(ReviewActivity.class, request.intent).setup().get();
        // A send with no rating only shows the error toast; the screen stays open until a rating
        // is set.
        review.findViewById(R.id.btn_send).performClick();
        assertEquals(review.getString(R.string.error_review_no_rate), ShadowToast.getTextOfLatestToast());
        ((RatingBar) review.findViewById(R.id.rating)).setRating(4);
        review.findViewById(R.id.btn_send).performClick();
        // The send does not finish the screen at once, so waitFor keeps running the main looper
        // until it does.
        waitFor(review::isFinishing);
        Intent result = shadowOf(review).getResultIntent();
        assertEquals("101", result.getStringExtra("EXTRA_ADDON_ID"));

        // Delivers the review's result to the detail screen as the system would, keyed by the
        // original request intent; idle then runs whatever that posts.
        shadowOf(detail).receiveResult(request.intent, Activity.RESULT_OK, result);
        idle();
        ViewGroup stars = detail.findViewById(R.id.review_images);
        // A rating of 4 selects stars 0 to 3: child 3, the fourth star, is selected and enabled,
        // and child 4, the fifth, is not.
        assertTrue(stars.getChildAt(3).isSelected() && stars.getChildAt(3).isEnabled() && !stars.getChildAt(4).isSelected());
        assertEquals("3", ((TextView) detail.findViewById(R.id.txt_review_count)).getText().toString());
        assertEquals(2, ((ViewGroup) detail.findViewById(R.id.layout_thumbnails)).getChildCount());
        assertEquals(noteCount, notes.getChildCount());

        // Since the screen is not a task root, close sets RESULT_OK and puts the addon's updated
        // info, including the server's new average of 3.7, under UPDATE_INFO.
        detail.findViewById(R.id.btn_close).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        Map update = (Map) shadowOf(detail).getResultIntent().getSerializableExtra("UPDATE_INFO");
        assertEquals(false, update.get("bookmarked"));
        assertEquals(3.7, ((Number) ((Map) ((Map) update.get("stat")).get("rate")).get("avg")).doubleValue(), 0.001);
    }

    @Test
    public void closingATaskRootStartsTheList() {
        AddonDetailActivity detail = openDetail(addon("102")).get();
        // As task root there is nothing to return to, so close must start MainActivity while
        // finishing.
        shadowOf(detail).setIsTaskRoot(true);
        detail.findViewById(R.id.btn_close).performClick();
        assertTrue(detail.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted(detail).getComponent().getClassName());
    }

    @Test
    public void reportsTheAddon() throws Exception {
        AddonDetailActivity detail = openDetail(addon("101")).get();
        chooseMoreOption(detail, 0);
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, nextStarted(detail)).setup().get();
        // An empty reason gives an error toast, and the check after it proves nothing was sent to
        // the server.
        report.findViewById(R.id.btn_send).performClick();
        assertEquals(report.getString(R.string.error_report_no_reason), ShadowToast.getTextOfLatestToast());
        assertTrue(server.getReports().isEmpty());

        ((EditText) report.findViewById(R.id.edit_reason)).setText("Broken download");
        report.findViewById(R.id.btn_send).performClick();
        waitFor(report::isFinishing);
        // One report reaches the server, carrying the addon id and the typed reason as its two
        // fields.
        assertEquals(List.of(Map.of("addonid", "101", "reason", "Broken download")), server.getReports());
        assertEquals(report.getString(R.string.report_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheLinkWithTextApps() {
        // Registers one app that handles ACTION_SEND with text/plain, so the share flow has a
        // target and aims its intent at that package.
        ResolveInfo chat = new ResolveInfo();
        chat.activityInfo = new ActivityInfo();
        chat.activityInfo.packageName = "com.example.chat";
        chat.activityInfo.name = "com.example.chat.Share";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), chat);
        AddonDetailActivity detail = openDetail(addon("101")).get();
        chooseMoreOption(detail, 1);

        Intent chooser = nextStarted(detail);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.chat", target.getPackage());
        // The shared text is the server address with the addon's path and id, here
        // /addons?addonid=101.
        assertEquals(server.getAddress() + "/addons?addonid=101", target.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void opensTheReferenceLinkByItsType() {
        // Addons 101 and 102 both point at this page, but their references differ in type. 101
        // opens it inside the app in AdflyActivity, and 102 hands it to another app with
        // ACTION_VIEW.
        String url = server.getAddress() + "/files/ad.html";
        AddonDetailActivity detail = openDetail(addon("101")).get();
        detail.findViewById(R.id.txt_ref).performClick();
        AdflyActivity page = Robolectric.buildActivity(AdflyActivity.class, nextStarted(detail)).setup().get();
        assertEquals("Maker's page", ((TextView) page.findViewById(R.id.txt_title)).getText().toString());
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

        AddonDetailActivity web = openDetail(addon("102")).get();
        web.findViewById(R.id.txt_ref).performClick();
        Intent view = nextStarted(web);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTapOnADescriptionLinkOpensIt() {
        AddonDetailActivity detail = openDetail(addon("101")).get();
        TextView desc = detail.descText;
        // A width of exactly 480 and a free height, then layout, so getLayout is built and gives
        // positions for this width.
        desc.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        desc.layout(0, 0, 480, desc.getMeasuredHeight());
        // Two characters into "guide", so the touch lands inside that word's link rather than on
        // its edge.
        int offset = desc.getText().toString().indexOf("guide") + 2;
        Layout layout = desc.getLayout();
        // Layout positions are relative to the text, so the padding is added to turn them into
        // view coordinates; y sits 2 pixels below the top of the offset's line.
        float x = layout.getPrimaryHorizontal(offset) + desc.getTotalPaddingLeft();
        float y = layout.getLineTop(layout.getLineForOffset(offset)) + desc.getTotalPaddingTop() + 2;
        // A down and an up at the same point, 10 ms apart, make a tap that the TextView passes to
        // the link under it.
        desc.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        desc.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));

        Intent link = nextStarted(detail);
        assertEquals(AdflyActivity.class.getName(), link.getComponent().getClassName());
        // The description link opens in AdflyActivity, with its address in the WEBVIEW_URL extra.
        assertEquals(server.getAddress() + "/files/ad.html", link.getStringExtra("WEBVIEW_URL"));
    }
}
