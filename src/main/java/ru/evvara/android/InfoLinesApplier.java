package ru.evvara.android;

import android.widget.Toast;

import ru.evvara.android.informer.R;

class InfoLinesApplier implements Runnable
{
    /**
     * Supplies the owner activity, the top button and the key-to-label map used while applying the
     * lines.
     */
    final UserInfoLoader loader;
    /**
     * Reply text split on newlines; run reads element 0 before anything else.
     */
    final String []lines;
    
    InfoLinesApplier(UserInfoLoader loader, String []lines)
    {
        this.loader = loader;
        this.lines = lines;
    }
    @Override
    public void run()
    {
        String vals[];
        // Rows are built only when the first line starts with REFRESH_TIME and not ERR; otherwise
        // the method goes straight to closing the dialog below.
        if (!lines[0].startsWith("ERR")&&lines[0].startsWith("REFRESH_TIME"))
        {
            // получаем данные
            for (String str: lines)
            {
				// Each line is key TAB value, e.g. "USER_HEIGHT\t180" gives vals[0]="USER_HEIGHT"
				// and vals[1]="180".
				vals = str.split("\t");
				if (vals.length>0)
                {
                    if (vals[0].startsWith("SERVER_STATUS"))
                    {
                        // A status of 0 cancels any earlier toast, finishes the activity and
                        // returns, so neither the trailing blank row nor the dialog cancel below
                        // runs on this path.
                        if (Integer.parseInt(vals[1].trim())==0)
                        {
                            if (userinfoActivity.toast != null) userinfoActivity.toast.cancel();
                            loader.activity.finish();
                            userinfoActivity.toast = Toast.makeText(loader.owner.getApplicationContext(), R.string.connect_error, Toast.LENGTH_LONG);
							userinfoActivity.toast.show();
							return;
						}
					}
					// An unknown nick ends the screen the same way, with a not-found toast
					// instead.
					if (vals[0].startsWith("USER_NOT_FOUND"))
					{
					  		if (userinfoActivity.toast != null) userinfoActivity.toast.cancel();
					  		loader.activity.finish();
					  		userinfoActivity.toast = Toast.makeText(loader.owner.getApplicationContext(), R.string.nick_not_found, Toast.LENGTH_LONG);
							userinfoActivity.toast.show();
							return;
					}
					// USER_INFO text goes onto the top button rather than into a row.
					if (vals[0].startsWith("USER_INFO"))
					{
						loader.button.setText(vals[1].trim());
					}
					// Keys are matched by prefix, and each row's label is looked up by the full
					// key in the map built by userinfoActivity.buildLabelMap.
					if (vals[0].startsWith("USER_NICK")||vals[0].startsWith("USER_NAME")||vals[0].startsWith("USER_BIRTH_D")
						||vals[0].startsWith("USER_BIRTH_M")||vals[0].startsWith("USER_BIRTH_Y")
						||vals[0].startsWith("USER_LOCATION")
						||vals[0].startsWith("USER_ICQ")||vals[0].startsWith("USER_HEIGHT")
						||vals[0].startsWith("USER_MEETINGS")||vals[0].startsWith("USER_KNOWSFROM")
						||vals[0].startsWith("USER_EYE")||vals[0].startsWith("USER_HAIR")||vals[0].startsWith("USER_PHOTO_COUNT")
						||vals[0].startsWith("USER_ABOUT"))
						try
						{
							// The catch drops any row whose line has no value field (vals[1] out
							// of range) or whose rendering throws, and the loop goes on to the
							// next line.
							loader.owner.addInfoRow((String) loader.labels.get(vals[0]), vals[1], 1);//обычный текст
						} catch (Exception e) { }
					// Type 7 expects seconds since the epoch; a non-numeric value makes parseInt
					// in addInfoRow throw, and that row is skipped here.
					if (vals[0].startsWith("USER_REG_TIME")||vals[0].startsWith("USER_LAST_JOIN"))
						try
						{
							loader.owner.addInfoRow((String) loader.labels.get(vals[0]), vals[1], 7);//дата-время
						} catch (Exception e) { }
					if (vals[0].startsWith("USER_HOMEPAGE")||vals[0].startsWith("USER_VK"))
						try
						{
							loader.owner.addInfoRow((String) loader.labels.get(vals[0]), vals[1], 3);//ссылка
						} catch (Exception e) { }
					if (vals[0].startsWith("USER_EMAIL"))
						try
						{
							loader.owner.addInfoRow((String) loader.labels.get(vals[0]), vals[1], 4);//почта
						} catch (Exception e) { }
					if (vals[0].startsWith("USER_PHONE"))
						try
						{
							loader.owner.addInfoRow((String) loader.labels.get(vals[0]), vals[1], 5);//номер телефона
						} catch (Exception e) { }
					if (vals[0].startsWith("USER_SKYPE"))
						try
						{
							loader.owner.addInfoRow((String) loader.labels.get(vals[0]), vals[1], 8);//скайп
						} catch (Exception e) { }
					if (vals[0].startsWith("USER_SEX"))
						try
						{
							loader.owner.addInfoRow((String) loader.labels.get(vals[0]), vals[1], 6);//пол
						} catch (Exception e) { }
					// USER_THUMB_ID has an empty label in the map, so its row shows only the
					// avatar preview.
					if (vals[0].startsWith("USER_THUMB_ID"))
						try
						{
							loader.owner.addInfoRow((String) loader.labels.get(vals[0]), vals[1], 2);// превьюха аватара
						} catch (Exception e) { }
				}
			}
			// Пустая строчка в конце списка
			loader.owner.addInfoRow("", "", 1);
		}
		// Reached after the data path and after a non-data first line, but not after the early
		// returns above; any exception from the dialog is ignored.
		try
		{
			if (loader.owner.progressDialog.isShowing()) loader.owner.progressDialog.cancel();
		} catch (Exception e) {}
    }
}
