/*
 * Builds one row per folder chosen for scanning and reuses convertView when one is offered. Each
 * row shows the folder's name and is tagged with a new SongViewHolder that carries only the
 * folder's URI.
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
import renvania.musicplayer.model.FolderItem;
import renvania.musicplayer.model.SongViewHolder;

/**
 * The folders chosen for scanning. The row's tag holds the folder's URI, which its remove button
 * reads.
 */
public class FolderListAdapter extends ArrayAdapter<FolderItem> {

    Activity activity;

    public FolderListAdapter(Activity activity, ArrayList<FolderItem> folders) {
        super(activity, R.layout.row_scan_folder, folders);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(activity).inflate(R.layout.row_scan_folder, parent, false);
        // A fresh holder keeps a recycled row from holding the URI of the folder it showed before.
        // All its other fields stay at their defaults.
        SongViewHolder holder = new SongViewHolder();
        holder.folderUri = getItem(position).getUri();
        row.setTag(holder);
        ((TextView) row.findViewById(R.id.title)).setText(getItem(position).getName());
        return row;
    }
}
