/*
 * Shows either a single image or a gallery of images for content files, chosen by intent extras.
 * onCreate points the static galleryContentFiles at the fragment's list in portrait or at
 * HelperUtil's list in landscape. In gallery mode it sorts that list in place by readable name and
 * adds an ImageGalleryFragment with the id list and selected id. Otherwise, when a selected id is
 * present, it adds PlaceholderFragment, which decodes the file's image and scales it to fit the
 * ImageView. onDestroy clears the static list and the gallery toolbar.
 */
package com.velrifen.helper.fileviewer.imagegallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.velrifen.helper.Activities.VelriFenBaseActivity;
import com.velrifen.helper.R;
import com.velrifen.helper.dbagents.ContentFileDAO;
import com.velrifen.helper.models.ContentFile;
import com.velrifen.helper.myfiles.bookmarks.BookmarkableActivity;
import com.velrifen.helper.products.contentfile.ContentFileListFragment;
import com.velrifen.helper.utilities.HelperUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImageViewerActivity extends BookmarkableActivity implements GalleryActionBarListener {
    /**
     * Keys shared between the launching intent and the gallery fragment's arguments bundle.
     */
    public static String EXTRA_FILE_ID = "fileID";
    public static String GALLERY_MODE = "galleryMode";
    public static String SELECTED_FILE_ID = "selectedFileId";

    /**
     * Static reference to the chosen source list, not a copy, so the sort in onCreate reorders
     * that source list too.
     */
    public static List<ContentFile> galleryContentFiles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place while the base onCreate runs.
        needsActionBar = true;
        super.onCreate(savedInstanceState);
        boolean isPortrait = HelperUtil.appContext.getResources().getBoolean(R.bool.portrait_mode);
        if (isPortrait) {
            galleryContentFiles = ContentFileListFragment.FragmentContentFiles;
        } else {
            galleryContentFiles = HelperUtil.HelperContentFiles;
        }

        // Gallery mode depends only on the string-list extra; if neither that extra nor a selected
        // id is present, no content is loaded.
        if (this.getIntent().getStringArrayListExtra(GALLERY_MODE) != null) {
            // String.compareTo is case-sensitive, so "Zebra" sorts before "apple".
            Collections.sort(galleryContentFiles, (c1, c2) -> c1.getReadableName().compareTo(c2.getReadableName()));
            loadImageGallery(this.getIntent().getStringArrayListExtra(GALLERY_MODE),
                    this.getIntent().getStringExtra(SELECTED_FILE_ID), savedInstanceState);

        } else {
            if (this.getIntent().getStringExtra(SELECTED_FILE_ID) != null) {
                loadImageViewer(this.getIntent().getStringExtra(SELECTED_FILE_ID), savedInstanceState);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        imageGalleryActionBar = null;
        galleryContentFiles = null;
    }

    @Override
    public void setGalleryActionBar(Toolbar actionbar) {
        // The gallery fragment hands over its toolbar, which is stored and then configured.
        imageGalleryActionBar = actionbar;
        configureActionBar();

    }

    /**
     * @param fileIDs - List of file ids we need
     * @return - A non null gallery fragment is valid.
     */
    private ImageGalleryFragment createImageGalleryFragment(ArrayList<String> fileIDs) {
        Bundle fragmentBundle = new Bundle();
        fragmentBundle.putStringArrayList(GALLERY_MODE, fileIDs);
        // The selected id comes from the intent, not from the loadImageGallery parameter.
        fragmentBundle.putString(SELECTED_FILE_ID, this.getIntent().getStringExtra(SELECTED_FILE_ID));
        ImageGalleryFragment galleryFragment = new ImageGalleryFragment();
        galleryFragment.setArguments(fragmentBundle);
        return galleryFragment;
    }

    /**
     * Sets the selected file and shows the image gallery fragment.
     */
    private void loadImageGallery(ArrayList<String> fileIDs, String selectedFileID, Bundle savedInstanceState) {
        setContentFileId(selectedFileID);
        setContentView(R.layout.activity_image_viewer);
        setRequestedOrientationWithResource(getResources().getBoolean(R.bool.portrait_mode));
        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the existing one, so adding again would stack duplicates.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, createImageGalleryFragment(fileIDs), "ImageGallery").commit();
        }
    }


    private void loadImageViewer(String selectedFileID, Bundle savedInstanceState) {
        setContentFileId(selectedFileID);
        setContentView(R.layout.activity_image_viewer);
        setRequestedOrientationWithResource(getResources().getBoolean(R.bool.portrait_mode));
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new PlaceholderFragment()).commit();
        }

    }


    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        ImageView imageView;
        ProgressBar progressBar;
        String imagePath;
        String fileID;
        ContentFile currentFile;


        public PlaceholderFragment() {
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_image_viewer, container, false);
            // Reads the id directly from the host activity's intent because this fragment receives
            // no arguments.
            fileID = getActivity().getIntent().getStringExtra(SELECTED_FILE_ID);
            imageView = rootView.findViewById(R.id.imageView);
            progressBar = rootView.findViewById(R.id.galleryProgressBar);
            currentFile = ContentFileDAO.getContentFileForID(getActivity(), fileID);
            imagePath = currentFile.getAbsolutePath(getActivity());
            ((ImageViewerActivity) getActivity()).setShareFile(currentFile);

            progressBar.setVisibility(View.VISIBLE);
            // Decoding is posted so it runs after layout; before layout the ImageView reports zero
            // width and height and scaling would be skipped.
            rootView.post(this::showImage);
            return rootView;
        }


        @Override
        public void onResume() {
            super.onResume();
            // Sets the action bar title to the file's readable name on each resume, once the file
            // and action bar both exist.
            if (currentFile != null && ((VelriFenBaseActivity) getActivity()).getSupportActionBar() != null) {
                ((VelriFenBaseActivity) getActivity()).getSupportActionBar().setTitle(currentFile.getReadableName());
            }
        }

        public void showImage() {
            Bitmap original = BitmapFactory.decodeFile(imagePath);
            // A failed decode returns null; the spinner is hidden and no image is shown.
            if (original == null) {
                progressBar.setVisibility(View.GONE);
                return;
            }

            int nh;
            int nw;
            float ratio = (float) original.getWidth() / original.getHeight();

            // Wide images fill the view's width: a 2000x1000 image (ratio 2) in a view 1080 wide
            // becomes 1080x540. Tall or square images fill the height: a 1000x2000 image (ratio
            // 0.5) in a view 1600 high becomes 800x1600.
            if (ratio > 1) {
                nw = imageView.getWidth();
                nh = Math.round(nw / ratio);
            } else {
                nh = imageView.getHeight();
                nw = Math.round(nh * ratio);
            }


            Bitmap scaled = null;
            // If either target dimension is zero, nothing is drawn, but the spinner is still
            // hidden below.
            if (imageView != null && nw > 0 && nh > 0) {
                // Filtering is off, so scaling uses nearest-neighbour sampling.
                scaled = Bitmap.createScaledBitmap(original, nw, nh, false);
                imageView.setImageBitmap(scaled);
            }
            progressBar.setVisibility(View.GONE);
        }
    }

}
