/*
 * Static helpers behind the activity: extracting a zip stream into a freshly emptied directory,
 * recursive deletion, a string key-value store in SharedPreferences, and a download that fetches a
 * game zip on a background thread, extracts it and records its version. Each game is tracked by
 * the key "game" plus its id, which names both its extraction folder under the games directory and
 * its saved version entry, so checkIfGameExist and downloadGameZip must build that key the same
 * way. Progress and completion reach the caller through MyCb, posted to the UI thread.
 */
package com.pelvavik.rs.my;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MyUtil {

  /**
   * Progress arrives with bEnd false, followed by a final call with bEnd true; a total of -2 on
   * that final call marks failure, and the already-installed case reports 100 of 100.
   */
  public interface MyCb {
    // 下载结果回调
    // bEnd 全部解压完毕，可以开启WEB了
    // total 文件总大小
    // loaded 当前下载大小
    void onResult(boolean bEnd, int total, int loaded);
  }

  // 保存本地数据键值
  static private final String SAVE_KEY = "_pelvavik_";

  // 解压Assets目录里的单个压缩包
  static public boolean unzipAssets(Activity _activity, String fileName, String unzipDir) {
    boolean ret = false;

    // The result is false when the asset cannot be opened or extraction fails; any exception,
    // including one from close, is swallowed.
    try {
      InputStream ims = _activity.getAssets().open(fileName);
      if (ims != null)
        ret = unzipFile(_activity, ims, unzipDir);
      ims.close();
    }
    catch(Exception ee){
    }

    return ret;
  }

  // 解压下载的游戏压缩包
  static public boolean unzipGames(Activity _activity, String zipFilePath, String unzipDir) {
    boolean ret = false;

    try {
      InputStream ims = new FileInputStream(zipFilePath);
      ret = unzipFile(_activity, ims, unzipDir);
      ims.close();
    }
    catch(Exception ee){
    }

    return ret;
  }

  // 输入解压到指定目录
  static public boolean unzipFile(Activity _activity, InputStream fileInputStream, String unzipDir) {
    boolean ret = false;
    try {
      // A single 1 MiB buffer is reused for every entry.
      int BUFFER = 1024 * 1024;
      // 清空并重建解压目录
      File outdir = new File( unzipDir );
      // The target is deleted and recreated first, so a re-extraction never keeps files from an
      // earlier version; closing the ZipInputStream at the end also closes the caller's stream.
      if ( outdir.exists() )
        deleteDir(outdir.getAbsolutePath());
      outdir.mkdirs();

      ZipInputStream zipInputStream = new ZipInputStream(fileInputStream);
      ZipEntry zipEntry = zipInputStream.getNextEntry();
      byte data[] = new byte[BUFFER];

      while (zipEntry != null) {
        // 目录项跳过，目录随文件一起创建
        if (zipEntry.isDirectory()) {
        } else {
          // 文件读出写到解压目录下
          String filename = zipEntry.getName();

          // Entries whose canonical path is not strictly below the output directory, such as
          // "a/../../x", are skipped; the trailing separator stops a sibling such as
          // "games/train2" from matching "games/train".
          File saveFile = new File(unzipDir, filename );
          // 跳过落在解压目录之外的条目
          if ( !saveFile.getCanonicalPath().startsWith(outdir.getCanonicalPath() + File.separator) ) {
            zipEntry = zipInputStream.getNextEntry();
            continue;
          }

          // 先确保目录存在
          if ( !saveFile.getParentFile().exists() )
            saveFile.getParentFile().mkdirs();

          // createNewFile leaves an existing file alone, and the output stream below truncates it
          // either way.
          saveFile.createNewFile();
          try (FileOutputStream output = new FileOutputStream(saveFile)) {
            int count;
            // ZipInputStream.read returns -1 at the end of the current entry, so this loop copies
            // one entry, not the whole archive.
            while ((count = zipInputStream.read(data)) > 0) {
              // 写到文件
              output.write(data, 0, count);
            }
          }
        }

        zipEntry = zipInputStream.getNextEntry();
      }

      zipInputStream.close();
      // ret becomes true only after every entry is written and the stream is closed; an exception
      // leaves it false, with earlier files still on disk.
      ret = true;
    }
    catch(Exception ee){
      ee.printStackTrace();
    }

    return ret;
  }

  // 删除该目录及下属所有
  static public void deleteDir(String filePath) {
    File f = new File(filePath);
    if(!f.exists()) {
      return;
    }
    // Children are removed before their directory because File.delete fails on a non-empty
    // directory; a null listFiles result is tolerated, and a missing path is a no-op.
    if(f.isDirectory()) {
      File[] children = f.listFiles();
      if (children != null) {
        for(File c : children) {
          deleteDir(c.getAbsolutePath());
        }
      }
    }
    f.delete();
  }

  // 保存本地数据
  static public void saveLocalData(Activity _activity, String _key, String _value) {
    // 保存版本号，下次直接读取资源，不需要再解压
    SharedPreferences sp = _activity.getSharedPreferences(SAVE_KEY, Context.MODE_PRIVATE);
    SharedPreferences.Editor et = sp.edit();
    et.putString(_key, _value);
    // commit writes synchronously, so the value is stored before the caller continues.
    et.commit();
  }

  // 读取本地数据
  static public String getLocalData(Activity _activity, String _key) {
    SharedPreferences sp = _activity.getSharedPreferences(SAVE_KEY, Context.MODE_PRIVATE);
    // A missing key returns the empty default, so an unsaved game never matches any requested
    // version.
    return sp.getString(_key, "");
  }

  // 清空本地数据
  static public void clearLocalData(Activity _activity) {
    SharedPreferences sp = _activity.getSharedPreferences(SAVE_KEY, Context.MODE_PRIVATE);
    SharedPreferences.Editor et = sp.edit();
    // This removes every key in this store: the train marker and all game versions.
    et.clear();
    et.commit();
  }

  // 获得下载游戏的目录 + “/games/”
  static public String getGamesDir(Activity _activity) {
    // 在app内部储存目录内分配子目录
    return _activity.getApplicationContext().getFilesDir().getAbsolutePath() + "/games/";
  }

  // 确认是否已经存在相应游戏并且为要求的版本
  static public boolean checkIfGameExist(Activity _activity, String _gameId, int _version) {
    // Only the saved version string is compared, e.g. key "game7" holding "2" matches version 2;
    // files on disk are not checked.
    String keyLocal = "game" + _gameId;

    // 只检查本地存档的版本号，与要求版本一致为合法
    String lastVer = getLocalData(_activity, keyLocal);
    if ( lastVer.equals("" + _version) ) {
      MyUtil.doPrint(keyLocal + "已存在版本" + lastVer);
      return true;
    }

    return false;
  }

  // 下载游戏并解压
  static public void downloadGameZip(Activity _activity, String _gameId, int _version, String _url, MyCb _callback) {
    String keyLocal = "game" + _gameId;

    // game游戏已存在不重复下载
    if ( checkIfGameExist(_activity, _gameId, _version) ) {
      // An already-current game reports completion at once, on the calling thread rather than
      // through callbackUIThread.
      if ( _callback != null )
        _callback.onResult(true, 100, 100);

      return;
    }

    // 先下载到游戏目录，然后解压
    String rawDir = getGamesDir(_activity);
    // The zip is saved beside its extraction folder, e.g. files/games/game7.zip, with its contents
    // going to files/games/game7.
    String datFileName = "game" + _gameId + ".zip";
    File file = new File(rawDir, datFileName);
    // 下载文件与解压目录必须位于游戏目录之内
    if ( !isInsideDir(rawDir, file) || !isInsideDir(rawDir, new File(rawDir + keyLocal)) ) {
      // An id whose parent-directory segments lead outside the games directory ends with the
      // failure total -2 before anything is written.
      callbackUIThread(_activity, _callback, true, -2, 0);
      return;
    }
    if ( file.exists() ) {
      // Any leftover zip from an earlier attempt is removed first.
      file.delete();
    }
    // 确认目录是否存在
    if ( !file.getParentFile().exists() ) {
      file.getParentFile().mkdirs();
    }

    // Network I/O runs on a new thread, and every callback is posted to the UI thread.
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          URL url = new URL(_url);
          URLConnection connection = url.openConnection();

          // 设置Referer头
          connection.setRequestProperty("Referer", "https://assets.app.example/");
          connection.connect();

          // 获取文件大小
          InputStream input = connection.getInputStream();
          // getContentLength is the size from the response header, or -1 when the server sends
          // none, and it is passed as total on every progress call.
          int fileLength = connection.getContentLength();

          callbackUIThread(_activity, _callback, false, fileLength, 0);

          // Try-with-resources closes the network stream and the file before unzipping starts, so
          // the zip on disk is complete.
          try (input; FileOutputStream output = new FileOutputStream(file)) {
            // 下载内容
            byte[] data = new byte[1024];
            int total = 0;
            int count;
            while ( (count = input.read(data)) != -1 ) {
              output.write(data, 0, count);
              total += count;
              // Each read of up to 1024 bytes posts one callback, so a 2 MiB file produces at
              // least 2048 posts.
              callbackUIThread(_activity, _callback, false, fileLength, total);
            }
          }

          // zip包解压到游戏目录
          if( datFileName.endsWith(".zip") ) {
            // The zip is deleted and the version saved only after a successful extraction, so a
            // failed extraction is never recorded as installed.
            boolean bRet = unzipGames(_activity, file.getAbsolutePath(), getGamesDir(_activity) + keyLocal);
            if ( bRet ) {
              file.delete();
              // 保存版本号
              saveLocalData(_activity, keyLocal, _version + "");
            } else {
              // 解压失败，按出错结束
              throw new IOException("unzip failed: " + file);
            }
          }

          // On success the header size is reported as both total and loaded, which shows as 100%.
          callbackUIThread(_activity, _callback, true, fileLength, fileLength);

        }
        catch (Exception e) {
          e.printStackTrace();
          // 传负值告诉结束了
          callbackUIThread(_activity, _callback, true, -2, 0);
        }
      }
    });

    thread.start();
  }

  // 在主线程回调结果
  static public void callbackUIThread(Activity _activity, MyCb _callback, boolean _bEnd, int _total, int _loaded) {
    // Posting delivers calls from the download thread to the UI thread in the order they were
    // made.
    _activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // 回调下载进度
        if ( _callback != null )
          _callback.onResult(_bEnd, _total, _loaded);
      }
    });
  }

  // 打印日志
  static public void doPrint(String tx) {
    Log.d(SAVE_KEY, tx);
  }

  // 判断文件是否位于指定目录之内
  private static boolean isInsideDir(String baseDir, File f) {
    try {
      // The separator suffix requires f to be strictly inside baseDir, so baseDir itself or a
      // sibling whose name merely starts with it fails; an IOException also counts as outside.
      return f.getCanonicalPath().startsWith(new File(baseDir).getCanonicalPath() + File.separator);
    } catch (IOException e) {
      return false;
    }
  }


}
