package com.minonia.mct.sdk.content.extractors.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.UserDictionary.Words;

import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.p2p.containers.settings.UserDictionary;
import com.minonia.p2p.containers.settings.Word;

import java.util.List;

/**
 * Words of the user dictionary (word "w", frequency "f", locale "l", shortcut "s").
 */
public class UserDictionaryIO extends SettingsIO {

    private final UserDictionary dictionary;

    public UserDictionaryIO(Context context, UserDictionary dictionary) {
        super(context);
        if (dictionary == null) {
            throw new IllegalArgumentException("dictionary can't be null");
        }
        this.dictionary = dictionary;
    }

    @Override
    public final void extractSettings(ContentProgress progress) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Words.CONTENT_URI,
                    new String[]{Words._ID, Words.WORD, Words.FREQUENCY, Words.LOCALE, Words.SHORTCUT, Words.APP_ID}, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                dictionary.getItems().add(new Word(cursor.getString(5), null, null, null, cursor.getString(2),
                        cursor.getString(3), cursor.getString(4), cursor.getString(1)));
            }
        } catch (Exception e) {
            progress.onItemError(getCategoryName(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        progress.onItemProgress(getCategoryName(), dictionary.getItems().size());
    }

    @Override
    public final void restoreSettings(ContentProgress progress) {
        List<Word> words = dictionary.getItems();
        for (Word word : words) {
            try {
                ContentValues values = new ContentValues();
                values.put(Words.WORD, word.getString("w"));
                String frequency = word.getString("f");
                values.put(Words.FREQUENCY, frequency == null ? 250 : Integer.parseInt(frequency));
                values.put(Words.LOCALE, word.getString("l"));
                values.put(Words.SHORTCUT, word.getString("s"));
                context.getContentResolver().insert(Words.CONTENT_URI, values);
            } catch (Exception e) {
                progress.onItemError(getCategoryName(), e);
            }
        }
        progress.onItemProgress(getCategoryName(), words.size());
    }

    @Override
    public final String getCategoryName() {
        return "userdictionary";
    }
}
