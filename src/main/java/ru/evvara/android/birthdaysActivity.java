/*
 * Shows the list of users whose birthday the informer server reports, and lets the user open a
 * profile, send a message, or toggle an alarm for a listed nick. onCreate starts a worker thread
 * that calls loadBirthdays, which reuses the static cachedLines or fetches them, parses the
 * tab-separated reply and fills birthdays; the result is posted back to the UI thread for
 * showBirthdayList. The search and send dialogs share the dialog field and store their kind and
 * nick as tags on their EditText, so onSaveInstanceState can save them and onCreate can reopen
 * them with the typed text through the static dialogText.
 */
package ru.evvara.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import ru.evvara.android.informer.R;

public class birthdaysActivity extends Activity {
    private Toast lastToast;
    private ProgressDialog progressDialog;
    /**
     * Static, so the server reply outlives activity recreation; it is cleared by onBackPressed and
     * onRefreshClick, which forces the next load to hit the network.
     */
    private static String[] cachedLines;    
    /**
     * Holds one HashMap per user with keys "name", "icon1" and "icon2"; it is the same list the
     * adapters display and the context menu reads.
     */
    private ArrayList birthdays;
    private AlertDialog dialog=null;
    /**
     * Text restored from saved state; the next dialog that is built takes it once and sets it back
     * to null.
     */
    private static String dialogText;
    private String today=null;
    private AppUtils httpClient;
    //Comparator class to compare birthdays by name
    static Comparator nameComparator = new Comparator() {
      public int compareByName(HashMap map1, HashMap map2) {
    	  Object name1 = map1.get("name");
          Object name2 = map2.get("name");
          return (name1!=null && name2!=null)? name1.toString().compareTo(name2.toString()):0;
      }
      public int compare(Object o1, Object o2) {
      	return compareByName((HashMap) o1, (HashMap) o2);
      }
    };
    
    /**
     * Builds the nick search dialog; the tags mark it as "searchUserDialog" with an empty nick so
     * onSaveInstanceState can record and restore it.
     */
    private void showSearchDialog(Activity activity) {    	
    	EditText input = new EditText(activity);
    	input.setId(R.id.EDIT_TEXT_ID);
    	input.setTag(R.id.EDIT_TEXT_TAG,"searchUserDialog");
    	input.setTag(R.id.EDIT_TEXT_NICK,"");
    	if (dialogText!=null) { input.setText(dialogText); dialogText = null; }
    	
    	//enter key
    	input.setOnKeyListener(new View.OnKeyListener() {
    	    public boolean onKey(View v, int keyCode, KeyEvent event) {
    	    	if ((event.getAction() == KeyEvent.ACTION_DOWN)&&(keyCode == KeyEvent.KEYCODE_ENTER)) {
    	    		// Only input of two or more characters is acted on; shorter input still closes
    	    		// the dialog below.
    	    		if (input.getText().toString().length()>1) openUserInfo(input.getText().toString()); 
    	    		if (dialog!=null&&dialog.isShowing()) dialog.dismiss();    	    		
    	    		return true;
    	    	} else {
    	    		return false;
    	    	}
    	    }
    	});
    	dialog = new AlertDialog.Builder(activity)
	    .setIcon(R.drawable.icon)
        .setTitle(getString(R.string.nick_info))
        .setMessage(getString(R.string.input_search))
        .setView(input)
        .setNeutralButton(getString(R.string.search), new DialogInterface.OnClickListener()
        {
	        @Override
	        public void onClick(DialogInterface dialog, int whichButton)
	        { 
	        if (input.getText().toString().length()>1) openUserInfo(input.getText().toString());
	        dialog.dismiss();
	            
	        }
        }).show();
    }
    
    /**
     * Same pattern as the search dialog, but the tags record "sendMessageDialog" and the target
     * nick, which onCreate needs to rebuild the dialog after recreation.
     */
    private void showSendDialog(Activity activity,final String nick) {    	
    	EditText input = new EditText(activity);
    	input.setId(R.id.EDIT_TEXT_ID);
    	input.setTag(R.id.EDIT_TEXT_TAG,"sendMessageDialog");
    	input.setTag(R.id.EDIT_TEXT_NICK,nick);
    	if (dialogText!=null) { input.setText(dialogText); dialogText = null; }
    	
    	//enter key
    	input.setOnKeyListener(new View.OnKeyListener() {
    	    public boolean onKey(View v, int keyCode, KeyEvent event) {
    	    	if ((event.getAction() == KeyEvent.ACTION_DOWN)&&(keyCode == KeyEvent.KEYCODE_ENTER)) {
    	    		if (input.getText().toString().length()>1) sendMessage(nick,input.getText().toString()); 
    	    		if (dialog!=null&&dialog.isShowing()) dialog.dismiss();    	    		
    	    		return true;
    	    	} else {
    	    		return false;
    	    	}
    	    }
    	});
    	dialog = new AlertDialog.Builder(activity)
	    .setIcon(R.drawable.icon)
        .setTitle(getString(R.string.send_message)+" "+nick)
        .setMessage(getString(R.string.input_message))
        .setView(input)
        .setNeutralButton(getString(R.string.send), new DialogInterface.OnClickListener()
        {
	        @Override
	        public void onClick(DialogInterface dialog, int whichButton)
	        { 
	        if (input.getText().toString().length()>1) sendMessage(nick,input.getText().toString());
	        dialog.dismiss();
	            
	        }
        }).show();
    }    

	/**
	 * Reads the stored login and password, sends the message on a worker thread and reports the
	 * server's answer as toasts; progressDialog must already exist, which onCreate guarantees.
	 */
	public void sendMessage(String nick, String message){
    	if (message.length()==0) return;
    	SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
    	String login = prefs.getString(getString(R.string.user_login), "");
        String password = prefs.getString(getString(R.string.user_password), "");
        // Without both credentials no request is made; the user only gets a toast asking to check
        // the options.
        if (login==null||password==null||login.length()==0||password.length()==0){
        	lastToast = Toast.makeText(getApplicationContext(), getString(R.string.nopass_check_options), Toast.LENGTH_LONG);
            lastToast.show();
        	return;
        }
        
        String encodedNick = null;
        String encodedLogin = null;
        String encodedMessage = null;
		try {
			// The password is lower-cased, passed through windows-1251 bytes and back, so
			// characters that encoding cannot hold are replaced, then hashed with md5; the other
			// fields are URL-encoded in the same charset.
			password = httpClient.md5(new String(password.toLowerCase(Locale.getDefault()).getBytes("windows-1251"),"windows-1251"));
			encodedNick = URLEncoder.encode(nick,"windows-1251");
			encodedLogin = URLEncoder.encode(login,"windows-1251");
			encodedMessage = URLEncoder.encode(message,"windows-1251");                	
		} catch (UnsupportedEncodingException e) {
			this.finish();
		} 
               
        progressDialog.setMessage(getString(R.string.sending));
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show(); 
        
        final String url = getString(R.string.mobile_informer_URL);
        // POST form fields: command "sendto", the informer id, login, hashed password, target nick
        // and text.
        final String body ="c=sendto&id="+getString(R.string.mobile_informer_GUID)+"&ul="+encodedLogin+"&up="+password+"&nt="+encodedNick+"&tt="+encodedMessage;    	
    	
    	final Handler handler = new Handler();
		Thread t = new Thread(new Runnable() {
		    public void run() {
		    	// The network call runs off the UI thread; its result is split into lines and
		    	// handed to the Handler, which was created on the UI thread, so the toasts and
		    	// dialog calls run there.
		    	final String[] lines = httpClient.sendRequest(getApplicationContext(), url, "POST", body, null).split("\n");
		        handler.post(new Runnable() {
		            public void run() {
		            	// A reply is accepted only when its first line starts with "REFRESH_TIME";
		            	// each later line is a tab-separated key and value.
		            	if (!lines[0].startsWith("ERR")&&lines[0].startsWith("REFRESH_TIME")){        		   	            		
		            		for (String line : lines) {
		            			String str[] = line.split("\t");
		            			if (str.length>0){
		            				if (str[0].startsWith("SERVER_STATUS")) {          					
			              	            		// A SERVER_STATUS value of 0 is reported as a
			              	            		// connection error.
			              	            		if (Integer.parseInt(str[1].trim())==0) {
			              	            			lastToast = Toast.makeText(getApplicationContext(), R.string.connect_error, Toast.LENGTH_LONG);
		              	            		    lastToast.show();	              	            			
			              	            		}
		              	            	}
			              	            if (str[0].startsWith("SEND_STATUS")) {
			              	            	// The SEND_STATUS value is shown to the user verbatim.
			              	            	lastToast = Toast.makeText(getApplicationContext(), str[1], Toast.LENGTH_LONG);
			              	            	lastToast.show();
			              	            }
		            			}		              	            	
		              	    }          	            
		            	}		            				
		                // Any exception while closing the progress dialog is ignored.
		                try {
		                	if (progressDialog.isShowing()) progressDialog.cancel();
		                } catch (Exception e) {
		                  //nothing
		                }
		            }
		        });
		    }
		});
		t.start();
    }
    
    public void openUserInfo(String nick){
	 	Intent intent = new Intent(this,userinfoActivity.class);
	    intent.setData(Uri.parse("view://user_nick/"+nick));
	    startActivity(intent);
    }
    
    //show birthday list
    public void showBirthdayList(){
    	// Fills the list from birthdays, or clears it and shows a connection error when there is
    	// nothing to show; the button caption always gets the TODAY value, which stays null if the
    	// reply had none.
    	Button rb =  (Button) findViewById(R.id.top_button);
    	ListView lv = (ListView) findViewById(R.id.top_list);
    	if (birthdays!=null&&!birthdays.isEmpty()){
    		for (int i=0;i<birthdays.size();i++){
    	    	HashMap item = (HashMap) birthdays.get(i);
    	    	// Replaces the placeholder strings put in by loadBirthdays with drawable ids,
    	    	// since SimpleAdapter binds these keys to image views.
    	    	item.put("icon1",R.drawable.icon_birthday);
                item.put("icon2",R.drawable.icon_empty);
                birthdays.set(i, item);
    		}    		
    		Collections.sort(birthdays, nameComparator);
    		SimpleAdapter adapter = new SimpleAdapter(
    				this, birthdays,
    				R.layout.list_item,
    				new String[] {"icon1", "name","icon2"}, 
    		        new int[] { R.id.img, R.id.text, R.id.right});
    		lv.setAdapter(adapter);
    		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    		//listener for touch on items in list
    		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){    			
    			@Override
    			public void onItemClick(AdapterView parent, View view, int position,	long id) {
    			LinearLayout elem = (LinearLayout)view;
    			// The nick is read from the second child of the row layout, the view bound to
    			// "name"; changing list_item's child order would break this.
    			TextView user = (TextView)elem.getChildAt(1);
    			String nick = user.getText().toString();
    			openUserInfo(nick);
    			} 
    			});
    	} else {
    		lv.setAdapter(null);
    		lastToast = Toast.makeText(this, R.string.connect_error, Toast.LENGTH_LONG);
    		lastToast.show();
    	}
    	rb.setText(getString(R.string.birthdays)+" "+today);
    }
    
    //runs in the loading thread
    public ArrayList loadBirthdays(){
    	// Runs on the worker thread and writes both birthdays and today; the caller assigns the
    	// result again on the UI thread before showing it.
    	String[] birth=null;
    	birthdays = new ArrayList();
    	String url = getString(R.string.mobile_informer_URL)+"?c=birthday&id="+getString(R.string.mobile_informer_GUID);
    	String[] lines = cachedLines;
    	if (lines==null) {
    		lines = httpClient.sendRequest(getApplicationContext(), url, "GET", null, null).split("\n");
    		cachedLines=lines;
    	}
        // Example reply lines: "REFRESH_TIME\t60", "SERVER_STATUS\t1", "TODAY\tX",
        // "BIRTH_LIST\tann bob" give today "X" and two items, ann and bob.
        if (!lines[0].startsWith("ERR")&&lines[0].startsWith("REFRESH_TIME")){
      	  boolean offline = false;
      	  for (String line : lines) {
      	    String str[] = line.split("\t");
      	    if (str.length>0){
      	      if (str[0].startsWith("SERVER_STATUS")) {
  	            	// Once a SERVER_STATUS of 0 is seen, later TODAY and BIRTH_LIST lines are
  	            	// ignored; lines before it are still taken.
  	            	if (Integer.parseInt(str[1].trim())==0) offline = true;      	    	
  	          }

              if (!offline&&str[0].startsWith("TODAY")) {
            	today = str[1];
              }
              if (!offline&&str[0].startsWith("BIRTH_LIST")) {              	            	
            	// BIRTH_LIST holds the nicks separated by single spaces.
            	birth = str[1].split(" ");
              }
      	    }
      	    }
        }
      	 if (birth!=null){
     		for(String user : birth) {
     			HashMap item = new HashMap();
     			// The map is added before it is filled; it is the same object, so the order makes
     			// no difference to the result.
     			birthdays.add(item);
     		    item.put("name",user);
     		    item.put("icon1","birthday");
     		    item.put("icon2","");     		         		    
     		}
     	}
       return birthdays;
    }
    public void onBackClick(View view){
    	this.finish();
    }
    
    @Override
    public void onBackPressed(){
    	// Clearing the cache on back means the next launch fetches fresh data instead of reusing
    	// this reply.
    	cachedLines = null;
    	super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {    
      // Static state is restored before anything reads it: cached lines make loadBirthdays skip
      // the network and dialogText is picked up by whichever dialog is reopened below.
      if (savedInstanceState!=null&&savedInstanceState.containsKey("birthdays"))      
        cachedLines = savedInstanceState.getStringArray("birthdays");      
      if (savedInstanceState!=null&&savedInstanceState.containsKey("dialog_text"))      
    	dialogText = savedInstanceState.getString("dialog_text");

      super.onCreate(savedInstanceState);
      setContentView(R.layout.birthdays);
      progressDialog = new ProgressDialog(this);
      // The loading spinner is shown only when a network fetch will happen; with cached lines the
      // list appears almost at once.
      if (cachedLines==null) {
    	progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
      }
      httpClient=new AppUtils();

      //init context menu for user list
      ListView lv = (ListView) findViewById(R.id.top_list); 
      lv.setOnCreateContextMenuListener(this);
      
      //init context menu for right button
      final TextView rb = (TextView) findViewById(R.id.top_button_menu);
      rb.setOnCreateContextMenuListener(this);
      rb.setOnClickListener(new View.OnClickListener() {
  	    public void onClick(View v) {  	    	
  	    	rb.showContextMenu();
  	    }
  	  });
      
      // Created on the UI thread so that posted work runs on it.
      final Handler handler = new Handler();

      Thread t = new Thread(new Runnable() {
          public void run() {
        	  final ArrayList loaded = loadBirthdays();
              handler.post(new Runnable() {
                  public void run() {
                	  // Showing the list must happen on the UI thread, after any earlier toast is
                	  // cancelled so a stale error does not linger.
                	  birthdays=loaded;
                	  if (lastToast!=null) lastToast.cancel();
                	  showBirthdayList();	              	            
                	  try {	                	    
                	    if (progressDialog.isShowing()) {
                	      progressDialog.cancel();
                	    }
                	  } catch (Exception e) {
                	    //nothing
                	  }
                  }
              });
          }
      });
      t.start();
      
      String dialog_type=null,dialog_nick=null;
      if (savedInstanceState!=null&&savedInstanceState.containsKey("dialog_type")) {
    	dialog_type = savedInstanceState.getString("dialog_type");
      }
      
      if (savedInstanceState!=null&&savedInstanceState.containsKey("dialog_nick")) {
    	dialog_nick = savedInstanceState.getString("dialog_nick");
      }
      
      //reopen dialog saved in instance state
      if ((dialog_type!=null)&&(dialog_type.startsWith("sendMessageDialog"))&&(dialog_nick!=null)) showSendDialog(this, dialog_nick);
      if (dialog_type!=null&&dialog_type.startsWith("searchUserDialog")) showSearchDialog(this);
    }
      
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		// Rows get a menu to open the profile, send a message, and add or remove the nick from the
		// alarm list.
		if (v.getId() == R.id.top_list) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			
		    // A fresh adapter over the same birthdays list is built only to look up the map at the
		    // pressed position.
		    SimpleAdapter list = new SimpleAdapter(	this, birthdays, R.layout.list_item,
    				new String[] {"icon1", "name","icon2"},
                    new int[] { R.id.img, R.id.text, R.id.right});
		    HashMap map = (HashMap) list.getItem(info.position);
		    
		    Object value = map.get("name");
            if (value==null) return;
				
	        final String nick = value.toString();
            menu.setHeaderIcon(R.drawable.icon);
            menu.setHeaderTitle(nick);

            menu.add(getString(R.string.user_info_open)+" "+nick).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() { 
				@Override 
				public boolean onMenuItemClick (MenuItem item) { 
					openUserInfo(nick);
					return  true; 
				}
			});            	
			
			final Activity self=this;
			menu.add(getString(R.string.send_message)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() { 
				@Override 
				public boolean onMenuItemClick (MenuItem item) { 
					
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(self);
			    	String login = prefs.getString(getString(R.string.user_login), "");
			        String password = prefs.getString(getString(R.string.user_password), "");
			        // Credentials are checked before the dialog opens, so the user is told to set
			        // them without typing a message first.
			        if (login==null||password==null||login.length()==0||password.length()==0){
			        	lastToast = Toast.makeText(getApplicationContext(), getString(R.string.nopass_check_options), Toast.LENGTH_LONG);
			            lastToast.show();
			        	return false;
			        }
			        
					showSendDialog(self,nick); 
					return true; 
				}
			});
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);			
			// Alarms are stored as one string of nicks, each followed by a space, starting from a
			// lone space, so every nick is wrapped in spaces and can be matched whole.
			final String alarms = prefs.getString(getString(R.string.alerting_alarms), " ");
			
			String title;
			// Example: with alarms " ann bob " and nick "Bob", " bob " is found
			// case-insensitively, so the item offers deletion.
			if (alarms==null||!alarms.toLowerCase(Locale.getDefault()).contains(" "+nick.toLowerCase(Locale.getDefault())+" ")) title=getString(R.string.alarmclock_add); else title=getString(R.string.alarmclock_delete);
			menu.add(title).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() { 
				@Override 
				public boolean onMenuItemClick (MenuItem item) { 
					final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(birthdaysActivity.this);
			        // Preferences are read again on click, because the menu title was chosen when
			        // the menu was built.
			        String alarms = prefs.getString(getString(R.string.alerting_alarms), " ");
					if (alarms!=null&&alarms.toLowerCase(Locale.getDefault()).contains(" "+nick.toLowerCase(Locale.getDefault())+" ")) {
						// The regex matches case-insensitively, Unicode-aware, with the nick
						// quoted as literal text; " ann bob " minus "Bob" becomes " ann ", keeping
						// the leading and trailing spaces.
						alarms=alarms.replaceAll("(?iu) " + Pattern.quote(nick) + " ", " ");
						lastToast = Toast.makeText(getApplicationContext(), R.string.alarmclock_user_deleted, Toast.LENGTH_SHORT);
		            	lastToast.show();
		            	item.setTitle(getString(R.string.alarmclock_add));
					} else {
						// Appending nick and a space keeps the format, because the stored string
						// always ends in a space.
						alarms+=nick+" ";
						lastToast = Toast.makeText(getApplicationContext(), R.string.alarmclock_user_added, Toast.LENGTH_SHORT);
		            	lastToast.show();
		            	item.setTitle(getString(R.string.alarmclock_delete));
					}
			        prefs.edit().putString(getString(R.string.alerting_alarms), alarms).apply();
					return  true; 
				}
			});      
		}
		
		// The button menu has a single entry, which opens the nick search dialog.
		if (v.getId() == R.id.top_button_menu) {
			menu.setHeaderIcon(R.drawable.icon);
            menu.setHeaderTitle(R.string.additional_menu);
            
            final Activity self=this;
            menu.add(getString(R.string.nick_info)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() { 
				@Override 
				public boolean onMenuItemClick (MenuItem item) { 					
					showSearchDialog(self);
					return true; 
				}
			});						
		}
	}
    
    /**
     * Clears the cache and restarts this activity, so onCreate runs again with no cached lines and
     * fetches the list anew.
     */
    public void onRefreshClick(View view){
    	cachedLines = null;
	    Intent intent = new Intent(this,birthdaysActivity.class);
	    startActivity(intent); 
	    this.finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // The raw reply is saved rather than the parsed list; onCreate puts it back into
      // cachedLines.
      if (cachedLines!=null) outState.putStringArray("birthdays", cachedLines);
      if (dialog!=null && dialog.isShowing()) {   	   
   	    EditText input = (EditText) dialog.findViewById(R.id.EDIT_TEXT_ID);
   	   if (input!=null) {
   	    outState.putString("dialog_text", input.getText().toString());
   	    // The dialog kind and nick come from the tags set when the dialog was built; onCreate uses
   	    // them to choose which dialog to rebuild.
   	    outState.putString("dialog_type", input.getTag(R.id.EDIT_TEXT_TAG).toString());
   	    outState.putString("dialog_nick", input.getTag(R.id.EDIT_TEXT_NICK).toString());
   	   }
       // Once its state is saved the dialog is cancelled, and onCreate builds a new one from the
       // saved values.
       dialog.cancel();
      }
    }

}
