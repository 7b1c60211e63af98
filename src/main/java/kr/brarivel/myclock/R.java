package kr.brarivel.myclock;

public final class R {
    public static final class drawable { public static final int icon = 2130771968; }
    public static final class id {
        public static final int clock_layer = 2130837504; public static final int clock_text = 2130837505;
        public static final int credit = 2130837506; public static final int date = 2130837507;
        public static final int date_layer = 2130837508; public static final int date_slot = 2130837509;
        public static final int footer = 2130837510; public static final int labels = 2130837511;
        public static final int photo = 2130837512; public static final int seconds = 2130837513;
        public static final int separate_date = 2130837514; public static final int time = 2130837515;
        public static final int widget = 2130837516; public static final int widget_update = 2130837517;
    }
    public static final class layout {
        public static final int clock = 2130903040;
        public static final int clock_00 = 2130903041; public static final int clock_01 = 2130903042;
        public static final int clock_02 = 2130903043; public static final int clock_10 = 2130903044;
        public static final int clock_11 = 2130903045; public static final int clock_12 = 2130903046;
        public static final int clock_20 = 2130903047; public static final int clock_21 = 2130903048;
        public static final int clock_22 = 2130903049; public static final int clock_free = 2130903050;
        public static final int date_00 = 2130903051; public static final int date_01 = 2130903052;
        public static final int date_02 = 2130903053; public static final int date_10 = 2130903054;
        public static final int date_11 = 2130903055; public static final int date_12 = 2130903056;
        public static final int date_20 = 2130903057; public static final int date_21 = 2130903058;
        public static final int date_22 = 2130903059;
    }
    public static final class string { public static final int credit = 2130968576; }
    public static final class xml {
        public static final int cover = 2131034112; public static final int samsung_cover = 2131034113;
        public static final int square = 2131034114; public static final int wide = 2131034115;
    }
}
