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

public class messagesActivity extends Activity {
	/**
	 * Created in onCreate; every request and password hash goes through it, so deleteMessage and
	 * sendMessage need onCreate to have run first.
	 */
	private AppUtils apiClient;
	
	/**
	 * The input dialog now on screen, if any; the Enter handlers dismiss it and
	 * onSaveInstanceState finds its field by R.id.EDIT_TEXT_ID.
	 */
	private AlertDialog dialog = null;
	/**
	 * Rows from loadMessages, each a HashMap with keys from, icon, date, new, id and text; null
	 * after a failed load, and the context menu reads rows from it by position.
	 */
	private ArrayList messages;
	private static String messageType = "in";
	/**
	 * Raw response lines of the last messages request, shared by all instances; while it is
	 * non-null, loadMessages parses these lines instead of calling the server, and onCreate skips
	 * the loading spinner.
	 */
	private static String[] cachedLines;
	/**
	 * Text restored from saved state in onCreate; the next dialog shown takes it and clears it, so
	 * it is used only once.
	 */
	private static String pendingDialogText;
	
	/**
	 * Filled from preferences in onCreate; userPassword then holds the hashed form, which the
	 * reload in deleteMessage reuses.
	 */
	private String userLogin = null;
	private String userPassword = null;
	/**
	 * Set by loadMessages from a MESSAGES_STATUS line or to a generic failure text; shown on the
	 * title button by showMessages, or as a toast that clears it when loading returns null.
	 */
	private String errorText = null;
	
	/**
	 * Read from the display metrics in onCreate and passed to the smiley image getter for sizing.
	 */
	private float scaledDensity = 1.0f;
	
	private ProgressDialog progressDialog;
	/**
	 * One shared Toast, so a later result can cancel the one still on screen before showing its
	 * own.
	 */
	private static Toast toast;
	
	/**
	 * Asks for a nickname and opens its user info. The tags mark the field as searchUserDialog
	 * with an empty nick, so onSaveInstanceState can record which dialog to rebuild.
	 */
	private void showSearchUserDialog(Activity activity) {
		final EditText input = new EditText(activity);
		input.setId(R.id.EDIT_TEXT_ID);
		input.setTag(R.id.EDIT_TEXT_TAG, "searchUserDialog");
		input.setTag(R.id.EDIT_TEXT_NICK, "");
		
		// Put back the text typed before recreation, then clear it so later dialogs start empty.
		if (pendingDialogText != null) {
			input.setText(pendingDialogText);
			pendingDialogText = null;
		}
		
		input.setOnKeyListener(new View.OnKeyListener() {
			@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						// Enter acts like the Search button, and returning true consumes the key
						// so no newline enters the field. The input must be at least two
						// characters: "a" is ignored, "ab" opens the user info, and the dialog
						// closes either way.
						if (keyCode == KeyEvent.KEYCODE_ENTER) {
							if (input.getText().toString().length() > 1)
								openUserInfo(input.getText().toString());
							if (dialog != null && dialog.isShowing())
								dialog.dismiss();
							return true;
						}
						
					}
					return false;
				}
		});

		// Kept in the field so the key listener and onSaveInstanceState can reach it.
		dialog = new AlertDialog.Builder(activity)
			.setIcon(R.drawable.ic_launcher)
			.setTitle(getString(R.string.nick_info))
			.setMessage(getString(R.string.input_search))
			.setView(input)
			.setNeutralButton(getString(R.string.search), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (input.getText().toString().length() > 1)
							openUserInfo(input.getText().toString());
						dialog.dismiss();
					}
				})
			.show();
	}
	
	/**
	 * Works like the search dialog but sends the typed text to nick through sendMessage; the nick
	 * is stored as a tag so the dialog can be rebuilt for the same recipient after recreation.
	 */
	private void showSendMessageDialog(Activity activity, final String nick) {
		final EditText input = new EditText(activity);
		input.setId(R.id.EDIT_TEXT_ID);
		input.setTag(R.id.EDIT_TEXT_TAG, "sendMessageDialog");
		input.setTag(R.id.EDIT_TEXT_NICK, nick); // здесь ник получателя
		
		if (pendingDialogText != null) {
			input.setText(pendingDialogText);
			pendingDialogText = null;
		}
		
		input.setOnKeyListener(new View.OnKeyListener() {
			@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						if (keyCode == KeyEvent.KEYCODE_ENTER) {
							// Same two-character minimum as the Send button.
							if (input.getText().toString().length() > 1)
								sendMessage(nick, input.getText().toString());
							if (dialog != null && dialog.isShowing())
								dialog.dismiss();
							return true;
						}
						
					}
					return false;
				}
		});
		
		
		dialog = new AlertDialog.Builder(activity)
			.setIcon(R.drawable.ic_launcher)
			.setTitle(getString(R.string.send_message) + " " + nick)
			.setMessage(getString(R.string.input_message))
			.setView(input)
			.setNeutralButton(getString(R.string.send), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (input.getText().toString().length() > 1)
							sendMessage(nick, input.getText().toString());
						dialog.dismiss();
					}
				})
			.show();
	}
	
	/**
	 * Deletes one message by id; the delete-all entry of the additional menu passes 0. When the
	 * server answers with a DELETE_STATUS line, it shows that status and reloads the list.
	 * Credentials are read fresh from preferences here, not taken from the fields, and a missing
	 * login or password stops with a toast before any request.
	 */
	public void deleteMessage(final int messageId) {
		// проверяем настройки пользователя
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String userLogin = settings.getString(getString(R.string.user_login), "");
		String userPassword = settings.getString(getString(R.string.user_password), "");
		
		if (userLogin == null || userPassword == null || userLogin.length() == 0 || userPassword.length() == 0) {
			
			toast = Toast.makeText(getApplicationContext(), getString(R.string.nopass_check_options), Toast.LENGTH_LONG);
			toast.show();

			return;
		}

		// The password is lowercased with the default locale, passed through windows-1251 bytes
		// and back, then hashed by apiClient.md5. The login is URL-encoded in the same charset for
		// the form body.
		try {
			userPassword = apiClient.md5(new String(userPassword
				.toLowerCase(Locale.getDefault())
				.getBytes("windows-1251"), "windows-1251"));
			userLogin = URLEncoder.encode(userLogin, "windows-1251");
		} catch (UnsupportedEncodingException e) {
			this.finish();
			userLogin = null;
		}

		progressDialog.setMessage(getString(R.string.deleting));
		progressDialog.setCancelable(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();

		// отправляем запрос на удаление
		final String url = getString(R.string.mobile_informer_URL);
		final String body = "c=messagedelete&id="
			+ getString(R.string.mobile_informer_GUID)
			+ "&ul=" + userLogin
			+ "&up=" + userPassword
			+ "&mesid=" + Integer.toString(messageId)
			+ "&type=" + messageType;
		
		// Created on the UI thread, so the runnable the worker thread posts runs where dialogs and
		// toasts may be touched.
		final Handler handler = new Handler();
		(new Thread(new Runnable() {
			public void run() {
				final String result = apiClient.sendRequest(getApplicationContext(), url
										  , "POST", body , null);

				final String[] lines = result.split("\n");

				// Dropping the cache makes the reload below send a new messages request instead of
				// reusing the lines from before the delete.
				cachedLines = null;
				
				handler.post(new Runnable() {
					public void run() {
						try {
							// Any exception while closing the spinner is ignored so the response
							// is still processed.
							if (progressDialog.isShowing())
								progressDialog.cancel();
						}
						catch (Exception ignore) {}
						
						// A usable response starts with REFRESH_TIME; anything else, an ERR line
						// included, is dropped with no message. Each line carries its tag in the
						// first tab-separated field.
						if (!lines[0].startsWith("ERR") && lines[0].startsWith("REFRESH_TIME"))  {
							for (String line : lines) {
								String[] elements = line.split("\t");
								if (elements.length > 0) {
									if (elements[0].startsWith("SERVER_STATUS")) {
										// A SERVER_STATUS value of 0, as in "SERVER_STATUS\t0",
										// shows the connection error toast.
										if (Integer.parseInt(elements[1].trim()) == 0) {
											toast = Toast.makeText(getApplicationContext()
																   , R.string.connect_error, Toast.LENGTH_LONG);
											toast.show();
										}
									}

									// The second field is shown as is, as the server's status
									// text.
									if (elements[0].startsWith("DELETE_STATUS")) {
										toast = Toast.makeText(getApplicationContext()
															   , elements[1], Toast.LENGTH_LONG);
										toast.show();

										// Created inside the UI-thread runnable, so it too posts
										// back to the UI thread.
										final Handler handler = new Handler();
										(new Thread(new Runnable() {
											public void run() {
												// Uses the fields set in onCreate, where the
												// password is already hashed, not the locals of this
												// method.
												final ArrayList messages = loadMessages(messagesActivity.this.userLogin, messagesActivity.this.userPassword);
												
												handler.post(new Runnable() {
													public void run() {
														// Replace the list, close the toast and spinner,
														// then show either the error or the list, the same
														// steps as the first load in onCreate.
														messagesActivity.this.messages = messages;

														if (toast != null)
															toast.cancel();

														try {
															if (progressDialog.isShowing())
																progressDialog.cancel();
														}
														catch (Exception ignore) {}

														// выводим результаты
														if (messagesActivity.this.messages == null && messagesActivity.this.errorText != null) {
															toast = Toast.makeText(getApplicationContext()
																				   , messagesActivity.this.errorText, Toast.LENGTH_LONG);
															toast.show();
															messagesActivity.this.errorText = null;
														} else {
															showMessages();
														}
													}
												});
											}})).start();
									}
								}
							}
						}
					}
				});
			}})).start();
	}
	
	
	/**
	 * Posts text to nick as the logged-in user and toasts the server's SEND_STATUS text. Empty
	 * text returns before preferences are read. Unlike deleteMessage, it does not reload the list.
	 */
	public void sendMessage(final String nick, final String text) {
		if (text.length() == 0)
			return;

		// проверяем настройки пользователя
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String userLogin = settings.getString(getString(R.string.user_login), "");
		String userPassword = settings.getString(getString(R.string.user_password), "");
		
		if (userLogin == null ||  userPassword == null || userLogin.length() == 0 || userPassword.length() == 0) {
			
			toast = Toast.makeText(getApplicationContext(), getString(R.string.nopass_check_options), Toast.LENGTH_LONG);
			toast.show();

			return;
		}

		String sendNick = null;
		String sendLogin = null;
		String sendText = null;
		
		try {
			userPassword = apiClient.md5(new String(userPassword
				.toLowerCase(Locale.getDefault())
				.getBytes("windows-1251"), "windows-1251"));
			// Nick, login and text are each URL-encoded in windows-1251 because they go straight
			// into the form body.
			sendNick = URLEncoder.encode(nick, "windows-1251");
			sendLogin = URLEncoder.encode(userLogin, "windows-1251");
			sendText = URLEncoder.encode(text, "windows-1251");
		} catch (UnsupportedEncodingException e) {
			this.finish();
		}
		
		progressDialog.setMessage(getString(R.string.sending));
		progressDialog.setCancelable(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();

		// отправляем запрос
		final String url = getString(R.string.mobile_informer_URL);
		final String body = "c=sendto&id="
			+ getString(R.string.mobile_informer_GUID)
			+ "&ul=" + sendLogin
			+ "&up=" + userPassword
			+ "&nt=" + sendNick
			+ "&tt=" + sendText;
		
		final Handler handler = new Handler();
		(new Thread(new Runnable() {
			public void run() {
				final String result = apiClient.sendRequest(getApplicationContext(), url
										  , "POST", body , null);

				final String[] lines = result.split("\n");

				handler.post(new Runnable() {
					public void run() {
						
						// Same response checks as in deleteMessage, with SEND_STATUS as the result
						// line.
						if (!lines[0].startsWith("ERR") && lines[0].startsWith("REFRESH_TIME"))  {
							for (String line : lines) {
								String[] elements = line.split("\t");
								if (elements.length > 0) {
									if (elements[0].startsWith("SERVER_STATUS")) {
										if (Integer.parseInt(elements[1].trim()) == 0) {
											toast = Toast.makeText(getApplicationContext()
																   , R.string.connect_error, Toast.LENGTH_LONG);
											toast.show();
										}
									}

									if (elements[0].startsWith("SEND_STATUS")) {
										toast = Toast.makeText(getApplicationContext()
															   , elements[1], Toast.LENGTH_LONG);
										toast.show();
									}
								}
							}
						}
						
						// The spinner is closed after parsing, whatever the response held.
						try {
							if (progressDialog.isShowing())
								progressDialog.cancel();
						}
						catch (Exception ignore) {}
					}
				});
			}})).start();
	}
	
	
	public void openUserInfo(String userNick) {
		Intent intent = new Intent(this, userinfoActivity.class);
		intent.setData(Uri.parse("view://user_nick/" + userNick));
		startActivity(intent);
	}
	
	
	/**
	 * Binds messages to the list. When the list is null or empty, it clears the adapter and toasts
	 * that there are no messages. In both cases the title button shows errorText, which may be
	 * null.
	 */
	public void showMessages() {
		Button titleButton = (Button)findViewById(R.id.top_button);
		ListView msgList = (ListView)findViewById(R.id.top_list);
		final Activity activity = this;
		
		if (this.messages == null || this.messages.isEmpty()) {
			msgList.setAdapter(null);
			toast = Toast.makeText(this, R.string.no_messages, Toast.LENGTH_LONG);
			toast.show();
		} else {
			// Picks each row's icon from its new flag: a value whose text starts with 1 gets
			// message_new, and anything else, a missing flag included, gets message_normal.
			for (int i = 0; i < this.messages.size(); i++) {
				HashMap l = (HashMap)this.messages.get(i);
				Object obj = l.get("new");
				l.put("icon"
						, obj != null && obj.toString().startsWith("1") ?
						R.drawable.message_new : R.drawable.message_normal);
				this.messages.set(i, l);
			}

			// Saving the list state before swapping adapters and restoring it after keeps the
			// scroll position when the list is rebuilt.
			Parcelable state = msgList.onSaveInstanceState();
			
			final SimpleAdapter sa = new SimpleAdapter(this, this.messages, R.layout.message_list_item,
											  new String[]{"icon", "date", "from", "text"},
											  new int[]{R.id.img, R.id.date, R.id.from, R.id.text});

			// The binder renders the text column as HTML; the other columns use SimpleAdapter's
			// default binding.
			sa.setViewBinder(new MessageViewBinder());
			
			msgList.setAdapter(sa);

			msgList.onRestoreInstanceState(state);

			// Tapping a row opens the reply dialog for that row's sender; rows without a from
			// value are ignored.
			msgList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView adapter, View view, int index, long id) {
						Object obj = ((HashMap)adapter.getItemAtPosition(index)).get("from");
						
						if (obj == null)
							return;
						
						String userNick = obj.toString();

						showSendMessageDialog(activity, userNick);
					}
				});

			msgList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}

		titleButton.setText(errorText);
	}
	
	
	/**
	 * Runs on a worker thread. It fetches the lines for messageType, or reuses them from
	 * cachedLines, and turns each MESSAGE line into a row map. It returns null when the login
	 * can't be encoded, or on a server error while no error text is set, storing a generic text
	 * first. Otherwise it returns the list, which may be empty. userPassword must already be
	 * hashed.
	 */
	public ArrayList loadMessages(String userLogin, String userPassword) {
		final String encodedLogin;
		try {
			encodedLogin = URLEncoder.encode(userLogin, "windows-1251");
		} catch (UnsupportedEncodingException e) {
			return null;
		}

		// запрашиваем сообщения
		final String url = getString(R.string.mobile_informer_URL);
		final String body = "c=messages&id="
			+ getString(R.string.mobile_informer_GUID)
			+ "&ul=" + encodedLogin
			+ "&up=" + userPassword
			+ "&type=" + messageType;

		String result;
		
		ArrayList messages = new ArrayList();
		
		String[] lines;

		// Only the first call after the cache is cleared reaches the server; the split lines are
		// kept so a recreated activity parses them again without a request.
		if (cachedLines == null) {
			result = apiClient.sendRequest(getApplicationContext(), url
										  , "POST", body , null);

			lines = result.split("\n");

			cachedLines = lines;
		} else {
			lines = cachedLines;
		}
		
		boolean isError = false;


		if (!lines[0].startsWith("ERR") && lines[0].startsWith("REFRESH_TIME"))  {
			for (String line : lines) {
				// The -1 limit keeps trailing empty fields, so a MESSAGE line whose last fields
				// are empty still has six elements for the indexing below.
				String[] elements = line.split("\t", -1);
				if (elements.length > 0) {
					if (elements[0].startsWith("SERVER_STATUS")) {
						if (Integer.parseInt(elements[1].trim()) == 0)
							isError = true;
					}
					
					// Once SERVER_STATUS 0 has been seen, later status and message lines are
					// skipped.
					if (!isError && elements[0].startsWith("MESSAGES_STATUS"))
						messagesActivity.this.errorText = elements[1];

					// Fields 1 to 5 hold id, time in seconds, new flag, sender and text. For
					// example "MESSAGE\t7\t60\t1\tnick\thi" gives id 7, a date 60000 ms after the
					// epoch, new 1, from nick and text hi. The MESSAGES_STATUS test keeps that
					// status line, which shares the prefix, out of the list.
					if (!isError && elements[0].startsWith("MESSAGE") & !elements[0].startsWith("MESSAGES_STATUS")) {
						HashMap map = new HashMap();
						messages.add(map);
						map.put("from", elements[4].trim());
						map.put("icon", "");
						map.put("date", DateFormat.format(getString(R.string.date_format), Integer.parseInt(elements[2].trim()) * 1000L));
						map.put("new", Integer.parseInt(elements[3].trim()));
						map.put("id", Integer.parseInt(elements[1].trim()));
						map.put("text", elements[5].trim());
					}
				}
			}
		} else {
			isError = true;
		}


		// When an error text is already set, this falls through and returns the list parsed so far
		// instead of null.
		if (isError) {
			if (this.errorText == null) {
				this.errorText = "Не удалось получить данные!";
				return null;
			}
		}
		
		return messages;
	}
	
	
	/** Кнопка назад */
	public void onBackClick(View v) {
		// Finishes without clearing cachedLines, unlike onBackPressed.
		this.finish();
	}
	
	@Override
	public void onBackPressed() {
		// Clearing the cache makes the next visit to this screen request fresh data.
		cachedLines = null;
		super.onBackPressed();
	}
	
	/** Вызывается при создании окна */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The density is read first so the smiley binder has it once messages are shown.
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		this.scaledDensity = metrics.scaledDensity;

		// Only the typed text is taken here; the dialog type and nick are read at the end of
		// onCreate, after the layout exists.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("dialog_text")) {
				pendingDialogText = savedInstanceState.getString("dialog_text");
			}
		}


		super.onCreate(savedInstanceState);
		setContentView(R.layout.messages);

		try {
			// если получено намерение обновить список сообщений
			if (this.getIntent().getData() != null &&
				this.getIntent().getData().toString().startsWith("action://update/")) {
				messageType = this.getIntent().getData().toString().replace("action://update/", "").trim();
				if (messageType.length() == 0)
					messageType = "in";
				
				cachedLines = null;
				
				// данные использованы, чтобы при повороте экрана не запрашивать их повторно
				this.getIntent().setData(Uri.parse("action://noupdate/"));
			}
		}
		catch (Exception e) {
			// If reading the intent fails, the rest of setup, the load included, is skipped.
			return;
		}

		// The spinner shows only when a request will really be made, that is, when no cached lines
		// exist.
		progressDialog = new ProgressDialog(this);
		if (cachedLines == null) {
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.setCancelable(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
		}

		apiClient = new AppUtils();

		ListView topList = (ListView)findViewById(R.id.top_list);
		// Both the list rows and the header menu button route to onCreateContextMenu, which tells
		// them apart by view id.
		topList.setOnCreateContextMenuListener(this);

		/**
		 * Обработка кнопки с дополнительным контекстным меню
		 */
		TextView textView = (TextView)findViewById(R.id.top_button_menu);
		textView.setOnCreateContextMenuListener(this);
		textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.showContextMenu();
				}
			});
		
		// проверяем настройки пользователя
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		this.userLogin = settings.getString(getString(R.string.user_login), "");
		this.userPassword = settings.getString(getString(R.string.user_password), "");
		
		// Without stored credentials nothing can load, so it toasts, closes the spinner and
		// finishes.
		if (this.userLogin == null || this.userPassword == null || this.userLogin.length() == 0 || this.userPassword.length() == 0) {
			
			toast = Toast.makeText(getApplicationContext(), getString(R.string.nopass_check_options), Toast.LENGTH_LONG);
			toast.show();
			progressDialog.dismiss();

			this.finish();

			return;
		}

		try {
			// Hashed the same way as in deleteMessage and sendMessage, and the field keeps the
			// hash for later reloads. If the encoding fails, the plain password stays in the
			// field.
			this.userPassword = apiClient.md5(new String(userPassword
				.toLowerCase(Locale.getDefault())
				.getBytes("windows-1251"), "windows-1251"));
		} catch (UnsupportedEncodingException e) {}
		
		// запрашиваем сообщения
		final Handler handler = new Handler();
		(new Thread(new Runnable() {
			public void run() {
				// The load runs off the UI thread, and its result is posted back.
				final ArrayList messages = loadMessages(userLogin, userPassword);
					
				handler.post(new Runnable() {
					public void run() {
						// An error toast appears only when loading returned null with a message;
						// otherwise showMessages binds the list and handles null or empty itself.
						messagesActivity.this.messages = messages;

						if (toast != null)
							toast.cancel();

						try {
							if (progressDialog.isShowing())
								progressDialog.cancel();
						}
						catch (Exception ignore) {}

						// выводим результаты
						if (messagesActivity.this.messages == null && messagesActivity.this.errorText != null) {
							toast = Toast.makeText(getApplicationContext()
																   , messagesActivity.this.errorText, Toast.LENGTH_LONG);
							toast.show();
							messagesActivity.this.errorText = null;
						} else {
							showMessages();
						}
					}
				});
			}}
	      )).start();

		String dialogType = null;
		String dialogNick = null;
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("dialog_type")) {
				dialogType = savedInstanceState.getString("dialog_type");
			}
			if (savedInstanceState.containsKey("dialog_nick")) {
				dialogNick = savedInstanceState.getString("dialog_nick");
			}
		}

		// Reopens the dialog that was showing when state was saved; the send dialog also needs its
		// recipient nick.
		if (dialogType != null && dialogType.startsWith("sendMessageDialog") &&
			dialogNick != null) {
			showSendMessageDialog(this, dialogNick);
		}

		if (dialogType != null && dialogType.startsWith("searchUserDialog")) {
			showSearchUserDialog(this);
		}
	}
	
	/** Подготавливает контекстые меню */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Row menu, built for the long-pressed message.
		if (v.getId() == R.id.top_list) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
			// A new adapter over the same list serves only to look up the row at the pressed
			// position.
			SimpleAdapter adapter = new SimpleAdapter(this, this.messages, R.layout.message_list_item,
											  new String[]{"icon", "date", "from", "text"},
											  new int[]{R.id.img, R.id.date, R.id.from, R.id.text});
			
			HashMap messageData = (HashMap)adapter.getItem(info.position);

			Object fromObj = messageData.get("from");
			Object idObj = messageData.get("id");
			Object textObj = messageData.get("text");

			if (fromObj == null || idObj == null || textObj == null)
				return;

			final String from = fromObj.toString();
			final int id = Integer.parseInt(idObj.toString());
			// The HTML is stripped so the copied text is plain.
			final String text = Html.fromHtml(textObj.toString()).toString();
			final Activity activity = this;

			menu.setHeaderIcon(R.drawable.ic_launcher);
			menu.setHeaderTitle(from);

			
			menu.add(getString(R.string.user_info_open) + " " + from)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							openUserInfo(from);
							return true;
						}
					});

			
			menu.add(getString(R.string.delete_message))
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						public boolean onMenuItemClick (MenuItem item) {
							deleteMessage(id);
							return true;
						}
					});
				
			
			menu.add(getString(R.string.send_message))
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							// With no stored credentials this shows a toast and returns false
							// instead of opening the dialog.
							SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
							String userLogin = settings.getString(getString(R.string.user_login), "");
							String userPassword = settings.getString(getString(R.string.user_password), "");
							
							if (userLogin == null ||  userPassword == null || userLogin.length() == 0 || userPassword.length() == 0) {
								
								toast = Toast.makeText(getApplicationContext(), getString(R.string.nopass_check_options), Toast.LENGTH_LONG);
								toast.show();

								return false;
							}
							
							showSendMessageDialog(activity, from);
							
							return true;
						}
					});

			menu.add(getString(R.string.copy_text))
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						public boolean onMenuItemClick (MenuItem item) {
							ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
							
							ClipData clip = ClipData.newPlainText("text", text);
							clipboard.setPrimaryClip(clip);

							toast = Toast.makeText(getApplicationContext()
												   , getString(R.string.text_copied), Toast.LENGTH_SHORT);
							toast.show();
							
							return true;
						}
					});

			
		}
		
		// Header button menu: the in and out entries set the static messageType and restart
		// through onRefreshClick so that folder is fetched.
		if (v.getId() == R.id.top_button_menu) {

			menu.setHeaderIcon(R.drawable.ic_launcher);
			menu.setHeaderTitle(R.string.additional_menu);
			
			menu.add(getString(R.string.messages_in))
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							messageType = "in";
							onRefreshClick(null);
							return true;
						}
					});
			
			menu.add(getString(R.string.messages_out))
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							messageType = "out";
							onRefreshClick(null);
							return true;
						}
					});

			menu.add(getString(R.string.delete_all))
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							// Id 0 is passed for the delete-all entry.
							deleteMessage(0);
							return true;
						}
					});

			final Activity activity = this;
			menu.add(getString(R.string.nick_info))
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							showSearchUserDialog(activity);
							return true;
						}
					});
		}
	}
	
	/** Обновление */
	public void onRefreshClick(View v) {
		cachedLines = null;
		Intent intent = new Intent(this, messagesActivity.class);
		intent.setData(Uri.parse("action://update/" + messageType));
		startActivity(intent);
		this.finish();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// If an input dialog is open, its text, type tag and recipient nick are saved and the
		// dialog is cancelled; onCreate reads these back to rebuild it.
		super.onSaveInstanceState(savedInstanceState);
		if (cachedLines != null) {
			savedInstanceState.putStringArray("messages_text", cachedLines);
		} 

		if (dialog != null && dialog.isShowing()) {
			EditText text = (EditText)dialog.findViewById(R.id.EDIT_TEXT_ID);
			if (text != null) {
				savedInstanceState.putString("dialog_text", text.getText().toString());
				savedInstanceState.putString("dialog_type", text.getTag(R.id.EDIT_TEXT_TAG).toString());
				savedInstanceState.putString("dialog_nick", text.getTag(R.id.EDIT_TEXT_NICK).toString());
			}
			dialog.cancel();
		}

	}

	
	private class MessageViewBinder implements SimpleAdapter.ViewBinder {
		public boolean setViewValue(View view, Object data, String textRepresentation) {
			if (view.getId() == R.id.text) {
				TextView v = (TextView)view;
				SmileyImageGetter smileyGetter = new SmileyImageGetter();
				
				String dataStr = (String)data;
				dataStr = dataStr.replaceAll("<img src='?http://messenger.example/im/sm1/(\\d+)\\.gif'?>", "<img src='draw://smile$1'>");

				smileyGetter.prepareImages(messagesActivity.this.getApplicationContext(), messagesActivity.this.scaledDensity, v, dataStr);

				v.setText(Html.fromHtml(dataStr, smileyGetter, null), TextView.BufferType.SPANNABLE);
				v.setLinksClickable(true);
				Linkify.addLinks(v, Linkify.ALL);

	            return true;
			}
			return false;
	    }

	}

}
