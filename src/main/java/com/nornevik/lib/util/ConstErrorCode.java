/*
 * Defines integer error codes as offsets from one base of 10000. Each family is built by adding a
 * fixed step to its group's first code, so it occupies its own numeric band. Apart from the small
 * base group and the timeout group, every code derives from ERROR_SERVER, either directly or
 * through a group anchor. Because each value is a constant expression, callers compile the number
 * in, and moving an anchor shifts every code built on it.
 */
package com.nornevik.lib.util;

public class ConstErrorCode {

	/**
	 * The base group takes small steps: ERROR_INPUT_PARA_WRONG is 10001 and
	 * ERROR_PARA_VALUE_BELOW_ZERO is 10003.
	 */
	public static final int ERROR_BASE_NO = 10000;
	public static final int ERROR_INPUT_PARA_WRONG = ERROR_BASE_NO + 1;
	public static final int ERROR_PARA_VALUE_ZERO = ERROR_BASE_NO + 2;
	public static final int ERROR_PARA_VALUE_BELOW_ZERO = ERROR_BASE_NO + 3;

	/**
	 * ERROR_SERVER is 10101 (base + 101), while the next four add only 11 to 22 to the base, so
	 * they fall between 10011 and 10022, below ERROR_SERVER.
	 */
	public static final int ERROR_SERVER = ERROR_BASE_NO + 101;
	public static final int ERORR_SERVER_INNER_ERROR = ERROR_BASE_NO + 11;
	public static final int ERROR_COMMIT_TYPE_ERROR = ERROR_BASE_NO + 12;
	public static final int ERROR_WEBCON_RECEIVE_RES_ERROR = ERROR_BASE_NO + 21;
	public static final int ERROR_WEBCON_RES_LEN_INVALID = ERROR_BASE_NO + 22;

	/**
	 * 10201; the user band covers 10202 to 10205 and 10211 to 10213.
	 */
	public static final int ERROR_USER_EXIST = ERROR_SERVER + 100;
	public static final int ERROR_USER_NAME_LEN_INVALID = ERROR_USER_EXIST + 1;
	public static final int ERROR_USER_NOT_EXIST = ERROR_USER_EXIST + 2;
	public static final int ERROR_USER_ID_INVALID = ERROR_USER_EXIST + 3;
	public static final int ERROR_USER_NAME_INVALID = ERROR_USER_EXIST + 4;
	public static final int ERROR_WRONG_PASSWD = ERROR_USER_EXIST + 10;
	public static final int ERROR_PASSWD_LEN = ERROR_USER_EXIST + 11;
	public static final int ERROR_PASSWD_NOT_EXIST = ERROR_USER_EXIST + 12;

	/**
	 * Both are built from ERROR_SERVER, not ERROR_USER_EXIST, yet land in the same band: 10231 and
	 * 10221.
	 */
	public static final int ERROR_DECRYPT_ERROR = ERROR_SERVER + 130;
	public static final int ERROR_LOGIN_REFUSED = ERROR_SERVER + 120;

	/**
	 * Session codes run 10301 to 10304; the auth-code group that follows runs 10311 to 10314.
	 */
	public static final int ERROR_SESSIONID_TIMEOUT = ERROR_SERVER + 200;
	public static final int ERROR_SESSIONID_INVALID = ERROR_SESSIONID_TIMEOUT + 1;
	public static final int ERROR_SESSIONID_LEN_INVALID = ERROR_SESSIONID_TIMEOUT + 2;
	public static final int ERROR_SESSIONID_NOT_EXIST = ERROR_SESSIONID_TIMEOUT + 3;
	public static final int ERROR_AUTHCODE_TIMEOUT = ERROR_SERVER + 210;
	public static final int ERROR_AUTHCODE_INVALID = ERROR_AUTHCODE_TIMEOUT + 1;
	public static final int ERROR_AUTHCODE_LEN_INVALID = ERROR_AUTHCODE_TIMEOUT + 2;
	public static final int ERROR_MAX_NUM_NOT_EXIST = ERROR_AUTHCODE_TIMEOUT + 3;

	/**
	 * 10401 and 10402, with ERROR_PORT_INVALID at 10411.
	 */
	public static final int ERROR_IP_NOT_MATCHED = ERROR_SERVER + 300;
	public static final int ERROR_IP_NULL = ERROR_IP_NOT_MATCHED + 1;
	public static final int ERROR_PORT_INVALID = ERROR_IP_NOT_MATCHED + 10;

	/**
	 * Four consecutive codes, 10601 to 10604.
	 */
	public static final int ERROR_GCID_NOT_FOUND = ERROR_SERVER + 500;
	public static final int ERROR_OLD_GCID_NOT_MATCHED = ERROR_SERVER + 501;
	public static final int ERROR_GCID_NOT_FFFFF = ERROR_SERVER + 502;
	public static final int ERROR_GCID_LEN = ERROR_SERVER + 503;

	/**
	 * Anchor 10901. The offsets are not in line order: +4 (10905, ERROR_FILE_FATAL_ERROR) is
	 * declared after +5 and +6, so check the used offsets, not positions, before adding a code.
	 */
	public static final int ERROR_NEED_REUPLOAD_BLOCK = ERROR_SERVER
			+ 800;
	public static final int ERROR_NEED_REUPLOAD_FILE = ERROR_NEED_REUPLOAD_BLOCK + 1;
	public static final int ERROR_GCID_NOT_SEC_KILLED = ERROR_NEED_REUPLOAD_BLOCK + 2;
	public static final int ERROR_CID_NOT_SEC_KILLED = ERROR_NEED_REUPLOAD_BLOCK + 3;
	public static final int ERROR_GCID_SEC_KILL_AGAIN = ERROR_NEED_REUPLOAD_BLOCK + 5;
	public static final int ERROR_CID_SEC_KILL_AGAIN = ERROR_NEED_REUPLOAD_BLOCK + 6;
	public static final int ERROR_FILE_FATAL_ERROR = ERROR_NEED_REUPLOAD_BLOCK + 4;

	/**
	 * Anchor 10801, with 10802 and 10803 after it.
	 */
	public static final int ERROR_CAPABITY_NOT_ENOUGH = ERROR_SERVER
			+ 700;
	public static final int ERROR_OVER_MAX_EXTRA_SIZE = ERROR_CAPABITY_NOT_ENOUGH + 1;
	public static final int ERROR_UPLOAD_CAPA_NOT_ENOUGH = ERROR_CAPABITY_NOT_ENOUGH + 2;

	/**
	 * 10715, which lies inside the 10711 to 10717 band built below.
	 */
	public static final int ERROR_FILE_DIR_SAME = ERROR_SERVER + 614;

	/**
	 * Band 10711 to 10717: 10711 to 10714 here, 10715 from ERROR_FILE_DIR_SAME, then 10716 and
	 * 10717.
	 */
	public static final int ERROR_OPERATE_NUM_TOO_MUCH = ERROR_SERVER
			+ 610;
	public static final int ERROR_OPERATE_NUM_ZERO = ERROR_SERVER + 611;
	public static final int ERROR_SRC_FILE_NUM_TOO_MUCH = ERROR_SERVER + 612;
	public static final int ERROR_SRC_DEST_PARENT = ERROR_SERVER + 613;
	/**
	 * Shares the value 10715 with ERROR_FILE_DIR_SAME, so a switch using both as case labels does
	 * not compile.
	 */
	public static final int ERROR_SRC_DEST_SAME = ERROR_FILE_DIR_SAME;
	public static final int ERROR_SRC_DEST_SAME_TOO_MUCH = ERROR_SERVER + 615;
	public static final int ERROR_SRC_DEST_SAME_PARENT = ERROR_SERVER + 616;

	/**
	 * Name and path codes fill 10721 to 10727: 10721 and 10722 here, 10723 and 10724 from
	 * ERROR_SERVER + 622 and + 623, and 10725 to 10727 from this anchor + 4 to + 6.
	 */
	public static final int ERROR_ALL_NAME_TOOLONG = ERROR_SERVER
			+ 620;
	public static final int ERROR_SELF_NAME_TOOLONG = ERROR_ALL_NAME_TOOLONG + 1;

	public static final int ERROR_DIR_NOT_EMPTY = ERROR_SERVER + 640;

	/**
	 * 10732, declared before ERROR_SRC_DEST_NODEID_SAME at 10731; ERROR_NODEID_EMPTY is 10733.
	 */
	public static final int ERROR_NODEID_NOT_EXIST = ERROR_SERVER
			+ 631;
	public static final int ERROR_NODEID_EMPTY = ERROR_SERVER + 632;
	public static final int ERROR_SRC_DEST_NODEID_SAME = ERROR_SERVER + 630;

	public static final int ERROR_PATH_NOT_EXIST = ERROR_SERVER + 622;
	public static final int ERROR_PATH_EXIST = ERROR_SERVER + 623;
	public static final int ERROR_PATH_NOT_ALLOWED = ERROR_ALL_NAME_TOOLONG + 4;
	public static final int ERROR_TOTAL_PATH_EMPTY = ERROR_ALL_NAME_TOOLONG + 5;
	public static final int ERROR_SELF_PATH_EMPTY = ERROR_ALL_NAME_TOOLONG + 6;

	/**
	 * The larger steps give single codes far apart: 11201 here, 11101, 11001, 12301 and 14501
	 * below.
	 */
	public static final int ERROR_SEARCH_KEY_NUM_TOO_MUCH = ERROR_SERVER + 1100;

	public static final int ERROR_HISTORY_NOT_FOUND = ERROR_SERVER
			+ 1000;

	public static final int ERROR_EVENT_NOT_FOUND = ERROR_SERVER + 900;

	public static final int ERROR_STRING_TO_NODE = ERROR_SERVER + 2200;
	
	public static final int ERROR_MOVE_SHARE_DIR = ERROR_SERVER + 4400;

	/**
	 * Base + 30000 + 101 is 40101; this timeout group runs to 40106 and is not built from
	 * ERROR_SERVER.
	 */
	public static final int ERROR_HANDSET_PROTOCAL_CONNECT_TIMEOUT = ERROR_BASE_NO
			+ 30000 + 101;
	public static final int ERROR_HANDSET_PROTOCAL_SOCKET_TIMEOUT = ERROR_BASE_NO
			+ 30000 + 102;
	public static final int ERROR_HANDSET_UPLOAD_CONNECT_TIMEOUT = ERROR_BASE_NO
			+ 30000 + 103;
	public static final int ERROR_HANDSET_UPLOAD_SOCKET_TIMEOUT = ERROR_BASE_NO
			+ 30000 + 104;
	public static final int ERROR_HANDSET_DOWNLOAD_CONNECT_TIMEOUT = ERROR_BASE_NO
			+ 30000 + 105;
	public static final int ERROR_HANDSET_DOWNLOAD_SOCKET_TIMEOUT = ERROR_BASE_NO
			+ 30000 + 106;

}
