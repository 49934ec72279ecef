// Stand-in for com.smarttop.library's BottomDialog, which no registry serves: a full-width dialog
// at the bottom of the screen holding an AddressSelector. Colours are given as colour resource ids.
package com.smarttop.library.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

public class BottomDialog extends Dialog {

    private final AddressSelector selector;

    public BottomDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        selector = new AddressSelector(context);
        setContentView(selector);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    public void setOnAddressSelectedListener(OnAddressSelectedListener listener) {
        selector.addressListener = listener;
    }

    public void setDialogDismisListener(AddressSelector.OnDialogCloseListener listener) {
        selector.closeListener = listener;
    }

    public void setSelectorAreaPositionListener(AddressSelector.onSelectorAreaPositionListener listener) {
        selector.positionListener = listener;
    }

    /** Text size of tabs and list, in sp. */
    public void setTextSize(float sp) {
        selector.textSize = sp;
        selector.refresh();
    }

    public void setIndicatorBackgroundColor(int colorRes) {
        selector.indicatorColor = getContext().getColor(colorRes);
        selector.refresh();
    }

    public void setTextSelectedColor(int colorRes) {
        selector.selectedColor = getContext().getColor(colorRes);
        selector.refresh();
    }

    public void setTextUnSelectedColor(int colorRes) {
        selector.unselectedColor = getContext().getColor(colorRes);
        selector.refresh();
    }
}
