/*
 * Copies a ChooserModel's history under the model's lock, then writes the copy as XML to the
 * model's private file, replacing what was there. Each record becomes one historical-record
 * element with its activity, time and weight, which HistoryReader parses back. Failures are logged
 * and not thrown.
 */
package com.prilezo.english;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Writes a copy of a ChooserModel's history to its file, in the form HistoryReader reads. */
final class HistoryWriter implements Runnable {

	private final ChooserModel model;

	HistoryWriter(ChooserModel model) {
		this.model = model;
	}

	@Override
	public void run() {
		List records;
		// The copy lets the slow file write run without holding the lock, so changes to the
		// history meanwhile do not affect this write.
		synchronized (model.lock) {
			records = new ArrayList(model.history);
		}
		try {
			FileOutputStream out = model.context.openFileOutput(model.fileName, Context.MODE_PRIVATE);
			try {
				XmlSerializer serializer = Xml.newSerializer();
				serializer.setOutput(out, "UTF-8");
				serializer.startDocument("UTF-8", true);
				serializer.startTag(null, "historical-records");
				for (Object record : records) {
					ActivityTimeWeight timeWeight = (ActivityTimeWeight) record;
					serializer.startTag(null, "historical-record");
					// The flattened component name is the pkg/cls form that HistoryReader reads
					// from the activity attribute.
					serializer.attribute(null, "activity", timeWeight.component.flattenToString());
					serializer.attribute(null, "time", String.valueOf(timeWeight.time));
					serializer.attribute(null, "weight", String.valueOf(timeWeight.weight));
					serializer.endTag(null, "historical-record");
				}
				serializer.endTag(null, "historical-records");
				serializer.endDocument();
			} finally {
				out.close();
			}
		} catch (IOException | RuntimeException e) {
			Log.e(ChooserModel.TAG, "Error writing history file " + model.fileName, e);
		}
	}
}
