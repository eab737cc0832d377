/*
 * Shows a bundled HTML asset in a WebView. The asset's file name and the toolbar title come from
 * the fragment arguments "filename" and "title", which must both be present. A font-size dialog
 * stores a level in "htmlsize" (0, 3 or 6), and refreshUI turns that level into the WebView's text
 * zoom and reloads the asset. For the special name "reflections", refreshUI opens an external web
 * page instead of loading an asset. A banner is added only when _Functions.canShowBanner allows
 * it, and onDetach hides the action bar that setupToolbar installed.
 */
package com.fenlaro.aa12steptoolkit;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

public class ShowHTML extends Fragment {

    private static final String TAG = "ShowHTML";

    private Context mContext;
    private View root;
    private String title;
    private WebView webView;
    private String fileName;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.fragment_show_html, container, false);
        mContext = root.getContext();

        webView = root.findViewById(R.id.wvHTML);

        // getArguments() is dereferenced directly, so this fragment must be created with an
        // arguments bundle.
        fileName = getArguments().getString("filename");

        title = getArguments().getString("title");

        // Setup Toolbar

        setupToolbar(title);

        if (_Functions.canShowBanner(root.getContext(), "")) {
            LinearLayout ll = root.findViewById(R.id.banner_container);
            _Functions.showAdvertBanner(root, webView, mContext, ll);
        }

        ImageView imageViewSize = root.findViewById(R.id.imageViewSize);
        imageViewSize.setVisibility(View.VISIBLE);

        // OnClick Change Size

        imageViewSize.setOnClickListener(v -> new MaterialDialog.Builder(mContext)
                .title("Font Size")
                .content("Choose your preferred font size")
                .backgroundColor(Color.WHITE)
                .contentColor(getResources().getColor(R.color.coal))
                .positiveColor(getResources().getColor(R.color.PastelRed))
                .negativeColor(getResources().getColor(R.color.PastelRed))
                .neutralColor(getResources().getColor(R.color.PastelRed))
                .positiveText("Normal Size")
                .negativeText("Larger Size")
                .neutralText("Largest Size")
                .onPositive((dialog, which) -> {
                    // Each dialog button stores a size level and reloads straight away so the new
                    // zoom takes effect.
                    _Functions.setKeyDataInt(mContext, "htmlsize", 0);
                    refreshUI();
                })

                .onNegative((dialog, which) -> {
                    _Functions.setKeyDataInt(mContext, "htmlsize", 3);
                    refreshUI();
                })

                .onNeutral((dialog, which) -> {
                    _Functions.setKeyDataInt(mContext, "htmlsize", 6);
                    refreshUI();
                })

                .icon(getResources().getDrawable(R.drawable.v_font_size))
                .maxIconSize(50)
                .show());

        refreshUI();

        // Tip Popup Show

        _Functions.showTip(mContext, imageViewSize, "Change font size from here");

        return root;
    }

    /**
     * Runs once at creation and again after each font-size choice. For "reflections", every call
     * starts a new view intent.
     */
    private void refreshUI() {

        // Check if Reflections

        if (fileName.equals("reflections")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.aa.org/pages/en_US/daily-reflection")));
        } else {
            // The stored level times 10 is added to 100 percent. For example, level 3 gives 30, so
            // the zoom is 130; level 6 gives 160.
            int textZoom = _Functions.getKeyDataInt(mContext, "htmlsize") * 10;
            textZoom = 100 + textZoom;

            webView.getSettings().setTextZoom(textZoom);
            // The file name is resolved relative to the app's assets folder.
            webView.loadUrl("file:///android_asset/" + fileName);
        }

    }

    @Override
    public void onDetach() {
        try {
            // The action bar was set up by setupToolbar. Any failure while hiding it, including a
            // missing activity or action bar, is logged to Crashlytics instead of being thrown,
            // and detaching carries on.
            Objects.requireNonNull(((MainActivity) Objects.requireNonNull(getActivity())).getSupportActionBar()).hide();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("ShowHTML - showHtml Detach - " + e.toString());
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        super.onDetach();
    }

    private void setupToolbar(String title) {

        TextView textViewTitleToolBarLight = root.findViewById(R.id.textViewTitleToolBarLight);

        // The bottom navigation is always hidden while this screen is open.
        EventBus.getDefault().post(new MessageEvent("BOTTOM_NAV_HIDE", "", new Bundle()));

        Toolbar toolbarHome = root.findViewById(R.id.toolbar);
        // The built-in title is cleared because the title is shown in a separate TextView.
        toolbarHome.setTitle("");
        ((MainActivity) getActivity()).setSupportActionBar(toolbarHome);
        Objects.requireNonNull(((MainActivity) getActivity()).getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        textViewTitleToolBarLight.setText(title);

        // Change navigation icon color

        Objects.requireNonNull(toolbarHome.getNavigationIcon()).setColorFilter(getResources().getColor(R.color.coal), PorterDuff.Mode.SRC_ATOP);
    }

}
