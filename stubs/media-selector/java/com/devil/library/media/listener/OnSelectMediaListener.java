// Stand-in for the DVMediaSelector callback that returns the taken media.
package com.devil.library.media.listener;

import java.util.List;

public interface OnSelectMediaListener {
    /**
     * li_path holds the local paths of the media taken.
     */
    void onSelectMedia(List<String> li_path);
}
