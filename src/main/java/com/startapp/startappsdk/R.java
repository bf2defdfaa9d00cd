package com.startapp.startappsdk;

public final class R {
    private R() {}

    public static final class drawable {
        public static int io_start_info = 2131165307;

        private drawable() {}
    }

    public static final class id {
        public static int io_start_banner_description = 2131230833;
        public static int io_start_banner_download = 2131230834;
        public static int io_start_banner_photo = 2131230835;
        public static int io_start_banner_rating = 2131230836;
        public static int io_start_banner_title = 2131230837;
        public static int io_start_fullscreen_info = 2131230838;
        public static int io_start_fullscreen_main = 2131230839;
        public static int io_start_list3d_close = 2131230840;
        public static int io_start_list3d_description = 2131230841;
        public static int io_start_list3d_download = 2131230842;
        public static int io_start_list3d_photo = 2131230843;
        public static int io_start_list3d_rating = 2131230844;
        public static int io_start_list3d_title = 2131230845;
        public static int io_start_navigation_bar = 2131230846;
        public static int io_start_navigation_bar_back = 2131230847;
        public static int io_start_navigation_bar_close = 2131230848;
        public static int io_start_navigation_bar_external = 2131230849;
        public static int io_start_navigation_bar_forward = 2131230850;
        public static int io_start_navigation_bar_progress = 2131230851;
        public static int io_start_navigation_bar_title = 2131230852;
        public static int io_start_navigation_bar_title_url = 2131230853;
        public static int io_start_video_main = 2131230854;
        public static int io_start_video_view = 2131230855;

        private id() {}
    }
}
