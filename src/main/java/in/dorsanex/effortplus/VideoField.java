/*
 * Form widget for a video value. createView builds capture, pick, play and delete buttons, and
 * onViewBound dispatches on their tags after recording the tapped tag in settings. Capture and
 * pick both record a proposed media path on the item before starting an activity with the field's
 * view id as request code; onActivityResult then hands the returned uri to handlePickedVideo,
 * which checks size and MIME type, copies the file to that path and saves the item. updateView
 * chooses the visible buttons from the item's values, its static flag and the host's edit mode,
 * and onPermissionResult resumes capture once permissions are granted.
 */
package in.dorsanex.effortplus;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.siemens.R;

import java.io.File;

public class VideoField extends MediaCaptureActivity {
	
	public VideoField(Context context, FormController host, FormItem item) {
		super(context, host, item);
	}


	/**
	 * Asks for permissions when they are not yet granted; otherwise it goes straight to storage
	 * access and capture.
	 */
	private void startCaptureFlow() {
		
		// ask for the permissions first when they are missing
		if (!AppUtils.hasPermission(EffortProvider.CAMERA_PERMISSIONS, context)) {
			
			// The tag is stored on the host so that onPermissionResult knows capture should
			// resume.
			requestPermissions("capture_button");

		} else {

			// Without storage access the flow stops here and no capture starts.
			if (!AppUtils.ensureStorageAccess(context, true)) {
				return;
			}

			launchVideoCapture();
		}
	}

	private void launchVideoCapture() {
		AppUtils.prepareMediaStorage(context.getApplicationContext());

		// The proposed path is recorded before the camera starts, so the result handler has a
		// target to copy into.
		prepareVideoFile();

		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		host.getHostActivity().startActivityForResult(intent, item.getViewId());
	}
	
	
	private void launchVideoPick() {
		AppUtils.prepareMediaStorage(host.getApplicationContext());

		prepareVideoFile();

		// The chooser lets the user pick any app that returns video; its result comes back through
		// the same request code and handler as capture.
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.setType("video/*");
		host.getHostActivity().startActivityForResult(Intent.createChooser(i, "Pick video from"), item.getViewId());
	}
	

	
	private void requestPermissions(String permissionType) {

		host.setLastButtonTag(permissionType);

		String [] permissions;
		// READ_EXTERNAL_STORAGE exists from API 16 on
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			permissions = new String[] { Manifest.permission.CAMERA,
					Manifest.permission.WRITE_EXTERNAL_STORAGE };
		} else {
			permissions = new String[] { Manifest.permission.CAMERA,
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.READ_EXTERNAL_STORAGE};
		}
		// The field's view id is the request code, the same value used for the activity results.
		ActivityCompat.requestPermissions(host.getHostActivity(), permissions, item.getViewId());
	}

	/**
	 * Creates any missing parent folders of the video path, then marks the item captured and saves
	 * the path on it, so handlePickedVideo knows where to copy.
	 */
	private void prepareVideoFile() {
		String mediaPath = AppUtils.getVideoFilePath(context);
		File mediaFile = new File(mediaPath);
		File mediaFolders = new File(mediaFile.getParent());
		if (!mediaFolders.exists()) {
			mediaFolders.mkdirs();
		}
		item.setCaptured(true);
		item.setProposedMediaPath(mediaPath);
		item.saveItem(host.getDatabase());
	}
	
	
	/**
	 * Only content uris are handled; a null uri or any other scheme returns false. The query reads
	 * the file path, MIME type and size; an empty path, an oversize pick, an empty MIME type or
	 * any exception returns false, and the cursor is closed in every case.
	 */
	private boolean handlePickedVideo(Uri uri) {
		SettingsStore settings = SettingsStore.getInstance(host.getApplicationContext());
		if (uri == null) return false;

		if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) return false;

		// a content uri: copy the file it points to

		Cursor c = null;
		try {
			// Get the cursor
			c = context.getContentResolver().query(uri,
					new String[] { MediaStore.Images.Media.DATA,
							MediaStore.Video.Media.MIME_TYPE,
							MediaStore.Video.Media.SIZE}, null, null, null);
			c.moveToFirst();

			if(TextUtils.isEmpty(c.getString(0))){
				return false;
			}
			else{
				// The limit is in megabytes, default 20, and applies only when the last tapped
				// button was pick: 20 becomes 20 × 1024 × 1024 = 20971520 bytes, so a
				// 25000000-byte file is rejected.
				int fileSizeFromServer = settings.getInt("pickVideoFileSizeRestriction", 20);
				String performedAction = settings.getStringOr("actionPerfomedOnVideo", "");
				if("pick_button".equalsIgnoreCase(performedAction) &&  (Long.parseLong(c.getString(2))>fileSizeFromServer*1024*1024)){
					Toast.makeText(context, "File size exceeds,should be less than or equal to "+fileSizeFromServer+" MB.", Toast.LENGTH_LONG).show();
					return false;
				}
				if(TextUtils.isEmpty(c.getString(1))){
					Toast.makeText(context, "MimeType is Empty", Toast.LENGTH_LONG).show();
					return false;
				}
				else{
					// The item's local value is pointed at the copy, not at the source path.
					AppUtils.copyFileToPath(context, c.getString(0),
							item.getProposedMediaPath());

					item.setLocalValue(item.getProposedMediaPath());
					item.setMimeType(c.getString(1));
					item.setError(null);
					item.saveItem(host.getDatabase());
				}
			}
		} catch (Exception e) {
			return false;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return true;
	}
	
	
	
	/**
	 * Plays the local copy in an external viewer; an empty local value or a missing file only
	 * shows a message.
	 */
	private void playVideo(){
		if(item.isLocalValueEmpty()){
			Toast.makeText(context, "Oops! There is no video to view.", Toast.LENGTH_LONG).show();
			return;
		}
		File v = new File(item.getLocalValue());
		if(!v.exists()){
			Toast.makeText(context, "Oops! There is no video at "+ item.getLocalValue() + ".", Toast.LENGTH_LONG).show();
			return;
		}
		String mField_path = item.getLocalValue();
		System.out.println("mField_path: " + mField_path);
		Uri uri;
		Intent i = new Intent();
		i.setAction(Intent.ACTION_VIEW);
		// From Android N on, file uris cannot be handed to other apps, so a FileProvider content
		// uri is used with read and write grants; the authority must match the app's declared
		// provider.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			uri = FileProvider.getUriForFile(context,
					"in.dorsanex.siemens.fileprovider",v);
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}
		else {
			uri = Uri.fromFile(v);
		}
		i.setDataAndType(uri, item.getMimeType());
		
		
		// Check if an app exists to view the selected video
		if (i.resolveActivity(context.getPackageManager()) != null) {
			context.startActivity(i);
		} 
		// If no app exists to view video show error msg
		else {
			Toast.makeText(context, "Oops! No app found to view videos.", Toast.LENGTH_LONG).show();
		}
	}
	
	
	
	@Override public View createView() {
		
		LinearLayout widgetLayout = new LinearLayout(context);
		item.applyViewTags(widgetLayout, "video_field_layout");
		LinearLayout.LayoutParams buttonLayout;
		
		// With unsaved changes the buttons share one horizontal row at equal weight; otherwise
		// each takes the full width in a vertical stack.
		if (host.hasUnsavedChanges()) {
			buttonLayout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
			widgetLayout.setOrientation(LinearLayout.HORIZONTAL);
		} else {
			buttonLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			widgetLayout.setOrientation(LinearLayout.VERTICAL);
		}
		// These tag strings are the ones onViewBound and updateView look up, so they must stay in
		// step.
		addButton(widgetLayout, buttonLayout, "capture_button", "CAPTURE");
		addButton(widgetLayout, buttonLayout, "pick_button", "PICK");
		addButton(widgetLayout, buttonLayout, "play_button", "PLAY");
		addButton(widgetLayout, buttonLayout, "delete_button", "DELETE");
		
		updateView(widgetLayout);
		
		return widgetLayout;
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Any result other than RESULT_OK is ignored.
		if (resultCode == Activity.RESULT_OK) {
			if (intent == null) {
				// the result came back without data
				Toast.makeText(context, "No file found at " + item.getProposedMediaPath(), Toast.LENGTH_LONG).show();
				return;
			}
			
			Uri video = intent.getData();
			// Capture and pick results both go through handlePickedVideo; on failure the user is
			// told to pick from another source.
			if (handlePickedVideo(video)) {
				View currentView = host.getItemView(item);
				updateView(currentView);
			} else {
				Toast.makeText(context, context.getString(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
			}
			return;
		}
	}

	@Override public void onViewBound( final View v ){
		super.onViewBound(v);
		String localViewTag = (String)v.getTag();
		SettingsStore settings = SettingsStore.getInstance(context);
		// The tag is saved before dispatch because handlePickedVideo reads it later to decide
		// whether the pick size limit applies.
		settings.setSetting("actionPerfomedOnVideo", localViewTag);
		if("capture_button".equalsIgnoreCase(localViewTag)){
			startCaptureFlow();
		}
		else if("pick_button".equalsIgnoreCase(localViewTag)){
			launchVideoPick();
		}
		else if("play_button".equalsIgnoreCase(localViewTag)){
			// The play button is relabelled Download when there is no local copy, so the same tag
			// then downloads instead of playing.
			if("Download".equalsIgnoreCase(getViewText(v))){
				downloadMedia();
			}
			else{
				playVideo();
			}
		}
		else if("delete_button".equalsIgnoreCase(localViewTag)){
			deleteMedia();
		}
		else if("download_button".equalsIgnoreCase(localViewTag)){
			downloadMedia();
		}

	}
	@Override
	public void onPermissionResult(int requestCode, String[] permissions, int[] result) {
		// An empty result array, which Android delivers when the request is interrupted, is
		// treated as a denial.
		if (result.length == 0){
			Toast.makeText(context, "Permissions denied. Cannot continue.", Toast.LENGTH_LONG).show();
			return;
		}
		for (int r : result) {
			if (r == PackageManager.PERMISSION_DENIED) {
				Toast.makeText(context,
						"App needs the requested permissions to continue.", Toast.LENGTH_LONG).show();
				return;
			}
		}
		// Only capture resumes here; pick asks for no permissions.
		if ("capture_button".equalsIgnoreCase(host.getLastButtonTag())) {
			startCaptureFlow();
		}
	}

	@Override public void updateView(View v) {
		super.updateView(v);
		if(v == null) {return;}
		
		Button captureButton = (Button)v.findViewWithTag("capture_button");
		Button pickButton = (Button)v.findViewWithTag("pick_button");
		Button playButton = (Button)v.findViewWithTag("play_button");
		Button deleteButton = (Button)v.findViewWithTag("delete_button");
		
		// Static items are restored before the visibility checks, and a Download-labelled play
		// button with no local value triggers updateMediaPath.
		if(item.isStaticField()){
			restoreFromAutoCopy();
		}
		
		if(item.isLocalValueEmpty() && "Download".equalsIgnoreCase(getViewText(playButton))){
			updateMediaPath();
		}
		
		
		// With no remote or local value: in edit mode a static item shows only play, labelled
		// Download when there is no local copy, while other items show capture and, if gallery
		// picking is allowed, pick. Outside edit mode capture and pick are hidden. Non-static
		// items hide play and delete in both cases.
		if (item.isBlankRemoteAndLocal()) {
			
			if (host.isInEditMode()) {
				if(item.isStaticField()){
					captureButton.setVisibility(Button.GONE);
					pickButton.setVisibility(Button.GONE);
					if(item.isLocalValueEmpty()){
						playButton.setText("Download");
					}
					else{
                    	playButton.setText("PLAY");
                    }
					playButton.setVisibility(Button.VISIBLE);
					// Inside this static-item branch the expression resolves to GONE.
					deleteButton.setVisibility(item.isStaticField()?Button.GONE:host.isInEditMode()?Button.VISIBLE:Button.GONE);
				}
				else{
					captureButton.setVisibility(Button.VISIBLE);
					pickButton.setVisibility(item.isCanPickFromGallery()?Button.VISIBLE:Button.GONE);
				}
			} else {
				captureButton.setVisibility(Button.GONE);
				pickButton.setVisibility(Button.GONE);
			}
			if(!item.isStaticField()){
				playButton.setVisibility(Button.GONE);
				deleteButton.setVisibility(Button.GONE);
			}
		} else {
			// With a value present, capture and pick are hidden and play is shown, labelled
			// Download while there is no local copy; delete shows only for non-static items in
			// edit mode.
			captureButton.setVisibility(Button.GONE);
			pickButton.setVisibility(Button.GONE);
			if(item.isLocalValueEmpty()){
				playButton.setText("Download");
			}
			else{
            	playButton.setText("PLAY");
            }
			playButton.setVisibility(Button.VISIBLE);

			deleteButton.setVisibility(item.isStaticField()?Button.GONE:host.isInEditMode()?Button.VISIBLE:Button.GONE);
		}
		
		// Play stays enabled so a read-only item can still be viewed or downloaded; the other
		// buttons follow isEditableItem.
		host.setViewEnabled(captureButton, item.isEditableItem());
		host.setViewEnabled(pickButton, item.isEditableItem());
		host.setViewEnabled(playButton, true);
		host.setViewEnabled(deleteButton, item.isEditableItem());
	}
}
