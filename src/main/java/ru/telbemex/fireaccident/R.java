package ru.telbemex.fireaccident;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int back=0x7f020000;
        public static final int blood=0x7f020001;
        public static final int car=0x7f020002;
        public static final int carblink=0x7f020003;
        public static final int fire1=0x7f020004;
        public static final int fire2=0x7f020005;
        public static final int fireman=0x7f020006;
        public static final int font0=0x7f020007;
        public static final int font1=0x7f020008;
        public static final int font2=0x7f020009;
        public static final int icon=0x7f02000a;
        public static final int logofire=0x7f02000b;
        public static final int messagedead=0x7f02000c;
        public static final int messagepenalty=0x7f02000d;
        public static final int ppl1fall=0x7f02000e;
        public static final int ppl1safe=0x7f02000f;
        public static final int ppl1walk=0x7f020010;
        public static final int ppl2fall=0x7f020011;
        public static final int ppl2safe=0x7f020012;
        public static final int ppl2walk=0x7f020013;
        public static final int ppl3fall=0x7f020014;
        public static final int ppl3safe=0x7f020015;
        public static final int ppl3walk=0x7f020016;
        public static final int ppl4fall=0x7f020017;
        public static final int ppl4safe=0x7f020018;
        public static final int ppl4walk=0x7f020019;
        public static final int ppl5fall=0x7f02001a;
        public static final int ppl5safe=0x7f02001b;
        public static final int ppl5walk=0x7f02001c;
        public static final int ramka=0x7f02001d;
        public static final int zarevo=0x7f02001e;
    }
    public static final class id {
        public static final int FrameLayout01=0x7f060001;
        public static final int bHSOk=0x7f060005;
        public static final int bHSOkClr=0x7f060006;
        public static final int cbHSSubmit=0x7f060004;
        public static final int etName=0x7f060003;
        public static final int llScreen=0x7f060000;
        public static final int tvHSDesc=0x7f060002;
    }
    public static final class layout {
        public static final int bannerview=0x7f030000;
        public static final int highscore=0x7f030001;
    }
    public static final class raw {
        public static final int applause=0x7f040000;
        public static final int bodyfall=0x7f040001;
        public static final int music=0x7f040002;
        public static final int penalty=0x7f040003;
        public static final int sirenradio=0x7f040004;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int bHSOk=0x7f050013;
        public static final int bHSOkClr=0x7f050014;
        public static final int cbHSSubmit=0x7f050015;
        public static final int hshname=0x7f050016;
        public static final int hshreaction=0x7f050018;
        public static final int hshscore=0x7f050017;
        public static final int hsrank=0x7f050019;
        public static final int tvHSDesc=0x7f050012;
        public static final int txt_authors=0x7f05000d;
        public static final int txt_authors_text=0x7f05000e;
        public static final int txt_avg_reaction=0x7f050006;
        public static final int txt_civilian=0x7f050002;
        public static final int txt_died=0x7f050003;
        public static final int txt_highscores=0x7f05000f;
        public static final int txt_in=0x7f050004;
        public static final int txt_instruction=0x7f05000b;
        public static final int txt_instruction_text=0x7f05000c;
        public static final int txt_loading=0x7f05000a;
        public static final int txt_names_female=0x7f050010;
        public static final int txt_names_male=0x7f050011;
        public static final int txt_penalties=0x7f050009;
        public static final int txt_score=0x7f050008;
        public static final int txt_sec=0x7f050005;
        public static final int txt_summary=0x7f050001;
        public static final int txt_unknown=0x7f050007;
    }
}
