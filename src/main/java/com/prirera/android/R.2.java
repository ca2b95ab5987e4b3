package com.prirera.android;

public final class R {

    public static final class styleable {
        public static final int ActionMode[];
        public static final int ActivityChooserView[];
        public static final int AdsAttrs[];
        public static final int AlertDialog[];
        public static final int ArcProgress[];
        public static final int AutoCompleteTextView[];
        public static final int CircleProgress[];
        public static final int ColorDrawable[];
        public static final int DateTimePicker[];
        public static final int DialogPreference[];
        public static final int Divider[];
        public static final int DonutProgress[];
        public static final int ExpandableListView[];
        public static final int Extra[];
        public static final int FastScroll[];
        public static final int FilePickerTheme[];
        public static final int IconMenuView[];
        public static final int Intent[];
        public static final int IntentCategory[];
        public static final int LayerDrawable[];
        public static final int LayerDrawableItem[];
        public static final int LinearLayout[];
        public static final int ListPreference[];
        public static final int MapAttrs[];
        public static final int MenuGroup[];
        public static final int MenuItem[];
        public static final int MenuView[];
        public static final int NumberPicker[];
        public static final int NumberPickerPreference[];
        public static final int PopupWindow[];
        public static final int Preference[];
        public static final int PreferenceFrameLayout[];
        public static final int PreferenceFrameLayout_Layout[];
        public static final int PreferenceGroup[];
        public static final int PreferenceHeader[];
        public static final int ProgressBar[];
        public static final int RingtonePreference[];
        public static final int RotateDrawable[];
        public static final int SearchView[];
        public static final int SeekBar[];
        public static final int SeekBarPreference[];
        public static final int Spinner[];
        public static final int StateListDrawable[];
        public static final int Switch[];
        public static final int SwitchPreference[];
        public static final int TextAppearance[];
        public static final int TextView[];
        public static final int Theme[];
        public static final int Themes[];
        public static final int TimePreference[];
        public static final int TwoStatePreference[];
        public static final int View[];
        public static final int ViewStub[];
        public static final int WalletFragmentOptions[];
        public static final int WalletFragmentStyle[];
        public static final int WindowSizes[];

        static 
        {
            ActionMode = new int[] {2130772028, 2130772032, 2130772033, 2130772036, 2130772038};
            ActivityChooserView = new int[] {2130772083, 2130772084};
            AdsAttrs = new int[] {2130772217, 2130772218, 2130772219};
            AlertDialog = new int[] {16842927, 2130772093, 2130772094, 2130772095, 2130772098, 2130772099,
                    2130772100, 2130772124, 2130772125, 2130772127, 2130772128, 2130772130, 2130772131, 2130772135,
                    2130772143, 2130772148, 2130772176, 2130772177};
            ArcProgress = new int[] {2130771987, 2130771988, 2130771989, 2130771990, 2130771991, 2130771992,
                    2130771993, 2130771994, 2130771995, 2130771996, 2130771997, 2130771998, 2130771999};
            AutoCompleteTextView = new int[] {16842930, 16843122, 16843123, 16843124, 16843125, 16843296,
                    16843362, 16843363, 16843395, 2130772115, 2130772116};
            CircleProgress = new int[] {2130771968, 2130771969, 2130771970, 2130771971, 2130771972,
                    2130771973, 2130771974, 2130771975};
            ColorDrawable = new int[] {16843173};
            DateTimePicker = new int[] {2130772101, 2130772102, 2130772103, 2130772108, 2130772109,
                    2130772166, 2130772167, 2130772168, 2130772169, 2130772170, 2130772171, 2130772172, 2130772173};
            DialogPreference = new int[] {16843250, 16843251, 16843252, 16843253, 16843254, 16843255};
            Divider = new int[] {16842948};
            DonutProgress = new int[] {2130771976, 2130771977, 2130771978, 2130771979, 2130771980,
                    2130771981, 2130771982, 2130771983, 2130771984, 2130771985, 2130771986};
            ExpandableListView = new int[] {16843019, 16843020, 16843021, 16843022, 16843023, 16843024,
                    16843025};
            Extra = new int[] {16842755, 16842788};
            FastScroll = new int[] {2130772117, 2130772118, 2130772119, 2130772120, 2130772121, 2130772122};
            FilePickerTheme = new int[] {2130772249};
            IconMenuView = new int[] {16843058, 16843059, 16843060, 16843061, 16843789};
            Intent = new int[] {16842785, 16842790, 16842797, 16842798, 16842799};
            IntentCategory = new int[] {16842755};
            LayerDrawable = new int[] {16843550};
            LayerDrawableItem = new int[] {16842960, 16843161, 16843181, 16843182, 16843183, 16843184};
            LinearLayout = new int[] {16842927, 16842948, 16843046, 16843047, 16843048, 16843049, 16843476,
                    16843561, 16843562};
            ListPreference = new int[] {16842930, 16843256};
            MapAttrs = new int[] {2130772220, 2130772221, 2130772222, 2130772223, 2130772224, 2130772225,
                    2130772226, 2130772227, 2130772228, 2130772229, 2130772230, 2130772231, 2130772232, 2130772233};
            MenuGroup = new int[] {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
            MenuItem = new int[] {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231,
                    16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 16843481, 16843515, 16843516, 16843657};
            MenuView = new int[] {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057,
                    16843788};
            NumberPicker = new int[] {16842948, 16842976, 16842994, 16843039, 16843040, 16843071, 16843072,
                    2130772123, 2130772145, 2130772146, 2130772147, 2130772149, 2130772179};
            NumberPickerPreference = new int[] {2130772198, 2130772199, 2130772215};
            PopupWindow = new int[] {16843126, 16843465};
            Preference = new int[] {16842754, 16842765, 16842766, 16842960, 16842994, 16843233, 16843238,
                    16843240, 16843241, 16843242, 16843243, 16843244, 16843245, 16843246, 16843491, 2130772194};
            PreferenceFrameLayout = new int[] {16842966, 16842967, 16842968, 16842969};
            PreferenceFrameLayout_Layout = new int[] {16843787};
            PreferenceGroup = new int[] {16843239};
            PreferenceHeader = new int[] {16842754, 16842960, 16843233, 16843241, 16843491, 16843523,
                    16843524};
            ProgressBar = new int[] {16843039, 16843040, 16843062, 16843063, 16843064, 16843065, 16843066,
                    16843067, 16843068, 16843069, 16843070, 16843071, 16843072, 16843073};
            RingtonePreference = new int[] {16843257, 16843258, 16843259};
            RotateDrawable = new int[] {16843156, 16843161, 16843187, 16843188, 16843189, 16843190};
            SearchView = new int[] {16843039, 16843296, 16843364, 2130772067, 2130772068};
            SeekBar = new int[] {16842803, 16843074, 16843075};
            SeekBarPreference = new int[] {16843062};
            Spinner = new int[] {16842927, 16843125, 16843126, 16843131, 16843362, 2130772112, 2130772115,
                    2130772116, 2130772140, 2130772152};
            StateListDrawable = new int[] {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
            Switch = new int[] {2130772154, 2130772155, 2130772158, 2130772162, 2130772163, 2130772164,
                    2130772165, 2130772175, 2130772178};
            SwitchPreference = new int[] {16843627, 16843628};
            TextAppearance = new int[] {16842901, 16842902, 16842903, 16842904, 16842905, 16842906,
                    16842907, 16843660, 16843692};
            TextView = new int[] {16842804};
            Theme = new int[] {2130772060, 2130772061, 2130772062, 2130772063, 2130772064, 2130772065};
            Themes = new int[] {2130772000, 2130772001, 2130772002};
            TimePreference = new int[] {2130772197};
            TwoStatePreference = new int[] {16843247, 16843248, 16843249};
            View = new int[] {16842970, 2130772045, 2130772046};
            ViewStub = new int[] {16842994, 16842995};
            WalletFragmentOptions = new int[] {2130772234, 2130772235, 2130772236, 2130772237};
            WalletFragmentStyle = new int[] {2130772238, 2130772239, 2130772240, 2130772241, 2130772242,
                    2130772243, 2130772244, 2130772245, 2130772246, 2130772247, 2130772248};
            WindowSizes = new int[] {2130772183, 2130772184, 2130772185, 2130772186, 2130772187, 2130772188,
                    2130772189, 2130772190};
        }
    }

    public static final class style {

        public static final int ActionBarTabStyle_Hhadark = 2131624266;
        public static final int ActionBar_Solid_Hhadark = 2131624262;
        public static final int ActionBar_Transparent_Hhadark = 2131624263;
        public static final int ActionButton_CloseMode_Hhadark = 2131624269;
        public static final int AppBaseTheme = 2131624063;
        public static final int AutoCompleteTextViewhhadark = 2131624246;
        public static final int BorderlessButtonProjectTheme = 2131624283;
        public static final int Buttonhhadark = 2131624249;
        public static final int CheckBoxhhadark = 2131624247;
        public static final int CropButton = 2131624282;
        public static final int DrawerStyledButton = 2131624288;
        public static final int DropDownListView_Hhadark = 2131624265;
        public static final int DropDownNav_Hhadark = 2131624267;
        public static final int EditTexthhadark = 2131624245;
        public static final int FilePicker_ActionBar = 2131624280;
        public static final int FilePicker_ActionButton_Overflow = 2131624281;
        public static final int FilePicker_Theme = 2131624279;
        public static final int FilePicker_Theme_Base = 2131624278;
        public static final int Holo = 2131624064;
        public static final int Holo_AlertDialog = 2131624065;
        public static final int Holo_AlertDialog_Light = 2131624066;
        public static final int Holo_Animation = 2131624067;
        public static final int Holo_Animation_Dialog = 2131624068;
        public static final int Holo_Animation_DropDownDown = 2131624069;
        public static final int Holo_Animation_DropDownUp = 2131624070;
        public static final int Holo_Animation_PopupWindow = 2131624071;
        public static final int Holo_Animation_Toast = 2131624072;
        public static final int Holo_AutoCompleteTextView = 2131624073;
        public static final int Holo_AutoCompleteTextView_Light = 2131624074;
        public static final int Holo_Base_Theme = 2131624075;
        public static final int Holo_Base_Theme_Dialog = 2131624076;
        public static final int Holo_Base_Theme_Dialog_Light = 2131624077;
        public static final int Holo_Base_Theme_Dialog_Light_NoFrame = 2131624078;
        public static final int Holo_Base_Theme_Dialog_NoFrame = 2131624079;
        public static final int Holo_Base_Theme_Light = 2131624080;
        public static final int Holo_Base_Theme_Light_DarkActionBar = 2131624081;
        public static final int Holo_Button = 2131624082;
        public static final int Holo_ButtonBar = 2131624092;
        public static final int Holo_ButtonBar_AlertDialog = 2131624093;
        public static final int Holo_Button_Borderless = 2131624083;
        public static final int Holo_Button_Borderless_Light = 2131624084;
        public static final int Holo_Button_Borderless_Small = 2131624085;
        public static final int Holo_Button_Borderless_Small_Light = 2131624086;
        public static final int Holo_Button_Light = 2131624087;
        public static final int Holo_Button_Small = 2131624088;
        public static final int Holo_Button_Small_Light = 2131624089;
        public static final int Holo_Button_Toggle = 2131624090;
        public static final int Holo_Button_Toggle_Light = 2131624091;
        public static final int Holo_CompoundButton = 2131624094;
        public static final int Holo_CompoundButton_CheckBox = 2131624095;
        public static final int Holo_CompoundButton_CheckBox_Light = 2131624096;
        public static final int Holo_CompoundButton_RadioButton = 2131624097;
        public static final int Holo_CompoundButton_RadioButton_Light = 2131624098;
        public static final int Holo_DateTimePicker = 2131624099;
        public static final int Holo_DateTimePicker_Light = 2131624100;
        public static final int Holo_DialogWindowTitle = 2131624101;
        public static final int Holo_DialogWindowTitle_Light = 2131624102;
        public static final int Holo_DropDownItem = 2131624103;
        public static final int Holo_EditText = 2131624104;
        public static final int Holo_EditText_Light = 2131624105;
        public static final int Holo_EditText_NumberPickerInputText = 2131624106;
        public static final int Holo_ExpandableListView = 2131624107;
        public static final int Holo_ExpandableListView_Light = 2131624108;
        public static final int Holo_GridView = 2131624109;
        public static final int Holo_ImageButton = 2131624110;
        public static final int Holo_ImageButton_Light = 2131624111;
        public static final int Holo_Internal_Preference = 2131624223;
        public static final int Holo_Internal_Preference_Light = 2131624224;
        public static final int Holo_ListPopupWindow = 2131624112;
        public static final int Holo_ListPopupWindow_Light = 2131624113;
        public static final int Holo_ListView = 2131624114;
        public static final int Holo_ListView_Base = 2131624115;
        public static final int Holo_ListView_DropDown = 2131624116;
        public static final int Holo_ListView_DropDown_Light = 2131624117;
        public static final int Holo_ListView_Light = 2131624118;
        public static final int Holo_NumberPicker = 2131624119;
        public static final int Holo_PopupWindow = 2131624120;
        public static final int Holo_PopupWindow_Light = 2131624121;
        public static final int Holo_Preference = 2131624225;
        public static final int Holo_PreferenceCategory = 2131624226;
        public static final int Holo_PreferenceCheckBox = 2131624227;
        public static final int Holo_PreferenceDate = 2131624228;
        public static final int Holo_PreferenceDialog = 2131624229;
        public static final int Holo_PreferenceDialog_EditTextPreference = 2131624230;
        public static final int Holo_PreferenceDialog_NumberPickerPreference = 2131624231;
        public static final int Holo_PreferenceDialog_SeekBarDialogPreference = 2131624232;
        public static final int Holo_PreferenceDialog_YesNoPreference = 2131624233;
        public static final int Holo_PreferenceFragment = 2131624234;
        public static final int Holo_PreferenceFrameLayout = 2131624235;
        public static final int Holo_PreferenceInformation = 2131624236;
        public static final int Holo_PreferencePanel = 2131624237;
        public static final int Holo_PreferenceRingtone = 2131624238;
        public static final int Holo_PreferenceScreen = 2131624239;
        public static final int Holo_PreferenceSeekBar = 2131624240;
        public static final int Holo_PreferenceSwitch = 2131624241;
        public static final int Holo_PreferenceSwitchScreen = 2131624242;
        public static final int Holo_PreferenceTime = 2131624243;
        public static final int Holo_PreferenceTwoState = 2131624244;
        public static final int Holo_ProgressBar = 2131624122;
        public static final int Holo_ProgressBar_Horizontal = 2131624123;
        public static final int Holo_ProgressBar_Horizontal_Light = 2131624124;
        public static final int Holo_ProgressBar_Large = 2131624125;
        public static final int Holo_ProgressBar_Small = 2131624126;
        public static final int Holo_RatingBar = 2131624127;
        public static final int Holo_RatingBar_Indicator = 2131624128;
        public static final int Holo_RatingBar_Indicator_Light = 2131624129;
        public static final int Holo_RatingBar_Light = 2131624130;
        public static final int Holo_RatingBar_Small = 2131624131;
        public static final int Holo_RatingBar_Small_Light = 2131624132;
        public static final int Holo_SeekBar = 2131624133;
        public static final int Holo_SeekBar_Light = 2131624134;
        public static final int Holo_SegmentedButton = 2131624135;
        public static final int Holo_SegmentedButton_Light = 2131624136;
        public static final int Holo_Spinner = 2131624137;
        public static final int Holo_Spinner_Light = 2131624138;
        public static final int Holo_Switch = 2131624139;
        public static final int Holo_Switch_Light = 2131624140;
        public static final int Holo_Switch_Light_Old = 2131624141;
        public static final int Holo_Switch_Old = 2131624142;
        public static final int Holo_Switch_TextAppearance = 2131624143;
        public static final int Holo_Switch_TextAppearance_Light = 2131624144;
        public static final int Holo_TextAppearance = 2131624145;
        public static final int Holo_TextAppearance_DialogWindowTitle = 2131624146;
        public static final int Holo_TextAppearance_DialogWindowTitle_Light = 2131624147;
        public static final int Holo_TextAppearance_DropDownItem = 2131624148;
        public static final int Holo_TextAppearance_Inverse = 2131624149;
        public static final int Holo_TextAppearance_Inverse_Light = 2131624150;
        public static final int Holo_TextAppearance_Large = 2131624151;
        public static final int Holo_TextAppearance_Large_Inverse = 2131624152;
        public static final int Holo_TextAppearance_Large_Inverse_Light = 2131624153;
        public static final int Holo_TextAppearance_Large_Light = 2131624154;
        public static final int Holo_TextAppearance_Light = 2131624155;
        public static final int Holo_TextAppearance_Medium = 2131624156;
        public static final int Holo_TextAppearance_Medium_Inverse = 2131624157;
        public static final int Holo_TextAppearance_Medium_Inverse_Light = 2131624158;
        public static final int Holo_TextAppearance_Medium_Light = 2131624159;
        public static final int Holo_TextAppearance_PopupMenu = 2131624160;
        public static final int Holo_TextAppearance_PopupMenu_Large = 2131624161;
        public static final int Holo_TextAppearance_PopupMenu_Light = 2131624162;
        public static final int Holo_TextAppearance_PopupMenu_Light_Large = 2131624163;
        public static final int Holo_TextAppearance_PopupMenu_Light_Small = 2131624164;
        public static final int Holo_TextAppearance_PopupMenu_Small = 2131624165;
        public static final int Holo_TextAppearance_Small = 2131624166;
        public static final int Holo_TextAppearance_Small_Inverse = 2131624167;
        public static final int Holo_TextAppearance_Small_Inverse_Light = 2131624168;
        public static final int Holo_TextAppearance_Small_Light = 2131624169;
        public static final int Holo_TextAppearance_TextView = 2131624170;
        public static final int Holo_TextAppearance_TextView_SpinnerItem = 2131624171;
        public static final int Holo_TextAppearance_TextView_SpinnerItem_Light = 2131624172;
        public static final int Holo_TextAppearance_Toast = 2131624173;
        public static final int Holo_TextView = 2131624174;
        public static final int Holo_TextView_ListSeparator = 2131624175;
        public static final int Holo_TextView_ListSeparator_Light = 2131624176;
        public static final int Holo_TextView_SpinnerItem = 2131624177;
        public static final int Holo_TextView_SpinnerItem_DropDown = 2131624178;
        public static final int Holo_TextView_SpinnerItem_DropDown_Light = 2131624179;
        public static final int Holo_TextView_SpinnerItem_Light = 2131624180;
        public static final int Holo_Theme = 2131624181;
        public static final int Holo_Theme_Dialog = 2131624182;
        public static final int Holo_Theme_DialogWhenLarge = 2131624190;
        public static final int Holo_Theme_DialogWhenLarge_Light = 2131624191;
        public static final int Holo_Theme_DialogWhenLarge_Light_DarkActionBar = 2131624192;
        public static final int Holo_Theme_DialogWhenLarge_Light_DarkActionBar_NoActionBar = 2131624193;
        public static final int Holo_Theme_DialogWhenLarge_Light_NoActionBar = 2131624194;
        public static final int Holo_Theme_DialogWhenLarge_NoActionBar = 2131624195;
        public static final int Holo_Theme_Dialog_Alert = 2131624183;
        public static final int Holo_Theme_Dialog_Alert_Light = 2131624184;
        public static final int Holo_Theme_Dialog_FixedSize = 2131624185;
        public static final int Holo_Theme_Dialog_Light = 2131624186;
        public static final int Holo_Theme_Dialog_Light_FixedSize = 2131624187;
        public static final int Holo_Theme_Dialog_Light_NoFrame = 2131624188;
        public static final int Holo_Theme_Dialog_NoFrame = 2131624189;
        public static final int Holo_Theme_Fullscreen = 2131624196;
        public static final int Holo_Theme_Fullscreen_Wallpaper = 2131624197;
        public static final int Holo_Theme_Light = 2131624198;
        public static final int Holo_Theme_Light_DarkActionBar = 2131624199;
        public static final int Holo_Theme_Light_DarkActionBar_Fullscreen = 2131624200;
        public static final int Holo_Theme_Light_DarkActionBar_Fullscreen_Wallpaper = 2131624201;
        public static final int Holo_Theme_Light_DarkActionBar_NoActionBar = 2131624202;
        public static final int Holo_Theme_Light_DarkActionBar_NoActionBar_Fullscreen = 2131624203;
        public static final int Holo_Theme_Light_DarkActionBar_NoActionBar_Fullscreen_Wallpaper = 2131624204;
        public static final int Holo_Theme_Light_DarkActionBar_NoActionBar_Wallpaper = 2131624205;
        public static final int Holo_Theme_Light_DarkActionBar_Translucent = 2131624206;
        public static final int Holo_Theme_Light_DarkActionBar_Wallpaper = 2131624207;
        public static final int Holo_Theme_Light_Fullscreen = 2131624208;
        public static final int Holo_Theme_Light_Fullscreen_Wallpaper = 2131624209;
        public static final int Holo_Theme_Light_NoActionBar = 2131624210;
        public static final int Holo_Theme_Light_NoActionBar_Fullscreen = 2131624211;
        public static final int Holo_Theme_Light_NoActionBar_Fullscreen_Wallpaper = 2131624212;
        public static final int Holo_Theme_Light_NoActionBar_Wallpaper = 2131624213;
        public static final int Holo_Theme_Light_Translucent = 2131624214;
        public static final int Holo_Theme_Light_Wallpaper = 2131624215;
        public static final int Holo_Theme_NoActionBar = 2131624216;
        public static final int Holo_Theme_NoActionBar_Fullscreen = 2131624217;
        public static final int Holo_Theme_NoActionBar_Fullscreen_Wallpaper = 2131624218;
        public static final int Holo_Theme_NoActionBar_Wallpaper = 2131624219;
        public static final int Holo_Theme_Toast = 2131624220;
        public static final int Holo_Theme_Translucent = 2131624221;
        public static final int Holo_Theme_Wallpaper = 2131624222;
        public static final int HushHushNoActionBarTheme = 2131624289;
        public static final int HushHushTheme = 2131624290;
        public static final int ImageButtonhhadark = 2131624250;
        public static final int ListViewhhadark = 2131624259;
        public static final int ListViewhhadark_White = 2131624260;
        public static final int NoActionBarTheme = 2131624291;
        public static final int PopupMenu_Hhadark = 2131624264;
        public static final int ProgressBar_Hhadark = 2131624268;
        public static final int ProgressBarhhadark = 2131624253;
        public static final int Project_TextAppearance_Large = 2131624285;
        public static final int Project_TextAppearance_Medium = 2131624286;
        public static final int Project_TextAppearance_Small = 2131624287;
        public static final int RadioButtonhhadark = 2131624248;
        public static final int RatingBarBighhadark = 2131624256;
        public static final int RatingBarSmallhhadark = 2131624257;
        public static final int RatingBarhhadark = 2131624255;
        public static final int SeekBarhhadark = 2131624254;
        public static final int SpinnerDropDownItemhhadark = 2131624252;
        public static final int SpinnerItemhhadark = 2131624261;
        public static final int Spinnerhhadark = 2131624251;
        public static final int TextAppearance_AppCompat_Base_CompactMenu_Dialog = 2131624033;
        public static final int TextAppearance_AppCompat_Base_SearchResult = 2131624041;
        public static final int TextAppearance_AppCompat_Base_SearchResult_Subtitle = 2131624043;
    }

    public static final class xml {

        public static final int account_preferences = 2131099648;
        public static final int analytics_global_config = 2131099649;
        public static final int app_tracker = 2131099650;
        public static final int authenticator = 2131099651;
        public static final int contacts = 2131099652;
        public static final int countries = 2131099653;
        public static final int preferences = 2131099654;
        public static final int sync_contacts = 2131099655;
    }
}
