package com.apptimize;

import android.view.View;

public class ViewIndexTarget extends ViewTracker {
    private static final String lookupKey;

    static {
        String encryptedString = "",
                result = encryptedString;
        int len = result.length();
        char[] chars = result.toCharArray();
        do {
            for (int i = 0; i < len; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 90;
                        break;
                    case 1:
                        mask = 99;
                        break;
                    case 2:
                        mask = 60;
                        break;
                    case 3:
                        mask = 82;
                        break;
                    default:
                        mask = 38;
                        break;
                }
                chars[i] ^= mask;
            }
            result = new String(chars).intern();
        } while (false);
        lookupKey = result;
    }

    /**
     * Create a new ViewIndexTarget with the given <code>relativeIndex</code> for the given <code>view</code>.
     *
     * @param view          the {@link android.view.View} which is this target
     * @param dataHost      the data host passed on to {@link com.apptimize.ViewTracker}
     * @param relativeIndex index used to build the path of this target
     * @param manager       the manager this target belongs to
     */
    public ViewIndexTarget(View view, TrackableHolder dataHost, Integer relativeIndex, ViewTrackerManager manager) {
        super(view, dataHost, null, manager);
        this.relativeIndex = relativeIndex;
        refreshState();
    }

    public void setIndex(Integer index) {
        this.relativeIndex = index;
        refreshState();
    }

    @Override
    protected AttributeMap createPath(View view) {
        return TargetFactory.create(view.getClass(), lookupKey, relativeIndex);
    }

    private Integer relativeIndex;
}
