/*
 * Builds a settings screen of seven tabbed pages held in a ViewPager2, each page a child fragment
 * with a title and an icon. onCreateView registers the pages in MyViewPagerAdapter, sets the
 * adapter on the pager and attaches a TabLayoutMediator that labels each tab from the adapter's
 * title and icon lists. Swiping is turned off, so pages change through tab selection. The adapter
 * keeps three lists indexed by page position. When the pager asks for a page, it builds a new
 * fragment of the stored class in place of the stored one.
 */
package my.com.jallevo.pkopitiam.elite

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper

class FragmentSetting : Fragment() {

    // Define
    internal lateinit var activity: Activity
    internal lateinit var context: Context
    private lateinit var handlerHelper: HandlerHelper

    // UI
    private lateinit var fragmentFrame: FrameLayout
    private lateinit var tabLayout: TabLayout
    private lateinit var frameContainer: ViewPager2
    private lateinit var adapter: MyViewPagerAdapter

    // Database
    private var userId = ""
    private var userSession = ""
    private var companyStr = ""

    // Main
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_setting, null)

        // Get context
        context = requireContext()
        activity = requireActivity()

        // Handler helper
        handlerHelper = HandlerHelper(activity, context)

        // Find layout
        fragmentFrame = v.findViewById(R.id.fragment_frame)
        tabLayout = v.findViewById(R.id.tab_layout)
        frameContainer = v.findViewById(R.id.container)
        // With user input disabled, page changes come only from the mediator moving the pager when
        // a tab is selected.
        frameContainer.isUserInputEnabled = false

        // Render setting adapter
        adapter = MyViewPagerAdapter(childFragmentManager, lifecycle)
        adapter.addFragment(ChildFragmentAbout.newInstance(), "About", R.drawable.about)
        adapter.addFragment(ChildFragmentPosDetail.newInstance(), "POS Detail", R.drawable.device)
        adapter.addFragment(ChildFragmentSlideshowDetail.newInstance(), "Advertisement Images " +
                "Detail", R.drawable.gallery)
        adapter.addFragment(ChildFragmentProductDetail.newInstance(), "Products Detail",
            R.drawable.inventory)
        adapter.addFragment(ChildFragmentVoucherDetail.newInstance(), "Vouchers Detail",
            R.drawable.coupon_1)
        adapter.addFragment(ChildFragmentCloudSyncNew.newInstance(), "Transactions Sync",
            R.drawable.cloud_sync)
        adapter.addFragment(ChildFragmentDatabaseManagement.newInstance(), "DB Management",
            R.drawable.db_recover)
        frameContainer.adapter = adapter

        // Tab layout mediator
        val tabLayoutMediator = TabLayoutMediator(tabLayout, frameContainer,
            TabLayoutMediator.TabConfigurationStrategy { tab: TabLayout.Tab, position: Int ->
                tab.text = adapter.getPageTitle(position)
                tab.icon = ContextCompat.getDrawable(context, adapter.getPageIcon(position))
                frameContainer.setCurrentItem(tab.position, true)
            })
        tabLayoutMediator.attach()

        // Return view for this fragment
        return v

    }

    class MyViewPagerAdapter(manager: FragmentManager, lifecycle: Lifecycle) :
        FragmentStateAdapter(manager, lifecycle) {
        /**
         * fragmentList, titleList and iconList run in parallel: addFragment appends to all three
         * together, so index i in each describes page i. getItemCount reads only fragmentList.
         */
        private val fragmentList: MutableList<Fragment> = ArrayList()
        private val titleList: MutableList<String> = ArrayList()
        private val iconList: MutableList<Int> = ArrayList()

        override fun getItemCount(): Int {
            return fragmentList.size
        }

        /**
         * Returns a fresh instance of the class stored for the position, with a copy of its
         * arguments, and keeps it as the registered fragment for that position.
         */
        override fun createFragment(position: Int): Fragment {
            val template = fragmentList[position]
            // getDeclaredConstructor() with no arguments needs a zero-argument constructor on the
            // stored class; without one it throws NoSuchMethodException.
            val fragment = template.javaClass.getDeclaredConstructor().newInstance()
            // The Bundle is copied so the new instance and the stored one do not share one
            // arguments object. A null template bundle leaves the new arguments null.
            fragment.arguments = template.arguments?.let { Bundle(it) }
            // Overwriting the slot means getRegisteredFragment returns the template from
            // addFragment until the pager creates that page, and returns the live instance
            // afterwards.
            fragmentList[position] = fragment
            return fragment
        }

        fun addFragment(fragment: Fragment, title: String, icon: Int) {
            fragmentList.add(fragment)
            titleList.add(title)
            iconList.add(icon)
        }

        fun getPageTitle(position: Int): CharSequence {
            return titleList[position]
        }

        fun getPageIcon(position: Int): Int {
            return iconList[position]
        }

        fun getRegisteredFragment(position: Int): Fragment {
            return fragmentList[position]
        }
    }

}
