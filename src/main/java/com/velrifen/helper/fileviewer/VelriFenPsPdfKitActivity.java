/*
 * Hosts a PSPDFKit PDF viewer that replaces the stock share entry with a custom "Share+" entry,
 * adds a bookmark toggle in landscape, and asks whether to share or discard edits when Back is
 * pressed. Form field changes are posted to VelriFenPsPdfKitBus, and its update stream invalidates
 * the options menu so that onGenerateMenuItemIds and onPrepareOptionsMenu rebuild it against the
 * document's modified state. onResume loads the ContentFile and bookmark flag that the menu
 * handlers read, and registers a local broadcast receiver that redraws the Share+ badge from
 * ShareDialogFragment's file count; onPause unregisters it. onDocumentSave returns false for every
 * save request.
 */
package com.velrifen.helper.fileviewer;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pspdfkit.document.DocumentSaveOptions;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.document.sharing.DocumentSharingManager;
import com.pspdfkit.document.sharing.ShareAction;
import com.pspdfkit.exceptions.PSPDFKitException;
import com.pspdfkit.forms.FormElement;
import com.pspdfkit.forms.FormField;
import com.pspdfkit.forms.FormListeners;
import com.pspdfkit.ui.PdfActivity;
import com.velrifen.helper.R;
import com.velrifen.helper.dbagents.ContentFileDAO;
import com.velrifen.helper.dbagents.contentfile.ContentFileDatabaseActions;
import com.velrifen.helper.dialogs.SearchDialogFragment;
import com.velrifen.helper.dialogs.ShareDialogFragment;
import com.velrifen.helper.dialogs.ShareTutorialDialogFragment;
import com.velrifen.helper.models.ContentFile;
import com.velrifen.helper.myfiles.bookmarks.ContentFileBookmarkActions;
import com.velrifen.helper.storysmarts.SmartsActivityHelper;
import com.velrifen.helper.utilities.AppStorageAgent;

import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.util.List;

import kotlinx.coroutines.GlobalScope;

import timber.log.Timber;

public class VelriFenPsPdfKitActivity extends PdfActivity {

    /**
     * Upper bound on the number baked into the badge drawable name, so any count above 10 shows
     * the "_10" variant.
     */
    private static final int MAX_FILE_COUNT = 10;

    /**
     * Holds the bus subscription made in onDocumentLoaded; onDestroy clears it so the stream stops
     * invalidating the menu of a dead activity.
     */
    private CompositeDisposable disposable = new CompositeDisposable();
    /**
     * Reloaded on every onResume and used by the bookmark toggle and the share dialog.
     */
    private ContentFile contentFile;
    private ContentFileBookmarkActions contentFileBookmarkActions;
    /**
     * In-memory bookmark state that the menu click flips and writes back through toggleBookmark;
     * it is refreshed from the database on each onResume.
     */
    private boolean isBookmarked;

    private ShareDialogFragment shareDialogFragment;
    /**
     * Assigned only in onPrepareOptionsMenu while the document is unmodified, and
     * updateShareMenuIcon draws the badge onto it.
     */
    private MenuItem sharePlusMenuItem;

    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each multi-file share broadcast rereads the current count and redraws the badge.
            updateShareMenuIcon(ShareDialogFragment.fileCount());
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ContentFileDatabaseActions dbActions = ContentFileDatabaseActions.getInstance(this);
        contentFileBookmarkActions = dbActions.getBookmarkActions();
    }

    @Override
    public void onDocumentLoaded(@NonNull PdfDocument document) {
        super.onDocumentLoaded(document);

        // When we get a signal that the document has been modified, we'll invalidate
        // the options menu so that the view rebuilds it with an updated share button.
        //
        disposable.add(VelriFenPsPdfKitBus.INSTANCE.listenForDocumentUpdates(document).subscribe((isDone) -> {
            // Only a true emission rebuilds the menu; false values are ignored.
            if (isDone) {
                invalidateOptionsMenu();
            }
        }));

        // If the user changes a form field in the document, we want to know about it.
        //
        FormListeners.OnFormFieldUpdatedListener formFieldUpdatedListener = new FormListeners.OnFormFieldUpdatedListener() {
            @Override
            public void onFormFieldUpdated(@NonNull FormField formField) {
                // Both an edit and a reset count as a modification, so either one can swap the
                // share entry on the next menu rebuild.
                VelriFenPsPdfKitBus.INSTANCE.documentUpdated();
            }

            @Override
            public void onFormFieldReset(@NonNull FormField formField, @NonNull FormElement formElement) {
                VelriFenPsPdfKitBus.INSTANCE.documentUpdated();
            }
        };
        // The listener is attached to this document's form provider each time a document loads.
        document.getFormProvider().addOnFormFieldUpdatedListener(formFieldUpdatedListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static flags on SearchDialogFragment and SmartsActivityHelper when the viewer
        // is destroyed.
        if (SearchDialogFragment.fromSearch) {
            SearchDialogFragment.fromSearch = false;
        }
        if (SmartsActivityHelper.fromStorySmarts) {
            SmartsActivityHelper.fromStorySmarts = false;
        }
        disposable.clear();
        // The "flag" extra defaults to 1; only the value 2 deletes the file named by the
        // "filePath" extra once the viewer is destroyed.
        final int delete = getIntent().getIntExtra("flag", 1);
        if (delete == 2) {
            new File(getIntent().getStringExtra("filePath")).delete();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reread on each resume so the bookmark icon reflects the stored state rather than a stale
        // copy.
        contentFile = ContentFileDAO.getContentFileForID(this, getIntent().getStringExtra(ContentFileViewer.EXTRA_CONTENT_FILE_ID));
        isBookmarked = contentFile.getBookmarked();

        // Registered only while resumed; the matching unregister happens in onPause.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(mMessageReceiver, new IntentFilter(ShareDialogFragment.MULTI_FILE_SHARE_ACTION));
    }

    @Override
    protected void onPause() {
        // Closes any open share dialog before the activity leaves the foreground.
        if (shareDialogFragment != null) {
            shareDialogFragment.dismiss();
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back is always routed through the share-or-delete logic instead of the default handling.
        openShareOrDeleteDialog();
    }

    private void openShareOrDeleteDialog() {
        // With unsaved edits, the user chooses Share, which sends the in-memory edited document
        // and keeps the viewer open, or Delete, which runs the default back and leaves without
        // saving; a cancel keeps the viewer open.
        if (getDocument() != null && getDocument().wasModified()) {
            AlertDialog.Builder builder;
            // Uses the Material light alert theme on Lollipop and later, and the default dialog
            // theme on older releases.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(this);
            }

            builder.setMessage(getString(R.string.confirm_delete_save_pdf))
                    .setTitle(getString(R.string.pdf_share_delete))
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.share), (dialog, which) -> {
                        dialog.dismiss();
                        DocumentSharingManager.shareDocument(VelriFenPsPdfKitActivity.this, getDocument(), ShareAction.SEND);
                    })
                    .setNegativeButton(getString(R.string.delete), (dialog, which) -> {
                        dialog.dismiss();
                        // proceed with standard back button press
                        super.onBackPressed();
                    });

            AlertDialog deleteAlertDialog = builder.create();
            deleteAlertDialog.show();
        } else {
            try {
                // Without edits, the document views are reset, then a fragment back stack entry is
                // popped if one exists; otherwise the activity goes back normally.
                getPSPDFKitViews().resetDocument();
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack();
                } else {
                    super.onBackPressed();
                }
            } catch (PSPDFKitException error) {
                // If the reset throws, the error is logged and the activity still goes back, so
                // Back never gets stuck.
                Timber.tag("PsPdfKit").d("openShareOrDeleteDialog: %s", error.getMessage());
                super.onBackPressed();
            }
        }
    }

    @Override
    public List<Integer> onGenerateMenuItemIds(List<Integer> menuItems) {
        // Removes the stock share entry and then re-adds it only for a modified document; an
        // unmodified one gets the custom R.id.share entry instead, and landscape also gets the
        // bookmark item at the end.
        menuItems.remove(Integer.valueOf(MENU_OPTION_SHARE));

        // Instead of the default PSPDFKit share menu item, show a customized version that we can
        // handle in a special way.
        if (getDocument() != null && getDocument().wasModified()) {
            menuItems.add(menuItems.size(), MENU_OPTION_SHARE);
        } else {
            menuItems.add(menuItems.size(), R.id.share);
        }

        if (!isPortraitMode()) {
            menuItems.add(menuItems.size(), R.id.my_files);
        }

        return menuItems;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Forces every item into the action bar instead of the overflow menu.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return true;
    }

    /**
     * Shows the filled heart when bookmarked and the outline icon otherwise.
     */
    private void updateBookmarkItem(MenuItem menuItem, boolean isBookmarked) {
        if (isBookmarked) {
            menuItem.setIcon(R.drawable.ic_favorite_white_24dp);
        } else {
            menuItem.setIcon(R.drawable.ic_myfiles_fav);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Mirrors onGenerateMenuItemIds, which adds R.id.my_files only in landscape, so findItem
        // is not looked up in portrait.
        if (!isPortraitMode()) {
            MenuItem bookmarkMenuItem = menu.findItem(R.id.my_files);

            updateBookmarkItem(bookmarkMenuItem, isBookmarked);

            bookmarkMenuItem.setOnMenuItemClickListener((clickedItem) -> {
                // Flips the local state first, persists it on a GlobalScope coroutine, then
                // redraws the icon from the new value.
                isBookmarked = !isBookmarked;

                contentFileBookmarkActions.toggleBookmark(GlobalScope.INSTANCE, contentFile.getId(),isBookmarked);
                updateBookmarkItem(bookmarkMenuItem, isBookmarked);
                return true;
            });
        }

        // Customize the Share+ menu icon to match the icon color from PSPDFKit settings.
        if (getDocument() != null && !getDocument().wasModified()) {
            // R.id.share is in the menu only when the document is unmodified, which is why the
            // same check guards this lookup.
            sharePlusMenuItem = menu.findItem(R.id.share);
            sharePlusMenuItem.setTitle("Share+");
            sharePlusMenuItem.setIcon(R.drawable.share_plus_icon_white);
            int fileCount = ShareDialogFragment.fileCount();

            updateShareMenuIcon(fileCount);

            // Reads the PSPDFKit action bar icon color from the theme, falling back to white, and
            // recycles the TypedArray afterwards.
            TypedArray themeConfiguration =
                    getTheme().obtainStyledAttributes(null, R.styleable.pspdf__ActionBarIcons,
                            R.attr.pspdf__actionBarIconsStyle, R.style.PSPDFKit_ActionBarIcons);

            int iconsColor =
                    themeConfiguration.getColor(R.styleable.pspdf__ActionBarIcons_pspdf__iconsColor,
                            ContextCompat.getColor(this, android.R.color.white));

            themeConfiguration.recycle();

            // The tint is applied after updateShareMenuIcon, so the final icon is the numbered
            // badge tinted with the theme color.
            Drawable icon = sharePlusMenuItem.getIcon();
            DrawableCompat.setTint(icon, iconsColor);

            sharePlusMenuItem.setIcon(icon);
            sharePlusMenuItem.setOnMenuItemClickListener((clickedItem) -> {
                if (clickedItem.getItemId() == R.id.share) {
                    // A tap closes the share dialog if it is open; otherwise the first tap in
                    // landscape shows the tutorial once and records that it was shown; any other
                    // tap opens a share dialog for this content file. In portrait the tutorial is
                    // never shown.
                    if (shareDialogFragment != null && ShareDialogFragment.Companion.isOpen()) {
                        shareDialogFragment.dismiss();
                    } else if (!isPortraitMode() && !AppStorageAgent.getSharedStoredBoolean("shareTutorialShown", this)) {
                        ShareTutorialDialogFragment.newInstance().show(getSupportFragmentManager(), "shareTutorialDialogFragment");
                        AppStorageAgent.setSharedStoreBoolean("shareTutorialShown", true, this);
                    } else {
                        shareDialogFragment = ShareDialogFragment.newInstance(contentFile);
                        shareDialogFragment.setStyle(0, 0);
                        shareDialogFragment.show(getSupportFragmentManager(), "shareDialogFragment");
                    }
                }

                return true;
            });
        }
        return true;
    }

    private boolean isPortraitMode() {
        return getResources().getBoolean(R.bool.portrait_mode);
    }

    private void updateShareMenuIcon(int fileCount) {
        // The drawable is resolved by name, so a count of 3 loads "share_plus_icon_white_3", while
        // a count of 14 is clamped and loads "share_plus_icon_white_10".
        if (fileCount > MAX_FILE_COUNT) {
            fileCount = MAX_FILE_COUNT;
        }
        Drawable icon = getResources().getDrawable(getResources().getIdentifier("share_plus_icon_white_" + fileCount, "drawable", getPackageName()));
        // SRC_IN recolors every opaque pixel of the badge to solid white.
        icon.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
        sharePlusMenuItem.setIcon(icon);
        // A change in file count closes an open share dialog.
        if (shareDialogFragment != null && ShareDialogFragment.Companion.isOpen()) {
            shareDialogFragment.dismiss();
        }
    }

    @Override
    public boolean onDocumentSave(@NonNull PdfDocument document, @Nullable DocumentSaveOptions options) {
        // Returning false declines the save request.
        return false;
    }
}
