/*
 * Runs on its own thread to bring the local H5 folder up to the server's version. It asks the
 * server for entries newer than the stored localVersion and gathers the file names they list. It
 * downloads each file into a ".temp" sibling inside the H5 folder. Only when every file has
 * downloaded does it rename the temps over the originals and store the highest version_code.
 * Progress goes to Callback.cacheFileProgress, and downloadFinished is called on this thread at
 * the end of each run, whether or not the update succeeded.
 */
package com.selsarix.bd.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.selsarix.bd.app.AppActivity;
import com.selsarix.bd.app.LocalH5;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * 与服务器交互,检查本地和服务器的ｈ５版本，若版本不一致，下载新的文件,并更新本地版本,且通过回调通知进度和完成
 */
public class Download extends Thread {

	public static String LOG = Download.class.getName();
	
	/**
	 * Joined to each file name by plain concatenation, so it must already end with whatever
	 * separator the server paths need.
	 */
	private String rootUrl = null;
	private File localDir = null;
	/**
	 * Never null-checked, so callers must pass a non-null Callback.
	 */
	private Callback callback = null;
	private Context ctx = null;
	
	public interface Callback{
		public void downloadFinished();//下载完毕
		/**
		 * Called with (0, 0) when nothing is new; otherwise called after each file with a
		 * zero-based index, so the last call for 3 files is (2, 3).
		 */
		public void cacheFileProgress(int num,int total);//下载的进度
	}
	
	public Download(Context ctx,String rootUrl,Callback call){
		this.rootUrl = rootUrl;
		this.localDir = new File(LocalH5.getH5Path(ctx));
		this.callback = call;
		this.ctx = ctx;
	}
	
	/**
	 * 线程启动入口
	 */
	public void run(){
		Log.i(LOG, "start download");
		downloadTempFiles();
	}
	
	/**
	 * 下载文件到h5文件夹，文件名加上.temp,最后统一重命名,已经存在的文件会被覆盖，可
	 * 以省去删除文件的步骤
	 */
	private void downloadTempFiles(){
		// Start time, used only for the elapsed-milliseconds log at the end.
		long current = System.currentTimeMillis();
		
		// 获取服务器文件
		List<FileMode> fileList = getNewFiles();
		List<String> files = new ArrayList<String>();
		// Ends as the largest version_code seen, e.g. entries "257" and "259" give 259.
		int version = 0;
		// A null or empty server list still reaches downloadFinished below.
		if (fileList == null || fileList.size() == 0){
			callback.cacheFileProgress(0, 0);
		}
		else {
			for (FileMode fm : fileList){
				// version_code must be a decimal integer string; a NumberFormatException here is
				// not caught, so the run would end before downloadFinished.
				version = Math.max(Integer.parseInt(fm.version_code), version);
				String vFiles = fm.version_file;
				// A value such as "a.js;css/b.css" yields two relative names under localDir.
				String[] vFilesArr = vFiles.split(";");
				for(String vFile : vFilesArr){
					// a file that several new versions list is fetched once
					if (!files.contains(vFile)) files.add(vFile);
				}
			}
			
			int count = files.size();
			int downloadCount = 0;
			List<String> filepathList = new ArrayList<String>();
			for (int i = 0 ;i < count ; i++){
				String fname = files.get(i);
				String url = rootUrl + fname;
				File localFile = new File(localDir,fname + ".temp");
				Log.i(LOG,localFile.getAbsolutePath());
				// Both the temp path and the final path must resolve inside localDir, so a name
				// like "../x" counts as a failed file and the download is not even attempted.
				boolean success = isInsideLocalDir(localFile)
						&& isInsideLocalDir(new File(localDir,fname))
						&& download(url,localFile);
				if (success){
					downloadCount++;
					filepathList.add(fname);
				}
				callback.cacheFileProgress(i, count);
			}
			
			// All-or-nothing: if 4 of 5 files succeed, nothing is renamed and localVersion stays,
			// so the next run asks the server again from the old version.
			if (downloadCount == count){
				// If a rename fails partway, the files renamed before it are already replaced but
				// the version is not stored.
				boolean success = renameTempFiles(filepathList);
				if (success){
					//更新本地的版本号
					setPreference("localVersion", version);
				}
			}
			Log.i(LOG, String.valueOf(count) + " finish download  " + (System.currentTimeMillis()-current));
		}
		callback.downloadFinished();
	}

	/**
	 * Compares canonical paths, so ".." and symlinks are resolved first. The trailing separator
	 * stops a sibling such as "/x/h5other" from matching base "/x/h5". An IOException counts as
	 * outside.
	 */
	private boolean isInsideLocalDir(File file){
		try {
			String base = localDir.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 *　把所有的.temp重命名
	 * @param filepathList
	 * @return 重命名是否成功
	 */
	private boolean renameTempFiles(List<String> filepathList) {
		boolean success = true;
		for (String filepath : filepathList){
			File temp = new File(localDir,filepath + ".temp");
			File localFile = new File(localDir,filepath);
			if (localFile.exists()){
				boolean success_delete = localFile.delete();
				Log.i(LOG, "delete success : " + success_delete);
			}
			success = temp.renameTo(localFile);
			Log.i(LOG, "rename : " + filepath + " " + success);
			if(!success){
				return false;
			}
		}
		return success;
	}

	/**
	 * 获取服务器文件的版本信息
	 * @return　服务器文件列表，包含名字和版本号
	 */
	private List<FileMode> getNewFiles() {
		BufferedReader reader = null;
		List<FileMode> result = new ArrayList<FileMode>();
		int localVersion = getPreference("localVersion");
		Log.i(LOG, "getNewFiles localVersion = " + localVersion);
		String url = AppActivity.ServerRoot + "data/serverVersion.php?localVersion=" + localVersion;
		System.out.println(url);
		try {
			URL httpUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) httpUrl.openConnection();
			conn.setReadTimeout(3000);
			conn.connect();
			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line = null;
				String resultStr = "";
				while((line = reader.readLine())!=null){
					resultStr += line;
				}
				Gson gson = new Gson();
				System.out.println(resultStr);
				result = gson.fromJson(resultStr, new TypeToken<List<FileMode>>(){}.getType());
			
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			if(reader != null){
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Returned as localVersion until an update has been stored.
	 */
	private static final int H5_SVN_VERSION = 256;
	
	/**
	 * 本地ｈ５文件夹的版本号
	 */
	private int getPreference(String key){
		SharedPreferences preferences = ctx.getSharedPreferences("app", Context.MODE_PRIVATE);
		return preferences.getInt(key, H5_SVN_VERSION);
	}
	
	private void setPreference(String key,int value){
		SharedPreferences preferences = ctx.getSharedPreferences("app", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(key, value);
		// commit writes synchronously on this background thread; its boolean result is not
		// checked.
		editor.commit();
	}
	
	/**
	 * 下载文件
	 * @return 下载是否成功
	 */
	public static boolean download(String urlStr,File file){
		boolean success = true;
	    FileOutputStream fos = null;
	    InputStream inputStream = null;
		try {
		    if (!file.exists()){
		    	File pFile = file.getParentFile();
		    	if (!pFile.exists()){
		    		pFile.mkdirs();
		    	}
		    	file.createNewFile();
		    }
		    URL url = new URL(urlStr);
	        URLConnection con = url.openConnection();
	        inputStream = con.getInputStream();
	        fos = new FileOutputStream(file);
	        byte[] buffer = new byte[2048];
	        int s = 0;
	        while ((s = inputStream.read(buffer, 0, buffer.length)) > 0) {
	            fos.write(buffer, 0, s);
	        }
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}finally{
			try {
				if (fos != null) {
	                fos.close();
	            }
				if (inputStream != null) {
	                inputStream.close();
	            }
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return success;
	}
}
