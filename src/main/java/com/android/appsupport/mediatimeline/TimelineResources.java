/*
 * Groups fixed integer identifiers for views, layouts, drawables and styleable attributes into
 * nested constant classes shaped like an Android generated R class. Nothing here computes
 * anything; other code passes these values to resource lookups such as TimelineUtils.getDrawable.
 * Each Styleable array pairs with index constants that give positions within it, the layout
 * Android uses when reading attributes from a TypedArray.
 */
package com.android.appsupport.mediatimeline;

public final class TimelineResources {
    /**
     * These are compile-time constants, so Java inlines them into code that uses them; after
     * changing a value here, every user must be recompiled.
     */
    public static final class Id {
        public static final int center = 0x7f0800c3;
        public static final int end = 0x7f08010f;
        public static final int mtl_end_button = 0x7f0801b7;
        public static final int mtl_range_text = 0x7f0801b8;
        public static final int mtl_start_button = 0x7f0801b9;
        public static final int mtl_button_preview = 0x7f0801b6;
        public static final int start = 0x7f080248;

    }

    /**
     * Layout resource identifiers, referenced by the exact constant names shown.
     */
    public static final class Layout {
        public static final int mtl_timline_button_seekbar = 0x7f0b00c6;
        public static final int mtl_layout_test = 0x7f0b00c5;

    }

    /**
     * Drawable identifiers that can be passed to TimelineUtils.getDrawable, which returns null
     * instead of throwing when one cannot be loaded.
     */
    public static final class Drawable {
        public static final int mtl_ic_arrow_left = 0x7f07016d;
        public static final int mtl_ic_arrow_position = 0x7f07016e;
        public static final int mtl_ic_arrow_right = 0x7f07016f;
        public static final int mtl_ic_add_button = 0x7f07016c;
        public static final int mtl_ic_drag_mp3 = 0x7f070170;
        public static final int mtl_ic_remove_circle = 0x7f070171;
        public static final int mtl_ic_subtraction = 0x7f070172;

    }

    /**
     * Each attribute array is paired with index constants named Array_attribute, and an index is
     * that attribute's position in its array, so array entries and constants must be reordered
     * together or attribute reads pick up the wrong value.
     */
    public static final class Styleable {
        /**
         * Indices 0 through 13 cover all fourteen entries of the CircleBrushSeekBar array below;
         * for example, thumb_size at 13 is its last element.
         */
        public static final int CircleBrushSeekBar_mtl_brush_seek_background_color = 0;
        public static final int CircleBrushSeekBar_mtl_brush_seek_brush_color = 1;
        public static final int CircleBrushSeekBar_mtl_brush_seek_brush_gravity = 2;
        public static final int CircleBrushSeekBar_mtl_brush_seek_brush_max_size = 3;
        public static final int CircleBrushSeekBar_mtl_brush_seek_brush_min_size = 4;
        public static final int CircleBrushSeekBar_mtl_brush_seek_disable_touch_outside = 5;
        public static final int CircleBrushSeekBar_mtl_brush_seek_max = 6;
        public static final int CircleBrushSeekBar_mtl_brush_seek_progress = 7;
        public static final int CircleBrushSeekBar_mtl_brush_seek_progress_color = 8;
        public static final int CircleBrushSeekBar_mtl_brush_seek_show_brush = 9;
        public static final int CircleBrushSeekBar_mtl_brush_seek_stroke_color = 10;
        public static final int CircleBrushSeekBar_mtl_brush_seek_stroke_width = 11;
        public static final int CircleBrushSeekBar_mtl_brush_seek_thumb_gravity = 12;
        public static final int CircleBrushSeekBar_mtl_brush_seek_thumb_size = 13;
        /**
         * Fourteen attribute identifiers in the same order as the index constants above.
         */
        public static final int[] CircleBrushSeekBar = {
                0x7f03023d, 0x7f03023e, 0x7f03023f, 0x7f030240, 0x7f030241, 0x7f030242, 0x7f030243, 0x7f030244, 0x7f030245, 0x7f030246, 0x7f030247, 0x7f030248, 0x7f030249, 0x7f03024a
        };

        /**
         * Indices 0 to 2 match the three entries of the TimelineButton array.
         */
        public static final int TimelineButton_mtl_button_round_corner = 0;
        public static final int TimelineButton_mtl_button_selected_color = 1;
        public static final int TimelineButton_mtl_button_unselected_color = 2;
        public static final int[] TimelineButton = {
                0x7f03024b, 0x7f030250, 0x7f030251
        };

        /**
         * Indices 0 to 3 match the four entries of the TimelineButtonSeekBar array.
         */
        public static final int TimelineButtonSeekBar_mtl_button_seek_custom_layout = 0;
        public static final int TimelineButtonSeekBar_mtl_button_seek_round_corner = 1;
        public static final int TimelineButtonSeekBar_mtl_button_seek_selected_color = 2;
        public static final int TimelineButtonSeekBar_mtl_button_seek_unselected_color = 3;
        public static final int[] TimelineButtonSeekBar = {
                0x7f03024c, 0x7f03024d, 0x7f03024e, 0x7f03024f
        };

        /**
         * Indices 0 to 12 match the thirteen entries of the TimelineSeekBar array, with
         * auto_padding as its first element.
         */
        public static final int TimelineSeekBar_mtl_auto_padding = 0;
        public static final int TimelineSeekBar_mtl_drawable_end = 1;
        public static final int TimelineSeekBar_mtl_drawable_height = 2;
        public static final int TimelineSeekBar_mtl_drawable_position = 3;
        public static final int TimelineSeekBar_mtl_drawable_segment = 4;
        public static final int TimelineSeekBar_mtl_drawable_start = 5;
        public static final int TimelineSeekBar_mtl_drawable_width = 6;
        public static final int TimelineSeekBar_mtl_position_color = 7;
        public static final int TimelineSeekBar_mtl_segment_color = 8;
        public static final int TimelineSeekBar_mtl_selected_color = 9;
        public static final int TimelineSeekBar_mtl_shadow_color = 10;
        public static final int TimelineSeekBar_mtl_text_color = 11;
        public static final int TimelineSeekBar_mtl_unselected_color = 12;
        public static final int[] TimelineSeekBar = {
                0x7f03023c, 0x7f030252, 0x7f030253, 0x7f030254, 0x7f030255, 0x7f030256, 0x7f030257, 0x7f030258, 0x7f030259, 0x7f03025a, 0x7f03025b, 0x7f03025c, 0x7f03025d
        };

    }
}
