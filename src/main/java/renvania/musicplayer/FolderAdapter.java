/*
 * Builds folder rows and reuses convertView when one is offered. Each bind tags the row with a
 * fresh SongViewHolder holding the folder path and colours the row from
 * ActivityMultiSelectFolders' selection. It also shows the folder's name and song count.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import music.audio.musicplayer.pro.R;
import renvania.musicplayer.model.FolderGroup;
import renvania.musicplayer.model.SongViewHolder;

/**
 * Folder rows. The row's tag holds the folder's path; the row is coloured when the multi-select
 * screen has the folder selected.
 */
public class FolderAdapter extends ArrayAdapter<FolderGroup> {

    Activity activity;

    public FolderAdapter(Activity activity, ArrayList<FolderGroup> folders) {
        super(activity, R.layout.row_folder, folders);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(activity).inflate(R.layout.row_folder, parent, false);
        FolderGroup folder = getItem(position);
        // A fresh holder keeps a recycled row from keeping the path of the folder it showed
        // before.
        SongViewHolder holder = new SongViewHolder();
        holder.folderPath = folder.getPath();
        row.setTag(holder);
        // Only ActivityMultiSelectFolders can highlight a row. Under any other host the row always
        // gets the unselected colour, which also resets recycled rows.
        row.setBackgroundResource(activity instanceof ActivityMultiSelectFolders && ((ActivityMultiSelectFolders) activity).isSelected(holder.folderPath) ? R.color.multiSelectedColor : R.color.multiUnselectedColor);
        ((TextView) row.findViewById(R.id.title)).setText(folder.getName());
        int count = folder.getSongCount();
        ((TextView) row.findViewById(R.id.subtitle)).setText(count + " " + activity.getString(count == 1 ? R.string.song : R.string.songs));
        return row;
    }
}
