/*
 * Builds and posts one notification for each alarm broadcast, choosing between the verse of the
 * day and the plain daily reminder by the intent's action. Content is initialized first when the
 * library is not ready, since both branches read its configuration. Tap targets come from open(),
 * which puts the reference and action into the launch intent's extras. Labels come from text(),
 * which falls back to built-in English.
 */
package org.renvaren.app.android.scripture;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.text.HtmlCompat;

import core.app.lib.engine.common.AppConfig;
import core.app.lib.engine.common.output.OutputTarget;
import core.app.lib.engine.scripture.display.HtmlBuilder;
import core.app.lib.engine.scripture.model.Book;
import core.app.lib.engine.scripture.model.BookCollection;
import core.app.lib.engine.scripture.model.Library;
import core.app.lib.engine.scripture.model.Reference;

import java.util.Calendar;
import java.util.List;

/**
 * Posts a reminder's notification when its alarm (NotificationScheduler) goes off. The verse of
 * the day is one of the configuration's references, another each day, in the collection that
 * "verse-of-the-day-book-collection" names (else the first); its tap opens the main activity at
 * the verse ("notification-reference"), its action opens text on image for it. The daily
 * reminder opens the app.
 */
public class ReminderReceiver extends BroadcastReceiver
{
	private static final String CHANNEL = "reminders";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		ScriptureApplication app = (ScriptureApplication) context.getApplicationContext();
		Library library = app.getLibrary();
		if (!library.isReady()) {
			app.getPageLoader().initializeContent();
		}
		AppConfig config = library.getConfig();
		List<String> verses = config.getVerseOfTheDayReferences();
		boolean verseOfTheDay = "verse-of-the-day".equals(intent.getAction());
		// With no references there is nothing to pick, and the modulo below would divide by zero,
		// so nothing is posted.
		if (verseOfTheDay && verses.isEmpty()) {
			return;
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
				.setSmallIcon(app.getLauncherIconId()).setAutoCancel(true);
		if (verseOfTheDay) {
			BookCollection coll = library.getCollectionById(config.getFeatures().getString("verse-of-the-day-book-collection"));
			coll = coll != null ? coll : library.getDefaultCollection();
			// The day of the year modulo the list size gives a different reference each day and
			// wraps round: with 10 references, day 45 takes index 5.
			Reference verse = new Reference(verses.get(Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % verses.size()));
			// The configured reference is rebuilt under the chosen collection's ID, keeping its
			// book, chapter and verses.
			Reference reference = new Reference(coll.getId(), verse.getBookId(), verse.getChapterNumber(), verse.getVerses());
			Book book = coll.getBook(reference.getBookId());
			// A book that the collection lacks passes a null chapter instead of calling getChapter
			// on null.
			app.getPageLoader().loadChapter(coll, book, book != null ? book.getChapter(reference.getChapterNumber()) : null, false);
			builder.setContentTitle(new HtmlBuilder(library, OutputTarget.APP).buildTitle(coll, reference))
					.setContentText(HtmlCompat.fromHtml(library.getVerseText(coll, reference), HtmlCompat.FROM_HTML_MODE_LEGACY))
					.setContentIntent(open(context, 1, reference, ""));
			// Request codes 1, 2 and 3 keep the three PendingIntents distinct, so
			// FLAG_UPDATE_CURRENT never overwrites one intent's extras with another's.
			if (config.hasFeature("text-on-image")) {
				builder.addAction(0, text(config, "Menu_Text_On_Image", "Text on Image"),
						open(context, 3, reference, "notification-action-image"));
			}
		} else {
			builder.setContentTitle(context.getString(StringResources.app_name))
					.setContentText(text(config, "Notification_Daily_Reminder", "Time to read"))
					.setContentIntent(open(context, 2, null, ""));
		}
		NotificationManagerCompat manager = NotificationManagerCompat.from(context);
		// The channel must exist before notify; creating an existing channel ID again only updates
		// its name.
		manager.createNotificationChannel(new NotificationChannelCompat.Builder(CHANNEL,
				NotificationManagerCompat.IMPORTANCE_DEFAULT).setName(text(config, "Notification_Channel", "Reminders")).build());
		// IDs 1 and 2 keep the two kinds apart: a new verse of the day replaces the previous one
		// but not the daily reminder.
		manager.notify(verseOfTheDay ? 1 : 2, builder.build());
	}

	/**
	 * Opens the main activity afresh at the reference, if any, with the action, if any.
	 */
	private static PendingIntent open(Context context, int requestCode, Reference reference, String action)
	{
		// NEW_TASK with CLEAR_TASK drops any running task, so the activity starts anew and reads
		// the extras.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		if (reference != null) {
			intent.putExtra("notification-reference", reference.toString());
		}
		// Callers pass an empty string, not null, for no action.
		if (!action.isEmpty()) {
			intent.putExtra("notification-action", action);
		}
		return PendingIntent.getActivity(context, requestCode, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private static String text(AppConfig config, String key, String fallback)
	{
		String text = config.getStrings().getString(key);
		// An empty configured string counts as missing, so the fallback is shown.
		return text.isEmpty() ? fallback : text;
	}
}
