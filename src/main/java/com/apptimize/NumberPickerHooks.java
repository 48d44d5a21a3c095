/*
 * Adds two integer bindings for NumberPicker to a property reader, each pairing a name from the
 * decoded table with a new SetterHook and a method found on NumberPicker with an int parameter.
 * The table is decoded once, when the class loads.
 */
package com.apptimize;

import android.os.Build;
import android.widget.NumberPicker;

public class NumberPickerHooks {
    private static final String[] strings;
    static {
        String[] buffer = new String[4];
        buffer[0] = decode("");
        buffer[1] = decode("");
        buffer[2] = decode("");
        buffer[3] = decode("");

        strings = buffer;
    }

    // Reverses the XOR obfuscation of the string constants
    private static String decode(String encoded) {
        // Uses the same five-position cycling XOR as the tracker's decode with different keys, so
        // applying it twice restores the input.
        char[] chars = encoded.toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            int key;
            switch (pos % 5) {
                case 0:
                    key = 118;
                    break;
                case 1:
                    key = 62;
                    break;
                case 2:
                    key = 39;
                    break;
                case 3:
                    key = 28;
                    break;
                default:
                    key = 63;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ key);
        }
        return new String(chars).intern();
    }

    public static void registerNumberPicker(PropertyReader p) {
        // NumberPicker exists from API level 11 (HONEYCOMB) on; on older devices the reader is
        // left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            p.add(BindingKey.create(strings[0], BindingValueType.INTEGER, new SetterHook(), MethodFinder.find(NumberPicker.class, int.class, strings[1])));
            p.add(BindingKey.create(strings[3], BindingValueType.INTEGER, new SetterHook(), MethodFinder.find(NumberPicker.class, int.class, strings[2])));
        }
    }
}
