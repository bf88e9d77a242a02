package renvania.musicplayer;

import android.app.Activity;

import java.util.ArrayList;

import renvania.musicplayer.model.FolderGroup;

/**
 * The folder rows of ActivityMultiSelectFolders: the same rows as FolderAdapter.
 */
public class FolderAdapter2 extends FolderAdapter {

    public FolderAdapter2(Activity activity, ArrayList<FolderGroup> folders) {
        super(activity, folders);
    }
}
