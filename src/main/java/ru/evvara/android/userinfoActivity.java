package ru.evvara.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import ru.evvara.android.informer.R;

public class userinfoActivity extends Activity
{	
	// Контекст и виджеты
	private String nick=null;
	/**
	 * Latest send or search dialog; onSaveInstanceState reads its EditText to keep the typed text
	 * and the dialog kind.
	 */
	private AlertDialog dialog = null;
	/**
	 * Static so any new toast, including one shown by InfoLinesApplier, can cancel the one before
	 * it.
	 */
	static Toast toast;
	/**
	 * Created in onCreate and reused for loading, sending and the full-image download; the click
	 * handlers and background posts expect it to exist.
	 */
	ProgressDialog progressDialog;
	//полезные функции
	AppUtils api;
	/**
	 * Input text carried from the saved state into the next dialog that is built, then cleared so
	 * it is used only once.
	 */
	private static String dialogText;
	//кэш сведений
	static String cachedInfo[];
	private static String cachedNick;
//==============================================================================================================================================
	final void addInfoRow (String label, String value, int type)
	{
		// создаем строчку
		LinearLayout.LayoutParams params;
		// Each call appends one horizontal row to the R.id.lines container: label text, then an
		// optional icon or image, then the value text.
		LinearLayout ll = (LinearLayout)findViewById(R.id.lines);
		ll.setPadding(8,8,8,8);
		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.HORIZONTAL);
		
		// создаем текстовое поле и добавляем к строчке
		TextView labelView = new TextView(this);
		// A null label is treated as empty; a non-empty label gets a colon suffix, e.g. "Height"
		// becomes "Height: ".
		if(label==null) label="";
		if (!label.equals(""))
		{
			labelView.setText(label+": ");
		} else labelView.setText(label);
		labelView.setTypeface(Typeface.DEFAULT);
		labelView.setTextSize(16);
		// Colors are stored as string resources and parsed when the row is built.
		labelView.setTextColor(Color.parseColor(getResources().getString(R.color.second_background_color)));
		row.addView(labelView);
		
		//создаем ImageView для возможной иконки!
		final ImageView photoLabel = new ImageView(this);
		// The image view is always created but is added to the row only for types 2 and 6.
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.START;
		photoLabel.setLayoutParams(params);
		
		// создаем текстовое поле и добавляем к строчке
		TextView valueView = new TextView(this);
		valueView.setTypeface(Typeface.DEFAULT_BOLD);
		valueView.setTextSize(16);
		valueView.setTextColor(Color.parseColor(getResources().getString(R.color.main_text_color)));
		// type picks the rendering: 1 plain text, 2 avatar thumbnail, 3 to 5 linkified text, 6 sex
		// with an icon, 7 epoch timestamp, 8 a link that opens an external app.
		switch(type) {
		case 1: //обычный текст
			valueView.setText(value);
			break;
		case 2: //превью фото
		{
			photoLabel.setImageResource(R.drawable.photo_loading);
			// The Handler is created here on the UI thread so the background thread can hand the
			// bitmap back to it.
			final Handler handler = new Handler();
			new Thread(new Runnable()
			{
				public void run()
				{
					// The preview URL is the configured prefix followed by the thumb id.
					final Bitmap bmp = api.loadBitmap(getApplicationContext(), getString(R.string.photo_img_URL_preview)+value);
						handler.post(new Runnable()
						{
							public void run()
							{
								photoLabel.setImageBitmap(bmp);
						}});
					}
				}).start();
			// The fixed id lets the click handler below find this view again with findViewById.
			photoLabel.setId(R.id.IMG_ID);
			photoLabel.setMinimumWidth(150);
			photoLabel.setMinimumHeight(112);
			photoLabel.setPadding(5, 5, 5, 5);
			// The tag holds the current image id. A click loads the full image for it, sends it as
			// was= and stores the USER_THUMB_ID from the reply as the next tag.
			photoLabel.setTag(value);
			photoLabel.setClickable(true);
			photoLabel.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					progressDialog.setMessage(getString(R.string.image_loading));
					progressDialog.setCancelable(true);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.show();
					//скачиваем изображение
					final ImageView thumbView = (ImageView)findViewById(R.id.IMG_ID);
					new Thread(new Runnable()
					{
						public void run()
						{
							// The full image is fetched for the tag that was current at click
							// time, so the bitmap shown matches the id that was clicked.
							final Bitmap bmp = api.loadBitmap(getApplicationContext(), getString(R.string.photo_img_URL)+thumbView.getTag().toString());
							String encodedNick=null;
							try
							{
								encodedNick = URLEncoder.encode(nick, "windows-1251");
							} catch (UnsupportedEncodingException e)	{}
							String urlPhoto = getString(R.string.mobile_informer_URL)+"?c=photo&id="+getString(R.string.mobile_informer_GUID)+"&n="+encodedNick
								+ "&was="+thumbView.getTag().toString();
							final String result = api.sendRequest(getApplicationContext(), urlPhoto, "GET", null, null);
							String lines[]=result.split("\n");
							//проверяем ошибку
							String idOfImage = thumbView.getTag().toString();
							if (!lines[0].startsWith("ERR")&&lines[0].startsWith("REFRESH_TIME"))
							{
								//обрабатываем строчки
								for (String str: lines)
								{
									String vals[] = str.split("\t");
									if(vals.length>0)
									{
										if(vals[0].startsWith("SERVER_STATUS"))
										{
											if (Integer.parseInt(vals[1].trim())==0)
											{
											}
										}
										if(vals[0].startsWith("USER_THUMB_ID")) idOfImage = vals[1].trim();
									}
								}
							}
							final String resultId = idOfImage;
							// Setting the bitmap, updating the tag and closing the dialog all
							// happen on the UI thread through the handler from addInfoRow.
							handler.post(new Runnable()
							{
								public void run()
								{
									thumbView.setImageBitmap(bmp);
									thumbView.setTag(resultId);
									//закрываем диалог ожидания
									if (progressDialog.isShowing()) progressDialog.cancel();
								}
							});
						}
				}).start();
			}});
			row.addView(photoLabel);
		break;
		}
		// Types 3 to 5 share one path, where Linkify.ALL finds web, mail and phone links in the
		// text.
		case 3: //ссылка
		case 4: //мыло
		case 5: //телефон
			valueView.setText(value);
			valueView.setClickable(true);
			valueView.setLinksClickable(true);
			Linkify.addLinks(valueView, Linkify.ALL);
		break;
		case 6: //пол (с иконкой)
		{
			int resId=R.string.sex_other;
			// The value is matched by its first character: "2" gives the male icon and text, "3"
			// the female ones, anything else the other ones.
			if (value.startsWith("2"))
			{
				photoLabel.setImageResource(R.drawable.icon_male);
				resId=R.string.sex_male;
			} else
				if (value.startsWith("3"))
				{
					photoLabel.setImageResource(R.drawable.icon_female);
					resId=R.string.sex_female;
				} else photoLabel.setImageResource(R.drawable.icon_other);
			valueView.setText(getString(resId));
			row.addView(photoLabel);
			
		break;
		}
		case 7:
		{
			// The value is in seconds; multiplying by 1000L makes the product long, so a value
			// such as 1500000000 becomes 1500000000000 ms without overflowing int. A non-numeric
			// value throws before the row is added, so no row appears.
			valueView.setText(DateFormat.format(getString(R.string.date_format), Integer.parseInt(value)*1000L));
		break;
		}
		case 8:
		{
			// The value is shown as an HTML link for looks, while the listener below starts
			// another app's activity by package and class name, with the value in the data URI.
			String skypeLink = "<a href='skype://"+value+"'>"+value+"</a>";
			valueView.setText(Html.fromHtml(skypeLink), TextView.BufferType.SPANNABLE);
			valueView.setClickable(true);
			valueView.setLinksClickable(true);
			valueView.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Intent skypeIntent = new Intent(Intent.ACTION_VIEW);
					skypeIntent.setClassName("com.skype.raider", "com.skype.raider.Main");
					skypeIntent.setData(Uri.parse("skype:"+value));
				    try
				    {
				    	userinfoActivity.this.startActivity(skypeIntent);
				    } catch (ActivityNotFoundException e)
				    {
				    	// If that app is not installed, startActivity throws
				    	// ActivityNotFoundException and a toast is shown instead.
				    	toast = Toast.makeText(getApplicationContext(), R.string.noskype, Toast.LENGTH_LONG);
						toast.show();
				    }
				}
			});
		break;
		}
		}
				
		// The value view is added last, so each row reads label, optional image, value.
		row.addView(valueView);
		ll.addView(row);
	}
	
	/**
	 * Maps reply keys to the labels shown in rows. A key missing here gives a null label, which
	 * addInfoRow shows as empty. USER_THUMB_ID maps to an empty string so the avatar row has no
	 * label.
	 */
	private HashMap buildLabelMap() {
		HashMap labels = new HashMap();
		labels.put("USER_NICK",getString(R.string.text_nick));
		labels.put("USER_NAME",getString(R.string.text_name));
		labels.put("USER_BIRTH_D",getString(R.string.text_birth_day));
		labels.put("USER_BIRTH_M",getString(R.string.text_birth_month));
		labels.put("USER_BIRTH_Y",getString(R.string.text_birth_year));
		labels.put("USER_LOCATION",getString(R.string.text_location));
		labels.put("USER_EYE",getString(R.string.text_eye));
		labels.put("USER_HAIR",getString(R.string.text_hair));
		labels.put("USER_ICQ",getString(R.string.text_icq));
		labels.put("USER_HEIGHT",getString(R.string.text_height));
		labels.put("USER_MEETINGS",getString(R.string.text_meetings));
		labels.put("USER_KNOWSFROM",getString(R.string.text_knowsfrom));
		labels.put("USER_ABOUT",getString(R.string.text_about));
		labels.put("USER_EMAIL",getString(R.string.text_email));
		labels.put("USER_SEX",getString(R.string.text_sex));
		labels.put("USER_PHONE",getString(R.string.text_phone));
		labels.put("USER_SKYPE",getString(R.string.text_skype));
		labels.put("USER_HOMEPAGE",getString(R.string.text_homepage));
		labels.put("USER_VK",getString(R.string.text_vk));
		labels.put("USER_REG_TIME",getString(R.string.text_reg_time));
		labels.put("USER_LAST_JOIN",getString(R.string.text_last_join));
		labels.put("USER_PHOTO_COUNT",getString(R.string.text_photo));
		labels.put("USER_THUMB_ID","");
		return labels;
	}

	/**
	 * Builds the nick search dialog. The tags on the EditText record its kind and an empty nick so
	 * onSaveInstanceState can rebuild the same dialog after recreation.
	 */
	private void showSearchDialog(Activity self) {
		final EditText input = new EditText(self);
		input.setId(R.id.EDIT_TEXT_ID);
		input.setTag(R.id.EDIT_TEXT_TAG, "searchUserDialog");
		input.setTag(R.id.EDIT_TEXT_NICK, "");
		// Text saved across recreation is put back once and then cleared, so later dialogs start
		// empty.
		if(dialogText!=null) { input.setText(dialogText); dialogText = null; }
		input.setOnKeyListener(new View.OnKeyListener()
		{
		    public boolean onKey(View v, int keyCode, KeyEvent event)    {
		        // Enter acts like the button. Input shorter than two characters is ignored, but
		        // the dialog still closes.
		        if ((event.getAction() == KeyEvent.ACTION_DOWN)&&(keyCode == KeyEvent.KEYCODE_ENTER))    {
		        	if (input.getText().toString().length()>1) openUserInfo(input.getText().toString());
		        	if(dialog != null)
		        		if (dialog.isShowing()) dialog.dismiss();
		            return true;
		        }
		        return false;
		    }});
		dialog = new AlertDialog.Builder(self)
		.setIcon(R.drawable.icon)
	    .setTitle(getString(R.string.nick_info))
	    .setMessage(getString(R.string.input_search))
	    .setView(input)
	    .setNeutralButton(getString(R.string.search), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialogInterface, int i) {
		        	if (input.getText().toString().length()>1) openUserInfo(input.getText().toString());
	            dialogInterface.dismiss();
	        }})
	    .show();
	}
	
	/**
	 * Same as the search dialog but for a message to nick, whose name is kept in the
	 * EDIT_TEXT_NICK tag for restoring.
	 */
	private void showSendDialog(Activity self, final String nick) {
		final EditText input = new EditText(self);
		input.setId(R.id.EDIT_TEXT_ID);
		input.setTag(R.id.EDIT_TEXT_TAG, "sendMessageDialog");
		input.setTag(R.id.EDIT_TEXT_NICK, nick);
		if(dialogText!=null) { input.setText(dialogText); dialogText = null; }
		input.setOnKeyListener(new View.OnKeyListener()
		{
		    public boolean onKey(View v, int keyCode, KeyEvent event)    {
		        if ((event.getAction() == KeyEvent.ACTION_DOWN)&&(keyCode == KeyEvent.KEYCODE_ENTER))    {
		            if (input.getText().toString().length()>1) sendMessage(nick, input.getText().toString());
	            	if(dialog != null)
		        		if (dialog.isShowing()) dialog.dismiss();
		            return true;
		        }
		        return false;
		    }});
		dialog = new AlertDialog.Builder(self)
		.setIcon(R.drawable.icon)
	    .setTitle(getString(R.string.send_message)+" "+nick)
	    .setMessage(getString(R.string.input_message))
	    .setView(input)
	    .setNeutralButton(getString(R.string.send), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialogInterface, int i) {
	            if (input.getText().toString().length()>1) sendMessage(nick, input.getText().toString());
	            dialogInterface.dismiss();
	        }})
	    .show();
	}
	
	public void sendMessage(final String nick, final String text)
	{
		// Empty text returns before preferences are read or any dialog is shown.
		if(text.length()==0) return; //не отправляю пустые сообщения
		// Получаем настройки
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Missing login or password stops the send with a toast before anything goes over the
		// network.
		String ul = preferences.getString(getString(R.string.user_login), "");
		String up = preferences.getString(getString(R.string.user_password), "");
		if ((ul==null)||(up==null))
		{
			toast = Toast.makeText(getApplicationContext(), getString(R.string.nopass_check_options), Toast.LENGTH_LONG);
			toast.show();
			return;
		}
		if ((ul.length()==0)||(up.length()==0))
		{
			toast = Toast.makeText(getApplicationContext(), getString(R.string.nopass_check_options), Toast.LENGTH_LONG);
			toast.show();
			return;
		}
		String encodedNick=null;
		String encodedLogin=null;
		String encodedText=null;
		//хэшируем пароль и кодируем параметры
		try
		{
			// The password is lowercased and round-tripped through windows-1251 bytes, so
			// characters that charset lacks are replaced before hashing with api.md5.
			up=api.md5(new String(up.toLowerCase(Locale.getDefault()).getBytes("windows-1251"), "windows-1251"));
			encodedNick=URLEncoder.encode(nick, "windows-1251");
			encodedLogin=URLEncoder.encode(ul, "windows-1251");
			encodedText=URLEncoder.encode(text, "windows-1251");
		} catch (UnsupportedEncodingException e)	{finish();}
		
		progressDialog.setMessage(getString(R.string.sending));
		progressDialog.setCancelable(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
		//отправляем сообщение
		final String url = getString(R.string.mobile_informer_URL);
		// POST body: c=sendto, id from the GUID resource, ul the login, up the password hash, nt
		// the target nick, tt the text.
		final String params = "c=sendto&id="+getString(R.string.mobile_informer_GUID)
			+"&ul="+encodedLogin+"&up="+up
			+"&nt="+encodedNick+"&tt="+encodedText;
		final Handler handler = new Handler();
		new Thread(new Runnable()
		{
			public void run()
			{
				// Runs off the UI thread; the split reply is then handed to the handler created
				// above on the UI thread.
				final String result = api.sendRequest(getApplicationContext(), url, "POST", params, null);
				String lines[]=result.split("\n");
				handler.post(new Runnable()
				{
					public void run()
					{
						//проверяем ошибку
						if (!lines[0].startsWith("ERR")&&lines[0].startsWith("REFRESH_TIME"))
						{
							//обрабатываем строчки
							for (String str: lines)
							{
								String vals[] = str.split("\t");
								if(vals.length>0)
								{
									// A zero SERVER_STATUS shows a connection-error toast, and a
									// SEND_STATUS line shows its value as a toast, so both can
									// appear in turn.
									if(vals[0].startsWith("SERVER_STATUS"))
									{
										if (Integer.parseInt(vals[1].trim())==0)
										{
											toast = Toast.makeText(getApplicationContext(), R.string.connect_error, Toast.LENGTH_LONG);
											toast.show();
										}
									}
									if(vals[0].startsWith("SEND_STATUS"))
									{
										toast = Toast.makeText(getApplicationContext(), vals[1], Toast.LENGTH_LONG);
										toast.show();
									}
								}
							}
						}
						// The dialog is closed whatever the reply held, errors included.
						try
						{
							if (progressDialog.isShowing()) progressDialog.cancel();
						} catch (Exception e) {}
					}});
			}}).start();
	}
//==============================================================================================================================================	
	public void openUserInfo(String nickUser)
	{
		// Starts a new instance of this screen for nickUser through the view URI that onCreate
		// parses; the current screen stays in the back stack.
		toast = Toast.makeText(this, R.string.loading, Toast.LENGTH_SHORT);
		toast.show();
		Intent intent = new Intent(this, userinfoActivity.class);
		intent.setData(Uri.parse("view://user_nick/"+nickUser));
		startActivity(intent);
	}
//==============================================================================================================================================
	public void onBackClick(View v)
	{
		finish();
	}
//==============================================================================================================================================
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		//получаем кэш
		if (savedInstanceState != null)
		{
			// The cache and dialog text are restored into the statics before super.onCreate, so
			// the nick check below can decide whether the cache still applies.
			if (savedInstanceState.containsKey("user_info"))
				cachedInfo=savedInstanceState.getStringArray("user_info");
			if (savedInstanceState.containsKey("dialog_text"))
				dialogText=savedInstanceState.getString("dialog_text");
			if (savedInstanceState.containsKey("user_nick"))
				cachedNick=savedInstanceState.getString("user_nick");
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userinfo);
		//получаем ник из адреса
		try
		{
			// The nick is the URI text after the fixed prefix; with no data URI, nick stays null.
			Uri uri = this.getIntent().getData();
			if (uri != null)
				{
				  	nick = uri.toString();
				  	nick = nick.replace("view://user_nick/", "");
				}
		} catch (Exception e) {return;}
		// Сбрасываем кэш другого пользователя
		if (cachedNick!=null)
		{
			// The cache is kept only when it belongs to the same nick, ignoring case, e.g.
			// cachedNick "ABC" and nick "abc" keep it; with no cachedNick it is always cleared.
			if (!cachedNick.equalsIgnoreCase(nick)) cachedInfo = null;
		} else cachedInfo = null;
		progressDialog = new ProgressDialog(this);
		// The spinner is shown only when a network fetch will happen; InfoLinesApplier cancels it
		// once the rows are added.
		if(cachedInfo == null)
		{
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.setCancelable(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
		}
		// Stored after the check so the next onCreate compares against this screen's nick.
		cachedNick = nick;
		//Полезные функции
		api = new AppUtils();
		//грузим данные о пользователе
		Button nick_button = (Button)findViewById(R.id.top_button);
		String encodedNick=null;
		try
		{
			encodedNick = URLEncoder.encode(nick, "windows-1251");
		} catch (UnsupportedEncodingException e)	{finish();}
		
		// GET query: c=uinfo, the GUID resource and the nick URL-encoded in windows-1251.
		String mURL=getString(R.string.mobile_informer_URL)+"?c=uinfo&id="+getString(R.string.mobile_informer_GUID)+"&n="+encodedNick;
		final HashMap labels = buildLabelMap();
		final Handler handler = new Handler();
		// доп кнопка
		TextView menuButton = (TextView)findViewById(R.id.top_button_menu);
		// The menu button opens its context menu on a plain click as well.
		menuButton.setOnCreateContextMenuListener(this);
		menuButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				v.showContextMenu();
			}
		});
		
		// Loading starts on a background thread; the handler and labels are passed in so the
		// result is applied on the UI thread.
		new Thread(new UserInfoLoader(userinfoActivity.this, mURL, handler, this, nick_button, labels)).start();
		
		//проверяем сохраненный диалог
		String dialogType = null;
		String nickUser = null;
		if(savedInstanceState!=null) {
			if(savedInstanceState.containsKey("dialog_type")) dialogType=savedInstanceState.getString("dialog_type");
			if(savedInstanceState.containsKey("dialog_nick")) nickUser=savedInstanceState.getString("dialog_nick");
		}
		// Reopens the dialog that was showing when the state was saved; its text comes from
		// dialogText restored above.
		if(dialogType!=null) {
			if(dialogType.startsWith("sendMessageDialog")) if(nickUser!=null) showSendDialog(this, nickUser);
			if(dialogType.startsWith("searchUserDialog")) showSearchDialog(this);
		}
	}
//==============================================================================================================================================
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo)
	{
		// The menu is built each time it opens, so the alarm item reflects the current preference.
		if (v.getId()==R.id.top_button_menu)
		{
			menu.setHeaderIcon(R.drawable.icon);
			menu.setHeaderTitle(R.string.additional_menu);
			final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			// The alarm list is a space-delimited string that defaults to a single space, e.g. "
			// abc def ", so a nick is matched with a space on each side.
			String alarms = preferences.getString(getString(R.string.alerting_alarms), " ");
			//проверяем наличие логина и пароля
			final String ul = preferences.getString(getString(R.string.user_login), "");
			final String up = preferences.getString(getString(R.string.user_password), "");
			final Activity self = this;
			MenuItem sendItem = menu.add(getString(R.string.send_message));
			sendItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			{
				public boolean onMenuItemClick(MenuItem item)
				{
					// Credentials are checked at click time, using the values read when the menu
					// was built.
					if ((ul==null)||(up==null))
					{
						toast = Toast.makeText(getApplicationContext(), getString(R.string.nopass_check_options), Toast.LENGTH_LONG);
						toast.show();
						return false;
					}
					if ((ul.length()==0)||(up.length()==0))
					{
						toast = Toast.makeText(getApplicationContext(), getString(R.string.nopass_check_options), Toast.LENGTH_LONG);
						toast.show();
						return false;
					}
					showSendDialog(self, nick);
					return true;
				}});

			// Проверяем наличие в списке оповещений
			boolean bAlarm = false;
			//зашита от null
			if (alarms!=null)
				if (alarms.toLowerCase(Locale.getDefault()).contains(" "+nick.toLowerCase(Locale.getDefault())+" ")) bAlarm = true;
			MenuItem alertItem = null;
			// Offers removal when the nick is already in the list and adding otherwise.
			if (bAlarm)
			{
				alertItem=menu.add(getString(R.string.alarmclock_delete));
				alertItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
				{
					public boolean onMenuItemClick(MenuItem item)
					{
						String alarms = preferences.getString(getString(R.string.alerting_alarms), " ");
						// Removes every case-insensitive, Unicode-aware match of the quoted nick
						// between spaces, e.g. removing def from " abc def " gives " abc ".
						if (alarms!=null) alarms = alarms.replaceAll("(?iu) " + Pattern.quote(nick) + " ", " ");
						toast = Toast.makeText(self, R.string.alarmclock_user_deleted, Toast.LENGTH_SHORT);
						toast.show();
						preferences.edit().putString(getString(R.string.alerting_alarms), alarms).apply();
						return true;
					}});
			} else
			{
				alertItem=menu.add(getString(R.string.alarmclock_add));
				alertItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
				{
					public boolean onMenuItemClick(MenuItem item)
					{
						String alarms = preferences.getString(getString(R.string.alerting_alarms), " ");
						// Appending the nick plus a space keeps the spaces on both sides, e.g. "
						// abc " becomes " abc def ".
						alarms+= nick + " ";
				  		toast = Toast.makeText(self, R.string.alarmclock_user_added, Toast.LENGTH_SHORT);
						toast.show();
						preferences.edit().putString(getString(R.string.alerting_alarms), alarms).apply();
						return true;
					}});
			}
			// проверка на своего себя.
			if (nick.equalsIgnoreCase(ul))
				//свой профиль
				menu.add(getString(R.string.my_profile_menu_2)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
				{
					public boolean onMenuItemClick(MenuItem item)
					{
						// This item appears only when the viewed nick equals the stored login,
						// ignoring case; it opens profileActivity and closes this screen.
						Intent intent = new Intent(getApplicationContext(), profileActivity.class);
						startActivity(intent);
						self.finish();
						return true;
					}});
			//поиск
			menu.add(getString(R.string.nick_info)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			{
				public boolean onMenuItemClick(MenuItem item)
				{
					// Search opens another instance of this screen through openUserInfo.
					showSearchDialog(self);
					return true;
				}
			});
		}
	}
//==============================================================================================================================================
	//обновление
	public void onRefreshClick(View v)
	{
		// Clearing the static cache makes the new instance fetch again, and this one is finished
		// so the back stack does not grow.
		cachedInfo = null; //сбрасываем кэш
		Intent intent = new Intent(this, userinfoActivity.class);
		intent.setData(Uri.parse("view://user_nick/"+nick));
		startActivity(intent);
		finish();		
	}
//==============================================================================================================================================
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The statics are also written to the bundle so they survive a process restart, not only
		// recreation.
		if(cachedInfo!=null)
			outState.putStringArray("user_info", cachedInfo);
		if(cachedNick!=null)
			outState.putString("user_nick", cachedNick);
		// Only a showing dialog is saved; the EditText tags give its kind and nick so onCreate can
		// call showSendDialog or showSearchDialog.
		if(dialog!=null) {
			if(dialog.isShowing()) {
				EditText input = (EditText)dialog.findViewById(R.id.EDIT_TEXT_ID);
				if (input!=null) {
					outState.putString("dialog_text", input.getText().toString());
					outState.putString("dialog_type", input.getTag(R.id.EDIT_TEXT_TAG).toString());
					outState.putString("dialog_nick", input.getTag(R.id.EDIT_TEXT_NICK).toString());
				}
				// The dialog is closed before the activity goes away and is rebuilt in onCreate
				// from the saved values.
				dialog.cancel();
			}
		}
	}
}
