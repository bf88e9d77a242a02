package renvania.musicplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import music.audio.musicplayer.pro.R;

/**
 * The one placeholder row that a list shows while it has nothing else. Its row carries no tag.
 */
public class EmptyListAdapter extends ArrayAdapter<String> {

    public EmptyListAdapter(Context context, ArrayList<String> items) {
        super(context, R.layout.row_empty, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.row_empty, parent, false);
    }
}
