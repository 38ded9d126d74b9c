/*
 * Shows paged publication search results for the country in Settings, filtered by an optional
 * publication type. Arguments give the starting query and type. onViewCreated wires the list, its
 * adapter and two scroll listeners, then searches right away if a query is set. doSearch cancels
 * running loads and fetches from offset 0, and the lazy uploader asks for later pages through
 * onLoadData. Each load either replaces or appends adapter data, decides whether more pages
 * remain, and refreshes the empty-state view.
 */
package com.velsafen.app.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velsafen.app.R
import com.velsafen.app.adapters.PublicationsAdapter
import com.velsafen.app.api.ServiceGenerator
import com.velsafen.app.components.CoroutineLifecycleFragment
import com.velsafen.app.components.LazyScrollPageUploader
import com.velsafen.app.components.SearchableFragment
import com.velsafen.app.components.Settings
import com.velsafen.app.models.Publication
import com.velsafen.app.ui.PublicationActivity
import com.velsafen.app.ui.SearchActivity
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

class SearchPublicationsFragment : CoroutineLifecycleFragment(), SearchableFragment, LazyScrollPageUploader.OnLazyScrollUploaderListener {
    private lateinit var lazyScrollPageUploader: LazyScrollPageUploader
    private lateinit var publicationAdapter: PublicationsAdapter
    /**
     * Only stored and handed back through getLanguageTabs; the caller supplies it with
     * setLanguageTabs.
     */
    private var languageTabs: TabLayout? = null
    private var publicationType: String? = null
    /**
     * Stays empty until arguments or doSearch set it, so no request is made on view creation
     * without a query.
     */
    private var query: String = ""

    override fun getLanguageTabs(): TabLayout? {
        return languageTabs
    }

    fun setLanguageTabs(languageTabs: TabLayout?) {
        this.languageTabs = languageTabs
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.let {
            // Bundle.getString with a default also returns the default when the stored value is
            // null, so newInstance with a null type leaves "" here.
            publicationType = it.getString(PUBLICATION_TYPE, "")
            query = it.getString(QUERY, "")
        }
        // The uploader is given this fragment as its listener, so its page requests arrive in
        // onLoadData.
        lazyScrollPageUploader = LazyScrollPageUploader(this)
        publicationAdapter = PublicationsAdapter { publication: Publication ->
            (activity as SearchActivity).hideKeyboard()
            PublicationActivity.openPublication(requireActivity(), publication)
        }
        requireView().findViewById<RecyclerView>(R.id.rvPublications).let {
            it.layoutManager = LinearLayoutManager(requireContext())
            it.adapter = publicationAdapter
            it.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // The keyboard is hidden once, when the user starts a drag, not on every
                    // scroll step.
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        (activity as SearchActivity).hideKeyboard()
                    }
                }
            })
            it.addOnScrollListener(lazyScrollPageUploader)
        }
        if (query.isNotEmpty()) doSearch(query)
    }

    override fun doSearch(newQuery: String) {
        this.query = newQuery
        // Stopping old jobs first keeps late pages of the previous query from being appended to
        // the new results.
        cancelAllJobs()
        loadPublications(0)
    }

    private fun loadPublications(offset: Int): Job {
        return launch {
            try {
                val publications = ServiceGenerator.serverApi
                    .searchPublications(
                        query,
                        Settings.countryId,
                        ITEMS_ON_PAGE,
                        offset,
                        publicationType
                    ).await()
                // Offset 0 starts a fresh list, for example after a new query. Any other offset is
                // a following page.
                if (offset == 0) {
                    publicationAdapter.setData(publications)
                } else {
                    publicationAdapter.addData(publications)
                }
                // With 20 per page, a page of 13 means the end was reached. A full page of 20
                // leaves loading on, so a last full page costs one more request that returns fewer
                // items.
                lazyScrollPageUploader.noMoreElements = publications.size < ITEMS_ON_PAGE
                // The loading footer shows only while another page is expected.
                publicationAdapter.isShowLoadingFooter = !lazyScrollPageUploader.noMoreElements
            } catch (e: CancellationException) {
                // Cancellation comes from doSearch replacing the query, so it is only logged and
                // shows no message.
                e.printStackTrace()
            } catch (e: UnknownHostException) {
                e.printStackTrace()
                // A failed host lookup is treated as having no connection.
                Toast.makeText(activity, R.string.no_internet, Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(activity, R.string.unknown_error, Toast.LENGTH_LONG).show()
            } finally {
                // Runs on every outcome, including cancellation, so the list and the empty-state
                // view always match the adapter data, and a failed page is asked for again. A page
                // removed from the pager has no view left.
                lazyScrollPageUploader.isLoading = false
                if (view != null) updateNoDataView()
            }
        }
    }

    private fun updateNoDataView() {
        requireView().findViewById<RecyclerView>(R.id.rvPublications).visibility =
            if (publicationAdapter.data.isNullOrEmpty()) View.GONE else View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llNoData).visibility =
            if (publicationAdapter.data.isNullOrEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * The offset comes from the uploader, and every page goes through the same load path as the
     * first.
     */
    override fun onLoadData(offset: Int) {
        loadPublications(offset)
    }

    companion object {
        private const val PUBLICATION_TYPE = "publicationType"
        /**
         * Used both as the request limit and as the full-page threshold in loadPublications.
         */
        private const val ITEMS_ON_PAGE = 20
        private const val QUERY = "query"

        /**
         * A null type is stored as is and read back as "" in onViewCreated.
         */
        fun newInstance(query: String, type: String?): SearchPublicationsFragment {
            val fragment = SearchPublicationsFragment()
            val args = Bundle()
            args.putString(PUBLICATION_TYPE, type)
            args.putString(QUERY, query)
            fragment.arguments = args
            return fragment
        }
    }
}
