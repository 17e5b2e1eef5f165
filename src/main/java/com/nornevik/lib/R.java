package com.nornevik.lib;

public class R {
    public static int net_connect_gprs;
    public static int net_connect_3g;
    public static int downloadfile_sdcard_no_more_space;
    public static int message_lan_download;
    public static int message_server_no_more_space;
}
