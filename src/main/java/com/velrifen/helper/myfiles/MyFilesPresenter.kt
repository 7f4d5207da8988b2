/*
 * Drives the My Files screen by holding the data-binding observables its layout reads and reacting
 * to section choices from the view. Each selection is recorded in SelectedSectionStore. It then
 * swaps the content container between expanded and collapsed constraints and toggles the
 * no-results panel for private files. Finally it highlights one navigation icon and refreshes the
 * header text and image. Syncing and dismissal are handed to caller-supplied lambdas, and syncText
 * follows syncStatus.
 */
package com.velrifen.helper.myfiles

import android.graphics.drawable.Drawable
import android.transition.AutoTransition
import android.transition.TransitionManager
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.databinding.ObservableBoolean
import androidx.databinding.ObservableField
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations

import com.velrifen.helper.R
import com.velrifen.helper.databinding.FragmentMyFilesBinding
import com.velrifen.helper.models.ApplicationModel
import com.velrifen.helper.models.User
import com.velrifen.helper.myfiles.accessed.MyFilesLastAccessedAdapter
import com.velrifen.helper.myfiles.bookmarks.MyFileSyncStatus
import com.velrifen.helper.myfiles.bookmarks.MyFilesBookmarksAdapter
import com.velrifen.helper.myfiles.personal.MyFilesPersonalFilesAdapter
import com.velrifen.helper.myfiles.trending.TrendingContentFileAdapter
import com.velrifen.helper.storysmarts.SmartsActivityHelper

class MyFilesPresenter(
    val binding: FragmentMyFilesBinding,
    val bookmarkAdapter: MyFilesBookmarksAdapter,
    val userTrendingAdapter: TrendingContentFileAdapter,
    val appTrendingAdapter: TrendingContentFileAdapter,
    val lastAccessedAdapter: MyFilesLastAccessedAdapter,
    val personalFilesAdapter: MyFilesPersonalFilesAdapter,
    private val fragment: Fragment,
    val syncStatus: LiveData<MyFileSyncStatus>,
    private val startSyncAction: () -> Unit,
    private val dismissFragmentAction: () -> Unit
) {

    /**
     * Starts from the stored section, so a newly built presenter resumes where the store left off.
     */
    var selectedSection: ObservableField<MyFilesSection> =
        ObservableField(SelectedSectionStore.selectedSection)
    /**
     * Expanded only when the stored section is INFO is false; selectSectionInternal compares
     * against this flag to decide which transition to run.
     */
    var navigationExpanded: ObservableBoolean =
        ObservableBoolean(SelectedSectionStore.selectedSection != MyFilesSection.INFO)
    /**
     * Set only by the public selectSection, never by the initial restore in init.
     */
    val previousSectionAvailable: ObservableBoolean = ObservableBoolean(false)
    val headerText: ObservableField<String> = ObservableField()
    val headerImage: ObservableField<Drawable> = ObservableField()
    val inboundEmailAddress: String = User.getLiveUser().inboundEmailAddress
    val privateFilesEnabled: Boolean? = ApplicationModel.getCurrentApplication().myFilesEnabled
    val syncText: LiveData<String>

    init {
        // Stored INFO: the flag starts false, collapsed constraints are applied at once, and then
        // selectSectionInternal sees collapsed plus INFO and animates to expanded. Any other
        // stored section starts expanded and is animated to collapsed.
        if (SelectedSectionStore.selectedSection == MyFilesSection.INFO) {
            transitionNavigation(expand = false, animate = false)
        }
        selectSectionInternal(SelectedSectionStore.selectedSection)

        // Each status is turned into a display string through its textResource;
        // Transformations.map only runs the lambda while the result has active observers.
        syncText = Transformations.map(syncStatus) { myFileSyncStatus ->
            fragment.getString(myFileSyncStatus.textResource)
        }
    }

    /**
     * User-driven selections mark back navigation as available before sharing the internal path
     * with init.
     */
    fun selectSection(section: MyFilesSection) {
        previousSectionAvailable.set(true)
        selectSectionInternal(section)
    }

    private fun selectSectionInternal(section: MyFilesSection) {

        // The shared store receives every selection, and backClicked reads previousSelected from
        // it.
        SelectedSectionStore.sectionSelected(section)
        selectedSection.set(section)
        // Navigation is meant to be expanded exactly when INFO is shown, so a transition runs only
        // when the current state disagrees with the section.
        if (navigationExpanded.get() && section != MyFilesSection.INFO) {
            transitionNavigation(expand = false, animate = true)
        } else if (!navigationExpanded.get() && section == MyFilesSection.INFO) {
            transitionNavigation(expand = true, animate = true)
        }
        // Matches the PRIVATES_FILES constant by its name; the panel is looked up through the
        // hosting activity, so a detached fragment leaves it unchanged.
        if (section.name == "PRIVATES_FILES") {


            // An empty adapter shows the no-results panel, otherwise it is hidden.
            if (personalFilesAdapter.itemCount == 0) {
                fragment.activity?.findViewById<ConstraintLayout>(R.id.no_results_container)?.visibility =
                    View.VISIBLE

            }else {
                fragment.activity?.findViewById<ConstraintLayout>(R.id.no_results_container)?.visibility =
                    View.GONE
            }


        }
        setNavIconHighlight(section)

        headerText.set(fragment.getString(section.stringResource))
        headerImage.set(
            ContextCompat.getDrawable(
                fragment.requireContext(),
                section.imageResource
            )
        )
    }

    /**
     * The index used in each branch must match this list order; removing the active id leaves the
     * five others to clear. For RECENT, index 2 is recently_viewed_icon, and the remaining list
     * holds the other five icons.
     */
    private fun setNavIconHighlight(section: MyFilesSection){
        val idList = arrayListOf<Int>()
        idList.add(R.id.personal_files_icon)
        idList.add(R.id.img_fav_icon)
        idList.add(R.id.recently_viewed_icon)
        idList.add(R.id.most_accessed_icon)
        idList.add(R.id.popular_icon)
        idList.add(R.id.help_icon)

        when(section) {
            MyFilesSection.PRIVATES_FILES -> {
                val activePrivateFiles = idList[0]

                idList.removeAt(0) //privateFiles
                setNavIconHighlightHelper(activePrivateFiles, idList)
            }
            MyFilesSection.FAVORITES -> {
                val activeFavoriteIcon = idList[1]

                idList.removeAt(1) //imgFavIcon
                setNavIconHighlightHelper(activeFavoriteIcon, idList)
            }
            MyFilesSection.RECENT -> {
                val activeRecentlyViewIcon = idList[2]

                idList.removeAt(2) //recentlyViewedIcon
                setNavIconHighlightHelper(activeRecentlyViewIcon, idList)
            }
            MyFilesSection.MOST_ACCESSED -> {
                val activeMostAccessIcon = idList[3]

                idList.removeAt(3) //mostAccessedIcon
                setNavIconHighlightHelper(activeMostAccessIcon, idList)
            }
            MyFilesSection.POPULAR -> {
                val activePopularIcon = idList[4]

                idList.removeAt(4) //popularIcon
                setNavIconHighlightHelper(activePopularIcon, idList)
            }
            MyFilesSection.INFO -> {
                val activeInfoIcon = idList[5]

                idList.removeAt(5) //helpIcon
                setNavIconHighlightHelper(activeInfoIcon, idList)
            }
            else -> {

            }
        }
    }

    /**
     * The active icon gets the shared navHighlight drawable, while each inactive one gets color 0,
     * which is fully transparent.
     */
    private fun setNavIconHighlightHelper(activeID: Int, inactiveIDs : List<Int>) {
        binding.root.findViewById<ImageView>(activeID).background = MyFilesFragment.navHighlight
        for(icon in inactiveIDs) {
            binding.root.findViewById<ImageView>(icon).setBackgroundColor(0)
        }
    }

    fun backClicked() {
        // Nothing happens when no previous section is stored; otherwise it goes through
        // selectSection, so previousSectionAvailable stays true.
        SelectedSectionStore.previousSelected?.apply { selectSection(this) }
    }

    fun dismissMyFiles() {
        // The flag is cleared before the dismissal lambda runs.
        SmartsActivityHelper.fromStorySmarts = false
        dismissFragmentAction()
    }

    fun startSync() {
        startSyncAction()
    }

    /**
     * beginDelayedTransition must run before applyTo so the transition captures the layout before
     * the change and animates it over 200 ms.
     */
    private fun transitionNavigation(expand: Boolean, animate: Boolean) {
        navigationExpanded.set(expand)
        if (animate) {
            TransitionManager.beginDelayedTransition(
                binding.content.container,
                AutoTransition().apply {
                    interpolator = DecelerateInterpolator()
                    duration = 200
                }
            )
        }
        // The whole constraint set is cloned from one of two layout resources and replaces the
        // container's current constraints.
        ConstraintSet().apply {
            clone(binding.root.context, if (expand) R.layout.view_my_files_content_expanded else R.layout.view_my_files_content_collapsed)
        }.applyTo(binding.content.container)
    }
}
