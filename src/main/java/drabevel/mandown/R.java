package drabevel.mandown;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class array {
        public static final int Times=0x7f040000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int splash=0x7f020001;
        public static final int status=0x7f020002;
    }
    public static final class id {
        public static final int Button01=0x7f060004;
        public static final int Button02=0x7f06000c;
        public static final int EditText01=0x7f06000a;
        public static final int ImageView01=0x7f060017;
        public static final int LinearLayout01=0x7f060009;
        public static final int RelativeLayout01=0x7f060000;
        public static final int Spinner01=0x7f060016;
        public static final int TableLayout01=0x7f06000d;
        public static final int TableRow01=0x7f06000b;
        public static final int TextView01=0x7f060003;
        public static final int TextView02=0x7f060002;
        public static final int TextView03=0x7f060001;
        public static final int TextView04=0x7f060005;
        public static final int TextView05=0x7f060015;
        public static final int TextView06=0x7f060013;
        public static final int TextView07=0x7f06000e;
        public static final int View01=0x7f060010;
        public static final int View02=0x7f060011;
        public static final int View03=0x7f060012;
        public static final int View04=0x7f060014;
        public static final int View05=0x7f06000f;
        public static final int button1=0x7f060008;
        public static final int textView1=0x7f060006;
        public static final int textView2=0x7f060007;
    }
    public static final class layout {
        public static final int alarm=0x7f030000;
        public static final int calibrate=0x7f030001;
        public static final int donate=0x7f030002;
        public static final int editmessage=0x7f030003;
        public static final int functionchecknoticelayout=0x7f030004;
        public static final int main=0x7f030005;
        public static final int splash=0x7f030006;
    }
    public static final class string {
        public static final int Instructions=0x7f050003;
        public static final int WaitTime=0x7f050004;
        public static final int app_name=0x7f050002;
        public static final int default_emergency_message=0x7f050000;
        public static final int hello=0x7f050001;
    }
}
