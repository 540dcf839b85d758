/*
 * Keeps downloaded media assets as flat files in an "assets" folder under the app's internal files
 * directory. Every name-based method goes through resolveAssetFile, which canonicalizes the name
 * and rejects any that resolves outside that folder. The listing, sizing and clearing methods look
 * only at regular files at the top level of the folder. A typical flow saves streams with
 * saveAsset, checks them with isAssetCached, then prunes with cleanupUnusedAssets using the plain
 * file names still wanted, the same form getCachedAssets returns.
 */
package com.example.newplayer.storage;

import android.content.Context;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

public class AssetManager {

    private static final String TAG = "AssetManager";
    private static final String ASSETS_DIR = "assets";

    private final Context context;
    /**
     * Fixed for the object's life; listFiles on it can return null, for example if the folder is
     * missing, and each listing method treats that as empty.
     */
    private final File assetsDirectory;

    public AssetManager(Context context) {
        this.context = context;
        this.assetsDirectory = new File(context.getFilesDir(), ASSETS_DIR);

        if (!assetsDirectory.exists()) {
            assetsDirectory.mkdirs();
        }
    }

    public boolean isAssetCached(String filename) {
        File file = resolveAssetFile(filename);
        // A zero-length file counts as not cached, and a rejected name gives false rather than an
        // error.
        return file != null && file.exists() && file.length() > 0;
    }

    /**
     * Returns null for a rejected name, so callers must check before using the File.
     */
    public File getAssetFile(String filename) {
        return resolveAssetFile(filename);
    }

    /**
     * Reads the stream to its end but does not close it, so the caller keeps ownership; an
     * existing file with the same name is overwritten.
     */
    public boolean saveAsset(String filename, InputStream inputStream) {
        File outputFile = resolveAssetFile(filename);
        if (outputFile == null) {
            Log.e(TAG, "Invalid asset filename: " + filename);
            return false;
        }
        // Try-with-resources closes in reverse order, so the buffer is flushed into fos before fos
        // closes; any IOException from opening, reading or writing leads to false.
        try (FileOutputStream fos = new FileOutputStream(outputFile);
             BufferedOutputStream bos = new BufferedOutputStream(fos)) {

            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, bytesRead);
            }
            bos.flush();

            Log.d(TAG, "Asset saved: " + filename + " (" + outputFile.length() + " bytes)");
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Failed to save asset: " + filename, e);
            return false;
        }
    }

    /**
     * Only top-level regular files are removed; subfolders and their contents stay, and failed
     * deletes are ignored.
     */
    public void clearAssetCache() {
        File[] files = assetsDirectory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Sums the same top-level files that clearAssetCache would delete, so bytes in subfolders are
     * not counted; files of 1000 and 24 bytes give 1024.
     */
    public long getCacheSize() {
        long size = 0;
        File[] files = assetsDirectory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    size += file.length();
                }
            }
        }
        return size;
    }
    
    /**
     * Clean up assets that are no longer needed
     * @param requiredAssets Set of asset names that should be kept
     */
    public void cleanupUnusedAssets(Set<String> requiredAssets) {
        Log.d(TAG, "Starting cleanup of unused assets");
        // requiredAssets must not be null, since this toString call would throw first.
        Log.d(TAG, "Required assets: " + requiredAssets.toString());
        
        File[] files = assetsDirectory.listFiles();
        if (files == null) {
            Log.d(TAG, "No files in assets directory");
            return;
        }
        
        Log.d(TAG, "Found " + files.length + " files in assets directory");
        
        int deletedCount = 0;
        int keptCount = 0;
        long freedSpace = 0;
        long totalSize = 0;
        
        // First pass: calculate total size
        for (File file : files) {
            if (file.isFile()) {
                totalSize += file.length();
            }
        }
        
        // Second pass: delete unused assets
        for (File file : files) {
            if (file.isFile()) {
                String filename = file.getName();
                // Matching is on the exact file name through Set.contains, so with a HashSet case
                // and extension must match; "clip.mp4" does not keep "Clip.mp4".
                if (!requiredAssets.contains(filename)) {
                    long fileSize = file.length();
                    Log.d(TAG, "Attempting to delete unused asset: " + filename + " (" + fileSize + " bytes)");
                    
                    // Short pause before deleting
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and carries on, so an interrupt does not
                        // stop the remaining deletions.
                        Thread.currentThread().interrupt();
                    }
                    boolean deleted = file.delete();
                    
                    if (deleted) {
                        deletedCount++;
                        freedSpace += fileSize;
                        Log.i(TAG, "Successfully deleted unused asset: " + filename + " (" + fileSize + " bytes)");
                    } else {
                        Log.w(TAG, "Failed to delete unused asset: " + filename + " - file may be in use");
                    }
                } else {
                    keptCount++;
                    Log.d(TAG, "Keeping required asset: " + filename);
                }
            }
        }
        
        // Total files uses files.length, which includes directories, while Required counts only
        // kept regular files; sizes are whole KB by integer division, so 1536 bytes logs as 1KB.
        Log.i(TAG, "Asset cleanup completed - Total files: " + files.length + 
                ", Required: " + keptCount + ", Deleted: " + deletedCount + 
                ", Size freed: " + (freedSpace / 1024) + "KB of " + (totalSize / 1024) + "KB total");
    }
    
    /**
     * Resolve an asset name to a file directly inside the assets directory,
     * or null if the name points elsewhere.
     */
    private File resolveAssetFile(String filename) {
        if (filename == null) {
            return null;
        }
        try {
            // Both paths are canonical, so ".." and symbolic links are resolved before comparing;
            // "../shared_prefs/x.xml" lands beside the folder, fails the prefix test and gives
            // null.
            File base = assetsDirectory.getCanonicalFile();
            File file = new File(base, filename).getCanonicalFile();
            // Appending the separator stops a sibling such as "assets2/x" passing as inside
            // "assets"; a name with a subfolder, like "sub/x", still passes.
            if (!file.getPath().startsWith(base.getPath() + File.separator)) {
                return null;
            }
            return file;
        } catch (IOException e) {
            Log.e(TAG, "Failed to resolve asset: " + filename, e);
            return null;
        }
    }

    /**
     * Get list of all cached asset filenames
     */
    public Set<String> getCachedAssets() {
        // Builds a fresh set on each call, so changing it does not touch the folder.
        Set<String> assets = new HashSet<>();
        File[] files = assetsDirectory.listFiles();

        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    assets.add(file.getName());
                }
            }
        }

        return assets;
    }
}
