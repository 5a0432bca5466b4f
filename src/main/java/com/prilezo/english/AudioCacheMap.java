package com.prilezo.english;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache in memory: an entry per track key. Setting anything on an unknown key adds it.
 * Status changes go to the listener, which is not parceled: AudioCacheService attaches it again to
 * a map it gets back from AudioCacheLoader.
 *
 * Downloaded files live in the app's folder on external storage, where Context.getExternalCacheDir
 * points too; the map has no Context.
 */
public final class AudioCacheMap implements CacheController, Parcelable {

	/** Stands for "no cache": AudioCacheService replaces it with a new map. */
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;

	AudioCacheMap() {
	}

	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void notifyListener(String fileKey, CacheState status) {
		if (listener != null) {
			listener.onStatusChanged(fileKey, status);
		}
	}

	@Override
	public CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item == null ? CacheItem.empty() : item;
	}

	@Override
	public String getCacheDirPath() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.prilezo.english/cache").getPath();
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void setProgress(String fileKey, int progress) {
		entry(fileKey).progress = progress;
	}

	@Override
	public void setProgressAndStatus(String fileKey, int progress, CacheState status) {
		CacheItem item = entry(fileKey);
		item.progress = progress;
		item.state = status;
		notifyListener(fileKey, status);
	}

	@Override
	public void setStatus(String fileKey, CacheState status) {
		entry(fileKey).state = status;
		notifyListener(fileKey, status);
	}

	@Override
	public void setFilePath(String fileKey, String filePath) {
		entry(fileKey).filePath = filePath == null ? "" : filePath;
	}

	@Override
	public void setDownloaded(String fileKey, boolean downloaded) {
		entry(fileKey).downloaded = downloaded;
	}

	@Override
	public boolean isKnown(String key) {
		return items.containsKey(key);
	}

	@Override
	public boolean isCached(String key) {
		return getItem(key).isDownloaded();
	}

	@Override
	public CacheState getStatus(String fileKey) {
		return getItem(fileKey).getState();
	}

	/** The absolute path of the entry's file: a relative one is taken in the cache folder. */
	@Override
	public String getFilePath(String fileKey) {
		String path = getItem(fileKey).filePath;
		if (path.length() == 0 || new File(path).isAbsolute()) {
			return path;
		}
		return new File(getCacheDirPath(), path).getPath();
	}

	/** The key whose file is at filePath, or "". */
	@Override
	public String getFileKey(String filePath) {
		for (String key : items.keySet()) {
			if (items.get(key).filePath.length() > 0 && getFilePath(key).equals(filePath)) {
				return key;
			}
		}
		return "";
	}

	/** A file name for a key that no other key gets: its hash, with the extension of the URI's last segment. */
	@Override
	public String getFileName(String fileKey) {
		String segment = fileKey.substring(fileKey.lastIndexOf('/') + 1);
		int dot = segment.lastIndexOf('.');
		String extension = dot < 0 ? "" : segment.substring(dot).replaceAll("[^A-Za-z0-9.]", "");
		return Integer.toHexString(fileKey.hashCode()) + "_" + Integer.toHexString(fileKey.length()) + extension;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.state.name());
			out.writeInt(item.progress);
			out.writeString(item.filePath);
			out.writeInt(item.downloaded ? 1 : 0);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {

		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			for (int n = in.readInt(); n > 0; n--) {
				CacheItem item = map.entry(in.readString());
				item.state = CacheState.valueOf(in.readString());
				item.progress = in.readInt();
				item.filePath = in.readString();
				item.downloaded = in.readInt() != 0;
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
