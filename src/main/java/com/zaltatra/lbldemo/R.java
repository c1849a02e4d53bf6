package com.zaltatra.lbldemo;

public final class R {
    public static final class array {
        public static final int entries_list_preference=0x7f050000;
        public static final int entryvalues_list_preference=0x7f050001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int battery_off=0x7f020000;
        public static final int battery_on=0x7f020001;
        public static final int ic_launcher=0x7f020002;
        public static final int n_unknown=0x7f020003;
        public static final int widget_off=0x7f020004;
        public static final int widget_on=0x7f020005;
    }
    public static final class id {
        public static final int about=0x7f080002;
        public static final int battery_status=0x7f080000;
        public static final int full_version=0x7f080006;
        public static final int layout=0x7f080003;
        public static final int mode_info=0x7f080001;
        public static final int more_apps=0x7f080007;
        public static final int widget_image=0x7f080004;
        public static final int widget_text=0x7f080005;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int widget_layout=0x7f030001;
    }
    public static final class menu {
        public static final int demo_menu=0x7f070000;
        public static final int main_menu=0x7f070001;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
    }
    public static final class xml {
        public static final int appwidget_provider=0x7f040000;
        public static final int preferences=0x7f040001;
    }
}
