/*
 * Backs a gallery grid of files and folders: it sorts the given files once at construction, then
 * binds each one to a recycled row that shows a folder, an image or video thumbnail, or a generic
 * file icon. ThumbnailTask builds thumbnails off the UI thread and stores them in a shared
 * LruCache keyed by file path. Each view's tag records the path it currently shows, so a late
 * result is drawn only on the row that still wants it. Only files that CameraUploadDatabase
 * reports as copied can be selected through the checkbox, selectAll or selectByFilter. The
 * selection is a list of file names plus a running byte total, and each change is reported to the
 * hosting Activity_gallery through updateStats.
 */
package niva.com.cameraupload;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.LruCache;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

class FileGridAdapter extends BaseAdapter {

	/**
	 * Opened in the constructor and queried with each file's path string to decide whether a row
	 * shows the copied badge and can be selected.
	 */
	private CameraUploadDatabase dbHelper;
	private Context context;
	/**
	 * Sorted in place in the constructor; a position in this array is the row position getView
	 * binds.
	 */
	private File[] files;
	/**
	 * Parallel to files: filePaths[i] is the absolute path of files[i], used as view tags and as
	 * the path handed to ThumbnailTask.
	 */
	private String[] filePaths;
	/**
	 * Holds names, not paths, of the selected files; checkbox tags carry the same getName() value
	 * so lookups match.
	 */
	private ArrayList<String> selectedNames;
	private ArrayList<String> imageTypes;
	private ArrayList<String> videoTypes;
	/**
	 * Running sum of File.length() in bytes over the selected files, kept in step with
	 * selectedNames by the checkbox listener, selectAll, selectByFilter and clearSelection.
	 */
	private long selectedSize = 0;
	private boolean selectionLocked;
	/**
	 * Values for sortMode, read by FileEntry.compareTo; any value other than the five handled
	 * there, including SORT_DATE_DESC, sorts files newest first.
	 */
	public static int SORT_NAME_DESC = 1;
	public static int SORT_NAME_ASC = 2;
	public static int SORT_DATE_DESC = 3;
	public static int SORT_DATE_ASC = 4;
	public static int SORT_SIZE_DESC = 5;
	public static int SORT_SIZE_ASC = 6;
	private int sortMode;
	/**
	 * filterType codes for selectByFilter; the unit of filterVal depends on which code is passed.
	 */
	static int FILTER_LARGER = 1;
	static int FILTER_OLDER_THAN = 2;
	static int FILTER_MODIFIED_BEFORE;
	/**
	 * Supplied by the caller, so the same cache object can serve several adapters; keys are
	 * File.toString() values.
	 */
	private LruCache<String, Bitmap> thumbnailCache;

	/**
	 * Needs context to be an Activity_gallery, because it is cast to that type to report the empty
	 * starting selection, and the cast throws otherwise.
	 */
	FileGridAdapter(
			Context context,
			File[] files,
			boolean selectionLocked,
			int sortMode,
			LruCache<String, Bitmap> thumbnailCache)
	{
		this.context = context;
		// Must be set before Arrays.sort below, because FileEntry.compareTo reads sortMode on
		// every comparison.
		this.sortMode = sortMode;
		this.thumbnailCache = thumbnailCache;

		// Wrapping each File snapshots its modification time, length and directory flag once, so
		// the sort compares fixed values instead of querying the file system on each comparison.
		FileEntry[] fileEntries = new FileEntry[files.length];
		for (int i = 0; i < files.length; i++) {
			fileEntries[i] = new FileEntry(files[i]);
		}
		Arrays.sort(fileEntries);
		// Writes the sorted order back into the caller's array, which this adapter then keeps as
		// files.
		for (int i = 0; i < files.length; i++) {
			files[i] = fileEntries[i].file;
		}

		this.files = files;
		this.selectionLocked = false;
		this.dbHelper = new CameraUploadDatabase(context);
		// The connection stays open for the adapter's lifetime; isFileCopied is called from
		// getView, selectAll and selectByFilter.
		this.dbHelper.openDatabase();
		this.imageTypes = new ArrayList<>();
		Collections.addAll(this.imageTypes, CameraUploadUtils.IMAGE_EXTENSIONS);
		this.videoTypes = new ArrayList<>();
		Collections.addAll(this.videoTypes, CameraUploadUtils.VIDEO_EXTENSIONS);
		this.filePaths = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			this.filePaths[i] = files[i].getAbsolutePath();
		}
		selectedNames = new ArrayList<>();

		((Activity_gallery)this.context).updateStats(selectedNames.size(), selectedSize);
	}

	/**
	 * Returns null when the key is absent or evicted, which getView treats as the cue to start a
	 * ThumbnailTask.
	 */
	private Bitmap getCachedBitmap(String imageKey) {
		return this.thumbnailCache.get(imageKey);
	}

	/**
	 * Keeps the first bitmap stored for a key, so a second task finishing for the same file does
	 * not replace it.
	 */
	private void cacheBitmap(String key, Bitmap bitmap) {
		if ((getCachedBitmap(key)) == null) {
			thumbnailCache.put(key, bitmap);
		}
	}

	/**
	 * Returns a power of two that keeps both decoded sides above the request. Example: a 1000x800
	 * image with a 100x80 request halves to 500x400; the sample goes 1, 2, 4, 8 while 500/s > 100
	 * and 400/s > 80, then stops at 8 since 62 is not above 100, giving about 125x100. An image
	 * already within the request returns 1.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Empties the selection and redraws, so every visible checkbox is rebound unchecked.
	 */
	void clearSelection() {
		selectedNames.clear();
		selectedSize = 0;
		notifyDataSetChanged();
		((Activity_gallery)context).updateStats(selectedNames.size(), selectedSize);
	}

	/**
	 * Replaces the selection with the copied files that match one filter: FILTER_LARGER takes
	 * files of at least filterVal bytes, FILTER_OLDER_THAN files whose age in milliseconds exceeds
	 * filterVal, and FILTER_MODIFIED_BEFORE files whose lastModified is earlier than filterVal in
	 * epoch milliseconds.
	 */
	void selectByFilter(int filterType, long filterVal) {
		clearSelection();
		for (File file : files) {
			if (selectedNames.contains(file.getName())) {
				continue;
			}
			if (!dbHelper.isFileCopied(file.toString())) {
				continue;
			}
			// Example: with FILTER_OLDER_THAN and filterVal 86400000, a file modified 25 hours ago
			// is selected and one modified 23 hours ago is not.
			if ((filterType == FILTER_LARGER && file.length() >= filterVal)
					|| (filterType == FILTER_OLDER_THAN && (System.currentTimeMillis() - file.lastModified()) > filterVal)
					|| (filterType == FILTER_MODIFIED_BEFORE && (file.lastModified() < filterVal))) {
				selectedNames.add(file.getName());
				selectedSize += file.length();
			}
		}
		notifyDataSetChanged();
		((Activity_gallery)context).updateStats(selectedNames.size(), selectedSize);
	}

	/**
	 * Adopts the caller's list object as the live selection, so later checkbox changes write into
	 * it; selectedSize is reported as it stands.
	 */
	public void setSelectedNames(ArrayList<String> names) {
		selectedNames = names;
		((Activity_gallery)context).updateStats(selectedNames.size(), selectedSize);
	}

	/**
	 * Returns the live list, so changes made through it are seen by getView and the checkbox
	 * listener.
	 */
	ArrayList<String> getSelectedNames() {
		return selectedNames;
	}

	long getSelectedSize() {
		return selectedSize;
	}

	/**
	 * Adds every copied file not already selected and keeps the existing selections and their
	 * sizes, so a second call in a row adds nothing.
	 */
	void selectAll() {
		for (File file : files) {
			if (selectedNames.contains(file.getName())) {
				continue;
			}
			if (dbHelper.isFileCopied(file.toString())) {
				selectedNames.add(file.getName());
				selectedSize += file.length();
			}
		}
		notifyDataSetChanged();
		((Activity_gallery)context).updateStats(selectedNames.size(), selectedSize);
	}

	@Override
	public int getCount() {
		return files.length;
	}

	@Override
	public Object getItem(int location) {
		return null;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	/**
	 * Binds one of three row kinds onto a possibly recycled view: a folder, a media file with a
	 * large thumbnail, or any other file with a small icon and its name. Visibilities, texts, tags
	 * and color filters are set explicitly for each kind because a recycled view arrives with
	 * whatever the previous row left on it.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// This fresh holder is used only when a new view is inflated; a recycled view brings its
		// own holder from the tag stored at the end of this method.
		ViewHolder holder = new ViewHolder();

		if (convertView == null) {

			LayoutInflater inflater = (LayoutInflater)this
					.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(
					R.layout.list_item_gallery,
					parent,
					false);

			holder.folderNameView = convertView.findViewById(R.id.tv_folder_name);
			holder.fileNameView = convertView.findViewById(R.id.tv_file_name);
			holder.iconView = convertView.findViewById(R.id.iv_Icon);
			holder.iconSmallView = convertView.findViewById(R.id.iv_Icon_Small);
			holder.typeIconView = convertView.findViewById(R.id.iv_file_type);
			holder.copiedIconView = convertView.findViewById(R.id.iv_copied);
			holder.checkBox = convertView.findViewById(R.id.cb_SelectIV);
		}
		else {
			holder = (ViewHolder)convertView.getTag();
		}

		if (files[position].isDirectory()) {

			holder.iconView.setImageResource(R.drawable.ic_folder);
			holder.iconView.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimaryDark));
			// A recycled file row may have hidden the large icon, named its file and left a
			// thumbnail task and a click handler on it.
			holder.iconView.setVisibility(View.VISIBLE);
			holder.iconSmallView.setVisibility(View.INVISIBLE);
			// Changing the tag makes a thumbnail task still running for the previous file see a
			// mismatch and leave this view alone.
			holder.iconView.setTag(filePaths[position]);
			holder.iconView.setOnClickListener(null);
			holder.fileNameView.setText("");
			holder.iconView.setClickable(false);
			holder.checkBox.setVisibility(View.GONE);
			holder.typeIconView.setVisibility(View.GONE);
			holder.copiedIconView.setVisibility(View.GONE);
			holder.folderNameView.setText(files[position].getName());
		}
		else {
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.typeIconView.setVisibility(View.VISIBLE);
			holder.folderNameView.setText("");
			holder.iconView.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimaryDark));
			// Shown until a cached bitmap or a finished ThumbnailTask replaces it.
			holder.iconView.setImageResource(R.drawable.ic_document_gridview_copied);

			// The lookup uses the File's toString(), the same key the ThumbnailTask later stores
			// under.
			Bitmap bitmap = getCachedBitmap(files[position].toString());

			// Images and videos fill the large iconView; other files use the smaller
			// iconSmallView, with the large view hidden.
			if (bitmap != null) {
				if (imageTypes.contains(CameraUploadUtils.getFileExtension(files[position].toString()))
						|| videoTypes.contains(CameraUploadUtils.getFileExtension(files[position].toString()))) {
					holder.iconView.setVisibility(View.VISIBLE);
					holder.iconSmallView.setVisibility(View.INVISIBLE);
					holder.iconView.setImageBitmap(bitmap);
					holder.iconView.setTag(filePaths[position]);
					holder.iconSmallView.setTag(filePaths[position]);
				} else {
					holder.iconView.setVisibility(View.INVISIBLE);
					holder.iconSmallView.setVisibility(View.VISIBLE);
					holder.iconSmallView.setImageBitmap(bitmap);
					holder.iconView.setTag(filePaths[position]);
					holder.iconSmallView.setTag(filePaths[position]);
				}
			}
			else {
				// Tags are set before the task starts so onPostExecute can compare them with the
				// path it decoded; if the view is rebound to another file first, the result is
				// only cached.
				holder.iconView.setTag(filePaths[position]);
				holder.iconSmallView.setTag(filePaths[position]);

				if (imageTypes.contains(CameraUploadUtils.getFileExtension(files[position].toString()))
						|| videoTypes.contains(CameraUploadUtils.getFileExtension(files[position].toString())))
				{
					holder.iconView.setVisibility(View.VISIBLE);
					holder.iconSmallView.setVisibility(View.INVISIBLE);
					new ThumbnailTask(holder.iconView, files[position].toString()).execute(filePaths[position]);
				}
				else {
					holder.iconView.setVisibility(View.INVISIBLE);
					holder.iconSmallView.setVisibility(View.VISIBLE);
					new ThumbnailTask(holder.iconSmallView, files[position].toString()).execute(filePaths[position]);
				}
			}

			// Checkboxes for copied files
			if (dbHelper.isFileCopied(files[position].toString())) {
				holder.copiedIconView.setVisibility(View.VISIBLE);
				holder.checkBox.setEnabled(!selectionLocked);
				// Tags are set before setChecked so that a listener left from an earlier bind
				// reads this row's name and size, not the previous row's.
				holder.checkBox.setTag(files[position].getName());
				holder.checkBox.setTag(R.string.size, files[position].length());
				// setChecked here can fire a listener left on a recycled checkbox; because the
				// state matches selectedNames, the listener's early returns keep the bind from
				// changing selectedSize.
				if (selectedNames.contains(files[position].getName())) {
					holder.checkBox.setChecked(true);
				}
				else {
					holder.checkBox.setChecked(false);
				}
				// Adds or removes this row's name and adjusts selectedSize by the length stored
				// under the R.string.size tag. The contains and remove checks make a repeated or
				// programmatic check or uncheck do nothing, so each file's length is counted at
				// most once.
				holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							if (selectedNames.contains(buttonView.getTag().toString())) {
								return;
							}
							selectedNames.add(buttonView.getTag().toString());
							// The size tag holds a Long and is read back through its string form.
							selectedSize += (Long.parseLong(buttonView.getTag(R.string.size).toString()));
						}
						else {
							if (!selectedNames.remove(buttonView.getTag().toString())) {
								return;
							}
							selectedSize -= (Long.parseLong(buttonView.getTag(R.string.size).toString()));
						}

						((Activity_gallery) context).updateStats(selectedNames.size(), selectedSize);
					}
				});

			}
			else {
				// Files that are not yet copied cannot be selected, so the box is disabled and
				// forced unchecked. Its tags are still updated so that a listener left from an
				// earlier bind reads this file's name rather than the previous row's, and the
				// previous row's selection is not removed.
				holder.copiedIconView.setVisibility(View.GONE);
				holder.checkBox.setTag(files[position].getName());
				holder.checkBox.setTag(R.string.size, files[position].length());
				holder.checkBox.setEnabled(false);
				holder.checkBox.setChecked(false);
			}

			// Image and video thumbnails open on a tap of the large icon; the color filter is
			// cleared so the thumbnail shows in its own colors.
			if (imageTypes.contains(CameraUploadUtils.getFileExtension(files[position].getName())))
			{
				holder.typeIconView.setImageResource(R.drawable.ic_image_gridview);
				holder.iconView.setColorFilter(null);
				holder.fileNameView.setText("");
				holder.iconView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						File file;
						Intent intent = new Intent(Intent.ACTION_VIEW);
						try {
							Uri uri;
							String type;
							// From Android N a file Uri cannot be passed to another app, so a
							// FileProvider content Uri with a read grant is used; older versions
							// pass the file Uri directly.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
								intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								// The path comes from the clicked view's tag, which getView sets
								// to this row's absolute path on every bind.
								file = new File(v.getTag().toString());
								uri = FileProvider.getUriForFile(context, "niva.com.cameraupload.provider", file);
								type = "image/" + CameraUploadUtils.getFileExtension(v.getTag().toString());
							}
							else {
								file = new File(v.getTag().toString());
								uri = Uri.fromFile(file);
								type = "image/" + CameraUploadUtils.getFileExtension(v.getTag().toString());
							}

							intent.setDataAndType(uri, type);

							// Checks that some activity can handle the intent before starting it,
							// and shows a toast otherwise.
							PackageManager pm = context.getPackageManager();
							ActivityInfo ri = intent.resolveActivityInfo(pm, 0);

							if (ri != null) {
								context.startActivity(intent);
							}
							else {
								Toast.makeText(
										context.getApplicationContext(), context.getString(R.string.no_app_to_open),
										Toast.LENGTH_LONG
								).show();
							}
						}
						catch (Exception ex) {
						}
					}
				});
			}
			else if (videoTypes.contains(CameraUploadUtils.getFileExtension(files[position].getName()))){
				// Same flow as the image handler, with a video MIME type built from the extension.
				holder.typeIconView.setImageResource(R.drawable.ic_video_gridview);
				holder.iconView.setColorFilter(null);
				holder.fileNameView.setText("");
				holder.iconView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						File file;
						Intent intent = new Intent(Intent.ACTION_VIEW);
						try {
							Uri uri;
							String type;
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
								intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								file = new File(v.getTag().toString());
								uri = FileProvider.getUriForFile(context, "niva.com.cameraupload.provider", file);
								type = "video/" + CameraUploadUtils.getFileExtension(v.getTag().toString());
							}
							else {
								file = new File(v.getTag().toString());
								uri = Uri.fromFile(file);
								type = "video/" + CameraUploadUtils.getFileExtension(v.getTag().toString());
							}

							intent.setDataAndType(uri, type);

							PackageManager pm = context.getPackageManager();
							ActivityInfo ri = intent.resolveActivityInfo(pm, 0);

							if (ri != null) {
								context.startActivity(intent);
							}
							else {
								Toast.makeText(
										context.getApplicationContext(), context.getString(R.string.no_app_to_open),
										Toast.LENGTH_LONG
								).show();
							}
						}
						catch (Exception ex) {
						}
					}
				});
			}
			else {
				// Other files show their name and a small tinted icon; their MIME type is looked
				// up by MimeTypeMap from the extension with any dot removed.
				holder.iconSmallView.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimaryDark));
				holder.fileNameView.setText(files[position].getName());

				holder.iconSmallView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						File file;
						Intent intent = new Intent(Intent.ACTION_VIEW);
						try {
							Uri uri;
							String type;
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
								intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								file = new File(v.getTag().toString());
								uri = FileProvider.getUriForFile(context, "niva.com.cameraupload.provider", file);
								// getMimeTypeFromExtension returns null for an unknown extension,
								// which leaves the intent with only its data Uri.
								type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(CameraUploadUtils.getFileExtension(v.getTag().toString()).replace(".", ""));
							}
							else {
								file = new File(v.getTag().toString());
								uri = Uri.fromFile(file);
								type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(CameraUploadUtils.getFileExtension(v.getTag().toString()).replace(".", ""));
							}

							intent.setDataAndType(uri, type);

							PackageManager pm = context.getPackageManager();
							ActivityInfo ri = intent.resolveActivityInfo(pm, 0);

							if (ri != null) {
								context.startActivity(intent);
							}
							else {
								Toast.makeText(
										context.getApplicationContext(), context.getString(R.string.no_app_to_open),
										Toast.LENGTH_LONG
								).show();
							}
						}
						catch (Exception ex) {
						}
					}
				});
			}
		}

		// Records the bound file and stores the holder as the view's tag, which the next recycle
		// of this view reads back.
		holder.file = files[position];
		convertView.setTag(holder);

		return convertView;
	}

	/**
	 * Caches a row's child views so a recycled row skips findViewById; file is the File last bound
	 * to the row.
	 */
	static class ViewHolder {
		TextView folderNameView;
		TextView fileNameView;
		ImageView iconView;
		ImageView typeIconView;
		ImageView copiedIconView;
		ImageView iconSmallView;
		CheckBox checkBox;
		File file;
	}

	/**
	 * Builds one thumbnail off the UI thread. It holds the target view weakly so a pending task
	 * does not keep a discarded row alive, and it carries both the decode path and the cache key.
	 */
	private class ThumbnailTask extends AsyncTask<String, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewRef;
		String path;
		private String cacheKey;

		ThumbnailTask(ImageView imageView, String cacheKey) {
			imageViewRef = new WeakReference<>(imageView);
			this.cacheKey = cacheKey;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap thumbnail = null;
			// Skips decoding entirely when the view has already been collected.
			if (imageViewRef.get() != null) {
				path = params[0];
				if (imageTypes.contains(CameraUploadUtils.getFileExtension(params[0]))) {
					// Two passes: the first reads only the dimensions, and the second decodes at
					// the power-of-two sample from calculateInSampleSize for a 100 by 80 target.
					final BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(params[0], options);
					options.inSampleSize = calculateInSampleSize(options, 100, 80);
					options.inJustDecodeBounds = false;
					thumbnail = BitmapFactory.decodeFile(params[0], options);
				} else if (videoTypes.contains(CameraUploadUtils.getFileExtension(params[0]))) {
					thumbnail = ThumbnailUtils.createVideoThumbnail(params[0], MediaStore.Video.Thumbnails.MINI_KIND);
				} else {
					// Non-media files get the bundled file icon, which is then cached under the
					// file's key like a real thumbnail.
					thumbnail = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_file_64);
				}
			}

			return thumbnail;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {

			// A cancelled task is treated as having produced nothing.
			if (isCancelled()) {
				bitmap = null;
			}

			ImageView imageView = imageViewRef.get();
			if (imageView != null) {
				if (bitmap != null) {
					// Draws only if the view still shows this path; either way a decoded bitmap is
					// cached, so the next bind of this file finds it without decoding again.
					if (imageView.getTag().equals(path)) {

						// Media thumbnails keep their colors; the generic icon gets the same tint
						// as the folder icon.
						if (imageTypes.contains(CameraUploadUtils.getFileExtension(path))
							|| videoTypes.contains(CameraUploadUtils.getFileExtension(path))) {
							imageView.setColorFilter(null);
						} else {
							imageView.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimaryDark));
						}
						imageView.setImageBitmap(bitmap);
					}
					cacheBitmap(cacheKey, bitmap);
				} else if (imageView.getTag().equals(path)) {
					Drawable placeholder = imageView.getContext().getResources().getDrawable(R.drawable.folder_upload_24dp);
					imageView.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimaryDark));
					imageView.setImageDrawable(placeholder);
				}
			}
		}
	}

	/**
	 * Sort key for one File, read once in the constructor.
	 */
	private class FileEntry implements Comparable {
		File file;
		long lastModified;
		public boolean isDirectory;
		public String name;
		long length;

		FileEntry(File file) {
			this.file = file;
			this.lastModified = file.lastModified();
			this.isDirectory = file.isDirectory();
			this.name = file.getName();
			this.length = file.length();
		}

		@Override
		public int compareTo(Object o) {
			// In every mode, directories come before files and are ordered among themselves by
			// ascending name; only files are ordered by the mode's key. Equal keys compare as 0,
			// and Arrays.sort on objects is stable, so ties keep their input order.
			FileEntry o1 = (FileEntry) o;

			long lastModified1 = o1.lastModified;
			long length1 = o1.length;
			boolean isDirectory1 = o1.isDirectory;
			String name1 = o1.name;

			if (sortMode == SORT_NAME_DESC) {
				if (this.isDirectory && isDirectory1) {
					return this.name.compareTo(name1);
				}
				else if (this.isDirectory && !isDirectory1) {
					return -1;
				}
				else if (!this.isDirectory && isDirectory1) {
					return 1;
				}
				else {
					// Reverses String.compareTo, so b.jpg sorts before a.jpg.
					if (this.name.compareTo(name1) > 0) {
						return -1;
					}
					else if (this.name.compareTo(name1) == 0) {
						return 0;
					}
					else {
						return 1;
					}
				}

			}
			else if (sortMode == SORT_NAME_ASC) {
				if (this.isDirectory && isDirectory1) {
					return this.name.compareTo(name1);
				}
				else if (this.isDirectory && !isDirectory1) {
					return -1;
				}
				else if (!this.isDirectory && isDirectory1) {
					return 1;
				}
				else {
					if (this.name.compareTo(name1) < 0) {
						return -1;
					}
					else if (this.name.compareTo(name1) == 0) {
						return 0;
					}
					else {
						return 1;
					}
				}
			}
			else if (sortMode == SORT_SIZE_DESC) {
				if (this.isDirectory && isDirectory1) {
					return this.name.compareTo(name1);
				}
				else if (this.isDirectory && !isDirectory1) {
					return -1;
				}
				else if (!this.isDirectory && isDirectory1) {
					return 1;
				}
				else {
					if (this.length > length1) {
						return -1;
					}
					else if (this.length == length1) {
						return 0;
					}
					else {
						return 1;
					}
				}
			}
			else if (sortMode == SORT_SIZE_ASC) {
				if (this.isDirectory && isDirectory1) {
					return this.name.compareTo(name1);
				}
				else if (this.isDirectory && !isDirectory1) {
					return -1;
				}
				else if (!this.isDirectory && isDirectory1) {
					return 1;
				}
				else {
					if (this.length < length1) {
						return -1;
					}
					else if (this.length == length1) {
						return 0;
					}
					else {
						return 1;
					}
				}
			}
			else if (sortMode == SORT_DATE_ASC) {
				if (this.isDirectory && isDirectory1) {
					return this.name.compareTo(name1);
				}
				else if (this.isDirectory && !isDirectory1) {
					return -1;
				}
				else if (!this.isDirectory && isDirectory1) {
					return 1;
				}
				else {
					// Oldest first: a file modified at 1000 ms sorts before one modified at 2000
					// ms.
					if (this.lastModified < lastModified1) {
						return -1;
					}
					else if (this.lastModified == lastModified1) {
						return 0;
					}
					else {
						return 1;
					}
				}
			}
			else {
				// Reached for SORT_DATE_DESC and any mode not handled above: directories by name,
				// then files newest first.
				if (this.isDirectory && isDirectory1) {
					return this.name.compareTo(name1);
				}
				else if (this.isDirectory && !isDirectory1) {
					return -1;
				}
				else if (!this.isDirectory && isDirectory1) {
					return 1;
				}
				else {
					if (this.lastModified > lastModified1) {
						return -1;
					}
					else if (this.lastModified == lastModified1) {
						return 0;
					}
					else {
						return 1;
					}
				}
			}
		}
	}
}
