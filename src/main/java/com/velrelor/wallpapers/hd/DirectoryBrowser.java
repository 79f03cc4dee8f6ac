/*
 * Directory picker limited to the external storage root, used to choose a folder and return it as
 * a file Uri. fillViews fixes mRoot and the start directory, and it finishes at once when storage
 * is not mounted. setCurrentDirectory is the one place that replaces the listing: it shows only
 * subdirectories, through the accept filter, in sorted order, and it updates the path field. Taps,
 * typed paths, back and home all move through it, and underRoot keeps typed or launch paths inside
 * mRoot. onDone returns the current directory to the caller.
 */
package com.velrelor.wallpapers.hd;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velrelor.data.WallpaperItem;
import com.velrelor.data.WallpaperSet;
import com.velrelor.util.StorageHelper;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

public class DirectoryBrowser extends ListActivity implements FileFilter, TextView.OnEditorActionListener, WallpaperSet {

    /**
     * Candidate internal storage mount paths that findStorage checks in order.
     */
    private static final String[] INTERNAL_STORAGE_DISKS = { "/emmc" };
    /**
     * Changed only by setCurrentDirectory after a successful listing; null until the first one.
     */
    private File mCurrentDirectory;
    private EditText mPathEdit;
    /**
     * Upper bound for navigation; onBack, onHome, onBackPressed and underRoot compare against it.
     */
    private File mRoot;
    
    /**
     * <p>手机内部存储装入判定尺寸 (2^31 byte)</p>
     */
    public static final long LARGE_PHONE_STORAGE_THEDHOLD = 2L * 1024 * 1024 * 1024;
    
    private static final String JPEG = ".jpg";
    private static final String PNG = ".png";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.directory_explorer);
        setupViews();
        fillViews();
    }
    
    @Override
    protected void onPause()
    {
       super.onPause();
    }
    
    @Override
    protected void onResume()
    {
       super.onResume();
    }

    private void fillViews() {
        // The root is read before the mount check, but mRoot is set only once storage is mounted.
        File root = StorageHelper.getExternalStorageDirectory();
        if (!Environment.MEDIA_MOUNTED.equals(StorageHelper.getExternalStorageState())) {
            Toast.makeText(this, getResources().getString(R.string.no_sd_card), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        
        mRoot = root;
        
        Intent launchIntent = getIntent();
        
        // A directory passed as intent data becomes the start directory, if it exists under the
        // root. Otherwise the storage root is used.
        if(launchIntent != null ) {
        	Uri currentUri = launchIntent.getData();
        	if(currentUri != null) {
        		String path = currentUri.getPath();
        		File currentFile = underRoot(new File(path));
        		if(currentFile != null && currentFile.exists() && currentFile.isDirectory()) {
        			setCurrentDirectory(currentFile);
        		}
        	}
        }
        
        // Falls back to the root when there was no launch path, or when it was outside the root,
        // missing, not a directory, or not readable.
        if (mCurrentDirectory == null) {
        	
	        setCurrentDirectory(root);
        }
    }

    /**
     * Returns the first listed disk of at least 2 GiB, otherwise the app's private files
     * directory.
     */
    private static File findStorage(Context context) {
        File root = null;
        
        boolean foundLargeStorage = false;

        for (int i = 0; i < INTERNAL_STORAGE_DISKS.length; i++) {
            String disk = INTERNAL_STORAGE_DISKS[i];
            if (isPhoneStorageLarge(disk)) {
                root = new File(disk);
                foundLargeStorage = true;
                break;
            }
        }

        if (!foundLargeStorage) {
            root = context.getFilesDir();
        }

        return root;
    }

    /**
     * <p>检查存储空间是否够大</p>
     * <p>检查存储空间是否超过LARGE_PHONE_STORAGE_THEDHOLD,如果超过判定为
     * 大存储器，本例中判定为手机存储卡</p>
     */
    static public boolean isPhoneStorageLarge(String diskPath) {
        return getDiskSize(diskPath) >= LARGE_PHONE_STORAGE_THEDHOLD;
    }

    /**
     * <p>从指定的diskPath计算硬盘容量(单位byte)</p>
     * @param diskPath - 需要计算的磁盘路径
     * @return 计算的磁盘容量(单位byte)
     */
    static public long getDiskSize(String diskPath) {
        // Block size and count are held as long before multiplying; for example, 4096 × 1,048,576
        // blocks gives 4 GiB, which passes the 2 GiB check.
        StatFs stat = new StatFs(diskPath);

        long blockSize = stat.getBlockSize();
        long blockCount = stat.getBlockCount();

        return blockSize * blockCount;
    }

    /**
     * listFiles returns null when the directory cannot be read; the toast is then shown and the
     * current directory and listing stay as they were. File sorting compares path names.
     */
    private void setCurrentDirectory(File directory) {
        File[] children = directory.listFiles(this);
        if (children != null) {
            Arrays.sort(children);
            setListAdapter(new DirectoryAdapter(this, children));
            mCurrentDirectory = directory;
            mPathEdit.setText(directory.toString());
        } else {
            showToast(getString(R.string.access_denied, directory.toString()));
        }
    }

    /**
     * The directory with "." and ".." resolved, or null if it does not lie in mRoot, so walking
     * up from it with getParentFile always reaches mRoot.
     */
    private File underRoot(File directory) {
        // Example: with root "/mnt/sdcard", "/mnt/sdcard/DCIM/../.." normalises to "/mnt" and is
        // rejected. "/mnt/sdcard2" also fails, because the prefix test adds the separator.
        File path = new File(directory.toURI().normalize());
        String root = mRoot.getPath();
        return path.getPath().equals(root) || path.getPath().startsWith(root + File.separator) ? path : null;
    }

    protected void showToast(CharSequence text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    protected void showToast(int resId) {
        Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_SHORT).show();
    }

    public void onDone(View view) {
        Intent data = new Intent();
        data.setData(Uri.fromFile(mCurrentDirectory));
        setResult(RESULT_OK, data);
        finish();
    }

    public void onCancel(View viwe) {
        finish();
    }

    public void onBack(View view) {
        // At the root, a toast is shown instead of leaving the storage area.
        if (!mCurrentDirectory.equals(mRoot)) {
            setCurrentDirectory(mCurrentDirectory.getParentFile());
        } else {
            showToast(R.string.sdcard_only);            
        }
    }

    public void onHome(View view) {
        // Skips the reload when already at the root.
        if (mCurrentDirectory==null || !mCurrentDirectory.equals(mRoot))
            setCurrentDirectory(mRoot);
    }

    private void setupViews() {
        getListView().setCacheColorHint(Color.TRANSPARENT);
        EditText et = (EditText) findViewById(R.id.pathEdit);
        et.setOnEditorActionListener(this);
        mPathEdit = et;
    }

    @Override
    public void onBackPressed() {
        // Hardware back goes up one level until the root, then closes the activity as usual.
        if (mCurrentDirectory!=null && !mCurrentDirectory.equals(mRoot)) {
            onBack(null);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        File directory = (File) l.getItemAtPosition(position);
        // Re-checked on tap because the directory may have been removed since the listing was
        // built.
        if (directory.isDirectory()) {
            setCurrentDirectory(directory);
        }
    }

    private static final class DirectoryAdapter extends ArrayAdapter<File> {
        public DirectoryAdapter(Context context, File[] children) {
            super(context, android.R.layout.simple_list_item_1, android.R.id.text1, children);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            TextView tv = (TextView) v.findViewById(android.R.id.text1);
            File file = getItem(position);
            tv.setText(file.getName());
            return v;
        }
    }

    @Override
    public boolean accept(File pathname) {
        return pathname.isDirectory();
    }

    static boolean isImage(String filename) {
        // Suffix match is case-sensitive, so "photo.JPG" is not counted as an image.
        return filename.endsWith(JPEG) || filename.endsWith(PNG);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Go action is handled. The typed path must exist, be a directory and lie under
        // mRoot once "." and ".." are resolved.
        if (EditorInfo.IME_ACTION_GO == actionId) {
            File path = new File(mPathEdit.getText().toString());
            if (path.exists() && path.isDirectory()) {
                File inRoot = underRoot(path);
                if (inRoot != null) {
                    setCurrentDirectory(inRoot);
                } else {
                    showToast(R.string.sdcard_only);
                }
            } else {
                showToast(getString(R.string.invalid_directory, path.toString()));
            }
        }
        // Returning false leaves the editor's default handling of the action in place.
        return false;
    }

	@Override
	public Bitmap getNextWallpaper() {
		return null;
	}

	@Override
	public WallpaperItem getNextWallpaperWidgetItem() {
		return null;
	}

}
