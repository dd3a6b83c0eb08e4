/*
 * Keeps a local copy of a web app's files in the app's private storage, driven by a text manifest
 * fetched over HTTP. getManifest records the server base and credentials and downloads the
 * manifest on a background task. parseManifest compares the manifest's MD5 with the hash stored
 * from the last completed run; if they differ, it starts one background download per listed file
 * into a sibling staging folder whose last path segment carries a "NEW" suffix. Each result is
 * written to disk on the main thread, and once every file has been handled and no write failed,
 * the staging folder is copied over the main one and the new hash is saved. Progress and failures
 * go back through the WebViewActivity callbacks, and returnFile and haveFile let callers read the
 * cached files.
 */
package com.PelviRen.FormsUniversal.CacheManager;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.PelviRen.FormsUniversal.WebViewActivity;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;

public class Manifest {
	
	/**
	 * Set when a file fails; while true, later download results are dropped without being written,
	 * until the next startFilesDownload clears it.
	 */
	private Boolean STOP = false;
	
	Context context;
	public ArrayList<String> manifest_lines;
	
	/**
	 * Server base, everything before "data.php?action=manifest"; it also names the folder, under
	 * the files directory, that holds the main cache and its stored hash.
	 */
	protected String currentDomain = "";
	/**
	 * One slot per manifest entry, set to 1 as each download result is handled; the copy starts
	 * only when no slot is still 0.
	 */
	protected AtomicIntegerArray fileDoneFlags = new AtomicIntegerArray(0);
	protected Boolean NEWManifest = false; 
	protected int manifestSize = 0;
    /**
     * Next free slot in fileDoneFlags; each handled result takes one.
     */
    protected AtomicInteger manifestDownloads = new AtomicInteger();
    protected AtomicInteger copiedFiles = new AtomicInteger();
    /**
     * Set when writing any downloaded file throws; once set, it blocks the final copy.
     */
    protected AtomicBoolean errors = new AtomicBoolean();	
	
    private WebViewActivity wvActivity;
    /**
     * Query-string tail starting at "&username", appended to every file request that goes through
     * data.php.
     */
    private String userAndPass = "";
    /**
     * Hash of the manifest currently being applied; it is written to disk only after a finished
     * copy.
     */
    private String manifestMD5 = "";
	public Manifest(WebViewActivity act, Context context) {
		this.wvActivity = act;
		this.context = context;
		
	}

	/**
	 * Keeps everything from the last "&username" to the end as the credential tail, so
	 * "x/data.php?action=manifest&username=u" gives the tail "&username=u" and the base "x/". The
	 * base substring throws if the URL lacks "data.php?action=manifest".
	 */
	public void getManifest (String URL){	
		
		// finds the user and password in the manifest URL 
		final int index = URL.lastIndexOf("&username");
		if(index != -1) {
			userAndPass = URL.substring(index, URL.length());
		}
		
		// Extract domain from URL
		currentDomain = URL.substring(0, URL.indexOf("data.php?action=manifest"));

		// Start downloading the manifest using DownloadManifest class
		new DownloadManifest().execute(URL);
	}
	
	/**
	 * Downloads a manifest from the URL as given, reusing the base and credentials kept by an
	 * earlier getManifest call; the result goes through the same parseManifest path.
	 */
	public void getNewManifest (String URL){
		NEWManifest = true;
		new DownloadManifest().execute(URL);
	}
	
	/**
	 * A response counts as valid only if it contains "CACHE MANIFEST" and not "Authentication
	 * failed". Anything else is reported as a credential error, including the placeholder text
	 * returned when the manifest download failed.
	 */
	protected void parseManifest(String manifest){
		if(!manifest.contains("Authentication failed") && manifest.contains("CACHE MANIFEST")){
			String[] lines = manifest.split(System.getProperty("line.separator"));
			manifest_lines = new ArrayList<String>();
			try {
				// If MD5 is unavailable, the exception is only printed and manifestMD5 keeps its
				// previous value, which is then compared and later saved.
				manifestMD5 = MD5HashManifest(manifest);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			// Downloads start only when no hash is stored or the stored one differs. The kept
			// entries are indices 6 to length-6, so a 20-line manifest yields nine files, indices
			// 6 through 14. With 11 lines or fewer the list stays empty and no download starts.
			if(isThereNewManifest(manifestMD5)){
				// skip the header and footer lines of the manifest
				for(int i = 6; i < lines.length-5; i++){
					manifest_lines.add(lines[i]);
				}
				// One flag per listed file. The counter indexes the flags, so it must be reset
				// together with them, and so must the errors of an earlier run.
				fileDoneFlags = new AtomicIntegerArray(manifest_lines.size());
				manifestDownloads.set(0);
				errors.set(false);
				startFilesDownload(currentDomain);
			} else {
				wvActivity.cacheAlreadyUpdated("Cache already updated");
			}
		} else {
			wvActivity.cacheError("Invalid User or Password");
		}
	}

	/**
	 * Hex-encodes the digest two digits per byte: adding 0x100 forces three hex digits and the
	 * first is dropped, so byte 0x0a becomes "10a" and then "0a". The text is hashed in the
	 * platform's default charset.
	 */
	private String MD5HashManifest(String manifest) throws NoSuchAlgorithmException{
		
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(manifest.getBytes());

		byte byteData[] = md.digest();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < byteData.length; i++) {
			sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
		}

		System.out.println("Digest(in hex format):: " + sb.toString());
		return sb.toString();
	}
	
	/**
	 * Checks every entry before any request, so one path resolving outside the staging folder,
	 * such as one climbing out with "..", fails the whole run with nothing downloaded. Each
	 * download task then gets the remote URL (base plus entry), the local target path and the
	 * base.
	 */
	protected void startFilesDownload(String domain){
		String path = preparePath(domain);
		manifestSize = manifest_lines.size();
		// Clears any stop left by an earlier failed run.
		STOP = false;
		
		for(int i = 0; i < manifest_lines.size(); i++){
			String completePath =  path + manifest_lines.get(i);
			if(!isInsideFolder(path, completePath)){
				fileDownloadError(completePath);
				return;
			}
		}
		
		for(int i = 0; i < manifest_lines.size(); i++){
			String completePath =  path + manifest_lines.get(i);
			
			new DownloadFile().execute(domain+manifest_lines.get(i), completePath, domain);
		}
	}
	
	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved first. The separator added
	 * to the base keeps a sibling like "appNEWx" from passing as inside "appNEW". Any IOException
	 * counts as outside.
	 */
	private boolean isInsideFolder(String folder, String filePath){
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(filePath).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Appends "NEW" to the last segment of the base: "x/app/" loses its trailing slash to become
	 * "x/app", the segment "app" is taken, and the result is filesDir + "/x/appNEW/", created with
	 * its parents. The base must end with a separator, and replace changes every occurrence of
	 * that segment, not only the last.
	 */
	protected String preparePath(String domain){
		String path =  context.getFilesDir() + "/" + domain ;
		String newStr = path.substring(0, path.length()-1);
		String name = newStr.substring(newStr.lastIndexOf("/") + 1, newStr.length()); 
		path = context.getFilesDir() + "/" + domain.replace(name, name+ "NEW");
		File file = new File(path);
	    file.mkdirs();
		return path;
	}

	/**
	 * Creates the parent folders of a file path, i.e. everything before the last "/"; a path with
	 * no "/" is treated as a folder itself.
	 */
	protected void createFolders(String path){
		String newstr = path;
		final int index = path.lastIndexOf("/");
		if(index != -1) {
			newstr = path.substring(0, index);
		}
		File file = new File(newstr);
		if(!file.exists()){
			file.mkdirs();
			System.out.println("Directory created " + newstr);
		}
	}
	
	/**
	 * Runs once all results are handled; with no write error, it copies the staging folder onto
	 * the main folder built from the same base. Files already in the main folder but absent from
	 * staging stay in place, since nothing is deleted. If the staging folder is missing, nothing
	 * is copied, but the run is still reported as ended and its hash saved.
	 */
	protected void copyCacheToMainDir(final String domain){
		if(errors.get() == false){
			String newStr = domain.substring(0, domain.length()-1);
			String name = newStr.substring(newStr.lastIndexOf("/") + 1, newStr.length());
			String srcDomain = domain.replace(name, name+"NEW");
		    String srcPath = context.getFilesDir() + "/" + srcDomain;
		    String destPath = context.getFilesDir() + "/" + domain;
	        File srcFolder = new File(srcPath);
	        File destFolder = new File(destPath);
	        if(!srcFolder.exists()){
	            System.out.println("Directory does not exist.");
	        }else{
	           try{
	                copyFolder(srcFolder,destFolder);
	             }catch(IOException e){
	                e.printStackTrace();
	                wvActivity.cacheError("There were errors copying files");
	                return;
	             }
	        }
	        System.out.println("Done");
	        // The hash is saved only after the copy, so a run that fails before this point, the copy
	        // included, keeps the old hash and is retried next time.
	        wvActivity.cacheDownloadEnded();
	        copiedFiles.set(0);
	        saveMD5File(manifestMD5);
		} else {
			wvActivity.fileDownloaded("There were errors downloading files");
    		System.out.println("There were errors downloading files, internal Cache not updated");
		}
        
	}
	
	/**
	 * Walks the tree depth first, creating each destination folder with a single-level mkdir
	 * before its children are copied. Each file is copied in 1024-byte chunks, overwriting any
	 * existing target, and copiedFiles counts files since its last reset.
	 */
	protected void copyFolder(File src, File dest) throws IOException{
		  
    	if(src.isDirectory()){
    		//if directory not exists, create it
    		if(!dest.exists()){
    		   dest.mkdir();
    		}
    		//list all the directory contents
    		String files[] = src.list();
     
    		for (String file : files) {
    		   //construct the src and dest file structure
    		   File srcFile = new File(src, file);
    		   File destFile = new File(dest, file);
    		   //recursive copy
    		   copyFolder(srcFile,destFile);
    		}
     
    	}else{
    		//if file, then copy it
    		//Use bytes stream to support all file types
    		InputStream in = new FileInputStream(src);
    	    OutputStream out = new FileOutputStream(dest); 
    	    
    	    byte[] buffer = new byte[1024];
    	    int length;
    	    //copy the file content in bytes 
    	    while ((length = in.read(buffer)) > 0){
    	    	out.write(buffer, 0, length);
    	    }

    	    in.close();
    	    out.close();
    	    copiedFiles.incrementAndGet();
    	    System.out.println("Copied file #" + copiedFiles);
    	}
    }
	
	/**
	 * Writes the hash as the whole content of manifestMD5 in the main cache folder, which
	 * isThereNewManifest reads back. Any exception is only printed, so an unsaved hash makes the
	 * next run download everything again.
	 */
	protected void saveMD5File(String md5){
		String manifestFile =context.getFilesDir() + "/" + currentDomain+"/manifestMD5";
		String folder = context.getFilesDir() + "/" + currentDomain+"/";
		File file = new File(folder);
		if(!file.exists()){
			file.mkdirs();
			System.out.println("Directory created " + folder);
		}
		try {
			File filexists = new File(manifestFile);
			
			if(filexists.exists()){
				filexists.delete();
			}
			
			OutputStream myOutput = new BufferedOutputStream(new FileOutputStream(manifestFile,false)); // save the file
			
			myOutput.write(md5.getBytes());
			
			myOutput.flush();
			myOutput.close();
			
		} catch (Exception e) {

			e.printStackTrace();
			
		}
		
	}
	/**
	 * Returns true when no hash file exists or its content differs from the given hash; the file
	 * is read whole with a single read call and decoded in the default charset.
	 */
	protected Boolean isThereNewManifest(String md5){
		String contents = null;
		try {
			String manifestFile = context.getFilesDir() + "/" + currentDomain +"/manifestMD5";
			File file = new File(manifestFile);
			
			if(!file.exists()){
				return true;
			}
			
		    int size = (int) file.length();
		    byte[] bytes = new byte[size];
		    FileInputStream in = new FileInputStream(file);
		    try {
		    	in.read(bytes);
		    } finally {
		    	in.close();
		    }
		    contents = new String(bytes);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return !contents.contentEquals(md5);
	}
	/**
	 * Stops further writes for this run and reports only the last path segment, so
	 * "x/appNEW/js/a.js" is shown as "a.js FAILED!". Whatever was already written to the staging
	 * folder stays there.
	 */
	protected void fileDownloadError(String filePath){
		STOP = true;
		String fileName = filePath;
		final int index = fileName.lastIndexOf("/");
		if(index != -1) fileName = fileName.substring(index+1, fileName.length());
		wvActivity.cacheError(fileName + " FAILED!");
	}
	
	/**
	 * Called on the main thread from DownloadFile.onPostExecute with the response text. Text is
	 * written in the default charset; binary files arrive as Base64 text and are stored in that
	 * form.
	 */
	protected void saveFileToDir(String file, String filePath){
		if(!STOP){
			// This file's result is handled: its flag is set here, on the main thread, so the
			// copy starts only when every listed file has reached this point.
			fileDoneFlags.set(manifestDownloads.getAndIncrement(), 1);
    		createFolders(filePath);
    		try {
    			File filexists = new File(filePath);
    			
    			if(filexists.exists()){
    				filexists.delete();
    			}
    			
    			OutputStream myOutput = new BufferedOutputStream(new FileOutputStream(filePath,false)); // save the file
    			

    			myOutput.write(file.getBytes());

    			myOutput.flush();
    			myOutput.close();
    			
    			// The counter fills slots in order, so with three files the third handled result
    			// fills slot 2 and finds none left at 0. If writing throws, that slot is already
    			// set, but the check and the copy are skipped for that call.
    			Boolean done = true;
    			for(int i = 0; i < fileDoneFlags.length(); i++){
    				if(fileDoneFlags.get(i) == 0){

    					done = false;
    					break;
    				}
    			}
    			String fileName = filePath;
    			final int index = fileName.lastIndexOf("/");
    			if(index != -1) fileName = fileName.substring(index+1, fileName.length());
    			wvActivity.fileDownloaded(fileName);
    			if(done) copyCacheToMainDir(currentDomain);
    		} catch (FileNotFoundException e) {
    			errors.set(true);
    			e.printStackTrace();
    		} catch (IOException e) {
    			errors.set(true);
    			e.printStackTrace();
    		}
		}
	}
	
	/**
	 * Reads a cached file, given relative to the files directory, as UTF-8 text; returns null if
	 * it cannot be read.
	 */
	public String returnFile(String filePath) {
		String contents = null;
	    try {
	    	String path = context.getFilesDir() + "/" + filePath;
	    	File file = new File(path);
		      // Read text from file
		    int size = (int) file.length();
		    byte[] bytes = new byte[size];
		    FileInputStream in = new FileInputStream(file);
		    try {
		    	in.read(bytes);
		    } finally {
		    	in.close();
		    }
		    contents = new String(bytes, "utf-8");
		    String fileName = filePath;
			final int index = fileName.lastIndexOf("/");
			if(index != -1) fileName = filePath.substring(index+1, filePath.length());
			System.out.println("Returned file: "+ fileName);
	        
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    return contents;
	  }
	
	/**
	 * True only for an existing entry that is not a folder.
	 */
	public Boolean haveFile(String filePath){
		
    	String path =  context.getFilesDir() + "/" + filePath;
    	File file = new File(path);
		if(file.exists() && !file.isDirectory())  // check for file
			return true;
		return false;
    }
	
	/**
	 * Fetches one manifest entry off the main thread and hands the body back on the main thread;
	 * the three parameters are the remote URL, the local target path and the base.
	 */
	private class DownloadFile extends AsyncTask<String, Void, String> {
    	
    	private String filePath = "";
    	private String domain = "";
        @Override
        protected String doInBackground(String... urls) {
            String response = "Unable to connect. URL may be invalid.";
            try {
            	filePath = urls[1];
            	domain = urls[2];
            	
                response = downloadUrl(urls[0]);
            } catch (IOException e) {
               // Any IOException becomes "WRONG", which onPostExecute turns into a stop for the
               // whole run.
               response = "WRONG";
            }
           
            return response;
        }
        @Override
        protected void onPostExecute(String result) {
        	// Identity comparison holds for the "WRONG" literal returned on a failed download or a
        	// non-200 status, because equal string literals are interned.
        	if(result == "WRONG"){
        		fileDownloadError(filePath);
        	} else
        		saveFileToDir(result, filePath);
        }
       
        /**
         * Only requests to data.php get the credential tail appended. A 200 body is read whole:
         * images and font files, matched by extension or by the getimage action anywhere in the
         * URL, are Base64-encoded, and others are read as lines each followed by "\n", which drops
         * carriage returns. Any other status yields "WRONG".
         */
        private String downloadUrl(String myurl) throws IOException {
            InputStream is = null;
            String result;
                
            try {
                URL url = null;
                HttpURLConnection conn;
                if(myurl.contains("data.php?action=")){
                	url = new URL(myurl+userAndPass);
                	conn = (HttpURLConnection) url.openConnection();
                } else {
                	url = new URL(myurl);
                	conn = (HttpURLConnection) url.openConnection();
                }
                
                conn.addRequestProperty("User-Agent", "Dalvik/1.6.0 (Linux; U; Android 4.4.2; Nexus 7 Build/KOT49H) Pendragon/7.2");
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(7500 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                // Starts the query
                conn.connect();
                int response = conn.getResponseCode();
                Log.d("Connection test", "The response is: " + response + " at " + filePath);

                // Convert the InputStream into a string
                if(response == 200){
                	is = conn.getInputStream();
                	if(myurl.contains(".png") || myurl.contains(".gif") || myurl.contains(".jpg") || myurl.contains(".ttf") 
                			|| myurl.contains(".woff") || myurl.contains(".eot") || myurl.contains(".otf") 
                			|| myurl.contains("data.php?action=getimage&")){
                		result =  Base64.encodeToString(readFully(is), Base64.DEFAULT);
                		} else{
                		result = getStringFromInputStream(is);
                		}
                	
                } else
                {
                	result = "WRONG";
                }
                return result;
            // Makes sure that the InputStream is closed after the app is
            // finished using it.
            } finally {
                if (is != null) {
                    is.close();
                } 
            }
        }
        
       /**
        * Reads the stream to its end in 8192-byte chunks, holding it all in memory.
        */
       public byte[] readFully(InputStream input) throws IOException
        {
            byte[] buffer = new byte[8192];
            int bytesRead;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            while ((bytesRead = input.read(buffer)) != -1)
            {
                output.write(buffer, 0, bytesRead);
            }
            return output.toByteArray();
        }
        
        
		// Reads an InputStream and converts it to a String.
        private String getStringFromInputStream(InputStream is) {
        	
        	BufferedReader br = null;
    		StringBuilder sb = new StringBuilder();

    		String line;
    		try {

    			br = new BufferedReader(new InputStreamReader(is));
    			while ((line = br.readLine()) != null) {
    				sb.append(line);
    				sb.append("\n");
    			}

    		} catch (IOException e) {
    			e.printStackTrace();
    		} finally {
    			if (br != null) {
    				try {
    					br.close();
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
    			}
    		}

    		return sb.toString();

    	}
    }
	
	/**
	 * Fetches the manifest text off the main thread and passes it to parseManifest on the main
	 * thread.
	 */
	private class DownloadManifest extends AsyncTask<String, Void, String> {
    	
    	
        @Override
        protected String doInBackground(String... urls) {
            // HttpURLConnection's getInputStream throws for error statuses. That IOException, or
            // any other, leaves this placeholder as the result, and since it lacks "CACHE
            // MANIFEST", parseManifest reports a credential error.
            String response = "Unable to connect. URL may be invalid.";
            try {
                response = downloadUrl(urls[0]);
            } catch (IOException e) {
               
            }
           
            return response;
        }
        @Override
        protected void onPostExecute(String result) {
        	parseManifest(result);
        }
       
        /**
         * The status code is only logged here, and no credential tail is appended, so the URL must
         * already carry any credentials.
         */
        private String downloadUrl(String myurl) throws IOException {
            InputStream is = null;
                
            try {
                URL url = new URL(myurl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.addRequestProperty("User-Agent", "Dalvik/1.6.0 (Linux; U; Android 4.4.2; Nexus 7 Build/KOT49H) Pendragon/7.2");
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(7500 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                // Starts the query
                conn.connect();
                int response = conn.getResponseCode();
                Log.d("Connection test", "The response is: " + response);
                is = conn.getInputStream();

                // Convert the InputStream into a string
                String contentAsString = getStringFromInputStream(is);
                
                return contentAsString;
                
            // Makes sure that the InputStream is closed after the app is
            // finished using it.
            } finally {
                if (is != null) {
                    is.close();
                } 
            }
        }
        
		// Reads an InputStream and converts it to a String.
        private String getStringFromInputStream(InputStream is) {
        	
        	BufferedReader br = null;
    		StringBuilder sb = new StringBuilder();

    		String line;
    		try {

    			// Decodes in the platform default charset and rejoins lines with "\n".
    			br = new BufferedReader(new InputStreamReader(is));
    			while ((line = br.readLine()) != null) {
    				sb.append(line);
    				sb.append("\n");
    			}

    		} catch (IOException e) {
    			e.printStackTrace();
    		} finally {
    			if (br != null) {
    				try {
    					br.close();
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
    			}
    		}

    		return sb.toString();

    	}
    }
}
