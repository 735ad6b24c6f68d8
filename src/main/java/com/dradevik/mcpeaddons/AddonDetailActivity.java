package com.dradevik.mcpeaddons;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.dradevik.mcpeaddons.util.Dimens;
import com.minecraftaddons.adams.R;
import com.nex3z.flowlayout.FlowLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.AdHelper;
import utils.Analytics;
import utils.JsonUtils;
import utils.LinkSpan;
import utils.Logger;
import utils.NativeAdLoader;
import utils.PreferenceStore;
import utils.TextViewFixTouchConsume;
import utils.TypeConverter;

/**
 * The methods assume that onCreate has already set context, uiHandler, prefs and the screen size
 * before bindViews and loadAddonInfo run, because most of them use these fields without checking
 * for null.
 */
public class AddonDetailActivity extends FragmentActivity {

    /**
     * Comes from the "ADDONID" extra, from the loaded map's "id" entry or from loadAddonById. It
     * names the per-addon folder under the download directory and is passed to install checks,
     * reports and analytics events.
     */
    public String addonId;
    /**
     * Built by Gson from the whole addon map inside loadAddonInfo. startDownload calls notifyStart
     * on it only when it is non-null.
     */
    private AddonDownloadInfo downloadInfo;
    /**
     * Holds one inflated row per download item plus transparent spacers, and is rebuilt on every
     * refreshDownloadList. In tablet layout it is moved between downloadLayoutMain and
     * downloadLayoutSub.
     */
    public LinearLayout contentDownloadLayout;
    /**
     * The "PREF_MCPE_ADDONS" store opened in onCreate. showMoreOptions reads it for the translate
     * option, and the rewarded-ad notice reads and writes its "DO_NOT_SHOW_AGAIN" flag.
     */
    public SharedPreferences prefs;

    private TextView titleText;

    //right
    private View scrollRight;
    /**
     * Suggestion views are placed here when the tablet screen is landscape and at least 1024 px
     * wide; otherwise they go into mainSuggestionContainer.
     */
    private LinearLayout mainSuggestionContainer;
    private LinearLayout subSuggestionContainer;

    //main
    private View scrollMain;
    private View layoutMain;
    /**
     * The two columns that can hold checkedVersionsLayout and contentDownloadLayout. The main
     * column is used in narrow or portrait tablet layout, and the sub column in wide landscape.
     */
    private View downloadLayoutMain, downloadLayoutSub;
    /**
     * Holds the version notices built by updateVersionCheck, which empties it and rebuilds it on
     * each call.
     */
    private LinearLayout checkedVersionsLayout;
    private SimpleDraweeView thumbnailImage;
    private LinearLayout adLayout;
    private TextView subTitleText;
    private TextView refText;
    private FlowLayout typesLayout;
    public TextView descText;
    private FlowLayout thumbnailsLayout;

    private ImageView newBadge;
    private View reviewImagesView, reviewFormView;
    private TextView reviewCountText, downloadCountText;

    /**
     * largeBannerAdView receives AdHelper's banner in onCreate, and nativeAdView receives whatever
     * nativeAdLoader renders once an ad loads.
     */
    private FrameLayout largeBannerAdView;
    FrameLayout nativeAdView;
    NativeAdLoader nativeAdLoader;

    private String thumbnailUrl;

    /**
     * Read once from the default display in onCreate for the first layout pass.
     * onConfigurationChanged measures the display again instead of updating these fields.
     */
    private int screenWidth, screenHeight;
    /**
     * Rebuilt every time showMoreOptions opens. Report always comes first, followed by Share and
     * Translate when their conditions hold.
     */
    private String[] moreOptions;
    /**
     * A copy of the map's "downloads" list. Only HashMap entries with a non-empty "url" become
     * rows, and their urls are also registered with DownloadManager as keys.
     */
    public ArrayList downloadItems;
    public Context context;
    /**
     * The addon's "share" map. The Share option is offered only while it is non-null, which is
     * what keeps shareAddon from dereferencing null.
     */
    private HashMap shareInfo;
    /**
     * Assigned only when FullscreenAdManager reports it is enabled. Every reader falls back to a
     * default ratio or an empty URL when it is null.
     */
    public FirebaseRemoteConfig remoteConfig;
    /**
     * Static, so all instances share it; each onCreate overwrites it from MyApplication.isTablet.
     */
    private static boolean isTabletLayout;
    public ProgressDialog progressDialog;
    /**
     * Set after a review changes the rating, so that finish returns the updated "EXTRA_INFO" as
     * "UPDATE_INFO". It is cleared when this activity is the task root.
     */
    private boolean shouldReturnResult;
    /**
     * Maps a download key to its row view. put replaces the entry on each rebuild, so progress
     * updates always reach the current row for that url.
     */
    public HashMap downloadViews = new HashMap();
    /**
     * Holds the skin item whose save is waiting for storage permission under request code 999.
     * onRequestPermissionsResult replays it once the permission is granted.
     */
    public Map pendingSkinInfo = null;
    /**
     * Bound to the main looper. Download listener and API callbacks post their view work through
     * it, and progress show and hide requests are queued on it in call order.
     */
    public Handler uiHandler;

    /**
     * Passed to DownloadManager in both startDownload and setDownloadKeys. Both callbacks post to
     * uiHandler before touching any views.
     */
    private DownloadManager.DownloadListener downloadListener = new DownloadManager.DownloadListener() {

        @Override
        public void onProgress(String url, Integer percent) {

            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The url identifies the row through downloadViews; updateDownloadProgress
                    // hides the bar when percent is negative.
                    updateDownloadProgress(url, percent);
                }
            });

        }

        @Override
        public void onComplete(boolean isSuccess, String url, String path) {
            // AdHelper.reset(null) runs on whichever thread delivers the callback, before the UI
            // post, whether the download succeeded or failed.
            AdHelper.reset(null);
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A failure shows a toast and resets the row to its Download look. A success
                    // lets updateDownloadButton switch the row to Install, unless the url ends in
                    // ".png".
                    if (!isSuccess) {
                        String msg = "Failed to download";
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                        updateDownloadButton(url, false);
                    } else {
                        updateDownloadButton(url, isSuccess);

                    }
                }
            });
        }
    };

    /**
     * 권한 체크 요청
     */
    public static boolean requestPermission(Activity context, String permission, int requestCode) {

        // The return value is inverted from what the name suggests: false means the permission is
        // already granted and the caller can go on, while true means a system prompt was launched
        // and the caller must wait for onRequestPermissionsResult with the given code.
        int grant = ContextCompat.checkSelfPermission(context, permission);
        if (grant == PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        String[] permission_list = new String[1];
        permission_list[0] = permission;
        ActivityCompat.requestPermissions(context, permission_list, requestCode);
        return true;
    }

    /**
     * Does nothing on phones. For tablets with isTabletLayout set, it detaches the version layout,
     * the download layout and every detached suggestion view before adding them back, because
     * addView throws when a view still has a parent. At 1280 px wide in landscape, the main scroll
     * gets round(1280*0.6)=768 px with the side column shown. At 800 px it gets round(800*0.9)=720
     * px, centred, with the side column gone.
     */
    private void updateLayoutForOrientation(int app_screenWidth, int app_screenHeight) {

        if (MyApplication.isTablet(context)) {

            int listItemWidth = 0;

            if (isTabletLayout) {

                //추가용 중복체크 방지
                ViewGroup parent1 = (ViewGroup) contentDownloadLayout.getParent();
                // getParent is non-null here because bindViews found these views inside the
                // inflated layout, and every earlier pass re-added them somewhere.
                parent1.removeView(contentDownloadLayout);

                ViewGroup parent2 = (ViewGroup) checkedVersionsLayout.getParent();
                parent2.removeView(checkedVersionsLayout);

                //right suggestion
                ArrayList<View> suggestionViews = new ArrayList<>();
                // Every entry in detachedViews is collected and detached, so it can be attached to
                // whichever suggestion column is chosen below.
                if(detachedViews.size() > 0) {
                    for (View itemView : detachedViews.values()) {
                        suggestionViews.add(itemView);
                        if(itemView.getParent() != null){
                            ((ViewGroup)itemView.getParent()).removeView(itemView);
                        }
                    }
                }

                RelativeLayout.LayoutParams paramMain = (RelativeLayout.LayoutParams) scrollMain.getLayoutParams();
                // The 1024 threshold is compared with the raw pixel width from the display, not
                // with dp.
                if (MyApplication.isLandscape(context) && app_screenWidth >= 1024) {

                    listItemWidth = Math.round(app_screenWidth * 0.6f);
                    // The main scroll is moved off centre and given a 16 dp left margin below, so
                    // that the side column fits to its right.
                    paramMain.removeRule(RelativeLayout.CENTER_HORIZONTAL);

                    ((LinearLayout) downloadLayoutSub).addView(checkedVersionsLayout);
                    ((LinearLayout) downloadLayoutSub).addView(contentDownloadLayout);

                    scrollRight.setVisibility(View.VISIBLE);
                    for (View obj : suggestionViews) {
                        subSuggestionContainer.addView(obj);
                    }

                    paramMain.setMargins(Dimens.dpToPx(16), 0, 0, 0);

                } else {

                    listItemWidth = Math.round(app_screenWidth * 0.9f);
                    // Back in the single-column case, the main scroll is centred again with zero
                    // margins, undoing the landscape rule.
                    paramMain.addRule(RelativeLayout.CENTER_HORIZONTAL);

                    ((LinearLayout) downloadLayoutMain).addView(checkedVersionsLayout);
                    ((LinearLayout) downloadLayoutMain).addView(contentDownloadLayout);

                    scrollRight.setVisibility(View.GONE);
                    for (View obj : suggestionViews) {
                        mainSuggestionContainer.addView(obj);
                    }

                    paramMain.setMargins(0, 0, 0, 0);
                }

                // The width is set on scrollMain's RelativeLayout params. invalidate forces a
                // redraw with the new width and parent.
                paramMain.width = listItemWidth;
                scrollMain.setLayoutParams(paramMain);
                scrollMain.invalidate();

            } else {
                //mobile layout
                ViewGroup.LayoutParams param = layoutMain.getLayoutParams();

                int mobileWidth;
                if (MyApplication.isLandscape(context) && app_screenWidth >= 1024) {
                    mobileWidth = Math.round(app_screenWidth * 0.7f);
                } else {
                    mobileWidth = Math.round(app_screenWidth * 0.9f);
                }

                param.width = 0;
                layoutMain.setLayoutParams(param);
                layoutMain.invalidate();
            }
            Logger.log(Logger.getTag(), "Screen Orientation " + app_screenWidth + ", " + app_screenHeight + " :: " + listItemWidth);

        }
    }

    /**
     * Reads the addon map from the clicked view's tag, which loadAddonInfo sets on reviewFormView
     * and reviewImagesView. It opens ReviewActivity with request code 600, which onActivityResult
     * handles. A view without a tag is ignored.
     */
    private View.OnClickListener reviewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                Map addon = (Map) v.getTag();
                String addonId = String.valueOf(addon.get("id"));

                Intent intent = new Intent(context, ReviewActivity.class);
                intent.putExtra("EXTRA_ADDON_ID", addonId);

                // The "creators" value is cast to Serializable for the extra, so a value of any
                // other type would throw here.
                if (addon.containsKey("creators"))
                    intent.putExtra("EXTRA_CREATOR", (Serializable) addon.get("creators"));

                startActivityForResult(intent, 600);

                //log
                Analytics.getInstance().logScreen("Open Review", new Gson().fromJson("{'from':'addon detail view'}", Map.class));
            }
        }
    };

    /**
     * Suggestion views that updateLayoutForOrientation moves between the main and side suggestion
     * columns on each layout pass.
     */
    private HashMap<String, View> detachedViews = new HashMap<>();

    /**
     * Walks the ImageView children in order and subtracts one from value after each star, so each
     * star sees the rating minus its index. For 3.5: stars one to three see 3.5, 2.5 and 1.5 and
     * end up selected but disabled. Star four sees 0.5 and is both enabled and selected, the only
     * case where both are true. Star five sees -0.5 and is unselected. Non-ImageView children are
     * skipped and do not use up a point.
     */
    private void updateRatingStars(RelativeLayout v, float value) {

        for (int j = 0; j < v.getChildCount(); j++) {
            if (v.getChildAt(j) instanceof ImageView) {
                ImageView img = (ImageView) v.getChildAt(j);
                if (value > 0 && value < 1.0f) {
                    img.setEnabled(true);
                } else if (value <= 0) {
                    img.setEnabled(false);
                } else {
                    img.setEnabled(false);
                }
                img.setSelected(value <= 0 ? false : true);
                value--;
            }
        }
    }

    /**
     * Creates save_dir if needed, deletes any existing target, then copies in 1024-byte chunks.
     * The existence check uses File(save_dir, file_name), but the output stream opens save_dir +
     * file_name by string concatenation, so save_dir must end with a separator;
     * getPublicDownloadPath passes it with a trailing "/". Errors are only logged, so callers
     * cannot tell whether the copy happened.
     */
    private static void copyFile(String source_file_path, String file_name, String save_dir) {
        try {
            File dir = new File(save_dir);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            try (FileInputStream fis = new FileInputStream(source_file_path)) {
                File file = new File(save_dir, file_name);
                if (file.exists()) {
                    file.delete();
                }

                try (FileOutputStream fos = new FileOutputStream(save_dir + file_name)) {
                    byte[] buffer = new byte[1024];
                    int readcount = 0;
                    while ((readcount = fis.read(buffer)) != -1) {
                        fos.write(buffer, 0, readcount);
                    }
                    fos.flush();
                }
            }
        } catch (FileNotFoundException ex) {
            Logger.error(Logger.getTag(), ex.getMessage());
        } catch (Exception e) {
            Logger.error(Logger.getTag(), e.getMessage());
        }
    }

    /**
     * Set by updateVersionCheck when the game folder is not found or the required version is newer
     * than the installed one. installAddon then asks for confirmation before launching.
     */
    private boolean hasVersionWarning = false;

    /**
     * Receives the "mcversion" entry, already converted to a HashMap, and reads its "required",
     * "tested" and "dedicated" keys. Because String.valueOf turns a missing key into the text
     * "null", the checks further down compare against "null" rather than against null.
     */
    private void updateVersionCheck(Map map) {

        if (map == null) {
            checkedVersionsLayout.setVisibility(View.GONE);
        }

        // In tablet layout the version layout is re-inserted at index 0 of the column the
        // orientation selects, so the notices sit above the download rows.
        if (isTabletLayout) {
            ViewGroup parent2 = (ViewGroup) checkedVersionsLayout.getParent();
            parent2.removeView(checkedVersionsLayout);

            View parentLayout = downloadLayoutMain;
            if (MyApplication.isTablet(context) && MyApplication.isLandscape(context)) {
                parentLayout = downloadLayoutSub;
            }
            ((LinearLayout) parentLayout).addView(checkedVersionsLayout, 0);
        }

        //auto download 지원 버젼 체크
        String existedMCPEDirVersion = AddonUtils.getInstalledVersion(context);
        String requiredMCPEVersion = String.valueOf(map.get("required"));
        String testedMCPEVersion = String.valueOf(map.get("tested"));

        // Reads the default entry from the "dedicated" version list through
        // AddonUtils.findDefaultVersion. A non-list value raises a ClassCastException, which is
        // caught and printed.
        if (existedMCPEDirVersion != null && map.containsKey("dedicated")) {

            //default version
            try {
                List serverVersions = (List) map.get("dedicated");
                Map defaultServerVersion = AddonUtils.findDefaultVersion(serverVersions);

                if (defaultServerVersion != null) {
                    String min = String.valueOf(defaultServerVersion.get("min"));
                    String max = String.valueOf(defaultServerVersion.get("max"));

                    if (AddonUtils.lowerVersion(existedMCPEDirVersion, max).equalsIgnoreCase(existedMCPEDirVersion)) {
                        AddonUtils.higherVersion(existedMCPEDirVersion, min).equalsIgnoreCase(existedMCPEDirVersion);
                    }
                }

            } catch (ClassCastException e) {
                e.printStackTrace();
            }

        }

        // Resetting the flag and clearing the layout first means a second call, such as the reload
        // after a review, rebuilds the notices instead of adding more.
        hasVersionWarning = false;
        checkedVersionsLayout.removeAllViews();

        // When no installed version is found, a small grey two-line notice is shown and the
        // install step will ask for confirmation.
        if (existedMCPEDirVersion == null) {
            TextView msgInfo = new TextView(context);
            msgInfo.setTextSize(9);
            msgInfo.setText(getString(R.string.error_not_found_mcpe_dir));
            msgInfo.setTextColor(Color.parseColor("#6d6d6d"));
            msgInfo.setPadding(Dimens.dpToPx(3), 2, Dimens.dpToPx(3), 2);
            msgInfo.setMaxLines(2);
            checkedVersionsLayout.addView(msgInfo);
            hasVersionWarning = true;
        }

        // Builds the required-version line from a format string. If AddonUtils.needsUpdate reports
        // a problem, the warning variant replaces it and the flag is set.
        if (!requiredMCPEVersion.equalsIgnoreCase("null")) {
            TextView msgInfo = new TextView(context);
            msgInfo.setTextSize(12);
            msgInfo.setPadding(Dimens.dpToPx(3), 2, Dimens.dpToPx(3), 2);

            String msg = String.format(context.getString(R.string.warning_version_check_format), requiredMCPEVersion);
            Spanned versionTxt = Html.fromHtml(msg);
            boolean hasIssue = AddonUtils.needsUpdate(requiredMCPEVersion, existedMCPEDirVersion);

            if (hasIssue) {
                hasVersionWarning = true;

                msg = String.format(context.getString(R.string.warning_version_check_format_warn), requiredMCPEVersion);
                versionTxt = Html.fromHtml(msg);

                // A tap on the warning opens a dialog with the tested version only when "tested"
                // is present. Without it, the warning text has no click action.
                if (!testedMCPEVersion.equalsIgnoreCase("null")) {
                    final Spanned testedText = Html.fromHtml(String.format(context.getString(R.string.warning_version_tested_format), requiredMCPEVersion, testedMCPEVersion));

                    msgInfo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            final Dialog dialog = new Dialog(context);
                            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                            final View dialogView = inflater.inflate(R.layout.dialog_popup_text_update, null);
                            dialog.setContentView(dialogView);

                            TextView subTitle = (TextView) dialog.findViewById(R.id.textView);
                            subTitle.setText(testedText);

                            dialog.findViewById(R.id.dialog_popup_ok).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });

                            dialog.findViewById(R.id.dialog_popup_update).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // Tries the store app's market URI first. If no activity
                                        // handles it, it falls back to the store's web page, and
                                        // if that also fails it shows a toast.
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mojang.minecraftpe")));
                                    } catch (ActivityNotFoundException ex) {
                                        try {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.mojang.minecraftpe")));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Toast.makeText(context, "Please download or upgrade 'Minecraft' from Google Play.", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    dialog.dismiss();
                                }
                            });

                            dialog.show();

                        }
                    });
                }
                
            }
            msgInfo.setText(versionTxt);
            msgInfo.setMaxLines(2);
            checkedVersionsLayout.addView(msgInfo);
        }
    }

    /**
     * Each link entry needs "type", "target" and "value". Every occurrence of target in the text
     * gets a LinkSpan: for text "see wiki and wiki", target "wiki" is found at 4, the search
     * resumes at 5 and finds 13, then resumes at 14 and finds nothing. The map must contain
     * "text". Entries that are not HashMaps are skipped. The plain text is used when no entry
     * qualifies.
     */
    private void showDescription(Map map) {

        boolean hasLinks = false;
        if (map.containsKey("links")) {
            Logger.log(Logger.getTag(), "Links :: " + map.get("links"));
            if (map.get("links") instanceof ArrayList) {
                final ArrayList links = (ArrayList) map.get("links");
                String textSource = map.get("text").toString();
                SpannableString spannableText = new SpannableString(textSource);

                String type, target, value;
                int start = -1;
                for (int i = 0; i < links.size(); i++) {
                    Object linkObj = links.get(i);
                    if (linkObj instanceof HashMap) {
                        Map linkInfo = (Map) linkObj;
                        if (linkInfo.containsKey("type") && linkInfo.containsKey("target") && linkInfo.containsKey("value")) {
                            target = String.valueOf(linkInfo.get("target"));
                            type = String.valueOf(linkInfo.get("type"));
                            value = String.valueOf(linkInfo.get("value"));

                            //여러개 모두 검색해야 함 - 색상, 스타일
                            start = -1;
                            while (true) {
                                // The search starts at start + 1 from an initial start of -1, so
                                // the first pass scans from index 0 and each later pass begins one
                                // character after the previous match.
                                int targetIndex = textSource.indexOf(target, start + 1);
                                if (targetIndex != -1) {
                                    spannableText.setSpan(new LinkSpan(type, value, context), targetIndex, targetIndex + target.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    start = targetIndex;
                                } else {
                                    break;
                                }
                            }

                            hasLinks = true;
                        }
                    }
                }

                descText.setText(spannableText);
                // The custom link movement method is what lets the LinkSpans receive taps.
                descText.setMovementMethod(TextViewFixTouchConsume.LinkTouchMovementMethod.getInstance());
            }

        }

        if (!hasLinks) {
            descText.setText(map.get("text").toString());
        }

    }

    /**
     * A "tags" list adds one tag view per HashMap entry through AddonUtils.addTagView. Without
     * tags, a "type" entry adds a single grey tag, reading mcpack for "mcpack" and mcworld for any
     * other value. With neither key, the whole row is hidden.
     */
    private void showTags(Map map) {

        typesLayout.removeAllViewsInLayout();
        typesLayout.setVisibility(View.VISIBLE);

        if (map.containsKey("tags")) {

            Logger.log(Logger.getTag(), "Tag Make " + map.get("tags"));

            if (map.get("tags") instanceof ArrayList) {
                ArrayList tags = (ArrayList) map.get("tags");
                for (Object tagObj : tags) {
                    if (tagObj instanceof HashMap) {
                        HashMap tagInfo = (HashMap) tagObj;
                        AddonUtils.addTagView(context, tagInfo, typesLayout);
                    }
                }
            }

        } else if (map.containsKey("type")) {

            //type tag
            View typeTagLayout = LayoutInflater.from(context).inflate(R.layout.item_tag_type, null);
            TextView typeTitle = (TextView) typeTagLayout.findViewById(R.id.txt_type);
            // The grey colour filter is applied to the inflated tag's background, so that this
            // fallback tag stands apart from the tags built from a "tags" list.
            typeTitle.getBackground().setColorFilter(new PorterDuffColorFilter(Color.parseColor("#9b9b9b"), PorterDuff.Mode.SRC_ATOP));

            String type = map.get("type").toString();
            typeTitle.setText(getString(type.contentEquals("mcpack") ? R.string.mcpack : R.string.mcworld));

            typesLayout.addView(typeTagLayout);

        } else {
            typesLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Copies a downloaded file into a "MCPEAddons" folder under the public Downloads directory,
     * keeping the name after the last "/": "/data/x/42/pack.mcaddon" becomes "pack.mcaddon". If a
     * file with that name already exists, its path is returned as is, without copying or comparing
     * contents. mkdir creates only that last folder level.
     */
    public static String getPublicDownloadPath(String originPath) {

        File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MCPEAddons");
        if (!path.exists())
            path.mkdir();

        String saveTo = originPath.substring(originPath.lastIndexOf("/")).replace("/", "");
        String destDirPath = path.getAbsolutePath();

        File file = new File(destDirPath, saveTo);
        if (file.exists()) {
            Logger.log(Logger.getTag(), "Copy To Public Storage : Exist : " + file.getAbsolutePath());
            return file.getAbsolutePath();
        }

        copyFile(originPath, saveTo, destDirPath + "/");

        Logger.log(Logger.getTag(), "Copy To Public Storage : " + originPath + " :: " + destDirPath + "/" + saveTo);
        return destDirPath + "/" + saveTo;
    }

    /**
     * Asks FullscreenAdManager for a native ad, passing -1. When one is returned, the ad object
     * stored under "ADMOB_ITEM" is bound into a freshly inflated unified ad view, which replaces
     * anything already in adLayout.
     */
    private void loadNativeAd() {

        HashMap admobNativeAdInfo = FullscreenAdManager.getInstance().getNativeAds(context, -1);
        Logger.log(Logger.getTag(), "ADMOB ADVANCED : " + admobNativeAdInfo);
        if (admobNativeAdInfo != null) {
            adLayout.removeAllViews();

            //ADMOB nativeAdInfo
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout adContainer = adLayout;
            adContainer.setVisibility(View.VISIBLE);
            adContainer.removeAllViews();

            // Get the ad.
            UnifiedNativeAd unifiedNativeAd = (UnifiedNativeAd) admobNativeAdInfo.get("ADMOB_ITEM");
            final UnifiedNativeAdView view = (UnifiedNativeAdView) inflater.inflate(R.layout.item_admob_native_unified, adContainer, false);

            Logger.log(Logger.getTag(), "DBG NATIVE ADS (Unified Ad)" + unifiedNativeAd + " :: " + view);
            if (view != null) {
                // Assign native ad object to the native view.
                FullscreenAdManager.getInstance().populateAdView(unifiedNativeAd, view);
                adContainer.addView(view);
            }
        }

    }

    /**
     * Must run after onCreate has set context, remoteConfig and the screen size, because it reads
     * them directly. It ends with a first layout pass for the current orientation.
     */
    private void bindViews() {

        //toolbar
        titleText = (TextView) findViewById(R.id.txt_title);
        // Close sets RESULT_OK without data before finish. When shouldReturnResult is true, finish
        // then replaces it with a result that carries the updated info.
        findViewById(R.id.btn_close).setOnClickListener(view -> {
            setResult(RESULT_OK);
            finish();
        });
        findViewById(R.id.btn_right).setOnClickListener(view -> {

            // A fullscreen ad is offered at the configured "more" ratio, or 0 without remote
            // config, before the options dialog opens.
            FullscreenAdManager.getInstance().showInterstitial(context, remoteConfig != null ? remoteConfig.getValue("ad_fullscreen_ratio_more").asDouble() : 0, null);

            showMoreOptions();
        });

        scrollMain = findViewById(R.id.scroll_main);
        scrollRight = findViewById(R.id.scroll_right);
        mainSuggestionContainer = (LinearLayout) findViewById(R.id.main_suggestion_container);
        subSuggestionContainer = (LinearLayout) findViewById(R.id.sub_suggestion_container);
        layoutMain = findViewById(R.id.layout_main);

        downloadLayoutMain = findViewById(R.id.download_layout_main);
        downloadLayoutSub = findViewById(R.id.download_layout_sub);

        thumbnailImage = (SimpleDraweeView) findViewById(R.id.img_thumbnail);
        contentDownloadLayout = (LinearLayout) findViewById(R.id.layout_content_download);

        adLayout = findViewById(R.id.ad_layout);
        subTitleText = (TextView) findViewById(R.id.txt_title_sub);
        refText = (TextView) findViewById(R.id.txt_ref);
        typesLayout = (FlowLayout) findViewById(R.id.layout_types);
        descText = (TextView) findViewById(R.id.txt_desc);
        thumbnailsLayout = (FlowLayout) findViewById(R.id.layout_thumbnails);

        newBadge = (ImageView) findViewById(R.id.badge_new);
        reviewImagesView = findViewById(R.id.review_images);
        reviewCountText = (TextView) findViewById(R.id.txt_review_count);
        reviewFormView = findViewById(R.id.review_form);
        downloadCountText = (TextView) findViewById(R.id.txt_download_count);

        checkedVersionsLayout = (LinearLayout) findViewById(R.id.layout_checked_versions);

        //native ads
        double native_rate = remoteConfig != null ? remoteConfig.getValue("ad_native_ratio_content").asDouble() : 0;
        // The native ad is loaded only when Dimens.isInRatio accepts the configured ratio; without
        // remote config the ratio passed is 0.
        if (Dimens.isInRatio(native_rate)) {
            Logger.log(Logger.getTag(), ":::::: " + native_rate);
            loadNativeAd();
        }

        updateLayoutForOrientation(screenWidth, screenHeight);
    }

    /**
     * Unless ads have been removed, a rewarded ad stands in front of the install step. onComplete
     * marks the reward, and onClose continues to handleDownloadComplete only if it was earned;
     * otherwise it shows a warning. When AdHelper invokes the second argument, the install step
     * runs directly. With ads removed, the install step runs right away.
     */
    private void showRewardedAdThen(final String url) {
        boolean adremoved = PreferenceStore.getInstance().get("IS_REMOVED_ADS", Boolean.class);
        if (!adremoved) {

            AdHelper.getInstance(context).showRewardedAd(new AdHelper.RewardedAdListener() {

                boolean rewarded = false;

                @Override
                public void onShown() {
                }

                @Override
                public void onClose() {
                    if (rewarded) {
                        handleDownloadComplete(url);
                    } else {
                        Toast.makeText(context, R.string.rewared_ads_warning, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onComplete() {
                    rewarded = true;
                }

            }, () -> handleDownloadComplete(url));

        } else {
            handleDownloadComplete(url);
        }
    }

    /**
     * Shows the spinner, then requests the addon on a new thread and posts the result to the main
     * thread. Only the first element of the returned array is loaded. A failed request goes to
     * ApiErrorHandler, while an empty or malformed array throws, which shows a toast and closes
     * the screen.
     */
    private void loadAddonById(String addonId) {
        this.addonId = addonId;
        showProgress();
        new Thread() {
            @Override
            public void run() {

                HashMap params = new HashMap();
                params.put("addonid", AddonDetailActivity.this.addonId);
                AddonApiClient.getInstance().getAddonInfo(params, new AddonApiClient.AddonApiCallback() {
                    @Override
                    public void onResult(final boolean isSuccess, String message, final Object obj) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                if (!isSuccess) {
                                    ApiErrorHandler.handle(context, (JSONObject) obj);
                                } else {
                                    try {

                                        JSONArray jsonArray = (JSONArray) obj;
                                        List lists = JsonUtils.toMapList(jsonArray);
                                        loadAddonInfo((Map) lists.get(0));

                                        //log
                                        Analytics.getInstance().logScreen("Open Detail Addon", new Gson().fromJson("{'from':'addon id'}", Map.class));

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Toast.makeText(context, "Failed to load data.. Please try again..", Toast.LENGTH_SHORT).show();
                                        finish();
                                    }
                                }
                            }
                        });
                    }
                });
            }
        }.start();

    }

    /**
     * The stop button cancels the download through DownloadManager, and the continue button only
     * closes the dialog. A DialogException, which the builder can raise when the dialog cannot be
     * shown, is printed and otherwise ignored.
     */
    public void showStopDownloadDialog(final String url) {

        try {
            new MaterialDialog.Builder(context)
                    .title(R.string.stop_download_title)
                    .positiveColorRes(R.color.warm_pink)
                    .positiveText(R.string.stop_download)
                    .negativeColorRes(R.color.slate)
                    .negativeText(R.string.continue_download)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                            DownloadManager.getInstance().cancelDownload(url);
                        }
                    })
                    .show();
        } catch (MaterialDialog.DialogException e) {
            e.printStackTrace();
        }

    }

    /**
     * Looks up the row by download key. A negative percent hides the bar; any other value shows it
     * and sets it, logging only when the value differs from the bar's current one.
     */
    public void updateDownloadProgress(String url, Integer progress) {
        String keyName = AddonUtils.toDownloadKey(url);
        if (downloadViews.containsKey(keyName) && downloadViews.get(keyName) instanceof View) {
            View itemView = (View) downloadViews.get(keyName);

            ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.progress);
            if (progress < 0) {
                progressBar.setVisibility(View.INVISIBLE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                if (progressBar.getProgress() != progress) {
                    Logger.log(Logger.getTag(), "Download Manager : " + progress + " percent.." + url + " :: " + context.toString());
                }
                progressBar.setProgress(progress);
            }
        }
    }

    /**
     * A null hash or url stops the download with a toast, but an empty hash such as the one from
     * the skin-save path passes. The target is the download directory, forced to end in "/",
     * followed by "/" + addon id + "/" + file name: directory "/sd/Download", id "42" and url
     * ".../pack.mcpack" give "/sd/Download//42/pack.mcpack".
     */
    public void startDownload(String aAddonId, String downloadUrl, String hash, ProgressBar progressBar, String customSaveName) {
        if (hash == null || downloadUrl == null) {
            String msg = getString(R.string.error_invalid_hash);
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            return;
        }

        String dirPath = DownloadManager.getInstance().getDownloadDirectory(context, Environment.DIRECTORY_DOWNLOADS);
        // The file name is everything after the url's last slash, unless customSaveName overrides
        // it.
        String saveName = downloadUrl.substring(downloadUrl.lastIndexOf("/")).replace("/", "");
        if (customSaveName != null) {
            saveName = customSaveName;
        }
        if (!dirPath.endsWith("/")) {
            dirPath += "/";
        }
        dirPath += "/" + aAddonId + "/";
        String path = dirPath + saveName;

        // startDownload returns false when DownloadManager refuses the request, which this code
        // reports as too many downloads in progress.
        boolean isStarted = DownloadManager.getInstance().startDownload(downloadUrl, path, hash, downloadListener);
        if (!isStarted) {
            ApiErrorHandler.showError(context, getString(R.string.error_too_many_downloads_exist));

            //log
            Analytics.getInstance().logEvent("Download Failed", new Gson().fromJson("{'error':'Too many downloads are already in progress..'}", Map.class));

            return;
        }

        // A null progress bar, as in the skin-save path, leaves the download running but skips the
        // download count, notifyStart and the row update.
        if (progressBar == null) return;

        //count
        AddonApiClient.getInstance().recordDownload(context, aAddonId);

        if (downloadInfo != null) {
            downloadInfo.notifyStart(context);
        }

        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);

        //log
        Analytics.getInstance().logEvent("Download Start", new Gson().fromJson("{'addonid':'" + addonId + "', 'url':'" + downloadUrl + "', 'md5':'" + hash + "'}", Map.class));

    }

    /**
     * A successful download turns the row into an Install button. Urls ending in ".png" always
     * return to the Download look, because images are not installed.
     */
    public void updateDownloadButton(String url, boolean isDownloaded) {
        String key = AddonUtils.toDownloadKey(url);
        if (downloadViews.containsKey(key) && downloadViews.get(key) instanceof View) {
            View itemView = (View) downloadViews.get(key);

            ImageView imgIcon = (ImageView) itemView.findViewById(R.id.img_icon);
            TextView typeTxt = (TextView) itemView.findViewById(R.id.txt_ref_type);

            ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.progress);
            progressBar.setVisibility(View.INVISIBLE);

            if (isDownloaded && !url.toLowerCase().endsWith(".png")) {
                itemView.findViewById(R.id.bg).setBackgroundResource(R.drawable.bg_rect_install);
                imgIcon.setImageResource(R.drawable.ic_install);
                typeTxt.setText(getString(R.string.install));
            } else {
                itemView.findViewById(R.id.bg).setBackgroundResource(R.drawable.bg_rect_downlaod);
                imgIcon.setImageResource(R.drawable.ic_download);
                typeTxt.setText(getString(R.string.download));
            }

            Logger.log(Logger.getTag(), "Download Manager : downloaded [" + isDownloaded + "] url : " + url + " :: " + context.toString());
        }
    }

    /**
     * Fills every part of the screen from the addon map, and runs again from onActivityResult with
     * an updated map. It requires an "images" list with at least one entry, whose first entry is
     * the icon, a "downloads" list and a "ref" map. When they are missing, exceptions are thrown;
     * onCreate catches ClassCastException and NullPointerException and closes the screen.
     */
    public void loadAddonInfo(Map map) {

        Logger.log(Logger.getTag(), "Load Info ::: " + map);

        if (map.containsKey("id")) {
            addonId = map.get("id").toString();
        }

        ////////////shareInfo
        if (map.containsKey("share")) {
            shareInfo = (HashMap) map.get("share");
        }
        //log
        Analytics.getInstance().logEvent("Open Addon Detail", new Gson().fromJson("{'addonid':'" + addonId + "'}", Map.class));

        AddonUtils.applyAddonInfo(context, map);

        ////////////versions
        if (map.containsKey("mcversion")) {
            // A value that cannot be converted becomes an empty HashMap, so updateVersionCheck
            // still receives a map and reads every key as "null".
            Map versions = TypeConverter.convert(map.get("mcversion"), HashMap.class, new HashMap());
            updateVersionCheck(versions);
        } else {
            checkedVersionsLayout.setVisibility(View.GONE);
        }

        ////////////title
        titleText.setText(TypeConverter.convert(map.get("title"), String.class, ""));

        //images list
        ArrayList imageInfoList = new ArrayList();
        // The images are copied into a new list, so that removing the icon below leaves the map's
        // own list untouched.
        imageInfoList.addAll((ArrayList) map.get("images"));

        //icon image
        HashMap iconInfo = (HashMap) imageInfoList.get(0);
        thumbnailUrl = String.valueOf(iconInfo.get("url"));
        thumbnailImage.setImageURI(thumbnailUrl);

        if (iconInfo.containsKey("width") && iconInfo.containsKey("height")) {
            int imgWidth = TypeConverter.convert(iconInfo.get("width"), Integer.class, 0);
            int imgHeight = TypeConverter.convert(iconInfo.get("height"), Integer.class, 0);
            if (imgWidth > 0 && imgHeight > 0) {
                // A 1280x720 icon gives an aspect ratio of 1280/720 ≈ 1.78. A zero or missing size
                // leaves the view's ratio unchanged.
                thumbnailImage.setAspectRatio(imgWidth / (float) imgHeight);
            }
        }

        downloadItems = new ArrayList();
        downloadItems.addAll((ArrayList) map.get("downloads"));

        // refreshDownloadList only posts its work, so the rows are built after this method
        // returns, by which time downloadInfo and the DownloadManager keys below are set.
        refreshDownloadList();

        ////////////downloads
        try {
            // The whole map is serialised to JSON and read back as AddonDownloadInfo, then each
            // HashMap in "downloads" is added as an item. If fromJson throws, downloadInfo keeps
            // its previous value and the exception is only printed.
            downloadInfo = new Gson().fromJson(String.valueOf(JsonUtils.toJson(map)), AddonDownloadInfo.class);

            if (map.containsKey("downloads")) {
                for (Object item : (List) map.get("downloads")) {
                    if (item instanceof HashMap) {
                        downloadInfo.addItem((Map) item);
                    }
                }
                Logger.log(Logger.getTag(), "Download Items.." + downloadInfo.getItems());
                if (downloadInfo.getItems() != null) {
                    Logger.log(Logger.getTag(), "Download Items.. count : " + downloadInfo.getItems().size());
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        ////////////thumbnail
        imageInfoList.remove(0);

        //dynamic size
        thumbnailsLayout.setRowSpacing(Dimens.dpToPx(4));
        thumbnailsLayout.removeAllViews();

        Iterator subImagesIterator = imageInfoList.iterator();

        while (subImagesIterator.hasNext()) {

            Object obj = subImagesIterator.next();
            if (obj instanceof HashMap) {
                HashMap imgInfo = (HashMap) obj;
                String imageUrl = String.valueOf(imgInfo.get("url"));

                // Missing sizes default to -1 and -2. In the video branch the height goes straight
                // into RelativeLayout params, where -2 is ViewGroup.LayoutParams.WRAP_CONTENT, so
                // a missing height wraps the content.
                int imageWidth = TypeConverter.convert(imgInfo.get("width"), Integer.class, -1);
                int imageHeight = TypeConverter.convert(imgInfo.get("height"), Integer.class, -2);

                //has video
                boolean hasVideo = imgInfo.containsKey("video") || imgInfo.containsKey("youtube");
                if (hasVideo) {

                    String videoUrl = null;
                    boolean isYoutube = false;

                    // A "video" entry with a url wins over a "youtube" entry, whose id is turned
                    // into a watch URL.
                    if (imgInfo.containsKey("video") && ((Map) imgInfo.get("video")).get("url") != null) {
                        videoUrl = ((Map) imgInfo.get("video")).get("url").toString();
                    } else if (imgInfo.containsKey("youtube") && ((Map) imgInfo.get("youtube")).get("id") != null) {
                        isYoutube = true;
                        videoUrl = "https://www.youtube.com/watch?v=" + ((Map) imgInfo.get("youtube")).get("id").toString();
                    }

                    isYoutube = videoUrl.contains("www.youtube.com");

                    final String aVideoUrl = videoUrl;
                    final boolean aIsYoutube = isYoutube;
                    View videoInfoView = getLayoutInflater().inflate(R.layout.item_imageview_with_video, null);
                    SimpleDraweeView itemImage = (SimpleDraweeView) videoInfoView.findViewById(R.id.item_image);
                    VideoView itemVideo = (VideoView) videoInfoView.findViewById(R.id.item_video);
                    ImageButton itemPlayBtn = (ImageButton) videoInfoView.findViewById(R.id.item_btn_play);
                    ProgressBar itemProgress = (ProgressBar) videoInfoView.findViewById(R.id.item_progress);

                    try {
                        String youtubeCode = "";
                        if (isYoutube) {
                            youtubeCode = ((Map) imgInfo.get("youtube")).get("id").toString();
                        }
                        RelativeLayout.LayoutParams imgParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, imageHeight);
                        itemImage.setLayoutParams(imgParam);
                        itemImage.setImageResource(R.drawable.bg_rect_stroke_placeholder);
                        itemImage.setScaleType(ImageView.ScaleType.FIT_XY);
                        itemImage.setImageURI(imageUrl);
                        itemImage.setMinimumHeight(Dimens.dpToPx(40));

                        if (imageWidth > 0 && imageHeight > 0) {
                            itemImage.setAspectRatio(imageWidth / (float) imageHeight);
                        } else {
                            // When the size is missing or not positive, a 1.33 width-to-height
                            // ratio is used so that the tile still gets a height.
                            itemImage.setAspectRatio(1.33f);
                        }
                        itemProgress.setVisibility(View.GONE);

                        itemPlayBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // YouTube urls open through ACTION_VIEW. Other videos play inline:
                                // the first tap attaches a MediaController and a source,
                                // onPrepared starts playback and stores the controller in the tag,
                                // so later taps only call start. The completion listener restarts
                                // the video, so it loops.
                                if (aIsYoutube) {

                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(aVideoUrl));
                                    startActivity(intent);

                                } else {
                                    itemProgress.setVisibility(View.VISIBLE);
                                    itemVideo.setVisibility(View.VISIBLE);
                                    if (itemVideo.getTag() == null) {
                                        MediaController mediaController = new MediaController(context);
                                        mediaController.setAnchorView(itemVideo);
                                        Uri videoUri = Uri.parse(aVideoUrl);
                                        itemVideo.setMediaController(mediaController);
                                        itemVideo.setVideoURI(videoUri);

                                        itemVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                            @Override
                                            public void onPrepared(MediaPlayer mp) {
                                                itemVideo.start();
                                                itemVideo.setTag(mediaController);
                                                itemProgress.setVisibility(View.GONE);
                                            }
                                        });

                                        itemVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                            @Override
                                            public void onCompletion(MediaPlayer mp) {
                                                itemVideo.start();
                                            }
                                        });

                                    } else {
                                        itemVideo.start();
                                    }
                                }
                            }
                        });

                        thumbnailsLayout.addView(videoInfoView);
                    } catch (Exception ex) {

                    }

                } else {

                    // A plain image uses the same placeholder, minimum height and 1.33 fallback
                    // ratio as the video tile, but it is built in code rather than inflated.
                    SimpleDraweeView dynamicImage = new SimpleDraweeView(context);
                    dynamicImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    dynamicImage.setBackgroundResource(R.drawable.bg_rect_stroke_placeholder);
                    dynamicImage.setScaleType(ImageView.ScaleType.FIT_XY);
                    dynamicImage.setImageURI(imageUrl);
                    dynamicImage.setMinimumHeight(Dimens.dpToPx(40));
                    if (imageWidth > 0 && imageHeight > 0) {
                        dynamicImage.setAspectRatio(imageWidth / (float) imageHeight);
                    } else {
                        dynamicImage.setAspectRatio(1.33f);
                    }
                    thumbnailsLayout.addView(dynamicImage);
                }
            }
        }

        ////////////reference description
        String refUrl, refTitle, refType;
        subTitleText.setText(TypeConverter.convert(map.get("title"), String.class, ""));

        // "ref" must be a HashMap, or these lines throw. Missing url, title or type values become
        // empty strings.
        refUrl = TypeConverter.convert(((HashMap) map.get("ref")).get("url"), String.class, "");
        refTitle = TypeConverter.convert(((HashMap) map.get("ref")).get("title"), String.class, "");
        refType = TypeConverter.convert(((HashMap) map.get("ref")).get("type"), String.class, "");
        refText.setClickable(true);
        refText.setPaintFlags(refText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        refText.setText(refTitle);

        refText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //log
                Map<String, Object> refParams = new HashMap<>();
                refParams.put("link", refUrl);
                refParams.put("title", refTitle);
                Analytics.getInstance().logEvent("Open Reference", refParams);

                Logger.log(Logger.getTag(), "refType : " + refType);
                // An empty or "default" type opens the url in AdflyActivity with the title. Any
                // other type hands the url to ACTION_VIEW.
                if (refType.length() == 0 || refType.equalsIgnoreCase("default")) {
                    Intent intent = new Intent(context, AdflyActivity.class);
                    intent.putExtra("WEBVIEW_TITLE", refTitle);
                    intent.putExtra("WEBVIEW_URL", refUrl);
                    startActivity(intent);
                    return;
                }

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(refUrl));
                startActivity(i);

            }
        });

        ////////////tags

        showTags(map);

        showDescription(map);

        ///////////rates

        if (map != null) {

            // Tagging the review views with the map is what gives reviewClickListener the id and
            // creators it needs.
            reviewFormView.setTag(map);
            reviewFormView.setOnClickListener(reviewClickListener);

        }
        float rate = 0;
        int rateCount = 0;
        double rateSum = 0;
        int reviewCount = 0;
        int downloadCount = 0;

        // Each nested stat is optional and converted with TypeConverter.convertTo. Only "avg"
        // drives the stars.
        if (map.containsKey("stat")) {

            Map<String, Object> statInfo = (Map<String, Object>) map.get("stat");

            if (statInfo.containsKey("rate")) {

                Map<String, Object> rateInfo = (Map<String, Object>) statInfo.get("rate");

                if (rateInfo.containsKey("count")) {
                    rateCount = TypeConverter.convertTo(rateInfo.get("count"), Integer.class);
                }
                if (rateInfo.containsKey("sum")) {
                    rateSum = TypeConverter.convertTo(rateInfo.get("sum"), Double.class);
                }
                if (rateInfo.containsKey("avg")) {
                    rate = TypeConverter.convertTo(rateInfo.get("avg"), Float.class);
                }

            }

            if (statInfo.containsKey("review")) {

                Map<String, Object> reviewInfo = (Map<String, Object>) statInfo.get("review");

                if (reviewInfo.containsKey("count")) {
                    reviewCount = TypeConverter.convertTo(reviewInfo.get("count"), Integer.class);
                }
            }

            if (statInfo.containsKey("download")) {

                Map<String, Object> downloadStat = (Map<String, Object>) statInfo.get("download");

                if (downloadStat.containsKey("count")) {
                    downloadCount = TypeConverter.convertTo(downloadStat.get("count"), Integer.class);
                }
            }

        }

        updateRatingStars((RelativeLayout) reviewImagesView, rate);

        reviewImagesView.setTag(map);
        reviewImagesView.setClickable(true);
        reviewImagesView.setOnClickListener(reviewClickListener);
        // The count label next to the stars shows rateCount, the number of ratings, formatted by
        // AddonUtils.formatCount.
        reviewCountText.setText(AddonUtils.formatCount(rateCount, true));
        downloadCountText.setText(AddonUtils.formatCount(downloadCount, true));


        //new layer
        if (map.containsKey("badge")) {
            // The badge is selected when its "type" is "dark". If "type" is missing, the
            // NullPointerException is caught and the badge stays visible with its selection state
            // unchanged.
            newBadge.setVisibility(View.VISIBLE);

            try {
                newBadge.setSelected(((Map) map.get("badge")).get("type").toString().equalsIgnoreCase("dark"));
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }


        } else {
            newBadge.setVisibility(View.INVISIBLE);
        }

        // DownloadManager is reset before this screen's urls are registered as keys together with
        // downloadListener. onDestroy makes the same reset call.
        DownloadManager.getInstance().reset();

        if (downloadItems != null && downloadItems.size() > 0) {
            ArrayList keys = new ArrayList();
            for (Object obj : downloadItems) {
                if (obj instanceof HashMap && ((HashMap) obj).containsKey("url")) {
                    keys.add(String.valueOf(((HashMap) obj).get("url")));
                }
            }
            Logger.log(Logger.getTag(), "DownloadManager set keys " + keys);
            DownloadManager.getInstance().setDownloadKeys(keys, downloadListener);
        }
    }

    /**
     * Compares the item's "ad" type against the comma-separated remote config value
     * "disabled_download_ad_formats", trimming and ignoring case: "gate, Video" matches the type
     * "video". It returns false without remote config, without an "ad" entry, when that entry is
     * not a map, or on a null value.
     */
    public boolean isAdFormatDisabled(HashMap info) {
        try {
            if (remoteConfig == null) return false;
            String disableSupport = remoteConfig.getValue("disabled_download_ad_formats").asString();
            if (info.containsKey("ad")) {
                String adType = String.valueOf(((Map) info.get("ad")).get("type"));
                if (adType != null && adType.length() > 0 && !adType.equalsIgnoreCase("null")) {
                    String[] list = disableSupport.split(",");
                    for (int i = 0; i < list.length; i++) {
                        if (adType.toLowerCase().contentEquals(list[i].trim().toLowerCase())) {
                            return true;
                        }
                    }
                }

            }

        } catch (ClassCastException ex) {

        } catch (NullPointerException ne) {

        }

        return false;
    }

    /**
     * Builds the option list each time it opens. Report is always present, Share appears when
     * shareInfo is set, and Translate appears when the translate pref is on and the device
     * language is not "en". The chosen option is identified by its text, and Translate by prefix
     * because its label ends in " to " plus the display language.
     */
    public void showMoreOptions() {

        final Dialog dialog = new Dialog(context);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_more_option, null);
        dialog.setContentView(dialogView);

        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        moreOptions = new String[]{getString(R.string.report)};
        if (shareInfo != null) {
            //share item
            List<String> tempList = new ArrayList<>();
            tempList.addAll(Arrays.asList(moreOptions));
            tempList.add(getString(R.string.share));
            moreOptions = tempList.toArray(new String[tempList.size()]);
        }

        if (prefs != null) {
            if (prefs.getBoolean("PREF_TRANSLATE_ENABLE", false)) {
                if (!Locale.getDefault().getLanguage().equalsIgnoreCase("en")) {
                    List<String> tempList = new ArrayList<>();
                    tempList.addAll(Arrays.asList(moreOptions));
                    tempList.add(getString(R.string.translate) + " to " + Locale.getDefault().getDisplayLanguage());
                    moreOptions = tempList.toArray(new String[tempList.size()]);
                }
            }
        }

        ListView listView = (ListView) dialog.findViewById(R.id.list);

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.item_more_text, moreOptions);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                String moreOptionText = adapter.getItem(position);
                Logger.log(Logger.getTag(), " Option clicked ... ::::" + moreOptionText);

                if (moreOptionText.contentEquals(getString(R.string.report))) {

                    if (addonId != null) {
                        Intent intent = new Intent(context, ReportActivity.class);
                        intent.putExtra("ADDON_ID", addonId);

                        startActivity(intent);
                    }

                } else if (moreOptionText.contentEquals(getString(R.string.share))) {

                    if (addonId != null) {
                        shareAddon();
                    }

                } else if (moreOptionText.startsWith(getString(R.string.translate))) {

                    String deviceLang = Locale.getDefault().getLanguage().toLowerCase();
                    // The plain "zh" language code is sent as "zh-cn".
                    if (deviceLang.equalsIgnoreCase("zh")) {
                        deviceLang = "zh-cn";
                    }

                    Logger.log(Logger.getTag(), "Translate to.. " + Locale.getDefault().getDisplayLanguage()
                            + " : " + Locale.getDefault().getLanguage() + " :: " + deviceLang);
                    translateDescription(deviceLang);

                }

                dialog.dismiss();

            }
        });

        // The dialog window is made to wrap its content in width, so the option list is not
        // stretched to the screen width.
        final Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wlp);
        dialog.show();

    }

    public boolean installAddon(String path) {

        showProgress();

        String publicDownloadPath = getPublicDownloadPath(path);
        File file = new File(publicDownloadPath);
        if (file.exists()) {

            //install type
            String type = publicDownloadPath.substring(publicDownloadPath.lastIndexOf(".") + 1);
            Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent = new Intent(Intent.ACTION_VIEW,
                        FileProvider.getUriForFile(this, "com.dradevik.mcpeaddons.provider", file));
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), "application/" + type);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            // The interstitial is requested before the launch, and its dismiss listener only logs,
            // so the install does not wait for the ad to close.
            if (AppConfig.adsEnabled) {

                double value = remoteConfig != null ? remoteConfig.getValue("ad_fullscreen_ratio_launch").asDouble() : 0;

                FullscreenAdManager.getInstance().showInterstitial(context, value, new FullscreenAdManager.FullscreenAdDismissListener() {
                    @Override
                    public void onDismiss() {
                        Logger.log(Logger.getTag(), "ADS] [Interstitial] Interstitial Ads dismissed.. launch");
                    }
                });

            }

            hideProgress();

            // After a version warning the user must confirm before the intent starts. Cancelling
            // only closes the dialog, and the method still returns true.
            if (hasVersionWarning) {
                try {
                    final Intent finalIntent = intent;
                    new MaterialDialog.Builder(context)
                            .content(getString(R.string.warnning_installed_version_low))
                            .positiveText(getString(R.string.warnning_installed_version_low_continue))
                            .positiveColorRes(R.color.slate)
                            .negativeText(getString(R.string.warnning_installed_version_low_cancel))
                            .negativeColorRes(R.color.warm_pink)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();

                                    try {
                                        startActivity(finalIntent);

                                        //log
                                        Analytics.getInstance().logEvent("Install Addon", new Gson().fromJson("{'addonid':'" + addonId + "'}", Map.class));

                                    } catch (ActivityNotFoundException ex) {
                                        Toast.makeText(context, getString(R.string.error_not_found_mcpe_dir), Toast.LENGTH_LONG).show();

                                        //log
                                        Analytics.getInstance().logEvent("Install Failed", new Gson().fromJson("{'error':'not found minecraft'}", Map.class));
                                    }
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } catch (MaterialDialog.DialogException e) {
                    e.printStackTrace();
                }
            } else {

                try {
                    startActivity(intent);

                    //log
                    Analytics.getInstance().logEvent("Install Addon", new Gson().fromJson("{'addonid':'" + addonId + "'}", Map.class));

                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(context, getString(R.string.error_not_found_mcpe_dir), Toast.LENGTH_LONG).show();

                    //log
                    Analytics.getInstance().logEvent("Install Failed", new Gson().fromJson("{'error':'not found minecraft'}", Map.class));
                    return false;
                }

            }

            return true;
        }

        //file not exist
        Toast.makeText(context, getString(R.string.error_install_not_found), Toast.LENGTH_SHORT).show();
        hideProgress();

        //log
        Analytics.getInstance().logEvent("Install Re-download", new Gson().fromJson("{'error':'not found addon'}", Map.class));

        return false;
    }

    /**
     * Handles only items whose "url" ends in ".png", returning false otherwise so the caller goes
     * on with a normal download. Saving either waits for the storage permission, stashing the item
     * in pendingSkinInfo for code 999, or starts a download with an empty hash and no progress
     * bar. The help option opens the tutorial url from remote config, which stays empty if reading
     * it throws.
     */
    public boolean showImageOptionsDialog(final HashMap skinInfo) {

        if (skinInfo.containsKey("url") == false) return false;

        String fullPath = String.valueOf(skinInfo.get("url"));
        if (fullPath.endsWith(".png") == false) return false;

        String md5 = skinInfo.containsKey("md5") ? skinInfo.get("md5").toString() : null;

        try {
            new MaterialDialog.Builder(context)
                    .items(new String[]{getString(R.string.dialog_skin_option_save_photo), getString(R.string.dialog_skin_option_how_to)})
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {

                            if (position == 0) {

                                if (requestPermission((Activity) context, Manifest.permission.WRITE_EXTERNAL_STORAGE, 999)) {
                                    Logger.log(Logger.getTag(), "Permission Requested...");
                                    pendingSkinInfo = skinInfo;
                                    return;
                                } else {
                                    startDownload(addonId, fullPath, "", null, null);
                                }

                            } else if (position == 1) {

                                Intent intent = new Intent(context, HelpActivity.class);
                                intent.putExtra("WEBVIEW_TITLE", "" + text);

                                String url = "";
                                try {
                                    Logger.log(Logger.getTag(), "Fetch..... " + remoteConfig.getValue("skin_import_tutorial_url").asString());
                                    url = remoteConfig.getValue("skin_import_tutorial_url").asString();
                                } catch (NullPointerException ne) {
                                    ne.printStackTrace();
                                } catch (ClassCastException ce) {
                                    ce.printStackTrace();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                intent.putExtra("WEBVIEW_URL", url);
                                startActivity(intent);

                            }

                            dialog.dismiss();
                        }
                    })
                    .show();
        } catch (MaterialDialog.DialogException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Rebuilds all rows on the main thread. Each row's look comes from isInstalled and
     * isDownloading, and its button tag holds the item map. A spacer follows every row while 1 +
     * cnt is below the list size: with three valid items, spacers follow the first two rows only.
     */
    public void refreshDownloadList() {

        if (downloadItems == null) return;

        uiHandler.post(new Runnable() {
            @Override
            public void run() {

                contentDownloadLayout.removeAllViewsInLayout();
                int cnt = 0;
                boolean isDebug = AppConfig.testMode;
                View itemView;
                for (Object obj : downloadItems) {
                    if (obj instanceof HashMap) {

                        final HashMap dinfo = (HashMap) obj;
                        itemView = getLayoutInflater().inflate(R.layout.item_download, null, false);
                        String url = TypeConverter.convert(dinfo.get("url"), String.class, "");
                        if (url.length() == 0) continue;

                        String key = AddonUtils.toDownloadKey(url);
                        String desc = "(" + TypeConverter.convert(dinfo.get("title"), String.class, "") + ")";
                        String sizeText = null;
                        if (dinfo.containsKey("length")) {
                            // "length" is parsed as a double and truncated to long before
                            // formatting, so "1048576.0" becomes 1048576.
                            sizeText = " - " + AddonUtils.formatSize((long) Double.parseDouble(String.valueOf(dinfo.get("length"))), true);
                            desc += sizeText;
                        }

                        ImageView imgIcon = (ImageView) itemView.findViewById(R.id.img_icon);
                        TextView typeTxt = (TextView) itemView.findViewById(R.id.txt_ref_type);
                        TextView descTxt = (TextView) itemView.findViewById(R.id.txt_ref_title);

                        if (DownloadManager.getInstance().isInstalled(context, addonId, url)) {
                            itemView.findViewById(R.id.bg).setBackgroundResource(R.drawable.bg_rect_install);
                            imgIcon.setImageResource(R.drawable.ic_install);
                            typeTxt.setText(getString(R.string.install));
                        } else {
                            itemView.findViewById(R.id.bg).setBackgroundResource(R.drawable.bg_rect_downlaod);
                            imgIcon.setImageResource(R.drawable.ic_download);
                            typeTxt.setText(getString(R.string.download));
                        }

                        final boolean isDownloading = DownloadManager.getInstance().isDownloading(url);
                        final ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.progress);
                        progressBar.setVisibility(View.INVISIBLE);
                        progressBar.setTag(url);

                        if (isDownloading) {
                            Logger.log(Logger.getTag(), "Downloading ::: " + url);
                            // A download already running shows its bar at 0. The real percentage
                            // arrives through downloadListener.
                            progressBar.setVisibility(View.VISIBLE);
                            progressBar.setProgress(0);
                        }

                        if (sizeText != null) {

                            SpannableString content = new SpannableString(desc);
                            // The size part is shrunk to 70%: in "(Pack) - 2 MB" the span starts
                            // at index 6, where " - 2 MB" begins.
                            int downloadTextIndex = desc.indexOf(sizeText);
                            content.setSpan(new RelativeSizeSpan(0.7f), downloadTextIndex, downloadTextIndex + sizeText.length(), 0);
                            descTxt.setText(content, TextView.BufferType.SPANNABLE);

                        } else {
                            descTxt.setText(desc);
                        }
                        itemView.findViewById(R.id.btn_content).setTag(obj);
                        itemView.findViewById(R.id.btn_content).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The download and install state is read again at tap time, since
                                // it can change after the row was built.
                                final boolean isDownloading = DownloadManager.getInstance().isDownloading(url);
                                boolean isInstalled = DownloadManager.getInstance().isInstalled(context, addonId, url);
                                Logger.log(Logger.getTag(), "Download ::: " + v.getTag() + " ::: " + isInstalled);

                                if (isDownloading) {

                                    showStopDownloadDialog(url);

                                } else {
                                    if (isDownloading && !isInstalled) {
                                        Logger.log(Logger.getTag(), "Downloading ::: " + key);
                                    } else {

                                        final HashMap info = (HashMap) v.getTag();

                                        // Image items are handled entirely by the options dialog,
                                        // so nothing else runs for them.
                                        if (showImageOptionsDialog(info)) return;

                                        if (isInstalled == false) {

                                            boolean is_ad_disabledFormat = isAdFormatDisabled(info);

                                            // When the item has an enabled "ad" entry, the ad page
                                            // opens in AdflyActivity, and the download below still
                                            // starts right after. Otherwise, with ads enabled, an
                                            // interstitial is offered at the "download" ratio,
                                            // which defaults to 1.0 without remote config. An
                                            // "interruptable" value of false, which must be a
                                            // Boolean, turns that ratio to 0.
                                            if (info.containsKey("ad") && is_ad_disabledFormat == false) {
                                                try {
                                                    //apply ad-fly
                                                    Intent intent = new Intent(context, AdflyActivity.class);
                                                    intent.putExtra("WEBVIEW_TITLE", "");
                                                    intent.putExtra("WEBVIEW_URL", ((HashMap) info.get("ad")).get("url").toString());
                                                    startActivity(intent);
                                                } catch (ClassCastException ex) {
                                                    ex.printStackTrace();
                                                } catch (NullPointerException nullEx) {
                                                    nullEx.printStackTrace();
                                                }

                                            } else if (AppConfig.adsEnabled) {

                                                double value = remoteConfig != null ? remoteConfig.getValue("ad_fullscreen_ratio_download").asDouble() : 1.0f;
                                                if (info.containsKey("interruptable")) {
                                                    boolean interruptable = (boolean) info.get("interruptable");
                                                    if (interruptable == false) value = 0;
                                                }

                                                FullscreenAdManager.getInstance().showInterstitial(context, value, new FullscreenAdManager.FullscreenAdDismissListener() {
                                                    @Override
                                                    public void onDismiss() {
                                                        Logger.log(Logger.getTag(), "ADS] [Interstitial] Interstitial Ads dismissed.. download");
                                                    }
                                                });

                                            }

                                            String hash = info.containsKey("md5") ? info.get("md5").toString() : null;
                                            String downloadUrl = info.containsKey("url") ? String.valueOf(info.get("url")) : null;
                                            startDownload(addonId, downloadUrl, hash, progressBar, null);
                                        } else {

                                            // An installed item goes through a notice and then the
                                            // rewarded ad before installing. Both buttons
                                            // continue, and "do not show again" also stores the
                                            // flag with commit, so the notice is skipped on later
                                            // taps.
                                            final String pendingUrl = info.containsKey("url") ? String.valueOf(info.get("url")) : null;

                                            if (prefs.getBoolean("DO_NOT_SHOW_AGAIN", false)) {

                                                showRewardedAdThen(pendingUrl);

                                            } else {
                                                try {
                                                    new MaterialDialog.Builder(context)
                                                            .content(R.string.dialg_black_out_content)
                                                            .positiveText(R.string.dialg_black_out_btn_ok)
                                                            .positiveColorRes(R.color.slate)
                                                            .negativeText(R.string.dialg_black_out_btn_do_not_show_again)
                                                            .negativeColorRes(R.color.warm_pink)
                                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                                @Override
                                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                                    dialog.dismiss();
                                                                    showRewardedAdThen(pendingUrl);
                                                                }
                                                            })
                                                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                                                @Override
                                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                                    dialog.dismiss();
                                                                    prefs.edit()
                                                                            .putBoolean("DO_NOT_SHOW_AGAIN", true)
                                                                            .commit();

                                                                    showRewardedAdThen(pendingUrl);
                                                                }
                                                            })
                                                            .show();
                                                } catch (MaterialDialog.DialogException e) {
                                                    e.printStackTrace();
                                                }

                                            }
                                        }
                                    }
                                }
                            }
                        });

                        // The row is registered under the same key that the listener callbacks
                        // derive from their url, replacing the row from the previous rebuild.
                        downloadViews.put(key, itemView);
                        contentDownloadLayout.addView(itemView);

                        //set new view item
                        if (1 + cnt < downloadItems.size()) {
                            //add spacing
                            View spaceView = new View(context);
                            spaceView.setBackgroundColor(Color.TRANSPARENT);
                            spaceView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, MainActivity.convertDpToPx(16)));
                            contentDownloadLayout.addView(spaceView);
                        }

                        cnt++;

                    }
                }
            }
        });
    }

    /**
     * If DownloadManager does not report the file as installed, the rows are only refreshed.
     * Otherwise the local path is resolved, and either the storage permission is requested, with
     * the path stashed for code 998, or the install runs after a 500 ms delay with the spinner
     * shown. A failed install refreshes the rows again.
     */
    public void handleDownloadComplete(final String localFileUri) {

        if (!DownloadManager.getInstance().isInstalled(context, addonId, localFileUri)) {
            refreshDownloadList();
            return;
        }

        final String localPath = DownloadManager.getInstance().getDownloadPath(context, addonId, localFileUri);

        if (requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 998)) {
            Logger.log(Logger.getTag(), "Permission Requested...");
            pendingWritePath = localPath;
            return;
        }

        showProgress();
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!installAddon(localPath)) {
                    refreshDownloadList();
                }
                hideProgress();
            }
        }, 500);

    }

    /**
     * Creates the dialog if it does not exist yet, so dismiss always has an object to act on.
     * Because show and hide requests are both posted to uiHandler, they take effect in the order
     * they were called.
     */
    public void hideProgress() {
        try {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setCancelable(false);
                    }

                    progressDialog.dismiss();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * shareInfo must be non-null here; the Share option, the only caller, is offered only in that
     * case.
     */
    public void shareAddon() {

        if (shareInfo.containsKey("url")) {
            String text = String.valueOf(shareInfo.get("url"));
            shareText(text);
        }
    }

    /**
     * Lists every activity that accepts ACTION_SEND for text/plain and builds one explicit intent
     * per package; a few packages matched by name also get a subject. The first intent becomes the
     * chooser's base, and the rest are passed as EXTRA_INITIAL_INTENTS. Nothing happens when no
     * activity matches.
     */
    public void shareText(String contents) {

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(sendIntent, 0);
        if (!resInfo.isEmpty()) {
            List<Intent> targetedShareIntents = new ArrayList<Intent>();
            for (ResolveInfo info : resInfo) {
                String name = info.activityInfo.packageName;
                Intent targetedShare = new Intent(Intent.ACTION_SEND);
                targetedShare.setType("text/plain");
                if ("com.twitter.android".equals(name)) {
                } else if ("com.facebook.android".equals(name)) {
                    targetedShare.putExtra(Intent.EXTRA_SUBJECT, "Addons for Minecraft");
                } else if ("com.google.android.gm".equals(name) || "com.android.email".equals(name)) {
                    targetedShare.putExtra(Intent.EXTRA_SUBJECT, "Addons for Minecraft");
                }

                targetedShare.putExtra(Intent.EXTRA_TEXT, contents);
                targetedShare.setPackage(name);
                targetedShareIntents.add(targetedShare);
            }
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share..");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
            startActivity(chooserIntent);
        }
    }

    public void showProgress() {
        try {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setCancelable(false);
                    }

                    progressDialog.show();
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Requests a translation for the addon and language on a new thread. The response maps source
     * strings to translated strings, and every occurrence of each key in the current description
     * is replaced. The result is set as plain text, which drops the LinkSpans from
     * showDescription. hideProgress is safe to call from the callback thread because it posts its
     * work.
     */
    public void translateDescription(final String lang) {
        showProgress();
        new Thread() {
            @Override
            public void run() {
                AddonApiClient.getInstance().translate(addonId, lang, new AddonApiClient.AddonApiCallback() {
                    @Override
                    public void onResult(boolean isSuccess, String detailMessage, Object response) {
                        Logger.log(Logger.getTag(), "TEST " + isSuccess + " ] " + response);

                        hideProgress();
                        if (isSuccess) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    String desc = String.valueOf(descText.getText());
                                    try {
                                        Map map = JsonUtils.toMap((JSONObject) response);
                                        Iterator iter = map.keySet().iterator();
                                        String key;
                                        while (iter.hasNext()) {
                                            key = String.valueOf(iter.next());
                                            //여러개 모두 검색해야 함 - 색상, 스타일
                                            desc = desc.replace(key, String.valueOf(map.get(key)));
                                        }

                                    } catch (JSONException ex) {
                                        ex.printStackTrace();
                                    }

                                    descText.setText(desc);
                                }
                            });

                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Set by handleDownloadComplete while the code-998 storage permission is pending, and handed
     * to installAddon when the permission is granted.
     */
    private String pendingWritePath = null;

    /**
     * When this activity is the task root, MainActivity is started and no result is returned.
     * Otherwise a pending rating update is sent back as "UPDATE_INFO", with "bookmarked" set to
     * false. Fragments are removed one transaction at a time before super.finish, and the exit
     * slide mirrors the entry slide from onCreate.
     */
    @Override
    public void finish() {
        if (isTaskRoot()) {
            Logger.log(Logger.getTag(), "Need to start new..");
            startActivity(new Intent(this.context, MainActivity.class));
            shouldReturnResult = false;
        }
        if (shouldReturnResult) {
            Intent returnIntent = getIntent();
            if (returnIntent.getSerializableExtra("EXTRA_INFO") != null && returnIntent.getSerializableExtra("EXTRA_INFO") instanceof HashMap) {
                HashMap addonInfo = (HashMap) returnIntent.getSerializableExtra("EXTRA_INFO");
                addonInfo.put("bookmarked", false);
                returnIntent.putExtra("UPDATE_INFO", addonInfo);
                // Set The Result in Intent
                setResult(RESULT_OK, returnIntent);
            }
        }
        if (getSupportFragmentManager().getFragments() != null) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.remove(fragment);
                transaction.commit();
            }
        }
        super.finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    /**
     * Acts only on a RESULT_OK for request 600 that carries a non-empty "EXTRA_ADDON_ID". A "RATE"
     * map replaces "stat.rate" inside the launch intent's "EXTRA_INFO", is written back to the
     * intent, and the whole screen is reloaded from it. An addon opened by id has no "EXTRA_INFO",
     * so its rating is not refreshed this way.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {

        super.onActivityResult(requestCode, resultCode, result);
        Logger.log(Logger.getTag(), "Activity Result..." + result + ", " + requestCode);
        if (resultCode == RESULT_OK) {
            if (requestCode == 600) {
                if (result != null) {
                    String requestAddonId = null;

                    if (result.hasExtra("EXTRA_ADDON_ID")) {
                        requestAddonId = result.getStringExtra("EXTRA_ADDON_ID");
                    }

                    if (requestAddonId == null || requestAddonId.length() == 0) {
                        Logger.log(Logger.getTag(), "Update falied... empty addonId " + requestAddonId);
                    } else {

                        //update rate info
                        if (result.hasExtra("RATE")) {
                            HashMap rateInfo = (HashMap) result.getSerializableExtra("RATE");
                            HashMap addonInfo = (HashMap) getIntent().getSerializableExtra("EXTRA_INFO");

                            if (addonInfo != null && addonInfo.containsKey("stat")) {
                                HashMap statInfo = (HashMap) addonInfo.get("stat");
                                statInfo.put("rate", rateInfo);
                                addonInfo.put("stat", statInfo);

                                getIntent().putExtra("EXTRA_INFO", addonInfo);

                                loadAddonInfo(addonInfo);

                                shouldReturnResult = true;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The display is measured again here, because screenWidth and screenHeight still hold the
        // values captured in onCreate.
        final Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int app_screenWidth = size.x;
        int app_screenHeight = size.y;

        Logger.log(Logger.getTag(), "Screen Orientation " + app_screenWidth + ", " + app_screenHeight);

        updateLayoutForOrientation(app_screenWidth, app_screenHeight);
    }

    /**
     * The order matters here. The layout, context, tablet flag, portrait lock for phones, remote
     * config, handler, prefs and screen size must all be set before bindViews, which uses them.
     * The addon data is loaded only after that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);

        setContentView(R.layout.activity_addon_detail);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        context = this;
        isTabletLayout = MyApplication.isTablet(context);
        if (!MyApplication.isTablet(context)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (FullscreenAdManager.getInstance().isEnabled(this)) {
            remoteConfig = FirebaseRemoteConfig.getInstance();
        }

        uiHandler = new Handler(context.getMainLooper());

        prefs = getSharedPreferences("PREF_MCPE_ADDONS", MODE_PRIVATE);

        final Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        bindViews();

        try {
            final Map addonInfo = (Map) getIntent().getSerializableExtra("EXTRA_INFO");
            if(addonInfo == null){
                this.addonId = getIntent().getStringExtra("ADDONID");
                if(addonId == null){
                    Toast.makeText(context, "Failed to load data.. Please try again..", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    loadAddonById(addonId);
                }
                // The load-by-id path returns here, and so does the missing-id path, so the native
                // ad, banner and early permission request below are skipped for them.
                return;

            } else {
                //from addon
                loadAddonInfo(addonInfo);
                if (AppConfig.adsEnabled) {
                    FullscreenAdManager.getInstance().init(context);
                }
            }


        } catch (ClassCastException ex) {
            ex.printStackTrace();
            Toast.makeText(context, "Failed to load data.. Please try again..", Toast.LENGTH_SHORT).show();
            finish();
        } catch (NullPointerException ex) {
            Toast.makeText(context, "Failed to load data.. Please try again..", Toast.LENGTH_SHORT).show();
            finish();
        }

        nativeAdView = findViewById(R.id.nativeAdView);
        // The loader renders into nativeAdView when an ad arrives, and loads only when ads have
        // not been removed.
        nativeAdLoader = new NativeAdLoader(1, null);
        nativeAdLoader.setOnAdLoaded(nativeAd ->
                nativeAdLoader.renderAd(nativeAdView, nativeAd)
        );

        boolean adremoved = PreferenceStore.getInstance().get("IS_REMOVED_ADS", Boolean.class);
        if (!adremoved) {
            nativeAdLoader.load(getString(R.string.admob_native_advanced_unit_id));
        }
        AdHelper.reset(null);

        largeBannerAdView = findViewById(R.id.largeBannerAdView);
        AdHelper.attachBanner(largeBannerAdView);
        AdHelper.initAds(this);

        //요청
        if (requestPermission((Activity) context, Manifest.permission.WRITE_EXTERNAL_STORAGE, 999)) {
            Logger.log(Logger.getTag(), "Permission Requested...");
            Toast.makeText(this, "Permission Requested.", Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onDestroy() {

        // A dialog that is still showing is dismissed before the activity is destroyed.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        DownloadManager.getInstance().reset();
        Logger.log(Logger.getTag(), "Download Manager reset " + context.toString());

        super.onDestroy();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {

        // Code 999 replays a pending skin save and code 998 installs the pending path. Any other
        // code is passed to super. A denial or an empty result falls through to break and ends
        // with the missing-permission toast.
        switch (requestCode) {
            case 999: {

                // A first result other than granted, or none, falls through to break and shows the
                // missing-permission toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(context, getString(R.string.permission_granted), Toast.LENGTH_SHORT).show();

                    if (pendingSkinInfo != null) {
                        // The pending item is copied into a new HashMap because
                        // showImageOptionsDialog takes a HashMap while the field is typed as Map.
                        // The field is then cleared, so a later grant does not replay it.
                        HashMap usePendingSkinInfo = new HashMap();
                        usePendingSkinInfo.putAll(pendingSkinInfo);

                        showImageOptionsDialog(usePendingSkinInfo);
                        pendingSkinInfo = null;
                    }
                    return;
                }
            }
            break;

            case 998: {

                // A granted 998 resumes installAddon with the stashed path. pendingWritePath is
                // not cleared afterwards.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(context, getString(R.string.permission_granted), Toast.LENGTH_SHORT).show();

                    if (pendingWritePath != null) {
                        installAddon(pendingWritePath);
                    }
                    return;
                }
            }
            break;

            default: {

                try {
                    super.onRequestPermissionsResult(requestCode, permission, grantResults);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return;

        }


        Toast.makeText(context, getString(R.string.error_not_exist_permission), Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onResume() {


        super.onResume();

        // An interstitial is offered on every resume at the "resume" ratio, which is 0 without
        // remote config.
        if (AppConfig.adsEnabled) {

            double value = remoteConfig != null ? remoteConfig.getValue("ad_fullscreen_ratio_resume").asDouble() : 0;

            FullscreenAdManager.getInstance().showInterstitial(context, value, null);

        }


    }
}
