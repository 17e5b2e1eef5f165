/*
 * Stateless static helpers grouped by the section comments: path and name handling, size and date
 * formatting, input checks, storage and copying, bitmap loading, digests and hex encoding, and
 * device or app queries. Digest and cipher results pass through toHex and come out uppercase. Many
 * helpers return a fallback such as null, false, "" or "0" instead of throwing, so callers must
 * check results.
 */
package com.nornevik.lib.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.nornevik.lib.DeviceInfo;
import com.nornevik.lib.NetworkStatus;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.entity.UserInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 公共工具: 路径, 格式化, 校验, 摘要, 图片, 系统信息
 */
public class Common {

	/**
	 * A name fails if any of % / \ : * ? < > " | or a control character 0x00 to 0x1f appears
	 * anywhere, since isValidFileName uses find.
	 */
	private static final Pattern INVALID_FILE_NAME = Pattern.compile("[%/\\\\:*?<>\"|\\x00-\\x1f]");

	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	/**
	 * An optional 86 or +86 prefix, then 1 and ten more digits. For example, "+86 138-0013-8000"
	 * becomes "+8613800138000" once isPhoneNumber strips spaces and hyphens, and it matches.
	 */
	private static final Pattern PHONE_NUMBER = Pattern.compile("^(\\+?86)?1\\d{10}$");

	private static final Pattern CHINESE_NAME = Pattern.compile("^[\\u4e00-\\u9fa5·]{2,}$");

	/** 服务器保留的目录名 */
	private static final List<String> SPECIAL_FOLDER_NAMES = Arrays.asList(Const.DIR_PIC_FOLDER_PATH.substring(1));

	// ------------------------------------------------ 路径

	/** 服务器路径的节点 id */
	public static String computeFingerprint(String path) {
		// MD5 of the path's bytes in the platform default charset, as 32 uppercase hex digits.
		return encryption("MD5", path.getBytes());
	}

	public static String getFileFullPath(String dir, String name) {
		// Adds a slash only when dir lacks one: "/a/" and "/a" with "b" both give "/a/b".
		return dir.endsWith("/") ? dir + name : dir + "/" + name;
	}

	/** 路径的最后一段 */
	public static String getFileName(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** 路径的最后一段, 根目录为 "/" */
	public static String getFileNameFromPath(String path) {
		int index = path.lastIndexOf('/');
		// A path ending in a slash comes back whole, so "/" stays "/"; otherwise the last segment
		// is returned, as with getFileName.
		return index == path.length() - 1 ? path : path.substring(index + 1);
	}

	/** 父目录, "/a" 的父目录为 "/" */
	public static String getParentPathFromPath(String path) {
		int index = path.lastIndexOf('/');
		// "/a/b" gives "/a"; "/a" and a name with no slash both give "/".
		return index <= 0 ? "/" : path.substring(0, index);
	}

	/** 扩展名, 带点 (".txt"), 没有时为 "" */
	public static String getFileExte(String path) {
		String name = getFileName(path);
		// Looks only at the last segment, so "/x.d/file" has no extension and "a.tar.gz" gives
		// ".gz".
		int index = name.lastIndexOf('.');
		return index < 0 ? "" : name.substring(index);
	}

	/** 扩展名, 不带点 */
	public static String getFileExteNodot(String path) {
		String ext = getFileExte(path);
		return ext.length() == 0 ? ext : ext.substring(1);
	}

	public static String getFormatDateFileName(String format, String ext) {
		return new SimpleDateFormat(format).format(new Date()) + ext;
	}

	public static String formatDate(long millis, String format) {
		return new SimpleDateFormat(format).format(new Date(millis));
	}

	/** 文件大小, 取整 (如 "3MB") */
	public static String parseFileSize(long size) {
		return formatSize(size, "%.0f");
	}

	/** 文件大小, 两位小数 (如 "3.25MB") */
	public static String parseFileSizeWithDecimal(long size) {
		return formatSize(size, "%.2f");
	}

	/**
	 * Under 1024 bytes, prints the raw count; otherwise divides by 1024 until the value is below
	 * 1024 or the unit is TB. For example, 3407872 bytes is 3328 KB, then 3.25 MB, shown as
	 * "3.25MB" or "3MB".
	 */
	private static String formatSize(long size, String format) {
		if (size < 1024) {
			return size + "B";
		}
		String[] units = { "KB", "MB", "GB", "TB" };
		double value = size / 1024.0;
		int unit = 0;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format(format, value) + units[unit];
	}

	public static String[] formatList(ArrayList<String> list) {
		return list.toArray(new String[list.size()]);
	}

	// ------------------------------------------------ 校验

	/** 文件名不能含 % / \ : * ? < > " | 和控制字符 */
	public static boolean isValidFileName(String name) {
		// Blank names fail, but surrounding spaces are allowed in a name that has other
		// characters.
		return name != null && name.trim().length() > 0 && !INVALID_FILE_NAME.matcher(name).find();
	}

	/** 保留目录名 (手机相册) */
	public static boolean isSpecialFolderName(String name) {
		// Exact, case-sensitive match against Const.DIR_PIC_FOLDER_PATH without its first
		// character.
		return SPECIAL_FOLDER_NAMES.contains(name);
	}

	public static boolean isEmail(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}

	/** 手机号码, 允许 +86 前缀和空格, 横线 */
	public static boolean isPhoneNumber(String number) {
		return number != null && PHONE_NUMBER.matcher(number.replaceAll("[\\s-]", "")).matches();
	}

	/** 中文姓名 */
	public static boolean isChineseName(String name) {
		return name != null && CHINESE_NAME.matcher(name.trim()).matches();
	}

	// ------------------------------------------------ 存储卡与文件

	public static boolean isSDCardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** 存储卡可用字节数 */
	public static long getSDCardAvailableSpace() {
		return Environment.getExternalStorageDirectory().getUsableSpace();
	}

	public static boolean createFolder(String path) {
		File dir = new File(path);
		// True when the path is already a directory or mkdirs creates it; an existing plain file
		// gives false.
		return dir.isDirectory() || dir.mkdirs();
	}

	public static boolean copy(File src, File dst) {
		InputStream in = null;
		OutputStream out = null;
		try {
			// Creates missing parent folders and overwrites dst. Any IOException returns false and
			// may leave a partial dst; both streams are closed in finally.
			dst.getParentFile().mkdirs();
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			close(in);
			close(out);
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}

	// ------------------------------------------------ 图片

	/**
	 * 按宽度缩小读入图片. scale 为 true 时缩放到正好 width 宽, 否则只按 2 的幂缩小, 宽度不小于 width. 读不出时为 null.
	 */
	public static Bitmap compressImage(String path, int width, boolean scale) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// An undecodable file leaves outWidth at or below 0, which returns null, as does a
		// non-positive width.
		if (options.outWidth <= 0 || width <= 0) {
			return null;
		}
		int sample = 1;
		// Picks the largest power of two that keeps the decoded width at or above width. For 4000
		// and 900, 2000 and 1000 pass but 500 does not, so the sample is 4 and about 1000 pixels
		// of width are decoded.
		while (options.outWidth / (sample * 2) >= width) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null || !scale || bitmap.getWidth() <= width) {
			return bitmap;
		}
		// Height keeps the ratio in integer math: 1000x750 scaled to 900 gives 750*900/1000 = 675.
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, bitmap.getHeight() * width / bitmap.getWidth(), true);
		if (scaled != bitmap) {
			bitmap.recycle();
		}
		return scaled;
	}

	/** 把图片存成 JPEG; scale 为 true 时先缩放到 width x height */
	public static void transImage(String src, String dst, int width, int height, int quality, boolean scale)
			throws IOException {
		// Decodes at full size and throws IOException when the file cannot be decoded.
		Bitmap bitmap = BitmapFactory.decodeFile(src);
		if (bitmap == null) {
			throw new IOException("cannot decode " + src);
		}
		if (scale) {
			// Scaling takes width and height as given and does not keep the aspect ratio.
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
			if (scaled != bitmap) {
				bitmap.recycle();
			}
			bitmap = scaled;
		}
		OutputStream out = new FileOutputStream(dst);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		} finally {
			out.close();
			bitmap.recycle();
		}
	}

	public static int dip2px(Context context, int dp) {
		// Adding 0.5 before truncation rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
		// giving 5 px.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	// ------------------------------------------------ 摘要与加密

	/** 摘要的十六进制 (大写); 算法不存在时为 null */
	public static String encryption(String algorithm, byte[] data) {
		try {
			return toHex(MessageDigest.getInstance(algorithm).digest(data));
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	/** AES 加密 (密钥取 key 的前 16 字节), 结果为十六进制 */
	public static String encryptionAES(String key, String data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// The key's UTF-8 bytes are cut or zero-padded to exactly 16 bytes, making an AES-128 key.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key.getBytes("UTF-8"), 16), "AES"));
		// PKCS5 padding rounds output up to whole 16-byte blocks, so 5 bytes of data give 16 bytes
		// (32 hex digits) and 16 bytes give 32 bytes.
		return toHex(cipher.doFinal(data.getBytes("UTF-8")));
	}

	/** 注册校验码 */
	public static String getCheckCode(String imei, String channel) throws NoSuchAlgorithmException {
		return toHex(MessageDigest.getInstance("MD5").digest((imei + channel).getBytes()));
	}

	/** 文件 [start, end) 字节的 SHA-1 (40 位十六进制); 读失败时为 null */
	public static String getFile4MCID(File file, long start, long end) {
		RandomAccessFile raf = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			raf = new RandomAccessFile(file, "r");
			raf.seek(start);
			byte[] buffer = new byte[8192];
			// When end is at or before start, nothing is read and the digest of no bytes is
			// returned.
			long remain = end - start;
			while (remain > 0) {
				int n = raf.read(buffer, 0, (int) Math.min(buffer.length, remain));
				if (n == -1) {
					// Reaching end of file before end returns null rather than a digest of a
					// shorter range.
					return null;
				}
				digest.update(buffer, 0, n);
				remain -= n;
			}
			return toHex(digest.digest());
		} catch (Exception e) {
			return null;
		} finally {
			close(raf);
		}
	}

	public static byte[] hexStringToByteArray(String hex) {
		// Two characters per byte; a trailing odd character is ignored, and non-hex input throws
		// NumberFormatException. For example, "0AFF" gives 10 and -1.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Masking with 0xf drops the sign extension of negative bytes: -1 gives "ff", which is
			// uppercased to "FF".
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString().toUpperCase();
	}

	/** 每次上传的动作 id */
	public static String getAid() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	// ------------------------------------------------ 网络与系统

	public static String getIPByName(String host) throws UnknownHostException {
		return InetAddress.getByName(host).getHostAddress();
	}

	public static String getIMEI(Context context) {
		String imei = new DeviceInfo(context).getDeviceId();
		return imei == null ? "" : imei;
	}

	/** 推广渠道号, 保存在 Const.FILE_CHANNEL_NO; 没有时为 "0" */
	public static String getChannelNo(Context context) {
		BufferedReader reader = null;
		try {
			// Reads only the first line of a fixed file, trimmed; the context is unused, and a
			// missing file, a read error or a blank line gives "0".
			reader = new BufferedReader(new FileReader(Const.FILE_CHANNEL_NO));
			String line = reader.readLine();
			return line == null || line.trim().length() == 0 ? "0" : line.trim();
		} catch (IOException e) {
			return "0";
		} finally {
			close(reader);
		}
	}

	public static int getSoftwareVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			return 0;
		}
	}

	public static String getSoftwareVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			return "";
		}
	}

	public static boolean isAppRunningOnForeground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				// Only a process named exactly like the package counts, and the first match
				// decides; a null list or no match gives false.
				if (process.processName.equals(context.getPackageName())) {
					return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		return false;
	}

	public static boolean checkNetWorkState() {
		return new NetworkStatus(NorneVikApp.getInstance().getApplicationContext()).isConnected();
	}

	/** 用保存的用户名和 MD5 密码重新登录 */
	public static void autoLogin() {
		UserInfo user = AppInitializer.getInstance().getUserInfoPreference().getUserInfo();
		if (user.getUsername() != null && user.getUserPassword() != null) {
			NornevikController.getInstance().login(user.getUsername(), user.getUserPassword());
		}
	}

	/** 回到桌面, 应用留在后台 */
	public static void HiddenApp(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
