package app.resources;

import com.alsavio.R;

/**
 * View ids that the activities, fragments and custom views look up by role. Each points at the
 * R.id of the view that plays that role in its layout.
 */
public final class ViewIds {
    private ViewIds() {
    }

    public static final int annotationsImageView = R.id.annotations_image_view;
    public static final int annotationsTabIcon = R.id.my_annotations_tab_image_view;
    public static final int annotationsTabLayout = R.id.my_annotations_tab_relative_layout;
    public static final int autoLogOutCheckboxId = R.id.auto_log_out_check_box;
    public static final int autoSyncCheckboxId = R.id.auto_sync_check_box;
    public static final int avatarImageView = R.id.profile_round_image_view;
    public static final int backButton = R.id.back_button;
    public static final int backImageView = R.id.back_image_view;
    public static final int backLinearLayout = R.id.back_linear_layout;
    public static final int backTextView = R.id.back_text_view;
    public static final int bookmarkFrameLayout = R.id.bookmark_frame_layout;
    public static final int bookmarkImageView = R.id.bookmark_image_view;
    public static final int calendarEventView = R.id.calendar_event_text_view;
    public static final int cancel_button = R.id.cancel_button_text_view;
    public static final int confirmButton = R.id.confirm_button;
    public static final int confirmPassword = R.id.confirm_password_edit_text;
    public static final int confirmSendTFA = R.id.confirm_send_tfa_linear_layout;
    public static final int currentPassword = R.id.current_password_edit_text;
    public static final int displaySettingsLayoutId = R.id.display_settings_linear_layout;
    public static final int documentationToolsLinearLayout = R.id.documentation_tools_linear_layout;
    public static final int documentsTabLayout = R.id.documentation_tab_relative_layout;
    public static final int drawingFrameLayout = R.id.drawing_frame_layout;
    public static final int drawingToolsLinearLayout = R.id.drawing_tools_linear_layout;
    public static final int emailInput = R.id.email_input_edit_text;
    public static final int emailSentMessage = R.id.email_sent_message_text_view;
    public static final int emptyFileDocumentTextView = R.id.empty_documentation_list_view_text_view;
    public static final int emptyToolsListMessage = R.id.empty_tools_list_message_text_view;
    public static final int eraserLinearLayout = R.id.eraser_linear_layout;
    public static final int forceContainer = R.id.force_container_linear_layout;
    public static final int fullScreenBar = R.id.full_screen_bar;
    public static final int fullScreenImageView = R.id.full_screen_image_view;
    public static final int globalSearchView = R.id.globalSearchView;
    public static final int helpText = R.id.help_text_view;
    public static final int homeTabIcon = R.id.home_tab_image_view;
    public static final int homeTabLayout = R.id.home_tab_relative_layout;
    public static final int instructions = R.id.instructions_text_view;
    public static final int loadMoreProgress = R.id.load_more_progress_bar;
    public static final int loginPager = R.id.login_pager;
    public static final int markerLinearLayout = R.id.marker_linear_layout;
    public static final int meetingsTabLayout = R.id.meetings_tab_relative_layout;
    public static final int miniViewerFrame = R.id.mini_viewer_linear_layout;
    public static final int modeSwitch = R.id.remember_me_switch;
    public static final int nestedScrollView = R.id.nested_scroll_view;
    public static final int networkStatusIcon = R.id.network_status_image_view;
    public static final int newPassword = R.id.new_password_edit_text;
    public static final int nextTabLayout = R.id.next_tab_linear_layout;
    public static final int noResultsText = R.id.no_results_text_view;
    public static final int notificationsCheckboxId = R.id.notifications_check_box;
    public static final int notificationsRowId = R.id.notifications_relative_layout;
    public static final int onlineIndicator = R.id.network_status_image_view;
    public static final int openSettingsButtonId = R.id.open_settings_button;
    public static final int openViewerButton = R.id.open_viewer_button;
    public static final int pagesCountTextView = R.id.pages_count_text_view;
    public static final int passwordForce = R.id.password_force_view;
    public static final int pdfToolbarRelativeLayout = R.id.pdf_toolbar_relative_layout;
    public static final int penColorImageView = R.id.pen_color_image_view;
    public static final int penLinearLayout = R.id.pen_linear_layout;
    public static final int pictureId = R.id.picture_image_view;
    public static final int printImageView = R.id.print_image_view;
    public static final int profileLayout = R.id.profile_linear_layout;
    public static final int progressBar = R.id.web_view_progress_bar;
    public static final int refresh_imageView = R.id.refresh_image_view;
    public static final int resultsList = R.id.search_results_list_view;
    public static final int saveLastUsedGroupCheckboxId = R.id.save_last_used_group_check_box;
    public static final int searchDocumentationView = R.id.search_documentation_view;
    public static final int searchImageView = R.id.search_image_view;
    public static final int searchLayout = R.id.search_relative_layout;
    public static final int searchPdfLinearLayout = R.id.search_pdf_linear_layout;
    public static final int searchProgress = R.id.search_progress_bar;
    public static final int settingsButton = R.id.settings_button;
    public static final int share_button = R.id.share_button_text_view;
    public static final int signatureImageView = R.id.signature_image_view;
    public static final int statusBarLayout = R.id.status_bar_relative_layout;
    public static final int submitButton = R.id.submit_button_text_view;
    public static final int summaryImageView = R.id.summary_image_view;
    public static final int supportButton = R.id.supportButton;
    public static final int supportText = R.id.support_text_view;
    public static final int syncArchivedMeetingCheckboxId = R.id.sync_archived_meeting_check_box;
    public static final int syncArchivesLayoutId = R.id.preference_sync_archives_relative_layout;
    public static final int syncIndicator = R.id.refresh_image_view;
    public static final int syncOverCellularCheckboxId = R.id.sync_over_cellular_check_box;
    public static final int syncOverCellularLayoutId = R.id.preference_sync_over_cellular_relative_layout;
    public static final int tabsSubLayout = R.id.tabs_sub_linear_layout;
    public static final int tenantButton = R.id.group_spinner;
    public static final int terminateSealDocumentBar = R.id.terminate_seal_document_bar;
    public static final int terminateZoomDocumentBar = R.id.terminate_zoom_document_bar;
    public static final int tfaCodeEditText = R.id.tfa_code_edit_text;
    public static final int tfaHelpText = R.id.tfa_help_text_view;
    public static final int tfaNewCodeButton = R.id.tfa_new_code_button_text_view;
    public static final int tfaSecondaryText = R.id.tfa_secondary_text_view;
    public static final int thumbnailImageView = R.id.thumbnail_image_view;
    public static final int thumbnailToolbarRelativeLayout = R.id.thumbnail_toolbar_relative_layout;
    public static final int titleTextView = R.id.title_text_view;
    public static final int toolbar = R.id.toolbar;
    public static final int toolbarLayout = R.id.toolbar_linear_layout;
    public static final int toolbarTitle = R.id.toolbar_title_text_view;
    public static final int toolbarView = R.id.toolbar_view;
    public static final int toolDetailsLayout = R.id.tool_details_linear_layout;
    public static final int toolsDetailsPrimaryAction = R.id.tool_details_edit_button;
    public static final int toolsDetailsSecondaryAction = R.id.tool_details_add_comment_button;
    public static final int toolsTabLayout = R.id.tools_tab_relative_layout;
    public static final int topToolbar = R.id.top_toolbar_linear_layout;
    public static final int undoLinearLayout = R.id.undo_linear_layout;
    public static final int webView = R.id.web_view;
}
