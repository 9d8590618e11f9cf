/*
 * Shows one fan wall thread, either the root comments or the replies to one comment, picked by the
 * parent id in the launching intent. loadData fetches the thread in the background and caches an
 * optional Base64 background. On the main thread the background is applied and the list filled,
 * and tapping a root comment opens this screen again for its replies. Posting starts from a
 * slide-in panel: a cached Twitter or Facebook login goes straight to the add-comment screen,
 * otherwise a login runs first and returns through onActivityResult or CustomAuthListener.
 */
package com.prisalor.layout.views;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.prisalor.api.AppConstants;
import com.prisalor.api.AppHttpUtils;
import android.util.Base64;
import com.prisalor.facebook.AsyncRequestListener;
import com.prisalor.facebook.LoginButton;
import com.prisalor.facebook.SessionEvents;
import com.prisalor.facebook.SessionStore;
import com.prisalor.layout.R;
import com.prisalor.layout.adapters.FallWallAdapter;
import com.prisalor.model.FanWallComment;
import com.prisalor.model.FanWallItem;
import com.prisalor.utils.JsonParserUtils;
import com.prisalor.utils.ViewUtils;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONObject;

public class FanWallView extends CommonView {

	/**
	 * Passed to LoginButton.init, so the Facebook login asks for these three permissions.
	 */
	protected static final String[] PERMISSIONS = new String[] {AppConstants.PUBLISH_PERMISSION, AppConstants.READ_PERMISSION, AppConstants.OFFLINE_PERMISSION };
	
	/**
	 * First item of the last fetch that parsed. It is written on the background thread, read in
	 * onPostExecute, and left unchanged by a fetch that yields nothing.
	 */
	protected FanWallItem info;
	/**
	 * Null for the root thread. It is reread on every load, sent as parent_id (the text "null" for
	 * the root) and passed to the add-comment screen so a new comment lands in this thread.
	 */
	protected String commentParentId;

	// views
	protected ViewGroup accountsContentView;
	protected Button addViaFacebook;
	protected Button addViaTwitter;
	protected ImageButton chooseAccountsButton;
	protected Button cancelAccountsButton;
	protected ListView commentsListView;
	protected LoginButton logoutFacebookButton;
	
	// facebook
	protected Facebook mFacebook;
	
	// load data
	protected AsyncTask<Void, Void, Void> loadDataTask;

	protected int getLayoutId() {
		return R.layout.fan_wall_layout;
	}

	@Override
    protected void onStop() {
		super.onStop();
		
		// A cancelled task skips onPostExecute, so the progress bar is stopped here or it would
		// stay up.
		if (loadDataTask != null && loadDataTask.getStatus().equals(AsyncTask.Status.RUNNING)
				&& !loadDataTask.isCancelled()) {
			loadDataTask.cancel(true);
			stopProgressBar();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		
		initViews();
		initListeners();
		loadData();
	}
	
    @Override
    protected void onRestart() {
    	super.onRestart();
    	
    	// Reloads on every return to the front, so replies posted from a child screen appear.
    	loadData();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Dispatch goes by resultCode as set by TwitterLoginView and FanAddCommentsView; any other
		// code goes to the parent class.
		if (AppConstants.TWITTER_LOGIN_SELECTED == resultCode) {
			addComment(false);
		} else if (AppConstants.TWITTER_LOGIN_FAILURE == resultCode) {
			ViewUtils.showShortToast(getApplicationContext(), R.string.twitter_login_failure);
		} else if (AppConstants.FAN_COMMENT_ADD_SUCCESSFULLY == resultCode) {
			loadData();
		} else if (AppConstants.FAN_COMMENT_ADD_FAILURE == resultCode) {
			Toast.makeText(getApplicationContext(), R.string.comment_adding_failure, Toast.LENGTH_LONG).show();
		} else {	
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	protected void initViews() {
		accountsContentView = (ViewGroup) findViewById(R.id.choose_accounts_content);
		addViaFacebook = (Button) findViewById(R.id.add_via_facebook_button);
		addViaTwitter = (Button) findViewById(R.id.add_via_twitter_button);
		chooseAccountsButton = (ImageButton) findViewById(R.id.choose_login_account);
		cancelAccountsButton = (Button) findViewById(R.id.cancel_button);
		logoutFacebookButton = (LoginButton) findViewById(R.id.facebook_login_button);
        commentsListView = (ListView) findViewById(R.id.comments_list_view);	
        
        mFacebook = new Facebook();
        // Restoring the saved session before LoginButton.init lets an earlier Facebook login carry
        // over.
        SessionStore.restore(mFacebook, this);
        SessionEvents.addAuthListener(new CustomAuthListener());
        SessionEvents.addLogoutListener(new CustomLogoutListener());
        logoutFacebookButton.init(mFacebook, PERMISSIONS);
	}

	private void plugListView() {
		List<FanWallComment> comments = info.getComments();
		// With no comments no adapter is set, so the list keeps its earlier rows.
		if (!comments.isEmpty()) {
			boolean rootList = (commentParentId == null);
			final FallWallAdapter adapter = 
					new FallWallAdapter(getApplicationContext(), comments, R.layout.fan_wall_item_layout, rootList);
			commentsListView.setAdapter(adapter);
			// Only the root list opens threads; reply lists get no click listener, so nesting
			// stops one level down.
			if (rootList) {
				commentsListView.setOnItemClickListener(getOnItemClickListener());				
			}
		}
	}
	
	private AdapterView.OnItemClickListener getOnItemClickListener() {
		return new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View view, int index, long id) {
	    		FanWallComment comment = (FanWallComment) adapter.getAdapter().getItem(index);
	    		if (comment == null) {
	    			return;
	    		}
	    		// A fresh instance of this screen shows the tapped comment's replies. The tab id
	    		// is copied so the new screen loads and posts under the same tab.
	    		Intent intent = new Intent(getApplicationContext(), FanWallView.class);
	    		intent.putExtra(AppConstants.FAN_WALL_COMMENT_PARENT_ID, comment.getId());
	    		String tabId = getIntent().getStringExtra(AppConstants.TAB_SPECIAL_ID);
	    		intent.putExtra(AppConstants.TAB_SPECIAL_ID, tabId);
	    		
	    		startActivity(intent);
			}
		};
	}
	
	protected void initListeners() {
		chooseAccountsButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				openLoginAccountsDialog();
			}
		});
		
		cancelAccountsButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				closeLoginAccountsDialog();
			}
		});
		
		addViaTwitter.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Without saved Twitter data, TwitterLoginView runs first and onActivityResult
				// continues on TWITTER_LOGIN_SELECTED.
				if (cacher().hasTwitterData()) {
					addComment(false);
				} else {
					openTwitterLoginView();	
				}
				closeLoginAccountsDialog();
			}
		});
		
		addViaFacebook.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (cacher().hasFacebookData()) {
					addComment(true);
				} else {
					// Clicking the login button starts the Facebook login; on success
					// CustomAuthListener fetches the profile and then opens the comment screen.
					logoutFacebookButton.performClick();
				}
				closeLoginAccountsDialog();
			}
		});
	}
	
	private void openTwitterLoginView() {
		Intent intent = new Intent(getApplicationContext(), TwitterLoginView.class);
		startActivityForResult(intent, AppConstants.TWITTER_LOGIN_SELECTED);
	}
	
	private void addComment(boolean viaFacebook) {
		Intent intent = new Intent(getApplicationContext(), FanAddCommentsView.class);
		intent.putExtra(AppConstants.ADD_COMMENT_VIA_FACEBOOK, viaFacebook);
		String tabParam = getIntent().getStringExtra(AppConstants.TAB_SPECIAL_ID);
		intent.putExtra(AppConstants.FAN_WALL_COMMENT_PARENT_ID, commentParentId);
		intent.putExtra(AppConstants.TAB_SPECIAL_ID, tabParam);
		
		// onActivityResult turns a FAN_COMMENT_ADD_SUCCESSFULLY result into a reload and
		// FAN_COMMENT_ADD_FAILURE into a toast.
		startActivityForResult(intent, AppConstants.FAN_COMMENT_ADD_SUCCESSFULLY);
	}
	
	protected void loadData() {
		showProgressBar();
		// getExtras() is null for an intent with no extras, so the screen must be started with
		// extras.
		commentParentId = getIntent().getExtras().getString(AppConstants.FAN_WALL_COMMENT_PARENT_ID);
		
		loadDataTask = new AsyncTask<Void, Void, Void>() {
        	
        	protected Void doInBackground(Void... params) {
        		final String strUrl = "http://www.appbuilder.example/iphone/fan_wall.php?app_code=" + cacher().getAppCode()
        				+ "&parent_id=" + commentParentId;
        		String response = AppHttpUtils.executeGetSyncRequest(strUrl);
        		List<FanWallItem> infos = JsonParserUtils.parseFanWallData(response);
        		// On an empty or unparsable response, info keeps its old value, null on the first load.
        		if (infos == null || infos.size() == 0) {
        			return null;
        		}

        		info = infos.get(0);
        		// cache the image if it exists
				try {
					// Errors while decoding are swallowed, so a bad image never blocks the
					// comments.
					if (info.getImage() != null) {
						// The image arrives as Base64 text and is cached behind a weak reference,
						// which setBackgrounds checks before use.
						byte[] content = Base64.decode(info.getImage(), Base64.DEFAULT);
						Drawable image = Drawable.createFromStream(new ByteArrayInputStream(content), "src");
						cacher().setFanWallBackgroundRef(new WeakReference<Drawable>(image));
					}
				} catch (Throwable thr) {
					
				}
        		
        		return null;
        	}
		
        	protected void onPostExecute(Void result) {
        		super.onPostExecute(result);
		        stopProgressBar();
		        
		        // Runs even when the fetch failed, so a background cached earlier still shows.
		        setBackgrounds();
		        if (info != null) {
		        	plugListView();
		        }
        	}
		};

		loadDataTask.execute((Void) null);
	}
	
	private void setBackgrounds() {
		WeakReference<Drawable> ref = cacher().getFanWallBackgroundRef();
		// The garbage collector may clear the reference, leaving the layout's own background.
		if (ref != null && ref.get() != null) {
			findViewById(R.id.fan_wall_root_layout).setBackgroundDrawable(ref.get());	
		}
	}
	
	private void openLoginAccountsDialog() {
		// Plays the show animation only while the panel is hidden, so repeated taps don't restart
		// it.
		if (accountsContentView.getVisibility() == View.GONE) {
			accountsContentView.setVisibility(View.VISIBLE);
			Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), 
					R.anim.show_tell_friends_dialog);
			accountsContentView.startAnimation(animation);
		}
	}

	private void closeLoginAccountsDialog() {
		// Plays every time; ViewUtils.HideAnimationListener gets the panel for when the animation
		// ends.
		Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.hide_tell_friends_dialog);
		accountsContentView.startAnimation(animation);
		animation.setAnimationListener(new ViewUtils.HideAnimationListener(accountsContentView));
	}
	
	/*
	 * callbacks for session related events
	 */
	protected class CustomAuthListener implements SessionEvents.AuthListener {

		public void onAuthSucceed() {
			// Two Graph requests start at once, one to GRAPH_PATH_ME and one to a picture path.
			// For each result, the name and id are stored in the cache before the comment screen
			// opens. A null result shows the login failure toast instead.
			new AsyncFacebookRunner(mFacebook).request(AppConstants.GRAPH_PATH_ME, new AsyncRequestListener() {
				
				public void onComplete(JSONObject obj) {
					if (obj == null) {
						ViewUtils.showShortToast(getApplicationContext(), R.string.facebook_login_failure);
					} else {
						final String uid = obj.optString("id");
					    final String name = obj.optString("name");
					    cacher().setFacebookUserName(name);
					    cacher().setFacebookUID(uid);
					    
					    addComment(true);
					}
				}
			});
			
			new AsyncFacebookRunner(mFacebook).request("/" + 4294967295L + "/picture",
					new AsyncRequestListener() {
				
				public void onComplete(JSONObject obj) {
					if (obj == null) {
						ViewUtils.showShortToast(getApplicationContext(), R.string.facebook_login_failure);
					} else {
						final String uid = obj.optString("id");
					    final String name = obj.optString("name");
					    cacher().setFacebookUserName(name);
					    cacher().setFacebookUID(uid);
					    
					    addComment(true);
					}
					
				}
			});	
		}

		public void onAuthFail(String error) {}
	}
	
	protected class CustomLogoutListener implements SessionEvents.LogoutListener {

		public void onLogoutBegin() {}

		public void onLogoutFinish() {}
	}
}
