package com.example.chatclient;

/**
 * R è una classe contenente costanti di risorse.
 *
 * Usa la classe R per accedere agli elementi di questa applicazione come:
 *
 * <pre>
 * Resources res = context.getResources();
 * Bitmap bm = BitmapFactory.decodeResource(res, R.drawable.myPicture);
 * TextView tv = (TextView) findViewById(R.id.textView);
 * InputStream is = res.openRawResource(R.drawable.説明書);
 * </pre>
 */
public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int autodestroy_labels = 0x7f030000;

        public static int autodestroy_values = 0x7f030001;
    }

    public static final class color {
        private color() {}

        public static int black = 0x7f060021;

        public static int dark_gray = 0x7f06003b;

        public static int purple_200 = 0x7f060304;

        public static int purple_500 = 0x7f060305;

        public static int purple_700 = 0x7f060306;

        public static int red = 0x7f060307;

        public static int teal_200 = 0x7f060314;

        public static int teal_700 = 0x7f060315;

        public static int white = 0x7f060318;
    }

    public static final class drawable {
        private drawable() {}

        public static int avatar_circle = 0x7f080078;

        public static int avatar_default = 0x7f080079;

        public static int badge_circle = 0x7f08007c;

        public static int badge_unread = 0x7f08007d;

        public static int banner_hwid = 0x7f08007e;

        public static int bg_bubble_me = 0x7f08007f;

        public static int bg_bubble_sticker = 0x7f080080;

        public static int bg_bubble_you = 0x7f080081;

        public static int bg_input_message = 0x7f080082;

        public static int bg_search_translucent = 0x7f080083;

        public static int bg_sticker_incoming = 0x7f080084;

        public static int bg_sticker_outgoing = 0x7f080085;

        public static int btn_audio_pause = 0x7f080086;

        public static int btn_audio_play = 0x7f080087;

        public static int bubble_received = 0x7f080090;

        public static int bubble_sent = 0x7f080091;

        public static int button_chat = 0x7f080092;

        public static int button_login = 0x7f080093;

        public static int button_record = 0x7f080094;

        public static int button_send = 0x7f080095;

        public static int chat_background = 0x7f080096;

        public static int default_avatar = 0x7f0800aa;

        public static int edittext_background = 0x7f0800b0;

        public static int ic_arrow_back = 0x7f0800b3;

        public static int ic_group_info = 0x7f0800bd;

        public static int ic_image = 0x7f0800be;

        public static int ic_launcher_background = 0x7f0800c0;

        public static int ic_launcher_foreground = 0x7f0800c1;

        public static int ic_mic = 0x7f0800c5;

        public static int ic_notification = 0x7f0800ca;

        public static int ic_notifications_active_24 = 0x7f0800cb;

        public static int ic_overflow_menu = 0x7f0800cc;

        public static int ic_qr_code = 0x7f0800cd;

        public static int ic_search = 0x7f0800ce;

        public static int ic_sticker = 0x7f0800d0;

        public static int image_bubble_background = 0x7f0800d1;

        public static int input_rounded = 0x7f0800d3;

        public static int logo_chat = 0x7f0800d4;

        public static int offline_dot = 0x7f08011d;

        public static int online_dot = 0x7f08011e;

        public static int rounded_button = 0x7f08011f;

        public static int search_button_circle = 0x7f080120;

        public static int st_zozo_01 = 0x7f080121;

        public static int st_zozo_02 = 0x7f080122;

        public static int st_zozo_03 = 0x7f080123;

        public static int st_zozo_04 = 0x7f080124;

        public static int st_zozo_05 = 0x7f080125;

        public static int st_zozo_06 = 0x7f080126;

        public static int st_zozo_07 = 0x7f080127;

        public static int st_zozo_08 = 0x7f080128;

        public static int st_zozo_09 = 0x7f080129;

        public static int st_zozo_10 = 0x7f08012a;

        public static int st_zozo_11 = 0x7f08012b;

        public static int st_zozo_12 = 0x7f08012c;

        public static int st_zozo_13 = 0x7f08012d;

        public static int st_zozo_14 = 0x7f08012e;

        public static int st_zozo_15 = 0x7f08012f;

        public static int st_zozo_16 = 0x7f080130;

        public static int st_zozo_17 = 0x7f080131;

        public static int st_zozo_18 = 0x7f080132;

        public static int st_zozo_19 = 0x7f080133;

        public static int st_zozo_20 = 0x7f080134;

        public static int st_zozo_21 = 0x7f080135;

        public static int st_zozo_22 = 0x7f080136;

        public static int st_zozo_23 = 0x7f080137;

        public static int st_zozo_24 = 0x7f080138;

        public static int st_zozo_25 = 0x7f080139;

        public static int st_zozo_26 = 0x7f08013a;

        public static int st_zozo_27 = 0x7f08013b;

        public static int st_zozo_28 = 0x7f08013c;

        public static int st_zozo_29 = 0x7f08013d;

        public static int st_zozo_30 = 0x7f08013e;

        public static int st_zozo_31 = 0x7f08013f;

        public static int st_zozo_32 = 0x7f080140;

        public static int st_zozo_33 = 0x7f080141;

        public static int st_zozo_34 = 0x7f080142;

        public static int st_zozo_35 = 0x7f080143;

        public static int st_zozo_36 = 0x7f080144;

        public static int st_zozo_37 = 0x7f080145;

        public static int st_zozo_38 = 0x7f080146;

        public static int st_zozo_39 = 0x7f080147;

        public static int st_zozo_40 = 0x7f080148;

        public static int st_zozo_41 = 0x7f080149;

        public static int st_zozo_42 = 0x7f08014a;

        public static int st_zozo_43 = 0x7f08014b;

        public static int st_zozo_44 = 0x7f08014c;

        public static int st_zozo_45 = 0x7f08014d;

        public static int st_zozo_46 = 0x7f08014e;

        public static int st_zozo_47 = 0x7f08014f;

        public static int st_zozo_48 = 0x7f080150;

        public static int st_zozo_49 = 0x7f080151;

        public static int st_zozo_50 = 0x7f080152;

        public static int st_zozo_51 = 0x7f080153;

        public static int st_zozo_52 = 0x7f080154;

        public static int st_zozo_53 = 0x7f080155;

        public static int st_zozo_54 = 0x7f080156;

        public static int st_zozo_55 = 0x7f080157;

        public static int st_zozo_56 = 0x7f080158;

        public static int st_zozo_57 = 0x7f080159;

        public static int st_zozo_58 = 0x7f08015a;

        public static int st_zozo_59 = 0x7f08015b;

        public static int st_zozo_60 = 0x7f08015c;

        public static int st_zozo_61 = 0x7f08015d;

        public static int st_zozo_62 = 0x7f08015e;

        public static int st_zozo_63 = 0x7f08015f;

        public static int st_zozo_64 = 0x7f080160;

        public static int st_zozo_65 = 0x7f080161;

        public static int st_zozo_66 = 0x7f080162;

        public static int st_zozo_67 = 0x7f080163;

        public static int st_zozo_68 = 0x7f080164;
    }

    public static final class id {
        private id() {}

        public static int activityMainRoot = 0x7f090045;

        public static int antiScreenshotSwitch = 0x7f090052;

        public static int avatarImageView = 0x7f09005b;

        public static int backButton = 0x7f09005c;

        public static int btnGroupInfo = 0x7f090068;

        public static int btnStickers = 0x7f090069;

        public static int btnWakeup = 0x7f09006a;

        public static int chatContainer = 0x7f090078;

        public static int chatScroll = 0x7f090079;

        public static int chatStatus = 0x7f09007a;

        public static int chatTimerBadge = 0x7f09007b;

        public static int chatTitle = 0x7f09007c;

        public static int chatTyping = 0x7f09007d;

        public static int createGroupButton = 0x7f090094;

        public static int deleteChatButton = 0x7f09009f;

        public static int groupNameInput = 0x7f0900df;

        public static int headerBar = 0x7f0900e3;

        public static int hwidBanner = 0x7f0900eb;

        public static int imageButton = 0x7f0900f3;

        public static int imgSticker = 0x7f0900f4;

        public static int inputBar = 0x7f0900f9;

        public static int inputMessage = 0x7f0900fa;

        public static int loginButton = 0x7f09010c;

        public static int logoImage = 0x7f09010d;

        public static int logoToolbar = 0x7f09010e;

        public static int mainToolbar = 0x7f090110;

        public static int manualUserInput = 0x7f090111;

        public static int menu_create_group = 0x7f09012a;

        public static int menu_profile = 0x7f09012b;

        public static int menu_protezione_software = 0x7f09012c;

        public static int menu_settings = 0x7f09012d;

        public static int micButton = 0x7f09012f;

        public static int overflowMenuBtn = 0x7f090176;

        public static int passwordInput = 0x7f09017e;

        public static int profileImage = 0x7f090188;

        public static int qrImageView = 0x7f09018b;

        public static int qrLabel = 0x7f09018c;

        public static int recentChatName = 0x7f09018f;

        public static int recentChatsList = 0x7f090190;

        public static int regenerateKeyButton = 0x7f090192;

        public static int registerButton = 0x7f090193;

        public static int removePinButton = 0x7f090194;

        public static int replyAuthor = 0x7f090195;

        public static int replyBar = 0x7f090196;

        public static int replyCancel = 0x7f090197;

        public static int replySnippet = 0x7f090198;

        public static int resetButton = 0x7f09019a;

        public static int rootChat = 0x7f0901a0;

        public static int rvStickers = 0x7f0901a3;

        public static int saveStatusButton = 0x7f0901a4;

        public static int scanQRButton = 0x7f0901a9;

        public static int scanQrButton = 0x7f0901aa;

        public static int searchButton = 0x7f0901b1;

        public static int searchRow = 0x7f0901b2;

        public static int selectedTimerText = 0x7f0901bf;

        public static int sendMessageButton = 0x7f0901c1;

        public static int spinnerDropText = 0x7f0901d3;

        public static int spinnerText = 0x7f0901d4;

        public static int statusIndicator = 0x7f0901e5;

        public static int statusInput = 0x7f0901e6;

        public static int statusText = 0x7f0901e7;

        public static int timerSpinner = 0x7f09020c;

        public static int title = 0x7f09020d;

        public static int toolbarTitle = 0x7f090211;

        public static int txtTitle = 0x7f090220;

        public static int unreadBadge = 0x7f090224;

        public static int userItemText = 0x7f090227;

        public static int userList = 0x7f090228;

        public static int usernameInput = 0x7f090229;

        public static int usersListView = 0x7f09022a;
    }

    public static final class layout {
        private layout() {}

        public static int activity_chat = 0x7f0c001c;

        public static int activity_create_group = 0x7f0c001d;

        public static int activity_login = 0x7f0c001e;

        public static int activity_main = 0x7f0c001f;

        public static int activity_profile = 0x7f0c0020;

        public static int activity_register = 0x7f0c0021;

        public static int activity_settings = 0x7f0c0022;

        public static int bottomsheet_stickers = 0x7f0c0023;

        public static int item_recent_chat = 0x7f0c0036;

        public static int item_sticker = 0x7f0c0037;

        public static int spinner_dropdown_item_light = 0x7f0c0074;

        public static int spinner_item_light = 0x7f0c0075;

        public static int user_item = 0x7f0c0077;
    }

    public static final class menu {
        private menu() {}

        public static int main_overflow_menu = 0x7f0e0000;

        public static int menu_main = 0x7f0e0001;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0f0000;

        public static int ic_launcher_round = 0x7f0f0001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f12001c;

        public static int gcm_defaultSenderId = 0x7f120049;

        public static int google_api_key = 0x7f12004a;

        public static int google_app_id = 0x7f12004b;

        public static int google_crash_reporting_api_key = 0x7f12004c;

        public static int google_storage_bucket = 0x7f12004d;

        public static int project_id = 0x7f1200c3;

        public static int stickers = 0x7f1200cb;

        public static int zozo_pack_title = 0x7f1200cc;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f13000b;

        public static int Theme_Chatclient = 0x7f130222;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f150000;

        public static int data_extraction_rules = 0x7f150001;

        public static int file_paths = 0x7f150002;
    }
}
