/*
 * Shows the signed-in user's photos from a remote informer service in a gallery with a large
 * preview, and lets the user upload a new image or delete the selected one. onCreate loads the
 * credentials and gets the tab-separated photo list, either on a background thread or from the
 * static cached response. It parses the list into photos and calls showPhotos, which binds the
 * thumbnails and loads the full image for the current selection. Uploads start in openImagePicker
 * and finish in onActivityResult; deletes run from onPhotoDelete. Every network call runs on a
 * plain Thread and posts its result back through a Handler made on the UI thread, and every
 * completed change clears the cache, finishes this instance and starts a fresh one so the list is
 * fetched again.
 */
package ru.evvara.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import ru.evvara.android.informer.R;

public class photoActivity extends Activity {
    /**
     * Credentials filled by loadCredentials. They are null only until onCreate calls it; after
     * that an unset preference gives an empty string, which onCreate treats the same as a missing
     * value.
     */
    private String login = null;
    private String password = null;
    /**
     * Raw response lines of the last photo-list request. The field is static so a recreated
     * instance can skip the network, and onSaveInstanceState also copies it into the bundle.
     * Upload, delete, refresh and an empty list set it to null to force a new fetch.
     */
    private static String[] cachedPhotoInfo = null;

    /**
     * One HashMap per USER_THUMB_ID line, with keys "name", "status" and "id". List positions
     * match gallery positions, and the preview and delete code read entries by index.
     */
    private ArrayList photos;
    /**
     * Gallery position whose full image and status text are in the preview; onPhotoDelete acts on
     * this entry.
     */
    private int selectedIndex = 0;
    /**
     * Created in onCreate only after the credential check passes, so it stays null when that check
     * sends the user to authActivity.
     */
    AppUtils client;

    /**
     * Static so that any instance can cancel the toast shown by an earlier one before showing its
     * own error.
     */
    private static Toast lastToast = null;
    /**
     * A single dialog built in onCreate and reused for loading, uploading and deleting; it must
     * exist before showPhotos, onActivityResult or onPhotoDelete run.
     */
    private ProgressDialog progressDialog = null;

    private void loadCredentials() {
        // Both values come from the default shared preferences, keyed by string resources, with ""
        // as the default when unset.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.login=prefs.getString(getString(R.string.user_login), "");
        this.password=prefs.getString(getString(R.string.user_password), "");
    }
    
    /**
     * Builds the gallery from photos and starts loading the preview for the current selection.
     * When the list is null or empty, it clears the cache and goes straight to the picker so the
     * user can add a first photo. It touches views, so it runs on the UI thread, as the runnable
     * posted from onCreate does.
     */
    public void showPhotos() {
        final Gallery gallery = (Gallery) findViewById(R.id.gallery);
        final ImageView imagepreview = (ImageView) findViewById(R.id.imagepreview);
        final TextView textpreview = (TextView) findViewById(R.id.textpreview);
        final Button buttondelete = (Button) findViewById(R.id.buttondelete);
        if (photos != null && !photos.isEmpty()) {
            // The gallery state is saved before setAdapter and restored after it, so rebinding the
            // list keeps the scroll position.
            Parcelable state = gallery.onSaveInstanceState();

            // Only the "name" value is bound, to R.id.img; the binder below receives it as
            // textRepresentation, e.g. "1600000000.jpg".
            final SimpleAdapter adapter = new SimpleAdapter(photoActivity.this, photos, R.layout.photo_list_item, new String[] {"name"},
                    new int[]{R.id.img});

            adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View v, Object data, final String textRepresentation) {
                    final ImageView image = (ImageView) v;

                    // The placeholder shows until the thumbnail thread posts its bitmap; each bind
                    // starts its own download thread.
                    image.setImageResource(R.drawable.photo_loading);
                    // The file name is kept as the tag and read back on item click
                    image.setTag(textRepresentation);
                    // Created here on the UI thread, so the runnables posted to it run there and
                    // may touch the ImageView.
                    final Handler handler = new Handler();
                    Thread thread = new Thread(new Runnable() {
                        public void run() {
                            // The thumbnail URL is the preview base string resource with the file
                            // name appended.
                            final Bitmap b=client.loadBitmap(getApplicationContext(), getString(R.string.photo_img_URL_preview) + textRepresentation);
                            handler.post(new Runnable() {
                                public void run() {
                                    image.setImageBitmap(b);
                                }
                            });
                        }
                    });
                    thread.start();
                    return true;
                }
            });

            gallery.setAdapter(adapter);
            gallery.onRestoreInstanceState(state);
            gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, final View v, int position,
                                        long id) {
                    // Clicking the entry already shown does nothing. Any other entry shows the
                    // spinner, hides the status text and delete button, and fetches that entry's
                    // full image.
                    if(selectedIndex!=position) {
                        progressDialog.setMessage(getString(R.string.image_loading));
                        progressDialog.setCancelable(true);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.show();
                        selectedIndex=position;
                        imagepreview.setImageResource(R.drawable.photo_loading);
                        textpreview.setVisibility(View.INVISIBLE);
                        buttondelete.setVisibility(View.INVISIBLE);
                        // The tag set in the binder holds this item's file name, so the full-size
                        // URL is built without a lookup in photos.
                        final String  tag = (String)v.getTag();
                        final Handler handler = new Handler();
                        Thread thread = new Thread(new Runnable() {
                            public void run() {

                                final Bitmap b = client.loadBitmap(getApplicationContext(), getString(R.string.photo_img_URL) + tag);
                                handler.post(new Runnable() {
                                    public void run() {
                                        imagepreview.setImageBitmap(b);
                                        // selectedIndex is read when the posted runnable runs, not
                                        // when the click happened.
                                        Object statusValue=((HashMap) photos.get(selectedIndex)).get("status");
                                        Object nameValue=((HashMap) photos.get(selectedIndex)).get("name");
                                        // The status text and delete button are shown, and the
                                        // dialog closed, only when the entry has both a status and
                                        // a name.
                                        if((statusValue!=null) && (nameValue!=null)) {
                                            String status = statusValue.toString();

                                            // Status "0" picks photo_not_active, "1" picks
                                            // photo_active and any other value picks photo_delete;
                                            // each text then adds the date line.
                                            switch (status) {
                                                case "0":
                                                    // The name without ".jpg" is read as seconds and
                                                    // multiplied by 1000 to give the milliseconds
                                                    // DateFormat.format expects. For example,
                                                    // "1600000000.jpg" becomes 1600000000 and then
                                                    // 1600000000000 ms, formatted with the date_format
                                                    // resource.
                                                    textpreview.setText(getString(R.string.photo_not_active) + "\n" + getString(R.string.photo_date) + " " +
                                                            DateFormat.format(getString(R.string.date_format), Integer.parseInt(nameValue.toString().replace(".jpg", "")) * 1000L));
                                                    break;
                                                case "1":
                                                    textpreview.setText(getString(R.string.photo_active) + "\n" + getString(R.string.photo_date) + " " +
                                                            DateFormat.format(getString(R.string.date_format), Integer.parseInt(nameValue.toString().replace(".jpg", "")) * 1000L));
                                                    break;
                                                default:
                                                    textpreview.setText(getString(R.string.photo_delete) + "\n" + getString(R.string.photo_date) + " " +
                                                            DateFormat.format(getString(R.string.date_format), Integer.parseInt(nameValue.toString().replace(".jpg", "")) * 1000L));
                                                    break;
                                            }
                                            buttondelete.setVisibility(View.VISIBLE);
                                            textpreview.setVisibility(View.VISIBLE);
                                            // Any exception from checking or cancelling the dialog
                                            // is swallowed so it cannot escape the posted
                                            // runnable.
                                            try {
                                                if (progressDialog.isShowing()) {
                                                    progressDialog.cancel();
                                                }
                                            } catch (Exception ignored) {
                                            }
                                        }
                                    }
                                });
                            }
                        });
                        thread.start();
                    }

                }
            });
            // The spinner for the first preview load, shown on every call before any click.
            progressDialog.setMessage(getString(R.string.image_loading));
            progressDialog.setCancelable(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
            imagepreview.setImageResource(R.drawable.photo_loading);
            // The name is taken from the entry at selectedIndex, which is 0 in a new instance;
            // when that entry has no name the method returns here.
            Object fileNameValue = ((HashMap) photos.get(selectedIndex)).get("name");
            if (fileNameValue == null)
                return;
            final String fileName = fileNameValue.toString();
            // Setting 0 makes the later reads and the click check treat the first entry as the one
            // shown, so tapping position 0 does not reload it.
            selectedIndex = 0;
            final Handler handler = new Handler();
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    // Uses the same full-size URL pattern as the click handler, with fileName
                    // captured before the thread starts.
                    final Bitmap b = client.loadBitmap(getApplicationContext(), getString(R.string.photo_img_URL) + fileName);
                    handler.post(new Runnable() {
                        public void run() {
                            imagepreview.setImageBitmap(b);
                            // The same status-to-text mapping as the click path, here for the
                            // entry at selectedIndex.
                            Object statusValue=((HashMap) photos.get(selectedIndex)).get("status");
                            Object nameValue=((HashMap) photos.get(selectedIndex)).get("name");
                            if((statusValue!=null) && (nameValue!=null)) {
                                String status = statusValue.toString();

                                switch (status) {
                                    case "0":
                                        textpreview.setText(getString(R.string.photo_not_active) + "\n" + getString(R.string.photo_date) + " " +
                                                DateFormat.format(getString(R.string.date_format), Integer.parseInt(nameValue.toString().replace(".jpg", "")) * 1000L));
                                        break;
                                    case "1":
                                        textpreview.setText(getString(R.string.photo_active) + "\n" + getString(R.string.photo_date) + " " +
                                                DateFormat.format(getString(R.string.date_format), Integer.parseInt(nameValue.toString().replace(".jpg", "")) * 1000L));
                                        break;
                                    default:
                                        textpreview.setText(getString(R.string.photo_delete) + "\n" + getString(R.string.photo_date) + " " +
                                                DateFormat.format(getString(R.string.date_format), Integer.parseInt(nameValue.toString().replace(".jpg", "")) * 1000L));
                                        break;
                                }
                                buttondelete.setVisibility(View.VISIBLE);
                                textpreview.setVisibility(View.VISIBLE);
                                try {
                                    if (progressDialog.isShowing()) {
                                        progressDialog.cancel();
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    });
                }
            });
            thread.start();
        }
        else{
            // Clearing the adapter and the cache means the next instance fetches the list again
            // instead of reusing the empty response.
            gallery.setAdapter(null);
            cachedPhotoInfo=null;
            lastToast = Toast.makeText(this, R.string.photo_no_photos, Toast.LENGTH_LONG);
            lastToast.show();
            // With no photos, the user is sent straight to image selection; the result arrives in
            // onActivityResult.
            openImagePicker();
        }
    }

    /**
     * Starts an image picker whose request code tells onActivityResult which branch to run; both
     * branches then upload the chosen image the same way.
     */
    public void openImagePicker()
    {
        Intent intent;
        int requestCode;
        // Before KitKat, a chooser over ACTION_GET_CONTENT is used with request 100. From KitKat
        // on, the storage access framework's ACTION_OPEN_DOCUMENT is used with request 101, and
        // its URIs support persistable permissions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent = Intent.createChooser(intent, getResources().getString(R.string.select_picture));
            requestCode = 100;
        }
        else
        {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            requestCode = 101;
        }
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        Uri selectedImage;
        switch(requestCode) {
            case 100:
                if (resultCode == RESULT_OK && imageReturnedIntent != null) {

                    selectedImage = imageReturnedIntent.getData();
                    // AppUtils.getFilePath turns the returned URI into the path that is later
                    // handed to sendRequest with the request.
                    final String filePath = AppUtils.getFilePath(this, selectedImage);
                    String encodedLogin = "", passwordHash = "";
                    try {
                        // The login is URL-encoded as windows-1251. The password is lowercased
                        // with the default locale, encoded to windows-1251 and decoded back before
                        // client.md5; characters the charset cannot map are replaced during that
                        // round trip. onPhotoDelete builds its credentials with the same steps.
                        encodedLogin = URLEncoder.encode(login, "windows-1251");
                        passwordHash = client.md5(new String(password.toLowerCase(Locale.getDefault())
                                .getBytes("windows-1251"), "windows-1251"));
                    } catch (UnsupportedEncodingException e1) {
                        finish();
                        return;
                    }

                progressDialog.setMessage(getString(R.string.uploading));
                progressDialog.setCancelable(true);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.show();
                String urlString =
                        getString(R.string.mobile_informer_URL);
                // The form body carries the command, the service id string resource and the
                // encoded credentials; the file at filePath is passed to sendRequest separately.
                final String data = "c=photoupload&id=" + getString(R.string.mobile_informer_GUID) + "&ul=" + encodedLogin + "&up=" + passwordHash;
                final Handler handler = new Handler();
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        // Runs off the UI thread; the response is split into lines here and parsed
                        // only inside the posted runnable.
                        String response = client.sendRequest(getApplicationContext(), urlString, "POST", data, filePath);
                        final String lines[] = response.split("\n");
                        handler.post(new Runnable() {
                            public void run() {
                                // The default message, kept when the reply is not valid or has no
                                // PHOTO_STATUS line.
                                String answerText = getString(R.string.not_saved);
                                // A valid reply must begin with REFRESH_TIME; anything else,
                                // including an ERR line, leaves the not_saved text.
                                if ((!lines[0].startsWith("ERR")) && (lines[0].startsWith("REFRESH_TIME"))) {
                                    for (String line : lines) {
                                        // Each line is a key and a value separated by a tab; for
                                        // example, "PHOTO_STATUS" followed by a tab and text sets
                                        // the toast to that text, trimmed.
                                        String[] fields = line.split("\t");
                                        if (fields.length > 0) {
                                            //Проверим, сервер сейчас работает или нет
                                            if (fields[0].startsWith("SERVER_STATUS")) {
                                                // A SERVER_STATUS value of 0 closes the activity
                                                // with connect_error and returns before the restart
                                                // below.
                                                if (Integer.parseInt(fields[1].trim()) == 0) {
                                                    if (lastToast != null)
                                                        lastToast.cancel();
                                                    finish();
                                                    lastToast = Toast.makeText(getApplicationContext(), R.string.connect_error, Toast.LENGTH_LONG);
                                                    lastToast.show();
                                                    return;
                                                }
                                            }
                                            if (fields[0].startsWith("PHOTO_STATUS")) {
                                                // When several PHOTO_STATUS lines appear, the last
                                                // one sets the text.
                                                answerText = fields[1].trim();
                                            }
                                        }
                                    }
                                }
                                try {
                                    if (progressDialog.isShowing()) {
                                        progressDialog.cancel();
                                    }
                                } catch (Exception ignored) {
                                }
                                // Clearing the cache and starting a new instance makes the list be
                                // fetched again, now including the upload. The toast uses the
                                // application context so it still shows after this activity has
                                // finished.
                                cachedPhotoInfo=null;
                                finish();
                                Intent intent = new Intent(photoActivity.this, photoActivity.class);
                                startActivity(intent);
                                lastToast = Toast.makeText(getApplicationContext(), answerText, Toast.LENGTH_LONG);
                                lastToast.show();

                            }
                        });
                    }
                });
                thread.start();
            }
            else
            {
                finish();
            }
            break;

            // The same upload as request 100, preceded by taking a persistable grant on the
            // document URI.
            case 101:
                if (resultCode == RESULT_OK && imageReturnedIntent != null) {
                    selectedImage = imageReturnedIntent.getData();
                    // Only the read and write grant bits from the result are kept, since those are
                    // the only flags takePersistableUriPermission accepts.
                    final int takeFlags = imageReturnedIntent.getFlags()
                            & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    if (selectedImage != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        getContentResolver().takePersistableUriPermission(selectedImage, takeFlags);
                    }
                    final String filePath = AppUtils.getFilePath(this, selectedImage);
                    String encodedLogin = "", passwordHash = "";
                    try {
                        encodedLogin = URLEncoder.encode(login, "windows-1251");
                        passwordHash = client.md5(new String(password.toLowerCase(Locale.getDefault())
                                .getBytes("windows-1251"), "windows-1251"));
                    } catch (UnsupportedEncodingException e1) {
                        finish();
                        return;
                    }

                    progressDialog.setMessage(getString(R.string.uploading));
                    progressDialog.setCancelable(true);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.show();
                    String urlString =
                            getString(R.string.mobile_informer_URL);
                    final String data = "c=photoupload&id=" + getString(R.string.mobile_informer_GUID) + "&ul=" + encodedLogin + "&up=" + passwordHash;
                    final Handler handler = new Handler();
                    Thread thread = new Thread(new Runnable() {
                        public void run() {
                            String response = client.sendRequest(getApplicationContext(), urlString, "POST", data, filePath);
                            final String lines[] = response.split("\n");
                            handler.post(new Runnable() {
                                public void run() {
                                    String answerText = getString(R.string.not_saved);
                                    if ((!lines[0].startsWith("ERR")) && (lines[0].startsWith("REFRESH_TIME"))) {
                                        for (String line : lines) {
                                            String[] fields = line.split("\t");
                                            if (fields.length > 0) {
                                                //Проверим, сервер сейчас работает или нет
                                                if (fields[0].startsWith("SERVER_STATUS")) {
                                                    if (Integer.parseInt(fields[1].trim()) == 0) {
                                                        if (lastToast != null)
                                                            lastToast.cancel();
                                                        finish();
                                                        lastToast = Toast.makeText(getApplicationContext(), R.string.connect_error, Toast.LENGTH_LONG);
                                                        lastToast.show();
                                                        return;
                                                    }
                                                }
                                                if (fields[0].startsWith("PHOTO_STATUS")) {
                                                    answerText = fields[1].trim();
                                                }
                                            }
                                        }
                                    }
                                    try {
                                        if (progressDialog.isShowing()) {
                                            progressDialog.cancel();
                                        }
                                    } catch (Exception ignored) {
                                    }
                                    cachedPhotoInfo = null;
                                    finish();
                                    Intent intent = new Intent(photoActivity.this, photoActivity.class);
                                    startActivity(intent);
                                    lastToast = Toast.makeText(getApplicationContext(), answerText, Toast.LENGTH_LONG);
                                    lastToast.show();

                                }
                            });
                        }
                    });
                    thread.start();
                }
                else
                {
                    finish();
                }
                break;

            default:
                finish();
                break;
            }
        }


    public void onBackClick(View v) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The bundle is read before super.onCreate, and the saved lines overwrite the static
        // cache, so a restarted process can reuse the list from before.
        if((savedInstanceState!=null) && (savedInstanceState.containsKey("photo_info")))
            cachedPhotoInfo=savedInstanceState.getStringArray("photo_info");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photos);
        progressDialog = new ProgressDialog(photoActivity.this);
        // The spinner is shown only when a network fetch is needed; cached lines are parsed
        // without one.
        if(cachedPhotoInfo==null) {
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setCancelable(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
        loadCredentials();
        // Missing or empty credentials send the user to authActivity. Returning here skips
        // creating client, which every later method uses.
        if ((login == null) || (password == null)||(login.length()==0) || (password.length()==0)) {
            lastToast = Toast.makeText(getApplicationContext(), getString(R.string.nopass_check_options), Toast.LENGTH_LONG);
            lastToast.show();
            progressDialog.dismiss();
            startActivity(new Intent(photoActivity.this, authActivity.class));
            finish();
            return;
        }

        client = new AppUtils();
        final Button topButton = (Button) findViewById(R.id.top_button);
        topButton.setText(getString(R.string.my_photo_edit));
        String encodedLogin = null;
        try {
            encodedLogin = URLEncoder.encode(login, "windows-1251");
        } catch (UnsupportedEncodingException e1) {
            finish();
        }
        // The photo-list URL: a GET with command photolist, the service id resource and the
        // URL-encoded login as n.
        final String url = getString(R.string.mobile_informer_URL) + "?c=photolist&id=" + getString(R.string.mobile_informer_GUID) + "&n=" + encodedLogin;
        final Handler handler = new Handler();

        final TextView textpreview = (TextView) findViewById(R.id.textpreview);
        final Button buttondelete = (Button) findViewById(R.id.buttondelete);
        textpreview.setVisibility(View.INVISIBLE);
        buttondelete.setVisibility(View.INVISIBLE);

        TextView buttonMenu = ((TextView) findViewById(R.id.top_button_menu));
        // The menu TextView opens the context menu built in onCreateContextMenu on a plain click
        // as well as on a long press.
        buttonMenu.setOnCreateContextMenuListener(this);

        buttonMenu.setOnClickListener(new View.OnClickListener() {//Object which describes item click listener
            @Override
            public void onClick(View view) {
                view.showContextMenu();
            }
        });
        try {
            Intent intent = getIntent();
            final Uri data = intent.getData();
            if (data != null) {
                final String dataAsString = data.toString();
                if (dataAsString.contains("photo://upload/")) {
                    try {
                        if (progressDialog.isShowing()) {
                            progressDialog.cancel();
                        }
                    } catch (Exception ignored) {
                    }
                    // Replacing the data keeps the same intent from opening the picker again if it
                    // is read once more.
                    intent.setData(Uri.parse("photo://nothing/"));
                    openImagePicker();
                    return;
                }
            }
        }
        catch (Exception ignored){}


        // Fetches on a background thread and parses on the UI thread through handler.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                String response="";
                String[] lines;
                // The response is cached whatever it contains, so an error reply is also reused
                // until something clears cachedPhotoInfo.
                if(cachedPhotoInfo==null) {
                    response = client.sendRequest(getApplicationContext(), url, "GET", null, null);
                    lines = response.split("\n");
                    cachedPhotoInfo=lines;
                }
                else
                    lines=cachedPhotoInfo;
                handler.post(new Runnable() {
                    public void run() {
                         // The list is rebuilt from scratch on every parse, so parsing cached
                         // lines again never duplicates entries.
                         photos = new ArrayList();

                        // The same REFRESH_TIME check as the upload reply; when it fails, photos
                        // stays empty and showPhotos opens the picker.
                        if ((!lines[0].startsWith("ERR")) && (lines[0].startsWith("REFRESH_TIME"))) {
                            for (String line : lines) {
                                String[] fields = line.split("\t");
                                if (fields.length > 0) {
                                    //Проверим, сервер сейчас работает или нет
                                    if (fields[0].startsWith("SERVER_STATUS")) {
                                        if (Integer.parseInt(fields[1].trim()) == 0) {
                                            if (lastToast != null) lastToast.cancel();
                                            finish();
                                            lastToast = Toast.makeText(getApplicationContext(), R.string.connect_error, Toast.LENGTH_LONG);
                                            lastToast.show();
                                            return;
                                        }
                                    }
                                    // USER_NOT_FOUND closes the activity with the nick_not_found
                                    // toast.
                                    if (fields[0].startsWith("USER_NOT_FOUND")) {
                                        if (lastToast != null) lastToast.cancel();
                                        finish();
                                        lastToast = Toast.makeText(getApplicationContext(), R.string.nick_not_found, Toast.LENGTH_LONG);
                                        lastToast.show();
                                        return;
                                    }
                                    if (fields[0].startsWith("USER_PHOTO_COUNT")) {
                                        // Appends the server's count to the top button label, e.g.
                                        // a count of 3 adds " (3)".
                                        topButton.setText(getString(R.string.my_photo_edit) + " (" + fields[1].trim() + ")");
                                    }
                                    // The value holds three space-separated parts: id, status and
                                    // file name. For example, "42 1 1600000000.jpg" gives id "42",
                                    // status "1" and name "1600000000.jpg". Adding the map before
                                    // filling it is harmless, because the list holds a reference
                                    // to it.
                                    if (fields[0].startsWith("USER_THUMB_ID")) {
                                        HashMap<String, String> hm = new HashMap<>();
                                        photos.add(hm);
                                        hm.put("name", fields[1].trim().split(" ")[2]);
                                        hm.put("status", fields[1].trim().split(" ")[1]);
                                        hm.put("id", fields[1].trim().split(" ")[0]);

                                    }
                                }
                            }
                        }
                        try{
                            if (progressDialog.isShowing())
                            {
                                progressDialog.cancel();
                            }}catch (Exception ignored){}
                        // Runs after the dialog is closed; showPhotos shows it again for the
                        // preview load.
                        showPhotos();
                    }
                });
            }
        });
        thread.start(); // Запустить новый поток
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        switch (v.getId()) {
            case R.id.top_button_menu:
                menu.setHeaderIcon(R.drawable.dynamic_menu_icon);
                menu.setHeaderTitle(getString(R.string.additional_menu));
                menu.add(getString(R.string.my_profile_menu_4)).setOnMenuItemClickListener(
                        new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                openImagePicker();
                                return true;
                            }
                        });
                break;
        }

    }
    /**
     * Deletes the photo at selectedIndex, then restarts the activity; it relies on photos and
     * client from onCreate.
     */
    public void onPhotoDelete(View v) {

        String encodedLogin = null, passwordHash = null;
        try {
            encodedLogin = URLEncoder.encode(login, "windows-1251");
            passwordHash = client.md5(new String(password.toLowerCase(Locale.getDefault())
                    .getBytes("windows-1251"), "windows-1251"));
        } catch (UnsupportedEncodingException e1) {
            finish();
        }
        Object value=((HashMap) photos.get(selectedIndex)).get("status");
        // An entry whose status is "13" only gets the photo_deleted toast, and no request is sent.
        if((value!=null) && (value.toString().equals("13")))
        {
            lastToast = Toast.makeText(this, R.string.photo_deleted, Toast.LENGTH_LONG);
            lastToast.show();
            return;
        }

        progressDialog.setMessage(getString(R.string.deleting));
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        value=((HashMap) photos.get(selectedIndex)).get("id");
        if(value==null)
            return;
        // photo_id is the first space-separated part of that entry's USER_THUMB_ID value.
        String photo_id = value.toString().trim();

        // The credentials and photo id go in the query string of a GET, whereas the upload posts
        // them in the body.
        final String deletePhoto = getString(R.string.mobile_informer_URL) + "?c=photodelete&id="+getString(R.string.mobile_informer_GUID)+"&ul="+encodedLogin+"&up="+passwordHash +
                "&photo_id="+photo_id;
        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            public void run() {
                String response = client.sendRequest(getApplicationContext(), deletePhoto, "GET", null, null);
                final String lines[] = response.split("\n");
                handler.post(new Runnable() {
                    public void run() {
                        // Reply handling matches the upload: the REFRESH_TIME check, SERVER_STATUS
                        // 0 closing the activity, and PHOTO_STATUS becoming the toast text.
                        String answerText = getString(R.string.not_saved);
                        if ((!lines[0].startsWith("ERR")) && (lines[0].startsWith("REFRESH_TIME"))) {
                            for (String line : lines) {
                                String[] fields = line.split("\t");
                                if (fields.length > 0) {
                                    //Проверим, сервер сейчас работает или нет
                                    if (fields[0].startsWith("SERVER_STATUS")) {
                                        if (Integer.parseInt(fields[1].trim()) == 0) {
                                            if (lastToast != null)
                                                lastToast.cancel();
                                            finish();
                                            lastToast = Toast.makeText(getApplicationContext(), R.string.connect_error, Toast.LENGTH_LONG);
                                            lastToast.show();
                                            return;
                                        }
                                    }
                                    if (fields[0].startsWith("PHOTO_STATUS")) {
                                        answerText = fields[1].trim();
                                    }
                                }
                            }
                        }
                        try {
                            if (progressDialog.isShowing()) {
                                progressDialog.cancel();
                            }
                        } catch (Exception ignored) {
                        }
                        // Clearing the cache before the restart makes the new instance fetch a
                        // list without the deleted photo.
                        cachedPhotoInfo=null;
                        finish();
                        Intent intent = new Intent(photoActivity.this, photoActivity.class);
                        startActivity(intent);
                        lastToast = Toast.makeText(getApplicationContext(), answerText, Toast.LENGTH_LONG);
                        lastToast.show();

                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Clears the cache so the new instance goes to the network instead of reusing the old lines.
     */
    public void onRefreshClick(View v) {
        cachedPhotoInfo=null;
        Intent intent = new Intent(photoActivity.this, photoActivity.class);
        startActivity(intent);
        finish();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (cachedPhotoInfo != null)
            outState.putStringArray("photo_info", cachedPhotoInfo);
    }
}
