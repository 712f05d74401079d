package net.galnoren.android.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.widget.Toast;

import java.util.List;

/**
 * Speech input through the system recognizer.
 */
public final class SpeechUtils {
	private SpeechUtils() {
	}

	/**
	 * Opens the recognizer for a result on requestCode; a toast when the device has none.
	 */
	public static void startRecognition(Activity activity, int requestCode, String prompt) {
		final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
		try {
			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, e.getClass().getSimpleName(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The best (first) result of the recognizer's answer, "" when it has none. The answer is in the
	 * recognizer's language; language (the screen's, a BCP 47 tag) does not change the choice.
	 */
	public static String getRecognizedText(Intent data, String language) {
		if (data == null) {
			return "";
		}
		final List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		if (results == null || results.isEmpty()) {
			return "";
		}
		return results.get(0);
	}
}
