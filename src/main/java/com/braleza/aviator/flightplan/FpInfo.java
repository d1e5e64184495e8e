package com.braleza.aviator.flightplan;

import com.braleza.aviator.R;

/**
 * What the main screen's distance and time views show. Config stores the ordinal, so the order
 * must stay as it is.
 */
public enum FpInfo {
    NEXT_TP(R.string.fp_label_dist_next_tp, R.string.fp_label_time_next_tp, 0xff00ff00),
    DESTINATION(R.string.fp_label_dist_destination, R.string.fp_label_time_destination, 0xffffff66),
    HOME(R.string.fp_label_dist_home, R.string.fp_label_time_home, 0xffff8080);

    public final int distLabelStringId;
    public final int timeLabelStringId;
    public final int color;

    FpInfo(int distLabelStringId, int timeLabelStringId, int color) {
        this.distLabelStringId = distLabelStringId;
        this.timeLabelStringId = timeLabelStringId;
        this.color = color;
    }

    /**
     * Cycles through the constants in declaration order and wraps around, so HOME is followed by
     * NEXT_TP.
     */
    public FpInfo next() {
        return values()[(this.ordinal() + 1) % values().length];
    }
}
