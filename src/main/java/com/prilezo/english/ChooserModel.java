/*
 * Keeps the list of activities that can handle an intent, ranked by a history of past choices, and
 * notifies observers when that list changes. getInstance returns one shared model per history file
 * name and queues a background read of that file. choose and setDefault add weighted records,
 * which prune the history, queue a background write and re-sort the list through the
 * ResultsCallback. lock guards the lists and flags. HistoryReader and HistoryWriter run on a
 * single shared thread, so reads and writes of a file happen in the order they are queued.
 */
package com.prilezo.english;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.DataSetObservable;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class ChooserModel extends DataSetObservable
{
    static final String TAG = ChooserModel.class.getSimpleName();

    /**
     * The registry is keyed by the name as passed in, before ".xml" is added, so "a" and "a.xml"
     * give two separate models.
     */
    private static final Object INSTANCES_LOCK = new Object();
    private static final Map INSTANCES = new HashMap();

    /**
     * A single thread serves all models, so history reads and writes run one at a time, in queue
     * order.
     */
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Holds WeightedResolveInfo entries for the current intent in ranked order; position 0 is the
     * default.
     */
    private final List activities = new ArrayList();

    /**
     * Guards activities, history and the read/write flags; getInstance takes it while already
     * holding INSTANCES_LOCK.
     */
    final Object lock = new Object();

    /**
     * Holds ActivityTimeWeight records, oldest first, so pruning from index 0 drops the oldest.
     */
    final List history = new ArrayList();

    final Context context;

    /**
     * Created on the thread that first calls getInstance for a name, so that thread needs a
     * Looper.
     */
    final Handler handler = new Handler();

    final String fileName;
    /**
     * canReadHistory blocks another read until a write turns it back on; historyRead records that
     * a read was queued, which addRecord checks before it writes.
     */
    private boolean canReadHistory = true;
    private boolean historyRead = false;

    /**
     * sortAndNotify uses this to rank; while it is null, the list keeps its order and no change is
     * reported.
     */
    private ResultsCallback impl = new WeightedPackageRanker(this, (byte) 0);

    private Intent intent;
    /**
     * Caps the stored records; for example, 52 records lose the two oldest.
     */
    private int historySize = 50;

    /**
     * Starts true, so the first getInstance call queues a read.
     */
    boolean historyChanged = true;

    public static ChooserModel getInstance(Context context, String historyFileName)
    {
        synchronized (INSTANCES_LOCK)
        {
            ChooserModel helper = (ChooserModel) INSTANCES.get(historyFileName);
            if (helper == null)
            {
                helper = new ChooserModel(context, historyFileName);
                INSTANCES.put(historyFileName, helper);
            }
            // schedule reading of the history file
            synchronized (helper.lock)
            {
                // The flags flip so later getInstance calls queue no second read until a write
                // sets canReadHistory again. An empty name still marks the history as read but
                // queues nothing.
                if (helper.canReadHistory && helper.historyChanged)
                {
                    helper.canReadHistory = false;
                    helper.historyRead = true;
                    if (!TextUtils.isEmpty(helper.fileName))
                    {
                        EXECUTOR.execute(new HistoryReader(helper));
                    }
                }
            }
            return helper;
        }
    }

    private ChooserModel(Context context, String fileName)
    {
        // Only the application context is kept, so a model held in the static registry does not
        // keep an activity alive.
        this.context = context.getApplicationContext();
        // Adds the .xml suffix, so "share" becomes "share.xml"; a null or empty name is kept as is
        // and turns off reading and writing.
        if (!TextUtils.isEmpty(fileName) && !fileName.endsWith(".xml"))
        {
            this.fileName = fileName + ".xml";
        }
        else
        {
            this.fileName = fileName;
        }
    }


    /**
     * Adds a record to the history, persists the history and re-sorts the activities.
     *
     * @param record The added record.
     * @return True if the record was added.
     */
    private boolean addRecord(ActivityTimeWeight record)
    {
        final boolean added;
        synchronized (lock)
        {
            added = history.add(record);
            if (added)
            {
                historyChanged = true;
                pruneHistory();
                // Java monitors are reentrant, so taking lock again here cannot block. A write is
                // queued only once a read has been queued, and it turns reading back on so a later
                // getInstance reloads the file.
                synchronized (lock)
                {
                    if (!historyRead)
                    {
                        throw new IllegalStateException("No preceding call to #readHistoricalData");
                    }
                    if (historyChanged)
                    {
                        historyChanged = false;
                        canReadHistory = true;
                        if (!TextUtils.isEmpty(fileName))
                        {
                            EXECUTOR.execute(new HistoryWriter(this));
                        }
                    }
                }
                // Re-ranks the activities with the new record included and notifies observers.
                sortAndNotify();
            }
        }
        return added;
    }

    /**
     * Passes the activities and a read-only view of the history to the ranker, then notifies
     * observers. With no ranker or no activities, nothing is re-ranked or notified.
     */
    final void sortAndNotify()
    {
        synchronized (lock)
        {
            if (impl != null && !activities.isEmpty())
            {
                impl.onResults(activities, Collections.unmodifiableList(history));
                notifyChanged();
            }
        }
    }

    /**
     * Called from addRecord while lock is held.
     */
    final void pruneHistory()
    {
        final List history = this.history;
        final int excessCount = history.size() - historySize;
        if (excessCount > 0)
        {
            historyChanged = true;
            for (int i = 0; i < excessCount; i++)
            {
                history.remove(0);
            }
        }
    }

    public final int getActivityCount()
    {
        synchronized (lock)
        {
            return activities.size();
        }
    }

    /**
     * Compares by reference rather than equals, so only ResolveInfo objects taken from this model
     * are found; any other object gives -1.
     */
    public final int getIndexOf(ResolveInfo activity)
    {
        final List activities = this.activities;
        final int activityCount = activities.size();
        for (int i = 0; i < activityCount; i++)
        {
            final WeightedResolveInfo resolveInfo = (WeightedResolveInfo) activities.get(i);
            if (resolveInfo.resolveInfo == activity)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the activity at the specified index sorted by
     * the current weight.
     *
     * @param index The index.
     * @return The activity (ResolveInfo) at the specified index.
     */
    public final ResolveInfo getActivity(int index)
    {
        synchronized (lock)
        {
            // An index outside 0 to getActivityCount() - 1 makes the list throw
            // IndexOutOfBoundsException.
            return ((WeightedResolveInfo) activities.get(index)).resolveInfo;
        }
    }

    /**
     * Sets the intent for which to choose a activity.
     *
     * @param intent The intent.
     */
    public final void setIntent(Intent intent)
    {
        synchronized (lock)
        {
            // Passing the same Intent object again does nothing; an equal but different object
            // still causes a full new query.
            if (this.intent == intent)
            {
                return;
            }

            this.intent = intent;
            // Old entries are removed first, so a null intent leaves the list empty.
            activities.clear();

            if (intent != null)
            {
                // collect all the activities that can handle the intent
                final PackageManager pm = context.getPackageManager();
                // With flags 0, the query is not limited to activities in the default category.
                final List resolveInfos = pm.queryIntentActivities(intent, 0);
                final int resolveInfoCount = resolveInfos.size();
                for (int i = 0; i < resolveInfoCount; i++)
                {
                    ResolveInfo resolveInfo = (ResolveInfo) resolveInfos.get(i);
                    activities.add(new WeightedResolveInfo(this, resolveInfo));
                }

                sortAndNotify();
            }
            else
            {
                // sortAndNotify does not notify for an empty list, so observers are told here that
                // the list was cleared.
                notifyChanged();
            }
        }
    }

    /**
     * choose asks this listener before it records a choice; it may be null.
     */
    private OnChooseActivityListener listener;

    public final void setListener(OnChooseActivityListener l)
    {
        this.listener = l;
    }

    /**
     * Prepares an intent for the activity at the specified index sorted
     * by the current weight and records that it's chosen.
     *
     * @param index The index.
     * @return The chosen intent, or null if the listener handled the choice.
     */
    public final Intent choose(int index)
    {
        final WeightedResolveInfo chosenActivity = (WeightedResolveInfo) activities.get(index);
        final ComponentName chosenName = new ComponentName(chosenActivity.resolveInfo.activityInfo.packageName, chosenActivity.resolveInfo.activityInfo.name);

        // The copy constructor builds a new Intent, so setting the component leaves the stored
        // intent unchanged.
        Intent choiceIntent = new Intent(intent);
        choiceIntent.setComponent(chosenName);

        // If the listener reports the choice as handled, null is returned and no history record is
        // added.
        if (listener != null)
        {
            Intent choiceIntentCopy = new Intent(choiceIntent);
            final boolean handled = listener.onChooseActivity();
            if (handled)
            {
                return null;
            }
        }
        // Each plain choice adds a weight of 1.0, stamped with the current time.
        final ActivityTimeWeight historicalRecord = new ActivityTimeWeight(chosenName, System.currentTimeMillis(), 1.0f);

        // addRecord re-sorts the list, so indexes taken before this call may point to other
        // activities afterward.
        addRecord(historicalRecord);

        return choiceIntent;
    }

    /**
     * Returns the top-ranked entry, or null when no activity handles the intent.
     */
    public final ResolveInfo getDefault()
    {
        synchronized (lock)
        {
            if (!activities.isEmpty())
            {
                return ((WeightedResolveInfo) activities.get(0)).resolveInfo;
            }
        }
        return null;
    }

    /**
     * Records that the activity at the specified index sorted
     * by the current weight is chosen, giving it more weight than the first one.
     *
     * @param index The index.
     */
    public final void setDefault(int index)
    {
        // An empty list makes get(0) below throw, so callers need at least one activity.
        final WeightedResolveInfo chosenActivity = (WeightedResolveInfo) activities.get(index);

        float weight = 1.0f;
        final WeightedResolveInfo mostActivity = (WeightedResolveInfo) activities.get(0);
        // For example, a top weight of 8.0 and a chosen weight of 3.0 give a record of 8.0 - 3.0 +
        // 5.0 = 10.0. If the chosen entry is already on top, the record is 5.0.
        if (mostActivity != null)
        {
            // set the weight so it will be the highest
            weight = mostActivity.weight - chosenActivity.weight + 5.0f;
        }
        final ComponentName chosenName = new ComponentName(chosenActivity.resolveInfo.activityInfo.packageName, chosenActivity.resolveInfo.activityInfo.name);
        final ActivityTimeWeight historicalRecord = new ActivityTimeWeight(chosenName, System.currentTimeMillis(), weight);

        addRecord(historicalRecord);
    }
}
