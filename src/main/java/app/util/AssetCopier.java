/*
 * Copies a bundled asset into the app's private files directory under the same relative path and
 * creates any missing parent directories first. It returns the absolute path of the copy, or null
 * if an IOException occurs.
 */
package app.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class AssetCopier {
	/**
	 * Recurses up the path so each missing ancestor is created before its child. Recursion stops
	 * at a path with no separator or at the files directory itself. A directory name containing
	 * ".png" is never created.
	 */
	private static void ensureParentDirs(Context context, String fileName)
	{

		if(fileName.contains(File.separator) && !fileName.equals(context.getFilesDir().getAbsolutePath()))
		{
			// For example, "/files/skins/a.png" gives "/files/skins" as its parent.
			String parentPath = fileName.substring(0, fileName.lastIndexOf(File.separator));
			DebugLog.logWarning(DebugLog.callerTag(), "Check dir : " + parentPath);
			File parentFile = new File(parentPath);
			if(parentFile.exists() == false)
			{
				ensureParentDirs(context, parentPath);

				if(parentPath.contains(".png") == false) {
					parentFile.mkdir();
					DebugLog.logWarning(DebugLog.callerTag(), "Make dir : " + parentPath);
				}
			}
		}
	}

    public static String copyAssetToFiles(Context context, String fileName) {
        AssetManager assetManager = context.getAssets();

        InputStream in = null;
        OutputStream out = null;
        try {
            String locationPath = context.getFilesDir().getAbsolutePath()
                    + File.separator + fileName;

			ensureParentDirs(context, locationPath);

            in = assetManager.open(fileName);
            out = new FileOutputStream(locationPath);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.flush();
            out.close();

            return locationPath;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try { in.close(); } catch (IOException ignored) { }
            }
            if (out != null) {
                try { out.close(); } catch (IOException ignored) { }
            }
        }

        return null;
    }
}
