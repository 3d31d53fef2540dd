/*
 * Shows a sorted list of nicknames kept as one space-separated string in shared preferences, and
 * lets the user open a user info screen, send a message, or add or remove a nickname in that
 * string. onCreate and onResume call loadAlarmUsers and then refreshAlarmList, and the
 * context-menu toggle edits the preference and runs the same pair again. sendMessage posts a
 * form-encoded request on a background thread and handles the reply on the UI thread through a
 * Handler. The dialog field and the static dialogText carry an open input dialog across
 * recreation: onSaveInstanceState stores its text, type and nick, and onCreate reads them back and
 * reopens the same dialog.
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
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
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

import ru.evvara.android.informer.R;

public class alarmclockActivity extends Activity {

	/**
	 * Created in onCreate and used by sendMessage to hash the password and perform the request, so
	 * it must exist before any send dialog is reopened.
	 */
	private AppUtils networkClient;
	/**
	 * Raw list of HashMaps, each with a "name" key plus icon keys added by refreshAlarmList; it
	 * backs the list adapter and the context-menu lookup, and every reload replaces it.
	 */
	private ArrayList alarmUsers;
	/**
	 * Created once in onCreate and reused for every send: it is shown before the worker thread
	 * starts and cancelled in the posted callback.
	 */
	private ProgressDialog progressDialog ; 
	/**
	 * Holds whichever input dialog was opened last; each show method overwrites it, and
	 * onSaveInstanceState reads its EditText.
	 */
	private AlertDialog dialog=null;
	/**
	 * Restored text kept between onCreate and the next show method, which uses it once and clears
	 * it so later dialogs open empty.
	 */
	private static String dialogText;
	private static Toast toast = null;
	
	/**
	 * Orders list entries by the string form of "name". If either name is missing it returns 0, so
	 * that entry ties with everything. The comparison is case-sensitive: "Alice" sorts before
	 * "bob" because 'A' (65) is less than 'b' (98).
	 */
	static Comparator nameComparator = new Comparator() {
		@Override
		public int compare(Object object1, Object object2) {
			return compareNames((HashMap)object1, (HashMap)object2);
		}
		private int compareNames(HashMap object1, HashMap object2) {
			Object object1name = object1.get("name");
			Object object2name = object2.get("name");
			if ((object1name != null)&&(object2name != null))
				return object1name.toString().compareTo(object2name.toString());
			else
				return 0;
		}
	};
	/**
	 * The EditText is tagged as "searchUserDialog" with an empty nick so onSaveInstanceState can
	 * record which dialog to rebuild. The Enter key and the button both open user info only when
	 * the text has more than one character.
	 */
	private void showSearchDialog(Activity activity) {
		final EditText editText = new EditText(activity);
		editText.setId(R.id.EDIT_TEXT_ID);
		editText.setTag(R.id.EDIT_TEXT_TAG, "searchUserDialog");
		editText.setTag(R.id.EDIT_TEXT_NICK, "");
		// Uses the text restored in onCreate once, then clears it.
		if (dialogText != null) { editText.setText(dialogText); dialogText = null; }
		editText.setOnKeyListener(new View.OnKeyListener() {
			   public boolean onKey(View v, int keyCode, KeyEvent event) {
			        if(event.getAction()==KeyEvent.ACTION_DOWN){
			           switch (keyCode) {
			               case KeyEvent.KEYCODE_ENTER:
			           		// A one-character entry still closes the dialog on Enter, but opens
			           		// nothing.
			           		if (editText.getText().toString().length() > 1) 
								openUserInfo(editText.getText().toString());
							if (dialog != null)
								if (dialog.isShowing()) dialog.dismiss();
			                    // Returning true consumes the Enter press, so the EditText does
			                    // not handle it.
			                    return true;
			               default:
			                   break;
			           }
			        }

			        // Key-up events and all other keys fall through to the EditText's normal
			        // handling.
			        return false;  
			    }
			});		
		 dialog = new AlertDialog.Builder(activity)
            .setIcon(R.drawable.icon)
            .setTitle(getString(R.string.nick_info))
            .setMessage(getString(R.string.input_search))
            .setView(editText)
            .setNeutralButton(getString(R.string.search), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
            		if (editText.getText().toString().length() > 1) 
						openUserInfo(editText.getText().toString());
                    dialog.dismiss();
                }
            })
            .show();
	}	
	/**
	 * Works like showSearchDialog, but the nick is stored as a tag and shown in the title so a
	 * reopened dialog keeps the same recipient.
	 */
	private void showSendMessageDialog(Activity activity,final String nick) {
		final EditText editText = new EditText(activity);
		editText.setId(R.id.EDIT_TEXT_ID);
		editText.setTag(R.id.EDIT_TEXT_TAG, "sendMessageDialog");
		editText.setTag(R.id.EDIT_TEXT_NICK, nick);
		if (dialogText != null) { editText.setText(dialogText); dialogText = null; }
		editText.setOnKeyListener(new View.OnKeyListener() {
			   public boolean onKey(View v, int keyCode, KeyEvent event) {
			        if(event.getAction()==KeyEvent.ACTION_DOWN){
			           switch (keyCode) {
			               case KeyEvent.KEYCODE_ENTER:
			           		if(editText.getText().toString().length() > 1) sendMessage(nick,editText.getText().toString()); 
							if (dialog != null)
								if (dialog.isShowing())	dialog.dismiss();
			                    return true;
			               default:
			                   break;
			           }
			        }

			        return false;  
			    }
			});	
		
		dialog = new AlertDialog.Builder(activity)
            .setIcon(R.drawable.icon)
            .setTitle(getString(R.string.send_message) + " " + nick)
            .setMessage(getString(R.string.input_message))
            .setView(editText)
            .setNeutralButton(getString(R.string.send), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                if(editText.getText().toString().length() > 1) sendMessage(nick,editText.getText().toString()); 
                dialog.dismiss();
                }
            })
            .show();
	}	
	/**
	 * Needs a login and password in preferences. The password is lowercased and hashed, every
	 * value is URL-encoded as windows-1251, the request runs off the UI thread, and the reply is
	 * parsed back on it.
	 */
	public void sendMessage(String nick, String message) {

		// An empty message returns silently; the dialogs already require more than one character.
		if (message.length()==0) return;

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String userlogin = preferences.getString(getString(R.string.user_login), "");
		String userpass = preferences.getString(getString(R.string.user_password), "");

		// Without stored credentials only a toast is shown and no request is made.
		if ((userlogin==null)||(userpass==null)||(userlogin.length()==0)||(userpass.length()==0)) {
			toast = Toast.makeText(getApplicationContext(), getString(R.string.nopass_check_options), Toast.LENGTH_LONG);
			toast.show();
			return;
		}
		
		String msgto = null;
		String ul = null;
		String tt = null;
		try {
			// The password is lowercased with the default locale and round-tripped through
			// windows-1251, so characters that charset cannot represent become its replacement
			// character before networkClient.md5 hashes it.
			userpass = networkClient.md5(new String(userpass.toLowerCase(Locale.getDefault()).getBytes("windows-1251"), "windows-1251"));
			msgto = URLEncoder.encode(nick, "windows-1251");
			ul = URLEncoder.encode(userlogin, "windows-1251");
			tt = URLEncoder.encode(message, "windows-1251");
		}
		catch (UnsupportedEncodingException e) {
			finish();
		}
		progressDialog.setMessage(getString(R.string.sending));
		// The spinner is cancelable, but cancelling it does not stop the thread, and the reply
		// callback still runs.
		progressDialog.setCancelable(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();

		final String url =  getString(R.string.mobile_informer_URL);

		// Body fields: c=sendto, id from the GUID resource, ul the encoded login, up the hashed
		// password, nt the encoded recipient and tt the encoded message.
		final String params = "c=sendto" + "&id="+getString(R.string.mobile_informer_GUID)+"&ul="+ul+"&up="+userpass+"&nt="+msgto+"&tt="+tt;

		// The Handler is created on the thread that calls sendMessage, the UI thread when called
		// from the dialogs, so the posted runnable may show toasts and touch the progress dialog.
		final Handler handler = new Handler();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				final String data = networkClient.sendRequest(getApplicationContext(), url, "POST", params, null);
				final String lines[] = data.split("\n");

				handler.post(new Runnable() {
					@Override
					public void run() {
						// The reply is read only when its first line starts with REFRESH_TIME and
						// not with ERR. Each line is then split on tabs. A SERVER_STATUS value of
						// 0 shows the connection-error toast, and a SEND_STATUS line shows its
						// second field as-is, so "SEND_STATUS\tOK" shows "OK".
						if (!(lines[0].startsWith("ERR")))
						if (lines[0].startsWith("REFRESH_TIME")) {
							for (String line: lines) {						
								String items[]=line.split("\t");
								if (items.length > 0) {
									if (items[0].startsWith("SERVER_STATUS"))
										if (Integer.parseInt(items[1].trim()) == 0) { 
											toast = Toast.makeText(getApplicationContext(), R.string.connect_error, Toast.LENGTH_LONG);
											toast.show();
										}
									if (items[0].startsWith("SEND_STATUS")) {	
										toast = Toast.makeText(getApplicationContext(), items[1], Toast.LENGTH_LONG);
										toast.show();
									}
								}
							}
						}
						// The spinner is closed whatever the reply was, and any exception from
						// cancelling it is swallowed.
						try {
							if (progressDialog.isShowing()) progressDialog.cancel();
						} catch(Exception ignored) { }
					}
				});
			}
		});
		thread.start();
	}
	public void openUserInfo(String username) {
		Intent intent = new Intent(this, userinfoActivity.class);
		Uri dataUri = Uri.parse("view://user_nick/" + username);
		intent.setData(dataUri);
		startActivity(intent);
	}
	public void refreshAlarmList() {
		ListView listViewTop = (ListView) findViewById(R.id.top_list);

		// An empty or missing list clears the adapter and shows a toast instead of rows.
		if(alarmUsers == null || alarmUsers.isEmpty()) {
			listViewTop.setAdapter(null);
			Toast.makeText(this, R.string.alarmclock_empty, Toast.LENGTH_LONG).show();
		} else {
			HashMap map;
			// Adds the clock and empty icon resource ids to each map, because SimpleAdapter binds
			// icon1 to img, name to text and icon2 to right.
			for (int i = 0; i < alarmUsers.size(); i ++) {
				map = (HashMap)alarmUsers.get(i);
				map.put("icon1", R.drawable.icon_clock);
				map.put("icon2", R.drawable.icon_empty);
				alarmUsers.set(i, map);
			}
			
			// Sorting in place before building the adapter makes each row's position equal its
			// index in alarmUsers, which onCreateContextMenu relies on.
			Collections.sort(alarmUsers, nameComparator);

			final SimpleAdapter listAdapterTop = new SimpleAdapter(
				    this, alarmUsers, R.layout.list_item,
				    new String[] {"icon1","name","icon2"},
				    new int[] {R.id.img, R.id.text, R.id.right}
				    ); 

			// The scroll state is saved before the adapter is swapped and restored after, so a
			// reload does not jump back to the top.
			Parcelable savedstatelist = listViewTop.onSaveInstanceState();
			
			listViewTop.setAdapter(listAdapterTop);
			
			listViewTop.onRestoreInstanceState(savedstatelist);

			listViewTop.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listViewTop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    @Override
			    public void onItemClick(AdapterView parent, View view,int position, long id) {
		            // Assumes each row's root is a LinearLayout whose child at index 1, after the
		            // icon, is the name TextView.
		            LinearLayout itemLayout = (LinearLayout) view;
		            TextView usernameView = (TextView) itemLayout.getChildAt(1);                
		            openUserInfo(usernameView.getText().toString());
			    }

			});
		}
	}
	/**
	 * Splits the stored string on spaces and skips empty tokens. For " alice bob " the trimmed
	 * "alice bob" gives two entries. The default " " trims to "", which splits into [""] and
	 * leaves the list empty. It assigns the field and also returns it.
	 */
	public ArrayList loadAlarmUsers() {
		alarmUsers  = new ArrayList();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String users = preferences.getString(getString(R.string.alerting_alarms), " ");
		if (users==null) return alarmUsers;
		String usersArray[]=users.trim().split(" ");
		
		HashMap item;
		for (String user: usersArray) {
			item = new HashMap();
			if (!(user.trim().equals(""))) {
				alarmUsers.add(item);
				item.put("name", user);
			}
		}
		return alarmUsers;
	}	
	
    public void onBackClick(View view) {
    	finish();
    }
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
	    // dialog_text is read into the static field before anything else so the show method called
	    // at the end of onCreate picks it up.
	    if ((savedInstanceState!=null))
	    	if (savedInstanceState.containsKey("dialog_text")) dialogText = savedInstanceState.getString("dialog_text");
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.alarmclock);
	    ListView listViewTop = (ListView) this.findViewById(R.id.top_list); 
	    // The list and the menu button both register for context menus; onCreateContextMenu tells
	    // them apart by view id, and the button's click opens its menu directly.
	    registerForContextMenu(listViewTop);
	    TextView button_menu = (TextView) this.findViewById(R.id.top_button_menu);
	    registerForContextMenu(button_menu);
	    button_menu.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                v.showContextMenu();
            }
        });
		networkClient = new AppUtils();
		progressDialog= new ProgressDialog(this);
		alarmUsers = loadAlarmUsers();
		refreshAlarmList();
		String dialog_type = null, dialog_nick = null;
		if ((savedInstanceState!=null))
			if (savedInstanceState.containsKey("dialog_type")) dialog_type = savedInstanceState.getString("dialog_type");
		if ((savedInstanceState!=null))
			if (savedInstanceState.containsKey("dialog_nick")) dialog_nick = savedInstanceState.getString("dialog_nick");
		// The saved type decides which dialog to reopen; a send dialog is reopened only when a
		// nick was saved.
		if ((dialog_type!= null)&&(dialog_type.startsWith("sendMessageDialog"))&&(dialog_nick!=null)) showSendMessageDialog(this, dialog_nick);
		if ((dialog_type!= null)&&(dialog_type.startsWith("searchUserDialog"))) showSearchDialog(this);
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
	final Activity activity = this;
	 if (v.getId() == R.id.top_list) {

		 	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	        int listPosition = info.position;
	        
	        // A throwaway adapter over the same list is used only to fetch the entry at the
	        // pressed position, which equals its index because the list was sorted in
	        // refreshAlarmList.
	        final SimpleAdapter listAdapterTop = new SimpleAdapter(
				    this, alarmUsers, R.layout.list_item,
				    new String[] {"icon1","name","icon2"},
				    new int[] {R.id.img, R.id.text, R.id.right});

	        HashMap listItem = (HashMap) listAdapterTop.getItem(listPosition);
	        Object listItemName = listItem.get("name");
	        if (listItemName==null) return;
	        final String userName = listItemName.toString();

	        menu.setHeaderIcon(R.drawable.icon);
	        menu.setHeaderTitle(userName);
	        menu.add(getString(R.string.user_info_open) + " " + userName).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	            public boolean onMenuItemClick(MenuItem item) {
	                openUserInfo(userName);
	                return true;
	            }
	          });
	        menu.add(getString(R.string.send_message)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	            public boolean onMenuItemClick(MenuItem item) {

	        		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
	        		String userlogin = preferences.getString(getString(R.string.user_login), "");
	        		String userpass = preferences.getString(getString(R.string.user_password), "");
	        		
	        		// Credentials are checked here as well, so the send dialog never opens without
	        		// them, and the handler returns false.
	        		if ((userlogin==null)||(userpass==null)||(userlogin.length()==0)||(userpass.length()==0)) {
	        			toast = Toast.makeText(getApplicationContext(), getString(R.string.nopass_check_options), Toast.LENGTH_LONG);
	        			toast.show();
	                    return false;
	        		}
	                showSendMessageDialog(activity, userName);
	            	return true;
	            }
	          });
		   final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);	        
	       String users = preferences.getString(getString(R.string.alerting_alarms), " ");
	       String userTitle;
	       // Membership is a lowercased search for the name with a space on each side. Every
	       // stored name has those spaces: the default " " plus "alice" plus a trailing space
	       // gives " alice ", then " alice bob ".
	       if ((users!=null)&&(users.toLowerCase(Locale.getDefault()).contains(" "+userName.toLowerCase(Locale.getDefault())+" "))) 
	    	   userTitle = getString(R.string.alarmclock_delete);
	       else 
	    	   userTitle = getString(R.string.alarmclock_add);
	       menu.add(userTitle).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {	        	
           public boolean onMenuItemClick(MenuItem item) {
        		String users = preferences.getString(getString(R.string.alerting_alarms), " ");
        		if ((users!=null)&&(users.toLowerCase(Locale.getDefault()).contains(" "+userName.toLowerCase(Locale.getDefault())+" "))) {
        			// Replacing " name " with a single space keeps the separator rules: removing
        			// bob from " alice bob " leaves " alice ".
        			users = users.replace(" "+userName+" ", " ");
    				toast = Toast.makeText(getApplicationContext(), R.string.alarmclock_user_deleted, Toast.LENGTH_SHORT);
    				toast.show();
    				item.setTitle(getString(R.string.alarmclock_add));
        		} else {
        			// Appending the name with a trailing space keeps the " name " pattern that the
        			// membership test looks for.
        			users = users + userName + " ";
    				toast = Toast.makeText(getApplicationContext(), R.string.alarmclock_user_added, Toast.LENGTH_SHORT);
    				toast.show();
    				item.setTitle(getString(R.string.alarmclock_delete));
       			}
				// apply writes to disk asynchronously but updates the in-memory preferences at
				// once, so the reload right after already sees the new string.
				preferences.edit().putString(getString(R.string.alerting_alarms),users).apply();
				alarmUsers = loadAlarmUsers();
				refreshAlarmList();
        		return true;
        		}
        	});
	        }

		 // The menu button's context menu offers only the nickname search dialog.
		 if (v.getId() == R.id.top_button_menu) {
		  menu.setHeaderIcon(R.drawable.icon);
		   menu.setHeaderTitle(R.string.additional_menu);
			
		    	menu.add(getString(R.string.nick_info)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
		            public boolean onMenuItemClick(MenuItem item) {
		                showSearchDialog(activity);
		            	return true;
		            }
		          });

		    }
	}
    @Override
    public void onResume(){
        super.onResume();
		// The list is rebuilt from preferences each time the activity resumes, which also repeats
		// the load done just before in onCreate.
		alarmUsers = loadAlarmUsers();
		refreshAlarmList();		
    }
    public void onRefreshClick(View view) {
		// Refreshing starts a new instance of this activity and then finishes the current one.
		startActivity(new Intent(this, alarmclockActivity.class));
		finish();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
    super.onSaveInstanceState(outState);
        // When a dialog is showing, its text, type tag and nick tag go under the keys onCreate
        // reads, and the dialog is then cancelled; onCreate rebuilds it from them.
        if (dialog != null) {
            if (dialog.isShowing()) 
            	{
    	            	EditText text = (EditText)dialog.findViewById(R.id.EDIT_TEXT_ID);
    	            	if (text != null) {
    	            		outState.putString("dialog_text", text.getText().toString());
    	            		outState.putString("dialog_type", text.getTag(R.id.EDIT_TEXT_TAG).toString());
    	            		outState.putString("dialog_nick", text.getTag(R.id.EDIT_TEXT_NICK).toString());
    	            	}
            		dialog.cancel();
            	}
       }
    }
}
