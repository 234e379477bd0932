/*
 * Gives the reader and epub code a fixed set of constant names for resource ids, grouped by
 * resource kind in nested holder classes, with each field copying one generated id. Callers read a
 * name such as StringRes.OK, so which resource a name means is decided by one assignment here.
 * Many names are aliases: two or three fields carry the same id, and repointing one leaves the
 * others on the old resource. The class holds no state and no methods, and the values are ids that
 * callers still resolve through Resources or an inflater.
 */
package com.dorvavo.magclonerreader;

import com.dorvavo.disastersurvival.R;

/**
 * Resource ids for the reader and epub code, under the names it uses, pointing at the app's
 * resources (a few at the platform's own).
 */
public final class AppResources {
    /**
     * Thirteen names resolve to eight distinct animations: exitEnter and thumbnails_in share
     * fade_in, and each bottom slide is shared three ways. Editing a shared animation file changes
     * every name that points at it, while repointing a field here changes only that name.
     */
    public static final class AnimRes {
        public static final int backEnter = R.anim.slide_in_left;
        public static final int backExit = R.anim.slide_out_right;
        public static final int exitEnter = R.anim.fade_in;
        public static final int openEnter = R.anim.toolbar_backup_in_from_right;
        public static final int openExit = R.anim.toolbar_backup_out_to_left;
        /**
         * panel_in, panelShow and pickerAudioShow are the same slide_in_bottom id, and panel_out,
         * panelHide and pickerAudioHide are the same slide_out_bottom id; to give one of these
         * panels its own motion, point just its field at a new animation.
         */
        public static final int panel_in = R.anim.slide_in_bottom;
        public static final int panel_out = R.anim.slide_out_bottom;
        public static final int panelHide = R.anim.slide_out_bottom;
        public static final int panelShow = R.anim.slide_in_bottom;
        public static final int pickerAudioHide = R.anim.slide_out_bottom;
        public static final int pickerAudioShow = R.anim.slide_in_bottom;
        public static final int thumbnails_in = R.anim.fade_in;
        public static final int thumbnails_out = R.anim.fade_out;
    }
    /**
     * These are ids of boolean resources, not the booleans themselves: a caller gets true or false
     * only through Resources.getBoolean, and the answer can differ between configuration-qualified
     * resource folders.
     */
    public static final class BoolRes {
        public static final int customFlag = R.bool.custom_flag;
        public static final int enlargeText = R.bool.enlarge_text;
        /**
         * IS_TABLET and isTablet hold one id under two spellings; removing either breaks any code
         * that still names it, and repointing one makes the two disagree.
         */
        public static final int IS_TABLET = R.bool.is_tablet;
        public static final int isTablet = R.bool.is_tablet;
        public static final int NOT_EXCLUDED_DEFAULT = R.bool.not_excluded_default;
        public static final int smallScreen = R.bool.small_screen;
        public static final int SPECIAL_BUILD_FALLBACK = R.bool.special_build_fallback;
    }
    /**
     * color, id and layout are named like R's own nested classes and keep R's field names, unlike
     * ColorRes, IdRes and LayoutIds, which rename; they are separate classes, so each lookup must
     * name the holder that declares the field.
     */
    public static final class color {
        public static final int search_matches = R.color.search_matches;
        public static final int search_no_matches = R.color.search_no_matches;
    }
    /**
     * Five of the six names resolve to app_brand_colour, so changing that one colour resource
     * recolours colourPrimary, loadingTint, notificationColor, PROGRESS_TINT and toolbarDefault
     * together, and only a repointed field here can differ; transparent_background alone comes
     * from android.R.
     */
    public static final class ColorRes {
        public static final int colourPrimary = R.color.app_brand_colour;
        public static final int loadingTint = R.color.app_brand_colour;
        public static final int notificationColor = R.color.app_brand_colour;
        public static final int PROGRESS_TINT = R.color.app_brand_colour;
        public static final int toolbarDefault = R.color.app_brand_colour;
        public static final int transparent_background = android.R.color.transparent;
    }
    /**
     * These are ids of dimension resources; Resources.getDimensionPixelSize or getDimension turns
     * one into pixels for the current screen density, so none of these ints is a size and no
     * arithmetic should be done on them.
     */
    public static final class DimenRes {
        /**
         * HORIZONTAL_PAGE_MARGIN and VERTICAL_PAGE_MARGIN are separate dimensions, so each axis
         * can be tuned alone, and the popup entries give a fixed and a maximum value for each axis
         * plus one screen margin.
         */
        public static final int HORIZONTAL_PAGE_MARGIN = R.dimen.horizontal_page_margin;
        public static final int popupFixedHeight = R.dimen.popup_fixed_height;
        public static final int popupFixedWidth = R.dimen.popup_fixed_width;
        public static final int popupMaxHeight = R.dimen.popup_max_height;
        public static final int popupMaxWidth = R.dimen.popup_max_width;
        public static final int popupScreenMargin = R.dimen.popup_screen_margin;
        public static final int VERTICAL_PAGE_MARGIN = R.dimen.vertical_page_margin;
    }
    /**
     * ALERT_ICON alone is an android.R drawable, so it comes with the system rather than with the
     * app's own images, and every other entry needs a matching file in the app's drawable
     * resources.
     */
    public static final class DrawableIds {
        public static final int ALERT_ICON = android.R.drawable.ic_dialog_alert;
        public static final int audioIcon = R.drawable.audio_icon;
        public static final int cancelActionIcon = R.drawable.cancel_action_icon;
        public static final int downloadIcon = R.drawable.download_icon;
        public static final int galleryIcon = R.drawable.gallery_icon;
        public static final int ic_download_pause = R.drawable.ic_download_pause;
        public static final int ic_download_resume = R.drawable.ic_download_resume;
        public static final int notificationSmallIcon = R.drawable.notification_small_icon;
        public static final int optionBackground = R.drawable.option_background;
        public static final int optionBackgroundSelected = R.drawable.option_background_selected;
        /**
         * page_placeholder and placeholder are two different drawables, not aliases, despite the
         * similar names, so swapping one does not affect the other.
         */
        public static final int page_placeholder = R.drawable.page_placeholder;
        public static final int pickerAudioPause = R.drawable.picker_audio_pause;
        public static final int pickerAudioPlay = R.drawable.picker_audio_play;
        public static final int placeholder = R.drawable.placeholder;
        public static final int readCustomIcon = R.drawable.read_custom_icon;
        public static final int readEpubIcon = R.drawable.read_epub_icon;
        public static final int videoCover = R.drawable.video_cover;
        public static final int videoIcon = R.drawable.video_icon;
    }
    /**
     * These seven view ids keep their R names and none of them appears in IdRes as well, so each
     * is reachable only through this class.
     */
    public static final class id {
        public static final int close_button = R.id.close_button;
        public static final int custom_download_cover = R.id.custom_download_cover;
        public static final int custom_download_progress = R.id.custom_download_progress;
        public static final int match_count = R.id.match_count;
        public static final int next_button = R.id.next_button;
        public static final int prev_button = R.id.prev_button;
        public static final int search_field = R.id.search_field;
    }
    /**
     * Camel-case, upper-case and R-style names are mixed here, and two pairs alias one id,
     * menu_search with menuSearch and MENU_SHARE with menuShare, so comparing an id against either
     * name of a pair gives the same result.
     */
    public static final class IdRes {
        public static final int articleImage = R.id.article_image;
        public static final int articleList = R.id.article_list;
        public static final int articleProgress = R.id.article_progress;
        public static final int articleSubtitle = R.id.article_subtitle;
        public static final int articleTitle = R.id.article_title;
        public static final int articleWebView = R.id.article_web_view;
        public static final int bookmarkEmpty = R.id.bookmark_empty;
        public static final int bookmarkList = R.id.bookmark_list;
        public static final int bookmarkPanel = R.id.bookmark_panel;
        public static final int btnBookmarksAdd = R.id.btn_bookmarks_add;
        public static final int contentsList = R.id.contents_list;
        public static final int coverDetails = R.id.cover_details;
        public static final int coverImage = R.id.cover_image;
        public static final int coverLayout = R.id.cover_layout;
        public static final int coverTitle = R.id.cover_title;
        public static final int description = R.id.description;
        public static final int filterSpinner = R.id.filter_spinner;
        public static final int issue_fragment = R.id.issue_fragment;
        public static final int issue_list = R.id.issue_list;
        public static final int issue_name = R.id.issue_name;
        public static final int loading = R.id.loading;
        public static final int loadingProgress = R.id.loading_progress;
        public static final int loadingText = R.id.loading_text;
        public static final int menu_audio = R.id.menu_audio;
        public static final int menu_audio_picker_panel = R.id.menu_audio_picker_panel;
        public static final int menu_bookmarks = R.id.menu_bookmarks;
        public static final int menu_double_page = R.id.menu_double_page;
        public static final int menu_first_page = R.id.menu_first_page;
        /**
         * These are numbered slots for five ids: the first three duplicate menu_bookmarks,
         * menu_double_page and textModeMenuItem, while menu_contents and menu_download are
         * reachable from this class only through slots 4 and 5. Repointing a slot changes what
         * code using that slot acts on, without touching the named fields.
         */
        public static final int MENU_HIDE_ITEM_1 = R.id.menu_bookmarks;
        public static final int MENU_HIDE_ITEM_2 = R.id.menu_double_page;
        public static final int MENU_HIDE_ITEM_3 = R.id.text_mode_menu_item;
        public static final int MENU_HIDE_ITEM_4 = R.id.menu_contents;
        public static final int MENU_HIDE_ITEM_5 = R.id.menu_download;
        public static final int menu_how_to = R.id.menu_how_to;
        public static final int menu_search = R.id.menu_search;
        public static final int MENU_SHARE = R.id.menu_share;
        public static final int menuOpenIssue = R.id.menu_open_issue;
        public static final int menuSearch = R.id.menu_search;
        public static final int menuShare = R.id.menu_share;
        public static final int optionIcon = R.id.option_icon;
        public static final int optionSubtitle = R.id.option_subtitle;
        public static final int optionTitle = R.id.option_title;
        public static final int page_number = R.id.page_number;
        public static final int pickerAudioClose = R.id.picker_audio_close;
        public static final int pickerAudioItemName = R.id.picker_audio_item_name;
        public static final int pickerAudioItemPage = R.id.picker_audio_item_page;
        public static final int pickerAudioList = R.id.picker_audio_list;
        public static final int pickerAudioNext = R.id.picker_audio_next;
        public static final int pickerAudioPlayPause = R.id.picker_audio_play_pause;
        public static final int pickerAudioPrevious = R.id.picker_audio_previous;
        public static final int pickerAudioSeekBar = R.id.picker_audio_seek_bar;
        public static final int pickerAudioTitle = R.id.picker_audio_title;
        public static final int PROGRESS_BAR = R.id.progress_bar;
        public static final int reader_audio_container = R.id.reader_audio_container;
        public static final int reader_audio_picker_panel = R.id.reader_audio_picker_panel;
        public static final int reader_controls = R.id.reader_controls;
        /**
         * reader_download_progress, PROGRESS_BAR, loadingProgress, articleProgress and
         * id.custom_download_progress are five distinct progress view ids, so a view found under
         * one name is never the one found under another.
         */
        public static final int reader_download_progress = R.id.reader_download_progress;
        public static final int reader_page_indicator = R.id.reader_page_indicator;
        public static final int reader_pager = R.id.reader_pager;
        public static final int reader_seek_bar = R.id.reader_seek_bar;
        public static final int reader_thumbnails = R.id.reader_thumbnails;
        public static final int resetButton = R.id.reset_button;
        public static final int search_grid = R.id.search_grid;
        public static final int search_message = R.id.search_message;
        public static final int sectionTitle = R.id.section_title;
        public static final int shareButton = R.id.share_button;
        public static final int shareSnippet = R.id.share_snippet;
        public static final int sliding_pane = R.id.sliding_pane;
        public static final int textFontOne = R.id.text_font_one;
        public static final int textFontTwo = R.id.text_font_two;
        /**
         * textModeFab and textModeMenuItem are distinct ids, so code matching one control does not
         * match the other.
         */
        public static final int textModeFab = R.id.text_mode_fab;
        public static final int textModeMenuItem = R.id.text_mode_menu_item;
        /**
         * The five text-size ids and textSizeSeekBar are independent ids, and nothing in this
         * class ties a size option to a seek bar position or orders the options.
         */
        public static final int textSizeLarger = R.id.text_size_larger;
        public static final int textSizeLargest = R.id.text_size_largest;
        public static final int textSizeNormal = R.id.text_size_normal;
        public static final int textSizeSeekBar = R.id.text_size_seek_bar;
        public static final int textSizeSmaller = R.id.text_size_smaller;
        public static final int textSizeSmallest = R.id.text_size_smallest;
        public static final int textThemeBlack = R.id.text_theme_black;
        public static final int textThemeSepia = R.id.text_theme_sepia;
        public static final int textThemeWhite = R.id.text_theme_white;
        public static final int thumbnail = R.id.thumbnail;
        public static final int title_name = R.id.title_name;
        public static final int toolbar = R.id.toolbar;
        /**
         * webView, webViewSearch and articleWebView are three distinct ids.
         */
        public static final int webView = R.id.web_view;
        public static final int webViewSearch = R.id.web_view_search;
    }
    /**
     * Only two layouts keep their R names here; every other layout id is in LayoutIds, and none is
     * listed in both.
     */
    public static final class layout {
        public static final int popup_custom_downloading = R.layout.popup_custom_downloading;
        public static final int search_bar = R.layout.search_bar;
    }
    /**
     * All twenty fields here are distinct ids, so unlike the other holders there are no aliases to
     * keep in step when one is repointed.
     */
    public static final class LayoutIds {
        public static final int activityEpubMain = R.layout.activity_epub_main;
        public static final int activityWebView = R.layout.activity_web_view;
        public static final int CUSTOM_SCROLL_PAGE = R.layout.custom_scroll_page;
        public static final int dialogTextSettings = R.layout.dialog_text_settings;
        public static final int dialogTextSize = R.layout.dialog_text_size;
        public static final int epubArticleItem = R.layout.epub_article_item;
        public static final int epubCoverItem = R.layout.epub_cover_item;
        public static final int epubSectionItem = R.layout.epub_section_item;
        public static final int filterSpinnerDropdownItem = R.layout.filter_spinner_dropdown_item;
        public static final int filterSpinnerItem = R.layout.filter_spinner_item;
        public static final int fragmentArticle = R.layout.fragment_article;
        public static final int optionRow = R.layout.option_row;
        public static final int pickerAudioListItem = R.layout.picker_audio_list_item;
        public static final int pickerAudioPanel = R.layout.picker_audio_panel;
        public static final int READ_CUSTOM_ACTIVITY = R.layout.read_custom_activity;
        public static final int readerShare = R.layout.reader_share;
        public static final int search_issue_fragment = R.layout.search_issue_fragment;
        public static final int search_issue_item = R.layout.search_issue_item;
        public static final int search_page_item = R.layout.search_page_item;
        public static final int search_title_activity = R.layout.search_title_activity;
    }
    /**
     * These are ids of whole menu resources, each one a menu file to inflate, as opposed to the
     * ids of the items inside them.
     */
    public static final class MenuRes {
        public static final int bookmarkContext = R.menu.bookmark_context;
        public static final int epubMain = R.menu.epub_main;
        public static final int menu_reader = R.menu.menu_reader;
        public static final int search = R.menu.search;
    }
    /**
     * app_name, appName and TITLE_GUID all resolve to R.string.app_name, so translating or
     * renaming that one string changes all three names at once.
     */
    public static final class StringRes {
        public static final int AGREE_MESSAGE = R.string.agree_message;
        public static final int AGREE_TITLE = R.string.agree_title;
        public static final int ALERT_TITLE = R.string.alert_title;
        /**
         * The analytics identifiers come from string resources, so a configuration-qualified
         * values folder can supply a different one, and a build's resources decide them rather
         * than code.
         */
        public static final int analytics_app_id = R.string.analytics_app_id;
        public static final int analytics_app_name = R.string.analytics_app_name;
        public static final int analytics_client_tracker_id = R.string.analytics_client_tracker_id;
        public static final int app_name = R.string.app_name;
        public static final int appName = R.string.app_name;
        public static final int bookmark = R.string.bookmark;
        public static final int bookmarkNotSaved = R.string.bookmark_not_saved;
        /**
         * CANCEL is the platform's own cancel label, while cancelText, textSettingsCancel and OK
         * are app strings, so a dialog pairing CANCEL with OK mixes a system translation with the
         * app's.
         */
        public static final int CANCEL = android.R.string.cancel;
        public static final int CANCELABLE_MESSAGE = R.string.cancelable_message;
        public static final int CANCELABLE_TITLE = R.string.cancelable_title;
        public static final int cancelText = R.string.cancel_text;
        public static final int CONNECTION_ERROR_MESSAGE = R.string.connection_error_message;
        public static final int CONTACT_MESSAGE = R.string.contact_message;
        public static final int CONTACT_TITLE = R.string.contact_title;
        public static final int CUSTOM_DOWNLOAD_ALT_MESSAGE = R.string.custom_download_alt_message;
        public static final int CUSTOM_DOWNLOAD_MESSAGE = R.string.custom_download_message;
        public static final int CUSTOM_DOWNLOAD_TITLE = R.string.custom_download_title;
        public static final int CUSTOM_SAVE_MESSAGE = R.string.custom_save_message;
        public static final int CUSTOM_SAVE_TITLE = R.string.custom_save_title;
        /**
         * default_title_id and TITLE_ID are one id under two names.
         */
        public static final int default_title_id = R.string.title_id;
        public static final int DELETE_MESSAGE = R.string.delete_message;
        public static final int DELETE_TITLE = R.string.delete_title;
        public static final int DOWNLOAD_MESSAGE = R.string.download_message;
        public static final int DOWNLOAD_TITLE = R.string.download_title;
        public static final int downloadCompleteText = R.string.download_complete_text;
        public static final int downloadCustomSubtitle = R.string.download_custom_subtitle;
        public static final int downloadCustomTitle = R.string.download_custom_title;
        public static final int downloadEpubSubtitle = R.string.download_epub_subtitle;
        public static final int downloadEpubTitle = R.string.download_epub_title;
        public static final int downloadingText = R.string.downloading_text;
        public static final int downloadStartedMessage = R.string.download_started_message;
        public static final int ERROR_ALERT_MESSAGE = R.string.error_alert_message;
        public static final int ERROR_ALERT_TITLE = R.string.error_alert_title;
        public static final int FAIL_TOAST = R.string.fail_toast;
        public static final int GENERAL_ERROR_MESSAGE = R.string.general_error_message;
        public static final int GENERAL_ERROR_TITLE = R.string.general_error_title;
        public static final int HOW_TO_READ_CUSTOM_MESSAGE = R.string.how_to_read_custom_message;
        public static final int HOW_TO_READ_CUSTOM_TITLE = R.string.how_to_read_custom_title;
        public static final int INFO_TOAST = R.string.info_toast;
        public static final int issues = R.string.issues;
        public static final int LOAD_TOAST = R.string.load_toast;
        public static final int LOADING = R.string.loading;
        public static final int loadingEpub = R.string.loading_epub;
        public static final int LOGIN_ERROR_MESSAGE = R.string.login_error_message;
        public static final int LONG_TOAST = R.string.long_toast;
        public static final int magazineDetail = R.string.magazine_detail;
        public static final int magazineName = R.string.magazine_name;
        public static final int monthly = R.string.monthly;
        public static final int NEGATIVE_ALT = R.string.negative_alt;
        public static final int NETWORK_MESSAGE = R.string.network_message;
        public static final int NO_INTERNET_MESSAGE = R.string.no_internet_message;
        public static final int NO_INTERNET_TITLE = R.string.no_internet_title;
        public static final int OFFLINE_MESSAGE = R.string.offline_message;
        public static final int OK = R.string.ok;
        public static final int optionsDialogTitle = R.string.options_dialog_title;
        public static final int pageLabel = R.string.page_label;
        /**
         * pause_download and resume_download are text ids only; the icons ic_download_pause and
         * ic_download_resume are separate entries in DrawableIds, so changing one kind leaves the
         * other as it was.
         */
        public static final int pause_download = R.string.pause_download;
        public static final int pickerDefaultName = R.string.picker_default_name;
        public static final int PLACEHOLDER_DESCRIPTION = R.string.placeholder_description;
        public static final int PLACEHOLDER_NAME = R.string.placeholder_name;
        public static final int POSITIVE_ALT = R.string.positive_alt;
        public static final int PURCHASE_MESSAGE = R.string.purchase_message;
        public static final int PURCHASE_TITLE = R.string.purchase_title;
        public static final int readCustomSubtitle = R.string.read_custom_subtitle;
        public static final int readCustomTitle = R.string.read_custom_title;
        public static final int readEpubSubtitle = R.string.read_epub_subtitle;
        public static final int readEpubTitle = R.string.read_epub_title;
        /**
         * REMOTE_ENABLED is a string resource, not one of BoolRes, so reading it yields text that
         * a caller has to interpret itself.
         */
        public static final int REMOTE_ENABLED = R.string.remote_enabled;
        public static final int REMOVE_MESSAGE = R.string.remove_message;
        public static final int REMOVE_TITLE = R.string.remove_title;
        public static final int RESTORE_MESSAGE = R.string.restore_message;
        public static final int RESTORE_TITLE = R.string.restore_title;
        public static final int resume_download = R.string.resume_download;
        public static final int RETRY_EXTRA_BUTTON = R.string.retry_extra_button;
        public static final int RETRY_MESSAGE = R.string.retry_message;
        public static final int RETRY_NEUTRAL_BUTTON = R.string.retry_neutral_button;
        public static final int RETRY_TITLE = R.string.retry_title;
        public static final int SAVE_FAILED_MESSAGE = R.string.save_failed_message;
        public static final int SAVE_FAILED_TITLE = R.string.save_failed_title;
        public static final int SAVE_TOAST = R.string.save_toast;
        public static final int search_failed = R.string.search_failed;
        public static final int search_hint = R.string.search_hint;
        public static final int search_no_results = R.string.search_no_results;
        public static final int SERVER_ERROR_MESSAGE = R.string.server_error_message;
        public static final int shareChooserTitle = R.string.share_chooser_title;
        public static final int shareTextPrefix = R.string.share_text_prefix;
        /**
         * shareTextSuffixPhone and shareTextSuffixTablet are separate strings, and this class does
         * not choose between them; the only tablet flag it offers is BoolRes.isTablet, also named
         * IS_TABLET.
         */
        public static final int shareTextSuffixPhone = R.string.share_text_suffix_phone;
        public static final int shareTextSuffixTablet = R.string.share_text_suffix_tablet;
        public static final int subscribe = R.string.subscribe;
        public static final int SUBSCRIBE_MESSAGE = R.string.subscribe_message;
        public static final int SUBSCRIBE_NEGATIVE = R.string.subscribe_negative;
        public static final int SUBSCRIBE_POSITIVE = R.string.subscribe_positive;
        public static final int SUBSCRIBE_TITLE = R.string.subscribe_title;
        public static final int subscribeFreeTrial = R.string.subscribe_free_trial;
        public static final int subscribeOptions = R.string.subscribe_options;
        public static final int textSettingsCancel = R.string.text_settings_cancel;
        public static final int textSettingsDone = R.string.text_settings_done;
        public static final int textSettingsTitle = R.string.text_settings_title;
        public static final int TIMEOUT_MESSAGE = R.string.timeout_message;
        public static final int TIMEOUT_TITLE = R.string.timeout_title;
        // Callers use TITLE_NAME as the title guid (Magazine guid, titleguid parameter, special-build
        // check) and TITLE_GUID as the title name, so they point the other way round.
        public static final int TITLE_GUID = R.string.app_name;
        public static final int TITLE_ID = R.string.title_id;
        public static final int TITLE_NAME = R.string.guid;
        public static final int UNAVAILABLE_MESSAGE = R.string.unavailable_message;
        public static final int UNAVAILABLE_TITLE = R.string.unavailable_title;
        public static final int UPDATE_ALERT_MESSAGE = R.string.update_alert_message;
        public static final int UPDATE_ALERT_TITLE = R.string.update_alert_title;
        public static final int UPDATE_LATER = R.string.update_later;
        public static final int UPDATE_MESSAGE = R.string.update_message;
        public static final int UPDATE_TITLE = R.string.update_title;
        public static final int WARNING_MESSAGE = R.string.warning_message;
        public static final int WITH_DETAILS_MESSAGE = R.string.with_details_message;
        public static final int yearly = R.string.yearly;
    }
}
