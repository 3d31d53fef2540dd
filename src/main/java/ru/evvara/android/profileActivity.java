/*
 * Profile editing screen. onCreate reads the saved login and password, sends the user to
 * authActivity if either is empty, then loads the profile on a worker thread and fills the form on
 * the UI thread. Saving validates and encodes the form in windows-1251, then starts SaveCheckTask.
 * The chain continues through SaveStarter, SaveRequest and SaveResultHandler, which all use this
 * class's static progressDialog and lastToast.
 */
package ru.evvara.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import ru.evvara.android.informer.R;

public class profileActivity extends Activity {
	/**
	 * Static so the other save classes can replace it. The load error path cancels the previous
	 * toast before showing a new one.
	 */
	static Toast lastToast;
	/**
	 * Static and shared with SaveStarter and SaveResultHandler. onCreate creates a new one each
	 * time, so it belongs to the latest instance of this screen.
	 */
	static ProgressDialog progressDialog;
	
	/**
	 * Set in onCreate and used for md5 and network requests, so it is null before onCreate runs.
	 */
	AppUtils utils;
		
	private String login = null;
	/**
	 * Holds the saved, current password. submitProfile hashes it as proof of identity, separately
	 * from the new password typed in the form.
	 */
	private String password = null;
	
	/**
	 * Missing preference keys default to "", so login and password end up as empty strings rather
	 * than null.
	 */
	private void loadSavedCredentials(){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
	    
	    login = preferences.getString(getString(R.string.user_login),"");
	    password = preferences.getString(getString(R.string.user_password),"");
}
	/**
	 * Must run on the UI thread, because the Handler created below binds to the calling thread and
	 * SaveStarter is posted to it. The checks run in order: email empty, email format, name empty,
	 * password shorter than 6. The first failure shows a toast and returns before any network
	 * work.
	 */
	public	void submitProfile(){
		String sex = "";
		EditText editPass = null;
		EditText editEmail = null;
		EditText editName = null;
		Spinner editSex = null;				
		Spinner editBirthDay = null;
		Spinner editBirthMonth = null;
		Spinner editBirthYear = null;
		EditText editCountry = null;
		EditText editSkype = null;
		EditText editICQ = null;
		EditText editVK = null;
		EditText editAbout = null;
		EditText editPhone = null;
		EditText editHomePage = null;
		
    	InputMethodManager imm = null;				
		
		String encodedLogin = null;		
		String newPassword = "";
		String userName = "";
		String userEmail = "";
		String userCountry = "";
		String userSkype = "";
		String userICQ = "";
		String userVK = "";
		String userAbout = "";
		String userPhone = "";
		String userHomePage = "";
		
		String encodedEmail = null;
		String passwordHash = null;
		String encodedPassword = null;
		String encodedName = null;
		String encodedMonth = null;
		String encodedCountry = null;
		String encodedSkype = null;
		String encodedPhone = null;
		String encodedVK = null;
		String encodedICQ = null;
		String encodedHomePage = null;
		String encodedAbout = null;
		
		editPass = (EditText) findViewById(R.id.edit_password);
		editEmail = (EditText) findViewById(R.id.edit_email);			
		editName = (EditText) findViewById(R.id.edit_name);
		editSex = (Spinner) findViewById(R.id.edit_sex);				
		editBirthDay = (Spinner) findViewById(R.id.edit_birth_day);
		editBirthMonth = (Spinner) findViewById(R.id.edit_birth_month);
		editBirthYear = (Spinner) findViewById(R.id.edit_birth_year);
		editCountry = (EditText) findViewById(R.id.edit_country);
		editSkype = (EditText) findViewById(R.id.edit_skype);
		editICQ = (EditText) findViewById(R.id.edit_icq);
		editVK = (EditText) findViewById(R.id.edit_vk);
		editAbout = (EditText) findViewById(R.id.edit_about);
		editPhone = (EditText) findViewById(R.id.edit_phone);
		editHomePage = (EditText) findViewById(R.id.edit_homepage);
				
		// Принудительно скрываем клавиатуру
    	imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	// Each field's window token is passed so the soft keyboard closes whichever field had
    	// focus.
    	imm.hideSoftInputFromWindow(editPass.getWindowToken(), 0);
    	imm.hideSoftInputFromWindow(editEmail.getWindowToken(), 0);
    	imm.hideSoftInputFromWindow(editCountry.getWindowToken(), 0);
    	imm.hideSoftInputFromWindow(editSkype.getWindowToken(), 0);
    	imm.hideSoftInputFromWindow(editICQ.getWindowToken(), 0);
    	imm.hideSoftInputFromWindow(editVK.getWindowToken(), 0);
    	imm.hideSoftInputFromWindow(editAbout.getWindowToken(), 0);
    	imm.hideSoftInputFromWindow(editPhone.getWindowToken(), 0);
    	imm.hideSoftInputFromWindow(editHomePage.getWindowToken(), 0);
    	
		userEmail = editEmail.getText().toString().trim();		
		userName = editName.getText().toString().trim();
		// onCreate pre-fills this field with the saved password, so leaving it unchanged resubmits
		// the current password as the new one.
		newPassword = editPass.getText().toString().trim();
		userCountry = editCountry.getText().toString().trim();
		userSkype = editSkype.getText().toString().trim();
		userICQ = editICQ.getText().toString().trim();
		userVK = editVK.getText().toString().trim();
		userAbout = editAbout.getText().toString().trim();
		userPhone = editPhone.getText().toString().trim();
		userHomePage = editHomePage.getText().toString().trim();
				
		if (userEmail.length() == 0) { 			
			lastToast = Toast.makeText(getApplicationContext(), R.string.input_email, Toast.LENGTH_LONG);
			lastToast.show();
			return;
		}	
		else if (!userEmail.matches("^[0-9A-Za-z_.\\-~]+@[0-9A-Za-z.\\-]+\\.[A-Za-z\\-]{2,}$")){
			lastToast = Toast.makeText(getApplicationContext(), R.string.incorrect_email, Toast.LENGTH_LONG);
			lastToast.show();
			return;
		}
		else if (userName.length() == 0) { 			
			lastToast = Toast.makeText(getApplicationContext(), R.string.input_name, Toast.LENGTH_LONG);
			lastToast.show();
			return;
		}			
		else if (newPassword.length() < 6) { 			
			lastToast = Toast.makeText(getApplicationContext(), R.string.incorrect_password, Toast.LENGTH_LONG);
			lastToast.show();
			return;
		}			
				
		// The chosen spinner text is compared with the localized labels and sent as 1 for male, 2
		// for female, and 0 for anything else.
		if (editSex.getSelectedItem().toString().equals(getString(R.string.sex_male)))
			sex = "1";
		else if (editSex.getSelectedItem().toString().equals(getString(R.string.sex_female)))
			sex = "2";
		else
			sex = "0";
		
		try {
			encodedLogin = URLEncoder.encode(login, "windows-1251");
			encodedEmail = URLEncoder.encode(userEmail, "windows-1251");
			// The saved password is lowercased with the default locale and round-tripped through
			// windows-1251 bytes before md5. Characters that charset cannot represent become the
			// encoder's replacement character first.
			passwordHash = utils.md5(new String(password.toLowerCase(Locale.getDefault()).getBytes("windows-1251"), "windows-1251"));	
			// Кодируем новый пароль в Base64
			encodedPassword = Base64.encodeToString(newPassword.trim().getBytes("windows-1251"), Base64.URL_SAFE);
			encodedPassword = encodedPassword.trim();
			encodedName = URLEncoder.encode(userName, "windows-1251");
			encodedMonth = URLEncoder.encode(editBirthMonth.getSelectedItem().toString(), "windows-1251");
			encodedCountry = URLEncoder.encode(userCountry, "windows-1251");
			encodedSkype = URLEncoder.encode(userSkype, "windows-1251");
			encodedPhone = URLEncoder.encode(userPhone, "windows-1251");
			encodedVK = URLEncoder.encode(userVK, "windows-1251");
			encodedICQ = URLEncoder.encode(userICQ, "windows-1251");
			encodedHomePage = URLEncoder.encode(userHomePage, "windows-1251");
			encodedAbout = URLEncoder.encode(userAbout, "windows-1251");
		} catch (UnsupportedEncodingException e1) {
			finish();
		}

		// The dialog stays up through the savecheck request and is closed by SaveStarter.
		progressDialog.setMessage(getString(R.string.nick_checking));
	    progressDialog.setCancelable(true);
	    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);			    
	    progressDialog.show();
		
		// Проверка на доступность модификации профиля
		final String saveCheckURL = getString(R.string.mobile_informer_URL)+"?c=savecheck&id="+getString(R.string.mobile_informer_GUID)+"&nick="+encodedLogin+"&email="+encodedEmail;		
		
		final String saveInfoURL = getString(R.string.mobile_informer_URL);
		// Day and year spinner texts are inserted raw, while month and every free-text field go
		// through URLEncoder.
		final String msgRequest = "c=saveuser&id="+getString(R.string.mobile_informer_GUID)+"&nick="+encodedLogin+"&email="+encodedEmail+"&newpasswd="+encodedPassword+"&passwd="+passwordHash+"&name="+encodedName+"&bdd="+editBirthDay.getSelectedItem().toString()+"&bdy="+editBirthYear.getSelectedItem().toString()+"&bdm="+encodedMonth+"&country="+encodedCountry+"&skype="+encodedSkype+"&icq="+encodedICQ+"&vk="+encodedVK+"&phone="+encodedPhone+"&homepage="+encodedHomePage+"&about="+encodedAbout+"&sex="+sex;
		
		// Bound to the UI thread's Looper, so SaveCheckTask's result runs back on this thread.
		final Handler handler = new Handler();	
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
	    		
	    // Запускаем выполнение в другом потоке
		new Thread(new SaveCheckTask(this, saveCheckURL, handler, saveInfoURL, msgRequest, preferences, newPassword, this)).start();		
	}
	
	public void onBackClick(View v){
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.profile);
		
		utils = new AppUtils();
		progressDialog = new ProgressDialog(this);
		// Credentials must be loaded before the check below, which decides whether the screen
		// opens at all.
		loadSavedCredentials();
		
		// Only an empty saved login or password can trigger this branch, given the "" defaults.
		// The screen then finishes before any layout wiring or network request.
		if ((login == null) || (password == null) || (login.length() == 0) || (password.length() == 0)){
			lastToast = Toast.makeText(getApplicationContext(), getString(R.string.nopass_check_options) , Toast.LENGTH_LONG);
			lastToast.show();
			Intent myIntent = new Intent(this, authActivity.class);
			startActivity(myIntent);
			finish();
			return;
		}
		
		((Button) findViewById(R.id.top_button)).setText(getString(R.string.my_profile_edit) + ": " + login);
		((EditText) findViewById(R.id.edit_password)).setText(password);
		
		final EditText editEmail = (EditText) findViewById(R.id.edit_email);			
		final EditText editName = (EditText) findViewById(R.id.edit_name);
		final Spinner editSex = (Spinner) findViewById(R.id.edit_sex);				
		final Spinner editBirthDay = (Spinner) findViewById(R.id.edit_birth_day);
		final Spinner editBirthMonth = (Spinner) findViewById(R.id.edit_birth_month);
		final Spinner editBirthYear = (Spinner) findViewById(R.id.edit_birth_year);
		final EditText editCountry = (EditText) findViewById(R.id.edit_country);
		final EditText editSkype = (EditText) findViewById(R.id.edit_skype);
		final EditText editICQ = (EditText) findViewById(R.id.edit_icq);
		final EditText editVK = (EditText) findViewById(R.id.edit_vk);
		final EditText editAbout = (EditText) findViewById(R.id.edit_about);
		final EditText editPhone = (EditText) findViewById(R.id.edit_phone);
		final EditText editHomePage = (EditText) findViewById(R.id.edit_homepage);
		
		// On every selection the spinner's displayed item view (child 0) is recolored to
		// main_text_color. The three birth-date spinners below do the same.
		editSex.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {  
	        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {  
	          TextView txt = (TextView)parent.getChildAt(0);  
	          txt.setTextColor(getResources().getColor(R.color.main_text_color)); 
	        }  
	        public void onNothingSelected(AdapterView<?> parent) {  
	          
	        }  
	    });  
		
	  editBirthDay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {  
	        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {  
	          TextView txt = (TextView)parent.getChildAt(0);  
	          txt.setTextColor(getResources().getColor(R.color.main_text_color)); 
	        }  
	        public void onNothingSelected(AdapterView<?> parent) {  
	          
	        }  
	    });  
	  
	  editBirthMonth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {  
	        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {  
	          TextView txt = (TextView)parent.getChildAt(0);  
	          txt.setTextColor(getResources().getColor(R.color.main_text_color)); 
	        }  
	        public void onNothingSelected(AdapterView<?> parent) {  
	          
	        }  
	    });  
	  
	  editBirthYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {  
	        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {  
	          TextView txt = (TextView)parent.getChildAt(0);  
	          txt.setTextColor(getResources().getColor(R.color.main_text_color)); 
	        }  
	        public void onNothingSelected(AdapterView<?> parent) {  
	          
	        }  
	    });  
		
		// Загрузка данных профиля		    
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.loading));
	    progressDialog.setCancelable(true);
	    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);			    
	    // Shown until the reply handler cancels it, either after filling the form or on the error
	    // path.
	    progressDialog.show();
	    
	    String nick = null;
	    try {
			// The login is URL-encoded as windows-1251 for the n parameter of the uinfo query.
			nick = URLEncoder.encode(login, "windows-1251");
		} catch (UnsupportedEncodingException e1) {
			finish();
		}
    
	    final String infoURL = getString(R.string.mobile_informer_URL)+"?c=uinfo&id="+getString(R.string.mobile_informer_GUID)+"&n="+nick;		
		
		final Handler handler = new Handler();	
	    	
	    new Thread(new Runnable() {
	    	
			// Filled on the worker thread before the post, then read by the posted runnable on the
			// UI thread.
			String[] data = null;
			
	    	public void run() {			
				data = utils.sendRequest(getApplicationContext(), infoURL,"GET", null, null).split("\n");
				
				handler.post(new Runnable() {
					public void run() {							
						// The form is filled only when the first line starts with REFRESH_TIME.
						// Otherwise the code skips straight to closing the dialog and leaves the
						// fields as they are.
						if (!data[0].startsWith("ERR") && data[0].startsWith("REFRESH_TIME"))
						{
							for(String str : data) {
								String[] fields = str.split("\t");
								if (fields.length > 0){
									int msg;
									// A SERVER_STATUS of 0 or a USER_NOT_FOUND line picks an error
									// message. Either case reaches the closing block after the
									// else, so the screen shuts down.
									if (fields[0].startsWith("SERVER_STATUS") && (Integer.parseInt(fields[1].trim()) == 0)){
										msg = R.string.connect_error;
								   	}
							   		else if (fields[0].startsWith("USER_NOT_FOUND")){
							   			msg = R.string.nick_not_found;
							   		}
							   		else
							   		{
										// Keys are matched by prefix, and each matching line sets
										// one field from its trimmed second column.
										if (fields[0].startsWith("USER_XEMAIL")){
											editEmail.setText(fields[1].trim());
										}
										
								   		if (fields[0].startsWith("USER_NAME"))
								   			editName.setText(fields[1].trim());
								   		
								   		if (fields[0].startsWith("USER_PHONE"))
								   			editPhone.setText(fields[1].trim());
								   		
								   		if (fields[0].startsWith("USER_SKYPE"))
								   			editSkype.setText(fields[1].trim());
								   		
								   		if (fields[0].startsWith("USER_ICQ"))
								   			editICQ.setText(fields[1].trim());
								   		
								   		if (fields[0].startsWith("USER_VK"))
								   			editVK.setText(fields[1].trim().replace("http://vk.com/id", ""));
								   		
								   		if (fields[0].startsWith("USER_HOMEPAGE"))
								   			editHomePage.setText(fields[1].trim());
								   		
								   		if (fields[0].startsWith("USER_LOCATION"))
								   			editCountry.setText(fields[1].trim());
								   		
								   		if (fields[0].startsWith("USER_ABOUT"))
								   			editAbout.setText(fields[1].trim());
								   		
								   		if (fields[0].startsWith("USER_BIRTH_D"))
								   			editBirthDay.setSelection(Integer.parseInt(fields[1].trim()));

								   		if (fields[0].startsWith("USER_BIRTH_Y"))
								   			editBirthYear.setSelection((Integer.parseInt(fields[1].trim())-1929<0)?0:Integer.parseInt(fields[1].trim())-1929);
								   		
								   		if (fields[0].startsWith("USER_BIRTH_M")){
								   			// Chooses the last month_types entry whose text
								   			// contains the server value. It stays 0 when none
								   			// match.
								   			int mpos = 0;
								   			for (int i = 0; i < getResources().getStringArray(R.array.month_types).length; i++)
								   				if (getResources().getStringArray(R.array.month_types)[i].contains(fields[1].trim()))										   		
								   					mpos = i;
								   			editBirthMonth.setSelection(mpos);
								   		}
								   		
								   		if (fields[0].startsWith("USER_SEX")){
								   			// The server value 2 selects position 1, 3 selects
								   			// position 2, and anything else selects position 0.
								   			if (fields[1].startsWith("2"))
								   				editSex.setSelection(1);
								   			else
								   				if (fields[1].startsWith("3"))
								   					editSex.setSelection(2);								   	
								   				else
								   					editSex.setSelection(0);									   		
								   		}
								   		// Skips the error block, so the remaining lines keep
								   		// filling the form.
								   		continue;
							   		}
							   		
							   		// Ошибка: закрываем профиль и сообщаем причину
							   		if (lastToast != null) lastToast.cancel();
							   		if (progressDialog.isShowing()) progressDialog.cancel();
							   		finish();
							   		lastToast = Toast.makeText(getApplicationContext(), msg , Toast.LENGTH_LONG);
							   		lastToast.show();
							   		return;
								}
							}
						}
						
						// Reached only when no error line was found. Exceptions from the dialog
						// are ignored.
						try {
							if (progressDialog.isShowing()) progressDialog.cancel();
						} catch (Exception e){}
					}
				});
				
				
			}
		}).start();
	    
	    
	}
	
	
	public	void onSaveClick(View v){
		Button buttonSubmit = (Button) findViewById(R.id.save_button);
		// submitProfile only starts a thread and returns, so the button is disabled just during
		// validation and encoding, not for the whole network exchange.
		buttonSubmit.setEnabled(false);
		submitProfile();
		buttonSubmit.setEnabled(true);
	}
}
