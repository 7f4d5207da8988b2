/*
 * Shows the categories passed in the fragment arguments, sorted by their order field, in a
 * recycler driven by ContentCategoryFragmentPresenter. Taps go to the parent fragment, which must
 * be a ProductContainerFragment or the cast throws. While the view exists, an
 * "InterfaceLanguageChanged" local broadcast makes it re-bind the presenter. Create it through
 * newInstance, since onCreateView throws if the category list argument is missing.
 */
package com.velrifen.helper.products.contentcategory

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.velrifen.helper.databinding.FragmentContentCategoryListBinding
import com.velrifen.helper.extensions.removeItemDecorations
import com.velrifen.helper.models.ContentCategory
import com.velrifen.helper.products.container.ProductContainerFragment

class ContentCategoryListFragment : Fragment() {

    private lateinit var binding: FragmentContentCategoryListBinding

    private lateinit var presenter : ContentCategoryFragmentPresenter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentContentCategoryListBinding.inflate(inflater, container, false)

        val context = requireContext()
        val adapter = ContentCategoryAdapter { category ->
            (requireParentFragment() as ProductContainerFragment).contentCategoryClicked(category)
        }
        // A null or non-numeric order counts as 0, and the sort is stable: orders "2", null, "x",
        // "1" come out as null, "x", "1", "2".
        adapter.setContentItems(checkNotNull(arguments?.getParcelableArrayList<ContentCategory>(KEY_CONTENT_CATEGORIES))
            .sortedWith(Comparator { o1, o2 ->
                compareValues(o1.order?.toIntOrNull() ?: 0, o2.order?.toIntOrNull() ?: 0)
            }))

        presenter = ContentCategoryFragmentPresenter(context, adapter)
        binding.presenter = presenter
        binding.recycler.removeItemDecorations()
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = context!!
        // Registered here and unregistered in onDestroyView, so the receiver only touches binding
        // while the view is alive.
        LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver,
            IntentFilter("InterfaceLanguageChanged")
        )

    }

    override fun onDestroyView() {
        super.onDestroyView()
        val context = context!!
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageReceiver);
    }


    private val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Reassigning the same presenter makes the data binding re-evaluate its expressions;
            // decorations are then stripped again, as in onCreateView.
            binding.presenter = presenter
            binding.recycler.removeItemDecorations()
        }
    }

    companion object {
        private const val KEY_CONTENT_CATEGORIES = "content_categories"

        fun newInstance(items: List<ContentCategory>) =
            ContentCategoryListFragment().apply {
                arguments = Bundle().apply {
                    // Copied into an ArrayList because putParcelableArrayList accepts only that
                    // type.
                    putParcelableArrayList(KEY_CONTENT_CATEGORIES, ArrayList(items))
                }
            }
    }
}
