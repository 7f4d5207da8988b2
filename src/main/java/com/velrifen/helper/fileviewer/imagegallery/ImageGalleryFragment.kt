/*
 * Shows image content files in a swipeable pager that opens on the file whose ID is passed in the
 * fragment arguments, and keeps the hosting viewer activity told which file is on screen.
 * onCreateView loads the view model from the activity's shared gallery list and finds the start
 * index. onViewCreated then sets up the pager and, after it, the toolbar, since both read that
 * view model state. Each page change updates the index and file, passes them to the activity,
 * rebuilds the toolbar and calls reportContentTouch with the file ID.
 */
package com.velrifen.helper.fileviewer.imagegallery

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.velrifen.helper.Activities.VelriFenBaseActivity
import com.velrifen.helper.R
import com.velrifen.helper.dbagents.ContentFileDAO
import com.velrifen.helper.models.ContentFile
import com.velrifen.helper.utilities.HelperUtil
import com.velrifen.helper.utilities.HomebrewAnalyticsAgent
import timber.log.Timber

class ImageGalleryFragment : Fragment() {
	/**
	 * Host context cast to GalleryActionBarListener; it stays null when the cast fails or the
	 * context is null, and then toolbar updates are skipped.
	 */
	private var listener: GalleryActionBarListener? = null
	/**
	 * Set in onCreateView; every later method reads it, so nothing may run before that.
	 */
	private lateinit var viewModel: ImageGalleryViewModel
	private lateinit var gallery: ViewPager2

	companion object {
		fun newInstance() = ImageGalleryFragment()
	}

	override fun onCreateView(
					inflater: LayoutInflater,
					container: ViewGroup?,
					savedInstanceState: Bundle?
	): View? {
		viewModel = ViewModelProvider(this).get(ImageGalleryViewModel::class.java)

		viewModel.fileSet = ImageViewerActivity.galleryContentFiles
		// Each !! throws if the fragment is detached, the argument is missing or the DAO finds no
		// file for the ID.
		viewModel.currentFile = ContentFileDAO.getContentFileForID(activity!!, arguments?.getString(ImageViewerActivity.SELECTED_FILE_ID)!!)!!
		// Position of the selected file within the gallery, matched by readable name
		viewModel.cFileIndex = viewModel.fileSet.indices.firstOrNull { viewModel.currentFile.readableName == viewModel.fileSet[it].readableName }!!

		(activity as ImageViewerActivity).setShareFile(viewModel.currentFile)
		(activity as ImageViewerActivity).setViewingContentFile(viewModel.currentFile.id)
		(activity as ImageViewerActivity).setContentFileId(viewModel.currentFile.id)

		// View model state is already filled here, so onViewCreated can build pages and toolbar
		// from it.
		return inflater.inflate(R.layout.image_gallery_fragment, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		gallery = view.findViewById(R.id.viewpager)

		// gallery must be assigned first, because the toolbar's arrow buttons move it.
		initializeGalleryContent()
		initializeGalleryActionBar()
	}

	private fun initializeGalleryActionBar() {
		try {
			// A host that does not implement the interface throws ClassCastException, which is
			// only logged, so the gallery still shows without a custom toolbar.
			listener = (context as GalleryActionBarListener?)
			listener?.setGalleryActionBar(createGalleryToolbar())
		} catch (e: ClassCastException) {
			Timber.d(e.localizedMessage)
		}
	}

	private fun initializeGalleryContent() {
		gallery.adapter = GalleryAdapter(viewModel.fileSet)
		// Children are not clipped, so neighbouring pages can draw outside the padding.
		gallery.clipToPadding = false
		gallery.clipChildren = false
		// Keeps two pages on each side of the current one built.
		gallery.offscreenPageLimit = 2
		// The pager's first child is its internal RecyclerView, and this turns off its overscroll
		// effect.
		gallery.getChildAt(0).overScrollMode = View.OVER_SCROLL_NEVER
		// Jumps without animation and before the callback is registered, so the first page does
		// not trigger onPageSelected; onCreateView already told the activity about this file.
		gallery.setCurrentItem(viewModel.cFileIndex, false)
		gallery.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
			override fun onPageSelected(position: Int) {
				super.onPageSelected(position)
				viewModel.cFileIndex = position
				// The adapter is built over the same fileSet, so a page position is also an index
				// into it.
				viewModel.currentFile = viewModel.fileSet[viewModel.cFileIndex]

				(activity as ImageViewerActivity).setShareFile(viewModel.currentFile)
				(activity as ImageViewerActivity).setViewingContentFile(viewModel.currentFile.id)
				(activity as ImageViewerActivity).setContentFileId(viewModel.currentFile.id)

				// The toolbar is rebuilt on every page change so that the counter and title show
				// the new file.
				listener?.setGalleryActionBar(createGalleryToolbar())
				HomebrewAnalyticsAgent.reportContentTouch(viewModel.currentFile.id)
			}
		})
	}

	private fun createGalleryToolbar(): Toolbar? {

		// Sizes of 2 or more get the custom toolbar. For 0 or 1 files the activity's own action
		// bar is titled instead and null is returned.
		return when (viewModel.fileSet.size) {
			in 2..Int.MAX_VALUE -> renderGalleryIcons()
			else -> {
				setHomeButton()
				setActionBarTitle()
				null
			}
		}
	}

	private fun setHomeButton() {
		// The action bar can be null, and then nothing is changed.
		if ((activity!! as VelriFenBaseActivity).supportActionBar != null) {
			(activity!! as VelriFenBaseActivity).supportActionBar?.setHomeButtonEnabled(true)
		}
	}

	private fun setActionBarTitle() {
		if ((activity!! as VelriFenBaseActivity).supportActionBar != null) {
			(activity!! as VelriFenBaseActivity).supportActionBar?.title = viewModel.currentFile.readableName
		}
	}

	@SuppressLint("PrivateResource")
	private fun renderGalleryIcons(): Toolbar {
		// A new toolbar is built on each call; none is reused.
		val tb = Toolbar(requireContext())

		tb.layoutParams = ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, HelperUtil.dpToPx(56))
		tb.popupTheme = R.style.AppTheme
		tb.visibility = View.VISIBLE
		tb.title = ""
		tb.setBackgroundColor(VelriFenBaseActivity.actionBarColor)

		val currentPositionView = TextView(context)
		val lp0 = LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.MATCH_PARENT// or WRAP_CONTENT as required
		)
		currentPositionView.setPadding(16, 0, 0, 0)
		currentPositionView.layoutParams = lp0
		// Shown 1-based: index 0 displays as 1.
		currentPositionView.text = "${viewModel.cFileIndex + 1}"
		currentPositionView.textSize = 14f
		currentPositionView.textAlignment = View.TEXT_ALIGNMENT_CENTER
		currentPositionView.gravity = Gravity.CENTER

		val slashView = TextView(context)
		val lp4 = LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.MATCH_PARENT// or WRAP_CONTENT as required
		)

		slashView.setPadding(16, 0, 0, 0)
		slashView.layoutParams = lp4
		slashView.text = "/"
		slashView.textSize = 14f
		slashView.textAlignment = View.TEXT_ALIGNMENT_CENTER
		slashView.gravity = Gravity.CENTER

		val totalView = TextView(context)
		val lp5 = LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.MATCH_PARENT// or WRAP_CONTENT as required
		)
		totalView.setPadding(16, 0, 0, 0)
		totalView.layoutParams = lp5
		totalView.text = "${viewModel.fileSet.size}"
		totalView.textSize = 14f
		totalView.textAlignment = View.TEXT_ALIGNMENT_CENTER
		totalView.gravity = Gravity.CENTER

		val previousButton = ImageView(context)
		val lp = LinearLayout.LayoutParams(
						HelperUtil.dpToPx(32),
						ViewGroup.LayoutParams.MATCH_PARENT// or WRAP_CONTENT as required
		)
		lp.gravity = Gravity.CENTER
		previousButton.layoutParams = lp
		previousButton.setPadding(16, 0, 16, 8)
		previousButton.setImageResource(R.drawable.ic_arrow_left)
		// With 5 files at index 0: (0 - 1 + 5) % 5 = 4, the last file.
		previousButton.setOnClickListener {
			// Wraps around to the last file when going back from the first one
			gallery.setCurrentItem((viewModel.cFileIndex - 1 + viewModel.fileSet.size) % viewModel.fileSet.size, true)
			currentPositionView.text = "${viewModel.cFileIndex + 1}"
		}

		val nextButton = ImageView(context)
		val lp2 = LinearLayout.LayoutParams(
						HelperUtil.dpToPx(32),
						ViewGroup.LayoutParams.MATCH_PARENT// or WRAP_CONTENT as required
		)
		lp2.gravity = Gravity.CENTER
		nextButton.layoutParams = LinearLayout.LayoutParams(
						HelperUtil.dpToPx(32),
						ViewGroup.LayoutParams.MATCH_PARENT// or WRAP_CONTENT as required
		)
		nextButton.setPadding(16, 0, 16, 8)
		nextButton.setImageResource(R.drawable.ic_arrow_right)
		nextButton.setOnClickListener {
			// With 5 files at index 4: (4 + 1) % 5 = 0, back to the first file.
			gallery.setCurrentItem((viewModel.cFileIndex + 1) % viewModel.fileSet.size, true)
			currentPositionView.text = "${viewModel.cFileIndex + 1}"
		}

		val titleView = TextView(context)
		val lp6 = LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.MATCH_PARENT// or WRAP_CONTENT as required
		)
		titleView.setPadding(16, 0, 0, 0)
		titleView.layoutParams = lp6
		titleView.text = viewModel.currentFile.readableName
		titleView.textSize = 14f
		titleView.textAlignment = View.TEXT_ALIGNMENT_CENTER
		titleView.gravity = Gravity.CENTER

		// A black bar gets white text and untinted arrows. Any other colour gets black text and
		// arrows tinted gray.
		if (VelriFenBaseActivity.actionBarColor == Color.BLACK) {
			tb.setTitleTextColor(Color.WHITE)
			titleView.setTextColor(Color.WHITE)
			totalView.setTextColor(Color.WHITE)
			slashView.setTextColor(Color.WHITE)
			currentPositionView.setTextColor(Color.WHITE)
		} else {
			tb.setTitleTextColor(Color.BLACK)
			titleView.setTextColor(Color.BLACK)
			totalView.setTextColor(Color.BLACK)
			slashView.setTextColor(Color.BLACK)
			currentPositionView.setTextColor(Color.BLACK)
			nextButton.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN)
			previousButton.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN)
		}

		val layout = LinearLayout(context)
		layout.layoutParams = Toolbar.LayoutParams(
						Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT)

		// The order of addView sets the order on screen: position, slash, total, previous, next,
		// then title, for example 3 / 5 < > name.
		layout.addView(currentPositionView)
		layout.addView(slashView)
		layout.addView(totalView)
		layout.addView(previousButton)
		layout.addView(nextButton)
		layout.addView(titleView)
		tb.addView(layout)
		// Zero insets let the row start at the toolbar's edge.
		tb.setContentInsetsRelative(0, 0)

		return tb
	}

	override fun onResume() {
		super.onResume()
		// Sets the action bar title to the current file on every resume, whatever the gallery
		// size.
		setActionBarTitle()
	}
}
