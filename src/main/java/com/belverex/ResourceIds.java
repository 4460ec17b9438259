/*
 * Holds the attribute array that Graphic2dRenderView passes to obtainStyledAttributes, and the
 * index constants it uses to read the resulting TypedArray.
 */
package com.belverex;

public final class ResourceIds {

    public static final class Styleable {

        /**
         * Each index constant below is a position in this array, so entries and constants must be
         * reordered or added together; otherwise a read returns another attribute's value.
         */
        public static final int[] Graphic2dRenderView = {
                0x7f030035, 0x7f030046, 0x7f030047, 0x7f030055,
                0x7f0300ba, 0x7f03012f, 0x7f030135, 0x7f0301bc,
                0x7f0301bd, 0x7f0301be, 0x7f0301bf, 0x7f0301cb,
                0x7f0301cc
        };

        public static final int Graphic2dRenderView_backgroundColor = 0;
        public static final int Graphic2dRenderView_bufferHeight = 1;
        public static final int Graphic2dRenderView_bufferWidth = 2;
        public static final int Graphic2dRenderView_cameraZ = 3;
        public static final int Graphic2dRenderView_focusedZ = 4;
        public static final int Graphic2dRenderView_maxCameraZ = 5;
        public static final int Graphic2dRenderView_minCameraZ = 6;
        public static final int Graphic2dRenderView_viewportHeight = 7;
        public static final int Graphic2dRenderView_viewportWidth = 8;
        public static final int Graphic2dRenderView_viewportX = 9;
        public static final int Graphic2dRenderView_viewportY = 10;
        public static final int Graphic2dRenderView_worldHeight = 11;
        public static final int Graphic2dRenderView_worldWidth = 12;
    }
}
