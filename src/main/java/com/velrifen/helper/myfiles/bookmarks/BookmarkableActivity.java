/*
 * Holds a viewer's menu state: shareFile controls whether Share+ shows, and contentFileId selects
 * the file whose bookmark is toggled. Setting the id invalidates the menu. onPrepareOptionsMenu
 * then looks the file up, hides the bookmark item when the file is not found, and reloads
 * isBookmarked from the database. A tap flips the flag, writes it through the bookmark actions on
 * GlobalScope, and redraws the icon. setViewingContentFile writes the intent extra that
 * SmartsActivityHelper reads when the viewer closes.
 */
package com.velrifen.helper.myfiles.bookmarks;

import android.content.pm.ActivityInfo;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.velrifen.helper.Activities.VelriFenBaseActivity;
import com.velrifen.helper.R;
import com.velrifen.helper.dbagents.ContentFileDAO;
import com.velrifen.helper.dbagents.contentfile.ContentFileDatabaseActions;
import com.velrifen.helper.dialogs.ShareDialogFragment;
import com.velrifen.helper.fileviewer.ContentFileViewer;
import com.velrifen.helper.models.ContentFile;

import kotlinx.coroutines.GlobalScope;

/**
 * A file viewer with a Share+ item for the shared file and, in landscape, a bookmark toggle for
 * the file whose id was set.
 */
public class BookmarkableActivity extends VelriFenBaseActivity {

    /**
     * A gallery's own toolbar, shown in place of the action bar's title when set.
     */
    protected Toolbar imageGalleryActionBar;
    /**
     * Null hides Share+; a value is what the share dialog receives.
     */
    private ContentFile shareFile;
    private String contentFileId;
    /**
     * A copy of the database flag, refreshed on each menu preparation and flipped on each tap.
     */
    private boolean isBookmarked;

    public ContentFile getShareFile() {
        return shareFile;
    }

    public void setShareFile(ContentFile shareFile) {
        this.shareFile = shareFile;
    }

    public void setContentFileId(String contentFileId) {
        this.contentFileId = contentFileId;
        invalidateOptionsMenu();
    }

    /**
     * Marks the file now on screen as viewed; the StorySmarts overlay offers what follows it.
     */
    public void setViewingContentFile(String id) {
        // SmartsActivityHelper reads this extra from the intent when the activity pauses while
        // finishing, so it holds the last file shown.
        getIntent().putExtra(ContentFileViewer.EXTRA_CONTENT_FILE_ID, id);
        ContentFileViewer.recordAccess(this, id);
    }

    public void configureActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        // The title and the custom gallery toolbar are exclusive, so this must be called after
        // imageGalleryActionBar is set.
        actionBar.setDisplayShowTitleEnabled(imageGalleryActionBar == null);
        actionBar.setDisplayShowCustomEnabled(imageGalleryActionBar != null);
        if (imageGalleryActionBar != null) {
            actionBar.setCustomView(imageGalleryActionBar);
        }
    }

    /**
     * Keeps the viewer in the orientation that the portrait_mode resource gives.
     */
    public void setRequestedOrientationWithResource(boolean portrait) {
        // True locks portrait; false allows either landscape direction by the sensor.
        setRequestedOrientation(portrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.share, 0, R.string.share_plus).setIcon(R.drawable.share_plus_icon_white)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // The bookmark item is added only when portrait_mode is false, so onPrepareOptionsMenu may
        // find no such item.
        if (!getResources().getBoolean(R.bool.portrait_mode)) {
            menu.add(Menu.NONE, R.id.my_files, 1, R.string.bookmark_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.share).setVisible(shareFile != null);
        MenuItem bookmarkItem = menu.findItem(R.id.my_files);
        // A null id skips the lookup, which hides the bookmark item.
        ContentFile file = contentFileId == null ? null : ContentFileDAO.getContentFileForID(this, contentFileId);
        if (bookmarkItem != null) {
            bookmarkItem.setVisible(file != null);
            isBookmarked = file != null && file.getBookmarked();
            showBookmark(bookmarkItem);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item is visible only when the file was found by contentFileId, so the id passed on
        // is not null.
        if (item.getItemId() == R.id.my_files) {
            isBookmarked = !isBookmarked;
            ContentFileDatabaseActions.getInstance(this).getBookmarkActions()
                    .toggleBookmark(GlobalScope.INSTANCE, contentFileId, isBookmarked);
            showBookmark(item);
            return true;
        } else if (item.getItemId() == R.id.share) {
            ShareDialogFragment.newInstance(shareFile).show(getSupportFragmentManager(), "shareDialogFragment");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showBookmark(MenuItem item) {
        // The filled icon and "remove" title mark a bookmarked file.
        item.setIcon(isBookmarked ? R.drawable.ic_favorite_white_24dp : R.drawable.ic_myfiles_fav)
                .setTitle(isBookmarked ? R.string.bookmark_remove : R.string.bookmark_add);
    }
}
