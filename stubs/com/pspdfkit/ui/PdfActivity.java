// Stand-in for the unavailable PSPDFKit SDK: an activity that opens the PDF named by its intent's
// data (a file Uri), renders nothing but its name, and offers the stock share menu item.
package com.pspdfkit.ui;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.pspdfkit.document.DocumentSaveOptions;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.document.sharing.DocumentSharingManager;
import com.pspdfkit.document.sharing.ShareAction;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PdfActivity extends AppCompatActivity {

    public static final int MENU_OPTION_SHARE = 0x7e000001;

    private final PSPDFKitViews views = new PSPDFKitViews();
    private PdfDocument document;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView name = new TextView(this);
        Uri uri = getIntent().getData();
        name.setText(uri == null ? "" : uri.getLastPathSegment());
        setContentView(name);
    }

    /** Loads the document once the subclass's onCreate has run, then reports it loaded. */
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        try {
            document = PdfDocument.open(new File(uri == null ? "" : uri.getPath()));
        } catch (IOException e) {
            Log.e("PdfActivity", "Cannot open document", e);
            finish();
            return;
        }
        onDocumentLoaded(document);
    }

    public void onDocumentLoaded(@NonNull PdfDocument document) {
        invalidateOptionsMenu();
    }

    @Nullable
    public PdfDocument getDocument() {
        return document;
    }

    public PSPDFKitViews getPSPDFKitViews() {
        return views;
    }

    /** The ids of the toolbar items, in order; subclasses edit the stock list. */
    public List<Integer> onGenerateMenuItemIds(@NonNull List<Integer> menuItems) {
        return menuItems;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        List<Integer> ids = onGenerateMenuItemIds(new ArrayList<>(Collections.singletonList(MENU_OPTION_SHARE)));
        for (int i = 0; i < ids.size(); i++) {
            MenuItem item = menu.add(Menu.NONE, ids.get(i), i, "");
            if (ids.get(i) == MENU_OPTION_SHARE) {
                item.setTitle("Share").setIcon(android.R.drawable.ic_menu_share);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == MENU_OPTION_SHARE && document != null) {
            DocumentSharingManager.shareDocument(this, document, ShareAction.SEND);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Asked before saving; the stand-in keeps form edits in memory and writes no documents. */
    public boolean onDocumentSave(@NonNull PdfDocument document, @Nullable DocumentSaveOptions options) {
        return true;
    }

    public static class PSPDFKitViews {
        /** Leaves any view mode; the stand-in has no page views, so there is nothing to reset. */
        public void resetDocument() {
        }
    }
}
