package nl.lorvaria.xmppclient;

public final class R {
    public static final class array {
        public static final int default_smiley_names=0x7f060001;
        public static final int default_smiley_texts=0x7f060000;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int app_main_color=0x7f080008;
        public static final int jid_gray=0x7f080007;
        public static final int jid_green=0x7f080002;
        public static final int jid_lightblue=0x7f080005;
        public static final int jid_orange=0x7f080001;
        public static final int jid_purple=0x7f080004;
        public static final int jid_red=0x7f080000;
        public static final int jid_white=0x7f080006;
        public static final int jid_yellow=0x7f080003;
    }
    public static final class drawable {
        public static final int button_xmpp=0x7f020000;
        public static final int disconnected=0x7f020001;
        public static final int emo_im_angel=0x7f020002;
        public static final int emo_im_cool=0x7f020003;
        public static final int emo_im_crying=0x7f020004;
        public static final int emo_im_embarrassed=0x7f020005;
        public static final int emo_im_foot_in_mouth=0x7f020006;
        public static final int emo_im_happy=0x7f020007;
        public static final int emo_im_kissing=0x7f020008;
        public static final int emo_im_laughing=0x7f020009;
        public static final int emo_im_lips_are_sealed=0x7f02000a;
        public static final int emo_im_money_mouth=0x7f02000b;
        public static final int emo_im_sad=0x7f02000c;
        public static final int emo_im_surprised=0x7f02000d;
        public static final int emo_im_tongue_sticking_out=0x7f02000e;
        public static final int emo_im_undecided=0x7f02000f;
        public static final int emo_im_winking=0x7f020010;
        public static final int emo_im_wtf=0x7f020011;
        public static final int emo_im_yelling=0x7f020012;
        public static final int ic_tab_messages=0x7f020013;
        public static final int ic_tab_messages_selected=0x7f020014;
        public static final int ic_tab_messages_unselected=0x7f020015;
        public static final int ic_tab_muc=0x7f020016;
        public static final int ic_tab_muc_selected=0x7f020017;
        public static final int ic_tab_muc_unselected=0x7f020018;
        public static final int ic_tab_roster=0x7f020019;
        public static final int ic_tab_roster_selected=0x7f02001a;
        public static final int ic_tab_roster_unselected=0x7f02001b;
        public static final int icon=0x7f02001c;
        public static final int offline=0x7f02001d;
        public static final int online=0x7f02001e;
        public static final int screen_background=0x7f02001f;
    }
    public static final class id {
        public static final int SASLEnabled=0x7f0a001c;
        public static final int TLSRequired=0x7f0a001b;
        public static final int aliasname=0x7f0a0010;
        public static final int bottomtext=0x7f0a0009;
        public static final int buddy_alias=0x7f0a0000;
        public static final int buddy_remove=0x7f0a0001;
        public static final int changeroom=0x7f0a0012;
        public static final int editPreferencesButton=0x7f0a0022;
        public static final int hostText=0x7f0a0016;
        public static final int icon=0x7f0a0014;
        public static final int jidText=0x7f0a000c;
        public static final int login=0x7f0a001d;
        public static final int login_help=0x7f0a001e;
        public static final int mm_about=0x7f0a0004;
        public static final int mm_preferences=0x7f0a0002;
        public static final int mm_quit=0x7f0a0005;
        public static final int mm_subscribe=0x7f0a0003;
        public static final int ok=0x7f0a0011;
        public static final int passwordText=0x7f0a001a;
        public static final int portText=0x7f0a0017;
        public static final int roomname=0x7f0a000f;
        public static final int send=0x7f0a000d;
        public static final int sendText=0x7f0a000a;
        public static final int sendto_icon=0x7f0a000b;
        public static final int servername=0x7f0a000e;
        public static final int serviceText=0x7f0a0018;
        public static final int state_spinner=0x7f0a0013;
        public static final int textview1=0x7f0a001f;
        public static final int textview2=0x7f0a0020;
        public static final int textview3=0x7f0a0021;
        public static final int topcentertext=0x7f0a0007;
        public static final int toplefttext=0x7f0a0006;
        public static final int toprighttext=0x7f0a0008;
        public static final int toptext=0x7f0a0015;
        public static final int usernameText=0x7f0a0019;
    }
    public static final class layout {
        public static final int buddymenu=0x7f030000;
        public static final int main_menu=0x7f030001;
        public static final int masterview=0x7f030002;
        public static final int message_item=0x7f030003;
        public static final int messages=0x7f030004;
        public static final int mucmessage_item=0x7f030005;
        public static final int mucsettings=0x7f030006;
        public static final int mucview=0x7f030007;
        public static final int presence_entry=0x7f030008;
        public static final int roster=0x7f030009;
        public static final int roster_item=0x7f03000a;
        public static final int settings=0x7f03000b;
    }
    public static final class raw {
        public static final int connect=0x7f050000;
        public static final int disconnect=0x7f050001;
        public static final int message=0x7f050002;
        public static final int metalhit=0x7f050003;
        public static final int subscribe=0x7f050004;
    }
    public static final class string {
        public static final int app_name=0x7f070000;
        public static final int buddy_alias=0x7f07002e;
        public static final int buddy_info=0x7f07002d;
        public static final int buddy_remove=0x7f07002f;
        public static final int cancel=0x7f070029;
        public static final int cannot_remove_me_from_roster=0x7f070031;
        public static final int connected_to=0x7f070021;
        public static final int connecting=0x7f070020;
        public static final int default_port=0x7f070003;
        public static final int done=0x7f070025;
        public static final int enable_flashled=0x7f070037;
        public static final int enable_flashled_summary=0x7f070038;
        public static final int enable_notifications=0x7f070034;
        public static final int enable_sound_alerts=0x7f070033;
        public static final int enable_vibrate=0x7f070035;
        public static final int enable_vibrate_summary=0x7f070036;
        public static final int error_port_must_be_number=0x7f070024;
        public static final int got_disconnected=0x7f070023;
        public static final int jid=0x7f07002c;
        public static final int logged_in_as=0x7f07001f;
        public static final int menu_about=0x7f070008;
        public static final int menu_preferences=0x7f070006;
        public static final int menu_quit=0x7f070009;
        public static final int menu_subscribe=0x7f070007;
        public static final int message_presence_prefs=0x7f070032;
        public static final int mv_tab_messages=0x7f070005;
        public static final int mv_tab_roster=0x7f070004;
        public static final int no=0x7f070027;
        public static final int notif_new_jabber_message=0x7f07000d;
        public static final int ok=0x7f070028;
        public static final int pref_about_text=0x7f07000c;
        public static final int pref_about_version=0x7f07000b;
        public static final int pref_done=0x7f07000a;
        public static final int roster_no_buddies=0x7f070001;
        public static final int sec_connected_to=0x7f070022;
        public static final int send_button_send=0x7f070010;
        public static final int send_label_chat=0x7f07000e;
        public static final int send_label_to=0x7f07000f;
        public static final int setalias_title=0x7f070030;
        public static final int setting_button_login=0x7f07001d;
        public static final int setting_button_login_help=0x7f07001e;
        public static final int setting_host=0x7f070015;
        public static final int setting_password=0x7f070019;
        public static final int setting_port=0x7f070016;
        public static final int setting_sasl=0x7f07001c;
        public static final int setting_security=0x7f07001a;
        public static final int setting_service=0x7f070017;
        public static final int setting_tls=0x7f07001b;
        public static final int setting_userid=0x7f070018;
        public static final int state_available=0x7f070002;
        public static final int status_available=0x7f070011;
        public static final int status_away=0x7f070012;
        public static final int status_dnd=0x7f070013;
        public static final int status_offline=0x7f070014;
        public static final int subscrib_request_title=0x7f07002a;
        public static final int subscribe_to_title=0x7f07002b;
        public static final int yes=0x7f070026;
    }
    public static final class style {
        public static final int ButtonText=0x7f090000;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
        public static final int showpreferences=0x7f040001;
    }
}
