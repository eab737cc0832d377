package com.fenlaro.aa12steptoolkit;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.e_2;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import e2.b_2;
import e2.f_2;

import java.util.Objects;

import utils.AppUtils;

import managers.AdManager;

import t1.d_2;

/**
 * Shows one bundled HTML asset, named by the "thefilename" argument, in a WebView at a text size
 * the user picks and that is kept under the "htmlsize" key.
 */
public class ShowHTMLFragment extends e_2 {

    private Context context;
    private WebView webView;
    private String fileName;
    private View rootView;

    private void showFontSizeTip() {
        AppUtils.showTooltip(context,rootView.findViewById(R.id.textViewDuffFilter),"Text size can be changed here");
    }

    /**
     * The three size handlers store 0, 3 or 6 steps and reload at once, giving text zoom of 100,
     * 130 or 160 percent. Their dialog and button arguments are not used.
     */
    private void setNormalSize(f_2 dialog, b_2 detailsWhich) {
        AppUtils.saveInt(context,"htmlsize",0);
        loadContent();
    }
    private void setLargerSize(f_2 dialog, b_2 detailsWhich) {
        AppUtils.saveInt(context,"htmlsize",3);
        loadContent();
    }
    private void setLargestSize(f_2 dialog, b_2 detailsWhich) {
        AppUtils.saveInt(context,"htmlsize",6);
        loadContent();
    }
    private void loadContent() {
        // The name "reflections" is never loaded from assets. It is handed off as a view intent
        // for a web page, so the size setting has no effect on it.
        if (fileName.equals("reflections")) {
            Y1(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.aa.org/pages/en_US/daily-reflection")));
        } else {
            // Each stored size step adds 10% to the text zoom
            int extraSize = AppUtils.getInt(context, "htmlsize") * 10 + 100;
            webView.getSettings().setTextZoom(extraSize);

            webView.setBackgroundColor(Color.TRANSPARENT);
            // The name is a path inside the app's assets folder and must include any extension.
            webView.loadUrl("file:///android_asset/" + fileName);
        }
    }

    @Override
    public void F0 (Menu menu, MenuInflater inflater) { inflater.inflate(R.menu.fontsize, menu);

        Drawable menuIcon = DrawableCompat.wrap(menu.findItem(R.id.menuitem_fontsize).getIcon());
        DrawableCompat.setTint(menuIcon,ContextCompat.getColor(context,R.color.iconTintInverse));
        menu.findItem(R.id.menuitem_fontsize).setIcon(menuIcon);
        // Posted on the thread that built the menu, 3 seconds later, and again each time the menu
        // is built.
        new Handler().postDelayed(() -> showFontSizeTip(),3000);



        super.F0(menu, inflater);
    }

    @Override
    public View G0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_show_html,container,false);

        context = rootView.getContext();
        webView = rootView.findViewById(R.id.wvHTML);

        // The arguments must carry "thefilename"; loadContent calls equals on it with no null
        // check.
        fileName = C().getString("thefilename");
        final String title = C().getString("title");

        if (AppUtils.isAdEnabled(rootView.getContext(), "")) {
            final LinearLayout banner = rootView.findViewById(R.id.banner_container);
            AdManager.getInstance().showBanner(rootView, webView);
        }
        loadContent();

        if (d_2.a("FORCE_DARK") && AppUtils.isDarkMode(context)) {
            // Force dark mode on
            t1.b_2.b(webView.getSettings(), 2);
            // JavaScript is enabled only in dark mode, where each finished page gets a script that
            // turns the body text light grey against the transparent background.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    view.loadUrl("javascript:document.body.style.setProperty(\"color\", \"lightgrey\");");
                }
            });
        }
        Q1(true);


        AppUtils.setupToolbar(rootView,E1(),title);

        return rootView;
    }

    @Override
    public void K0() {
        try {
            // Any exception here is logged and reported instead of rethrown, so the superclass
            // call below still runs.
            Objects.requireNonNull(((MainActivity) E1()).Q()).k();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("ShowHTML - showHtml Detach - " + e);
            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }

        super.K0();
    }

    @Override
    public boolean Q0(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menuitem_fontsize) {

            // The three buttons map to stored size steps 0, 3 and 6. All three button colours are
            // the same.
            new f_2.d_2(context)
                    .G("Font Size")
                    .h("Choose your preferred font size")
                    .A(ContextCompat.getColor(context, R.color.PastelRed))
                    .q(ContextCompat.getColor(context, R.color.PastelRed))
                    .u(ContextCompat.getColor(context, R.color.PastelRed))
                    .D("Normal Size")
                    .t("Larger Size")
                    .w("Largest Size")
                    .z((dialog, which) -> {
                        setNormalSize(dialog,which);
                    })
                    .x((dialog, which) -> {
                        setLargerSize(dialog,which);
                    })
                    .y((dialog, which) -> {
                        setLargestSize(dialog,which);
                    })
                    .k(Objects.requireNonNull(ResourcesCompat.getDrawable(E1().getResources(),R.drawable.icon_size,null)))
                    .p(50)
                    .E();

        }

        return super.Q0(item);
    }

}
