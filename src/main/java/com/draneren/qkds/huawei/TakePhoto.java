/*
 * An Activity that takes a photo or picks one from the gallery, as chosen by its launch extras,
 * and reports the result. Each launched request is recorded in `selectionArray`, and its request
 * code is 1000000 plus its index. onActivityResult uses that code to find the step and callback
 * ID. In most modes the image is cropped to a 224-pixel square, saved as JPEG, and reported
 * through AppActivity.sendCallbackResult as "ok$" plus the path, or as "cancel". When `pickType`
 * is 2, the URI goes straight to `multiCallback` or `singleCallback` instead. The Activity
 * finishes itself once it has answered.
 */
package com.draneren.qkds.huawei;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TakePhoto extends Activity {
	/**
	 * Static, so it keeps counting across instances within the process. Each save with `pickType`
	 * 1 uses then increments it: qz1.jpg, then qz2.jpg.
	 */
	private static int fileIndex = 1;
	/**
	 * Set by other code; used only when `pickType` is 2. `multiCallback` is preferred when both
	 * are set, and each is nulled after one answer so it is never called twice.
	 */
	public ValueCallback<Uri> singleCallback = null;
	public ValueCallback<Uri[]> multiCallback;

	/**
	 * Read from the "type" extra in onCreate. 1 gives numbered output files, 2 gives chooser mode,
	 * and any other value (default 0) crops and overwrites temp.jpg.
	 */
	private int pickType = 0;

	/**
	 * The initializer calls generateFileName once per instance, so every camera launch from this
	 * Activity targets the same file in the app's cache directory.
	 */
	File captureFile = new File(Environment.getExternalStorageDirectory() + "/" + AppActivity.appDirName + "/" + "cache", generateFileName());
	// 拍摄的图片文件不会删除

	private String generateFileName() {
		Date date = new Date(System.currentTimeMillis());
		// Quoted text is literal, so the name is IMG_ followed by the local date and time, digits
		// only, and then ".jpg".
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}

	public static Uri toShareUri(Context context, File file) {
		if (context == null || file == null) {
			throw new NullPointerException();
		}
		Uri uri = null;
		if (Build.VERSION.SDK_INT >= 24) {
			uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
		} else {
			uri = Uri.fromFile(file);
		}
		return uri;
	}

	/**
	 * Entry i holds {type, callbackID} for request code 1000000 + i. Type "1" is camera, "2" is
	 * album and "3" is crop. Entries are only appended, so codes stay distinct: camera followed by
	 * crop uses 1000000 and then 1000001.
	 */
	private ArrayList<String[]> selectionArray = new ArrayList<>();

	/**
	 * EXTRA_OUTPUT tells the camera to write the full image to `captureFile`. The result comes
	 * back as type 1.
	 */
	private void startCamera(String callbackID) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra("camerasensortype", 2);
		intent.putExtra("autofocus", true);
		intent.putExtra("fullScreen", false);
		intent.putExtra("showActionIcons", false);
		int requestCode = 1000000;
		intent.putExtra(MediaStore.EXTRA_OUTPUT, toShareUri(this.getBaseContext(), captureFile));

		requestCode += selectionArray.size();
		selectionArray.add(new String[]{"1", callbackID});
		this.startActivityForResult(intent, requestCode);
	}

	/**
	 * Starts the gallery picker over external images. The chosen image's URI comes back in the
	 * result's data as type 2.
	 */
	private void startPic(String callbackID) {
		Intent getAlbum = new Intent(Intent.ACTION_PICK, null)
				.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		int requestCode = 1000000;
		requestCode += selectionArray.size();
		selectionArray.add(new String[]{"2", callbackID});
		this.startActivityForResult(getAlbum, requestCode);
	}

	/**
	 * Asks for a square crop of `imgUri`, scaled to cropSize by cropSize and written as JPEG to
	 * cache/small.jpg. The URI read/write flags let the crop activity open the input.
	 * `cropOutputUri` is kept so case 3 can read the output.
	 */
	private void startCrop(String callbackID, Uri imgUri, int cropSize) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		intent.setDataAndType(imgUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", cropSize);
		intent.putExtra("outputY", cropSize);
		intent.putExtra("noFaceDetection", true);
		cropOutputUri = Uri.parse("file://" + Environment.getExternalStorageDirectory() + "/" + AppActivity.appDirName + "/" + "cache/small.jpg");
		intent.putExtra("output", cropOutputUri);
		intent.putExtra("outputFormat",
				Bitmap.CompressFormat.JPEG.toString());

		int requestCode = 1000000;
		requestCode += selectionArray.size();
		selectionArray.add(new String[]{"3", callbackID});
		this.startActivityForResult(intent, requestCode);
	}

	Uri cropOutputUri = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Request codes below 1000000 are not this Activity's and are ignored.
		if (requestCode >= 1000000) {
			int select = requestCode - 1000000;
			if (select < selectionArray.size()) {
				String[] selection = selectionArray.get(select);
				int type = Integer.parseInt(selection[0]);
				String currentID = selection[1];
				switch (type) {
					case 1:
						if (resultCode == Activity.RESULT_OK) {
							// In chooser mode the picked URI is returned as is, with no crop. A camera that
							// wrote to EXTRA_OUTPUT may return no URI, so the capture file's is used then.
							if (pickType != 2) {
								startCrop(currentID, toShareUri(this.getBaseContext(), captureFile), 224);
							} else {
								Uri picked = intent != null && intent.getData() != null ? intent.getData() : toShareUri(this.getBaseContext(), captureFile);

								if (multiCallback != null) {
									Uri[] result = new Uri[1];
									result[0] = picked;
									multiCallback.onReceiveValue(result);
									multiCallback = null;
								} else if (singleCallback != null) {
									singleCallback.onReceiveValue(picked);
									singleCallback = null;
								}
								this.finish();
							}
						} else {
							// Cancel in chooser mode answers the waiting callback, as for the album.
							if (pickType != 2) {
								AppActivity.sendCallbackResult(currentID, "cancel");
							} else if (multiCallback != null) {
								multiCallback.onReceiveValue(new Uri[]{Uri.parse("")});
								multiCallback = null;
							} else if (singleCallback != null) {
								singleCallback.onReceiveValue(Uri.parse(""));
								singleCallback = null;
							}
							this.finish();
						}
						break;
					case 2:
						if (resultCode == Activity.RESULT_OK && intent != null) {
							if (pickType != 2) {
								// Crops the album image in place of the captured file, with the
								// same 224-pixel size.
								startCrop(currentID, intent.getData(), 224);
							} else {
								String filePaths = intent.getDataString();
								if (multiCallback != null) {
									Uri[] result = new Uri[1];
									result[0] = Uri.parse(filePaths);
									multiCallback.onReceiveValue(result);
									multiCallback = null;
								} else if (singleCallback != null) {
									singleCallback.onReceiveValue(intent.getData());
									singleCallback = null;
								}
								this.finish();
							}
						} else {
							if (pickType != 2) {
								AppActivity.sendCallbackResult(currentID, "cancel");
							} else {
								if (multiCallback != null) {
									Uri[] result = new Uri[1];
									result[0] = Uri.parse("");
									multiCallback.onReceiveValue(result);
									multiCallback = null;
								} else if (singleCallback != null) {
									singleCallback.onReceiveValue(Uri.parse(""));
									singleCallback = null;
								}
							}
							this.finish();
						}
						break;
					case 3:
						if (resultCode == Activity.RESULT_OK && intent != null) {
							Bitmap bitmapLocalSelected = null;
							try {
								// Only a successful read clears `cropOutputUri`. Any exception
								// leaves the bitmap null, so the fallback below is tried.
								if (cropOutputUri != null) {
									InputStream cropInput = this.getContentResolver().openInputStream(cropOutputUri);
									bitmapLocalSelected = BitmapFactory.decodeStream(cropInput);
									cropInput.close();
									cropOutputUri = null;
								}
							} catch (Exception e) {
								bitmapLocalSelected = null;
								e.printStackTrace();
							}

							// fall back to the path returned by the crop activity
							if (bitmapLocalSelected == null) {
								Uri uri = intent.getData();
								if (uri != null) {
									BitmapFactory.Options options = new BitmapFactory.Options();
									// No bounds-only pass and a sample size of 1, so the image is
									// decoded at full size.
									options.inJustDecodeBounds = false;
									options.inSampleSize = 1;

									String filePaths = uri.getPath();
									bitmapLocalSelected = BitmapFactory.decodeFile(filePaths, options);
								}
							}

							if (bitmapLocalSelected != null) {
								// store to file
								try {
									String resultFilePath = null;
									// Mode 1 writes a new numbered file each time, so earlier
									// results survive. Other modes overwrite cache/temp.jpg.
									if (pickType == 1) {
										resultFilePath = Environment.getExternalStorageDirectory() + "/" + AppActivity.appDirName + "/" + "cache/" + "qz" + fileIndex++ + ".jpg";
									} else {
										resultFilePath = Environment.getExternalStorageDirectory() + "/" + AppActivity.appDirName + "/" + "cache" + "/temp.jpg";
									}

									FileOutputStream fos = new FileOutputStream(resultFilePath);
									bitmapLocalSelected.compress(Bitmap.CompressFormat.JPEG, 90, fos);
									fos.close();
									// For example, "ok$" followed by the external storage root,
									// the app directory and /cache/qz1.jpg.
									String reply = "ok$" + resultFilePath;
									AppActivity.sendCallbackResult(currentID, reply);
									this.finish();
								} catch (Exception e) {
									e.printStackTrace();
									AppActivity.sendCallbackResult(currentID, "cancel");
									this.finish();
								}

								// Runs after finish() has only been requested, releasing the
								// bitmap's pixels whether or not saving succeeded.
								if (bitmapLocalSelected != null && !bitmapLocalSelected.isRecycled()) {
									bitmapLocalSelected.recycle();
									System.gc();
								}
							} else {
								AppActivity.sendCallbackResult(currentID, "cancel");
								this.finish();
							}
						} else {
							AppActivity.sendCallbackResult(currentID, "cancel");
							this.finish();
						}
						break;
				}
			} else {
				// A code past the recorded entries still answers something. Outside chooser mode,
				// "cancel" goes to the ID "contxt" plus the index. In chooser mode, the multi
				// callback gets an empty array or the single one gets the returned URI.
				if (pickType != 2) {
					AppActivity.sendCallbackResult("contxt" + select, "cancel");
				} else {
					if (multiCallback != null) {
						Uri[] result = new Uri[0];
						multiCallback.onReceiveValue(result);
						multiCallback = null;
					} else if (singleCallback != null) {
						singleCallback.onReceiveValue(intent != null ? intent.getData() : null);
						singleCallback = null;
					}
					this.finish();
				}
			}
		}
	}

	/**
	 * `type` is read before any request starts, so results are handled in the right mode. If both
	 * start keys are present, the camera wins; if neither is, nothing is launched.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle.containsKey("type")) {
			pickType = bundle.getInt("type");
		}
		// 根据回调请求做不同的处理
		if (bundle.containsKey("startCameraPicCut")) {
			startCamera(bundle.getString("startCameraPicCut"));
		} else if (bundle.containsKey("startImageCaptrue")) {
			startPic(bundle.getString("startImageCaptrue"));
		}
	}
}
