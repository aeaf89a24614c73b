package com.caldalin.networks.core.ui;

/**
 * Android resource identifiers required by the networks library.
 */
public final class R {

    private R() {}

    public static final class drawable {

        public static int ic_back = 2130968577;

        private drawable() {}
    }

    public static final class font {

        public static int cairo = 2131034112;

        public static int cairo_regular = 2131034115;

        public static int cairo_medium = 2131034114;

        public static int cairo_semibold = 2131034116;

        public static int cairo_bold = 2131034113;

        private font() {}
    }

    public static final class style {

        public static int Theme_T4L = 2131492874;

        private style() {}
    }
}
