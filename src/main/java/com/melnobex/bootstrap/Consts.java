/*
 * Shared constants: the launcher's display name, a sentinel for absent values, step codes for
 * update progress, a style sheet path and a table of selectable languages.
 */
package com.melnobex.bootstrap;

public class Consts {
    // Application constants
    public static final String APPLICATION_NAME = "RiRo Launcher";
    public static final String APPLICATION_VERSION = "1.04h";
    
    // General constants

    public static final int NOT_DEFINED = -1;
    
    /**
     * Step codes passed to LauncherFxUi.setOperation; Launcher.doUpdate sets them in ascending
     * order, one per phase of an update.
     */
    public static final int OPERATION_GETTING_CERTIFICATE_FOR_UPDATE_VERIFICATION = 1;
    public static final int OPERATION_DELETING_OLD_UPDATE = 2;
    public static final int OPERATION_DELETING_OLD_SIGNATURE = 3;
    public static final int OPERATION_DOWNLOADING_NEW_UPDATE = 4;
    public static final int OPERATION_DOWNLOADING_NEW_SIGNATURE = 5;
    public static final int OPERATION_VERIFYING_SIGNATURE = 6;
    public static final int OPERATION_INSTALLING_NEW_UPDATE = 7;
    
    // CSS
    
    public static final String CSS_STYLE_SHEET_GENERAL = "/styles/General.css";
    
    // Languages
    
    public static final int DEFAULT_LANGUAGE_INDEX = 2;
    
    /**
     * Each row holds two short codes and a display label; DEFAULT_LANGUAGE_INDEX 2 selects the
     * third row, the en/US one.
     */
    public static final String[][] LANGUAGES = new String[][] {
        { "cs", "CZ", "\u010cesky" },
        { "de", "DE", "Deutsch" },
        { "en", "US", "English" },
        { "es", "ES", "Espa\u00f1ol" },
        { "fr", "FR", "Fran\u00e7ais" },
        { "hu", "HU", "Magyar" },
        { "it", "IT", "Italiano" },
        { "ka", "GE", "\u10e5\u10d0\u10e0\u10d7\u10e3\u10da\u10d8" },
        { "lt", "LT", "Lietuvi\u0173" },
        { "pl", "PL", "Polski" },
        { "ro", "RO", "Rom\u00e2n" },
        { "ru", "RU", "P\u0443\u0441\u0441\u043a\u0438\u0439" },
        { "sk", "SK", "Slovensky" },
        { "sr", "ME", "Srpski" },
        { "uk", "UA", "\u0423\u043a\u0440\u0430\u0457\u043d\u0441\u044c\u043a\u0430" },
        { "vi", "VN", "Ti\u1ebfng Vi\u1ec7t" }
    };
}
