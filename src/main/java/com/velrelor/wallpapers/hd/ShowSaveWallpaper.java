/*
 * Clears the save-wallpaper notification, then reopens the saved file in the Gallery screen
 * through a saved-wallpapers action and the file URI. Without the "path" extra, new File(null)
 * throws, so the launching intent must supply it.
 */
package com.velrelor.wallpapers.hd;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.velrelor.util.VelrelorUtil;
import com.velrelor.wallpapers.gallery.Gallery;

import java.io.File;

public class ShowSaveWallpaper extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Toast.makeText(this, "show saved wallpaper", Toast.LENGTH_LONG).show();
		VelrelorUtil.cancelSaveWallpaperNotification(this);

		String path = getIntent().getStringExtra("path");

		Intent intent = new Intent(this, Gallery.class);
		intent.setAction("com.velrelor.wallpapers.VIEW_SAVED_WALLPAPERS");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.fromFile(new File(path)));
		startActivity(intent);
		// Closes right after starting Gallery, so this screen never shows content of its own.
		finish();
	}

}
