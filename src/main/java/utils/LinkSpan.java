/*
 * A clickable span that logs its type and value when tapped. It then opens the value either in
 * AdflyActivity, passed as the WEBVIEW_URL extra with an empty title, or as a VIEW intent for
 * whatever the system resolves.
 */
package utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

import com.dradevik.mcpeaddons.AdflyActivity;

/**
 * A link in the description. An empty or "default" type opens the value in AdflyActivity, any
 * other type hands it to the system, as the reference link does.
 */
public class LinkSpan extends ClickableSpan {

    private final String type;
    private final String value;
    private final Context context;

    public LinkSpan(String type, String value, Context context) {
        this.type = type;
        this.value = value;
        this.context = context;
    }

    @Override
    public void onClick(View widget) {
        Logger.log(Logger.getTag(), "Link " + type + " : " + value);
        // type must not be null; "DEFAULT" or "Default" also choose the in-app page, because the
        // match ignores case.
        if (type.length() == 0 || type.equalsIgnoreCase("default")) {
            Intent intent = new Intent(context, AdflyActivity.class);
            intent.putExtra("WEBVIEW_TITLE", "");
            intent.putExtra("WEBVIEW_URL", value);
            context.startActivity(intent);
            return;
        }
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value)));
    }
}
