package stream.customalert;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * Stand-in for CustomAlertDialogue (stream.customalert, not served here). The SELECTOR style is a
 * dialog listing the given items; the item tapped goes to the item click listener, which
 * dismisses the dialog through getInstance(). The dialog is shown over the given decor view's
 * window.
 */
public class CustomAlertDialogue {

    public enum Style {SELECTOR}

    private static CustomAlertDialogue instance;

    private final AlertDialog dialog;

    private CustomAlertDialogue(Builder builder) {
        Context context = builder.decorView != null ? builder.decorView.getContext() : builder.context;
        ListView list = new ListView(context);
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, builder.others));
        list.setOnItemClickListener(builder.onItemClickListener);
        dialog = new AlertDialog.Builder(context).setView(list).create();
    }

    /** The dialogue last built. */
    public static CustomAlertDialogue getInstance() {
        return instance;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public static class Builder {
        private final Context context;
        private Style style;
        private List<String> others;
        private AdapterView.OnItemClickListener onItemClickListener;
        private View decorView;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setStyle(Style style) {
            this.style = style;
            return this;
        }

        /** The items the selector lists. */
        public Builder setOthers(List<String> others) {
            this.others = others;
            return this;
        }

        public Builder setOnItemClickListener(AdapterView.OnItemClickListener listener) {
            this.onItemClickListener = listener;
            return this;
        }

        public Builder setDecorView(View decorView) {
            this.decorView = decorView;
            return this;
        }

        public CustomAlertDialogue build() {
            instance = new CustomAlertDialogue(this);
            return instance;
        }
    }
}
