/*
 * Turns a loosely written color string into an eight-character string with the alpha pair in
 * front, and applies one foreground color to a character range of a TextView's text.
 * normalizeColor expands short forms and pads other lengths; setColoredText is independent of it.
 */
package com.bririrex.app.ui.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

public class ColorUtils {
    /**
     * Null, and any length other than 3 to 8 after stripping, gives "00000000". The hex digits
     * themselves are never checked.
     */
    public static String normalizeColor(String color) {
        if (color == null) {
            return "00000000";
        }
        
        int i = 0;
        // replace removes every occurrence, not only a leading prefix, so "#0x12#3" becomes "123".
        color = color.replace("0x", "");
        color = color.replace("#", "");
        
        int len = color.length();
        StringBuilder colorBuiler = new StringBuilder();
        switch(len) {
        // Shorthand RGB: each digit is doubled behind an opaque "ff", so "#abc" becomes
        // "ffaabbcc".
        case 3: { 
            colorBuiler.append("ff");
            for (i = 0; i < 3; i++) {
                colorBuiler.append(color.charAt(i));
                colorBuiler.append(color.charAt(i));
            }
            color = colorBuiler.toString();
            break;
        }
        // Shorthand ARGB: all four digits are doubled, so "abcd" becomes "aabbccdd".
        case 4: {
            for (i = 0; i < 4; i++) {
                colorBuiler.append(color.charAt(i));
                colorBuiler.append(color.charAt(i));
            }
            color = colorBuiler.toString();
            break;
        }
        case 8:
            break;
        case 6: {
            colorBuiler.append("ff");
            colorBuiler.append(color);
            color = colorBuiler.toString();
            break;
        }
        // Five digits get "ff0" in front, so "12345" becomes "ff012345".
        case 5: {
            colorBuiler.append("ff0");
            colorBuiler.append(color);
            color = colorBuiler.toString();
            break;
        }
        // Seven digits get one leading "0", so "1234567" becomes "01234567".
        case 7: {
            colorBuiler.append("0");
            colorBuiler.append(color);
            color = colorBuiler.toString();
            break;
        }
        default: {
            color = "00000000";
        }
        }
        
        return color;
    }
    
    public static void setColoredText(TextView view, String totalString,  int color, int startSel, int endSel){   
        SpannableString spanText = new SpannableString(totalString);
        // startSel and endSel are indices into totalString, with the end excluded.
        // INCLUSIVE_EXCLUSIVE means text later inserted at the start takes the color, while text
        // inserted at the end does not.
        spanText.setSpan(new ForegroundColorSpan(color), startSel, endSel, Spannable.SPAN_INCLUSIVE_EXCLUSIVE); 
        view.setText(spanText);
    } 
}
