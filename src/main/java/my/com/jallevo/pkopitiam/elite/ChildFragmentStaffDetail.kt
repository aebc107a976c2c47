/*
 * Inflates the staff detail layout and, all inside onCreateView, keeps the fragment's context and
 * activity, builds a HandlerHelper from them and keeps a reference to the layout's frame
 * container.
 */
package my.com.jallevo.pkopitiam.elite

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper

class ChildFragmentStaffDetail : Fragment() {
    internal lateinit var context: Context
    internal lateinit var activity: Activity

    private var userId = ""
    private var userSession = ""
    private var companyStr = ""

    private lateinit var fragmentFrame: FrameLayout
    private lateinit var handlerHelper: HandlerHelper

    companion object {
        fun newInstance(): ChildFragmentStaffDetail {
            return ChildFragmentStaffDetail()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.child_fragment_staff_detail, null)
        // These lateinit fields can be read only after onCreateView has run. requireContext and
        // requireActivity throw if the fragment is not attached.
        context = requireContext()
        activity = requireActivity()

        // HandlerHelper needs both context and activity, so it is built only after both are set.
        handlerHelper = HandlerHelper(activity, context)

        // The lookup needs the inflated view, so it comes after inflation and before the view is
        // returned.
        fragmentFrame = view.findViewById(R.id.fragment_frame)

        return view
    }

    private fun retrieveProfile() {

    }

}
