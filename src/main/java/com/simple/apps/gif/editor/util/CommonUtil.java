/*
 * Static helpers used across the app, with no shared mutable state beyond the constant tables
 * `extPath` and the byte-unit prefixes. The notification builders post to a channel named after
 * the package and open `MainActivity` or a caller-supplied intent. The share methods convert file
 * paths or media items to Uris and then all funnel into `sendFile(Context, String,
 * ArrayList<Uri>)`, which launches a chooser. The path builders that take no name generate a
 * millisecond timestamp and delegate to their named overloads, which also create the parent
 * folders. The rest covers size formatting, storage statistics, package version lookup,
 * little-endian byte packing and ending the process.
 */
package com.simple.apps.gif.editor.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.simple.apps.gif.editor.R;
import com.simple.apps.gif.editor.activity.MainActivity;
import com.simple.apps.gif.editor.util.media.MediaStoreItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.Set;

public class CommonUtil {

	public static final String DEBUG_TAG = "CommonUtils";

	/**
	 * `getExtPath` probes these candidate mount points in order. The last entry is the primary
	 * external storage path, resolved when the class loads, and both loops in `getExtPath` stop
	 * before it, so it is never probed or stripped.
	 */
	public static final String[] extPath = new String[]{
			"/mnt/sdcard/external SD",
			"/mnt/sdcard/external_sd",
			"/mnt/sdcard-ext",
			"/mnt/sdcard/_ExternalSD",
			"/mnt/external1",
			"/mnt/extSdCard",
			"/mnt/external_sd",
			"/mnt/ext_card",
			"/storage/external_SD",
			"/storage/sdcard1",
			Environment.getExternalStorageDirectory().getAbsolutePath(),
	};

	// Binary (1024 based) prefixes
	private static final float KBYTES = 1024.0f;
	/**
	 * These float thresholds are the unit boundaries in `displayBytesSize`. The size, a long, is
	 * converted to float for each comparison and division.
	 */
	private static final float MBYTES = 1024.0f * 1024.0f;
	private static final float GBYTES = 1024.0f * 1024.0f * 1024.0f;
	private static final float TBYTES = 1024.0f * 1024.0f * 1024.0f * 1024.0f;

	/**
	 * 현재 액티비티가 종료되는 상황인지 체크한다.
	 */
	public static boolean isActivityFinished(Activity activity) {
		// A null activity counts as finished, so callers can skip UI work with a single check.
		return (activity == null || activity.isFinishing());
	}

	public static void makeStatusNotification(Context context, String msg) {
		// No ticker and a fixed id, so each call replaces the previous notification posted this
		// way.
		makeStatusNotification(context, null, msg, true);
	}

	public static void makeStatusNotification(Context context, String tiker, String msg, boolean isFixedId) {
		String channelId = context.getPackageName();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null) {
				String CHANNEL_NAME = "NOTIFICATION_CHANNEL_NAME";
				// The channel id is the package name, so every notification from both builder
				// overloads shares this one channel.
				NotificationChannel mChannel = new NotificationChannel(channelId, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
				notificationManager.createNotificationChannel(mChannel);
			}
		}

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId);

		mBuilder.setWhen(System.currentTimeMillis());
		// 상태바에 표시될 앱 아이콘의 설정
		mBuilder.setDefaults(Notification.DEFAULT_ALL);
		mBuilder.setSmallIcon(context.getApplicationInfo().icon);
		mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
		mBuilder.setAutoCancel(true);

		if (TextUtils.isEmpty(tiker)) {
			// With no ticker, the title falls back to the app's label resource.
			mBuilder.setContentTitle(context.getString(context.getApplicationInfo().labelRes));
		} else {
			mBuilder.setTicker(tiker);
			mBuilder.setContentTitle(tiker);
		}
		if (!TextUtils.isEmpty(msg)) {
			// The message is set both as the collapsed text and as the expanded big-text body.
			mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
			mBuilder.setContentText(msg);
		}

		Intent intent = new Intent(context, MainActivity.class);
		// 이벤트 중복 수행을 하지않기위해
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// The request code is the current time cut to an int, so each call normally gets its own
		// PendingIntent slot instead of updating the one from an earlier call.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(pendingIntent);

		// 고유 ID로 생성하지 않고 특정 ID로 생성 하면 사용자가 알림을 클릭하거나 앱에서 직접 알림을 취소하지 않는 이상
		// 계속 알림이 유지되는 특성을 이용한다
		if (isFixedId) {
			// Id 0 with no tag is one fixed key, so a new post replaces the earlier notification
			// under that key, including those posted by the overload that takes a PendingIntent.
			NotificationManagerCompat.from(context).notify(0, mBuilder.build());
		} else {
			// The key is the tag plus the id, so a millisecond tag makes each call add a separate
			// notification. Only two calls in the same millisecond would collide.
			NotificationManagerCompat.from(context).notify(String.valueOf(System.currentTimeMillis()), 0, mBuilder.build());
		}
	}

	public static void makeStatusNotification(Context context, String tiker, String msg, PendingIntent pendingIntent) {
		String channelId = context.getPackageName();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null) {
				String CHANNEL_NAME = "NOTIFICATION_CHANNEL_NAME";
				NotificationChannel mChannel = new NotificationChannel(channelId, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
				notificationManager.createNotificationChannel(mChannel);
			}
		}

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId);

		mBuilder.setWhen(System.currentTimeMillis());

		// 상태바에 표시될 앱 아이콘의 설정
		mBuilder.setDefaults(Notification.DEFAULT_ALL);
		mBuilder.setSmallIcon(context.getApplicationInfo().icon);

		mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
		mBuilder.setAutoCancel(true);

		if (TextUtils.isEmpty(tiker)) {
			mBuilder.setContentTitle(context.getString(context.getApplicationInfo().labelRes));
		} else {
			mBuilder.setTicker(tiker);
			mBuilder.setContentTitle(tiker);
		}
		if (!TextUtils.isEmpty(msg)) {
			mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
			mBuilder.setContentText(msg);
		}

		// The caller's PendingIntent is used as given, and the post below shares the tagless id 0
		// slot with fixed-id calls of the other overload.
		mBuilder.setContentIntent(pendingIntent);

		NotificationManagerCompat.from(context).notify(0, mBuilder.build());
	}

	public static void goMarket(Context context, String packageName) {
		// The `market:` scheme is tried first. If no activity handles it, `startActivity` throws
		// and the catch retries with the web store URL; a second failure is only printed.
		try {
			String url = "market://details?id=" + packageName;
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			context.startActivity(intent);

		} catch (Exception e) {
			try {
				String url = "https://play.google.com/store/apps/details?id=" + packageName;
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				context.startActivity(intent);

			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	public static String parsedString(String format, float value) {
		// US locale keeps the decimal point fixed, for example format "%.2f" with 1.5f gives
		// "1.50". Any comma the format produces, such as a grouping separator, is turned into a
		// dot.
		return String.format(Locale.US, format, value).replace(",", ".");
	}

	/**
	 * Builds "?k=v&k2=v2" with UTF-8 URL-encoded keys and values, or "" for a null or empty map.
	 * The pair order follows HashMap iteration, not insertion.
	 */
	public static String mapToQueryString(HashMap<String, String> params) {
		StringBuilder builder = new StringBuilder();

		if (params != null && params.size() != 0) {

			builder.append("?");
			Set<Entry<String, String>> entrySet = params.entrySet();
			Iterator<Entry<String, String>> iterator = entrySet.iterator();
			while (iterator.hasNext()) {
				Entry<String, String> kv = iterator.next();
				// A length above 1 means at least one pair already follows the "?", so the
				// separator goes only between pairs.
				if (builder.length() > 1) {
					builder.append('&');
				}
				try {
					builder.append(URLEncoder.encode(kv.getKey(), "UTF-8"));
					builder.append('=');
					builder.append(URLEncoder.encode(kv.getValue(), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			return builder.toString();

		} else {
			return builder.toString();
		}

	}

	/**
	 * 숫자를 세자리마다 쉼표로 구분한다.
	 * 
	 * @return 쉼표가 찍혀진 숫자
	 */
	public static String makeStringComma(String number) {
		String str = "";

		try {

			// Empty input returns "". Text that is not a whole number within long range, such as
			// "12.5" or "abc", also yields "" through the catch. "1234567" gives "1,234,567", with
			// the separator taken from the default locale.
			if (number.length() == 0)
				return str;
			long value = Long.parseLong(number);
			DecimalFormat format = new DecimalFormat("###,###");
			str = format.format(value);

		} catch (NumberFormatException e) {
			return str;
		}

		return str;
	}

	/**
	 * 주어진 url 의 응답 내용을 문자열로 받아온다.
	 * 
	 * @return 받아온 응답 내용
	 */
	public static String downloadUrl(String strUrl) throws IOException {
		// Returns the body of a GET. Any response other than 200 gives "". Any exception is logged
		// and whatever was read so far is returned, so callers cannot tell a partial body from a
		// full one.
		StringBuilder sb = new StringBuilder();
		try {

			URL url = new URL(strUrl);

			HttpURLConnection con = (HttpURLConnection) url.openConnection();

			if (con == null) {
				return sb.toString();
			}
			// Only the connect phase is limited, to 10 seconds.
			con.setConnectTimeout(10000);
			con.setRequestMethod("GET");
			con.setDoInput(true);
			con.setDoOutput(false);

			int responseCode = con.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				BufferedReader lnReader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
				String line = null;
				while (true) {
					line = lnReader.readLine();
					if (line == null) {
						break;
					}
					// Every line, including the last, ends with "\n" whatever terminator the
					// server sent.
					sb.append(line + "\n");
				}

				lnReader.close();
				con.disconnect();
			}

		} catch (Exception e) {
			Log.e("SampleHTTP", "Exception in processing response.", e);
			e.printStackTrace();
		}

		return sb.toString();
	}
	
	public static String getFilePath(Context context, String extension) {
		// The year-to-millisecond timestamp makes names sort by creation time. Two calls in the
		// same millisecond produce the same path.
		String filename = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date());
		return CommonUtil.getFilePath(context, filename, extension);
	}

	public static String getFilePath(Context context, String name, String extension) {
		String root = StorageUtil.getExternalStorageDirectory(context);
		String base;

		// The comparison ignores case, so "MP4" also goes to DCIM. Every other extension goes to
		// Pictures.
		if ("mp4".equalsIgnoreCase(extension)) {
			base = root + "/" + Environment.DIRECTORY_DCIM;

		} else {
			base = root + "/" + Environment.DIRECTORY_PICTURES;
		}
		// For example, name "a" and extension "gif" give "<root>/Pictures/SimpleEditor/a.gif".
		String filePath = String.format(Locale.US, "%s/SimpleEditor/%s.%s", base, name, extension);

		try {
			(new File(filePath)).getParentFile().mkdirs();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return filePath;
	}

	public static String getExternalFilesDir(Context context, String extension) {
		String filename = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date());
		return CommonUtil.getExternalFilesDir(context, filename, extension);
	}

	public static String getExternalFilesDir(Context context, String name, String extension) {
		String root = StorageUtil.getExternalFilesDir(context);

		// Unlike `getFilePath`, no subfolder is added under the app-specific root.
		String filePath = String.format(Locale.US, "%s/%s.%s", root, name, extension);
		
		try {
			(new File(filePath)).getParentFile().mkdirs();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return filePath;
	}

	public static String displayBytesSize(long size) {
		// Negative sizes are shown as "0Bytes".
		if (size < 0) {
			size = 0;
		}
		String displaySize;

		// For example, 1023 gives "1023Bytes", 1536 gives 1536/1024 = "1.50KB", and 5242880 gives
		// "5.00MB".
		if (Math.abs(size) < KBYTES) {
			displaySize = size + "Bytes";
		} else if (Math.abs(size) < MBYTES) {
			float sizeinK = size / KBYTES;
			displaySize = parsedString("%.2f", sizeinK) + "KB";
		} else if (Math.abs(size) < GBYTES) {
			float sizeinM = size / MBYTES;
			displaySize = parsedString("%.2f", sizeinM) + "MB";
		} else if (Math.abs(size) < TBYTES) {
			float sizeinG = size / GBYTES;
			displaySize = parsedString("%.2f", sizeinG) + "GB";
		} else {
			float sizeinT = size / TBYTES;
			displaySize = parsedString("%.2f", sizeinT) + "TB";
		}
		return displaySize;
	}

	public static String getFileSizeStr(long byteSize) {
		if (byteSize <= 0) {
			return "0Bytes";
		}
		String[] units = new String[] { "bytes", "KB", "MB", "GB", "TB" };
		// This is the floor of log base 1024. For 1536, 3.186/3.010 = 1.058 gives 1, so the result
		// is 1.5 + "KB". For 1000 the result is 0, which gives "1,000bytes" in lowercase, unlike
		// the "0Bytes" returned above.
		int digitGroups = (int) (Math.log10(byteSize) / Math.log10(1024));

		DecimalFormat df = new DecimalFormat("#,##0.#");

		return String.valueOf(df.format(byteSize / Math.pow(1024, digitGroups)) + units[digitGroups]);
	}

	public static boolean sendMsg(Context context, String msg) {
		try {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, msg);

			// The chooser title comes from `R.string.popup_msg_msg`. False means only that
			// starting the chooser threw.
			Intent intent = Intent.createChooser(shareIntent, context.getString(R.string.popup_msg_msg));
			context.startActivity(intent);
			return true;

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * True means the chooser was started, not that anything was shared. A null or empty list
	 * returns false without launching anything.
	 */
	public static boolean sendFile(Context context, String type, ArrayList<Uri> uris) {
		boolean succ;

		try {
			if (uris != null && uris.size() > 0) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType(type);

				if (uris.size() > 1) {
					// Several Uris need `ACTION_SEND_MULTIPLE` with a list extra. The type set
					// above applies to all of them.
					shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						// `setFlags` replaces all flags. The read grant lets the receiving app
						// open content Uris from the FileProvider.
						shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}
					shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
				} else {
					shareIntent.setAction(Intent.ACTION_SEND);
					// This loop runs exactly once, because this branch handles a single Uri.
					for (Uri uri : uris) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						}
						shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
					}
				}

				Intent intent = Intent.createChooser(shareIntent, context.getString(R.string.popup_msg_msg));

				context.startActivity(intent);

				succ = true;

			} else {
				succ = false;
			}
		} catch (Exception e) {
			succ = false;
			e.printStackTrace();
		}

		return succ;
	}

	public static boolean sendFile(Context context, String type, String[] filePaths) {
		boolean succ;
		try {
			ArrayList<Uri> uris = new ArrayList<>();

			Uri uri;
			for (String filePath : filePaths) {
				if (!TextUtils.isEmpty(filePath)) {
					uri = Uri.parse("file://" + filePath);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						// The authority must match the app's declared FileProvider. A path outside
						// its configured roots makes `getUriForFile` throw, which the catch below
						// turns into false, as it does a null `filePaths` array.
						uri = FileProvider.getUriForFile(context, "com.simple.apps.gif.editor.provider", new File(filePath));
						if (uri == null) {
							uri = Uri.parse("file://" + filePath);
						}
					}
					uris.add(uri);
				}
			}

			if (uris.size() > 0) {
				succ = sendFile(context, type, uris);
			} else {
				succ = false;
			}
		} catch (Exception e) {
			succ = false;
			e.printStackTrace();
		}

		return succ;
	}

	public static boolean sendUris(Context context, String type, MediaStoreItem item) {
		ArrayList<MediaStoreItem> items;

		// A null item returns false. Otherwise it is wrapped in a one-element list.
		if (item != null) {
			items = new ArrayList<>();
			items.add(item);

			return sendUris(context, type, items);
		} else {
			return false;
		}
	}

	public static boolean sendUris(Context context, String type, ArrayList<MediaStoreItem> items) {
		boolean succ;

		if (items != null) {
			ArrayList<Uri> uris = new ArrayList<>();

			Uri media_uri;
			for (MediaStoreItem item : items) {
				// The item's own Uri is preferred. Only when it is null does the file path go
				// through the same FileProvider conversion as `sendFile`, and an item with neither
				// is skipped.
				media_uri = item.getUri();
				if (media_uri != null) {
					uris.add(media_uri);

				} else {
					String filePath = item.getFilePath();
					if (!TextUtils.isEmpty(filePath)) {
						Uri uri = Uri.parse("file://" + filePath);

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							uri = FileProvider.getUriForFile(context, "com.simple.apps.gif.editor.provider", new File(filePath));
							if (uri == null) {
								uri = Uri.parse("file://" + filePath);
							}
						}
						uris.add(uri);
					}
				}
			}

			if (uris.size() > 0) {
				succ = sendFile(context, type, uris);
			} else {
				succ = false;
			}
		} else {
			succ = false;
		}
		return succ;
	}

	public static String getVersionName(Context context) {
		String ver = null;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// Stays null if the package lookup fails.
			ver = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return ver;
	}

	public static int getVersionCode(Context context) {
		int versionCode;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = info.versionCode;
		} catch (Exception e) {
			// On failure this returns `Integer.MAX_VALUE`, which is larger than any real version
			// code.
			versionCode = Integer.MAX_VALUE;
		}
		return versionCode;
	}

	/*
	 * S Memory info
	 */
	public static long getTotalInternalMemorySize() {
		long totalSize = 0;
		long blockSize;
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		// The block count is an int, but multiplying by the long block size is done in long. For
		// example, 1,000,000 blocks of 4096 bytes give 4,096,000,000 bytes without int overflow.
		blockSize = stat.getBlockSize();
		totalSize = stat.getBlockCount() * blockSize;

		return totalSize;
	}

	public static long getInternalMemorySize() {
		long availableSize = 0;
		long blockSize;
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		blockSize = stat.getBlockSize();
		// Counts the blocks available to ordinary apps on the data partition, times the block
		// size, in bytes.
		availableSize = stat.getAvailableBlocks() * blockSize;

		return availableSize;
	}

	public static long getTotalExternalMemorySize() {
		// -1, not 0, signals that writable external storage is not mounted, so callers can tell it
		// apart from a full volume.
		long totalSize = -1;
		if (isStorage(true)) {
			long blockSize;

			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());

			blockSize = stat.getBlockSize();
			totalSize = stat.getBlockCount() * blockSize;
		}
		return totalSize;
	}

	public static long getExternalMemorySize() {
		long availableSize = -1;
		if (isStorage(true)) {

			long blockSize;

			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());

			blockSize = stat.getBlockSize();
			availableSize = stat.getAvailableBlocks() * blockSize;
		}
		return availableSize;
	}

	public static boolean isStorage(boolean requireWriteAccess) {
		boolean isAvaliable;
		String state = Environment.getExternalStorageState();
		// A writable mount always qualifies. A read-only mount qualifies only when write access is
		// not required.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			isAvaliable = true;
		} else if (!requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			isAvaliable = true;
		} else {
			isAvaliable = false;
		}

		return isAvaliable;
	}

	public static boolean isMounted() {
		String state = Environment.getExternalStorageState();
		// Same result as `isStorage(true)`.
		return state.equals(Environment.MEDIA_MOUNTED);
	}

	// 외부 SD 카드 경로를 찾아 리턴한다 (없으면 Pictures 경로)
	public static String getExtPath(SharedPreferences pref) {
		// When the "external" preference is false or absent, the public Pictures folder is
		// returned.
		if (pref.getBoolean("external", false)) {
			for (int i = 0; i < extPath.length - 1; i++) {
				File extf = new File(extPath[i]);
				if (extf.exists()) {
					String path = extf.getAbsolutePath();
					for (int j = 0; j < extPath.length - 1; j++) {
						// Every candidate's last segment, slash included, is stripped. For
						// example, "/mnt/sdcard/external_sd" loses "/external_sd" and becomes
						// "/mnt/sdcard", so the probe target is "/mnt/sdcard/SmartApps_SD".
						path = path.replace(extPath[j].substring(extPath[j].lastIndexOf("/")), "");
					}
					File pathf = new File(path.concat("/SmartApps_SD"));
					if (extf.renameTo(pathf)) { // 디렉토리명 변경으로 권한을 검사
						// A directory that can be renamed is restored and skipped. The first one
						// whose rename fails but which reports nonzero total space is returned.
						pathf.renameTo(extf);
					} else if (extf.getTotalSpace() > 0) {
						return extPath[i];
					}
				}
			}
		}

		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
	}

	public static short Byte2Short(byte[] data, int offset) {
		short value = 0;

		// Little-endian: the first byte is low and the second is high, each made unsigned by
		// adding 256. {0x34, 0x12} gives 0x1234 = 4660, and {0xFF, 0xFF} gives 65535, which the
		// short cast turns into -1. A null or too-short array gives 0, which looks the same as a
		// stored zero.
		if (data != null && data.length >= offset + 2) {
			int a, b;

			a = data[offset + 0];
			if (a < 0) {
				a += 256;
			}

			b = data[offset + 1];
			if (b < 0) {
				b += 256;
			}

			value = (short) (a + b * 256);
		}
		return value;
	}

	public static void Short2Byte(short s, byte[] data, int offset) {
		if (data != null && data.length >= offset + 2) {
			// Inverse of `Byte2Short`: the low byte first, then the high byte. A null or too-short
			// array is left untouched.
			data[offset + 0] = (byte) s;
			data[offset + 1] = (byte) (s >> 8);
		}
	}

	public static int Byte2Int(byte[] data, int offset) {
		int value = 0;

		if (data != null && data.length >= offset + 4) {
			int a, b, c, d;

			a = data[offset + 0];
			if (a < 0) {
				a += 256;
			}

			b = data[offset + 1];
			if (b < 0) {
				b += 256;
			}

			c = data[offset + 2];
			if (c < 0) {
				c += 256;
			}

			d = data[offset + 3];
			if (d < 0) {
				d += 256;
			}

			// The top term wraps in int arithmetic, giving two's complement. {0, 0, 0, 0x80} gives
			// 128 * 16777216, which wraps to `Integer.MIN_VALUE`.
			value = a + (b * 256) + (c * 256 * 256) + (d * 256 * 256 * 256);
		}
		return value;
	}

	public static void Int2Byte(int n, byte[] data, int offset) {
		if (data != null && data.length >= offset + 4) {
			// Inverse of `Byte2Int`: 0x12345678 is stored as 78 56 34 12.
			data[offset + 0] = (byte) n;
			data[offset + 1] = (byte) (n >> 8);
			data[offset + 2] = (byte) (n >> 16);
			data[offset + 3] = (byte) (n >> 24);
		}
	}

	/**
	 * 앱을 죽일때 사용한다.
	 * 
	 * @param isAll : Task 전체를 종료시킬때 사용
	 */
	public static void killApp(Activity activity, boolean isAll) {

		try {

			// With `isAll`, this activity and those below it in the task with the same affinity
			// are finished before the VM exits. Otherwise the process is killed at once without
			// finishing any activity. If either path throws, the catch still exits.
			if (isAll) {
				ActivityCompat.finishAffinity(activity);
				System.runFinalizersOnExit(true);
				System.exit(0);
			} else {
				android.os.Process.killProcess(android.os.Process.myPid());
			}

		} catch (Exception e) {
			e.printStackTrace();
			System.exit(0);
		}
	}
}
