package com.pelmetia.audiokit;

public final class R {
    private R() {
    }

    public static final class array {
        public static int audio_comp_vals_array_entries = 2130903040;
        public static int audio_types_array_entries = 2130903041;
        public static int audio_types_vals_array_entries = 2130903042;
        public static int initial_values = 2130903043;

        private array() {
        }
    }

    public static final class color {
        public static int black = 2131099681;
        public static int ic_launcher_background = 2131099744;
        public static int primary = 2131100371;
        public static int white = 2131100396;

        private color() {
        }
    }

    public static final class dimen {
        public static int fab_margin = 2131165328;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230865;
        public static int ic_launcher_foreground = 2131230866;

        private drawable() {
        }
    }

    public static final class id {
        public static int FirstFragment = 2131296261;
        public static int SecondFragment = 2131296269;
        public static int action_FirstFragment_to_SecondFragment = 2131296309;
        public static int action_SecondFragment_to_FirstFragment = 2131296310;
        public static int action_about = 2131296311;
        public static int action_reset = 2131296328;
        public static int audioPlayerLayout = 2131296347;
        public static int audioTypeSpinner = 2131296348;
        public static int buttonDone = 2131296364;
        public static int buttonPlay = 2131296366;
        public static int compressButton = 2131296391;
        public static int compressLayout = 2131296392;
        public static int nav_graph = 2131296578;
        public static int playButton = 2131296630;
        public static int range_slider = 2131296638;
        public static int seekBar = 2131296670;
        public static int seekBarText = 2131296671;
        public static int selectFileButton = 2131296672;
        public static int shareButton = 2131296676;
        public static int shareLayout = 2131296677;
        public static int statusTextView = 2131296713;
        public static int text_audio_status = 2131296740;
        public static int toolbar = 2131296755;
        public static int trimButton = 2131296767;
        public static int videoView = 2131296774;
        public static int video_view_media = 2131296775;
        public static int visualizer_layout = 2131296784;
        public static int visualizer_view = 2131296785;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        public static int audio_player = 2131492893;
        public static int audio_player_visualizer = 2131492894;
        public static int custom_toolbar_layout = 2131492896;
        public static int media_player = 2131492934;
        public static int range_slider_example = 2131492973;
        public static int video_player = 2131492978;
        public static int video_player_simple = 2131492979;
        public static int visualizer_view = 2131492980;

        private layout() {
        }
    }

    public static final class menu {
        public static int menu_main = 2131623937;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;

        private mipmap() {
        }
    }

    public static final class navigation {
        public static int nav_graph = 2131755008;

        private navigation() {
        }
    }

    public static final class string {
        public static int about = 2131886107;
        public static int action_about = 2131886108;
        public static int action_reset = 2131886109;
        public static int action_settings = 2131886110;
        public static int app_name = 2131886112;
        public static int app_version = 2131886113;
        public static int compress = 2131886141;
        public static int compression_in_progress = 2131886142;
        public static int convert_audio = 2131886143;
        public static int creator = 2131886144;
        public static int done = 2131886180;
        public static int eq = 2131886183;
        public static int equalizer = 2131886184;
        public static int first_fragment_label = 2131886191;
        public static int got_file = 2131886193;
        public static int max_compression = 2131886238;
        public static int medium_compression = 2131886239;
        public static int min_compression = 2131886240;
        public static int netcomps = 2131886306;
        public static int next = 2131886307;
        public static int ok = 2131886310;
        public static int pause = 2131886317;
        public static int play = 2131886318;
        public static int playing_audio = 2131886319;
        public static int previous = 2131886320;
        public static int second_fragment_label = 2131886328;
        public static int select_audio = 2131886329;
        public static int select_video = 2131886330;
        public static int share = 2131886332;
        public static int status_failed = 2131886337;
        public static int status_ok = 2131886338;
        public static int stop = 2131886339;
        public static int trim = 2131886358;
        public static int visualizer = 2131886359;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_VideoCompressPlus = 2131951736;
        public static int Theme_Audiokit = 2131952165;
        public static int Theme_VideoCompressPlus = 2131952246;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132082688;
        public static int data_extraction_rules = 2132082689;
        public static int file_paths = 2132082690;

        private xml() {
        }
    }
}
