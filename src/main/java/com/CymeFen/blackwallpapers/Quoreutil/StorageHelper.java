/*
 * Static helpers for the app's file storage: checking external storage state, finding the album
 * folder under Pictures on shared storage or through a granted SD-card tree URI, streaming a
 * download to a file while reporting progress, and caching bitmaps in a "sharing" folder of the
 * external cache. Cache measuring and clearing walk the internal cache and that sharing folder
 * recursively through getDirSize, cleanDir and deleteDir. getTemporaryDir creates the sharing
 * folder on demand, so saveBitmapCache and getCacheImage resolve the same file for the same name.
 */
package com.CymeFen.blackwallpapers.Quoreutil;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.util.Log;
import android.widget.Toast;

import com.CymeFen.blackwallpapers.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StorageHelper {

    private static final String TAG = "StorageHelper";

    /**
     * Readable accepts both mounted states, while the writable check below accepts only the fully
     * mounted one.
     */
    public static boolean isExternalStorageReadable() {
        String extStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(extStorageState) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState);
    }

    public static boolean isExternalStorageWritable() {
        String extStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(extStorageState);
    }

    /**
     * Returns one entry per external volume, in the order the platform reports them, and a volume
     * that is unavailable leaves its slot null. Each path has "/Android/data/<package>/files" cut
     * out, so "/storage/emulated/0/Android/data/<package>/files/Pictures" becomes
     * "/storage/emulated/0/Pictures".
     */
    public static File[] getExternalStorageLocation(Context context) {
        File[] externalDirs = ContextCompat.getExternalFilesDirs(context, Environment.DIRECTORY_PICTURES);
        File[] storages = new File[externalDirs.length];
        for (int i = 0; i < externalDirs.length; i++) {
            if (externalDirs[i] != null) {
                // Strip the app-specific part to get the root of each storage volume
                String root = externalDirs[i].getAbsolutePath();
                String packageName = context.getPackageName();
                StringBuilder builder = new StringBuilder();
                builder.append("/Android/data/");
                builder.append(packageName);
                builder.append("/files");
                String appFilesPath = builder.toString();
                // String.replace removes every occurrence of the segment, and a path without it is
                // left unchanged.
                root = root.replace(appFilesPath, "");
                storages[i] = new File(root);
            }
        }
        return storages;
    }

    /**
     * True when the app holds at least one persisted URI permission, which getAppSdDirectory
     * checks before it reads the first one.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static boolean grantedStorageUri(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                context.getContentResolver().getPersistedUriPermissions().size() > 0;
    }

    @Nullable
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public static DocumentFile getAppSdDirectory(Context context) {
        if (grantedStorageUri(context)) {
            // Only the first persisted permission is used, whatever folder it points at.
            UriPermission p = context.getContentResolver().getPersistedUriPermissions().get(0);
            return getAppSdDirectory(context, p.getUri());
        }
        return null;
    }

    @Nullable
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public static DocumentFile getAppSdDirectory(Context context, Uri uri) {
        // The uri must be a document tree URI. The method looks up the Pictures folder and then
        // the album folder named by R.string.directory_name, and creates each one when it is
        // absent.
        DocumentFile sdCard = DocumentFile.fromTreeUri(context, uri);
        DocumentFile pictures = sdCard.findFile(Environment.DIRECTORY_PICTURES);
        if (pictures == null) pictures = sdCard.createDirectory(Environment.DIRECTORY_PICTURES);
        // If Pictures can be neither found nor created the method returns null, and a failed album
        // creation below also ends in null.
        if (pictures == null) return null;
        DocumentFile albumDir = pictures.findFile(context.getString(R.string.directory_name));
        if (albumDir == null)
            albumDir = pictures.createDirectory(context.getString(R.string.directory_name));
        return albumDir;
    }

    /**
     * Asks the media scanner, by broadcast, to index f so that gallery apps can see it, without
     * waiting for the scan.
     */
    public static void scanFile(Context context, File f) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(f);
        intent.setData(contentUri);
        context.sendBroadcast(intent);
    }

    public static File getAlbum(Context context, String directory) {
        File file = new File(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), directory);
        // mkdirs returns true only when it created something, so the warning marks a new folder.
        // False covers both an existing folder and a failure, and the exists log below tells them
        // apart.
        if (file.mkdirs()) Log.w(TAG, String.format("Created directory: %s", file.getAbsolutePath()));
        Log.i(TAG, String.format("%s exists: %s", file.getName(), file.exists()));
        return file;
    }

    /**
     * Same as the overload above, but under an arbitrary base path instead of the public Pictures
     * directory.
     */
    public static File getAlbum(String path, String directory) {
        File file = new File(new File(path), directory);
        if (file.mkdirs()) Log.w(TAG, String.format("Created directory: %s", file.getAbsolutePath()));
        Log.i(TAG, String.format("%s exists: %s", file.getName(), file.exists()));
        return file;
    }

    public static File getAlbumReadOnly(Context context) {
        File[] externalDirs = getExternalStorageLocation(context);
        // Only the first volume is used, which gives for example
        // "/storage/emulated/0/Pictures/<album name>". Unlike getAlbum, nothing is created.
        return new File(externalDirs[0], context.getString(R.string.directory_name));
    }

    /**
     * Copies is into f in 1 KiB chunks and updates pd and runnable after each chunk. The finally
     * block closes both streams, so the caller hands is over. totalsize must be positive.
     */
    public static void saveByteArrayProgress(InputStream is, File f, ProgressDialog pd,
                                             long totalsize,
                                             com.CymeFen.blackwallpapers.Quoremodel.Runnable runnable) throws IOException {
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f));
        try {
            long count = 0;
            byte[] buf = new byte[1024];
            int readb;
            while ((readb = is.read(buf)) != -1) {
                count += readb;
                // 100L keeps the product in long arithmetic for large files, so 512 of 2048 bytes
                // gives 25.
                int progress = (int) (100L * count / totalsize);
                String message = "Downloading.." +
                        QuoreUtils.humanReadableByteCount(count, true) +
                        "/" +
                        QuoreUtils.humanReadableByteCount(totalsize, true);
                pd.setMessage(message);
                Log.d(TAG, "Downloading: " + count);
                pd.setProgress(progress);
                // runnable receives the same text as the dialog, on the calling thread, before the
                // chunk is written.
                runnable.run(message);
                bos.write(buf, 0, readb);
            }
            bos.flush();
        } finally {
            bos.close();
            is.close();
        }
    }

    /**
     * Sums the file sizes under the internal cache and the sharing folder, and returns true when
     * together they hold at least one byte.
     */
    public static boolean canClearCache(Context context) {
        File dircache = context.getCacheDir();
        File dirShare = getTemporaryDir(context);
        long cachesize = getDirSize(dircache);
        long cachesize2 = getDirSize(dirShare);
        Log.i(TAG, "canClearCache: " + cachesize + cachesize2);
        return (cachesize + cachesize2) > 0;
    }

    public static void clearCache(Context context) {
        File dircache = context.getCacheDir();
        File dirShare = getTemporaryDir(context);
        getDirSize(dircache);
        getDirSize(dirShare);
        cleanDir(dircache);
        cleanDir(dirShare);
        Toast.makeText(context, context.getString(R.string.message_cache_clear), Toast.LENGTH_SHORT).show();
    }

    /**
     * Deletes everything inside dir but keeps dir itself. listFiles gives null when dir is missing
     * or not a directory, and that case is skipped.
     */
    private static void cleanDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null)
            for (File file : files) {
                deleteDir(file);
            }
    }

    /**
     * Recursive byte total, in which any entry that is not a plain file is treated as a folder and
     * descended into.
     */
    private static long getDirSize(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.isFile()) size += file.length();
                else size += getDirSize(file);
            }
        }
        return size;
    }

    /**
     * Derives the app's data folder from the cache dir: for "/data/user/0/<package>/cache" the
     * parent is "/data/user/0/<package>", its parent is "/data/user/0", and appending the package
     * name gives "/data/user/0/<package>" again. Every entry there except "lib" is deleted.
     */
    public static void clearApplicationData(Context context) {
        String path = new File(context.getCacheDir().getParent()).getParentFile().getAbsolutePath();
        String packageName = context.getPackageName();
        File applicationDirectory = new File(path + "/" + packageName);
        if (applicationDirectory.exists()) {
            String[] files = applicationDirectory.list();
            if (files != null) {
                for (String file : files) {
                    if (!file.equals("lib")) {
                        getDirSize(new File(applicationDirectory, file));
                        deleteDir(new File(applicationDirectory, file));
                    }
                }
                Toast.makeText(context, context.getString(R.string.message_cache_clear), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Deletes children depth first because File.delete removes only empty directories. The first
     * child that cannot be deleted stops the walk and returns false, which leaves the remaining
     * entries in place.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String child : children) {
                boolean success = deleteDir(new File(dir, child));
                if (!success) return false;
            }
        }
        return dir.delete();
    }

    /**
     * Overwrites any existing file of that name with a quality-100 JPEG. Write errors are only
     * printed, and the file is removed, so the caller finds none.
     */
    public static void saveBitmapCache(Context context, Bitmap img, String filename) {
        Log.d(TAG, "saveBitmapCache: ");
        // The file is resolved in the sharing folder, the same place getCacheImage looks.
        File file = new File(getTemporaryDir(context), filename);
        if (file.exists()) file.delete();
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            img.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
        }
    }

    /**
     * Builds the path only, so the file may not exist if saveBitmapCache failed or was never
     * called for this name.
     */
    public static File getCacheImage(Context context, String filename) {
        return new File(getTemporaryDir(context), filename);
    }

    /**
     * A folder named "sharing" under the external cache, created on first use. Cache clearing
     * empties it along with the internal cache.
     */
    private static File getTemporaryDir(Context context) {
        File temporary = new File(context.getExternalCacheDir(), "sharing");
        if (!temporary.exists()) {
            temporary.mkdirs();
        }
        return temporary;
    }
}
