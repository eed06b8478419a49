package app.ble;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Holds discovered devices, at most one entry per address.
 */
public class EntryListAdapter extends BaseAdapter {
    private final ArrayList<DiscoveredDevice> mEntries = new ArrayList<>();

    public int getPathLoss(int position) {
        return this.getEntry(position).getPathLoss();
    }

    public DiscoveredDevice getEntry(int idx) {
        return mEntries.get(idx);
    }

    public void clearEntries() {
        mEntries.clear();
    }

    public void sortEntries(Comparator<DiscoveredDevice> comparator) {
        Collections.sort(mEntries, comparator);
    }

    /**
     * Duplicates are found by address only. A later entry for a known address does not replace the
     * stored one, so its newer path loss is ignored.
     */
    public void addIfAbsent(final DiscoveredDevice entry) {
        boolean alreadyListed = false;
        for (DiscoveredDevice listEntry : mEntries) {
            if (listEntry.getAddress().equals(entry.getAddress())) {
                alreadyListed = true;
                break;
            }
        }
        if (!alreadyListed) {
            mEntries.add(entry);
        }
    }

    @Override
    public int getCount() {
        return mEntries.size();
    }

    @Override
    public Object getItem(int i) {
        return mEntries.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Item ids are path loss values and need not be unique.
        return mEntries.get(i).getPathLoss();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        return null;
    }
}
