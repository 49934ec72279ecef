// Stand-in for ShareSDK's OnekeyShare share grid (MobTech's sign-in/share service, which no registry
// serves). ShareSDK's own platforms are not here, so nothing is ever shared through them: show()
// lists only the custom entries (setCustomerLogo) in a dialog, a tap runs the entry's listener, and
// a dialog closed without a choice, or one with no entries, is reported to the callback as
// cancelled. Text, paths, hidden platforms, SSO and silent mode only matter to the missing platforms
// and are ignored. The context given to show() must be able to show a dialog (an Activity).
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import java.util.ArrayList;
import java.util.List;

public class OnekeyShare {
    private static class Logo {
        final Bitmap icon;
        final String label;
        final View.OnClickListener listener;

        Logo(Bitmap icon, String label, View.OnClickListener listener) {
            this.icon = icon;
            this.label = label;
            this.listener = listener;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    private final List<Logo> logos = new ArrayList<>();
    private PlatformActionListener callback;

    public void setCustomerLogo(Bitmap icon, String label, View.OnClickListener listener) {
        logos.add(new Logo(icon, label, listener));
    }

    /** The methods below up to setCallback only matter to ShareSDK's platforms, which are not here. */
    public void addHiddenPlatform(String name) {
    }

    public void disableSSOWhenAuthorize() {
    }

    public void setText(String text) {
    }

    public void setImagePath(String imagePath) {
    }

    public void setFilePath(String filePath) {
    }

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    public void setSilent(boolean silent) {
    }

    public void show(final Context context) {
        if (logos.isEmpty()) {
            cancelled();
            return;
        }
        ArrayAdapter<Logo> adapter = new ArrayAdapter<Logo>(context, android.R.layout.select_dialog_item,
                android.R.id.text1, logos) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                Bitmap icon = getItem(position).icon;
                view.setCompoundDrawablesWithIntrinsicBounds(icon == null ? null
                        : new BitmapDrawable(context.getResources(), icon), null, null, null);
                return view;
            }
        };
        final View[] chosen = new View[1];
        new AlertDialog.Builder(context)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        chosen[0] = new View(context);
                        logos.get(which).listener.onClick(chosen[0]);
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (chosen[0] == null) {
                            cancelled();
                        }
                    }
                })
                .show();
    }

    private void cancelled() {
        if (callback != null) {
            callback.onCancel(new Platform(""), Platform.ACTION_SHARE);
        }
    }
}
