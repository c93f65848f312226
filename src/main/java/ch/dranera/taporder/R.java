package ch.dranera.taporder;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2131099682;
        public static int brand_blue = 2131099683;
        public static int icon_blue = 2131099746;
        public static int white = 2131100771;
    }

    public static final class drawable {
        private drawable() {}

        public static int bill_10 = 2131230958;
        public static int bill_100 = 2131230959;
        public static int bill_20 = 2131230960;
        public static int bill_200 = 2131230961;
        public static int bill_50 = 2131230962;
        public static int coin_10 = 2131230971;
        public static int coin_100 = 2131230972;
        public static int coin_20 = 2131230973;
        public static int coin_200 = 2131230974;
        public static int coin_5 = 2131230975;
        public static int coin_50 = 2131230976;
        public static int coin_500 = 2131230977;
        public static int ic_launcher_background = 2131231034;
        public static int ic_launcher_foreground = 2131231035;
        public static int ic_launcher_monochrome = 2131231036;
        public static int label_min16 = 2131232111;
        public static int label_min18 = 2131232112;
        public static int label_vegan = 2131232113;
        public static int label_vegetarian = 2131232114;
        public static int splash_icon_transparent = 2131232262;
        public static int sym_allergens = 2131232265;
        public static int sym_archivebox = 2131232266;
        public static int sym_archivebox_fill = 2131232267;
        public static int sym_arrow_3_trianglepath = 2131232268;
        public static int sym_arrow_clockwise = 2131232269;
        public static int sym_arrow_clockwise_circle_fill = 2131232270;
        public static int sym_arrow_counterclockwise_circle_fill = 2131232271;
        public static int sym_arrow_down = 2131232272;
        public static int sym_arrow_down_app_fill = 2131232273;
        public static int sym_arrow_down_circle = 2131232274;
        public static int sym_arrow_down_circle_fill = 2131232275;
        public static int sym_arrow_down_to_line = 2131232276;
        public static int sym_arrow_left = 2131232277;
        public static int sym_arrow_left_arrow_right = 2131232278;
        public static int sym_arrow_right = 2131232279;
        public static int sym_arrow_triangle_2_circlepath = 2131232280;
        public static int sym_arrow_triangle_branch = 2131232281;
        public static int sym_arrow_turn_down_right = 2131232282;
        public static int sym_arrow_up = 2131232283;
        public static int sym_arrow_up_and_down = 2131232284;
        public static int sym_arrow_up_and_down_and_arrow_left_and_right = 2131232285;
        public static int sym_arrow_up_circle_fill = 2131232286;
        public static int sym_arrow_up_forward_square = 2131232287;
        public static int sym_arrow_uturn_backward = 2131232288;
        public static int sym_arrow_uturn_backward_circle = 2131232289;
        public static int sym_arrow_uturn_down = 2131232290;
        public static int sym_arrow_uturn_forward_circle_fill = 2131232291;
        public static int sym_arrow_uturn_left = 2131232292;
        public static int sym_asterisk = 2131232293;
        public static int sym_bag_badge_checkmark = 2131232294;
        public static int sym_bag_fill = 2131232295;
        public static int sym_banknote = 2131232296;
        public static int sym_banknote_fill = 2131232297;
        public static int sym_barcode_viewfinder = 2131232298;
        public static int sym_bolt_fill = 2131232299;
        public static int sym_bubble_left_and_bubble_right = 2131232300;
        public static int sym_bubble_left_and_bubble_right_fill = 2131232301;
        public static int sym_camera = 2131232302;
        public static int sym_camera_fill = 2131232303;
        public static int sym_camera_viewfinder = 2131232304;
        public static int sym_cart = 2131232305;
        public static int sym_cart_badge_plus = 2131232306;
        public static int sym_chair = 2131232307;
        public static int sym_checkmark = 2131232308;
        public static int sym_checkmark_bubble_fill = 2131232309;
        public static int sym_checkmark_circle = 2131232310;
        public static int sym_checkmark_circle_fill = 2131232311;
        public static int sym_checkmark_icloud_fill = 2131232312;
        public static int sym_checkmark_seal = 2131232313;
        public static int sym_checkmark_seal_fill = 2131232314;
        public static int sym_checkmark_shield_fill = 2131232315;
        public static int sym_chevron_down = 2131232316;
        public static int sym_chevron_left = 2131232317;
        public static int sym_chevron_right = 2131232318;
        public static int sym_chevron_right_circle_fill = 2131232319;
        public static int sym_chevron_up = 2131232320;
        public static int sym_circle = 2131232321;
        public static int sym_circle_fill = 2131232322;
        public static int sym_circle_lefthalf_filled = 2131232323;
        public static int sym_clock = 2131232324;
        public static int sym_clock_arrow_circlepath = 2131232325;
        public static int sym_clock_badge_checkmark = 2131232326;
        public static int sym_clock_badge_exclamationmark = 2131232327;
        public static int sym_clock_fill = 2131232328;
        public static int sym_creditcard = 2131232329;
        public static int sym_creditcard_and_123 = 2131232330;
        public static int sym_creditcard_fill = 2131232331;
        public static int sym_creditcard_trianglebadge_exclamationmark = 2131232332;
        public static int sym_creditcard_wireless = 2131232333;
        public static int sym_delete_left = 2131232334;
        public static int sym_display = 2131232335;
        public static int sym_ellipsis = 2131232336;
        public static int sym_ellipsis_circle = 2131232337;
        public static int sym_envelope = 2131232338;
        public static int sym_envelope_arrow_triangle_branch = 2131232339;
        public static int sym_envelope_fill = 2131232340;
        public static int sym_exclamationmark_bubble_fill = 2131232341;
        public static int sym_exclamationmark_circle = 2131232342;
        public static int sym_exclamationmark_circle_fill = 2131232343;
        public static int sym_exclamationmark_shield_fill = 2131232344;
        public static int sym_exclamationmark_triangle = 2131232345;
        public static int sym_exclamationmark_triangle_fill = 2131232346;
        public static int sym_eye = 2131232347;
        public static int sym_eye_slash = 2131232348;
        public static int sym_flame = 2131232349;
        public static int sym_flame_fill = 2131232350;
        public static int sym_folder = 2131232351;
        public static int sym_folder_fill = 2131232352;
        public static int sym_fork_knife = 2131232353;
        public static int sym_gear = 2131232354;
        public static int sym_gearshape = 2131232355;
        public static int sym_gearshape_fill = 2131232356;
        public static int sym_globe = 2131232357;
        public static int sym_globe_badge_chevron_backward = 2131232358;
        public static int sym_graduationcap_fill = 2131232359;
        public static int sym_hand_point_up_left = 2131232360;
        public static int sym_hand_point_up_left_fill = 2131232361;
        public static int sym_hand_tap = 2131232362;
        public static int sym_hand_thumbsup_fill = 2131232363;
        public static int sym_hourglass = 2131232364;
        public static int sym_info_circle = 2131232365;
        public static int sym_info_circle_fill = 2131232366;
        public static int sym_ipad_and_iphone = 2131232367;
        public static int sym_ipad_landscape = 2131232368;
        public static int sym_iphone = 2131232369;
        public static int sym_iphone_gen3 = 2131232370;
        public static int sym_iphone_gen3_radiowaves_left_and_right = 2131232371;
        public static int sym_iphone_radiowaves_left_and_right = 2131232372;
        public static int sym_iphone_slash = 2131232373;
        public static int sym_keyboard = 2131232374;
        public static int sym_largecircle_fill_circle = 2131232375;
        public static int sym_lifepreserver = 2131232376;
        public static int sym_lifepreserver_fill = 2131232377;
        public static int sym_line_3_horizontal = 2131232378;
        public static int sym_link = 2131232379;
        public static int sym_link_badge_minus = 2131232380;
        public static int sym_list_bullet = 2131232381;
        public static int sym_list_bullet_rectangle = 2131232382;
        public static int sym_list_bullet_rectangle_portrait = 2131232383;
        public static int sym_location_fill = 2131232384;
        public static int sym_lock_fill = 2131232385;
        public static int sym_lock_open = 2131232386;
        public static int sym_lock_shield = 2131232387;
        public static int sym_lock_square_fill = 2131232388;
        public static int sym_magnifyingglass = 2131232389;
        public static int sym_map = 2131232390;
        public static int sym_map_fill = 2131232391;
        public static int sym_megaphone = 2131232392;
        public static int sym_megaphone_fill = 2131232393;
        public static int sym_minus = 2131232394;
        public static int sym_minus_circle = 2131232395;
        public static int sym_minus_circle_fill = 2131232396;
        public static int sym_moon_zzz_fill = 2131232397;
        public static int sym_number = 2131232398;
        public static int sym_number_circle = 2131232399;
        public static int sym_number_square = 2131232400;
        public static int sym_paperplane = 2131232401;
        public static int sym_paperplane_fill = 2131232402;
        public static int sym_pencil = 2131232403;
        public static int sym_pencil_line = 2131232404;
        public static int sym_person = 2131232405;
        public static int sym_person_2 = 2131232406;
        public static int sym_person_2_fill = 2131232407;
        public static int sym_person_2_wave_2 = 2131232408;
        public static int sym_person_3 = 2131232409;
        public static int sym_person_3_fill = 2131232410;
        public static int sym_person_crop_circle_badge_checkmark = 2131232411;
        public static int sym_person_crop_circle_badge_questionmark = 2131232412;
        public static int sym_person_fill = 2131232413;
        public static int sym_person_fill_checkmark = 2131232414;
        public static int sym_person_text_rectangle = 2131232415;
        public static int sym_photo = 2131232416;
        public static int sym_photo_badge_plus = 2131232417;
        public static int sym_photo_on_rectangle = 2131232418;
        public static int sym_plus = 2131232419;
        public static int sym_plus_circle = 2131232420;
        public static int sym_plus_circle_fill = 2131232421;
        public static int sym_plus_rectangle_on_rectangle = 2131232422;
        public static int sym_qrcode = 2131232423;
        public static int sym_qrcode_viewfinder = 2131232424;
        public static int sym_questionmark_bubble = 2131232425;
        public static int sym_questionmark_bubble_fill = 2131232426;
        public static int sym_questionmark_circle = 2131232427;
        public static int sym_questionmark_circle_fill = 2131232428;
        public static int sym_rectangle_badge_minus = 2131232429;
        public static int sym_rectangle_grid_2x2 = 2131232430;
        public static int sym_rectangle_on_rectangle = 2131232431;
        public static int sym_rectangle_portrait_and_arrow_right = 2131232432;
        public static int sym_scope = 2131232433;
        public static int sym_shippingbox = 2131232434;
        public static int sym_slash_circle = 2131232435;
        public static int sym_square = 2131232436;
        public static int sym_square_and_arrow_up = 2131232437;
        public static int sym_square_and_pencil = 2131232438;
        public static int sym_square_grid_2x2 = 2131232439;
        public static int sym_square_on_square = 2131232440;
        public static int sym_square_stack_3d_up_fill = 2131232441;
        public static int sym_star_fill = 2131232442;
        public static int sym_storefront = 2131232443;
        public static int sym_sun_max = 2131232444;
        public static int sym_sun_max_fill = 2131232445;
        public static int sym_sun_min = 2131232446;
        public static int sym_sunrise_fill = 2131232447;
        public static int sym_tablecells = 2131232448;
        public static int sym_tag_fill = 2131232449;
        public static int sym_text_bubble = 2131232450;
        public static int sym_ticket = 2131232451;
        public static int sym_ticket_fill = 2131232452;
        public static int sym_trash = 2131232453;
        public static int sym_trash_fill = 2131232454;
        public static int sym_tray = 2131232455;
        public static int sym_tray_and_arrow_up = 2131232456;
        public static int sym_tray_full = 2131232457;
        public static int sym_tray_full_fill = 2131232458;
        public static int sym_tv = 2131232459;
        public static int sym_video_slash_fill = 2131232460;
        public static int sym_wallet_pass = 2131232461;
        public static int sym_wave_3_right = 2131232462;
        public static int sym_wave_3_right_circle = 2131232463;
        public static int sym_wave_3_right_circle_fill = 2131232464;
        public static int sym_wifi_exclamationmark = 2131232465;
        public static int sym_wifi_slash = 2131232466;
        public static int sym_wineglass = 2131232467;
        public static int sym_xmark = 2131232468;
        public static int sym_xmark_circle = 2131232469;
        public static int sym_xmark_circle_fill = 2131232470;
        public static int sym_xmark_octagon = 2131232471;
        public static int sym_xmark_octagon_fill = 2131232472;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;
    }

    public static final class raw {
        private raw() {}

        public static int splash_logo = 2131820545;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131886110;
        public static int cancel = 2131886111;
        public static int version_history_back = 2131886112;
        public static int version_history_reload = 2131886113;
    }

    public static final class style {
        private style() {}

        public static int Theme_TapOrder = 2131952519;
        public static int Theme_TapOrder_Main = 2131952520;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2132082688;
        public static int data_extraction_rules = 2132082689;
        public static int network_security_config = 2132082695;
    }
}
