/*
 * Stores lists of Parcelable objects as files in a cache directory on external storage and reads
 * them back. Each key maps to one file named from the key's hash code. A file holds a 4-byte
 * big-endian item count, then one record per item: a 4-byte big-endian length followed by that
 * item's marshalled Parcel bytes. get rebuilds items through a caller-supplied CreateParcelable.
 * put and get are synchronized on the single shared instance, so they do not overlap.
 */
package com.velrelor.wallpapers.cache;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.velrelor.services.CacheManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ParcelableCacheManager {
	/**
	 * Created lazily by getInstance; the constructor is private, so this is the only instance.
	 */
	private static ParcelableCacheManager sInstance;
	public static final String LOCAL_CACHE = "velrelor/hdlocalcache/";
	
	public static void cleanCache() {
		// Removes the directory that holds every key's file, not one entry.
		File file = new File(Environment.getExternalStorageDirectory(), LOCAL_CACHE);
		if (file != null) {
			CacheManager.cleanDir(file);
		}
	}
	
	public static ParcelableCacheManager getInstance() {
		if (sInstance == null) {
			sInstance = new ParcelableCacheManager();
		}
		return sInstance;
	}
	
	private ParcelableCacheManager() {
		// do nothing
	}
	
	/**
	 * A null or empty list writes nothing and leaves any earlier file for this key in place.
	 */
	public synchronized void put(String key, List<? extends Parcelable> list) {
		if (list == null || list.size() == 0) {
			return;
		}
		
		String fileName = getFileName(key);
		
		File file = new File(fileName);
		// Any old file is removed first, so a shorter list never leaves stale records after the
		// new ones.
		if (file.exists()) {
			file.delete();
		}
		
		FileOutputStream fos = openFileToWrite(fileName);
		
		try {
			writeListSize(fos, list.size());
			
			for (Parcelable parcelable : list) {
				put(fos, parcelable);
			}
		} catch (IOException e) {
			e.printStackTrace();
			
			if (file.exists()) {
				file.delete();
			}
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private FileOutputStream openFileToWrite(String fileName) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(fileName);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		return fos;
	}
	
	/**
	 * Write order matters: get reads the 4-byte length before the bytes, so the length must come
	 * first.
	 */
	private void put(FileOutputStream fos, Parcelable parcelable) throws IOException {
		if (fos == null) {
			throw new IOException("FileOutputStream is null");
		}
		Parcel mParcel = Parcel.obtain();
		parcelable.writeToParcel(mParcel, 0);
		byte[] byteArray = mParcel.marshall();
		int writeByteSize = byteArray.length;
		mParcel.recycle(); 
		fos.write(intToByteArray(writeByteSize));
		fos.write(byteArray);
	}
	
	private void writeListSize(FileOutputStream fos, int size) throws IOException {
		if (fos == null) {
			throw new IOException("FileOutputStream is null");
		}
		
		fos.write(ParcelableCacheManager.intToByteArray(size));
	}
	
	public synchronized List<? extends Parcelable> get(String key, 
			CreateParcelable createParcelable) {
		// Returns null for an empty key, a missing file or a read error. An empty list means no
		// item could be rebuilt.
		if (key == null || key.length() == 0) {
			return null;
		}
		
		String fileName = getFileName(key);
		
		File file = new File(fileName);
		if (!file.exists()) {
			return null;
		}
		
		FileInputStream fis = openFileToRead(fileName);
		
		List<Parcelable> list = new ArrayList<Parcelable>();
		
		try {
			int listSize = readListSize(fis);
			for (int i = 0; i < listSize; i++) {
				Parcelable parcelable = get(fis, createParcelable);
				// Items the factory returns as null are dropped, so the list can be shorter than
				// the stored count. With a null factory, no record is read and the list stays
				// empty.
				if (parcelable != null) {
					list.add(parcelable);
				}
			}
		} catch (IOException e) {
			list = null;
			e.printStackTrace();
			
			if (file.exists()) {
				list = null;
			}
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return list;
	}
	
	private FileInputStream openFileToRead(String fileName) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(fileName);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		return fis;
	}
	
	private Parcelable get(FileInputStream fis, 
			CreateParcelable createParcelable) throws IOException {
		if (fis == null) {
			throw new IOException("FileInputStream is null");
		}
		
		if (createParcelable == null) {
			return null;
		}
		
		byte[] readByteSize = new byte[4];
		fis.read(readByteSize);
		int byteSize = byteArrayToInt(readByteSize);
		
		// Rejects a corrupt length before allocating, for example a negative value or one larger
		// than the bytes left in the file.
		if (byteSize <= 0) {
			throw new IOException("read size <= 0");
		}
		
		if (byteSize > fis.available()) {
			throw new IOException("read size exceeds remaining data");
		}
		
		byte[] byteArray = new byte[byteSize];
		fis.read(byteArray);
		
		Parcel mParcel = Parcel.obtain();
		mParcel.unmarshall(byteArray, 0, byteArray.length);
		// unmarshall leaves the read position at the end, so it is rewound before the factory
		// reads.
		mParcel.setDataPosition(0);
		
		Parcelable parcelable = createParcelable.doCreateParcelable(mParcel);
		mParcel.recycle();
		return parcelable;
	}
	
	private int readListSize(FileInputStream fis) throws IOException {
		if (fis == null) {
			throw new IOException("FileInputStream is null");
		}
		
		byte[] sizeArray = new byte[4];
		fis.read(sizeArray);
		return byteArrayToInt(sizeArray);
	}
	
	private String getFileName(String key) {
		if (key == null || key.length() == 0) {
			throw new IllegalArgumentException("key is null");
		}
		
		File dir = new File(Environment.getExternalStorageDirectory(), LOCAL_CACHE);
        if (!dir.exists()) {
           dir.mkdirs();
        } else {
           if (dir.isFile()) {
              dir.delete();
              dir.mkdirs();
           }
        }
        
        // Keys with equal hash codes share one file. For example, "Aa" and "BB" both hash to 2112.
        return new File(dir, "cache" + String.valueOf(key.hashCode())).getPath();
	}
	
	/**
	 * Big-endian: 258 becomes {0, 0, 1, 2}.
	 */
	public static byte[]  intToByteArray(int i)
    {
       byte[] result = new byte[4];
       //由高位到低位
       for (int ix = 0; ix < 4; ++ix)
       {
          int offset = (result.length - 1 - ix) * 8;
          result[ix] = (byte) ((i >>> offset) & 0xff);
       }
       
       return result;
    }
	
	public static final int byteArrayToInt(byte[] b) {   
		// Inverse of intToByteArray: {0, 0, 1, 2} gives 258. b[0] is left unmasked so that its
		// sign sets the top bits.
		return (b[0] << 24) + ((b[1] & 0xFF) << 16) + ((b[2] & 0xFF) << 8) + (b[3] & 0xFF);   
	} 
	
	/**
	 * Receives a Parcel already rewound to position 0 and returns the rebuilt item, or null to
	 * skip it.
	 */
	public interface CreateParcelable {
		public Parcelable doCreateParcelable(Parcel in);
	}
}
