package me.dm7.barcodescanner.core;

public final class R {
    public static final class attr {
        public static final int shouldScaleToFill = 2130771968;
    }

    public static final class color {
        public static final int viewfinder_border = 2131165254;
        public static final int viewfinder_laser = 2131165255;
        public static final int viewfinder_mask = 2131165256;
    }

    public static final class id {
        public static final int camera_preview = 2131231060;
        public static final int view_finder_view = 2131231061;
    }

    public static final class integer {
        public static final int viewfinder_border_length = 2131361799;
        public static final int viewfinder_border_width = 2131361800;
    }

    public static final class layout {
        public static final int merge_camera_preview_view_finder = 2130903184;
    }

    public static final class styleable {
        public static final int[] BarcodeScannerView = { attr.shouldScaleToFill };
        public static final int BarcodeScannerView_shouldScaleToFill = 0;
    }
}
