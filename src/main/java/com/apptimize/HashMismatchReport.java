/*
 * A report that is itself a HashMap. The constructor keeps its arguments in fields and also puts
 * them, together with one fixed value, under keys taken from a string table built once at class
 * load.
 */
package com.apptimize;

import java.util.Arrays;
import java.util.HashMap;

class HashMismatchReport extends HashMap<String, Object> {

    private static final String[] strings;
    static {
        String[] encoded = new String[7];
        encoded[2]="";
        encoded[1]="";
        encoded[0]="";
        encoded[4]="";
        encoded[3]="";
        encoded[6]="";
        encoded[5]="";

        // Decodes the obfuscated string table in place
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();

            // Each char is XORed with one of five key chars picked by its position mod 5; for
            // example, position 7 gives 7 % 5 = 2, which selects 'C'.
            for (int pos = 0; pos < chars.length; pos++) {
                switch (pos % 5) {
                    case 0:
                        chars[pos] = (char)(((int)chars[pos]) ^ 'N');
                        break;
                    case 1:
                        chars[pos] = (char)(((int)chars[pos]) ^ '{');
                        break;
                    case 2:
                        chars[pos] = (char)(((int)chars[pos]) ^ 'C');
                        break;
                    case 3:
                        chars[pos] = (char)(((int)chars[pos]) ^ '\r');
                        break;
                    default:
                        chars[pos] = (char)(((int)chars[pos]) ^ 'P');
                }
            }

            // Interning lets equal table strings share a single instance.
            encoded[index] = (new String(chars)).intern();
        }
        strings = encoded;
    }

    final MessengerHub hub;

    final String providerName;
    final String actionName;
    final Object[] args;

    final long msgChecksum;
    final long myChecksum;

    HashMismatchReport(MessengerHub hub, String providerName, String actionName, Object[] args, long msgChecksum, long myChecksum) {
        this.hub = hub;
        this.providerName = providerName;
        this.actionName = actionName;
        this.args = args;

        this.msgChecksum = msgChecksum;
        this.myChecksum = myChecksum;
        // The entry values are a fixed table string, the two names as given, args rendered by
        // Arrays.toString (null gives the text null, and {1, x} gives [1, x]), and both checksums
        // boxed as Long.
        put(strings[4], strings[0]);
        put(strings[5], this.providerName);
        put(strings[2], this.actionName);
        put(strings[6], Arrays.toString(this.args));
        put(strings[3], this.msgChecksum);
        put(strings[1], this.myChecksum);
    }
}
