/*
 * Screen that fetches a photo-request setup from the server, shows its background, button look and
 * description, and lets the user email a camera shot or a gallery image to the configured address.
 * On create, loadData checks the cache for a background drawable. If there is none, a background
 * task fetches and parses JSON, caches the parsed item and decoded drawables, and then
 * setBackgrounds applies them on the UI thread. The button opens a dialog whose choices launch the
 * camera or a content chooser for a result. onActivityResult turns the returned file or content
 * URI into a file and hands it to email, which starts a send chooser.
 */
package com.prisalor.layout.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prisalor.api.AppConstants;
import com.prisalor.api.AppHttpUtils;
import android.util.Base64;
import com.prisalor.api.CachingManager;
import com.prisalor.layout.R;
import com.prisalor.model.EmailPhotoItem;
import com.prisalor.utils.ImageUtils;
import com.prisalor.utils.JsonParserUtils;
import com.prisalor.utils.StringUtils;
import com.prisalor.utils.ViewUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Email Photo View.
 */
public class EmailPhotoView extends CommonView {

	/**
	 * File name under the external storage root. It is both the camera output target and, once the
	 * result returns, the attachment, so both places must build the same path.
	 */
	private static final String EMAIL_PHOTO_IMAGE = "email_photo_image.jpg";
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; they must
	 * stay distinct.
	 */
	private static final int PHOTO_WAS_SELECTED = 1;
	private static final int PICTURE_WAS_SELECTED = 2;

	
	private Button emailPhotoButton;
	private TextView emailPhotoTextView;
	private ImageView testImage; 
	/**
	 * Static, so the last parsed item outlives this activity instance. setBackgrounds reads its
	 * description, and onActivityResult refreshes it from the cache.
	 */
	private static EmailPhotoItem info;
	/**
	 * Set by loadData to whether the cached background drawable is still reachable; false forces a
	 * network load.
	 */
	private boolean isEmailPhotoBgStored;
	
	//Keep request too and stop loading if user moved to other tab.
	private AsyncTask<Void, Void, Void> loadDataTask;
	
	/**
	 * Camera output file, set only when external storage is mounted.
	 */
	private File photoImage;
	private String selectedImagePath;
	
	/* (non-Javadoc)
	 * @see com.prisalor.layout.views.CommonView#getLayoutId()
	 */
	@Override
	protected int getLayoutId() {
		return R.layout.email_photo_layout;
	}
	

	/**
	 * Cancels the load only while it is running and not already cancelled. It also hides the
	 * progress bar, because a cancelled AsyncTask skips onPostExecute, which would otherwise have
	 * hidden it.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (loadDataTask != null && loadDataTask.getStatus().equals(AsyncTask.Status.RUNNING)
				&& !loadDataTask.isCancelled()){
			loadDataTask.cancel(true);
			stopProgressBar();
		}
	}

	/**
	 * Reloads only when onStop cancelled the previous task; a task that finished normally is not
	 * cancelled, so nothing is refetched.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (loadDataTask != null && loadDataTask.isCancelled()) {
			loadData();
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views and listeners must exist before loadData, because the cached branch calls
		// setBackgrounds synchronously, and that touches the button and the text view.
		initViews();
		initListeners();
		loadData();
	}
	
	private void loadData(){
		// The drawable is held through a WeakReference, so the cache may have dropped it even when
		// the reference object exists. Both must be non-null to skip the network.
		isEmailPhotoBgStored = (cacher().getEmailPhotoBackgroundRef() != null
				&& cacher().getEmailPhotoBackgroundRef().get() != null);
		if (!isEmailPhotoBgStored){
			showProgressBar();
			loadDataTask = new AsyncTask<Void, Void, Void>(){

				// Runs off the UI thread, so it only fetches, parses and caches; no views are
				// touched here.
				@Override
				protected Void doInBackground(Void... params) {
					//load json data.
					String jsonData = AppHttpUtils.executeGetSyncRequest(
							AppConstants.EMAIL_PHOTO + "app_code="
									+ cacher().getAppCode());
					info = JsonParserUtils.parseEmailPhoto(jsonData);
					if (info != null){
						//cache data.
						cacher().setEmailPhotoInfo(info);
						//load image.
						if (info.getImage() != null){
							// The image field is Base64 text, decoded to bytes and turned into a
							// drawable from an in-memory stream.
							byte[] decodedImage = Base64.decode(info.getImage(), Base64.DEFAULT);
							Drawable bg = Drawable.createFromStream(new ByteArrayInputStream(decodedImage), "src");
							cacher().setEmailPhotoBackgroundRef(new WeakReference<Drawable>(bg));
						}						
						
						// The custom button comes in one of two forms. ImageUtils first tries to
						// read it as structured data, and a null result means the text is treated
						// as Base64 image bytes.
						if (info.getCustomButton() != null){
							
							// structured button data, otherwise a Base64 encoded image
							ImageUtils.ButtonData data = 
								ImageUtils.defineDrawableStructure(info.getCustomButton());
							
							if (data != null) {
								CachingManager.instance().setButtonData(data); 
							} else {							
								byte[] decodedImage = Base64.decode(info.getCustomButton(), Base64.DEFAULT);
								Drawable button = Drawable.createFromStream(new ByteArrayInputStream(decodedImage), "src");
								cacher().setButtonCustomBgRef(new WeakReference<Drawable>(button));
							}
						}
					}
					
					return null;
				}
				
				/* (non-Javadoc)
				 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
				 */
				@Override
				protected void onPostExecute(Void result) {
					// Runs on the UI thread after doInBackground, so view updates happen here. It
					// also runs when parsing gave null, in which case setBackgrounds falls back to
					// white and the default button style.
					super.onPostExecute(result);
					stopProgressBar();
					setBackgrounds();					
				}

			};
			
			loadDataTask.execute((Void)null);
		} else {
			//show only if cached data.
			setBackgrounds();
		}
	}
	
	/**
	 * Applies the cached drawables when their weak references still hold them, and otherwise a
	 * white background and the shared button style. The description text is replaced only when
	 * non-empty, so the layout's own text is kept otherwise.
	 */
	private void setBackgrounds(){
		
		LinearLayout layout = (LinearLayout)findViewById(R.id.email_photo_root);
		boolean isBgStored = (cacher().getEmailPhotoBackgroundRef() != null
				&& cacher().getEmailPhotoBackgroundRef().get() != null);
		if (isBgStored){
			layout.setBackgroundDrawable(cacher().getEmailPhotoBackgroundRef().get());		
		} else {
			layout.setBackgroundColor(Color.WHITE);
		}
		
		boolean isButtonBgStored = (cacher().getButtonCustomBgRef() != null
				&& cacher().getButtonCustomBgRef().get() != null);
		if (isButtonBgStored){
			emailPhotoButton.setBackgroundDrawable(cacher().getButtonCustomBgRef().get());			
		} else {
			setButtonStyle(emailPhotoButton);
		}
		
		if (info != null && StringUtils.isNotEmpty(info.getDescription())){
			emailPhotoTextView.setText(info.getDescription());
		}
	}
	
	private void initViews(){
		emailPhotoButton = (Button)findViewById(R.id.email_photo_button);
		// Default look, overwritten later by setBackgrounds.
		emailPhotoButton.setBackgroundResource(R.drawable.button_light_gray_src);
		emailPhotoTextView = (TextView)findViewById(R.id.email_photo_description);
		
	}
	
	private void initListeners(){
		emailPhotoButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				emailPhoto();						
			}
		});
		
	}
	
	private void emailPhoto(){
		// Builds a three-button dialog from an inflated layout; each button closes the dialog only
		// if it is still showing.
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		View view = ViewUtils.loadLayout(getApplicationContext(), R.layout.email_photo_dialog);
		alertBuilder.setView(view);
		alertBuilder.setMessage(R.string.choose_photo);		
		final AlertDialog dialog = alertBuilder.create();
		
				
		Button takePhotoButton = (Button)view.findViewById(R.id.take_photo_button);
		Button choseFromLibraryButton = (Button)view.findViewById(R.id.chose_from_library_button);
		Button cancelButton = (Button)view.findViewById(R.id.email_photo_cancel);

		takePhotoButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openStandardPhotoView();
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
		
		choseFromLibraryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				choseFromLibrary();
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
		
		dialog.show();
	             
	}
	
	private void choseFromLibrary(){
		Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The chooser lets the user pick any app that returns image content. The result arrives
        // with request code PICTURE_WAS_SELECTED and a content URI in the intent data.
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_image)),PICTURE_WAS_SELECTED);
	}
	
	/**
	 * The camera app writes the full image to the file passed as EXTRA_OUTPUT, so onActivityResult
	 * rebuilds the same path rather than reading the result intent. Without mounted external
	 * storage no file can be offered, and a toast is shown instead.
	 */
	private void openStandardPhotoView(){
		//put call out for take photo.
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			photoImage = 
				new File(Environment.getExternalStorageDirectory(), EMAIL_PHOTO_IMAGE);
		    i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoImage));
		    startActivityForResult(i, PHOTO_WAS_SELECTED);
		} else {
			Toast.makeText(getApplicationContext(), R.string.sdcard_missed, Toast.LENGTH_LONG).show();
		}
	   
	}
	
	/* (non-Javadoc)
	 * @see com.prisalor.layout.views.CommonView#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Acts only on a successful result with the parsed item cached, since the recipient,
		// subject and body come from it. A cancelled pick or shot, or a missing item, sends
		// nothing, and results for other request codes reach super only under the same condition.
		if (Activity.RESULT_OK == resultCode &&
				cacher().getEmailPhotoInfo() != null){
			info = cacher().getEmailPhotoInfo();   
		    switch (requestCode){
		      	case PHOTO_WAS_SELECTED:		         
		          File fileToSend = 
		        	  new File(Environment.getExternalStorageDirectory(), EMAIL_PHOTO_IMAGE);
		          email(getApplicationContext(), info.getEmail(), info.getSubject(), info.getDescription(), fileToSend);
		          break;
		        
		        case PICTURE_WAS_SELECTED :
		        	Uri selectedImageUri = intent.getData();
		            // The content URI is resolved to a filesystem path through the media store; a
		            // null path means no email is sent.
		            selectedImagePath = getPath(selectedImageUri);		           
		            if (selectedImagePath != null){
		            	 File picture=new File(selectedImagePath);		            	 
		            	 email(getApplicationContext(), info.getEmail(), info.getSubject(), info.getDescription(), picture);
		            }		           
		            break;  
		      
		      default :      
			        super.onActivityResult(requestCode, resultCode, intent);
					break; 
		    }
		}
    }
	
	 /**
	  * Queries the DATA column for the URI and returns the first row's value. It returns null when
	  * there is no cursor, the column is absent, or the cursor is empty.
	  */
	 private String getPath(Uri uri) {
	        String[] projection = { MediaStore.Images.Media.DATA };
	        Cursor cursor = managedQuery(uri, projection, null, null, null);
	        
	        if(cursor!=null) {
	            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
	            if (column_index >= 0 && cursor.moveToFirst()) {
	            	return cursor.getString(column_index);
	            }
	        }
	         
	        return null;
	    }
	
	
	/**
	 * Sends one attachment through ACTION_SEND_MULTIPLE, as a one-element URI list under
	 * EXTRA_STREAM. The recipient goes in as a single-element array because EXTRA_EMAIL expects a
	 * String array.
	 */
	private void email(Context context, String emailTo, String subject, String emailText,
			File fileToSend) {        

	    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
	    emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	    
	    emailIntent.setType("plain/text");
	    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { emailTo });
	    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
	    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailText);
	    
	    ArrayList<Uri> uris = new ArrayList<Uri>();
	    Uri fileUri = Uri.fromFile(fileToSend);

	    uris.add(fileUri);
	    emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

	    startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.send_email))); 
	    
	}

}
