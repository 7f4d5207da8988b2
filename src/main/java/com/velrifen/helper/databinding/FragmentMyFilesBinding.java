/*
 * Binds the My Files screen to a MyFilesPresenter. The constructor finds every view and wires the
 * back, close, sync and section icons to presenter calls. setPresenter registers one shared
 * callback on four presenter observables, observes the sync-text LiveData, fills the info text and
 * runs the first pass. Each later observable change calls executeBindings directly. That pass
 * pushes header text, header image, back-button and sync-row visibility, and picks the list
 * adapter for the selected section. There are no dirty flags, so every pass runs at once instead
 * of being scheduled.
 */
package com.velrifen.helper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Observable;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.velrifen.helper.R;
import com.velrifen.helper.myfiles.MyFilesPresenter;
import com.velrifen.helper.myfiles.MyFilesSection;

/**
 * Binding of layout fragment_my_files, written by hand as the data-binding compiler would (no
 * compiler runs in this build): header, back button, section list, sync row and info text follow
 * the presenter's observables; the nav icons, back, close and sync buttons call the presenter.
 */
public class FragmentMyFilesBinding extends ViewDataBinding {

    /** Binding of the included view_my_files_content_expanded layout. */
    public static class Content {
        /**
         * The included layout's container view, found in this binding's root by R.id.container.
         */
        @NonNull
        public final ConstraintLayout container;

        Content(@NonNull ConstraintLayout container) {
            this.container = container;
        }
    }

    /**
     * Position matters: icon i selects MyFilesSection.values()[i], so reordering this array or the
     * enum changes which icon opens which section. The array may not be longer than the enum, or
     * the constructor's lookup throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] NAV_ICONS = {R.id.personal_files_icon, R.id.img_fav_icon,
        R.id.recently_viewed_icon, R.id.most_accessed_icon, R.id.popular_icon, R.id.help_icon};

    @NonNull
    public final Content content;
    @NonNull
    public final ImageView headerImage;
    @NonNull
    public final TextView headerText;
    @NonNull
    public final View backButton;
    @NonNull
    public final TextView infoText;
    @NonNull
    public final View syncRow;
    @NonNull
    public final TextView syncText;
    @NonNull
    public final RecyclerView list;
    @NonNull
    public final View noResultsContainer;
    @Nullable
    protected MyFilesPresenter mPresenter;

    /**
     * One callback shared by all four observables. Any of them changing rebinds everything,
     * synchronously, on the thread that fired the change.
     */
    private final Observable.OnPropertyChangedCallback rebind = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            executeBindings();
        }
    };

    protected FragmentMyFilesBinding(@NonNull View root) {
        super((Object) null, root, 0);
        content = new Content(root.findViewById(R.id.container));
        headerImage = root.findViewById(R.id.my_files_header_image);
        headerText = root.findViewById(R.id.my_files_header_text);
        backButton = root.findViewById(R.id.my_files_back_button);
        infoText = root.findViewById(R.id.my_files_info_text);
        syncRow = root.findViewById(R.id.my_files_sync_row);
        syncText = root.findViewById(R.id.my_files_sync_text);
        list = root.findViewById(R.id.my_files_list);
        noResultsContainer = root.findViewById(R.id.no_results_container);
        setRootTag(root);
        // Each listener reads mPresenter when clicked, not when wired, so it reaches the presenter
        // that setPresenter installs later.
        backButton.setOnClickListener(v -> mPresenter.backClicked());
        root.findViewById(R.id.my_files_close_button).setOnClickListener(v -> mPresenter.dismissMyFiles());
        root.findViewById(R.id.my_files_sync_button).setOnClickListener(v -> mPresenter.startSync());
        for (int i = 0; i < NAV_ICONS.length; i++) {
            // Captured per iteration, so each icon's listener keeps its own section.
            MyFilesSection section = MyFilesSection.values()[i];
            root.findViewById(NAV_ICONS[i]).setOnClickListener(v -> mPresenter.selectSection(section));
        }
    }

    @NonNull
    public static FragmentMyFilesBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        View view = inflater.inflate(R.layout.fragment_my_files, root, false);
        if (attachToRoot && root != null) root.addView(view);
        return new FragmentMyFilesBinding(view);
    }

    /** Set after setLifecycleOwner: the sync text is observed with that owner. */
    public void setPresenter(@NonNull MyFilesPresenter presenter) {
        mPresenter = presenter;
        // Nothing removes these callbacks, so calling setPresenter twice with the same presenter
        // registers them twice.
        presenter.getSelectedSection().addOnPropertyChangedCallback(rebind);
        presenter.getHeaderText().addOnPropertyChangedCallback(rebind);
        presenter.getHeaderImage().addOnPropertyChangedCallback(rebind);
        presenter.getPreviousSectionAvailable().addOnPropertyChangedCallback(rebind);
        // getLifecycleOwner() returns what setLifecycleOwner stored, which is why the call order
        // in the doc comment matters. The text only updates while that owner is at least started.
        presenter.getSyncText().observe(getLifecycleOwner(), syncText::setText);
        // The inbound address is formatted into my_files_info_text only here; executeBindings does
        // not touch infoText.
        infoText.setText(getRoot().getContext().getString(R.string.my_files_info_text, presenter.getInboundEmailAddress()));
        // Only an explicit false hides the personal-files icon; true or null leaves it visible.
        if (Boolean.FALSE.equals(presenter.getPrivateFilesEnabled())) {
            getRoot().findViewById(R.id.personal_files_icon).setVisibility(View.GONE);
        }
        executeBindings();
    }

    @Override
    public void invalidateAll() {
        // Binds immediately instead of scheduling, which is why hasPendingBindings can return
        // false.
        executeBindings();
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // No BR ids exist without the compiler; the presenter is set through setPresenter.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        MyFilesPresenter presenter = mPresenter;
        if (presenter == null) return;
        // Read once so the sync row, the no-results view and the adapter choice all use the same
        // section in one pass.
        MyFilesSection section = presenter.getSelectedSection().get();
        headerText.setText(presenter.getHeaderText().get());
        headerImage.setImageDrawable(presenter.getHeaderImage().get());
        backButton.setVisibility(presenter.getPreviousSectionAvailable().get() ? View.VISIBLE : View.GONE);
        syncRow.setVisibility(section == MyFilesSection.PRIVATES_FILES ? View.VISIBLE : View.GONE);
        // The presenter shows or hides the no-results view for private files; other lists hide it.
        if (section != MyFilesSection.PRIVATES_FILES) noResultsContainer.setVisibility(View.GONE);
        // Stays null for any section not listed below, which leaves the list with no adapter.
        RecyclerView.Adapter<?> adapter = null;
        if (section == MyFilesSection.PRIVATES_FILES) adapter = presenter.getPersonalFilesAdapter();
        else if (section == MyFilesSection.FAVORITES) adapter = presenter.getBookmarkAdapter();
        else if (section == MyFilesSection.RECENT) adapter = presenter.getLastAccessedAdapter();
        else if (section == MyFilesSection.MOST_ACCESSED) adapter = presenter.getUserTrendingAdapter();
        else if (section == MyFilesSection.POPULAR) adapter = presenter.getAppTrendingAdapter();
        // The identity check skips setAdapter when the section has not changed. Without it, every
        // header or image change would rebuild the list's views.
        if (list.getAdapter() != adapter) list.setAdapter(adapter);
    }
}
