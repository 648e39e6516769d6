/*
 * Exposes resource ids as public static int fields that other code reads directly. The 148 fields
 * named id plus a letter and an optional 0 or 1 get numeric literals in one static block. A second
 * set of named fields copies layout ids, and one view id, from R. Initialization runs once, on
 * first access to any field, in source order, so the literal block completes before any R-backed
 * field is copied.
 */
package com.dalsabex.pelnedex;

/**
 * Abstract with only static members, so it serves as a namespace and is never instantiated
 * directly.
 */
public abstract class ResourceIds2 {
  /**
   * Uppercase letters A through R have three variants (bare, 0 and 1), while S through Z have only
   * two (bare and 0). There is no idS1 through idZ1 to refer to.
   */
  public static int idA;
  
  public static int idA0;
  
  public static int idA1;
  
  public static int idB;
  
  public static int idB0;
  
  public static int idB1;
  
  public static int idC;
  
  public static int idC0;
  
  public static int idC1;
  
  public static int idD;
  
  public static int idD0;
  
  public static int idD1;
  
  public static int idE;
  
  public static int idE0;
  
  public static int idE1;
  
  public static int idF;
  
  public static int idF0;
  
  public static int idF1;
  
  public static int idG;
  
  public static int idG0;
  
  public static int idG1;
  
  public static int idH;
  
  public static int idH0;
  
  public static int idH1;
  
  public static int idI;
  
  public static int idI0;
  
  public static int idI1;
  
  public static int idJ;
  
  public static int idJ0;
  
  public static int idJ1;
  
  public static int idK;
  
  public static int idK0;
  
  public static int idK1;
  
  public static int idL;
  
  public static int idL0;
  
  public static int idL1;
  
  public static int idM;
  
  public static int idM0;
  
  public static int idM1;
  
  public static int idN;
  
  public static int idN0;
  
  public static int idN1;
  
  public static int idO;
  
  public static int idO0;
  
  public static int idO1;
  
  public static int idP;
  
  public static int idP0;
  
  public static int idP1;
  
  public static int idQ;
  
  public static int idQ0;
  
  public static int idQ1;
  
  public static int idR;
  
  public static int idR0;
  
  public static int idR1;
  
  public static int idS;
  
  public static int idS0;
  
  /**
   * From idS onward the uppercase fields stop at the 0 variant, so the letter-plus-1 pattern does
   * not continue past idR1.
   */
  public static int idT;
  
  public static int idT0;
  
  public static int idU;
  
  public static int idU0;
  
  public static int idV;
  
  public static int idV0;
  
  public static int idW;
  
  public static int idW0;
  
  public static int idX;
  
  public static int idX0;
  
  public static int idY;
  
  public static int idY0;
  
  public static int idZ;
  
  public static int idZ0;
  
  /**
   * The lowercase fields form a set apart from the uppercase ones. Java names are case-sensitive,
   * and ida and idA hold different numbers.
   */
  public static int ida;
  
  public static int ida0;
  
  public static int ida1;
  
  public static int idb;
  
  public static int idb0;
  
  public static int idb1;
  
  public static int idc;
  
  public static int idc0;
  
  public static int idc1;
  
  public static int idd;
  
  public static int idd0;
  
  public static int idd1;
  
  public static int ide;
  
  public static int ide0;
  
  public static int ide1;
  
  public static int idf;
  
  public static int idf0;
  
  public static int idf1;
  
  public static int idg;
  
  public static int idg0;
  
  public static int idg1;
  
  public static int idh;
  
  public static int idh0;
  
  public static int idh1;
  
  public static int idi;
  
  public static int idi0;
  
  public static int idi1;
  
  public static int idj;
  
  public static int idj0;
  
  public static int idj1;
  
  public static int idk;
  
  public static int idk0;
  
  public static int idk1;
  
  public static int idl;
  
  public static int idl0;
  
  public static int idl1;
  
  public static int idm;
  
  public static int idm0;
  
  public static int idm1;
  
  public static int idn;
  
  public static int idn0;
  
  public static int idn1;
  
  public static int ido;
  
  public static int ido0;
  
  public static int ido1;
  
  public static int idp;
  
  public static int idp0;
  
  public static int idp1;
  
  public static int idq;
  
  public static int idq0;
  
  public static int idq1;
  
  public static int idr;
  
  public static int idr0;
  
  public static int idr1;
  
  public static int ids;
  
  public static int ids0;
  
  public static int ids1;
  
  public static int idt;
  
  public static int idt0;
  
  public static int idt1;
  
  public static int idu;
  
  public static int idu0;
  
  public static int idu1;
  
  public static int idv;
  
  public static int idv0;
  
  public static int idv1;
  
  public static int idw;
  
  public static int idw0;
  
  public static int idw1;
  
  public static int idx;
  
  public static int idx0;
  
  public static int idx1;
  
  public static int idy;
  
  public static int idy0;
  
  public static int idy1;
  
  public static int idz;
  
  public static int idz0;
  
  public static int idz1;
  
  static {
    // Each literal field declared above is assigned exactly once here, in the same order as its
    // declaration. A field added above without a matching line here stays 0, and javac gives no
    // warning for that. Before this block runs, any of these fields reads as 0, which another
    // class could only observe during a circular static initialization.
    idA = 2131492958;
    idA0 = 2131493021;
    idA1 = 2131493082;
    idB = 2131492959;
    idB0 = 2131493022;
    idB1 = 2131493083;
    idC = 2131492961;
    idC0 = 2131493023;
    idC1 = 2131493084;
    idD = 2131492962;
    idD0 = 2131493024;
    idD1 = 2131493087;
    idE = 2131492963;
    idE0 = 2131493025;
    idE1 = 2131493088;
    idF = 2131492964;
    idF0 = 2131493026;
    idF1 = 2131493089;
    idG = 2131492965;
    idG0 = 2131493028;
    idG1 = 2131493090;
    idH = 2131492966;
    idH0 = 2131493030;
    idH1 = 2131493093;
    idI = 2131492967;
    idI0 = 2131493031;
    idI1 = 2131493094;
    idJ = 2131492968;
    idJ0 = 2131493032;
    idJ1 = 2131493095;
    idK = 2131492969;
    idK0 = 2131493034;
    idK1 = 2131493097;
    idL = 2131492970;
    idL0 = 2131493035;
    idL1 = 2131493098;
    idM = 2131492971;
    idM0 = 2131493036;
    idM1 = 2131493099;
    idN = 2131492973;
    idN0 = 2131493037;
    idN1 = 2131493101;
    idO = 2131492976;
    idO0 = 2131493038;
    idO1 = 2131493111;
    idP = 2131492978;
    idP0 = 2131493040;
    idP1 = 2131493114;
    idQ = 2131492979;
    idQ0 = 2131493041;
    idQ1 = 2131493233;
    idR = 2131492981;
    idR0 = 2131493045;
    idR1 = 2131493234;
    idS = 2131492982;
    idS0 = 2131493046;
    idT = 2131492984;
    idT0 = 2131493047;
    idU = 2131492985;
    idU0 = 2131493048;
    idV = 2131492986;
    idV0 = 2131493049;
    idW = 2131492987;
    idW0 = 2131493051;
    idX = 2131492988;
    idX0 = 2131493052;
    idY = 2131492989;
    idY0 = 2131493053;
    idZ = 2131492990;
    // The last uppercase assignment. The lowercase lines follow, and since no line here reads
    // another field, their order does not change any value.
    idZ0 = 2131493054;
    ida = 2131492892;
    ida0 = 2131492991;
    ida1 = 2131493055;
    idb = 2131492893;
    idb0 = 2131492992;
    idb1 = 2131493056;
    idc = 2131492894;
    idc0 = 2131492993;
    idc1 = 2131493057;
    idd = 2131492895;
    idd0 = 2131492994;
    idd1 = 2131493058;
    ide = 2131492896;
    ide0 = 2131492995;
    ide1 = 2131493059;
    idf = 2131492897;
    idf0 = 2131492996;
    idf1 = 2131493060;
    idg = 2131492898;
    idg0 = 2131492997;
    idg1 = 2131493061;
    idh = 2131492899;
    idh0 = 2131492998;
    idh1 = 2131493062;
    idi = 2131492900;
    idi0 = 2131492999;
    idi1 = 2131493063;
    idj = 2131492901;
    idj0 = 2131493000;
    idj1 = 2131493064;
    idk = 2131492902;
    idk0 = 2131493002;
    idk1 = 2131493065;
    idl = 2131492903;
    idl0 = 2131493003;
    idl1 = 2131493066;
    idm = 2131492904;
    idm0 = 2131493004;
    idm1 = 2131493067;
    idn = 2131492906;
    idn0 = 2131493005;
    idn1 = 2131493068;
    ido = 2131492908;
    ido0 = 2131493007;
    ido1 = 2131493069;
    idp = 2131492909;
    idp0 = 2131493009;
    idp1 = 2131493070;
    idq = 2131492910;
    idq0 = 2131493010;
    idq1 = 2131493071;
    idr = 2131492911;
    idr0 = 2131493011;
    idr1 = 2131493072;
    ids = 2131492913;
    ids0 = 2131493012;
    ids1 = 2131493073;
    idt = 2131492914;
    idt0 = 2131493014;
    idt1 = 2131493074;
    idu = 2131492915;
    idu0 = 2131493015;
    idu1 = 2131493075;
    idv = 2131492928;
    idv0 = 2131493016;
    idv1 = 2131493076;
    idw = 2131492932;
    idw0 = 2131493017;
    idw1 = 2131493077;
    idx = 2131492955;
    idx0 = 2131493018;
    idx1 = 2131493078;
    idy = 2131492956;
    idy0 = 2131493019;
    idy1 = 2131493080;
    idz = 2131492957;
    idz0 = 2131493020;
    idz1 = 2131493081;
  }

  // The readable names that callers read, mapped to the resources aapt generates.
  public static int activity_content_moderation = R.layout.activity_content_moderation;

  /**
   * Each of these reads R when this class initializes, after the static block has finished.
   * Because they are not final, any code can still reassign them later, and all readers then see
   * the new value.
   */
  public static int activity_frame = R.layout.activity_frame;

  public static int activity_subscription = R.layout.activity_subscription;

  public static int activity_webview = R.layout.activity_webview;

  /**
   * Each line names an R field directly. Renaming or deleting that layout stops this class from
   * compiling until the line is updated to match.
   */
  public static int activityAdsItem = R.layout.activityAdsItem;

  public static int activityCommunityForgotAccount = R.layout.activityCommunityForgotAccount;

  public static int activityCommunityReportSkin = R.layout.activityCommunityReportSkin;

  public static int activityItem = R.layout.activityItem;

  public static int activityMigrate = R.layout.activityMigrate;

  public static int agreementDialog = R.layout.agreementDialog;

  /**
   * Copies a view id from R.id, unlike the layout ids around it. It identifies a view within some
   * layout, not a layout file.
   */
  public static int color_item_circle = R.id.color_item_circle;

  public static int commentItem = R.layout.commentItem;

  public static int communityTabsLayout = R.layout.communityTabsLayout;

  public static int dialog_add_new_skin = R.layout.dialog_add_new_skin;

  public static int dialog_color_picker = R.layout.dialog_color_picker;

  public static int dialog_list_item = R.layout.dialog_list_item;

  public static int dialog_model_options = R.layout.dialog_model_options;

  public static int dialog_notice = R.layout.dialog_notice;

  public static int dialogPostWarning = R.layout.dialogPostWarning;

  public static int dialogTemplate = R.layout.dialogTemplate;

  /**
   * The uppercase field name copies the uppercase resource name exactly. Renaming the layout means
   * changing both sides of this line.
   */
  public static int EDITOR_3D_LAYOUT = R.layout.EDITOR_3D_LAYOUT;

  public static int FILL_OPTIONS_LAYOUT = R.layout.FILL_OPTIONS_LAYOUT;

  public static int filterItemLayout = R.layout.filterItemLayout;

  public static int flow_credit = R.layout.flow_credit;

  public static int fragment_color_picker = R.layout.fragment_color_picker;

  public static int fragment_search = R.layout.fragment_search;

  public static int fragment_section = R.layout.fragment_section;

  public static int fragment_skin_search = R.layout.fragment_skin_search;

  public static int fragment_user_profile = R.layout.fragment_user_profile;

  public static int fragment_viewer = R.layout.fragment_viewer;

  public static int fragment_viewer_part = R.layout.fragment_viewer_part;

  public static int fragment_wardrobe = R.layout.fragment_wardrobe;

  public static int fragmentComments = R.layout.fragmentComments;

  public static int fragmentShare = R.layout.fragmentShare;

  public static int fragmentSkinStealer = R.layout.fragmentSkinStealer;

  public static int fragmentUserList = R.layout.fragmentUserList;

  public static int fragmentWebsites = R.layout.fragmentWebsites;

  public static int fullscreenAdsActivityLayout = R.layout.fullscreenAdsActivityLayout;

  public static int grid_header = R.layout.grid_header;

  public static int item_filter_option = R.layout.item_filter_option;

  /**
   * item_pose and item_pose_tablet are separate layouts, as are item_thumbnail and
   * item_thumbnail_tablet. Nothing here picks one by screen size; the reader of the field decides.
   */
  public static int item_pose = R.layout.item_pose;

  public static int item_pose_tablet = R.layout.item_pose_tablet;

  public static int ITEM_REPORT_REASON = R.layout.ITEM_REPORT_REASON;

  public static int ITEM_REPORT_SOURCE = R.layout.ITEM_REPORT_SOURCE;

  public static int item_thumbnail = R.layout.item_thumbnail;

  public static int item_thumbnail_tablet = R.layout.item_thumbnail_tablet;

  public static int item_viewer_part = R.layout.item_viewer_part;

  public static int itemWebsite = R.layout.itemWebsite;

  public static int LAYOUT_FRAGMENT_REPORT_EDIT = R.layout.LAYOUT_FRAGMENT_REPORT_EDIT;

  public static int LAYOUT_FRAGMENT_REPORT_SOURCE_LIST = R.layout.LAYOUT_FRAGMENT_REPORT_SOURCE_LIST;

  /**
   * The four footer layouts (listFooter, listFooterLoading, loading_footer and loadingFooter) are
   * distinct resources. Editing one layout file leaves the other three unchanged.
   */
  public static int listFooter = R.layout.listFooter;

  public static int listFooterLoading = R.layout.listFooterLoading;

  public static int loading_footer = R.layout.loading_footer;

  public static int loadingFooter = R.layout.loadingFooter;

  /**
   * nativeAdItem, nativeAdLayout and nativeAdViewLayout each copy a different R entry. A change to
   * one of these layouts does not reach code that reads the others.
   */
  public static int nativeAdItem = R.layout.nativeAdItem;

  public static int nativeAdLayout = R.layout.nativeAdLayout;

  public static int nativeAdViewLayout = R.layout.nativeAdViewLayout;

  public static int optionItem = R.layout.optionItem;

  public static int optionsDialog = R.layout.optionsDialog;

  public static int partPickerDialog = R.layout.partPickerDialog;

  public static int safetyWebviewLayout = R.layout.safetyWebviewLayout;

  public static int skin_grid_item = R.layout.skin_grid_item;

  public static int skin_type_dialog = R.layout.skin_type_dialog;

  public static int spinner_item = R.layout.spinner_item;

  public static int tooltip_arrow = R.layout.tooltip_arrow;

  public static int user_list_item = R.layout.user_list_item;

  /**
   * user_list_item and userListItem differ only in naming style, but they copy different R entries
   * with different ids.
   */
  public static int userListItem = R.layout.userListItem;

  public static int viewer_comment = R.layout.viewer_comment;

  public static int viewer_renderer = R.layout.viewer_renderer;

  public static int viewer_top = R.layout.viewer_top;

  /**
   * This is the last field set during class initialization. Once it holds its value, every field
   * in the class has been assigned. viewer_top_share is a separate layout from viewer_top above.
   */
  public static int viewer_top_share = R.layout.viewer_top_share;
}
