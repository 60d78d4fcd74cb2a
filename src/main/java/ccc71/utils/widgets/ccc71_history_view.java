/*
 * Shows either plain text lines or a list of TimeRecord rows that are rebuilt off the UI thread
 * from a stored copy of the records. setHistoryData copies the records and starts a background
 * build that adds charge-marker rows at the records they fall on, adds a missing-data row where
 * the gap rules hold, and (unless full history is on) merges runs of records with equal slot and
 * level into one averaged row. When the build ends, its list is installed only if no newer rebuild
 * or setText call has replaced pendingEntries, and a new HistoryAdapter takes a copy of it. The
 * adapter shows the list reversed, so row 0 holds the last entry. setFullHistory, setMarkers and
 * the scroll helpers read visibleEntries or the row positions to rebuild or reposition the view.
 */
package ccc71.utils.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import ccc71.pmw2.R;
import stats.ChargeMarker;
import stats.TimeRecord;
import app.support.Formatter;
import ccc71.utils.android.BackgroundTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

public class ccc71_history_view extends ListView implements AbsListView.OnScrollListener {

	/**
	 * Lines shown when no record list is installed; setText fills it and each started rebuild sets
	 * it to null.
	 */
	private String[] textLines;
	/**
	 * Markers are matched against record time windows during each rebuild; the build also writes
	 * defaults into their sequence and markerName fields.
	 */
	private ChargeMarker[] markers;
	private boolean fullHistory;
	/**
	 * First visible position last seen by onScroll, used to notice when it changes.
	 */
	private int firstVisibleItem;
	private boolean dualBatteries;
	/**
	 * Gap threshold in seconds for missing-data rows; setHistoryData sets it to 120 before every
	 * build.
	 */
	private int minGapSeconds;
	
	/**
	 * Selects per-hour percent figures instead of mA values in marker labels, and is passed to
	 * each record row when it is filled.
	 */
	public boolean hourlyRates = false;
	/**
	 * The installed row list in build order, or null while text is shown; adapters copy it and
	 * show it reversed.
	 */
	private ArrayList<TimeRecord> visibleEntries = null;
	/**
	 * The list the latest rebuild appends to. Only that rebuild installs its rows.
	 */
	private ArrayList<TimeRecord> pendingEntries = null;
	/**
	 * The view's own copy of the source records; setFullHistory and setMarkers pass this same list
	 * back into setHistoryData.
	 */
	private ArrayList<TimeRecord> historyData = new ArrayList<TimeRecord>();
        
        private final Context context;
        /**
         * These identifier strings become the icon fields of the pipe-separated marker labels.
         */
        private final String drainsIconId = "R.2130837641";
        private final String chargesIconId = "R.2130837640";
        private final String stepIconId = "R.2130838032";
        private final String peakIconId = "R.2130838033";
        private final String chargesLabel;
        private final String drainsLabel;
        private final String minMaxLabel;
        
        private OnMissingDataListener missingDataListener;
	
	public interface OnMissingDataListener {
	}
	
	public ccc71_history_view(Context context) {
		this(context, null);
	}

	/**
	 * The adapter is set before any data exists, so it starts empty; the three labels are read
	 * once here and reused by every rebuild.
	 */
	public ccc71_history_view(Context context, AttributeSet attrs) {
		super(context, attrs);
                this.context = context; 
		setAdapter(new HistoryAdapter(this));
		Resources rsrc = context.getResources();
		chargesLabel = rsrc.getString(R.string.text_charges);
		drainsLabel = rsrc.getString(R.string.text_drains);
		minMaxLabel = rsrc.getString(R.string.text_min_max);
		setOnScrollListener(this);
		setDividerHeight(0);
	}

	public void setOnMissingDataListener(OnMissingDataListener missingDataListener) {
		this.missingDataListener = missingDataListener;
	}
	
        /**
         * Acts only when the flag really changes; with rows installed it remembers the top record,
         * rebuilds from historyData, then selects the row in visibleEntries whose date is nearest
         * to the remembered one.
         */
        public void setFullHistory(boolean fullHistory) {
            if (this.fullHistory != fullHistory) {
                this.fullHistory = fullHistory;
                if (visibleEntries != null) {
                    int topPos = getFirstVisiblePosition();
                    int selPos = -1;

                    // Converts the top row position to an entry index using the newest-first
                    // order. This is captured before the rebuild replaces visibleEntries.
                    int topIndex = visibleEntries.size() - topPos - 1;
                    // A negative index, e.g. an empty list giving 0 - 0 - 1 = -1, leaves nothing
                    // to remember, so no selection is attempted.
                    TimeRecord selected = topIndex >= 0 ? visibleEntries.get(topIndex) : null;
                    if (historyData.size() != 0) {
                        TimeRecord lastRecord = null;
                        if (visibleEntries.size() != 0)
                            lastRecord = visibleEntries.get(visibleEntries.size() - 1);
                        // The date of the last entry in visibleEntries, or now when the list is
                        // empty, becomes the date used for the repeated marker rows.
                        setHistoryData(historyData, this.fullHistory, this.markers, lastRecord != null ? lastRecord.date : new Date());
                    }
                    // try to get a close selection
                    if (selected != null && selected.date != null) {
                        // Example: remembered time 10:00 and entry dates 09:58, 10:01, 10:03 give
                        // deltas of 2, 1 and 3 minutes, so selPos ends on the 10:01 entry.
                        long time = selected.date.getTime();
                        long smallestDelta = Long.MAX_VALUE;

                        for (int i = 0, len = visibleEntries.size(); i < len; ++i) {
                            TimeRecord entry = visibleEntries.get(i);

                            if (entry.date != null) {
                                long delta = Math.abs(entry.date.getTime() - time);
                                // Only a strictly smaller delta wins, so on a tie the earlier
                                // index is kept; an exact match stops the search at once.
                                if (delta < smallestDelta) {
                                    selPos = i;
                                    if (delta == 0)
                                        break;
                                    smallestDelta = delta;
                                }
                            }
                        }
                    }
                    // Turns the entry index back into a row position because rows are reversed;
                    // with 50 entries, index 49 becomes row 0.
                    if (selPos != -1)
                        setSelection(visibleEntries.size() - 1 - selPos);
                }
            }
        }
        
        /**
         * Splits on runs of CR and LF, so blank lines vanish: "a\r\n\r\nb" gives two lines.
         * Clearing pendingEntries makes any build still running drop its result when it ends.
         */
        public void setText(String text) {
            textLines = text.split("[\r\n]+");

            visibleEntries = null;
            pendingEntries = null;
            setAdapter(new HistoryAdapter(this));
            invalidate();
        }

        /**
         * Reuses the stored markers and dates the repeated marker rows with the current time.
         */
        public void setHistoryData(ArrayList<TimeRecord> list, boolean fullHistory) {
            setHistoryData(list, fullHistory, markers,new Date());
        }

        public void setHistoryData(ArrayList<TimeRecord> list, boolean fullHistory, Date today) {
            setHistoryData(list, fullHistory, markers, today);
        }

        public void setHistoryData(ArrayList<TimeRecord> list, boolean fullHistory, ChargeMarker[] markers) {
            setHistoryData(list, fullHistory, markers, new Date());
        }

        /**
         * An empty list only stores the flag and markers; the installed rows stay as they are and
         * no build starts.
         */
        public void setHistoryData(final ArrayList<TimeRecord> list, boolean fullHistory, ChargeMarker[] markers, final Date today) {

            Context context = getContext();
            minGapSeconds = 0;
            // minGapSeconds is zeroed just above, so this always leaves it at 120.
            if (minGapSeconds < 120)
                minGapSeconds = 120;

            this.fullHistory = fullHistory;
            this.markers = markers;

            final int len = list.size();

            if (len != 0) {
                // The identity check matters because setFullHistory and setMarkers pass
                // historyData itself, and clearing it first would empty the source before addAll.
                if (this.historyData != list) {
                    this.historyData.clear();
                    this.historyData.addAll(list);
                }

                // Each rebuild appends to its own list, which replaces visibleEntries once the
                // task is done. The adapter in use keeps its own copy meanwhile.
                final ArrayList<TimeRecord> visibleEntries = new ArrayList<TimeRecord>();
                // The task reads only this copy, so later changes to historyData on the UI thread
                // do not reach a build already running.
                final ArrayList<TimeRecord> records = new ArrayList<TimeRecord>(historyData);
                // Marks this build as the latest; onPostExecute installs its rows only while
                // pendingEntries still points at this list.
                pendingEntries = visibleEntries;
                textLines = null;

                // The row position is captured now and restored after installation; it is a
                // position, not a record, so the content shown there can differ.
                final int selection = getFirstVisiblePosition();
                new BackgroundTask() {

                    public boolean missingDataFound = false;

                    @Override
                    protected final Object doInBackground(Object params[]) {

                        try {
                            // Both start at 0, so the first record is compared against slot 0 and
                            // level 0.
                            int lastSlot = 0;
                            int lastLevel = 0;

                            // ix ends at the list index of the record where the last marker
                            // matched, and decides whether that marker is repeated after the loop.
                            int ix = 0;
                            int cnt = 0;
                            TimeRecord firstRecord = null;
                            ArrayList<TimeRecord> localList = records;

                            if (localList != null) {
                                // A null first record falls back to the second one, then to a
                                // record dated now; its fields seed the accumulator used when
                                // records are merged.
                                firstRecord = localList.get(0);
                                if (firstRecord == null) {
                                    if (localList.size() > 1)
                                        firstRecord = localList.get(1);
                                    if (firstRecord == null)
                                        firstRecord = new TimeRecord(new Date(), 0);
                                }
                                Date prevDate = firstRecord.date;
                                TimeRecord calculatedRecord = new TimeRecord(prevDate, 0);
                                calculatedRecord.slot = firstRecord.slot;
                                calculatedRecord.level = firstRecord.level;
                                calculatedRecord.count = firstRecord.count;
                                calculatedRecord.interval = firstRecord.interval;
                                calculatedRecord.offsetMinutes = firstRecord.offsetMinutes;
                                calculatedRecord.day = firstRecord.day;
                                calculatedRecord.stepCount = firstRecord.stepCount;
                                calculatedRecord.weight = firstRecord.weight;
                                TimeRecord marker = null;
                                ChargeMarker lastMarker = null;
                                long diffSeconds;
                                // Starts at 1 because the accumulator was seeded from the first
                                // record.
                                int recordCount = 1;
                                long diff = 0;

                                cnt = localList.size();
                                for (int i = 0; i < cnt; ++i) {
                                    TimeRecord current = localList.get(i);
                                    if (current == null)
                                        continue;

                                    // A marker belongs to the record whose window (prevDate,
                                    // current.date] contains its energyIn time. For the record
                                    // that seeded prevDate the window is empty, and the break
                                    // below stops after the first marker matched per record.
                                    if (ccc71_history_view.this.markers != null && ccc71_history_view.this.markers.length != 0) {
                                        for (ChargeMarker entry : ccc71_history_view.this.markers) {
                                            if (entry == null || current.date == null)
                                                continue;

                                            if (entry.energyIn > prevDate.getTime() && entry.energyIn <= current.date.getTime()) {
                                                // Defaults are written into the shared marker
                                                // objects, so later rebuilds and the repeat step see
                                                // them too.
                                                if (entry.sequence == 0)
                                                    entry.sequence = -12554002;
                                                if (entry.markerName == null)
                                                    entry.markerName = "";
                                                // The charge row is added only when either charge
                                                // duration is non-zero; its label is pipe-separated:
                                                // icon, title, first duration with rate, icon,
                                                // second duration with rate, icon, sequence.
                                                if (entry.chargeTotal != 0 || entry.chargeHigh != 0) {
                                                    String msg;
                                                    // With hourlyRates the rates are voltageHigh and
                                                    // currentHigh formatted as percent per hour;
                                                    // otherwise onVoltage and offVoltage are shown with
                                                    // an mA suffix.
                                                    if (hourlyRates) {
                                                        msg = chargesIconId + "|" + chargesLabel + "|" +
                                                                Formatter.formatDuration(entry.chargeTotal) +
                                                                " (" + Formatter.formatPercent(entry.voltageHigh) + "/h)|" +
                                                                stepIconId + "|" +
                                                                Formatter.formatDuration(entry.chargeHigh) +
                                                                " (" + Formatter.formatPercent(entry.currentHigh) + "/h)|" +
                                                                peakIconId +
                                                                "|" + entry.sequence;
                                                    } else {
                                                        msg = chargesIconId + "|" + chargesLabel + "|" +
                                                                Formatter.formatDuration(entry.chargeTotal) +
                                                                " (" + entry.onVoltage + "mA)|" +
                                                                stepIconId + "|" +
                                                                Formatter.formatDuration(entry.chargeHigh) +
                                                                " (" + entry.offVoltage + "mA)|" +
                                                                peakIconId + "|" +
                                                                entry.sequence;
                                                    }
                                                    // Marker rows take the record's date and the marker
                                                    // index, and they come before the record's own rows
                                                    // in build order.
                                                    marker = new TimeRecord(current.date, entry.index);
                                                    marker.label = msg;
                                                    visibleEntries.add(marker);
                                                }
                                                // The drain row follows the same pattern, using the
                                                // mid and low durations and the low or current
                                                // fields.
                                                if (entry.chargeMid != 0 || entry.chargeLow != 0) {
                                                    String msg;
                                                    if (hourlyRates) {
                                                        msg = drainsIconId + "|" + drainsLabel + "|" +
                                                                Formatter.formatDuration(entry.chargeMid) +
                                                                "(" + Formatter.formatPercent(entry.voltageLow) + "/h)|" +
                                                                stepIconId + "|" +
                                                                Formatter.formatDuration(entry.chargeLow) +
                                                                " (" + Formatter.formatPercent(entry.currentLow) + "/h)|" +
                                                                peakIconId +
                                                                "|" + entry.sequence;
                                                    } else {
                                                        msg = drainsIconId + "|" + drainsLabel + "|" +
                                                                Formatter.formatDuration(entry.chargeMid) +
                                                                "(" + entry.onCurrent + "mA)|" +
                                                                stepIconId + "|" +
                                                                Formatter.formatDuration(entry.chargeLow) +
                                                                " (" + entry.offCurrent + "mA)|" +
                                                                peakIconId +
                                                                "|" + entry.sequence;
                                                    }
                                                    marker = new TimeRecord(current.date, entry.index);
                                                    marker.label = msg;
                                                    visibleEntries.add(marker);
                                                }
                                                // A min/max row is added for every matched marker,
                                                // whatever the durations are; its last field is 0.
                                                marker = new TimeRecord(current.date, entry.index);
                                                marker.label = minMaxLabel + "|" +
                                                        entry.stepA + " / " + entry.stepB + " %|" +
                                                        entry.stepC + " / " + entry.stepD + " mV|0";
                                                visibleEntries.add(marker);
                                                marker = new TimeRecord(current.date, entry.index);
                                                // The name row starts with "_" and carries the
                                                // marker duration; day is set to the marker index,
                                                // and getView uses it as the row id.
                                                marker.label = "_" + entry.markerName +
                                                        "|" + Formatter.formatDuration(entry.duration) + "|" +
                                                        entry.sequence;
                                                marker.day = entry.index;
                                                visibleEntries.add(marker);
                                                // Remembers where and which marker matched last;
                                                // break limits each record to one marker.
                                                ix = i;
                                                lastMarker = entry;
                                                break;
                                            }
                                        }
                                    }

                                    // In full mode every non-null record is added as it is, with a
                                    // missing-data row before it when the gap rules hold.
                                    if (ccc71_history_view.this.fullHistory) {
                                        // The gap check runs only at a record flagged isLast, or
                                        // at one flagged isFirst past index 1, and only when the
                                        // previous list item is non-null.
                                        if (i > 0 && localList.get(i - 1) != null && (current.isLast || (current.isFirst && prevDate != null && i > 1))) {
                                            // add a missing data marker if the gap is too long
                                            TimeRecord prev = localList.get(i - 1);
                                            marker = new TimeRecord(current.date, 0);
                                            diffSeconds = (current.date.getTime() - prev.date.getTime()) / 1000L;
                                            // Example: previous 10:00 and current 10:05 give 300
                                            // s, which is over 120; with slot going from 40 to 35
                                            // (a difference of 5, over 1) the row is added.
                                            // Differences of at most 1 in both slot and level add
                                            // nothing.
                                            if (diffSeconds > minGapSeconds && (Math.abs(lastSlot - current.slot) > 1 || Math.abs(lastLevel - current.level) > 1)) {
                                                marker.label = context.getString(R.string.text_missing_battery_data) + " " + Formatter.formatDuration(diffSeconds) + "|-4505536";
                                                missingDataFound = true;
                                                visibleEntries.add(marker);
                                            }
                                        }
                                        visibleEntries.add(current);
                                    } else {
                                        // Summary mode: a record with the same slot and level as
                                        // the one before is folded into the accumulator. day and
                                        // stepCount are weighted by the seconds since the previous
                                        // record, the other fields are summed, and a change in
                                        // enabled or code is flagged.
                                        if (lastSlot == current.slot && lastLevel == current.level) {
                                            diffSeconds = (current.date.getTime() - prevDate.getTime()) / 1000;
                                            diff += diffSeconds;
                                            calculatedRecord.day += current.day * diffSeconds;
                                            calculatedRecord.stepCount += current.stepCount * diffSeconds;
                                            calculatedRecord.count += current.count;
                                            calculatedRecord.interval += current.interval;
                                            calculatedRecord.weight += current.weight;
                                            calculatedRecord.offsetMinutes += current.offsetMinutes;
                                            if (calculatedRecord.enabled != current.enabled)
                                                calculatedRecord.startFlag = true;
                                            calculatedRecord.enabled = current.enabled;
                                            if (calculatedRecord.code != current.code)
                                                calculatedRecord.repeating = true;
                                            calculatedRecord.code = current.code;
                                            ++recordCount;
                                        } else {
                                            if (i > 0 && localList.get(i - 1) != null && (current.isLast || (current.isFirst && prevDate != null && i > 1))) {
                                                // add a missing data marker if the gap is too long
                                                TimeRecord prev = localList.get(i - 1);
                                                marker = new TimeRecord(current.date, 0);
                                                diffSeconds = (current.date.getTime() - prev.date.getTime()) / 1000L;
                                                if (diffSeconds > minGapSeconds && (Math.abs(lastSlot - current.slot) > 1 || Math.abs(lastLevel - current.level) > 1)) {
                                                    marker.label = context.getString(R.string.text_missing_battery_data) + " " + Formatter.formatDuration(diffSeconds) + "|-4505536";
                                                    missingDataFound = true;
                                                    visibleEntries.add(marker);
                                                }
                                            }
                                            if (recordCount != 0) {
                                                calculatedRecord.date = current.date;
                                                // offsetMinutes becomes the mean over the run;
                                                // weight is truncated to a whole number: a sum of 7
                                                // over 2 records gives 350 / 100 = 3.
                                                calculatedRecord.offsetMinutes /= recordCount;
                                                calculatedRecord.weight = (int) (calculatedRecord.weight * 100.0f / recordCount) / 100;
                                                if (diff != 0) {
                                                    // count and interval are replaced by rates: the slot
                                                    // or level change times 360000 divided by the run's
                                                    // seconds. A slot drop from 50 to 49 over 3600 s
                                                    // gives -100.
                                                    calculatedRecord.count = (int) (((double) current.slot - (double) lastSlot) * 36000.0 * 10.0 / diff);
                                                    calculatedRecord.interval = (int) (((double) current.level - (double) lastLevel) * 36000.0 * 10.0 / diff);
                                                    // day and stepCount become time-weighted averages
                                                    // over diff seconds; the zero check above prevents
                                                    // division by zero.
                                                    calculatedRecord.day = (int) (calculatedRecord.day / diff);
                                                    calculatedRecord.stepCount = (int) (calculatedRecord.stepCount / diff);
                                                }
                                                // The emitted row takes slot, level, code, enabled
                                                // and label from the record that ended the run, and
                                                // is dated at it.
                                                calculatedRecord.slot = current.slot;
                                                calculatedRecord.level = current.level;
                                                calculatedRecord.code = current.code;
                                                calculatedRecord.enabled = current.enabled;
                                                calculatedRecord.label = current.label;
                                            } else {
                                                // add the record as is
                                                calculatedRecord = current;
                                            }
                                            diff = 0;
                                            visibleEntries.add(calculatedRecord);
                                            // A new accumulator starts at the current record, and
                                            // the seconds from prevDate up to it are counted in
                                            // the new run.
                                            calculatedRecord = new TimeRecord(current.date, 0);
                                            calculatedRecord.code = current.code;
                                            calculatedRecord.enabled = current.enabled;

                                            diffSeconds = (current.date.getTime() - prevDate.getTime()) / 1000;
                                            diff += diffSeconds;
                                            calculatedRecord.day += current.day * diffSeconds;
                                            calculatedRecord.stepCount += current.stepCount * diffSeconds;
                                            calculatedRecord.count = current.count;
                                            calculatedRecord.interval = current.interval;
                                            calculatedRecord.weight = current.weight;
                                            calculatedRecord.offsetMinutes = current.offsetMinutes;
                                            recordCount = 1;
                                        }
                                    }
                                    // prevDate keeps the last non-null date, so a record without a
                                    // date does not reset the marker window.
                                    prevDate = current.date != null ? current.date : prevDate;
                                    lastSlot = current.slot;
                                    lastLevel = current.level;
                                }

                                // The last matched marker is repeated only when more than 10
                                // records follow its record: with len 100 and ix 85, 15 > 10, so
                                // it repeats. The repeat adds no name row.
                                if (lastMarker != null && len - ix > 10) {
                                    // repeat the last charge event's markers, dated today
                                    if (lastMarker.sequence == 0)
                                        lastMarker.sequence = -12554002;
                                    if (lastMarker.markerName == null)
                                        lastMarker.markerName = "";
                                    if (lastMarker.chargeTotal != 0 || lastMarker.chargeHigh != 0) {
                                        String msg;
                                        if (hourlyRates) {
                                            msg = chargesIconId + "|" + chargesLabel + "|" +
                                                    Formatter.formatDuration(lastMarker.chargeTotal) +
                                                    " (" + Formatter.formatPercent(lastMarker.voltageHigh) + "/h)|" +
                                                    stepIconId + "|" +
                                                    Formatter.formatDuration(lastMarker.chargeHigh) +
                                                    " (" + Formatter.formatPercent(lastMarker.currentHigh) + "/h)|" +
                                                    peakIconId +
                                                    "|" + lastMarker.sequence;
                                        } else {
                                            msg = chargesIconId + "|" + chargesLabel + "|" +
                                                    Formatter.formatDuration(lastMarker.chargeTotal) +
                                                    " (" + lastMarker.onVoltage + "mA)|" +
                                                    stepIconId + "|" +
                                                    Formatter.formatDuration(lastMarker.chargeHigh) +
                                                    " (" + lastMarker.offVoltage + "mA)|" +
                                                    peakIconId + "|" +
                                                    lastMarker.sequence;
                                        }
                                        // Repeated rows are dated with today and added at the end
                                        // of the list, so they appear in the top rows.
                                        TimeRecord tr = new TimeRecord(today, lastMarker.index);
                                        tr.label = msg;
                                        visibleEntries.add(tr);
                                    }
                                    if (lastMarker.chargeMid != 0 || lastMarker.chargeLow != 0) { // drains
                                        String msg;
                                        if (hourlyRates) {
                                            msg = drainsIconId + "|" + drainsLabel + "|" +
                                                    Formatter.formatDuration(lastMarker.chargeMid) +
                                                    "(" + Formatter.formatPercent(lastMarker.voltageLow) + "/h)|" +
                                                    stepIconId + "|" +
                                                    Formatter.formatDuration(lastMarker.chargeLow) +
                                                    " (" + Formatter.formatPercent(lastMarker.currentLow) + "/h)|" +
                                                    peakIconId +
                                                    "|" + lastMarker.sequence;
                                        } else {
                                            msg = drainsIconId + "|" + drainsLabel + "|" +
                                                    Formatter.formatDuration(lastMarker.chargeMid) +
                                                    "(" + lastMarker.onCurrent + "mA)|" +
                                                    stepIconId + "|" +
                                                    Formatter.formatDuration(lastMarker.chargeLow) +
                                                    " (" + lastMarker.offCurrent + "mA)|" +
                                                    peakIconId +
                                                    "|" + lastMarker.sequence;
                                        }
                                        TimeRecord tr = new TimeRecord(today, lastMarker.index);
                                        tr.label = msg;
                                        visibleEntries.add(tr);
                                    }
                                    TimeRecord tr = new TimeRecord(today, lastMarker.index);
                                    tr.label = minMaxLabel + "|" +
                                            lastMarker.stepA + " / " + lastMarker.stepB + " %|" +
                                            lastMarker.stepC + " / " + lastMarker.stepD + " mV|0";
                                    visibleEntries.add(tr);
                                }
                            }
                        } catch (Exception e) {
                        }
                        return null;
                    }

                    @Override
                    protected final void onPostExecute(Object param) {
                        // A newer setHistoryData or a setText call has replaced pendingEntries, so
                        // this result is dropped.
                        if (pendingEntries != visibleEntries)
                            return;
                        ccc71_history_view.this.visibleEntries = visibleEntries;
                        // The new adapter copies the list, and setAdapter is the only way rows
                        // reach the screen, since the adapter ignores data-set observers.
                        HistoryAdapter adapter = new HistoryAdapter(ccc71_history_view.this);

                        setAdapter(adapter);
                        invalidate();
                        setSelection(selection);
                        // The flag is set at most once for the life of the view, the first time a
                        // build with missing data is installed while a listener is set.
                        if (missingDataFound && missingDataListener != null && !autoScrolled) {
                            autoScrolled = true;
                        }
                    }
                }.execute2(new Void[0]);
            }
        }
        
	/**
	 * A null argument keeps the markers already stored but still rebuilds; with no stored records
	 * nothing happens.
	 */
	public void setMarkers(ChargeMarker[] markers) {
		if (markers != null)
			this.markers = markers;
		if (historyData.size() == 0)
			return;
		TimeRecord lastRecord = null;
		if (historyData.size() != 0)
			lastRecord = historyData.get(historyData.size() - 1);
		// The date of the last stored record becomes the date of the repeated marker rows.
		setHistoryData(historyData, fullHistory, this.markers, lastRecord != null ? lastRecord.date : new Date());
	}

	/**
	 * Gets toggles forwarded from rows through the adapter; onScroll does its work only while it
	 * is set.
	 */
	private ToggleListener switchListener = null;
	
	public void setOnViewSwitch(ToggleListener switchListener) {
		this.switchListener = switchListener;
	}

	/**
	 * Returns the dates in milliseconds of the last and first visible rows, in that order. A row
	 * without a date yields Long.MAX_VALUE or Long.MIN_VALUE, and text rows or an empty list yield
	 * {0, 0}.
	 */
	public long [] getViewRange() {
		Object item = getItemAtPosition(getLastVisiblePosition());
		if (item instanceof TimeRecord) {
			TimeRecord tr = (TimeRecord) item;
			long lastTime = Long.MAX_VALUE; 
			if (tr.date != null)
				lastTime = tr.date.getTime();
			item = getItemAtPosition(getFirstVisiblePosition());
			if (item instanceof TimeRecord) {
				tr = (TimeRecord) item;
				long firstTime = Long.MIN_VALUE; 
				if (tr.date != null)
					firstTime = tr.date.getTime();
				return new long[] { lastTime, firstTime };
			}
		}
		return new long[] { 0, 0 };
	}

	/**
	 * Expects date[0] as the lower and date[1] as the upper time bound. The view moves up until
	 * the last visible row is not earlier than the lower bound, then down until the first row is
	 * not later than the upper bound.
	 */
	public void setViewLimits(Date[] date) {
		long minTime = date[0].getTime();
		long maxTime = date[1].getTime();
		int topItem = getLastVisiblePosition();
		int pos = getFirstVisiblePosition();
		final int firstPos = pos;
		Object item = getItemAtPosition(topItem);
		if (item instanceof TimeRecord) {
			TimeRecord tr = (TimeRecord) item;
			long lastTime = Long.MAX_VALUE; 
			if (tr.date != null)
				lastTime = tr.date.getTime();
			if (minTime > lastTime) {
				// move up until the last visible item fits
				while (topItem > 0 && lastTime < minTime) {
					--topItem;
					tr = (TimeRecord) getItemAtPosition(topItem);
					if (tr != null && tr.date != null)
						lastTime = tr.date.getTime();
					else
						lastTime = Long.MAX_VALUE;
					--pos;
				}
			}
		}
		item = getItemAtPosition(pos);
		if (item instanceof TimeRecord) {
			TimeRecord tr = (TimeRecord) item;
			long firstTime = Long.MIN_VALUE; 
			if (tr.date != null)
				firstTime = tr.date.getTime();
			if (maxTime < firstTime) {
				// move down until the first item fits
				while (pos < getCount() - 1 && maxTime < firstTime) {
					++pos;
					tr = (TimeRecord) getItemAtPosition(pos);
					if (tr != null && tr.date != null)
						firstTime = tr.date.getTime();
					else
						firstTime = Long.MIN_VALUE;
				}
			}
		}
		if (pos != firstPos) {
			// need to change position
			setOnScrollListener(null);
			setSelectionFromTop(pos, 0);
			setOnScrollListener(this);
		}
	}
	
	/**
	 * Read only when the adapter creates a new record row; rows already created keep the setting
	 * they were built with.
	 */
	public void setDualBatteries(boolean dualBatteries) {
		this.dualBatteries = dualBatteries;
	}

	private boolean autoScrolled = false;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (switchListener != null) {
			if (firstVisibleItem != this.firstVisibleItem) {
				this.firstVisibleItem = firstVisibleItem;
				getViewRange();
			}
			// Check if first item has been scrolled
			if (firstVisibleItem == 0) {
				getViewRange();
			} else {
				if (firstVisibleItem + visibleItemCount >= totalItemCount) {
					getViewRange();
				}
			}
		}
	}
	

	private int scrollState = SCROLL_STATE_IDLE;
	
	@Override
	public void onScrollStateChanged(AbsListView view, int state) {
		scrollState = state;
	}

	/**
	 * Scans in build order for the first entry dated after the given record and selects row len -
	 * i, which shows entry i - 1. Example: 50 entries and a match at index 10 select row 40, which
	 * shows entry 9. Without a match nothing scrolls.
	 */
	public void setTopItemFromBottom(TimeRecord image) {
		int len = visibleEntries.size();
		for (int i=0; i< len; ++i) {
			if (visibleEntries.get(i).date.after(image.date)) {
				setSelectionFromTop(len - i, 0);
				break;
			}
		}
	}

	/**
	 * Scans backward for the last entry dated before the given record; row len - i shows entry i -
	 * 1, so 50 entries and a match at 30 select row 20, which shows entry 29.
	 */
	public void setTopItemFromTop(TimeRecord image) {
		int len = visibleEntries.size();
		for (int i=len -1 ; i>= 0; --i) {
			if (visibleEntries.get(i).date.before(image.date)) {
				setSelectionFromTop(len - i, 0);
				break;
			}
		}
	}

	/**
	 * Takes a copy of the view's entries (null meaning text mode) and the text array when it is
	 * built. Row p maps to entries[size - 1 - p], and a weak reference lets it reach the view
	 * without keeping it alive.
	 */
	private final static class HistoryAdapter extends BaseAdapter implements ToggleListener {

		ArrayList<TimeRecord> entries = new ArrayList<TimeRecord>();
		String textLines[];
		Context context;
		WeakReference<ccc71_history_view> viewRef;

		private HistoryAdapter(ccc71_history_view view) {
			super();
			if (view.visibleEntries != null)
				entries.addAll(view.visibleEntries);
			else
				entries = null;
			textLines = view.textLines;
			context = view.context;
			viewRef = new WeakReference<ccc71_history_view>(view);
		}

		@Override
		public final int getCount() {
			// A non-null entry list wins even when it is empty, giving 0 rows while text lines
			// exist.
			return entries != null ? entries.size() : textLines != null ? textLines.length : 0;
		}

		@Override
		public final Object getItem(int position) {
			if (entries != null && entries.size() > position)
				return entries.get(entries.size() - position - 1);
			if (textLines != null)
				return textLines[position];
			return null;
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final int getItemViewType(int position) {
			// Type 1 covers labelled entries and text lines; type 0 covers plain records and null
			// entries. Recycled rows are cast by this type, so it must match the row class getView
			// creates.
			if (entries != null && entries.size() > position)
				if (entries.get(entries.size() - position - 1) != null)
					return entries.get(entries.size() - position - 1).label != null ? 1 : 0;
			if (textLines != null)
				return 1;
			return 0;
		}

		@Override
		public final View getView(int position, View converter, ViewGroup parent) {
			long tag = 0;
			if (getItemViewType(position) == 1) {
				ccc71_history_text_row row;
					
				if (converter != null) {
					row = (ccc71_history_text_row) converter;
				} else {
					row = new ccc71_history_text_row(context);
					row.setOnViewSwitch(this);
					converter = row;
				}
				if (entries != null && entries.size() > position) {
					TimeRecord time = entries.get(entries.size() - position - 1);
					// The id comes from day, which for marker name rows holds the marker index.
					row.setId(time.day);
					row.setText(false, time.label);
				}
				else
					row.setText(false, textLines[position]);
				converter.setTag(tag);
			} else {
				ccc71_history_row row;
				if (converter != null)
					row = (ccc71_history_row) converter;
				else {
					// create a row
					ccc71_history_view view = viewRef.get();
					if (view != null)
						row = new ccc71_history_row(context, view.dualBatteries);
					else
						row = new ccc71_history_row(context);
					row.setOnViewSwitch(this);
					converter = row;
				}
				// fill the row with the history record
				TimeRecord text = entries.get(entries.size() - position - 1);
				if (text != null && text.label == null) {
					tag = text.date.getTime();
					ccc71_history_view view = viewRef.get();
					if (view != null)
						row.setHistory(text, view.hourlyRates);
				}
				converter.setTag(tag);
			}
			converter.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT));
			return converter;
		}

		@Override
		public final int getViewTypeCount() {
			// Two types, matching the values 0 and 1 returned by getItemViewType.
			return 2;
		}

		@Override
		public final boolean hasStableIds() {
			return true;
		}

		@Override
		public final boolean isEmpty() {
			return entries == null && textLines == null;
		}

		/**
		 * Changes are never announced to the list; new data always arrives through a new adapter.
		 */
		@Override
		public final void registerDataSetObserver(DataSetObserver dataSetObserver) {
			// ignore
		}

		@Override
		public final void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
			// ignore
		}

		@Override
		public final boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public final boolean isEnabled(int i) {
			return true;
		}

		/**
		 * Forwards a row toggle to the view's listener while both the view and the listener still
		 * exist.
		 */
		@Override
		public final void onToggle(int row, boolean checked) {
			ccc71_history_view view = viewRef.get();
			if (view != null && view.switchListener != null) 
				view.switchListener.onToggle(row, checked);
		}
	}
}
