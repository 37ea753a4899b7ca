/*
 * Builds and shows the consent dialog in code, with a title, a text that holds two tappable links
 * and two buttons. Settings go into one shared instance through chained setters, and create must
 * come after them, since it reads the sure label and the message when it builds the text. Taps on
 * the links call userClick or termsClick. Each button first dismisses the dialog, then calls
 * sureClick or cancleClick. The dialog cannot be cancelled, so only a button closes it.
 */
package com.galnelio.supercube.ui;

import android.app.Activity;
import android.app.Dialog;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

// The first-run privacy consent dialog
public class PrivateDialog {

    public interface OnTipItemClickListener {
        void cancleClick();

        void sureClick();

        void userClick();

        void termsClick();
    }

    /**
     * One instance for the whole process, so values set for an earlier create stay in place for
     * the next one unless they are set again.
     */
    private static final PrivateDialog instance = new PrivateDialog();
    /**
     * An empty message makes create use its built-in lead-in text.
     */
    private String message = "";
    private String sure = "";
    private String cancle = "";
    private OnTipItemClickListener listener;
    private Dialog tipDialog;

    public static PrivateDialog getInstace() {
        return instance;
    }

    public PrivateDialog message(String message) {
        this.message = message;
        return this;
    }

    public PrivateDialog sure(String sure) {
        this.sure = sure;
        return this;
    }

    public PrivateDialog cancle(String cancle) {
        this.cancle = cancle;
        return this;
    }

    public PrivateDialog setOnTipItemClickListener(OnTipItemClickListener listener) {
        this.listener = listener;
        return this;
    }

    public Dialog getTipDialog() {
        return tipDialog;
    }

    /**
     * Each call builds a new layout and replaces tipDialog. The listener is read only on a tap,
     * but it must be set by then.
     */
    public void create(Activity activity) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 40, 48, 24);

        TextView title = new TextView(activity);
        title.setText("用户协议与隐私政策");
        title.setTextSize(18);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.addView(title);

        // The message replaces only the lead-in. The two links and the closing sentence are always
        // appended after it.
        SpannableStringBuilder text = new SpannableStringBuilder(message.isEmpty()
                ? "感谢您选择本游戏！我们非常重视您的个人信息和隐私保护。在您使用本游戏前，请仔细阅读并充分理解" : message);
        appendLink(text, "《用户协议》", true);
        text.append("和");
        appendLink(text, "《隐私政策》", false);
        // The closing sentence quotes the sure label, so the text names the same word as the agree
        // button.
        text.append("。如您同意，请点击“" + sure + "”开始接受我们的服务。");
        TextView content = new TextView(activity);
        content.setText(text);
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpans.
        content.setMovementMethod(LinkMovementMethod.getInstance());
        content.setPadding(0, 24, 0, 24);
        layout.addView(content);

        tipDialog = new Dialog(activity);
        layout.addView(button(activity, sure, true));
        layout.addView(button(activity, cancle, false));
        // Android requires the window feature to be requested before the content view is set.
        tipDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        tipDialog.setContentView(layout);
        // Back presses and taps outside do not dismiss it.
        tipDialog.setCancelable(false);
        tipDialog.show();
    }

    /**
     * The span covers just the label: with 40 characters before it and a 6-character label, it
     * runs from 40 to 46. With EXCLUSIVE_EXCLUSIVE, text appended later is not part of the link.
     */
    private void appendLink(SpannableStringBuilder text, String label, final boolean user) {
        int start = text.length();
        text.append(label);
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (user)
                    listener.userClick();
                else
                    listener.termsClick();
            }
        }, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private Button button(Activity activity, String label, final boolean agree) {
        Button button = new Button(activity);
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button dismisses whatever tipDialog holds at tap time, before the listener
                // runs.
                tipDialog.dismiss();
                if (agree)
                    listener.sureClick();
                else
                    listener.cancleClick();
            }
        });
        return button;
    }
}
