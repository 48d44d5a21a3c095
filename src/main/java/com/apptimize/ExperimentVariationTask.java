/*
 * Records a forced variation for one experiment when run, storing variationMethodName under
 * experimentName in Apptimize.forcedVariants.
 */
package com.apptimize;

final class ExperimentVariationTask implements Runnable {
    final String experimentName;
    final String variationMethodName;
    /**
     * Verbose log message, decoded once at class load.
     */
    private static final String TAG;

    // Decodes the XOR-obfuscated tag.
    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int index = 0;
        // A one-character string is decoded before the length check.
        boolean decodeNext = length == 1;
        // Decodes each character exactly once by XOR with a five-step key cycle; index 5 wraps
        // back to case 0, which uses key 44.
        while (true) {
            if (decodeNext) {
                int key;
                switch (index % 5) {
                    case 0:
                        key = 44;
                        break;
                    case 1:
                        key = 99;
                        break;
                    case 2:
                        key = 10;
                        break;
                    case 3:
                        key = 117;
                        break;
                    default:
                        key = 115;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
                decodeNext = false;
                continue;
            }
            if (length <= index) {
                break;
            }
            decodeNext = true;
        }
        TAG = new String(chars).intern();
    }

    ExperimentVariationTask(String experimentName, String variationMethodName) {
        super();
        this.experimentName = experimentName;
        this.variationMethodName = variationMethodName;
    }

    @Override
    public void run() {
        // The put runs when Apptimize.state is null or its log call returns false; a true result
        // from log skips it. A later task for the same experimentName overwrites the earlier
        // variation.
        if (Apptimize.state == null || !Apptimize.state.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, TAG)) {
            Apptimize.forcedVariants.put(this.experimentName, this.variationMethodName);
        }
    }
}
