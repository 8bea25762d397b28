/*
 * Cuts a time range out of an audio file by byte position and writes it as an .mp3 in the
 * ringtone/diy folder on external storage. It also checks whether a clip name is already taken in
 * that folder. The cut assumes bytes are spread evenly over the song's length, so each time is
 * turned into a byte offset by one ratio.
 */
package com.obtatec.ringtone.bell.diy;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class BellDiyUtils {
	
    public static final int SEEK_BAR_MAX = 1000;
    
    /*
     * 根据传入的资源路径，名字，长度，剪切的起始点和时间来生成一个新的铃声
     */
    public static String DiyMusic(String path, String name, long musicLength, long start, long end) {
        BufferedInputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        String newPath = null;
        try {
            File file = new File(path);
            // Bytes per duration unit: a 3,000,000-byte file of length 300,000 gives per 10, so
            // start 10,000 and end 40,000 become offsets 100,000 and 400,000.
            float per = file.length() / (float) musicLength;
            long startPos = (long) (start * per);
            long endPos = (long) (end * per);
            inputStream = new BufferedInputStream(new FileInputStream(file));
            inputStream.skip(startPos);
            newPath = getTargetDir() + name + ".mp3";
            outputStream = new BufferedOutputStream(new FileOutputStream(newPath));
            int i = 0;
            while (true) {
                int item = inputStream.read();
                if (item == -1) {
                    break;
                }
                outputStream.write(item);
                i++;
                // Stops after endPos - startPos bytes, 300,000 in the example above, or earlier if
                // the file ends first.
                if (i == (endPos - startPos)) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failed copy returns null, so the caller reports it instead of the success screen.
            newPath = null;
        } finally {
            try {
                inputStream.close();
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
                // Also when the last buffered bytes cannot be written out on close.
                newPath = null;
            }
        }
        return newPath;
    }

    private static String getTargetDir() {
        String sdCardDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        String completePath = sdCardDir + "/ringtone/diy/";
        File file = new File(completePath);
        if (!file.exists()) {
            file.mkdirs();
        }

        // The trailing slash lets callers append a file name directly; mkdirs above also creates
        // any missing parent folders.
        return file.getAbsolutePath() + "/";
    }

    public static boolean hasExist(String name) {

        String sdCardDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        String completePath = sdCardDir + "/ringtone/diy/";
        File file = new File(completePath);
        
        // When the folder does not exist yet, no name can be taken and false is returned.
        if (file.exists()) {
            for (File file2 : file.listFiles()) {
				// Only regular files whose name equals the given one, suffix included, count as a
				// match.
				if (file2.isFile() && name.equals(file2.getName())) {
					return true;
				}
			}
        }
        
        return false;
    }
    
}
