/*
 * Holds app-wide constants: web addresses, media and SIM content URIs, short key strings,
 * on-device storage paths, search flag bits, contact field keys, and thumbnail name prefixes and
 * type numbers. The storage paths are built once, when the class is first loaded, from the
 * external storage directory. Each other value is a literal or a constant expression, so Java
 * copies it into the classes that use it, and changing one means recompiling those classes.
 */
package com.nornevik.lib.util;

import android.os.Environment;

import java.io.File;

public class Const {
    public static final String URL_WEB_SITE = "http://www.filebox.example";
    public static final String URL_ANDROID_MICRO_BLOG = "http://t.sina.com.cn/example";
    /**
     * The query names give the order in which the four %s values must be supplied when this is
     * formatted: uid, sessionid, rid, email.
     */
    public static final String URL_BBS = "http://www.filebox.example/loginbyclient.php?uid=%s&sessionid=%s&rid=%s&email=%s&jump=bbs_android";
    public static final String URL_HELP = "http://help.filebox.example/ihelp/comm-android.html";
    public static final String URL_FEEDBACK_EMAIL = "help@filebox.example";

    /**
     * These name the external image, video and audio tables of the Android media store; appending
     * an item id gives that item's URI.
     */
    public static final String URI_EXTERNAL_MEDIA_IMAGE = "content://media/external/images/media";
    public static final String URI_EXTERNAL_MEDIA_VIDEO = "content://media/external/video/media";
    public static final String URI_EXTERNAL_MEDIA_AUDIO = "content://media/external/audio/media";
    public static final String URI_SIM_CONTACTS = "content://icc/adn";

    public static final String PIC_NAME_PREFIX = "aPic_";

    public static final String PACKAGE_NAME = "com.nornevik.wp";
    public static final String PACKAGE_NAME_OLD = "com.daishu.wp";

    public static final String VERSION = "version";
    public static final String NORNEVIK = "nornevik";
    public static final String TEMP_FILE = "list.dat";
    public static final String ERROR_LOG = "log";
    public static final String USER_IS_ADDED_SHORTCUT = "isAddedShortCut";
    public static final String USER_INFO = "ui_";
    public static final String USER_NAME = "users";

    public static final String TRAFFIC = "traffic";
    public static final String TRAFFIC_START = "traffic_start";
    public static final String TRAFFIC_TOTAL = "traffic_total";
    public static final String TRAFFIC_MONTH = "traffic_month";
    public static final String TRAFFIC_CURRENT_MONTH = "current_month";
    public static final int DEFAULT_IMAGE_QUALITY = 80;
    public static final int DEFAULT_IMAGE_SIZE = 60;

    /**
     * Read once at class initialization, so a later change of the storage location is not
     * reflected in this or in any path built from it. These paths are not constant expressions, so
     * they are not copied into callers.
     */
    public static final String SDCARD = Environment.getExternalStorageDirectory().toString();
    /**
     * DIR_ROOT_NAME repeats the same folder name as a separate literal, so the two must be changed
     * together.
     */
    public static final String PATH_DIR_ROOT = SDCARD + "/" + "My Nornevik";
    public static final String DIR_ROOT_NAME = "My Nornevik";
    public static final String PATH_FILE_USERINFO = PATH_DIR_ROOT + "/.nornevik";
    public static final String PATH_DIR_BACKUP = PATH_DIR_ROOT + "/" + ".backup";
    public static final String PATH_DIR_CRASH = PATH_DIR_ROOT + "/" + ".log";
    public static final String PATH_MEDIA_THUMBNAILS = PATH_DIR_ROOT + "/" + ".thumbnails";
    public static final String DIR_MESSAGE = PATH_DIR_ROOT + "/" + ".message";
    /**
     * Built from the backup folder: if SDCARD were /sdcard this would be /sdcard/My
     * Nornevik/.backup/.c.
     */
    public static final String FILE_CHANNEL_NO = PATH_DIR_BACKUP + "/.c";
    public static final String UPDATE_DIR = PATH_DIR_ROOT + "/update";
    public static final String DIR_PIC_FOLDER_PATH = "/手机相册";

    /**
     * Android API level 7, for comparison against Build.VERSION.SDK_INT.
     */
    public static final int SDK_VERSION_ECLAIR_MR1 = 7;
    /**
     * A false compile-time constant, so code guarded by if (MODE_DEBUG) is left out of the
     * compiled callers.
     */
    public static final boolean MODE_DEBUG = false;
    public static final boolean NEED_VERSION_CHECK = true;

    public static final int LOGOUT = 254;
    public static final int CLEAR_LOCAL_DATA = 255;

    /**
     * File.separator is "/" on Android, so this is the file system root.
     */
    public static final String PHONE_ROOT_DIR = File.separator;

    /**
     * A fixed absolute path that is not built from SDCARD, so it does not follow the device's
     * reported storage directory.
     */
    public static final String FILE_ROOT_DIR_OLD = "/sdcard/Daishu";

    /**
     * 网络搜索的标志位
     */
    public static final int NETWORK_SEARCH_UNDELETE = 1 << 0;
    /**
     * Each flag is one distinct bit (1, 2, 4, 8, 16), so flags combine with | and are tested with
     * &: FILE | RECURSIVE is 4 | 16 = 20, and 20 & FOLDER is 0.
     */
    public static final int NETWORK_SEARCH_DELETE = 1 << 1;
    public static final int NETWORK_SEARCH_FILE = 1 << 2;
    public static final int NETWORK_SEARCH_FOLDER = 1 << 3;
    public static final int NETWORK_SEARCH_RECURSIVE = 1 << 4;

    /**
     * 联系人字段的键名
     */
    public static final String CONTACT_OPERATION_TYPE = "optype";
    public static final String CONTACT_FIELD_VERSION = "ver";
    public static final String CONTACT_FIELD_PICTURE = "pic";
    public static final String CONTACT_FIELD_CONTACT_ID = "rid";
    public static final String CONTACT_FIELD_IM = "im";
    public static final String CONTACT_FIELD_TELEPHONE = "tel";
    public static final String CONTACT_FIELD_NAME = "nm";
    public static final String CONTACT_FIELD_ORGNAZITI = "org";
    public static final String CONTACT_FIELD_NOTE = "ne";
    public static final String CONTACT_FIELD_EMAIL = "em";
    public static final String CONTACT_FIELD_ADDRESS = "adr";
    public static final String CONTACT_FIELD_EVENT = "evt";
    public static final String CONTACT_FIELD_SEX = "sex";

    /**
     * 下载中文件的扩展名
     */
    public static final String DOWNLOADING_FILE_EXT = ".kb";

    /**
     * 联系人在本地保存的文件夹的路径
     */
    public static final String CONTACTS_FILE_DIR_PATH = "/con";

    /**
     * 联系人头像在本地保存的文件夹的路径
     */
    public static final String CONTACTS_PHOTO_DIR_PATH = "/com1";

    /**
     * 联系人在本地保存的文件夹的名称
     */
    public static final String CONTACTS_FILE_DIR_NAME = "con";

    /**
     * 联系人头像在本地保存的文件夹的名称
     */
    public static final String CONTACTS_PHOTO_DIR_NAME = "com1";

    /**
     * 缩略图在本地保存的文件夹的名称
     */
    public static final String THUMBNAIL_DIR_NAME = ".thumbnail";

    /**
     * 缩略图的固定开头
     */
    public static final String THUMBNAIL_FILE_NAME_START = "KT";
    /**
     * The three prefixes overlap: a startsWith test for KT also matches KT2 and KT2I, and KT2
     * matches KT2I, so a test that must tell them apart has to try the longest prefix first.
     */
    public static final String THUMBNAIL_FILE_NAME_START_2 = "KT2";
    public static final String THUMBNAIL_FILE_NAME_START_2I = "KT2I";

    /**
     * 缩略图的类型
     */
    public static final int THUMBNAIL_TYPE_50X50 = 0;
    /**
     * The type numbers do not follow size order (80x80 is 4 and 125x125 is 5, after 1280x960), so
     * comparing them says nothing about size.
     */
    public static final int THUMBNAIL_TYPE_200X200 = 1;
    public static final int THUMBNAIL_TYPE_1024X768 = 2;
    public static final int THUMBNAIL_TYPE_1280X960 = 3;
    public static final int THUMBNAIL_TYPE_80X80 = 4;
    public static final int THUMBNAIL_TYPE_125X125 = 5;

}
