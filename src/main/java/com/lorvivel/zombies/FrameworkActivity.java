/*
 * Hosts a native engine in an Android activity and holds it back until its expansion zip is
 * present and the extracted files pass a CRC check. onCreate reads package metadata and fills the
 * static path and locale strings. For the Google store it then starts the expansion downloader or
 * verifies and extracts with extractZipFiles; for other stores it sets downloadComplete and
 * licenseEnabled at once. Lifecycle, back-button and orientation events are queued onto the
 * FrameworkView's thread and reach native code only while downloadComplete, frameworkInit and
 * licenseEnabled are all true. spinnerChecker polls the same three flags to hide the progress UI.
 */
package com.lorvivel.zombies;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.zip.CRC32;

/**
 * As an IDownloaderClient, it receives the downloader service's state and progress through
 * onDownloadStateChanged and onDownloadProgress once the stub is connected.
 */
public class FrameworkActivity extends Activity implements IDownloaderClient {

	/**
	 * All three flags must be true before any queued event, onStart or spinnerChecker treats the
	 * engine as ready.
	 */
	public static boolean frameworkInit = false;
	public static boolean licenseEnabled = false;
	public static boolean downloadComplete = false;
	
	/**
	 * Filled once in onCreate and held statically, so they outlive this instance until onDestroy
	 * ends the process.
	 */
	protected static String versionStr;
	protected static String langStr;
	protected static String countryStr;
	protected static String cacheStr;
	protected static String fileStr;
	protected static String fileExtStr;
	/**
	 * fileExtStr is where extractZipFiles reads and writes the unpacked files.
	 */
	protected static String extStrgStr;
	protected static String appStoreId;
	protected static final String GOOGLE_STORE  = "Google";
	protected static final String AMAZON_STORE  = "Amazon";
	public static Context activityContext;
	protected static AssetManager assetManager;

	protected static RelativeLayout mainLayout;
	protected FrameworkView frameworkView;
	protected ProgressBar updatingSpinner;
	protected TextView updatingText;
	/**
	 * Milliseconds between spinnerChecker polls, so readiness is checked ten times a second.
	 */
	protected final int spinnerCheckInterval = 100;
	protected Handler spinnerCheckHandler = new Handler(Looper.getMainLooper());

	private IDownloaderService remoteService;
	private IStub downloaderClientStub;
	private static final String EXP_PATH = "/Android/obb/";
	private static final String FRAMEWORK_NAME = "framework.prc";
	/**
	 * Carries the native back-button answer from the render thread to the UI thread waiting in
	 * onBackButtonPressed.
	 */
	private static boolean backButton;
	/**
	 * Holds one permit; created fresh in onResume and set to null in onPause.
	 */
	private static Semaphore readyEvent;

	/**
	 * One expected expansion file: whether it is the main file, the version used to build its file
	 * name, and the byte size it must have.
	 */
	private static class XAPKFile {
		public final boolean mIsMain;
		public int mFileVersion;
		public long mFileSize;
		XAPKFile(boolean isMain, int fileVersion, long fileSize) {
			mIsMain = isMain;
			mFileVersion = fileVersion;
			mFileSize = fileSize;
		}
	}
	
	/**
	 * A single main file whose version and size stay 0 until onCreate replaces them with
	 * versionCode and res_package_size.
	 */
	private static final XAPKFile[] xAPKS = {new XAPKFile(true, 0, 0)};

	static {
		// Runs when the class loads, so the native methods below are bound before any lifecycle
		// callback uses them.
		System.loadLibrary("framework");
	}

	public static native void OnDestroy();
	public static native void OnStop();
	public static native void OnLowMemory();
	public static native void OnStart();
	public static native void OrientationChange(int enOrientation);
	public static native void SetSurface(Surface pSurface);
	public static native boolean BackButtonPressed();
	
	/**
	 * The first acquire takes the only permit, and the queued runnable returns it after the native
	 * call. The second acquire therefore blocks until the render thread is done, then releases so
	 * the count is back to one. If the flags are not all set, backButton keeps its earlier value,
	 * false at first.
	 */
	private boolean onBackButtonPressed() {
		readyEvent.acquireUninterruptibly();
		frameworkView.queueEvent(new Runnable() {
			@Override
			public void run() {
				if (downloadComplete && frameworkInit && licenseEnabled) {
					backButton = BackButtonPressed();
				}
				readyEvent.release();
			}
		});
		readyEvent.acquireUninterruptibly();
		readyEvent.release();
		return backButton;
	}

	/**
	 * Returns false at the first file whose name, built from the main flag and version, is absent
	 * or not of the expected size.
	 */
	boolean expansionFilesDelivered() {
		for (XAPKFile xf : xAPKS) {
			String fileName = Helpers.getExpansionAPKFileName(this, xf.mIsMain, xf.mFileVersion);
			if (!Helpers.doesFileExist(this, fileName, xf.mFileSize, false)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks extracted files against the CRCs stored in the expansion zip. If a file is missing or
	 * differs, it deletes framework.prc and each file that differs, and writes every entry that does
	 * not yet exist. Both paths end with downloadComplete set.
	 */
	void extractZipFiles() {
		// onPreExecute, onProgressUpdate and onPostExecute run on the UI thread; doInBackground
		// runs on a worker thread.
		AsyncTask<Object, DownloadProgressInfo, Boolean> loadTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>() {
			@Override
			protected void onProgressUpdate(DownloadProgressInfo... values) {
				onDownloadProgress(values[0]);
				super.onProgressUpdate(values);
			}
			@Override
			protected void onPostExecute(Boolean result) {
			    // Only failure changes the text; on success spinnerChecker hides the spinner once
			    // the other flags are also set.
			    if (!result) {
				    updatingText.setText(R.string.text_validation_failed);
			    }
			    super.onPostExecute(result);
			}
			@Override
			protected void onPreExecute() {
				updatingText.setText(R.string.text_verifying_download);
			    super.onPreExecute();
			}
			@Override
			protected Boolean doInBackground(Object... params) {
				for (XAPKFile xf : xAPKS) {
					String fileName = Helpers.getExpansionAPKFileName(FrameworkActivity.this, xf.mIsMain, xf.mFileVersion);
					// Returns without setting downloadComplete, so the engine stays gated.
					if (!Helpers.doesFileExist(FrameworkActivity.this, fileName, xf.mFileSize, false))
						return false;
					ZipResourceFile expansionFile;
					DataInputStream dis = null;
					try {
						// Opens the expansion zip by the main file's version, with 0 as the patch
						// version.
						expansionFile = APKExpansionSupport.getAPKExpansionZipFile(FrameworkActivity.this, xAPKS[0].mFileVersion, 0);
						boolean valid = true;
						byte[] chunk = new byte[1024 * 256];
						for (ZipResourceFile.ZipEntryRO entry: expansionFile.getAllEntries()) {
							// Entries whose stored CRC is -1 are not checked.
							if (-1 == entry.mCRC32) {
								continue;
							}
		            		CRC32 ecrc = new CRC32();
							dis = null;
							try {
								// Checked under the name that extraction writes, without directory parts.
								String[] paths = entry.mFileName.split("/");
								File file = new File(fileExtStr + "/" + paths[paths.length - 1]);
								if (!file.exists()) {
									valid = false;
								} else {
		            				// Reads the file in 256 KiB chunks; a 600 KiB file is read as
		            				// 256, 256 and 88 KiB, and readFully makes sure each chunk is
		            				// filled.
		            				long remaining = file.length();
									dis = new DataInputStream(new FileInputStream(file));
				            		while (remaining > 0)  {
				            			int readSize = (int)(remaining > chunk.length ? chunk.length : remaining);
                                        dis.readFully(chunk, 0, readSize);
				            			ecrc.update(chunk, 0, readSize);
										remaining -= readSize;
									}
									if (ecrc.getValue() != entry.mCRC32) {
										valid = false;
										// The mismatching file is deleted because the extraction
										// loop below writes only files that do not exist.
										file.delete();
									}
								}
	        				} finally {
				    			if (null != dis) {
				    				dis.close();
				    			}
				    		}				        
						}
						if (valid) {
							downloadComplete = true;
							return true;
						} else {
							// Deletes framework.prc before extraction, so it is written again from
							// the zip if the zip holds an entry of that name.
							File destinationDir = new File(fileExtStr);
							String files[] = destinationDir.list();
							for(int i=0; i<files.length; i++){
			                    if(files[i].equals(FRAMEWORK_NAME)){
			                    	File frameworkFile = new File(destinationDir, files[i]);
			                    	frameworkFile.delete();
			                    }
			                }
							for (ZipResourceFile.ZipEntryRO entry: expansionFile.getAllEntries()) {
								// Directory parts are dropped, so entries with the same base name
								// in different folders map to one file and only the first missing
								// one is written.
								String[] paths = entry.mFileName.split("/");
		    				    String filename = paths[paths.length - 1];
		    				    File outFile = new File(destinationDir + "/" + filename);
		    				    if (!outFile.exists()) {
		    				        dis = new DataInputStream(expansionFile.getInputStream(entry.mFileName));
		    				        OutputStream output = new BufferedOutputStream(new FileOutputStream(destinationDir + "/" + filename));
		    				        try {
		    				            byte data[] = new byte[1024];
		    				            int count;
		    				            while ((count = dis.read(data)) != -1) {
		    				                output.write(data, 0, count);
		    				            }
		    				        } finally {
		    				            if (null != dis) {
		    				            	dis.close();
		    				            }
		    				            if (output != null) {
		    				                output.close();
		    				            }
		    				        }
		    				    }
							}
						}
					} catch (IOException e) {
						// An I/O error returns false, leaving downloadComplete false and showing
						// the validation-failed text.
						e.printStackTrace();
						return false;
					}
				}
				// Reached after extraction, which sets downloadComplete without checking the CRCs
				// again.
				downloadComplete = true;
				return true;
			}
		};
		// doInBackground ignores its argument.
		loadTask.execute(new Object());
	}

	public void hideUpdatingSpinner() {
		if (updatingSpinner != null && updatingText != null) {
			updatingSpinner.setVisibility(View.GONE);
			updatingText.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		// A true answer from native code consumes the press; otherwise the default handling runs.
		if (!onBackButtonPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only portrait and landscape are forwarded, as 1 and 4; an event that arrives while the
		// flags are unset is dropped, not replayed.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			frameworkView.queueEvent(new Runnable() {
				@Override
				public void run() {
					if (downloadComplete && frameworkInit && licenseEnabled) {
						OrientationChange(1);
					}
				}
			});
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			frameworkView.queueEvent(new Runnable() {
				@Override
				public void run() {
					if (downloadComplete && frameworkInit && licenseEnabled) {
						OrientationChange(4);
					}
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityContext = this;
		assetManager = getAssets();
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			FrameworkActivity.versionStr = packageInfo.versionName;
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(),PackageManager.GET_META_DATA);
			// The expected expansion size and version come from the manifest metadata and
			// versionCode, so the file name and size check match the installed build.
			int resPackageSize = ai.metaData.getInt("res_package_size");
			FrameworkActivity.appStoreId = ai.metaData.getString("app_store_identifier");
			for (XAPKFile xf : xAPKS) {
				xf.mFileVersion = packageInfo.versionCode;
				xf.mFileSize = resPackageSize;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// Without package info, xAPKS keeps version and size 0.
			FrameworkActivity.versionStr = "1.0";
		}
		Fabric.with(new Fabric.Builder(this)
				.kits(new Crashlytics(), new CrashlyticsNdk())
				.debuggable(true)
				.build());
		AccountManager mgr = AccountManager.get(this);
		Account[] accts = mgr.getAccountsByType("com.google");
		if (accts.length > 0) {
			Crashlytics.setUserEmail(accts[0].name);
		}
		FrameworkActivity.langStr = Locale.getDefault().getLanguage();
		FrameworkActivity.countryStr = Locale.getDefault().getCountry();
		FrameworkActivity.cacheStr = getCacheDir().getAbsolutePath();
		FrameworkActivity.fileStr = getFilesDir().getPath();
		File fileEx = getExternalFilesDir(null);
		// Falls back to the internal files directory when external storage is unavailable.
		FrameworkActivity.fileExtStr = fileEx != null ? fileEx.getPath() : FrameworkActivity.fileStr;
		FrameworkActivity.extStrgStr = Environment.getExternalStorageDirectory().getAbsolutePath();
		frameworkView = new FrameworkView(getApplication());
		setContentView(R.layout.main);
		FrameworkActivity.mainLayout = findViewById(R.id.mainLayout);
		FrameLayout openGLLayout = findViewById(R.id.openGL);
		openGLLayout.addView(frameworkView);
		updatingSpinner = findViewById(R.id.updatingSpinner);
		updatingText = findViewById(R.id.updatIngText);
		// Only the Google store path waits for expansion files.
		if (appStoreId.equals(GOOGLE_STORE)) {
			showUpdatingSpinner();
			if (!expansionFilesDelivered()) {
	            try {
	                Intent launchIntent = FrameworkActivity.this.getIntent();
	                Intent intentToLaunchThisActivityFromNotification = new Intent(FrameworkActivity.this, FrameworkActivity.this.getClass());
	                intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
	                if (launchIntent.getCategories() != null) {
	                    for (String category : launchIntent.getCategories()) {
	                    	intentToLaunchThisActivityFromNotification.addCategory(category);
	                    }
	                }
	                // The pending intent reopens this activity from the download notification with
	                // the launch intent's action and categories, and CLEAR_TOP reuses a running
	                // instance.
	                int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, PendingIntent.getActivity(this, 0,
	                                intentToLaunchThisActivityFromNotification,
	                                PendingIntent.FLAG_UPDATE_CURRENT),
	                                ZombiesExpansionDownloader.class);
	                // The stub is created only when a download is needed; onStart, onResume and
	                // onStop connect or disconnect it only when it is non-null.
	                if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
	                    downloaderClientStub = DownloaderClientMarshaller.CreateStub(this, ZombiesExpansionDownloader.class);
	                } else {
	                	updatingText.setText("Download failed! Please reinstall the game.");
	                }
	            } catch (PackageManager.NameNotFoundException e) {
                    Log.e("LVLDownloader", "Error! Cannot find own package!");
	                e.printStackTrace();
	            }
			} else {
				// Files already present still go through CRC verification before the engine is
				// released.
				extractZipFiles();
			}
		} else {
			licenseEnabled = true;
			downloadComplete = true;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Starts with no permits, so the acquire below blocks until the queued runnable releases.
		final Semaphore destroyed = new Semaphore(0);
		frameworkView.queueEvent(new Runnable() {
			@Override
			public void run() {
				if (downloadComplete && frameworkInit && licenseEnabled) {
					OnDestroy();
				}
				destroyed.release();
			}
		});
		FrameworkActivity.this.finish();
		// Waits until the render thread has passed OnDestroy to native code, then ends the whole
		// process, so static flags never carry over into a new activity instance.
		destroyed.acquireUninterruptibly();
		System.exit(0);
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		// Shifting by 8 divides byte counts by 256 so they fit the int progress bar: 3,000,000,000
		// bytes becomes 11,718,750.
		updatingSpinner.setMax((int) (progress.mOverallTotal >> 8));
		updatingSpinner.setProgress((int) (progress.mOverallProgress >> 8));
	}

	@Override
	public void onDownloadStateChanged(int newState) {
		updatingText.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
		boolean indeterminate;
		switch (newState) {
			case IDownloaderClient.STATE_IDLE:
				indeterminate = true;
				break;
			case IDownloaderClient.STATE_CONNECTING:
			case IDownloaderClient.STATE_FETCHING_URL:
				indeterminate = true;
				break;
			case IDownloaderClient.STATE_DOWNLOADING:
				indeterminate = false;
				break;
			case IDownloaderClient.STATE_FAILED_CANCELED:
			case IDownloaderClient.STATE_FAILED:
			case IDownloaderClient.STATE_FAILED_FETCHING_URL:
			case IDownloaderClient.STATE_FAILED_UNLICENSED:
				indeterminate = false;
				break;
			case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
			case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
				indeterminate = false;
				break;
			case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
				indeterminate = false;
				break;
			case IDownloaderClient.STATE_PAUSED_ROAMING:
			case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
				indeterminate = false;
				break;
			case IDownloaderClient.STATE_COMPLETED:
				// Completion starts verification and returns before the spinner mode is set.
				extractZipFiles();
				return;
			default:
				indeterminate = true;
		}
		updatingSpinner.setIndeterminate(indeterminate);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handles back here only below ECLAIR and on the first key press, not on auto-repeats;
		// newer versions go through onBackPressed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0
				&& onBackButtonPressed()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		frameworkView.queueEvent(new Runnable() {
			@Override
			public void run() {
				if (downloadComplete && frameworkInit && licenseEnabled) {
					OnLowMemory();
				}
			}
		});
	}

	@Override
	public void onPause() {
		// Stops polling while paused; onResume restarts it.
		spinnerCheckHandler.removeCallbacks(spinnerChecker);
		frameworkView.setVisibility(View.GONE);
		frameworkView.onPause();
		super.onPause();
		// Cleared so each resume starts with a new one-permit semaphore.
		readyEvent = null;
	}

	@Override
	public void onResume() {
		if (null != downloaderClientStub) {
			downloaderClientStub.connect(this);
		}
		// Runs once at once, then reposts itself every 100 ms until all three flags are true.
		spinnerChecker.run();
		super.onResume();
		frameworkView.onResume();
		readyEvent = new Semaphore(1);
	}

	@Override
	public void onServiceConnected(Messenger m) {
		// Wraps the service messenger in a proxy and hands the service the stub's messenger so
		// updates flow back to this client.
		remoteService = DownloaderServiceMarshaller.CreateProxy(m);
		remoteService.onClientUpdated(downloaderClientStub.getMessenger());
	}

	@Override
	public void onStart() {
		if (null != downloaderClientStub) {
			downloaderClientStub.connect(this);
		}
		super.onStart();
		// Unlike the other lifecycle events, OnStart is called on the UI thread, not queued to the
		// render thread.
		if (downloadComplete && frameworkInit && licenseEnabled) {
			OnStart();
		}
	}
	
	@Override
	public void onStop() {
		if (null != downloaderClientStub) {
			downloaderClientStub.disconnect(this);
		}
		super.onStop();
		frameworkView.queueEvent(new Runnable() {
			@Override
			public void run() {
				if (downloadComplete && frameworkInit && licenseEnabled) {
					OnStop();
				}
			}
		});
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Shows the view again once focus returns after onPause hid it.
		if (hasFocus && frameworkView.getVisibility() == View.GONE) {
			frameworkView.setVisibility(View.VISIBLE);
		}
		frameworkView.onWindowFocusChanged(hasFocus);
	}

	private Runnable spinnerChecker = new Runnable() {
		public void run() {
			if (downloadComplete && frameworkInit && licenseEnabled) {
				hideUpdatingSpinner();
			} else {
				spinnerCheckHandler.postDelayed(spinnerChecker, spinnerCheckInterval);
			}
		}
	};

	public void showUpdatingSpinner() {
		if (updatingSpinner != null && updatingText != null) {
			updatingSpinner.setVisibility(View.VISIBLE);
			updatingText.setVisibility(View.VISIBLE);
		}
	}
}
