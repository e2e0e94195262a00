package com.caltevio.speaker;

/** Application-specific resources. */
public final class R {

  private R() {}

  /** Color resources. */
  public static final class color {
    /** Color resource black. */
    public static int black = 0x7f030002;

    /** Color resource ic_launcher_background. */
    public static int ic_launcher_background = 0x7f030005;

    /** Color resource purple_200. */
    public static int purple_200 = 0x7f030008;

    /** Color resource purple_500. */
    public static int purple_500 = 0x7f030009;

    /** Color resource purple_700. */
    public static int purple_700 = 0x7f03000a;

    /** Color resource teal_200. */
    public static int teal_200 = 0x7f03000b;

    /** Color resource teal_700. */
    public static int teal_700 = 0x7f03000c;

    /** Color resource white. */
    public static int white = 0x7f03000f;

    /** Color resource widget_bg. */
    public static int widget_bg = 0x7f030010;

    /** Color resource widget_text. */
    public static int widget_text = 0x7f030011;

    /** Color resource widget_text_secondary. */
    public static int widget_text_secondary = 0x7f030012;

    private color() {}
  }

  /** Drawable resources. */
  public static final class drawable {
    /** Drawable resource ic_bank_adbl. */
    public static int ic_bank_adbl = 0x7f050000;

    /** Drawable resource ic_bank_citizens. */
    public static int ic_bank_citizens = 0x7f050001;

    /** Drawable resource ic_bank_connectips. */
    public static int ic_bank_connectips = 0x7f050002;

    /** Drawable resource ic_bank_esewa. */
    public static int ic_bank_esewa = 0x7f050003;

    /** Drawable resource ic_bank_everest. */
    public static int ic_bank_everest = 0x7f050004;

    /** Drawable resource ic_bank_fonepay. */
    public static int ic_bank_fonepay = 0x7f050005;

    /** Drawable resource ic_bank_globalime. */
    public static int ic_bank_globalime = 0x7f050006;

    /** Drawable resource ic_bank_himalayan. */
    public static int ic_bank_himalayan = 0x7f050007;

    /** Drawable resource ic_bank_imepay. */
    public static int ic_bank_imepay = 0x7f050008;

    /** Drawable resource ic_bank_khalti. */
    public static int ic_bank_khalti = 0x7f050009;

    /** Drawable resource ic_bank_kumari. */
    public static int ic_bank_kumari = 0x7f05000a;

    /** Drawable resource ic_bank_laxmisunrise. */
    public static int ic_bank_laxmisunrise = 0x7f05000b;

    /** Drawable resource ic_bank_machhapuchchhre. */
    public static int ic_bank_machhapuchchhre = 0x7f05000c;

    /** Drawable resource ic_bank_messages. */
    public static int ic_bank_messages = 0x7f05000d;

    /** Drawable resource ic_bank_nabil. */
    public static int ic_bank_nabil = 0x7f05000e;

    /** Drawable resource ic_bank_nepalsbi. */
    public static int ic_bank_nepalsbi = 0x7f05000f;

    /** Drawable resource ic_bank_nicasia. */
    public static int ic_bank_nicasia = 0x7f050010;

    /** Drawable resource ic_bank_nimb. */
    public static int ic_bank_nimb = 0x7f050011;

    /** Drawable resource ic_bank_nmb. */
    public static int ic_bank_nmb = 0x7f050012;

    /** Drawable resource ic_bank_paytm. */
    public static int ic_bank_paytm = 0x7f050013;

    /** Drawable resource ic_bank_prabhubank. */
    public static int ic_bank_prabhubank = 0x7f050014;

    /** Drawable resource ic_bank_prabhupay. */
    public static int ic_bank_prabhupay = 0x7f050015;

    /** Drawable resource ic_bank_rbb. */
    public static int ic_bank_rbb = 0x7f050016;

    /** Drawable resource ic_bank_sanima. */
    public static int ic_bank_sanima = 0x7f050017;

    /** Drawable resource ic_bank_siddhartha. */
    public static int ic_bank_siddhartha = 0x7f050018;

    /** Drawable resource ic_bank_stanchart. */
    public static int ic_bank_stanchart = 0x7f050019;

    /** Drawable resource ic_launcher_background. */
    public static int ic_launcher_background = 0x7f050020;

    /** Drawable resource ic_launcher_foreground. */
    public static int ic_launcher_foreground = 0x7f050021;

    /** Drawable resource ic_tile. */
    public static int ic_tile = 0x7f050022;

    /** Developer drawable resource. */
    public static int caltevio_developer = 0x7f050023;

    /** Alternate developer drawable resource. */
    public static int caltevio_developer_1793371043979 = 0x7f050024;

    /** Drawable resource widget_bg. */
    public static int widget_bg = 0x7f050032;

    private drawable() {}
  }

  /** Id resources. */
  public static final class id {
    /** Id resource w_amount. */
    public static int w_amount = 0x7f06005a;

    /** Id resource w_detail. */
    public static int w_detail = 0x7f06005b;

    /** Id resource w_icon. */
    public static int w_icon = 0x7f06005c;

    /** Id resource w_root. */
    public static int w_root = 0x7f06005d;

    /** Id resource w_status. */
    public static int w_status = 0x7f06005e;

    /** Id resource w_today. */
    public static int w_today = 0x7f06005f;

    private id() {}
  }

  /** Layout resources. */
  public static final class layout {
    /** Layout resource widget_last_payment. */
    public static int widget_last_payment = 0x7f080009;

    private layout() {}
  }

  /** Mipmap resources. */
  public static final class mipmap {
    /** Mipmap resource ic_launcher. */
    public static int ic_launcher = 0x7f090000;

    /** Mipmap resource ic_launcher_round. */
    public static int ic_launcher_round = 0x7f090001;

    private mipmap() {}
  }

  /** String resources. */
  public static final class string {
    /** String resource app_name. */
    public static int app_name = 0x7f0a0001;

    /** String resource widget_description. */
    public static int widget_description = 0x7f0a0057;

    private string() {}
  }

  /** Style resources. */
  public static final class style {
    /** Style resource AppTheme. */
    public static int AppTheme = 0x7f0b0000;

    private style() {}
  }

  /** Xml resources. */
  public static final class xml {
    /** Xml resource backup_rules. */
    public static int backup_rules = 0x7f0d0000;

    /** Xml resource data_extraction_rules. */
    public static int data_extraction_rules = 0x7f0d0001;

    /** Xml resource widget_info. */
    public static int widget_info = 0x7f0d0002;

    private xml() {}
  }
}
