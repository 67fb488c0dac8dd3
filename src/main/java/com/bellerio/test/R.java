package com.bellerio.test;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static int black = 2130837506;
        public static int purple_200 = 2130837511;
        public static int purple_500 = 2130837512;
        public static int purple_700 = 2130837513;
        public static int teal_200 = 2130837514;
        public static int teal_700 = 2130837515;
        public static int white = 2130837518;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int ic_launcher_background = 2130968585;
        public static int ic_launcher_foreground = 2130968586;
        public static int ic_launcher_monochrome = 2130968587;
        public static int ic_stat_focus = 2130968588;
        public static int widget_bg = 2130968602;
        public static int widget_check_off = 2130968603;
        public static int widget_check_on = 2130968604;
        public static int widget_preset_bg = 2130968605;
        public static int widget_progress = 2130968606;
    }

    public static final class id {

        private id() {
        }

        public static int widget_goal_bar = 2131034233;
        public static int widget_goal_gain = 2131034234;
        public static int widget_goal_reward = 2131034235;
        public static int widget_goal_score = 2131034236;
        public static int widget_root = 2131034237;
        public static int widget_timer_hint = 2131034238;
        public static int widget_timer_preset = 2131034239;
        public static int widget_timer_ring = 2131034240;
        public static int widget_timer_root = 2131034241;
        public static int widget_timer_text = 2131034242;
        public static int widget_todo_check_0 = 2131034243;
        public static int widget_todo_check_1 = 2131034244;
        public static int widget_todo_check_2 = 2131034245;
        public static int widget_todo_check_3 = 2131034246;
        public static int widget_todo_check_4 = 2131034247;
        public static int widget_todo_header = 2131034248;
        public static int widget_todo_row_0 = 2131034249;
        public static int widget_todo_row_1 = 2131034250;
        public static int widget_todo_row_2 = 2131034251;
        public static int widget_todo_row_3 = 2131034252;
        public static int widget_todo_row_4 = 2131034253;
        public static int widget_todo_title_0 = 2131034254;
        public static int widget_todo_title_1 = 2131034255;
        public static int widget_todo_title_2 = 2131034256;
        public static int widget_todo_title_3 = 2131034257;
        public static int widget_todo_title_4 = 2131034258;
    }

    public static final class layout {

        private layout() {
        }

        public static int widget_focus = 2131165193;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }

    public static final class string {

        private string() {
        }

        public static int about_app = 2131296256;
        public static int about_intro = 2131296257;
        public static int about_slogan = 2131296258;
        public static int account_found_format = 2131296259;
        public static int add_asset = 2131296260;
        public static int add_new_asset = 2131296261;
        public static int add_new_todo = 2131296262;
        public static int add_sub_todo = 2131296263;
        public static int add_todo = 2131296264;
        public static int already_latest = 2131296265;
        public static int analysis_chart_focus = 2131296266;
        public static int analysis_chart_max = 2131296267;
        public static int analysis_chart_score = 2131296268;
        public static int analysis_chart_todo = 2131296269;
        public static int analysis_empty_hint = 2131296270;
        public static int analysis_empty_title = 2131296271;
        public static int analysis_go_login = 2131296272;
        public static int analysis_hint_empty_period = 2131296273;
        public static int analysis_hint_series = 2131296274;
        public static int analysis_hint_total = 2131296275;
        public static int analysis_login_required = 2131296276;
        public static int analysis_metric_completed = 2131296277;
        public static int analysis_metric_focus = 2131296278;
        public static int analysis_metric_score = 2131296279;
        public static int analysis_period_day = 2131296280;
        public static int analysis_period_month = 2131296281;
        public static int analysis_period_total = 2131296282;
        public static int analysis_period_year = 2131296283;
        public static int analysis_rank_empty = 2131296284;
        public static int analysis_rank_login_required = 2131296285;
        public static int analysis_rank_me = 2131296286;
        public static int analysis_rank_metric_focus = 2131296287;
        public static int analysis_rank_metric_score = 2131296288;
        public static int analysis_rank_metric_todo = 2131296289;
        public static int analysis_rank_my_rank = 2131296290;
        public static int analysis_rank_my_title = 2131296291;
        public static int analysis_rank_period_last_month = 2131296292;
        public static int analysis_rank_period_this_month = 2131296293;
        public static int analysis_rank_period_today = 2131296294;
        public static int analysis_rank_period_total = 2131296295;
        public static int analysis_rank_period_year = 2131296296;
        public static int analysis_rank_period_yesterday = 2131296297;
        public static int analysis_rank_size = 2131296298;
        public static int analysis_rank_unranked = 2131296299;
        public static int analysis_rank_update_hint = 2131296300;
        public static int analysis_rate_label = 2131296301;
        public static int analysis_realtime_badge = 2131296302;
        public static int analysis_realtime_hint = 2131296303;
        public static int analysis_realtime_title = 2131296304;
        public static int analysis_refresh = 2131296305;
        public static int analysis_retry = 2131296306;
        public static int analysis_snapshot_label = 2131296307;
        public static int analysis_tab_rank = 2131296308;
        public static int analysis_tab_stats = 2131296309;
        public static int app_name = 2131296313;
        public static int app_version = 2131296314;
        public static int asset_average_price = 2131296315;
        public static int asset_name = 2131296316;
        public static int asset_price_yuan = 2131296317;
        public static int avatar = 2131296318;
        public static int average_price_per_use = 2131296319;
        public static int back_to_login = 2131296320;
        public static int bio_label = 2131296321;
        public static int browser_open_failed = 2131296322;
        public static int cancel = 2131296330;
        public static int category_name_hint = 2131296331;
        public static int check_update = 2131296332;
        public static int check_update_failed = 2131296333;
        public static int checking_update = 2131296334;
        public static int click_to_login = 2131296335;
        public static int collapse = 2131296338;
        public static int completed_group_format = 2131296339;
        public static int confirm_delete = 2131296340;
        public static int confirm_password_label = 2131296341;
        public static int confirm_reset = 2131296342;
        public static int currency_symbol = 2131296343;
        public static int currency_yuan = 2131296344;
        public static int current_usage_count = 2131296345;
        public static int data_analysis = 2131296346;
        public static int day_after_tomorrow = 2131296347;
        public static int deadline = 2131296348;
        public static int deadline_note = 2131296349;
        public static int decrease = 2131296350;
        public static int delete = 2131296353;
        public static int delete_asset_confirm = 2131296354;
        public static int delete_todo_confirm = 2131296355;
        public static int download_failed = 2131296356;
        public static int download_link_missing = 2131296357;
        public static int edit_asset = 2131296359;
        public static int edit_today_goal_title = 2131296360;
        public static int edit_todo = 2131296361;
        public static int email_code_label = 2131296362;
        public static int email_invalid_hint = 2131296363;
        public static int email_label = 2131296364;
        public static int expand = 2131296365;
        public static int focus_active_count = 2131296366;
        public static int focus_bonus_notification_text = 2131296367;
        public static int focus_bonus_notification_title = 2131296368;
        public static int focus_bonus_toast = 2131296369;
        public static int focus_choose_todos_title = 2131296370;
        public static int focus_countup_hint = 2131296371;
        public static int focus_finish_title = 2131296372;
        public static int focus_finish_todo_hint = 2131296373;
        public static int focus_hour_unit = 2131296374;
        public static int focus_login_required = 2131296375;
        public static int focus_minute_unit = 2131296376;
        public static int focus_minutes_value = 2131296377;
        public static int focus_no_pending_todos = 2131296378;
        public static int focus_notification_channel = 2131296379;
        public static int focus_notification_count_up_text = 2131296380;
        public static int focus_notification_done_text = 2131296381;
        public static int focus_notification_done_title = 2131296382;
        public static int focus_notification_pause = 2131296383;
        public static int focus_notification_paused = 2131296384;
        public static int focus_notification_resume = 2131296385;
        public static int focus_notification_running = 2131296386;
        public static int focus_notification_stop = 2131296387;
        public static int focus_notification_text = 2131296388;
        public static int focus_paused_hint = 2131296389;
        public static int focus_record_bonus = 2131296390;
        public static int focus_record_duration = 2131296391;
        public static int focus_record_ongoing = 2131296392;
        public static int focus_record_score = 2131296393;
        public static int focus_record_study_duration = 2131296394;
        public static int focus_record_study_duration_room = 2131296395;
        public static int focus_record_target = 2131296396;
        public static int focus_record_todo_count = 2131296397;
        public static int focus_record_type_focus = 2131296398;
        public static int focus_record_type_study_room = 2131296399;
        public static int focus_records_close = 2131296400;
        public static int focus_records_empty = 2131296401;
        public static int focus_records_entry = 2131296402;
        public static int focus_records_load_failed = 2131296403;
        public static int focus_records_login_required = 2131296404;
        public static int focus_records_retry = 2131296405;
        public static int focus_records_summary = 2131296406;
        public static int focus_records_summary_bonus = 2131296407;
        public static int focus_records_title = 2131296408;
        public static int focus_running_hint = 2131296409;
        public static int focus_score_per_minute = 2131296410;
        public static int focus_score_prefix = 2131296411;
        public static int focus_score_suffix = 2131296412;
        public static int focus_score_unit = 2131296413;
        public static int focus_second_unit = 2131296414;
        public static int focus_select_todos_hint = 2131296415;
        public static int focus_set_time_hint = 2131296416;
        public static int focus_start = 2131296417;
        public static int focus_stop = 2131296418;
        public static int focus_time_estimate = 2131296419;
        public static int focus_time_picker_subtitle = 2131296420;
        public static int focus_time_picker_title = 2131296421;
        public static int focus_title = 2131296422;
        public static int focus_todos_all_done = 2131296423;
        public static int focus_white_noise = 2131296424;
        public static int forgot_password = 2131296425;
        public static int get_vip = 2131296426;
        public static int goal_bonus_label = 2131296427;
        public static int goal_bonus_toast = 2131296428;
        public static int goal_of_date_format = 2131296429;
        public static int goal_reached_no_reward = 2131296430;
        public static int goal_reached_reward = 2131296431;
        public static int goal_reached_title = 2131296432;
        public static int got_it = 2131296433;
        public static int have_account = 2131296434;
        public static int help_feedback = 2131296435;
        public static int importance_high = 2131296436;
        public static int importance_level = 2131296437;
        public static int importance_low = 2131296438;
        public static int importance_medium = 2131296439;
        public static int increase = 2131296441;
        public static int install_open_failed = 2131296443;
        public static int install_permission_hint = 2131296444;
        public static int level_label = 2131296445;
        public static int level_progress_format = 2131296446;
        public static int login = 2131296447;
        public static int login_to_view_todos = 2131296448;
        public static int login_welcome = 2131296449;
        public static int logout = 2131296450;
        public static int my_assets = 2131296517;
        public static int my_badges = 2131296518;
        public static int my_badges_subtitle = 2131296519;
        public static int nav_analysis = 2131296520;
        public static int nav_cost = 2131296521;
        public static int nav_focus = 2131296522;
        public static int nav_profile = 2131296523;
        public static int nav_todo = 2131296524;
        public static int new_category = 2131296526;
        public static int new_category_title = 2131296527;
        public static int new_password_label = 2131296528;
        public static int nickname_label = 2131296529;
        public static int no_account = 2131296530;
        public static int no_todos = 2131296531;
        public static int not_logged_in = 2131296532;
        public static int note_label = 2131296534;
        public static int note_placeholder = 2131296535;
        public static int ok = 2131296536;
        public static int password_label = 2131296537;
        public static int password_mismatch = 2131296538;
        public static int password_too_short = 2131296539;
        public static int profile_avatar_change = 2131296540;
        public static int profile_avatar_empty_hint = 2131296541;
        public static int profile_avatar_pick_failed = 2131296542;
        public static int profile_avatar_preview_title = 2131296543;
        public static int profile_avatar_upload = 2131296544;
        public static int profile_avatar_uploaded = 2131296545;
        public static int profile_avatar_uploading = 2131296546;
        public static int profile_details = 2131296547;
        public static int profile_section_account = 2131296548;
        public static int profile_section_edit = 2131296549;
        public static int profile_section_recharge = 2131296550;
        public static int recover_desc = 2131296553;
        public static int recover_title = 2131296554;
        public static int reg_date_label = 2131296555;
        public static int register = 2131296556;
        public static int register_success_title = 2131296557;
        public static int register_welcome = 2131296558;
        public static int resend_email_code = 2131296559;
        public static int reset_password_desc = 2131296560;
        public static int reset_success_toast = 2131296561;
        public static int reward_display_format = 2131296562;
        public static int reward_label = 2131296563;
        public static int save_changes = 2131296564;
        public static int score_format = 2131296565;
        public static int score_label = 2131296566;
        public static int send_email_code = 2131296568;
        public static int set_reward_as_default_hint = 2131296569;
        public static int set_score_as_default_hint = 2131296570;
        public static int settings = 2131296571;
        public static int share_copied = 2131296572;
        public static int share_copy = 2131296573;
        public static int share_days_value = 2131296574;
        public static int share_hero_subtitle = 2131296575;
        public static int share_hero_title = 2131296576;
        public static int share_link_section = 2131296577;
        public static int share_load_failed = 2131296578;
        public static int share_login_required = 2131296579;
        public static int share_platform_label = 2131296580;
        public static int share_rule_download = 2131296581;
        public static int share_rule_screenshot = 2131296582;
        public static int share_screenshot_choose_hint = 2131296583;
        public static int share_screenshot_hint = 2131296584;
        public static int share_screenshot_pick = 2131296585;
        public static int share_screenshot_section = 2131296586;
        public static int share_screenshot_submit = 2131296587;
        public static int share_screenshot_submitted = 2131296588;
        public static int share_stat_days = 2131296589;
        public static int share_stat_downloads = 2131296590;
        public static int share_status_approved = 2131296591;
        public static int share_status_pending = 2131296592;
        public static int share_status_rejected = 2131296593;
        public static int share_title = 2131296594;
        public static int specific_date = 2131296596;
        public static int sub_todo_label = 2131296601;
        public static int sub_todo_placeholder = 2131296602;
        public static int tap_to_close = 2131296605;
        public static int this_sunday = 2131296607;
        public static int title = 2131296608;
        public static int today = 2131296609;
        public static int today_goal = 2131296610;
        public static int today_goal_score_label = 2131296611;
        public static int todo_category_label = 2131296612;
        public static int todo_score_label = 2131296613;
        public static int todo_score_value = 2131296614;
        public static int todo_title_placeholder = 2131296615;
        public static int tomorrow = 2131296616;
        public static int total_assets = 2131296619;
        public static int total_points_label = 2131296620;
        public static int total_usage = 2131296621;
        public static int update_cancel_download = 2131296622;
        public static int update_changelog_fallback = 2131296623;
        public static int update_found_title = 2131296624;
        public static int update_install_now = 2131296625;
        public static int update_later = 2131296626;
        public static int update_later_install = 2131296627;
        public static int update_now = 2131296628;
        public static int update_retry = 2131296629;
        public static int usage_count_format = 2131296630;
        public static int user_name = 2131296631;
        public static int username_label = 2131296632;
        public static int verify_and_recover = 2131296633;
        public static int vip_status_member = 2131296634;
        public static int vip_status_non_member = 2131296635;
        public static int widget_description = 2131296636;
    }

    public static final class style {

        private style() {
        }

        public static int Theme_Test = 2131361801;
    }

    public static final class xml {

        private xml() {
        }

        public static int backup_rules = 2131492864;
        public static int data_extraction_rules = 2131492865;
        public static int file_paths = 2131492866;
        public static int focus_widget_info = 2131492867;
        public static int network_security_config = 2131492868;
    }
}
