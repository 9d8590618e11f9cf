/*
 * Background service that polls the server for messages and raises a status-bar notification when
 * new ones appear. Each start command recreates a Timer whose task, first after 30 seconds and
 * then every 5 minutes, sends an asynchronous GET to the messages endpoint. The callback parses
 * the reply, compares it with the list cached in CachingManager, notifies, and replaces the cache
 * when the reply is non-empty. The tab id and label from the latest start intent are kept in
 * fields and placed in the notification's intent, so tapping it opens MessageView for that tab.
 * onDestroy cancels the timer, and binding returns a LocalBinder that hands back the service.
 */
package com.prisalor.api;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.prisalor.layout.R;
import com.prisalor.layout.views.MessageView;
import com.prisalor.model.MessageItem;
import com.prisalor.utils.JsonParserUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Service used for handling messages updates. 
 *
 */
public class MessagesService extends Service {
    /**
     * Tab identity from the most recent start intent; -1 means none was given. Both fields are
     * read each time a notification is built.
     */
    private long tabId;
    private String tabLabel;

    public MessagesService() {
    	tabId = -1;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
    	// A sticky service that is restarted can receive a null intent; in that case nothing is
    	// scheduled and the tab fields stay as they are.
    	if(intent != null)  {
    		// This runs before the tab fields are set, but the first poll waits 30 seconds, so the
    		// fields are assigned before any notification is built.
    		startAppService();
    		tabId = intent.getLongExtra(AppConstants.TAB_ID, -1);
    		tabLabel = intent.getStringExtra(AppConstants.TAB_LABEL);
    	}
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops further runs of the polling task; without it the Timer's non-daemon
        // thread would keep polling after the service is gone.
        if (pushNotificationTimer != null) {
            pushNotificationTimer.cancel();
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return mBinder;
    }

    ///////////////////////////////////////////////////////////////////////////
    // LOCAL VARIABLES
	private final int PUSH_NOTIFICATIONS_PERIOD = 300000;// 5 minutes
    private final int PUSH_NOTIFICATIONS_PERIOD_DELAY = 30000;// 30 seconds
    
    private Timer pushNotificationTimer;

    ///////////////////////////////////////////////////////////////////////////
    // SERVICE LOGIC
    private final IBinder mBinder = new LocalBinder();

    /**
     * Local binding only: clients in the same process get the service object directly through
     * getService.
     */
    public class LocalBinder extends Binder {
    	MessagesService getService() {
            return MessagesService.this;
        }
    }
    
    /*
     * This timer runs in a background and periodically checks for new messages
     */    
    private void startAppService() {
        // Every start command reaches here, so the old timer is cancelled to keep only one polling
        // schedule running.
        if (pushNotificationTimer != null) {
            pushNotificationTimer.cancel();
        }
        pushNotificationTimer = new Timer();
        // Fixed-delay scheduling: the first run comes 30,000 ms after start, and each later run
        // comes 300,000 ms after the previous one actually ran.
        pushNotificationTimer.schedule(getUpdatePushNotificationsTask(), PUSH_NOTIFICATIONS_PERIOD_DELAY, PUSH_NOTIFICATIONS_PERIOD);
    }    
    
    private TimerTask getUpdatePushNotificationsTask() {
        return new TimerTask() {           
            @Override
            public void run() {
                // Catching everything keeps the Timer alive, because an exception escaping run
                // would end the Timer's thread and all future polls.
                try {
                    checkMessages();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };
    }
    
    private void checkMessages() {
    	// The request is asynchronous, so comparison and caching happen later in onResult, not in
    	// this method.
    	final AsyncCallback<String> callback = new AsyncCallback<String>() {                
            @Override
            public void onResult(final String json) {
            	final List<MessageItem> newItems = JsonParserUtils.parseMessages(json);
            	// This is read before checkMessagesOnNew overwrites the cache, so it still holds
            	// the previous poll's list.
            	final List<MessageItem> previousItems = CachingManager.instance().getMessagesList();
            	
            	checkMessagesOnNew(newItems, previousItems);
            }                    
        };
        
        AppHttpUtils.executeGetRequest(AppConstants.MESSAGES + "?app_code=" + CachingManager.instance().getAppCode(), callback);
    }
    
    /*
     * Compare previous downloaded messages items with actual values
     */
    private void checkMessagesOnNew(final List<MessageItem> newList, final List<MessageItem> oldList) {
    	// A null or empty reply does nothing and leaves the old cache untouched.
    	if(newList != null && newList.size() > 0) {
    		System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! newList.size()" + newList.size());
    		if(oldList != null && oldList.size() > 0) {
    			System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! oldList.size()" + oldList.size());
	    		// Notifies at most once per poll: the first item that is neither the "No messages"
	    		// placeholder nor already stored triggers one notification, then the loop breaks.
	    		for(final MessageItem item : newList) {
	    			if(item != null && !item.getTitle().contains("No messages") 
	    					&& !CachingManager.instance().isMessageStored(item)) {
	    				// exactly one new message: show its title
	    				if(oldList.size() + 1 == newList.size()) {	    					
	    					// Example: with 3 cached and 4 received, the title is shown; with 3
	    					// cached and 6 received, the body is empty. Only the counts are
	    					// compared, not which items changed.
	    					sendNotification(getString(R.string.push_notification_coming), item.getTitle());
	    				} else {
	    					sendNotification(getString(R.string.push_notification_coming), "");
	    				}
	    				break;	    				
	    			}
	    		}
	    		// store new items
	    		CachingManager.instance().setMessagesList(newList);
	    	} else {
	    		// store new items
	    		CachingManager.instance().setMessagesList(newList);
	    		// With no cache, a single item is shown by its title unless it is the placeholder.
	    		// Two or more items give one notification with an empty body, and no placeholder
	    		// check is made.
	    		if(newList.size() == 1) {
	    			if(newList.get(0) != null && !newList.get(0).getTitle().contains("No messages")) {
	    				sendNotification(getString(R.string.push_notification_coming), newList.get(0) == null ? "" : newList.get(0).getTitle());
	    			}
	    		} else {
	    			sendNotification(getString(R.string.push_notification_coming), "");
	    		}
	    	}
    	}    	
    }
    
    /*
	 * Shows notification with custom text.
	 */
	private void sendNotification(final String title, final String body) {
		// A fixed id means each new notification replaces the previous one instead of stacking.
		final int NOTIFICATION_ID = 1;
		final Notification notification = getNotification(this.getApplicationContext(), R.drawable.icon_icon, title, body);
		final NotificationManager notificationManager = (NotificationManager) this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

		notificationManager.notify(NOTIFICATION_ID, notification);
	}
	
	/*
	 * Creates new notification with specified text.
	 */
	private Notification getNotification(final Context context, int notificationIcon, final String text, final String body) {
		final Notification notification = new Notification(notificationIcon, text, System.currentTimeMillis()); 
		// The notification is removed when the user taps it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		final Intent notificationIntent = new Intent(context, MessageView.class);
		// Carries the tab from the last start so that MessageView opens that tab.
		notificationIntent.putExtra(AppConstants.TAB_ID, tabId);
		notificationIntent.putExtra(AppConstants.TAB_LABEL, tabLabel);
		
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
		// extras, so the latest tab id and label always win.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);	
		notification.setLatestEventInfo(context, 
				text, 
				body, 
				contentIntent);
		
		return notification;
	}        
}
