/*
 * Shows content to share and wires the share button. With a "shareText" argument it renders that
 * text in a WebView and shares it through MainActivity.share; otherwise it displays
 * images/image.png from the cache directory and shares it through an ACTION_SEND chooser. A banner
 * ad is added when _Functions.canShowBanner allows it.
 */
package com.fenlaro.aa12steptoolkit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;

public class ShareContentFragment extends Fragment {

    private String shareText;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
       View rootView = inflater.inflate(R.layout.fragment_share,container, false);
       Context context = rootView.getContext();

       _Functions.setupExtraLightToolbar(rootView, requireActivity(), "Content Sharer");

       WebView view = rootView.findViewById(R.id.wvHTML);

       if(getArguments() != null && getArguments().containsKey("shareText")){
           shareText = getArguments().getString("shareText");
           // A key present with a null value becomes empty text, so the replace below cannot fail.
           if(shareText == null)
               shareText = "";

            // Newlines become <br/> so line breaks survive HTML rendering.
            String content = shareText.replace("\n", "<br/>");
            view.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);

            rootView.findViewById(R.id.buttonShare).setOnClickListener(this::onShareTextClicked);
       }else{
           File imagePath = new File(context.getCacheDir(), "images");
           File file = new File(imagePath, "image.png");

           // The authority must match a FileProvider declared for the app; the content URI lets
           // the receiving app read the file without a file path.
           Uri uri = FileProvider.getUriForFile(context, "com.fenlaro.aa12steptoolkit.fileprovider", file);
           // If no URI comes back, the share button gets no listener and tapping it does nothing.
           if(uri != null) {
               Intent intent = new Intent();
               intent.setAction(Intent.ACTION_SEND);
               // Grants the chosen app read access to the content URI for this intent.
               intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
               intent.setDataAndType(uri, context.getContentResolver().getType(uri));
               intent.putExtra(Intent.EXTRA_STREAM, uri);
               // remember to add a link to get the app!
               String text = "\n\n------------\n\nhttps://share.example";
               intent.putExtra(Intent.EXTRA_TEXT, text);
               rootView.findViewById(R.id.buttonShare).setOnClickListener(v -> onShareImageClicked(intent, v));
           }

           // The CSS scales the image down to the WebView's width while keeping its aspect ratio.
           String content = "<html><head><style> img { display: block; max-width: 100%; height: auto; } </style>\n" +
                   "\n" +
                   "</head><body align=center> <img  " +
                   "src=\"file:///" + file.getPath() + "\"> " +
                   "</body></html>";
           view.loadDataWithBaseURL("",content, "text/html","utf-8","");
       }


       // check if we should show banner ads
       boolean show_banners = _Functions.canShowBanner(rootView.getContext(),"");
       if(show_banners)
       {
           LinearLayout adContainer = rootView.findViewById(R.id.banner_container);
           _Functions.showAdvertBanner(rootView, view, context, adContainer);
       }

       return rootView;

    }

    private void onShareTextClicked(View v) {
        ((MainActivity)requireActivity()).share("12 Step Toolkit", shareText + "\n\n------------\n\nhttps://share.example");
    }

    private void onShareImageClicked(Intent intent, View v) {
        startActivity(Intent.createChooser(intent, "Choose an app"));
    }
}
