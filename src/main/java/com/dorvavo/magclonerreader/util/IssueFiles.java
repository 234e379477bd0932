/*
 * Maps issues to folders under the storage root and reads or deletes what is stored there.
 * getIssueFolder builds each issue path and, as a side effect, moves any folder found at the
 * name-based location, so every path lookup may rename files. Download progress comes from
 * counting files in an issue's high and custom subfolders against the page counts the issue
 * reports. canDeleteIssue and canDownloadIssue combine those percents with the unpacked epub
 * check. Clearing removes cached gallery images and hyperlinks through ContentRequests before
 * deleting the folder.
 */
package com.dorvavo.magclonerreader.util;

import android.content.Context;
import android.support.annotation.Nullable;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssueHyperlinks;
import com.dorvavo.magclonerreader.datamodel.v5.IssueGalleryImage;
import com.dorvavo.magclonerreader.downloaders.bitmap.GalleryImageUtils;
import com.dorvavo.magclonerreader.downloaders.storage.StorageManager;
import com.dorvavo.magclonerreader.preferences.ReaderPreferences;
import com.dorvavo.magclonerreader.request.ContentRequests;

import java.io.File;

public class IssueFiles {

	/**
	 * Counts files in the high folder against getNumberOfPages: 10 of 40 pages gives 100/40 × 10 =
	 * 25, and 1 of 3 gives 33.33, truncated to 33. No files gives 0, as does a null context or
	 * issue.
	 */
	public static int getDownloadPercent(Context resources, Issue issue){
		int value = 0;
		if (resources != null && issue != null) {
			try {
				int currentPages = countDownloadedPages(resources, issue);

				// Percentage calculation
				long percent = (long) ((100f / ((float) issue.getNumberOfPages())) * ((float) currentPages));
				value = (int) percent;
			} catch (Exception e) {
			}
		}

		return value;
	}

	public static int countDownloadedPages(Context resources, Issue issue){
		int pages = 0;
		try {
			if (resources != null) {
				File parentFile = new File(getIssueFolder(resources, issue));
				if (parentFile.exists()) {
					// Every entry in the high folder counts as one page, whatever its name.
					File childFile = new File(parentFile.toString() + "/high/");
					if (childFile.exists()) // Pages
						pages += childFile.list().length;
				}
			}
		}catch(Exception e){
		}

		return pages;
	}

	public static boolean hasVideoFile(Context resources, Issue issue, String videoUrl){
		File videoFile = new File(getIssueFolder(resources, issue) + "/video/" + getVideoFileName(videoUrl));
		return videoFile.exists();
	}

	public static boolean clearIssueCache(Context resources, Issue issue) {

		// reset the LAST PAGE READ counts
		ReaderPreferences.setLastPageRead(resources, issue, 0, false);
		// Custom issues also reset the record selected by the true flag.
		if(issue.isCustom()){
			ReaderPreferences.setLastPageRead(resources, issue, 0, true);
		}

		ContentRequests serverVolley = ContentRequests.getInstance(resources);

		// get the hyperlinks to collect any GalleryImages that have been used
		GetIssueHyperlinks customHyperlinks = serverVolley.loadIssueHyperlinks(resources, issue, true);
		// Both hyperlink sets must be loaded before removeCachedHyperlinks runs, because the
		// gallery image deletion below walks them.
		GetIssueHyperlinks hyperlinks = serverVolley.loadIssueHyperlinks(resources, issue, false);

		// if not null, remove their downloaded images
		if(customHyperlinks != null){
			// downloadGalleryImages deletes the cached gallery images these hyperlinks list.
			downloadGalleryImages(resources, customHyperlinks);
		}
		if(hyperlinks != null){
			downloadGalleryImages(resources, hyperlinks);
		}

		// then remove the hyperlinks themselves
		serverVolley.removeCachedHyperlinks(resources,issue,true);
		serverVolley.removeCachedHyperlinks(resources,issue,false);

		// getIssueFolder runs again here, so a folder at the name-based location is moved before
		// deletion.
		File f = new File(IssueFiles.getIssueFolder(resources, issue));

		// clear the directory contents
		return deleteDirectoryContents(f, true);
	}

	/**
	 * Deletes files recursively, then each folder. Returns true for a missing path and false for
	 * null or a plain file. With ignoreBins, files whose path contains magazine.bin are kept, and
	 * because File.delete only removes empty folders, the folders holding them stay too.
	 */
	private static boolean deleteDirectoryContents(File path, boolean ignoreBins) {
		if (path != null) {
			if (!path.exists()) {
				return true;
			} else if (path.isDirectory()) {
				for (File f : path.listFiles()) {
					if (f.isDirectory()) {
						deleteDirectoryContents(f, ignoreBins);
					} else {
						if(false == (ignoreBins && f.toString().contains("magazine.bin"))){
							f.delete();
						}

					}
				}
				path.delete();
				return true;

			}else{
				return false;
			}
		}else{
			return false;
		}
	}

	/**
	 * Integer division truncates, so 3.9 MB of cache reports 3.
	 */
	public static long getCacheSizeMb(Context context){
		File f = StorageManager.getStoreCacheDir(context);
		long byteSize = folderSize(f);
		return byteSize/(1024*1024);
	}

	/**
	 * path must be a directory when it exists, since listFiles returns null for a plain file and
	 * the loop needs an array.
	 */
	private static long folderSize(File path){
		if(false == path.exists()){
			return 0;
		}
		long result = 0;
		File [] fileList = path.listFiles();
		for(File file : fileList){
			if(file.isDirectory()){
				result += folderSize(file);
			}else{
				result += file.length();
			}
		}

		return result;
	}

	/**
	 * Returns root/titleGuid/issueId/ with a trailing slash, or an empty string if the storage
	 * root or the issue fields throw.
	 */
	public static String getIssueFolder(Context resources, Issue issue){
		String path = "";

		try {
			String rootDir = StorageManager.getStorageRoot(resources).getPath();

			path = rootDir + "/" + issue.getTitleGuid() + "/" + issue.getId() + "/";

			// move an issue folder from the old name-based location
			try{
				String legacyPath = getLegacyIssueFolder(resources, issue);
				File f = new File(legacyPath);
				// If the name-based folder exists it is renamed to the id-based path; the id-based
				// path is returned either way.
				if(f.exists()){
					f.renameTo(new File(path));
				}
			}catch(Exception e){
				e.printStackTrace();
			}

		}catch(Exception e){
			e.printStackTrace();
		}
		return path;
	}

	public static String getEpubPath(Context context, Issue issue){
		return IssueFiles.getIssueFolder(context, issue) + "/epub.epub";
	}

	public static File getEpubUnpackedDir(Context context, Issue issue){
		return new File(IssueFiles.getIssueFolder(context, issue) + "/epubunpacked/");
	}

	public static boolean hasUnpackedEpub(Context context, Issue issue) {
		File unpackedDirectory = getEpubUnpackedDir(context, issue);
		// An existing but empty folder counts as not unpacked.
		return unpackedDirectory.exists() && unpackedDirectory.listFiles() != null && unpackedDirectory.listFiles().length > 0;
	}

	/* Useful file functions */
	public static String getVideoFileName(String videoUrl) {
		try{
			Logger.verbose("url", videoUrl);
			if(videoUrl.equals("http://")){
				return "error";
			}else{
				String startString = "/";
				int startIndex = videoUrl.lastIndexOf(startString),
					endIndex = videoUrl.lastIndexOf(".");
				if(endIndex < startIndex){
					endIndex = videoUrl.length();
				}
				String fileName = videoUrl.substring(startIndex, endIndex);
				return fileName + ".bin";
			}
		}catch(Exception e){
			return "error";
		}
	}

	public static String getPageFileName4(int pageId) {
		// Filename by pageId
		String idstring = "0000" + pageId;
		// Keeps the last four digits: 7 gives 0007.bin, and 12345 gives 2345.bin.
		idstring = idstring.substring(idstring.length() - 4, idstring.length());

		return idstring + ".bin";
	}

	public static String getPageFileName5(int pageId) {
		// Filename by pageId
		String idstring = "00000" + pageId;
		// Same padding with five digits: 7 gives 00007.bin.
		idstring = idstring.substring(idstring.length() - 5,
			idstring.length());
		return idstring + ".bin";
	}

	private static String getLegacyIssueFolder(Context resources, Issue issue){
		String path = "";

		try {

			String rootDir = StorageManager.getStorageRoot(resources).getPath();
			path = rootDir + "/" + issue.getTitleGuid() + "/" + sanitizeName(issue.getName()) + "/";

		}catch(Exception e){

		}

		return path;
	}

	private static String sanitizeName(String issueName){
		return issueName.replace(":","");
	}

	public static int getCustomDownloadPercent(Context resources, CustomIssue customIssue){
		int downloaded = 0;
		if(resources != null && customIssue != null) {
			int currentPages = countCustomPages(resources, customIssue);

			try {
				// Percentage calculation
				long percent = (long) ((100f / ((float) customIssue.getNumDownloadPages())) * ((float) currentPages));
				Logger.verbose("CustomIssueDownload", "Downloaded: " + percent);
				downloaded = (int) percent;
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return downloaded;
	}

	public static int countCustomPages(Context resources, CustomIssue customIssue){
		int numPages = 0;
		if(resources != null && customIssue != null) {
			try {
				File parentFile = new File(getIssueFolder(resources,customIssue.getIssue()));
				if (parentFile.exists()) {
					File childFile = new File(parentFile.toString() + "/custom/");
					// With a low folder two entries are left out, so 12 entries give 10 pages; 12
					// entries without one give 11.
					if (childFile.exists()){
						// one entry in the folder is not counted as a page
						// nor is the "low" folder the downloader makes there.
						numPages += childFile.list().length - (new File(childFile, "low").exists() ? 2 : 1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return numPages;
	}

	private static void downloadGalleryImages(Context context, GetIssueHyperlinks hyperlinks) {

		try{
			for(Picker picker : hyperlinks.value) {
				// Only pickers with LinkTypeId 8 have their gallery images deleted; any failure,
				// such as a null list, stops the walk silently.
				if(picker.LinkTypeId == 8){
					for(IssueGalleryImage gallImage : picker.ListIssueGalleryImageAppData){
						GalleryImageUtils.deleteCachedImage(context, gallImage);
					}
				}
			}
		}catch(Exception e){}

	}

	public static boolean canDeleteIssue(Context resources, Issue issue, @Nullable CustomIssue customIssue){
		boolean canDelete = false;

		// Deletable once any regular pages exist; otherwise custom pages decide, then an unpacked
		// epub.
		if(IssueFiles.getDownloadPercent(resources, issue) > 0){
			canDelete = true;
		}
		if(!canDelete && issue.isCustom() && customIssue!= null){
			if(IssueFiles.getCustomDownloadPercent(resources, customIssue) > 0)
				canDelete = true;
		}
		if(!canDelete && issue.getHasEPub()){
			canDelete = IssueFiles.hasUnpackedEpub(resources, issue);
		}
		return canDelete;
	}

	public static boolean canDownloadIssue(Context resources, Issue issue, @Nullable CustomIssue customIssue){
		boolean canDownload = false;

		// Any count under 100% allows download, except for an epub issue with no regular pages.
		// The custom and epub checks run only when regular pages are complete.
		if(IssueFiles.getDownloadPercent(resources, issue) < 100
				&& !(issue.getHasEPub() && issue.getNumberOfPages() <= 0)){
			canDownload = true;
		}
		// Example: an epub issue with 0 pages skips the first test; if it is not custom, it can be
		// downloaded only while no unpacked epub exists.
		if(!canDownload && issue.isCustom() && customIssue!= null){
			if(IssueFiles.getCustomDownloadPercent(resources, customIssue) < 100)
				canDownload = true;
		}
		if(!canDownload && issue.getHasEPub()){
			canDownload = !IssueFiles.hasUnpackedEpub(resources, issue);
		}
		return canDownload;
	}

	public static void clearCache(Context context) {
		// Deletes everything under the storage root, magazine.bin files included, and then the
		// root folder itself once it is empty.
		String rootDir = StorageManager.getStorageRoot(context).getPath();
		File f = new File(rootDir);
		deleteDirectoryContents(f,false);
	}
}
