/*
 * Shows a bundled HTML asset in a WebView and lets the user pick one of three text sizes from an
 * options-menu dialog. onCreateView reads the file name and title from the fragment arguments, may
 * add a banner, and calls loadContent. Each size choice stores a step count under "htmlsize" and
 * calls loadContent again, which turns that step into a text zoom percentage. In dark mode, forced
 * dark is switched on and each finished page gets its body text recoloured by script. On detach,
 * the host activity's action bar is hidden.
 */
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
import androidx.fragment.app.Fragment;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Objects;

/**
 * Shows one bundled HTML asset, named by the "filename" argument, in a WebView at a text size
 * the user picks and that is kept under the "htmlsize" key.
 */
public class ShowHTMLFragment extends Fragment {

    /**
     * Taken from the inflated root view, so it stays null until onCreateView has run; used for
     * stored key data, colours and the dialog.
     */
    private Context context;
    private WebView webView;
    /**
     * Asset path under the assets folder, or the special value "reflections", which opens an
     * outside page instead of loading into the WebView.
     */
    private String fileName;
    private View rootView;

    /**
     * Runs three seconds after the options menu is built, pointing the tip at the
     * textViewDuffFilter view.
     */
    private void showFontSizeTip() {
        _Functions.showTip(context,rootView.findViewById(R.id.textViewDuffFilter),"Text size can be changed here");
    }

    /**
     * The three setters store steps 0, 3 and 6, which loadContent turns into zooms of 100, 130 and
     * 160 percent.
     */
    private void setNormalSize(MaterialDialog dialog, DialogAction which) {
        _Functions.setKeyDataInt(context,"htmlsize",0);
        loadContent();
    }
    private void setLargerSize(MaterialDialog dialog, DialogAction which) {
        _Functions.setKeyDataInt(context,"htmlsize",3);
        loadContent();
    }
    private void setLargestSize(MaterialDialog dialog, DialogAction which) {
        _Functions.setKeyDataInt(context,"htmlsize",6);
        loadContent();
    }
    private void loadContent() {
        // For "reflections", every call, including each size choice, launches a view intent
        // instead of touching the WebView.
        if (fileName.equals("reflections")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.aa.org/pages/en_US/daily-reflection")));
        } else {
            // Each stored size step adds 10% to the text zoom
            int textZoom = _Functions.getKeyDataInt(context, "htmlsize") * 10 + 100;
            // For example, a stored step of 3 gives 3 * 10 + 100 = 130, so text is drawn at 130
            // percent.
            webView.getSettings().setTextZoom(textZoom);

            // A transparent background lets the fragment's own layout colour show behind the page.
            webView.setBackgroundColor(Color.TRANSPARENT);
            // Loading the URL again is what redraws the page at a newly chosen zoom.
            webView.loadUrl("file:///android_asset/" + fileName);
        }
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) { inflater.inflate(R.menu.fontsize, menu);

        // The icon is wrapped before tinting so the tint applies, and the wrapped drawable is set
        // back on the item.
        Drawable menuIcon = DrawableCompat.wrap(menu.findItem(R.id.menuitem_fontsize).getIcon());
        DrawableCompat.setTint(menuIcon,ContextCompat.getColor(context,R.color.iconTintInverse));
        menu.findItem(R.id.menuitem_fontsize).setIcon(menuIcon);
        // The no-argument Handler posts to the looper of the calling thread, the main thread here.
        new Handler().postDelayed(() -> showFontSizeTip(),3000);



        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_show_html,container,false);

        context = rootView.getContext();
        webView = rootView.findViewById(R.id.wvHTML);

        // The arguments must carry "filename"; loadContent calls equals on it with no null check.
        fileName = getArguments().getString("filename");
        final String title = getArguments().getString("title");

        if (_Functions.canShowBanner(rootView.getContext(), "")) {
            final LinearLayout banner = rootView.findViewById(R.id.banner_container);
            _Functions.showAdvertBanner(rootView, webView, context, banner);
        }
        // The page load is started before the dark-mode settings and the page-finished hook below
        // are set.
        loadContent();

        if (WebViewFeature.isFeatureSupported("FORCE_DARK") && _Functions.isDarkMode(context)) {
            // Force dark mode on
            WebSettingsCompat.setForceDark(webView.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
            // JavaScript is enabled only in this branch because the javascript: URL run in
            // onPageFinished needs it.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Runs after every finished load, so reloads from size changes are recoloured
                    // too.
                    view.loadUrl("javascript:document.body.style.setProperty(\"color\", \"lightgrey\");");
                }
            });
        }
        // Without this call, onCreateOptionsMenu is not invoked and the size item never appears.
        setHasOptionsMenu(true);


        _Functions.setupExtraLightToolbar(rootView,requireActivity(),title);

        return rootView;
    }

    @Override
    public void onDetach() {
        try {
            // A host that is not MainActivity, or a missing action bar, throws here; the catch
            // logs and records it, so detaching still goes on to super.onDetach.
            Objects.requireNonNull(((MainActivity) requireActivity()).getSupportActionBar()).hide();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("ShowHTML - showHtml Detach - " + e);
            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }

        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menuitem_fontsize) {

            // Positive, negative and neutral buttons map to normal, larger and largest sizes.
            new MaterialDialog.Builder(context)
                    .title("Font Size")
                    .content("Choose your preferred font size")
                    .positiveColor(ContextCompat.getColor(context, R.color.PastelRed))
                    .negativeColor(ContextCompat.getColor(context, R.color.PastelRed))
                    .neutralColor(ContextCompat.getColor(context, R.color.PastelRed))
                    .positiveText("Normal Size")
                    .negativeText("Larger Size")
                    .neutralText("Largest Size")
                    .onPositive((dialog, which) -> {
                        setNormalSize(dialog,which);
                    })
                    .onNegative((dialog, which) -> {
                        setLargerSize(dialog,which);
                    })
                    .onNeutral((dialog, which) -> {
                        setLargestSize(dialog,which);
                    })
                    .icon(Objects.requireNonNull(ResourcesCompat.getDrawable(requireActivity().getResources(),R.drawable.icon_size,null)))
                    .maxIconSize(50)
                    .show();

        }

        // Returns the superclass result whether or not the size item was handled here.
        return super.onOptionsItemSelected(item);
    }

}
