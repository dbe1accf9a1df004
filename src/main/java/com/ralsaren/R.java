package com.ralsaren;

public final class R
{
    public static final class string
    {
        public static final int preference_active_radios = 2131361908;
        public static final int preference_address = 2131361909;
        public static final int preference_dispatch_center = 2131361913;
        public static final int preference_enable_acra = 2131361914;
        public static final int preference_hide_group_system = 2131361915;
        public static final int preference_job_update_confirmations = 2131361916;
        public static final int preference_keep_screen_on = 2131361917;
        public static final int preference_login = 2131361918;
        public static final int preference_map_filter = 2131361919;
        public static final int preference_map_type = 2131361920;
        public static final int preference_max_active_radio_id = 2131361921;
        public static final int preference_min_active_radio_id = 2131361922;
        public static final int preference_password = 2131361923;
        public static final int preference_port = 2131361924;
        public static final int preference_positioning = 2131361925;
        public static final int preference_silent = 2131361926;
        public static final int preference_subscribed_group_id = 2131361927;
        public static final int preference_subscribed_group_system = 2131361928;
    }
}
