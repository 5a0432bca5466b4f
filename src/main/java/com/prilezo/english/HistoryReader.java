package com.prilezo.english;

import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Reads a ChooserModel's history file on the model's executor:
 * {@code <historical-records><historical-record activity="pkg/cls" time="ms" weight="w"/>...}.
 * The records read go ahead of those already in memory; the model is then pruned and re-sorted on
 * its handler's thread. A missing file means no history yet.
 */
final class HistoryReader implements Runnable {

	private final ChooserModel model;

	HistoryReader(ChooserModel model) {
		this.model = model;
	}

	@Override
	public void run() {
		List<ActivityTimeWeight> records = new ArrayList<ActivityTimeWeight>();
		try {
			FileInputStream in = model.context.openFileInput(model.fileName);
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, "UTF-8");
				for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
					if (type == XmlPullParser.START_TAG && "historical-record".equals(parser.getName())) {
						records.add(new ActivityTimeWeight(parser.getAttributeValue(null, "activity"),
								Long.parseLong(parser.getAttributeValue(null, "time")),
								Float.parseFloat(parser.getAttributeValue(null, "weight"))));
					}
				}
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			return;
		} catch (XmlPullParserException | IOException | RuntimeException e) {
			Log.e(ChooserModel.TAG, "Error reading history file " + model.fileName, e);
			return;
		}
		synchronized (model.lock) {
			LinkedHashSet merged = new LinkedHashSet(records);
			merged.addAll(model.history);
			model.history.clear();
			model.history.addAll(merged);
			model.historyChanged = true;
		}
		model.handler.post(new Runnable() {

			@Override
			public void run() {
				synchronized (model.lock) {
					model.pruneHistory();
				}
				model.sortAndNotify();
			}
		});
	}
}
