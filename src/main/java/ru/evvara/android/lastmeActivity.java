package ru.evvara.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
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
import java.util.HashMap;
import java.util.Locale;

import ru.evvara.android.informer.R;

public class lastmeActivity extends Activity {
	/**
	 * Text restored from saved state in onCreate; the next showSearchDialog or
	 * showSendMessageDialog call puts it in its input and clears it, so only the first dialog
	 * after recreation gets it.
	 */
	private static String dialogText;
	private static String cachedResponse;
	/**
	 * The last search or send dialog shown; the Enter handlers dismiss it, and onSaveInstanceState
	 * reads its EditText and then cancels it.
	 */
	private AlertDialog dialog = null;

	/**
	 * Set from an ERR reply, an unparsable reply or a MESSAGES_STATUS value other than OK;
	 * showMessages shows it as a toast unless it equals "OK".
	 */
	private String statusMessage = null;

	/**
	 * Each entry is a HashMap with keys from, mtype, date, id and text; it backs both the list
	 * adapter and the context-menu lookup by position.
	 */
	private ArrayList messages; // list with messages to display

	private ProgressDialog progressDialog;
	private static Toast toast;

	/**
	 * The display's scaledDensity, set in onCreate and passed to SmileyImageGetter so smiley
	 * images scale with the text.
	 */
	private float textScale = 1;

	private String login = null;
	private String password = null;

	private AppUtils apiClient;

	/**
	 * Missing preferences come back as empty strings, which onCreate treats as "no credentials".
	 */
	private void loadCredentials() {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		login = preferences.getString(getString(R.string.user_login), "");
		password = preferences.getString(getString(R.string.user_password), "");
	}

	/**
	 * The two tags mark the dialog type for onSaveInstanceState; the nick tag is set to "" rather
	 * than left null because onSaveInstanceState calls toString on it.
	 */
	private void showSearchDialog(final Activity activity) {

		final EditText input = new EditText(activity);
		input.setId(R.id.EDIT_TEXT_ID);
		input.setTag(R.id.EDIT_TEXT_TAG, "searchUserDialog");
		input.setTag(R.id.EDIT_TEXT_NICK, "");

		if(dialogText != null) {
			input.setText(dialogText);
			dialogText = null;
		}

		input.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_ENTER) {

					// Input must be longer than one character to trigger a search; shorter input
					// just closes the dialog.
					if (input.getText().toString().length() > 1)
						openUserInfo(input.getText().toString());

					if (dialog != null && dialog.isShowing())
						dialog.dismiss();

					return true;
				} else {
					return false;
				}
			}
		});

		// Kept in the field so the Enter handler above and onSaveInstanceState can reach this
		// dialog.
		dialog = new AlertDialog.Builder(activity).setIcon(R.drawable.icon).setTitle(getString(R.string.nick_info))
				.setMessage(getString(R.string.input_search)).setView(input)
				.setNeutralButton(getString(R.string.search), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						if(input.getText().toString().length() > 1)
							openUserInfo(input.getText().toString());

						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Same pattern as showSearchDialog, but the nick is stored in a tag so a recreated activity
	 * can reopen the dialog for the same recipient.
	 */
	private void showSendMessageDialog(final Activity activity, final String nick) {

		final EditText input = new EditText(activity);
		input.setId(R.id.EDIT_TEXT_ID);
		input.setTag(R.id.EDIT_TEXT_TAG, "sendMessageDialog");
		input.setTag(R.id.EDIT_TEXT_NICK, nick);

		if(dialogText != null) {
			input.setText(dialogText);
			dialogText = null;
		}

		input.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_ENTER) {

					if (input.getText().toString().length() > 1)
						sendMessage(nick, input.getText().toString());

					if (dialog != null && dialog.isShowing())
						dialog.dismiss();

					return true;
				} else {
					return false;
				}
			}
		});

		dialog = new AlertDialog.Builder(activity).setIcon(R.drawable.icon).setTitle(getString(R.string.send_message) + " " + nick)
				.setMessage(getString(R.string.input_message)).setView(input)
				.setNeutralButton(getString(R.string.send), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						if(input.getText().toString().length() > 1)
							sendMessage(nick, input.getText().toString());

						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Reads the credentials from preferences again instead of using the fields, because onCreate
	 * has already replaced the password field with its transformed form.
	 */
	public void sendMessage(String toNick, String message) {
		if(message.length() == 0) return;

		// get credentials
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		String login = preferences.getString(getString(R.string.user_login), "");
		String password = preferences.getString(getString(R.string.user_password), "");

		if(login == null || password == null || login.length() == 0 || password.length() == 0) {
			toast = Toast.makeText(this.getApplicationContext(), getString(R.string.nopass_check_options), Toast.LENGTH_LONG);
			toast.show();
			return;
		}

		// encode message to send
		String emsg, emsgn, elogin, epass;
		try {
			// The password is lowercased with the default locale and round-tripped through
			// windows-1251, which turns characters that charset can't encode into '?'. Only then
			// is it passed to apiClient.md5.
			epass = apiClient.md5(new String(password.toLowerCase(Locale.getDefault()).getBytes("windows-1251"),"windows-1251"));
			emsgn = URLEncoder.encode(toNick, "windows-1251");
			elogin = URLEncoder.encode(login, "windows-1251");
			emsg = URLEncoder.encode(message, "windows-1251");
		} catch (UnsupportedEncodingException e) {
			// On an encoding failure it returns silently, before any progress is shown.
			return;
		}

		// show progress while "sending"...
		progressDialog.setMessage(getString(R.string.sending));
		progressDialog.setCancelable(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();

		// url for sending request
		final String params = "c=sendto&id=" + getString(R.string.mobile_informer_GUID) + "&ul=" + elogin + "&up=" + epass + "&nt=" + emsgn + "&tt=" + emsg;
		final String url = getString(R.string.mobile_informer_URL);

		final Handler handler = new Handler();
		// The request runs off the UI thread. The Handler, created on the UI thread, posts the
		// result back so the toasts and the progress dialog are touched only there.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String response = apiClient.sendRequest(getApplicationContext(), url, "POST", params, null);
				final String[] lines = response.split("\n");

				handler.post(new Runnable() {
					@Override
					public void run() {
						// A first line starting with ERR means failure and only closes the
						// spinner. Other replies are scanned only when the first line starts with
						// REFRESH_TIME. Each line is split on tabs: SERVER_STATUS with value 0
						// shows connect_error, and SEND_STATUS shows its second field as is. For
						// example, a SEND_STATUS line whose second field is "Sent" shows a toast
						// reading "Sent".
						if (!lines[0].startsWith("ERR")) {
							if (lines[0].startsWith("REFRESH_TIME")) {
								for (String line : lines) {
									String[] tokens = line.split("\t");
									if (tokens.length <= 0) continue;

									if (tokens[0].startsWith("SERVER_STATUS")) {
										int status = Integer.parseInt(tokens[1].trim());
										if (status == 0) {
											toast = Toast.makeText(getApplicationContext(), R.string.connect_error, Toast.LENGTH_LONG);
											toast.show();
										}
									}

									if (tokens[0].startsWith("SEND_STATUS")) {
										toast = Toast.makeText(getApplicationContext(), tokens[1], Toast.LENGTH_LONG);
										toast.show();
									}
								}
							}
						}

						// Any exception from cancelling is swallowed, so a dialog that was already
						// dismissed or detached can't crash the callback.
						try
						{
							if (progressDialog.isShowing())
								progressDialog.cancel();
						}
						catch (Exception e)	{}
					}
				});
			}
		}).start();
	}

	public void openUserInfo(String nick) {
		toast = Toast.makeText(this, R.string.loading, Toast.LENGTH_SHORT);
		toast.show();

		Intent intent = new Intent(this, userinfoActivity.class);
		intent.setData(Uri.parse("view://user_nick/" + nick));

		startActivity(intent);
	}

	/**
	 * Runs on the UI thread with the raw response. It appends parsed items to messages, sets
	 * statusMessage, closes the spinner, rebuilds the list adapter and updates the header count.
	 */
	public void showMessages(String response) {
		// get objects from layout
		Button header = (Button)findViewById(R.id.top_button);
		ListView mainList = (ListView)findViewById(R.id.top_list);

		// check if error occured
		String[] lines = response.split ("\n");
		if (lines[0].startsWith("ERR"))
			statusMessage = getString(R.string.connect_error);
		else {
			// parse data
			if (lines[0].startsWith("REFRESH_TIME")) {

				// Once a SERVER_STATUS line with value 0 is seen, all later lines are ignored;
				// messages parsed before it stay in the list.
				boolean serverDown = false;

				for (String line: lines) {
					// The -1 limit keeps trailing empty fields, so tokens[5] exists even when a
					// message's text is empty.
					String[] tokens = line.split ("\t", -1);
					if (tokens.length <= 0) continue;

					if (tokens[0].startsWith("SERVER_STATUS")) {
						int status = Integer.parseInt(tokens[1].trim());
						if (status == 0)
							serverDown = true;
					}

					if (!serverDown) {
						if (tokens[0].startsWith("MESSAGES_STATUS")) {
							if (!tokens[1].startsWith("OK"))
								statusMessage = tokens[1];
						}

						// The MESSAGE prefix also matches MESSAGES_STATUS, hence the exclusion.
						if (tokens[0].startsWith("MESSAGE") && !tokens[0].startsWith("MESSAGES_STATUS")) {
							// Field layout of a message line: [1] id, [2] time in seconds, [3]
							// type, [4] nick, [5] text. For example,
							// "MESSAGE\t7\t60\tpriv\tBob\thi" gives id 7, a date formatted from
							// 60000 ms, and a green "private from" line for Bob.
							HashMap item = new HashMap ();
							messages.add (item);

							item.put("from", tokens[4].trim());
							item.put("mtype", tokens[3].trim());
							// Multiplying by a long keeps the millisecond value from overflowing
							// int; a seconds count near 2^31 times 1000 would not fit in an int.
							item.put ("date", DateFormat.format(getString(R.string.time_format), Integer.parseInt(tokens[2].trim()) * (long) 1000));
							item.put("id", Integer.parseInt(tokens[1].trim()));

							String messageText;
							// The first character of messageText is a style marker that
							// MessageViewBinder and onCreateContextMenu strip: L for system and
							// private messages, N for normal ones.
							switch (tokens[3].trim()) {
								case "adm":
									messageText = "L<b><font color='" + getString(R.string.color_system_red) + "'>***</font> <font color='" + getString(R.string.color_system) + "'>" + tokens[5].trim() + "</font></b>";
									break;

								case "privme":
									messageText = "L<font color='" + getString(R.string.color_light_yellow) + "'>" + getString(R.string.private_for) + " <b>" + tokens[4].trim() + ":</b></font> <b>" + tokens[5].trim() + "</b>";
									break;

								case "priv":
									messageText = "L<font color='" + getString(R.string.color_light_green) + "'>" + getString(R.string.private_from) + " <b>" + tokens[4].trim() + ":</b></font> <b>" + tokens[5].trim() + "</b>";
									break;

								default:
									messageText = "N<b>" + tokens[4].trim() + "</b>: " + tokens[5].trim();
									break;
							}


							item.put("text", messageText);
						}
					}
				}
			} else {
				statusMessage = getString(R.string.connect_error);
			}
		}

		// A null status, or "OK", means nothing to report.
		if(statusMessage != null && !statusMessage.equals("OK")) {
			toast = Toast.makeText(this.getApplicationContext(), statusMessage, Toast.LENGTH_LONG);
			toast.show();
		}

		// close "loading"
		try
		{
			if (progressDialog.isShowing())
				progressDialog.cancel();
		}
		catch (Exception e)	{}

		// display messages in main list
		if(messages != null && !messages.isEmpty()) {
			// save scroll position
			Parcelable savedState = mainList.onSaveInstanceState();

			// define a list adapter
			SimpleAdapter adapter = new SimpleAdapter (this, messages, R.layout.chat_list_item, new String[] {"date", "text", "mtype", "from"}, new int[] {R.id.time, R.id.text});
			adapter.setViewBinder(new MessageViewBinder());
			mainList.setAdapter(adapter);
			mainList.onRestoreInstanceState(savedState);

			// add onclick handler to open the send message dialog
			final Activity currentActivity = this;
			// Tapping a row opens the send dialog addressed to that row's sender.
			mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// get username from list
					HashMap<String, String> item = (HashMap<String, String>)parent.getItemAtPosition(position);
					Object from = item.get("from");
					if(from == null) return;
					final String username = from.toString();

					// open send message dialog
					showSendMessageDialog(currentActivity, username);
				}
			});

			// enable single selection
			mainList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}

		// display number of items on the button
		header.setText (getString(R.string.chat_messages) + " (" + ((messages == null || messages.isEmpty())? "0" : Integer.toString(messages.size()))+ ")");
	}

	/**
	 * Runs on the worker thread. The password argument is used as given, already transformed by
	 * onCreate and not URL-encoded. Returns the cached response when there is one, and null if the
	 * login can't be encoded.
	 */
	public String fetchMessages(String login, String password) {
		// encode login

		String elogin;
		try {
			elogin = URLEncoder.encode(login, "windows-1251");
		} catch (UnsupportedEncodingException e) {
			return null;
		}

		// url for sending request
		String params = "c=lastme&id=" + getString(R.string.mobile_informer_GUID) + "&ul=" + elogin + "&up=" + password;
		String url = getString(R.string.mobile_informer_URL);

		if(cachedResponse == null) {
			String response = apiClient.sendRequest(getApplicationContext(), url, "POST", params, null);
			// ERR replies are returned but not cached, so the next creation tries the network
			// again.
			if (!response.startsWith("ERR")) cachedResponse = response;
			return response;
		} else {
			return cachedResponse;
		}
	}

	public void onBackClick(View target) {
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		textScale = metrics.scaledDensity;

		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("dialog_text")) {
				dialogText = savedInstanceState.getString("dialog_text");
			}
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.lastme);

		try
		{
			Uri intent = getIntent().getData();
			if (intent != null)
				if(intent.toString().startsWith("action://update/"))
				{
					cachedResponse = null;
					getIntent().setData(Uri.parse("action://noupdate/"));
				}
		}
		catch(Exception e){ return;}

		// create progress dialog
		progressDialog = new ProgressDialog(this);
		// The spinner is shown only when there is no cache; with a cache, fetchMessages returns at
		// once and showMessages closes it.
		if(cachedResponse == null) {
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.setCancelable(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
		}

		apiClient = new AppUtils();
		messages = new ArrayList();
		loadCredentials();

		// assign popup menu to messages list
		ListView mainList = (ListView)findViewById(R.id.top_list);
		mainList.setOnCreateContextMenuListener(this);

		// assign popup menu to menu button
		TextView menuButton = (TextView)findViewById(R.id.top_button_menu);
		menuButton.setOnCreateContextMenuListener(this);
		menuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { v.showContextMenu();}});

		// Without credentials the user is sent to authActivity and this activity finishes before
		// any request is made.
		if(login == null || password == null || login.length() == 0 || password.length() == 0) {
			toast = Toast.makeText(this.getApplicationContext(), getString(R.string.nopass_check_options), Toast.LENGTH_LONG);
			toast.show();
			progressDialog.dismiss();
			Intent intent = new Intent (this, authActivity.class);
			startActivity (intent);
			finish();
			return;
		}

		// convert password to md5
		try {
			// The field is overwritten with the transformed password that fetchMessages sends; if
			// windows-1251 is unsupported the raw value stays.
			password = apiClient.md5(new String(password.toLowerCase(Locale.getDefault()).getBytes("windows-1251"),"windows-1251"));
		} catch (UnsupportedEncodingException e) {}

		// start loading data in background
		final Handler handler = new Handler();

		// create new thread to load data and not block UI
		new Thread(new Runnable() { @Override public void run() { // fetch data in secondary thread
				final String response = fetchMessages(login, password);

				// display loaded data in UI thread
				handler.post(new Runnable() {
					@Override
					public void run() {
						showMessages(response);
					}
				});

			}}).start(); // end thread



		// restore all dialogs
		String dialogType = null;
		String dialogNick = null;

		// Dialogs are reopened here, after the fetch thread has started; a send dialog needs both
		// a type and a nick.
		if(savedInstanceState != null && savedInstanceState.containsKey("dialog_type")) dialogType = savedInstanceState.getString("dialog_type");
		if(savedInstanceState != null && savedInstanceState.containsKey("dialog_nick")) dialogNick = savedInstanceState.getString("dialog_nick");

		if(dialogType != null && dialogType.startsWith("sendMessageDialog") && dialogNick != null)
			showSendMessageDialog(this, dialogNick);

		if(dialogType != null && dialogType.startsWith("searchUserDialog"))
			showSearchDialog(this);
	}

	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// context menu for nicknames
		if(v.getId() == R.id.top_list) {
			// A throwaway SimpleAdapter over messages is used only for getItem, which returns the
			// map at the long-pressed position.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

			SimpleAdapter listAdapter = new SimpleAdapter (this, messages, R.layout.chat_list_item, new String[] {"date", "text", "from", "mtype"}, new int[] {R.id.date, R.id.text});
			HashMap<String, String> item = (HashMap<String, String>)listAdapter.getItem(info.position);

			Object from = item.get("from");
			Object message = item.get("text");

			if(message == null || from == null) return;

			final String username = from.toString();
			// substring(1) drops the style marker, and Html.fromHtml strips the markup, so the
			// clipboard gets plain text.
			final String text = Html.fromHtml(message.toString().substring(1)).toString();

			menu.setHeaderIcon(R.drawable.icon);
			menu.setHeaderTitle(getString(R.string.actions));

			menu.add(getString(R.string.user_info_open) + " " + username).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					openUserInfo(username);
					return true;
				}
			});

			final Activity currentActivity = this;
			menu.add(getString(R.string.send_message)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					showSendMessageDialog(currentActivity, username);
					return true;
				}
			});

			menu.add(getString(R.string.copy_text)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("text", text);
					clipboard.setPrimaryClip(clip);
					toast = Toast.makeText(getApplicationContext(), getString(R.string.text_copied), Toast.LENGTH_SHORT);
					toast.show();
					return true;
				}
			});
		}

		// context menu for the menu button
		if(v.getId() == R.id.top_button_menu) {
			menu.setHeaderIcon(R.drawable.icon);
			menu.setHeaderTitle(R.string.additional_menu);

			final Activity currentActivity = this;
			menu.add(getString(R.string.nick_info)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					showSearchDialog(currentActivity);
					return true;
				}
			});
		}
    }

	public void onRefreshClick(View target) {
		Intent intent = new Intent(this, lastmeActivity.class);
		intent.setData(Uri.parse("action://update/"));
		startActivity(intent);
		finish();
	}


	/**
	 * Any open dialog is cancelled after its input, type tag and nick tag are stored; onCreate
	 * reads those keys and reopens the dialog.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if(cachedResponse != null) outState.putString("messages_text", cachedResponse);

		if (dialog != null && dialog.isShowing()) {
			EditText inputText = (EditText)dialog.findViewById(R.id.EDIT_TEXT_ID);
			if (inputText != null) {
				// store current dialog text, type and nick to restore it later
				outState.putString("dialog_text", inputText.getText().toString());
				outState.putString("dialog_type", inputText.getTag(R.id.EDIT_TEXT_TAG).toString());
				outState.putString("dialog_nick", inputText.getTag(R.id.EDIT_TEXT_NICK).toString());
			}

			dialog.cancel();
		}
	}

	/**
	 * Handles only the R.id.text view and returns false for others, so SimpleAdapter binds the
	 * time view itself.
	 */
	class MessageViewBinder implements SimpleAdapter.ViewBinder {
		@Override
		public boolean setViewValue(View view, Object o, String s) {
			if(view.getId() != R.id.text) return false;
			TextView text = (TextView)view;

			LinearLayout layout = (LinearLayout)text.getParent();
			// The leading marker picks the row background: L, D or anything else.
			if(o.toString().startsWith("L"))
				layout.setBackgroundResource(R.layout.list_item_l_style);
			else if(o.toString().startsWith("D"))
				layout.setBackgroundResource(R.layout.list_item_d_style);
			else
				layout.setBackgroundResource(R.layout.list_item_style);

			// draw smilies
			String result = (String)o;
			SmileyImageGetter smileyGetter = new SmileyImageGetter();
			result = result.substring(1);
			result = result.replaceAll("<img src=http://chat.example/im/sm1/(\\d+)\\.gif>", "<img src='draw://smile$1'>");
			// prepareImages runs before Html.fromHtml, which asks smileyGetter for each img source
			// while building the spanned text.
			smileyGetter.prepareImages(getApplicationContext(), textScale, text, result);
			text.setText( Html.fromHtml(result, smileyGetter, null), TextView.BufferType.SPANNABLE);
			text.setLinksClickable(true);
			// Linkify runs after setText and makes web addresses and email addresses in the
			// rendered text clickable.
			Linkify.addLinks(text, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);

			return true;
		}
	}
}
