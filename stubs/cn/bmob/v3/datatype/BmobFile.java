/*
 * Stand-in for the maker's file type, whose file store is a server that cannot be had here.
 * uploadblock does the work on this machine: it copies the file into the app's files folder
 * (bmobfile/), reports progress while copying, and gives the copy's file: address. A missing
 * file is an error.
 */
package cn.bmob.v3.datatype;

import android.content.Context;

import cn.bmob.v3.exception.BmobException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BmobFile {

    /**
     * Told of the upload's progress (0 to 100) and of its end, on the upload's own thread.
     */
    public abstract static class UploadListener {
        public abstract void done(BmobException e);

        public abstract void onProgress(int percent);
    }

    private final File localFile;
    private volatile String fileUrl;

    public BmobFile(File localFile) {
        this.localFile = localFile;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void uploadblock(final Context context, final UploadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File store = new File(context.getFilesDir(), "bmobfile");
                    store.mkdirs();
                    File copy = new File(store, System.nanoTime() + "_" + localFile.getName());
                    copy(copy, listener);
                    fileUrl = copy.toURI().toString();
                    listener.done(null);
                } catch (IOException e) {
                    listener.done(new BmobException(e));
                }
            }
        }, "BmobFile-upload").start();
    }

    private void copy(File target, UploadListener listener) throws IOException {
        long total = localFile.length();
        long copied = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(localFile); OutputStream out = new FileOutputStream(target)) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                copied += n;
                listener.onProgress((int) (copied * 100 / total));
            }
        }
        if (total == 0) {
            listener.onProgress(100);
        }
    }
}
