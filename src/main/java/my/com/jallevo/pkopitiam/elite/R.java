package my.com.jallevo.pkopitiam.elite;

//@formatter:off
public final class R {
  private R() {}

  public static final class anim {
    public static final int slide_left = 2130772012;

    public static final int slide_right = 2130772013;

    private anim() {}
  }

  public static final class array {
    public static final int cashless_reject_type = 2130903040;

    public static final int com_google_android_gms_fonts_certs = 2130903041;

    public static final int com_google_android_gms_fonts_certs_dev = 2130903042;

    public static final int com_google_android_gms_fonts_certs_prod = 2130903043;

    public static final int preloaded_fonts = 2130903044;

    private array() {}
  }

  public static final class attr {
    public static final int maskSpecs_animationDuration = 2130969303;

    public static final int maskSpecs_dropOff = 2130969304;

    public static final int maskSpecs_intensity = 2130969305;

    public static final int maskSpecs_maskColor = 2130969306;

    public static final int maskSpecs_maskMode = 2130969307;

    public static final int maskSpecs_startDelayed = 2130969308;

    public static final int startAnimation = 2130969582;

    private attr() {}
  }

  public static final class color {
    public static final int a = 2131099648;

    public static final int black = 2131099682;

    public static final int black20 = 2131099683;

    public static final int black35 = 2131099684;

    public static final int black50 = 2131099685;

    public static final int black70 = 2131099686;

    public static final int black85 = 2131099687;

    public static final int blue = 2131099688;

    public static final int blue50 = 2131099689;

    public static final int brown = 2131099696;

    public static final int color_states_material_button_negative = 2131099705;

    public static final int color_states_material_button_positive = 2131099706;

    public static final int color_states_material_button_reject = 2131099707;

    public static final int dark_grey = 2131099719;

    public static final int grey = 2131099766;

    public static final int ic_launcher_background = 2131099769;

    public static final int orange = 2131100423;

    public static final int primary = 2131100424;

    public static final int primary20 = 2131100425;

    public static final int primary50 = 2131100426;

    public static final int primary70 = 2131100427;

    public static final int primaryDark20 = 2131100428;

    public static final int primaryDark50 = 2131100429;

    public static final int primaryDark70 = 2131100430;

    public static final int primary_dark = 2131100431;

    public static final int primary_light = 2131100434;

    public static final int purple_200 = 2131100441;

    public static final int purple_500 = 2131100442;

    public static final int purple_500_20 = 2131100443;

    public static final int purple_700 = 2131100444;

    public static final int secondary = 2131100447;

    public static final int secondary_dark = 2131100448;

    public static final int secondary_light = 2131100449;

    public static final int teal_200 = 2131100460;

    public static final int teal_500 = 2131100461;

    public static final int teal_500_20 = 2131100462;

    public static final int teal_700 = 2131100463;

    public static final int white = 2131100466;

    public static final int white20 = 2131100467;

    public static final int white50 = 2131100468;

    public static final int white70 = 2131100469;

    public static final int white85 = 2131100470;

    public static final int white95 = 2131100471;

    private color() {}
  }

  public static final class drawable {
    public static final int about = 2131230843;

    public static final int add = 2131230844;

    public static final int analytic = 2131230845;

    public static final int analytics = 2131230846;

    public static final int background_gradient = 2131230849;

    public static final int background_gradient_2 = 2131230850;

    public static final int buttom_layout = 2131230859;

    public static final int cashless = 2131230860;

    public static final int check_icon_animation = 2131230861;

    public static final int close = 2131230862;

    public static final int cloud_download = 2131230863;

    public static final int cloud_sync = 2131230864;

    public static final int cloud_upload = 2131230865;

    public static final int coupon = 2131230885;

    public static final int coupon_1 = 2131230886;

    public static final int dashboards = 2131230887;

    public static final int database = 2131230888;

    public static final int db_recover = 2131230889;

    public static final int default_indicator = 2131230890;

    public static final int device = 2131230896;

    public static final int discount = 2131230897;

    public static final int dollar = 2131230898;

    public static final int download_file = 2131230899;

    public static final int e_scanner = 2131230900;

    public static final int email = 2131230901;

    public static final int error_log = 2131230902;

    public static final int frame_layout_shape_01 = 2131230903;

    public static final int frame_layout_shape_02 = 2131230904;

    public static final int gallery = 2131230905;

    public static final int graph = 2131230908;

    public static final int group = 2131230909;

    public static final int home = 2131230910;

    public static final int ic_launcher_background = 2131230921;

    public static final int ic_launcher_foreground = 2131230922;

    public static final int indicator_selector = 2131230931;

    public static final int inventory = 2131230932;

    public static final int invoice_list = 2131230933;

    public static final int minus = 2131230955;

    public static final int money = 2131230956;

    public static final int nut = 2131231008;

    public static final int on_time = 2131231009;

    public static final int open_drawer = 2131231010;

    public static final int other = 2131231011;

    public static final int pause = 2131231012;

    public static final int paysys = 2131231013;

    public static final int pie = 2131231014;

    public static final int pkopitiam_black = 2131231015;

    public static final int pkopitiam_next = 2131231016;

    public static final int pkopitiam_splash = 2131231017;

    public static final int play = 2131231018;

    public static final int pos_order = 2131231019;

    public static final int print = 2131231020;

    public static final int restaurant = 2131231021;

    public static final int sample_food_01 = 2131231022;

    public static final int sample_food_02 = 2131231023;

    public static final int sample_food_03 = 2131231024;

    public static final int selected_indicator = 2131231025;

    public static final int setting = 2131231026;

    public static final int settings = 2131231027;

    public static final int sign_out = 2131231028;

    public static final int stop = 2131231029;

    public static final int target = 2131231030;

    public static final int transaction = 2131231034;

    private drawable() {}
  }

  public static final class font {
    public static final int open_sans = 2131296256;

    public static final int pt_sans = 2131296257;

    public static final int roboto = 2131296258;

    public static final int roboto_mono = 2131296259;

    public static final int roboto_thin = 2131296260;

    private font() {}
  }

  public static final class id {
    public static final int action_card = 2131361850;

    public static final int activation_code = 2131361862;

    public static final int add_remark = 2131361865;

    public static final int add_to_cart_button = 2131361866;

    public static final int add_voucher = 2131361867;

    public static final int addon_amount = 2131361868;

    public static final int addon_frame = 2131361869;

    public static final int addon_name = 2131361870;

    public static final int addon_quantity = 2131361871;

    public static final int addon_recycler_view = 2131361872;

    public static final int advertising_frame = 2131361875;

    public static final int advertising_image = 2131361876;

    public static final int advertising_pager = 2131361877;

    public static final int amount = 2131361883;

    public static final int amount_currency = 2131361884;

    public static final int amount_figure_layout = 2131361885;

    public static final int api_version = 2131361890;

    public static final int available_size = 2131361898;

    public static final int batch = 2131361901;

    public static final int batch_recycler_view = 2131361902;

    public static final int bluetooth_print_job_order = 2131361907;

    public static final int bluetooth_printer = 2131361908;

    public static final int breakdown_recycler_view = 2131361914;

    public static final int button_activate = 2131361916;

    public static final int button_addon = 2131361917;

    public static final int button_cancel = 2131361918;

    public static final int button_close = 2131361919;

    public static final int button_instruction = 2131361920;

    public static final int button_login = 2131361921;

    public static final int button_remove = 2131361922;

    public static final int button_reprint = 2131361923;

    public static final int button_save = 2131361924;

    public static final int cancel_button = 2131361927;

    public static final int card_method = 2131361928;

    public static final int cart_card_view = 2131361930;

    public static final int cart_recycler_view = 2131361931;

    public static final int cash_count = 2131361932;

    public static final int cash_layout = 2131361933;

    public static final int cash_method = 2131361934;

    public static final int cash_transaction_special_password = 2131361935;

    public static final int cashless_count = 2131361936;

    public static final int cashless_layout = 2131361937;

    public static final int cashless_method = 2131361938;

    public static final int category = 2131361939;

    public static final int category_frame = 2131361940;

    public static final int category_name = 2131361941;

    public static final int change_amount = 2131361950;

    public static final int checkout_button = 2131361953;

    public static final int child_content_frame = 2131361954;

    public static final int cl_01 = 2131361957;

    public static final int close_button = 2131361962;

    public static final int close_side_sheet = 2131361963;

    public static final int closing_cash = 2131361965;

    public static final int closing_doc_no = 2131361966;

    public static final int closing_transaction = 2131361967;

    public static final int code = 2131361968;

    public static final int complete_button = 2131361970;

    public static final int confirm_settlement = 2131361973;

    public static final int confirm_shift_close = 2131361974;

    public static final int container = 2131361976;

    public static final int content_frame = 2131361979;

    public static final int counted_recycler_view = 2131361984;

    public static final int created_date = 2131361987;

    public static final int custom_button_0 = 2131361991;

    public static final int custom_button_1 = 2131361992;

    public static final int custom_button_2 = 2131361993;

    public static final int custom_button_3 = 2131361994;

    public static final int custom_button_4 = 2131361995;

    public static final int custom_button_5 = 2131361996;

    public static final int custom_button_6 = 2131361997;

    public static final int custom_button_7 = 2131361998;

    public static final int custom_button_8 = 2131361999;

    public static final int custom_button_9 = 2131362000;

    public static final int custom_button_clear = 2131362001;

    public static final int custom_button_dot = 2131362002;

    public static final int customer_finalize_frame = 2131362003;

    public static final int cutoff_time = 2131362005;

    public static final int daily_summary = 2131362006;

    public static final int dashboard = 2131362008;

    public static final int database_size = 2131362009;

    public static final int date_range = 2131362011;

    public static final int datetime = 2131362012;

    public static final int detail = 2131362024;

    public static final int device_code = 2131362025;

    public static final int device_id = 2131362026;

    public static final int dialog_change_amount = 2131362028;

    public static final int dialog_forfeited_amount = 2131362029;

    public static final int dialog_paid_amount = 2131362030;

    public static final int dialog_status = 2131362031;

    public static final int discount = 2131362038;

    public static final int discount_amount = 2131362039;

    public static final int discount_amount_text = 2131362040;

    public static final int discount_by_amount = 2131362041;

    public static final int discount_by_percentage = 2131362042;

    public static final int discount_card = 2131362043;

    public static final int discount_currency = 2131362044;

    public static final int discount_percentage = 2131362045;

    public static final int discount_percentage_text = 2131362046;

    public static final int divider = 2131362048;

    public static final int doc_date = 2131362049;

    public static final int doc_no = 2131362050;

    public static final int document_no = 2131362051;

    public static final int download_button = 2131362052;

    public static final int email_button = 2131362070;

    public static final int ewallet_method = 2131362076;

    public static final int ewallet_warning = 2131362077;

    public static final int fifty_cent_amount = 2131362082;

    public static final int fifty_cent_card = 2131362083;

    public static final int fifty_cent_total = 2131362084;

    public static final int fifty_dollar_amount = 2131362085;

    public static final int fifty_dollar_card = 2131362086;

    public static final int fifty_dollar_total = 2131362087;

    public static final int five_cent_amount = 2131362097;

    public static final int five_cent_card = 2131362098;

    public static final int five_cent_total = 2131362099;

    public static final int five_dollar_amount = 2131362100;

    public static final int five_dollar_card = 2131362101;

    public static final int five_dollar_total = 2131362102;

    public static final int fl1 = 2131362104;

    public static final int fl_01 = 2131362105;

    public static final int forfeited_amount = 2131362109;

    public static final int fragment_frame = 2131362111;

    public static final int general_setting_button = 2131362114;

    public static final int general_url = 2131362115;

    public static final int group = 2131362122;

    public static final int group_name = 2131362124;

    public static final int header_frame = 2131362127;

    public static final int housekeeping = 2131362135;

    public static final int housekeeping_radio = 2131362136;

    public static final int hundred_dollar_amount = 2131362137;

    public static final int hundred_dollar_card = 2131362138;

    public static final int hundred_dollar_total = 2131362139;

    public static final int image_view = 2131362147;

    public static final int inital_cash = 2131362152;

    public static final int initial_card = 2131362153;

    public static final int initial_cash = 2131362154;

    public static final int instant_backup = 2131362155;

    public static final int instruction = 2131362156;

    public static final int instruction_recycler_view = 2131362157;

    public static final int item_recycler_view = 2131362161;

    public static final int iv_animation = 2131362163;

    public static final int job_order_printer_list = 2131362164;

    public static final int l_1 = 2131362167;

    public static final int l_2 = 2131362168;

    public static final int last_settlement = 2131362170;

    public static final int last_shift_close = 2131362171;

    public static final int list_recycler_view = 2131362182;

    public static final int ll01 = 2131362183;

    public static final int ll02 = 2131362184;

    public static final int ll1 = 2131362185;

    public static final int ll2 = 2131362186;

    public static final int ll_0 = 2131362187;

    public static final int ll_01 = 2131362188;

    public static final int ll_02 = 2131362189;

    public static final int ll_1 = 2131362190;

    public static final int ll_2 = 2131362191;

    public static final int ll_3 = 2131362192;

    public static final int ll_4 = 2131362193;

    public static final int loading_progress = 2131362194;

    public static final int log_button = 2131362195;

    public static final int log_text = 2131362196;

    public static final int main_one = 2131362198;

    public static final int main_two = 2131362199;

    public static final int mark_button = 2131362200;

    public static final int mat_div = 2131362203;

    public static final int mcv_01 = 2131362227;

    public static final int message = 2131362228;

    public static final int minus = 2131362231;

    public static final int monthly_summary = 2131362238;

    public static final int multiply = 2131362263;

    public static final int name = 2131362264;

    public static final int navigation_rail = 2131362272;

    public static final int network_printer = 2131362273;

    public static final int no_document = 2131362279;

    public static final int no_item_frame = 2131362280;

    public static final int no_item_text = 2131362281;

    public static final int no_of_copies = 2131362282;

    public static final int nsv_02 = 2131362289;

    public static final int one_cent_amount = 2131362293;

    public static final int one_cent_card = 2131362294;

    public static final int one_cent_total = 2131362295;

    public static final int one_dollar_amount = 2131362296;

    public static final int one_dollar_card = 2131362297;

    public static final int one_dollar_total = 2131362298;

    public static final int one_year = 2131362299;

    public static final int oo_linear = 2131362300;

    public static final int open_drawer = 2131362301;

    public static final int order_frame = 2131362316;

    public static final int order_info = 2131362317;

    public static final int override_settlement = 2131362320;

    public static final int overwrite_approve_button = 2131362322;

    public static final int paid_amount = 2131362324;

    public static final int password = 2131362330;

    public static final int password_test_button = 2131362331;

    public static final int password_text = 2131362332;

    public static final int pay_amount = 2131362336;

    public static final int pay_amount_currency = 2131362337;

    public static final int payment_mode = 2131362338;

    public static final int payment_recycler_view = 2131362339;

    public static final int payment_type = 2131362340;

    public static final int paysys_test_button = 2131362341;

    public static final int plus = 2131362345;

    public static final int pos_invoice = 2131362346;

    public static final int pos_ip_address = 2131362347;

    public static final int pos_order = 2131362348;

    public static final int pos_port = 2131362349;

    public static final int pos_user_name = 2131362350;

    public static final int pos_view = 2131362351;

    public static final int price = 2131362355;

    public static final int price_currency = 2131362356;

    public static final int print_button = 2131362357;

    public static final int printer_test_button = 2131362358;

    public static final int printer_type = 2131362359;

    public static final int product_amount = 2131362360;

    public static final int product_analysis = 2131362361;

    public static final int product_code = 2131362362;

    public static final int product_description = 2131362363;

    public static final int product_frame = 2131362364;

    public static final int product_name = 2131362365;

    public static final int product_option_side_sheet = 2131362366;

    public static final int product_price = 2131362367;

    public static final int product_quantity = 2131362368;

    public static final int progress_bar = 2131362369;

    public static final int quantity = 2131362372;

    public static final int quantity_text = 2131362373;

    public static final int radio_button_1 = 2131362375;

    public static final int reason_text = 2131362377;

    public static final int recycler_view = 2131362379;

    public static final int ref_text = 2131362380;

    public static final int reference_no = 2131362381;

    public static final int reject_button = 2131362382;

    public static final int rejected_recycler_view = 2131362383;

    public static final int rejected_sales_count = 2131362384;

    public static final int rejection_type = 2131362385;

    public static final int rejection_type_layout = 2131362386;

    public static final int remark = 2131362387;

    public static final int remark_text = 2131362388;

    public static final int report_datetime = 2131362389;

    public static final int reports = 2131362391;

    public static final int reprint_receipt = 2131362392;

    public static final int require_settlement = 2131362393;

    public static final int rl_01 = 2131362399;

    public static final int rounded_amount = 2131362401;

    public static final int rounded_amount_currency = 2131362402;

    public static final int rounding_amount = 2131362403;

    public static final int sales_amount = 2131362405;

    public static final int sales_count = 2131362406;

    public static final int save_draft = 2131362407;

    public static final int sb = 2131362411;

    public static final int screen = 2131362413;

    public static final int search = 2131362419;

    public static final int seat_buzzer = 2131362430;

    public static final int seat_buzzer_card = 2131362431;

    public static final int select_backup = 2131362432;

    public static final int select_restore = 2131362434;

    public static final int selected_date = 2131362436;

    public static final int selected_product_code = 2131362437;

    public static final int selected_product_name = 2131362438;

    public static final int selected_product_price = 2131362439;

    public static final int selected_product_price_currency = 2131362440;

    public static final int send_button = 2131362442;

    public static final int sender_email = 2131362443;

    public static final int sender_password = 2131362444;

    public static final int service_charge = 2131362445;

    public static final int service_charge_amount = 2131362446;

    public static final int service_charge_applicable = 2131362447;

    public static final int service_charge_currency = 2131362448;

    public static final int service_charge_percentage = 2131362449;

    public static final int set_seat_buzzer = 2131362450;

    public static final int setting = 2131362451;

    public static final int settlement = 2131362452;

    public static final int settlement_doc_no = 2131362453;

    public static final int settlement_transaction = 2131362454;

    public static final int shift_close = 2131362457;

    public static final int sign_out = 2131362462;

    public static final int src_atop = 2131362480;

    public static final int src_in = 2131362481;

    public static final int staff_name = 2131362483;

    public static final int stall_address = 2131362484;

    public static final int stall_code = 2131362485;

    public static final int stall_contact = 2131362486;

    public static final int stall_email = 2131362487;

    public static final int stall_info = 2131362488;

    public static final int stall_name = 2131362489;

    public static final int status = 2131362497;

    public static final int storage_backup_datetime = 2131362499;

    public static final int storage_cleared_datetime = 2131362500;

    public static final int storage_restored_datetime = 2131362501;

    public static final int storage_warning_message = 2131362502;

    public static final int subtotal = 2131362506;

    public static final int subtotal_amount = 2131362507;

    public static final int subtotal_currency = 2131362508;

    public static final int subtotal_frame = 2131362509;

    public static final int subtotal_quantity = 2131362510;

    public static final int tab_layout = 2131362513;

    public static final int table_recycler_view = 2131362514;

    public static final int tax = 2131362528;

    public static final int tax_amount = 2131362529;

    public static final int tax_applicable = 2131362530;

    public static final int tax_currency = 2131362531;

    public static final int tax_percentage = 2131362532;

    public static final int ten_cent_amount = 2131362533;

    public static final int ten_cent_card = 2131362534;

    public static final int ten_cent_total = 2131362535;

    public static final int ten_dollar_amount = 2131362536;

    public static final int ten_dollar_card = 2131362537;

    public static final int ten_dollar_total = 2131362538;

    public static final int terminal_ip_address = 2131362539;

    public static final int terminal_port = 2131362540;

    public static final int three_month = 2131362557;

    public static final int til01 = 2131362558;

    public static final int til02 = 2131362559;

    public static final int til03 = 2131362560;

    public static final int til04 = 2131362561;

    public static final int toggleButton = 2131362567;

    public static final int toggle_button = 2131362568;

    public static final int top_layout = 2131362571;

    public static final int total = 2131362572;

    public static final int total_after_discount = 2131362573;

    public static final int total_after_tax = 2131362574;

    public static final int total_amount = 2131362575;

    public static final int total_before_discount = 2131362576;

    public static final int total_cash = 2131362577;

    public static final int total_cash_amount = 2131362578;

    public static final int total_cashless = 2131362579;

    public static final int total_cashless_amount = 2131362580;

    public static final int total_count_number = 2131362581;

    public static final int total_counted_amount = 2131362582;

    public static final int total_currency = 2131362583;

    public static final int total_difference = 2131362584;

    public static final int total_discount = 2131362585;

    public static final int total_forfeited = 2131362586;

    public static final int total_frame = 2131362587;

    public static final int total_name = 2131362588;

    public static final int total_payment = 2131362589;

    public static final int total_payment_currency = 2131362590;

    public static final int total_quantity = 2131362591;

    public static final int total_rounded = 2131362592;

    public static final int total_rounded_currency = 2131362593;

    public static final int total_rounding = 2131362594;

    public static final int total_sales = 2131362595;

    public static final int total_sales_amount = 2131362596;

    public static final int total_service_charge = 2131362597;

    public static final int total_tax = 2131362598;

    public static final int total_unsync_closing = 2131362599;

    public static final int total_unsync_invoices = 2131362600;

    public static final int total_unsync_rejected_item = 2131362601;

    public static final int total_unsync_settlement = 2131362602;

    public static final int total_voucher = 2131362603;

    public static final int total_voucher_amount = 2131362604;

    public static final int trace_no = 2131362606;

    public static final int transaction_loading = 2131362607;

    public static final int ttl_amt_text = 2131362616;

    public static final int tv01 = 2131362617;

    public static final int tv_01 = 2131362618;

    public static final int tv_1 = 2131362619;

    public static final int tv_10 = 2131362620;

    public static final int tv_2 = 2131362621;

    public static final int tv_3 = 2131362622;

    public static final int tv_4 = 2131362623;

    public static final int tv_5 = 2131362624;

    public static final int tv_6 = 2131362625;

    public static final int tv_7 = 2131362626;

    public static final int tv_8 = 2131362627;

    public static final int tv_9 = 2131362628;

    public static final int twenty_cent_amount = 2131362629;

    public static final int twenty_cent_card = 2131362630;

    public static final int twenty_cent_total = 2131362631;

    public static final int twenty_dollar_amount = 2131362632;

    public static final int twenty_dollar_card = 2131362633;

    public static final int twenty_dollar_total = 2131362634;

    public static final int txl = 2131362635;

    public static final int type = 2131362636;

    public static final int unclose_invoices = 2131362638;

    public static final int unsettle_invoices = 2131362641;

    public static final int upload_button = 2131362643;

    public static final int upload_status = 2131362644;

    public static final int user_recycler_view = 2131362646;

    public static final int var_amount = 2131362647;

    public static final int var_amount_currency = 2131362648;

    public static final int var_name = 2131362649;

    public static final int var_quantity = 2131362650;

    public static final int variation_layout = 2131362651;

    public static final int voided_recycler_view = 2131362661;

    public static final int voucher_amount = 2131362662;

    public static final int voucher_amount_currency = 2131362663;

    public static final int voucher_count = 2131362664;

    public static final int voucher_dismiss_button = 2131362665;

    public static final int voucher_group = 2131362666;

    public static final int voucher_name = 2131362667;

    public static final int voucher_option_side_sheet = 2131362668;

    public static final int voucher_recycler_view = 2131362669;

    public static final int voucher_select_recycler_view = 2131362670;

    public static final int voucher_type = 2131362671;

    public static final int web_view = 2131362672;

    public static final int with_item_frame = 2131362677;

    private id() {}
  }

  public static final class integer {
    public static final int margin_center_3 = 2131427367;

    public static final int margin_center_4 = 2131427368;

    public static final int margin_left_1 = 2131427369;

    public static final int margin_left_1b = 2131427370;

    public static final int margin_left_1c = 2131427371;

    public static final int margin_left_2 = 2131427372;

    public static final int margin_left_2b = 2131427373;

    public static final int margin_left_3 = 2131427374;

    public static final int margin_left_4 = 2131427375;

    public static final int margin_right_1 = 2131427376;

    public static final int margin_right_1b = 2131427377;

    public static final int margin_right_1c = 2131427378;

    public static final int margin_right_2 = 2131427379;

    public static final int margin_right_2b = 2131427380;

    public static final int margin_right_3 = 2131427381;

    public static final int margin_right_4 = 2131427382;

    public static final int printer_full_length = 2131427411;

    private integer() {}
  }

  public static final class layout {
    public static final int activity_activation = 2131558428;

    public static final int activity_login = 2131558429;

    public static final int activity_main = 2131558430;

    public static final int activity_splash = 2131558431;

    public static final int child_fragment_cloud_sync = 2131558432;

    public static final int child_fragment_database_management = 2131558433;

    public static final int child_fragment_pos_detail = 2131558434;

    public static final int child_fragment_product_detail = 2131558435;

    public static final int child_fragment_report_closing_transaction = 2131558436;

    public static final int child_fragment_report_daily_summary = 2131558437;

    public static final int child_fragment_report_monthly_summary = 2131558438;

    public static final int child_fragment_report_product_analysis = 2131558439;

    public static final int child_fragment_report_settlement_transaction = 2131558440;

    public static final int child_fragment_slideshow_detail = 2131558441;

    public static final int child_fragment_staff_detail = 2131558442;

    public static final int child_fragment_voucher_detail = 2131558443;

    public static final int custom_keyboard = 2131558445;

    public static final int custom_keyboard_dot = 2131558446;

    public static final int customer_display = 2131558447;

    public static final int dialog_action_done = 2131558463;

    public static final int dialog_authorizer = 2131558464;

    public static final int dialog_backup_in_progress = 2131558465;

    public static final int dialog_cash_drawer_in_progress = 2131558466;

    public static final int dialog_cash_transaction = 2131558467;

    public static final int dialog_cashless_complete = 2131558468;

    public static final int dialog_checkout_complete = 2131558469;

    public static final int dialog_connection_testing = 2131558470;

    public static final int dialog_discount = 2131558471;

    public static final int dialog_email_sending = 2131558472;

    public static final int dialog_fragment_cashless_checkout = 2131558473;

    public static final int dialog_fragment_checkout = 2131558474;

    public static final int dialog_fragment_closing_view = 2131558475;

    public static final int dialog_fragment_email_preview = 2131558476;

    public static final int dialog_fragment_invoice_view = 2131558477;

    public static final int dialog_fragment_log = 2131558478;

    public static final int dialog_fragment_product_view = 2131558479;

    public static final int dialog_fragment_settlement_view = 2131558480;

    public static final int dialog_housekeeping = 2131558481;

    public static final int dialog_initial_cash = 2131558482;

    public static final int dialog_initial_setting = 2131558483;

    public static final int dialog_overwrite_order = 2131558484;

    public static final int dialog_printing_in_progress = 2131558485;

    public static final int dialog_reject_remark = 2131558486;

    public static final int dialog_reject_remark_2 = 2131558487;

    public static final int dialog_remark = 2131558488;

    public static final int dialog_restore_in_progress = 2131558489;

    public static final int dialog_retrieving_in_progress = 2131558490;

    public static final int dialog_superadmin = 2131558491;

    public static final int dialog_table_tag = 2131558492;

    public static final int dialog_transaction_closing = 2131558493;

    public static final int dialog_transaction_reject = 2131558494;

    public static final int dialog_transaction_settlement = 2131558495;

    public static final int dialog_upload_in_progress = 2131558496;

    public static final int dialog_voucher_select = 2131558497;

    public static final int fragment_about = 2131558498;

    public static final int fragment_dashboard = 2131558499;

    public static final int fragment_demo = 2131558500;

    public static final int fragment_pos_invoice = 2131558501;

    public static final int fragment_pos_order = 2131558502;

    public static final int fragment_pos_order_new = 2131558503;

    public static final int fragment_report = 2131558504;

    public static final int fragment_setting = 2131558505;

    public static final int fragment_settlement = 2131558506;

    public static final int fragment_shift_closing = 2131558507;

    public static final int list_advertisement = 2131558510;

    public static final int list_analysis_report_item = 2131558511;

    public static final int list_breakdown = 2131558512;

    public static final int list_cart = 2131558513;

    public static final int list_cart_variation = 2131558514;

    public static final int list_category = 2131558515;

    public static final int list_checkout_user = 2131558516;

    public static final int list_closing = 2131558517;

    public static final int list_closing_count = 2131558518;

    public static final int list_customer_cart = 2131558519;

    public static final int list_customer_cart_variation = 2131558520;

    public static final int list_image = 2131558521;

    public static final int list_invoice = 2131558522;

    public static final int list_invoice_2 = 2131558523;

    public static final int list_invoice_item = 2131558524;

    public static final int list_invoice_item_summary = 2131558525;

    public static final int list_invoice_item_variation = 2131558526;

    public static final int list_invoice_payment = 2131558527;

    public static final int list_product = 2131558528;

    public static final int list_product_detail = 2131558529;

    public static final int list_settlement = 2131558530;

    public static final int list_settlement_batch = 2131558531;

    public static final int list_table_tag = 2131558532;

    public static final int list_variation = 2131558533;

    public static final int list_variation_detail = 2131558534;

    public static final int list_voucher = 2131558535;

    public static final int list_voucher_detail = 2131558536;

    public static final int list_voucher_group = 2131558537;

    public static final int list_voucher_use = 2131558538;

    public static final int navigation_header = 2131558590;

    private layout() {}
  }

  public static final class menu {
    public static final int navigation_drawer = 2131689472;

    private menu() {}
  }

  public static final class mipmap {
    public static final int ic_launcher = 2131755008;

    public static final int ic_launcher_foreground = 2131755009;

    public static final int ic_launcher_round = 2131755010;

    private mipmap() {}
  }

  public static final class string {
    public static final int app_name = 2131951644;

    public static final int app_version = 2131951645;

    public static final int drawer_close = 2131951683;

    public static final int drawer_open = 2131951684;

    public static final int pcloud_email = 2131951807;

    public static final int pcloud_email_pass = 2131951808;

    public static final int pcloud_name = 2131951809;

    public static final int pcloud_pass = 2131951810;

    public static final int pos_db = 2131951811;

    public static final int seperator_line = 2131951816;

    public static final int total_amount = 2131951820;

    public static final int url_address = 2131951821;

    public static final int url_version = 2131951822;

    public static final int view_selected = 2131951823;

    private string() {}
  }

  public static final class style {
    public static final int AppSearchView = 2132017163;

    public static final int BaseBottomSheetMenu = 2132017440;

    public static final int BottomSheetMenuTheme = 2132017441;

    public static final int BottomSheetModal = 2132017442;

    public static final int BottomSheetShapeAppearance = 2132017443;

    public static final int DialogSlideInRight = 2132017447;

    public static final int RoundedCornersDialog = 2132017482;

    public static final int ShapeAppearance_App_MediumComponent = 2132017500;

    public static final int TabTextAppearance = 2132017563;

    public static final int TextAppearance_App_Headline6 = 2132017564;

    public static final int TextAppearance_App_Subtitle1 = 2132017565;

    public static final int TextInputLayoutTheme = 2132017686;

    public static final int TextInputLayoutThemeBox = 2132017687;

    public static final int ThemeOverlay_App_TabLayout = 2132017792;

    public static final int ThemeOverlay_App_Toolbar = 2132017793;

    public static final int Theme_PKopitiamElite = 2132017790;

    public static final int Theme_PKopitiamElite_ColorActionBar = 2132017791;

    public static final int TopCornerCardview = 2132017908;

    public static final int Widget_App_TabLayout = 2132017909;

    public static final int Widget_App_Toolbar = 2132017910;

    private style() {}
  }

  public static final class styleable {
    public static final int ShimmerImageView_maskSpecs_animationDuration = 0;

    public static final int ShimmerImageView_maskSpecs_dropOff = 1;

    public static final int ShimmerImageView_maskSpecs_intensity = 2;

    public static final int ShimmerImageView_maskSpecs_maskColor = 3;

    public static final int ShimmerImageView_maskSpecs_maskMode = 4;

    public static final int ShimmerImageView_maskSpecs_startDelayed = 5;

    public static final int ShimmerImageView_startAnimation = 6;

    public static final int[] ShimmerImageView = {
      0x7f0402d7, 0x7f0402d8, 0x7f0402d9, 0x7f0402da, 0x7f0402db, 0x7f0402dc, 0x7f0403ee
    };

    private styleable() {}
  }

  public static final class xml {
    public static final int backup_rules = 2132148224;

    public static final int data_extraction_rules = 2132148225;

    public static final int provider_paths = 2132148226;

    private xml() {}
  }
}
//@formatter:on
