/*
 * Builds a title-less, non-cancelable dialog from the self_dialog layout and keeps its title,
 * message and two button views. Both button setters go through setButton, which either hides the
 * button for DIALOG_BUTTON_NONE or shows it with the text and click handler. setFlipButton
 * reorders the yes button within the row the two buttons share.
 */
package com.seldalia.play68appsdk.classes;

import android.app.Activity;
import android.app.Dialog;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.seldalia.play68appsdk.R;

/**
 * The SDK's own dialog: a title, a message (plain or Spanned, links clickable) and up to two buttons.
 * A button whose text is Constants.DIALOG_BUTTON_NONE is hidden.
 */
public class SelfDialog extends Dialog {
    private final TextView titleView;
    private final TextView messageView;
    private final Button yesButton;
    private final Button noButton;

    public interface onYesOnclickListener {
        void onYesClick();
    }

    public interface onNoOnclickListener {
        void onNoClick();
    }

    public SelfDialog(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.self_dialog);
        // Not cancelable by default; PPAlert calls setCancelable afterwards to change this per
        // dialog.
        setCancelable(false);
        titleView = findViewById(R.id.self_dialog_title);
        messageView = findViewById(R.id.self_dialog_message);
        yesButton = findViewById(R.id.self_dialog_yes);
        noButton = findViewById(R.id.self_dialog_no);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
        // LinkMovementMethod makes links inside a Spanned message respond to taps.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setYesOnclickListener(String text, onYesOnclickListener listener) {
        // A null listener leaves the button shown with no click handler, so tapping it does
        // nothing, not even dismiss the dialog.
        setButton(yesButton, text, listener == null ? null : v -> listener.onYesClick());
    }

    public void setNoOnclickListener(String text, onNoOnclickListener listener) {
        setButton(noButton, text, listener == null ? null : v -> listener.onNoClick());
    }

    private void setButton(Button button, String text, View.OnClickListener listener) {
        if (Constants.DIALOG_BUTTON_NONE.equals(text)) {
            button.setVisibility(View.GONE);
            return;
        }
        // Visibility is set back explicitly, since an earlier call may have hidden this button.
        button.setVisibility(View.VISIBLE);
        button.setText(text);
        button.setOnClickListener(listener);
    }

    /**
     * The yes button stands left of the no button by default; flipped, it stands right.
     */
    public void setFlipButton(boolean flip) {
        ViewGroup row = (ViewGroup) yesButton.getParent();
        row.removeView(yesButton);
        // Index 0 puts yes first. The child count taken after removal puts it last, so in the
        // two-button row a flip of true gives no, yes.
        row.addView(yesButton, flip ? row.getChildCount() : 0);
    }
}
